/*
 * Stand-in for the native library BelrerixJCrypto: digests (Hash, Device.newHash) over OpenSSL.
 * A Hash handle is an EVP_MD_CTX.
 */
#include "standin.h"
#include "net_belrerix_pki_Hash.h"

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
