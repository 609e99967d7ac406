/* Stand-in for hev-socks5-tunnel's JNI library (libhev-jni), which this build cannot have. It has
 * the same entry points: start succeeds on a readable config file and a valid fd and starts a thread
 * that reads the TUN fd, counting the bytes it really reads; it forwards nothing. */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

static pthread_t thread;
static int running;
static int tun_fd = -1;
static volatile int stopping;
static long long bytes_read;

static void *read_loop(void *arg) {
    char buf[4096];
    while (!stopping) {
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n > 0)
            __atomic_add_fetch(&bytes_read, n, __ATOMIC_RELAXED);
        else if (n == 0 || errno == EAGAIN || errno == EINTR)
            usleep(20000); /* a regular file at EOF: wait for more */
        else
            break;
    }
    return NULL;
}

static void stop(void) {
    if (!running)
        return;
    stopping = 1;
    pthread_join(thread, NULL);
    close(tun_fd);
    tun_fd = -1;
    running = 0;
}

JNIEXPORT jboolean JNICALL Java_com_taldelor_app_HevTunnelNative_startNative(JNIEnv *env, jobject self,
                                                                             jstring path, jint fd) {
    stop();
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *config = p ? fopen(p, "r") : NULL;
    if (p)
        (*env)->ReleaseStringUTFChars(env, path, p);
    if (!config)
        return JNI_FALSE;
    fclose(config);
    tun_fd = fcntl(fd, F_DUPFD_CLOEXEC, 0);
    if (tun_fd < 0)
        return JNI_FALSE;
    stopping = 0;
    __atomic_store_n(&bytes_read, 0, __ATOMIC_RELAXED);
    if (pthread_create(&thread, NULL, read_loop, NULL) != 0) {
        close(tun_fd);
        tun_fd = -1;
        return JNI_FALSE;
    }
    running = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_taldelor_app_HevTunnelNative_stopNative(JNIEnv *env, jobject self) {
    stop();
}

/* {bytes read from the TUN (up), bytes written to it (down, always 0)} */
JNIEXPORT jlongArray JNICALL Java_com_taldelor_app_HevTunnelNative_getStatsNative(JNIEnv *env, jobject self) {
    jlong stats[2] = {__atomic_load_n(&bytes_read, __ATOMIC_RELAXED), 0};
    jlongArray out = (*env)->NewLongArray(env, 2);
    if (out)
        (*env)->SetLongArrayRegion(env, out, 0, 2, stats);
    return out;
}
