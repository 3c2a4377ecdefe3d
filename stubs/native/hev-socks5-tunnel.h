/* Stand-in for the hev-socks5-tunnel engine (the tunnel engine is not rebuilt; no traffic leaves this machine). */
#ifndef HEV_SOCKS5_TUNNEL_STUB_H
#define HEV_SOCKS5_TUNNEL_STUB_H

/* Runs the tunnel on the TUN descriptor with the given config text until hev_tunnel_quit.
 * Returns 0 after a quit, -1 for a config without a socks5 port and address, -2 for a bad fd. */
int hev_tunnel_run(const char *config, int tun_fd);

/* Tells a running tunnel to return. */
void hev_tunnel_quit(void);

#endif
