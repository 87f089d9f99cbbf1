/*
 * Stand-in for the native library BelrerixJCrypto: common part (errors, byte arrays, providers).
 */
#include "standin.h"
#include <openssl/provider.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    OSSL_PROVIDER_load(NULL, "default");
    OSSL_PROVIDER_load(NULL, "legacy");
    return JNI_VERSION_1_8;
}

int throwJni(JNIEnv *env, const char *msg) {
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "net/belrerix/pki/JniException"), msg);
    return 0;
}

uc *getBytes(JNIEnv *env, jbyteArray arr, jint off, jint len) {
    if (arr == NULL || off < 0 || len < 0 || off > (*env)->GetArrayLength(env, arr) - len) {
        throwJni(env, "bad data or range");
        return NULL;
    }
    uc *buf = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, arr, off, len, (jbyte *)buf);
    return buf;
}

uc *getAll(JNIEnv *env, jbyteArray arr, int *len) {
    *len = arr ? (*env)->GetArrayLength(env, arr) : 0;
    return getBytes(env, arr, 0, *len);
}

jbyteArray newBytes(JNIEnv *env, const uc *data, int len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr)
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)data);
    return arr;
}
