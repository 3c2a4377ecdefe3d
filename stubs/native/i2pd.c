/*
 * Stand-in for the embedded i2pd router (the I2P router is not rebuilt; no traffic leaves this
 * machine). Its state is computed from what the plugin hands it: the data folder and the
 * i2pd.conf in it, whether the daemon runs, and whether the network is up. Like the router, it
 * writes what happens to it to the logfile that i2pd.conf names.
 */
#include <jni.h>

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char data_dir[4096];
static int running;
static int online = 1;
static int socks_enabled;
static int sam_enabled;
static char log_path[4096];
/* Transit tunnels are built through peers; the stand-in has none, so it carries none. */
static int transit_tunnels;

static void log_line(const char *text)
{
    FILE *file = log_path[0] ? fopen(log_path, "a") : NULL;
    if (!file) return;
    fprintf(file, "%s\n", text);
    fclose(file);
}

static void trim(char *s)
{
    char *start = s, *end;
    while (*start == ' ' || *start == '\t') start++;
    end = start + strlen(start);
    while (end > start && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\n' || end[-1] == '\r')) end--;
    *end = '\0';
    memmove(s, start, (size_t)(end - start) + 1);
}

/* Reads the logfile and the [socksproxy] and [sam] enabled lines; returns NULL or the reason the file can't be read. */
static const char *read_config(const char *path)
{
    FILE *file = fopen(path, "r");
    if (!file) return strerror(errno);
    char line[1024], section[1024] = "";
    socks_enabled = sam_enabled = 0;
    log_path[0] = '\0';
    while (fgets(line, sizeof line, file)) {
        trim(line);
        if (line[0] == '[') {
            snprintf(section, sizeof section, "%s", line);
            continue;
        }
        char *eq = strchr(line, '=');
        if (!eq) continue;
        *eq = '\0';
        char *value = eq + 1;
        trim(line);
        trim(value);
        if (section[0] == '\0' && strcmp(line, "logfile") == 0) snprintf(log_path, sizeof log_path, "%s", value);
        if (strcmp(line, "enabled") != 0) continue;
        int enabled = strcmp(value, "true") == 0;
        if (strcmp(section, "[socksproxy]") == 0) socks_enabled = enabled;
        else if (strcmp(section, "[sam]") == 0) sam_enabled = enabled;
    }
    fclose(file);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_rendanix_swarm_1app_I2pd_nativeSetDataDir(JNIEnv *env, jclass cls, jstring dir)
{
    const char *text = (*env)->GetStringUTFChars(env, dir, NULL);
    if (!text) return;
    pthread_mutex_lock(&lock);
    snprintf(data_dir, sizeof data_dir, "%s", text);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dir, text);
}

JNIEXPORT jstring JNICALL Java_com_rendanix_swarm_1app_I2pd_nativeStartDaemon(JNIEnv *env, jclass cls)
{
    char path[4200], reply[4400] = "ok";
    pthread_mutex_lock(&lock);
    if (data_dir[0] == '\0') {
        snprintf(reply, sizeof reply, "no data directory set");
    } else {
        snprintf(path, sizeof path, "%s/i2pd.conf", data_dir);
        const char *error = read_config(path);
        if (error) snprintf(reply, sizeof reply, "cannot read %s: %s", path, error);
        else {
            running = 1;
            log_line("daemon started");
        }
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT void JNICALL Java_com_rendanix_swarm_1app_I2pd_nativeStopDaemon(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    running = 0;
    transit_tunnels = 0;
    log_line("daemon stopped");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_rendanix_swarm_1app_I2pd_nativeGetSOCKSProxyState(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jboolean ready = running && socks_enabled;
    pthread_mutex_unlock(&lock);
    return ready;
}

JNIEXPORT jboolean JNICALL Java_com_rendanix_swarm_1app_I2pd_nativeGetSAMState(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jboolean ready = running && sam_enabled;
    pthread_mutex_unlock(&lock);
    return ready;
}

JNIEXPORT jint JNICALL Java_com_rendanix_swarm_1app_I2pd_nativeGetTransitTunnelsCount(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jint count = running && online ? transit_tunnels : 0;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT void JNICALL Java_com_rendanix_swarm_1app_I2pd_nativeOnNetworkStateChanged(JNIEnv *env, jclass cls, jboolean router_online)
{
    pthread_mutex_lock(&lock);
    online = router_online;
    log_line(online ? "network online" : "network offline");
    pthread_mutex_unlock(&lock);
}
