/*
 * Stand-in for the native library BelrerixJCrypto: key pairs and public keys (Device, KeyPair,
 * PublicKey, and Cipher with a key encrypted to a key pair) over OpenSSL. A KeyPair or PublicKey
 * handle is an EVP_PKEY that holds one reference of its own. Stored key pairs live in their
 * device's list in memory.
 */
#include "standin.h"
#include "net_belrerix_pki_Cipher.h"
#include "net_belrerix_pki_Device.h"
#include "net_belrerix_pki_KeyPair.h"
#include "net_belrerix_pki_PublicKey.h"
#include <openssl/asn1t.h>
#include <openssl/pkcs12.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

/* encodeEncryptKeyPair's output. */
typedef struct { ASN1_INTEGER *algo; ASN1_OCTET_STRING *key, *iv, *data; } EncKeyPair;
DECLARE_ASN1_FUNCTIONS(EncKeyPair)
ASN1_SEQUENCE(EncKeyPair) = {
    ASN1_SIMPLE(EncKeyPair, algo, ASN1_INTEGER),
    ASN1_SIMPLE(EncKeyPair, key, ASN1_OCTET_STRING),
    ASN1_SIMPLE(EncKeyPair, iv, ASN1_OCTET_STRING),
    ASN1_SIMPLE(EncKeyPair, data, ASN1_OCTET_STRING),
} ASN1_SEQUENCE_END(EncKeyPair)
IMPLEMENT_ASN1_FUNCTIONS(EncKeyPair)

/* A new handle on a key: one more reference. */
static jlong ref(EVP_PKEY *pk) {
    return pk && EVP_PKEY_up_ref(pk) ? H(pk) : 0;
}

/* Stores the key (taking over pk) in the device under usage and label: a new handle on it, or 0. */
static jlong store(JNIEnv *env, jlong h, EVP_PKEY *pk, int usage, jbyteArray label) {
    int len;
    uc *l = pk ? getAll(env, label, &len) : NULL;
    if (!l) {
        EVP_PKEY_free(pk);
        return 0;
    }
    l[len] = 0;
    Key *k = malloc(sizeof *k);
    *k = (Key){pk, usage, (char *)l, P(Dev, h)->keys};
    P(Dev, h)->keys = k;
    return ref(pk);
}

/* The index-th stored key of the device (index -1: the one with usage and label), or NULL. */
static EVP_PKEY *stored(JNIEnv *env, jlong h, int index, int usage, jbyteArray label) {
    int len = 0;
    uc *l = index < 0 ? getAll(env, label, &len) : NULL;
    Key *k = h ? P(Dev, h)->keys : NULL;
    for (; k && (index < 0 ? !l || k->usage != usage || strlen(k->label) != len
            || memcmp(k->label, l, len) : index-- > 0); k = k->next)
        ;
    free(l);
    return k ? k->pkey : NULL;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_getKeyPairCount(JNIEnv *env, jclass c, jlong h) {
    int n = 0;
    for (Key *k = h ? P(Dev, h)->keys : NULL; k; k = k->next)
        n++;
    return n;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_getKeyPair(JNIEnv *env, jclass c, jlong h,
        jint index) {
    return index >= 0 ? ref(stored(env, h, index, 0, NULL)) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_findKeyPair(JNIEnv *env, jclass c, jlong h,
        jint usage, jbyteArray label) {
    return ref(stored(env, h, -1, usage, label));
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_generateRSAKeyPair(JNIEnv *env, jclass c,
        jlong h, jint bits, jint usage, jbyteArray label) {
    return h ? store(env, h, EVP_RSA_gen(bits), usage, label) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_generateTempRSAKeyPair(JNIEnv *env, jclass c,
        jlong h, jint bits, jint usage) {
    return h ? H(EVP_RSA_gen(bits)) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_generateECCKeyPair(JNIEnv *env, jclass c,
        jlong h, jint curve, jboolean temp, jint usage, jbyteArray label) {
    /* Indexed by ECC_CURVE_*: P192 is 1 ... SM2 7; WAPI (6) has none. */
    static const char *curves[] = {NULL, "prime192v1", "secp224r1", "prime256v1", "secp384r1",
        "secp521r1", NULL, "SM2"};
    if (!h || curve < 1 || curve > 7 || !curves[curve])
        return 0;
    EVP_PKEY *pk = curve == 7 ? EVP_PKEY_Q_keygen(NULL, NULL, "SM2") : EVP_EC_gen(curves[curve]);
    return temp ? H(pk) : store(env, h, pk, usage, label);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_importKeyPair(JNIEnv *env, jclass c, jlong h,
        jint usage, jbyteArray label, jbyteArray pfx) {
    int len;
    uc *blob = h ? getAll(env, pfx, &len) : NULL;
    const uc *p = blob;
    PKCS12 *p12 = blob ? d2i_PKCS12(NULL, &p, len) : NULL;
    EVP_PKEY *pk = NULL;
    X509 *cert = NULL;
    if (p12)
        PKCS12_parse(p12, "", &pk, &cert, NULL);
    PKCS12_free(p12);
    X509_free(cert);
    free(blob);
    return store(env, h, pk, usage, label);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_importPublicKey(JNIEnv *env, jclass c, jlong h,
        jbyteArray blob) {
    int len;
    uc *der = h ? getAll(env, blob, &len) : NULL;
    const uc *p = der;
    EVP_PKEY *pk = der ? d2i_PUBKEY(NULL, &p, len) : NULL;
    free(der);
    return H(pk);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_KeyPair_freeKeyPair(JNIEnv *env, jclass c, jlong h) {
    EVP_PKEY_free(P(EVP_PKEY, h));
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_KeyPair_dupKeyPair(JNIEnv *env, jclass c, jlong h) {
    return ref(P(EVP_PKEY, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_PublicKey_freePublicKey(JNIEnv *env, jclass c, jlong h) {
    EVP_PKEY_free(P(EVP_PKEY, h));
}

/* Encrypts to or decrypts with the key: RSA PKCS#1 v1.5, or SM2 for an SM2 key. A malloc'd
 * result, or NULL. */
static uc *pkCrypt(EVP_PKEY *pk, int enc, const uc *in, int inLen, int *outLen) {
    int (*op)(EVP_PKEY_CTX *, uc *, size_t *, const uc *, size_t) =
            enc ? EVP_PKEY_encrypt : EVP_PKEY_decrypt;
    EVP_PKEY_CTX *ctx = pk ? EVP_PKEY_CTX_new_from_pkey(NULL, pk, NULL) : NULL;
    size_t n = 0;
    uc *out = NULL;
    int ok = ctx && (enc ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
            && (!EVP_PKEY_is_a(pk, "RSA") || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0)
            && op(ctx, NULL, &n, in, inLen) > 0 && (out = malloc(n)) && op(ctx, out, &n, in, inLen) > 0;
    EVP_PKEY_CTX_free(ctx);
    if (!ok) {
        free(out);
        return NULL;
    }
    *outLen = n;
    return out;
}

uc *pkDecrypt(jlong hKeyPair, const uc *in, int inLen, int *outLen) {
    return pkCrypt(P(EVP_PKEY, hKeyPair), 0, in, inLen, outLen);
}

/* encodeEncryptKeyPair: data encrypted under a fresh key of algo (ECB or CBC of DES, TDES, AES,
 * SMS4) with PKCS5 padding, the key encrypted to the public key. */
static jbyteArray encode(JNIEnv *env, int algo, jlong hPub, const uc *data, int len) {
    int ctr, n, fin, keyLen = 0;
    const EVP_CIPHER *c = symCipher(algo, 16, &ctr);
    if (!c || ctr || EVP_CIPHER_get_flags(c) & EVP_CIPH_VARIABLE_LENGTH)
        return throwJni(env, "bad algorithm"), NULL;
    uc key[EVP_MAX_KEY_LENGTH], iv[EVP_MAX_IV_LENGTH], *out = malloc(len + 2 * EVP_MAX_BLOCK_LENGTH);
    int ivLen = EVP_CIPHER_get_iv_length(c);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    uc *encKey = RAND_bytes(key, EVP_CIPHER_get_key_length(c)) == 1 && RAND_bytes(iv, ivLen) == 1
            ? pkCrypt(P(EVP_PKEY, hPub), 1, key, EVP_CIPHER_get_key_length(c), &keyLen) : NULL, *der = NULL;
    EncKeyPair *e = EncKeyPair_new();
    jbyteArray r = NULL;
    if (encKey && EVP_EncryptInit_ex(ctx, c, NULL, key, iv) && EVP_EncryptUpdate(ctx, out, &n, data, len)
            && EVP_EncryptFinal_ex(ctx, out + n, &fin) && ASN1_INTEGER_set(e->algo, algo)
            && ASN1_OCTET_STRING_set(e->key, encKey, keyLen) && ASN1_OCTET_STRING_set(e->iv, iv, ivLen)
            && ASN1_OCTET_STRING_set(e->data, out, n + fin) && (n = i2d_EncKeyPair(e, &der)) > 0)
        r = newBytes(env, der, n);
    else
        throwJni(env, "encode failed");
    OPENSSL_cleanse(key, sizeof key);
    EVP_CIPHER_CTX_free(ctx);
    EncKeyPair_free(e);
    OPENSSL_free(der);
    free(encKey);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_encodeEncryptKeyPair__JIJJ(JNIEnv *env,
        jclass c, jlong h, jint algo, jlong hPub, jlong hKeyPair) {
    PKCS8_PRIV_KEY_INFO *p8 = hKeyPair ? EVP_PKEY2PKCS8(P(EVP_PKEY, hKeyPair)) : NULL;
    uc *der = NULL;
    int len = p8 ? i2d_PKCS8_PRIV_KEY_INFO(p8, &der) : 0;
    jbyteArray r = len > 0 ? encode(env, algo, hPub, der, len) : (throwJni(env, "bad key pair"), NULL);
    PKCS8_PRIV_KEY_INFO_free(p8);
    OPENSSL_clear_free(der, len);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_encodeEncryptKeyPair__JIJ_3B(JNIEnv *env,
        jclass c, jlong h, jint algo, jlong hPub, jbyteArray keypair) {
    int len;
    uc *data = getAll(env, keypair, &len);
    jbyteArray r = data ? encode(env, algo, hPub, data, len) : NULL;
    free(data);
    return r;
}
