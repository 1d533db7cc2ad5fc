/*
 * The native gpio library: watches the panel's two button pins (/sys/class/gpio/gpio7 and gpio8)
 * and reports each change of their values to NativeGpio.GpioInterruptCallback.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>

#include "com_tortelor_winkrelay_helpers_NativeGpio.h"

static const int PINS[] = { 7, 8 };
static const char *FILES[] = { "/sys/class/gpio/gpio7/value", "/sys/class/gpio/gpio8/value" };
/* The values of the last read; -1 until the first read, which is only the baseline. */
static int last[] = { -1, -1 };

static int readValue(int fd) {
    char c;
    if (lseek(fd, 0, SEEK_SET) < 0 || read(fd, &c, 1) != 1) {
        return -1;
    }
    return c - '0';
}

/*
 * Waits for an edge on either pin (sysfs signals one with POLLPRI|POLLERR; the short timeout has
 * plain files read again too), and returns once at least one changed value has been reported, or
 * once the calling thread is interrupted.
 */
JNIEXPORT void JNICALL Java_com_tortelor_winkrelay_helpers_NativeGpio_readGpio(JNIEnv *env, jclass cls, jobject callback) {
    jmethodID onNewValue = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onNewValue", "(II)V");
    jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
    jobject thread = (*env)->CallStaticObjectMethod(env, threadClass,
            (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
    jmethodID isInterrupted = (*env)->GetMethodID(env, threadClass, "isInterrupted", "()Z");
    struct pollfd fds[2];
    int i, reported = 0;

    for (i = 0; i < 2; i++) {
        fds[i].fd = open(FILES[i], O_RDONLY);
        fds[i].events = POLLPRI | POLLERR;
    }
    while (!reported && !(*env)->CallBooleanMethod(env, thread, isInterrupted)) {
        poll(fds, 2, 100);
        for (i = 0; i < 2 && !(*env)->ExceptionCheck(env); i++) {
            int value = readValue(fds[i].fd);
            if (value < 0 || value == last[i]) {
                continue;
            }
            if (last[i] >= 0) {
                (*env)->CallVoidMethod(env, callback, onNewValue, PINS[i], value);
                reported = 1;
            }
            last[i] = value;
        }
    }
    for (i = 0; i < 2; i++) {
        close(fds[i].fd);
    }
}
