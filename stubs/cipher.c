/*
 * Stand-in for the native library BelrerixJCrypto: symmetric ciphers (Cipher) over OpenSSL.
 * A Cipher handle is a Cip. CTR modes run here over the ECB cipher: the keystream is the
 * encryption of a counter block that starts at the IV and whose low ctrBits bits count up.
 */
#include "standin.h"
#include "net_belrerix_pki_Cipher.h"
#include <stdio.h>

typedef struct {
    EVP_CIPHER_CTX *ctx;
    int ctr, ctrBits, bs, used;
    uc block[EVP_MAX_BLOCK_LENGTH], stream[EVP_MAX_BLOCK_LENGTH];
} Cip;

const EVP_CIPHER *symCipher(int algo, int keyLen, int *ctr) {
    /* Indexed by algo >> 22: DES_ECB is 1 ... SMS4_CTR 20; SSF33 and SM1 (12 to 17) have none. */
    static const char *names[] = {NULL, "DES-ECB", "DES-CBC", "DES-EDE3", "DES-EDE3-CBC",
        "DES-EDE3", "RC4", "RC2-ECB", "RC2-CBC", "AES-%d-ECB", "AES-%d-CBC", "AES-%d-ECB",
        NULL, NULL, NULL, NULL, NULL, NULL, "SM4-ECB", "SM4-CBC", "SM4-ECB"};
    int i = (unsigned)algo >> 22;
    char name[16];
    if (algo & 0x3fffff || i > 20 || !names[i])
        return NULL;
    *ctr = i == 5 || i == 11 || i == 20;
    snprintf(name, sizeof name, names[i], keyLen * 8);
    return EVP_get_cipherbyname(name);
}

static jlong newSym(int enc, int algo, const uc *key, int keyLen, const uc *iv, int ivLen, int ctrBits,
        int rc2Bits) {
    int ctr;
    const EVP_CIPHER *c = key ? symCipher(algo, keyLen, &ctr) : NULL;
    if (!c)
        return 0;
    int variable = EVP_CIPHER_get_flags(c) & EVP_CIPH_VARIABLE_LENGTH;
    int bs = EVP_CIPHER_get_block_size(c), ivNeeded = ctr ? bs : EVP_CIPHER_get_iv_length(c);
    if ((!variable && keyLen != EVP_CIPHER_get_key_length(c)) || (ivNeeded && ivLen != ivNeeded))
        return 0;
    Cip *x = calloc(1, sizeof *x);
    *x = (Cip){EVP_CIPHER_CTX_new(), ctr, ctrBits, bs, bs};
    if (ctr)
        memcpy(x->block, iv, bs);
    if (!EVP_CipherInit_ex(x->ctx, c, NULL, NULL, NULL, ctr || enc)
            || (variable && !EVP_CIPHER_CTX_set_key_length(x->ctx, keyLen))
            || (rc2Bits >= 0 && EVP_CIPHER_CTX_ctrl(x->ctx, EVP_CTRL_SET_RC2_KEY_BITS, rc2Bits, NULL) <= 0)
            || !EVP_CipherInit_ex(x->ctx, NULL, NULL, key, ctr ? NULL : iv, -1)
            || !EVP_CIPHER_CTX_set_padding(x->ctx, 0)) {
        EVP_CIPHER_CTX_free(x->ctx);
        free(x);
        return 0;
    }
    return H(x);
}

/* The cipher from a plain key, or from encKey decrypted with the key pair hKeyPair when it is not 0;
 * ctrBits and rc2Bits are -1 where the mode has none. */
static jlong newCip(JNIEnv *env, jlong hKeyPair, jbyteArray encKey, jboolean enc, jint algo,
        jbyteArray key, jbyteArray iv, jint ctrBits, jint rc2Bits) {
    int keyLen = 0, ivLen = 0;
    uc *k, *v = iv ? getAll(env, iv, &ivLen) : NULL;
    if (hKeyPair) {
        uc *e = getAll(env, encKey, &keyLen);
        k = e ? pkDecrypt(hKeyPair, e, keyLen, &keyLen) : NULL;
        free(e);
    } else
        k = key ? getAll(env, key, &keyLen) : NULL;
    jlong h = (*env)->ExceptionCheck(env) ? 0 : newSym(enc, algo, k, keyLen, v, ivLen, ctrBits, rc2Bits);
    if (k)
        OPENSSL_cleanse(k, keyLen);
    free(k);
    free(v);
    return h;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JZI_3B(JNIEnv *env, jclass c,
        jlong hDevice, jboolean enc, jint algo, jbyteArray key) {
    return newCip(env, 0, NULL, enc, algo, key, NULL, -1, -1);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JZI_3B_3B(JNIEnv *env, jclass c,
        jlong hDevice, jboolean enc, jint algo, jbyteArray key, jbyteArray iv) {
    return newCip(env, 0, NULL, enc, algo, key, iv, -1, -1);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JZI_3BI_3B(JNIEnv *env, jclass c,
        jlong hDevice, jboolean enc, jint algo, jbyteArray key, jint ctrBits, jbyteArray iv) {
    return newCip(env, 0, NULL, enc, algo, key, iv, ctrBits, -1);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newRC2ECB__JZI_3BI(JNIEnv *env, jclass c,
        jlong hDevice, jboolean enc, jint algo, jbyteArray key, jint bits) {
    return newCip(env, 0, NULL, enc, algo, key, NULL, -1, bits);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newRC2CBC__JZI_3BI_3B(JNIEnv *env, jclass c,
        jlong hDevice, jboolean enc, jint algo, jbyteArray key, jint bits, jbyteArray iv) {
    return newCip(env, 0, NULL, enc, algo, key, iv, -1, bits);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Cipher_freeCipher(JNIEnv *env, jclass c, jlong h) {
    Cip *x = P(Cip, h);
    if (x) {
        EVP_CIPHER_CTX_free(x->ctx);
        free(x);
    }
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Cipher_setPadding(JNIEnv *env, jclass c, jlong h,
        jint padding) {
    Cip *x = P(Cip, h);
    if (!x)
        return (void)throwJni(env, "no cipher");
    if (!x->ctr)
        EVP_CIPHER_CTX_set_padding(x->ctx, padding == 2);
}

/* Adds one to the low bits of a big-endian counter block, wrapping within those bits. */
static void countUp(uc *block, int bs, int bits) {
    for (int i = bs - 1; i >= 0 && bits > 0; i--, bits -= 8) {
        unsigned mask = bits >= 8 ? 0xff : (1u << bits) - 1, v = (block[i] & mask) + 1;
        block[i] = (block[i] & ~mask) | (v & mask);
        if (v <= mask)
            return;
    }
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Cipher_update(JNIEnv *env, jclass c, jlong h,
        jbyteArray data, jint off, jint len) {
    Cip *x = P(Cip, h);
    uc *in = x ? getBytes(env, data, off, len) : NULL, *out = in ? malloc(len + 2 * x->bs) : NULL;
    int n = 0, got, ok = out != NULL;
    for (; ok && x->ctr && n < len; n++) {
        if (x->used == x->bs) {
            ok = EVP_EncryptUpdate(x->ctx, x->stream, &got, x->block, x->bs);
            countUp(x->block, x->bs, x->ctrBits);
            x->used = 0;
        }
        out[n] = in[n] ^ x->stream[x->used++];
    }
    if (ok && !x->ctr)
        ok = EVP_CipherUpdate(x->ctx, out, &n, in, len);
    jbyteArray r = ok ? newBytes(env, out, n) : NULL;
    if (!ok)
        throwJni(env, "cipher update failed");
    free(in);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Cipher_cipher(JNIEnv *env, jclass c, jlong h) {
    Cip *x = P(Cip, h);
    uc out[EVP_MAX_BLOCK_LENGTH];
    int n = 0;
    if (!x || (!x->ctr && !EVP_CipherFinal_ex(x->ctx, out, &n)))
        return throwJni(env, "cipher final failed"), NULL;
    return newBytes(env, out, n);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JI_3BZI(JNIEnv *env, jclass c,
        jlong hKeyPair, jint pubKeyEncAlgo, jbyteArray encKey, jboolean enc, jint algo) {
    return newCip(env, hKeyPair, encKey, enc, algo, NULL, NULL, -1, -1);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JI_3BZI_3B(JNIEnv *env, jclass c,
        jlong hKeyPair, jint pubKeyEncAlgo, jbyteArray encKey, jboolean enc, jint algo, jbyteArray iv) {
    return newCip(env, hKeyPair, encKey, enc, algo, NULL, iv, -1, -1);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JI_3BZII_3B(JNIEnv *env, jclass c,
        jlong hKeyPair, jint pubKeyEncAlgo, jbyteArray encKey, jboolean enc, jint algo, jint ctrBits,
        jbyteArray iv) {
    return newCip(env, hKeyPair, encKey, enc, algo, NULL, iv, ctrBits, -1);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newRC2ECB__JI_3BZII(JNIEnv *env, jclass c,
        jlong hKeyPair, jint pubKeyEncAlgo, jbyteArray encKey, jboolean enc, jint algo, jint bits) {
    return newCip(env, hKeyPair, encKey, enc, algo, NULL, NULL, -1, bits);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newRC2CBC__JI_3BZII_3B(JNIEnv *env, jclass c,
        jlong hKeyPair, jint pubKeyEncAlgo, jbyteArray encKey, jboolean enc, jint algo, jint bits,
        jbyteArray iv) {
    return newCip(env, hKeyPair, encKey, enc, algo, NULL, iv, -1, bits);
}
