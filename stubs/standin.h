/*
 * Stand-in for the native library BelrerixJCrypto (the vendor's middleware and device drivers,
 * which cannot be had): shared declarations. Cryptography is handed on to OpenSSL 3's libcrypto;
 * the devices are a fixed table in memory (device.c). See README.md.
 */
#ifndef STANDIN_H
#define STANDIN_H
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

typedef unsigned char uc;
#define H(p) ((jlong)(intptr_t)(p))
#define P(T, h) ((T *)(intptr_t)(h))

/* Throws net.belrerix.pki.JniException with msg; returns 0 for use in return statements. */
int throwJni(JNIEnv *env, const char *msg);
/* A malloc'd copy of arr[off, off+len) (at least one byte allocated), or NULL with JniException. */
uc *getBytes(JNIEnv *env, jbyteArray arr, jint off, jint len);
/* A malloc'd copy of the whole array, its length in *len, or NULL with JniException. */
uc *getAll(JNIEnv *env, jbyteArray arr, int *len);
jbyteArray newBytes(JNIEnv *env, const uc *data, int len);
/* The digest for a Hash id, or NULL; a new EVP_MD_CTX for it as a handle, or 0. */
const EVP_MD *hashMd(int algo);
jlong newHashCtx(int algo);

/* The OpenSSL cipher for a Cipher id (AES by keyLen), *ctr set for CTR modes; NULL when none. */
const EVP_CIPHER *symCipher(int algo, int keyLen, int *ctr);
/* Decrypts with the private key of a KeyPair handle (keypair.c): a malloc'd result, or NULL. */
uc *pkDecrypt(jlong hKeyPair, const uc *in, int inLen, int *outLen);

/* A stored key pair or data object of a device. */
typedef struct Key { EVP_PKEY *pkey; int usage; char *label; struct Key *next; } Key;
typedef struct Data { int id, size; uc *buf, *mode; struct Data *next; } Data;
/* One stand-in device; a device handle points to it. */
typedef struct Dev {
    int type, cls, vid, pid, mustLogin;
    const char *sn, *label;
    char pin[2][32];
    int tries[2];
    pthread_mutex_t lock;
    Data *data;
    Key *keys;
} Dev;
#define DEV_COUNT 3
extern Dev devices[DEV_COUNT];
/* Checks a PIN of USER_PWD (1) or SO_PWD (2) under the try rule: 1 when right, else 0. */
int devVerify(Dev *d, int type, const uc *pwd, int len);

#endif
