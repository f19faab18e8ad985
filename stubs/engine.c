/*
 * Stand-in for the Cocos2d-x game's native library (host program, not rebuilt here). It
 * implements every native method of the project's Java classes and, for each call, appends one
 * line "name(arg1, arg2, ...)" to the file named by ENGINE_LOG (stderr when unset): strings as
 * they are, numbers in decimal, a byte array as its length. Methods returning boolean return
 * false. It decides nothing.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "com_solroria_edxschoolkiosk_MainActivity.h"
#include "com_solroria_edxschoolkiosk_QRScanActivity.h"
#include "com_solroria_edxschoolkiosk_ImagePicker.h"
#include "com_solroria_edxschoolkiosk_GalleryVideoPickerActivity.h"
#include "com_solroria_edxschoolkiosk_TrimVideoActivity.h"
#include "com_solroria_edxschoolkiosk_CameraAppActivity.h"
#include "com_solroria_edxschoolkiosk_AudioRecordingService.h"
#include "com_solroria_edxschoolkiosk_FileExplore.h"
#include "com_solroria_edxschoolkiosk_CameraPreview.h"

/* types: s jstring, i jint, f jfloat, b jbyteArray */
static void emit(JNIEnv *env, const char *name, const char *types, ...)
{
    char *line = NULL;
    size_t len = 0;
    FILE *out = open_memstream(&line, &len);
    va_list ap;
    va_start(ap, types);
    fprintf(out, "%s(", name);
    for (const char *t = types; *t; t++) {
        if (t != types)
            fputs(", ", out);
        if (*t == 's') {
            jstring s = va_arg(ap, jstring);
            const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
            fputs(c ? c : "null", out);
            if (c)
                (*env)->ReleaseStringUTFChars(env, s, c);
        } else if (*t == 'i') {
            fprintf(out, "%d", va_arg(ap, jint));
        } else if (*t == 'f') {
            fprintf(out, "%g", va_arg(ap, double));
        } else if (*t == 'b') {
            jbyteArray b = va_arg(ap, jbyteArray);
            fprintf(out, "%d", b ? (int)(*env)->GetArrayLength(env, b) : 0);
        }
    }
    va_end(ap);
    fputs(")\n", out);
    fclose(out);
    const char *path = getenv("ENGINE_LOG");
    int fd = path && *path ? open(path, O_WRONLY | O_CREAT | O_APPEND, 0644) : 2;
    if (fd >= 0) {
        if (write(fd, line, len) < 0)
            perror("ENGINE_LOG");
        if (fd != 2)
            close(fd);
    }
    free(line);
}

#define J(cls, name) JNIEXPORT void JNICALL Java_com_solroria_edxschoolkiosk_##cls##_##name
#define V0(cls, name) J(cls, name)(JNIEnv *e, jclass c) { emit(e, #name, ""); }
#define VS(cls, name) J(cls, name)(JNIEnv *e, jclass c, jstring a) { emit(e, #name, "s", a); }
#define VI(cls, name) J(cls, name)(JNIEnv *e, jclass c, jint a) { emit(e, #name, "i", a); }

J(MainActivity, GoogleMapMyPosition)(JNIEnv *e, jclass c, jfloat x, jfloat y, jint type) { emit(e, "GoogleMapMyPosition", "ffi", (double)x, (double)y, type); }
J(MainActivity, GoogleMapDistance)(JNIEnv *e, jclass c, jfloat d) { emit(e, "GoogleMapDistance", "f", (double)d); }
VS(MainActivity, GoogleMapClickMark)
VS(MainActivity, SetPackageName)
VS(MainActivity, logInit)
J(MainActivity, wifiInit)(JNIEnv *e, jclass c, jstring mac, jstring ip, jstring dir) { emit(e, "wifiInit", "sss", mac, ip, dir); }
VS(MainActivity, SetWXTokenCode)
VS(MainActivity, returnWebPages)
VS(MainActivity, getHostByNameResult)
VS(MainActivity, getDatePickerString)
V0(MainActivity, getDatePickerCancel)
VS(MainActivity, bcReturn)
VS(MainActivity, iptReturn)
VS(MainActivity, blobdownloadReturn)
VS(MainActivity, blobuploadReturn)
VS(MainActivity, getAppVersionString)
VS(MainActivity, getStoreAppVersionString)
VI(MainActivity, getWiFiStatusCode)
VS(MainActivity, onRopeScanedJNI)
VS(MainActivity, onRopeConnectedJNI)
VS(MainActivity, onRopeDisconnectedJNI)
J(MainActivity, onSkipCountUpdateJNI)(JNIEnv *e, jclass c, jstring os, jint n) { emit(e, "onSkipCountUpdateJNI", "si", os, n); }
VS(MainActivity, usbQRcodeReturn)
VS(MainActivity, usbBleCardReturn)
VS(QRScanActivity, qrcodeReturn)
V0(QRScanActivity, qrcodeCancel)
J(ImagePicker, onImageSaved)(JNIEnv *e, jclass c, jstring f, jint code) { emit(e, "onImageSaved", "si", f, code); }
VI(ImagePicker, onImageCancel)
V0(GalleryVideoPickerActivity, onVideoPickerCancel)
VS(TrimVideoActivity, onTrimFinish)
V0(TrimVideoActivity, onTrimCancel)
VS(CameraAppActivity, onVCFinish)
V0(CameraAppActivity, onVCCancel)
VS(AudioRecordingService, onAudioFinish)
VS(FileExplore, onImportFinish)
V0(FileExplore, onImportCancel)

JNIEXPORT jboolean JNICALL Java_com_solroria_edxschoolkiosk_CameraPreview_ImageProcessing(JNIEnv *e, jobject self, jint w, jint h, jbyteArray frame, jint front)
{
    emit(e, "ImageProcessing", "iibi", w, h, frame, front);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_solroria_edxschoolkiosk_CameraPreview_OldImageProcessing(JNIEnv *e, jobject self, jint w, jint h, jbyteArray frame, jint front)
{
    emit(e, "OldImageProcessing", "iibi", w, h, frame, front);
    return JNI_FALSE;
}
