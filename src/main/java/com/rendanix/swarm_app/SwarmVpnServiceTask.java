/*
 * Packages one of eight SwarmVpnService operations as a Runnable bound to a service instance.
 * run() switches on taskKind and passes the service to the matching static method for kinds 0
 * through 6.
 */
package com.rendanix.swarm_app;

/** Runs a SwarmVpnService action, selected by kind. */
public final class SwarmVpnServiceTask implements Runnable {

    public final int taskKind;
    public final SwarmVpnService service;

    public SwarmVpnServiceTask(SwarmVpnService service, int taskKind) {
        this.taskKind = taskKind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                SwarmVpnService.shutdownFromStart(service);
                break;
            case 1:
                SwarmVpnService.startOrRebuildTunnel(service);
                break;
            case 2:
                SwarmVpnService.runHealthCheck(service);
                break;
            case 3:
                SwarmVpnService.rebuildIfRunning(service);
                break;
            case 4:
                SwarmVpnService.runBypassTunnel(service);
                break;
            case 5:
                SwarmVpnService.shutdownOnDestroy(service);
                break;
            case 6:
                SwarmVpnService.shutdownOnRevoke(service);
                break;
            // Unlike the other kinds, the default calls an instance method directly, so any
            // unlisted kind, such as 7 or -1, reaches checkSocks5Health.
            default:
                service.checkSocks5Health();
                break;
        }
    }
}
