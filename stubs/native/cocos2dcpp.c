/*
 * Stand-in for libcocos2dcpp, the C++ game and Cocos2d-x engine, which are not in this repository.
 * It implements the native callbacks that the Java side calls on mtAndroidNativeBright: each
 * prints on one line what it received and returns. When the environment variable COCOS2DCPP_LOG
 * names a file, the same line is appended there too.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void received(const char *fmt, ...)
{
    va_list args;
    const char *path = getenv("COCOS2DCPP_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;

    va_start(args, fmt);
    vprintf(fmt, args);
    va_end(args);
    printf("\n");
    fflush(stdout);
    if (log) {
        va_start(args, fmt);
        vfprintf(log, fmt, args);
        va_end(args);
        fprintf(log, "\n");
        fclose(log);
    }
}

JNIEXPORT jint JNICALL Java_com_evtarix_mtFightLand_mtAndroidNativeBright_GetServerIPAndPortCallBack(
        JNIEnv *env, jclass cls, jlong ip, jint port)
{
    received("GetServerIPAndPortCallBack ip=%lld port=%d", (long long) ip, (int) port);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evtarix_mtFightLand_mtAndroidNativeBright_PayCallback(
        JNIEnv *env, jclass cls, jint money, jint paypoint, jint userId, jint result, jint chargeType,
        jint serverId)
{
    received("PayCallback money=%d paypoint=%d userid=%d result=%d chargetype=%d serverid=%d",
             (int) money, (int) paypoint, (int) userId, (int) result, (int) chargeType, (int) serverId);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evtarix_mtFightLand_mtAndroidNativeBright_PictureDownloaded(
        JNIEnv *env, jclass cls, jint picId, jint getFrom)
{
    received("PictureDownloaded picID=%d getFrom=%d", (int) picId, (int) getFrom);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evtarix_mtFightLand_mtAndroidNativeBright_updateInfo(
        JNIEnv *env, jclass cls, jstring content, jint selecttype, jint result)
{
    const char *text = content ? (*env)->GetStringUTFChars(env, content, NULL) : NULL;
    received("updateInfo content=%s selecttype=%d iresult=%d", text ? text : "(null)",
             (int) selecttype, (int) result);
    if (text) {
        (*env)->ReleaseStringUTFChars(env, content, text);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evtarix_mtFightLand_mtAndroidNativeBright_notifyInstall(
        JNIEnv *env, jclass cls, jboolean force)
{
    received("notifyInstall isforce=%d", force ? 1 : 0);
    return 0;
}
