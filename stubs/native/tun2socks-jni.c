/* Stand-in for the tun2socks JNI bridge: Tun2Socks's native methods hand on to the tunnel engine stand-in. */
#include <jni.h>

#include "hev-socks5-tunnel.h"

JNIEXPORT jint JNICALL Java_com_rendanix_swarm_1app_Tun2Socks_nativeStart(JNIEnv *env, jclass cls, jstring config, jint fd)
{
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    if (!text) return -1;
    int result = hev_tunnel_run(text, fd);
    (*env)->ReleaseStringUTFChars(env, config, text);
    return result;
}

JNIEXPORT void JNICALL Java_com_rendanix_swarm_1app_Tun2Socks_nativeStop(JNIEnv *env, jclass cls)
{
    hev_tunnel_quit();
}
