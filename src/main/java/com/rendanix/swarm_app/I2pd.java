/*
 * Exposes the embedded i2pd native library as static JNI methods. The library loads once when the
 * class initializes, so any method call, or touching INSTANCE, fails if it cannot be loaded.
 */
package com.rendanix.swarm_app;

/**
 * JNI bridge to the embedded i2pd daemon.
 */
public final class I2pd {
    public static final I2pd INSTANCE = new I2pd();

    static {
        System.loadLibrary("i2pd");
    }

    private I2pd() {}

    public static native String nativeStartDaemon();
    public static native void nativeStopDaemon();
    public static native int nativeGetTransitTunnelsCount();
    public static native boolean nativeGetSAMState();
    public static native boolean nativeGetSOCKSProxyState();
    public static native void nativeSetDataDir(String dataDir);
    public static native void nativeStartAcceptingTunnels();
    public static native void nativeStopAcceptingTunnels();
    public static native void nativeOnNetworkStateChanged(boolean routerOnline);
}
