/*
 * Stand-in for the hev-socks5-tunnel engine: the tunnel engine is not rebuilt and no traffic
 * leaves this machine. It checks what it is handed (a socks5 section with a port and an address
 * in the config text, a valid TUN descriptor) and then runs until it is told to quit.
 */
#include "hev-socks5-tunnel.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t quit_cond = PTHREAD_COND_INITIALIZER;
static int running;
static int quit_requested;

/* Finds "key:" among the indented lines of the given top-level section; returns its value or NULL. */
static const char *section_value(const char *config, const char *section, const char *key, char *out, size_t size)
{
    size_t section_len = strlen(section), key_len = strlen(key);
    int inside = 0;
    const char *line = config;
    while (line && *line) {
        const char *end = strchr(line, '\n');
        size_t len = end ? (size_t)(end - line) : strlen(line);
        if (len > 0 && line[0] != ' ') {
            inside = len > section_len && strncmp(line, section, section_len) == 0 && line[section_len] == ':';
        } else if (inside) {
            const char *p = line;
            while (p < line + len && *p == ' ') p++;
            if ((size_t)(line + len - p) > key_len && strncmp(p, key, key_len) == 0 && p[key_len] == ':') {
                p += key_len + 1;
                while (p < line + len && *p == ' ') p++;
                size_t value_len = (size_t)(line + len - p);
                if (value_len == 0 || value_len >= size) return NULL;
                memcpy(out, p, value_len);
                out[value_len] = '\0';
                return out;
            }
        }
        line = end ? end + 1 : NULL;
    }
    return NULL;
}

int hev_tunnel_run(const char *config, int tun_fd)
{
    char port[16], address[64];
    if (!config || !section_value(config, "socks5", "port", port, sizeof port)
        || atoi(port) <= 0 || atoi(port) > 65535
        || !section_value(config, "socks5", "address", address, sizeof address))
        return -1;
    if (tun_fd < 0 || fcntl(tun_fd, F_GETFD) == -1)
        return -2;

    pthread_mutex_lock(&lock);
    running++;
    quit_requested = 0;
    while (!quit_requested)
        pthread_cond_wait(&quit_cond, &lock);
    running--;
    pthread_mutex_unlock(&lock);
    return 0;
}

void hev_tunnel_quit(void)
{
    pthread_mutex_lock(&lock);
    if (running) {
        quit_requested = 1;
        pthread_cond_broadcast(&quit_cond);
    }
    pthread_mutex_unlock(&lock);
}
