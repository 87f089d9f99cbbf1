/*
 * Stand-in for the native library BelrerixJCrypto: digests (Hash, Device.newHash) and MACs
 * (Mac, Device.newMac) over OpenSSL.
 * A Hash handle is an EVP_MD_CTX, a Mac handle an EVP_MAC_CTX.
 */
#include "standin.h"
#include "net_belrerix_pki_Device.h"
#include "net_belrerix_pki_Hash.h"
#include "net_belrerix_pki_Mac.h"
#include <openssl/core_names.h>

const EVP_MD *hashMd(int algo) {
    static const char *names[] = {"MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SM3"};
    if (algo & 0xfff || algo < 0x1000 || algo > 0x7000)
        return NULL;
    return EVP_get_digestbyname(names[(algo >> 12) - 1]);
}

jlong newHashCtx(int algo) {
    const EVP_MD *md = hashMd(algo);
    EVP_MD_CTX *ctx = md ? EVP_MD_CTX_new() : NULL;
    if (ctx && !EVP_DigestInit_ex(ctx, md, NULL)) {
        EVP_MD_CTX_free(ctx);
        ctx = NULL;
    }
    return H(ctx);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Hash_newHash(JNIEnv *env, jclass c, jint algo) {
    return newHashCtx(algo);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Hash_freeHash(JNIEnv *env, jclass c, jlong h) {
    EVP_MD_CTX_free(P(EVP_MD_CTX, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Hash_update(JNIEnv *env, jclass c, jlong h,
        jbyteArray data, jint off, jint len) {
    if (!h)
        return (void)throwJni(env, "no hash");
    uc *buf = getBytes(env, data, off, len);
    if (buf && !EVP_DigestUpdate(P(EVP_MD_CTX, h), buf, len))
        throwJni(env, "digest update failed");
    free(buf);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Hash_digest(JNIEnv *env, jclass c, jlong h) {
    uc md[EVP_MAX_MD_SIZE];
    unsigned int len;
    if (!h || !EVP_DigestFinal_ex(P(EVP_MD_CTX, h), md, &len))
        return throwJni(env, "digest failed"), NULL;
    return newBytes(env, md, len);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Hash_getHashLen(JNIEnv *env, jclass c, jlong h) {
    return h ? EVP_MD_CTX_get_size(P(EVP_MD_CTX, h)) : throwJni(env, "no hash");
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Hash_dupHash(JNIEnv *env, jclass c, jlong h) {
    EVP_MD_CTX *ctx = h ? EVP_MD_CTX_new() : NULL;
    if (ctx && !EVP_MD_CTX_copy_ex(ctx, P(EVP_MD_CTX, h))) {
        EVP_MD_CTX_free(ctx);
        ctx = NULL;
    }
    return H(ctx);
}

/* MACs: HMAC with a Hash id's digest. */

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_newMac(JNIEnv *env, jclass c, jlong h,
        jint algo, jbyteArray key) {
    const EVP_MD *md = hashMd(algo);
    int len;
    uc *k = h && md ? getAll(env, key, &len) : NULL;
    EVP_MAC *mac = k ? EVP_MAC_fetch(NULL, "HMAC", NULL) : NULL;
    EVP_MAC_CTX *ctx = mac ? EVP_MAC_CTX_new(mac) : NULL;
    OSSL_PARAM params[] = {OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST,
            (char *)EVP_MD_get0_name(md), 0), OSSL_PARAM_construct_end()};
    if (ctx && !EVP_MAC_init(ctx, k, len, params)) {
        EVP_MAC_CTX_free(ctx);
        ctx = NULL;
    }
    EVP_MAC_free(mac);
    free(k);
    return H(ctx);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Mac_freeMac(JNIEnv *env, jclass c, jlong h) {
    EVP_MAC_CTX_free(P(EVP_MAC_CTX, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Mac_update(JNIEnv *env, jclass c, jlong h,
        jbyteArray data, jint off, jint len) {
    if (!h)
        return (void)throwJni(env, "no mac");
    uc *buf = getBytes(env, data, off, len);
    if (buf && !EVP_MAC_update(P(EVP_MAC_CTX, h), buf, len))
        throwJni(env, "mac update failed");
    free(buf);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Mac_mac(JNIEnv *env, jclass c, jlong h) {
    uc out[EVP_MAX_MD_SIZE];
    size_t len;
    if (!h || !EVP_MAC_final(P(EVP_MAC_CTX, h), out, &len, sizeof out))
        return throwJni(env, "mac failed"), NULL;
    return newBytes(env, out, len);
}
