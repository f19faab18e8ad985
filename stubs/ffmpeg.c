/*
 * Stand-in for the sfftranscoder library (outside native code) that ConvertVideo loads: ffmpegcore
 * runs Debian's ffmpeg with the given argv (argv[0] "ffmpeg" is found on PATH) and returns its
 * exit code, or -1 when it cannot be run.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>
#include "com_solroria_canvas_util_ConvertVideo.h"

JNIEXPORT jint JNICALL Java_com_solroria_canvas_util_ConvertVideo_ffmpegcore(JNIEnv *env, jobject self, jint argc, jobjectArray cmdline)
{
    char **argv = calloc(argc + 1, sizeof(char *));
    int n = 0, status;
    pid_t pid;
    for (int i = 0; i < argc; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, cmdline, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[n++] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    pid = fork();
    if (pid == 0) {
        int devnull = open("/dev/null", O_RDONLY);  /* stdin is the JVM's: leave it alone */
        dup2(devnull, 0);
        execvp(argv[0], argv);
        _exit(127);
    }
    status = -1;
    if (pid < 0 || waitpid(pid, &status, 0) < 0)
        status = -1;
    else
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    for (int i = 0; i < n; i++)
        free(argv[i]);
    free(argv);
    return status;
}
