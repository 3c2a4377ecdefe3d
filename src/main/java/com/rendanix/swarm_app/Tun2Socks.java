package com.rendanix.swarm_app;

/**
 * JNI bridge to hev-socks5-tunnel.
 */
public final class Tun2Socks {

    public static final Tun2Socks INSTANCE = new Tun2Socks();

    static {
        // Both libraries load the first time the class is used. If either is absent,
        // UnsatisfiedLinkError is thrown there.
        System.loadLibrary("hev-socks5-tunnel");
        System.loadLibrary("tun2socks-jni");
    }

    private Tun2Socks() {}

    public static native int nativeStart(String config, int fd);

    public static native void nativeStop();

    /**
     * Fills the given array with tunnel traffic stats.
     */
    public static native void nativeStats(long[] stats);
}
