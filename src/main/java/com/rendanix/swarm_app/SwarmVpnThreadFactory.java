/*
 * Lets one factory class build either of two SwarmVpnService thread kinds, and newThread hands the
 * runnable to the static builder that threadKind selects.
 */
package com.rendanix.swarm_app;

import java.util.concurrent.ThreadFactory;

/** Creates SwarmVpnService threads of the kind given at construction. */
public final class SwarmVpnThreadFactory implements ThreadFactory {

    public final int threadKind;

    public SwarmVpnThreadFactory(int threadKind) {
        this.threadKind = threadKind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (threadKind) {
            case 0:
                return SwarmVpnService.newWorkerThread(runnable);
            // Only kind 0 yields worker threads, and every other value yields health threads.
            default:
                return SwarmVpnService.newHealthThread(runnable);
        }
    }
}
