#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native) into $1 with gcc, against the JNI headers of the JDK at $2.
set -euo pipefail
out=$1
jdk=$2
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
inc=(-I"$jdk/include" -I"$jdk/include/linux")
gcc -shared -fPIC -O2 -Wall -pthread -Wl,-soname,libhev-socks5-tunnel.so \
    -o "$out/libhev-socks5-tunnel.so" "$src/hev-socks5-tunnel.c"
gcc -shared -fPIC -O2 -Wall "${inc[@]}" -o "$out/libtun2socks-jni.so" "$src/tun2socks-jni.c" \
    -L"$out" -lhev-socks5-tunnel -Wl,-rpath,'$ORIGIN'
gcc -shared -fPIC -O2 -Wall -pthread "${inc[@]}" -o "$out/libi2pd.so" "$src/i2pd.c"
