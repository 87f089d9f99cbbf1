/*
 * Stand-in for the native library BelrerixJCrypto: CMS envelopes (EnvelopedData) and
 * certificates (Certificate, CertStore) over OpenSSL's CMS. A Certificate handle is an X509 that
 * holds one reference of its own, a CertStore handle a STACK_OF(X509), an EnvelopedData handle an
 * Env.
 */
#include "standin.h"
#include "net_belrerix_pki_CertStore.h"
#include "net_belrerix_pki_Certificate.h"
#include "net_belrerix_pki_EnvelopedData.h"
#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/pem.h>

typedef struct {
    int algo, noContentInfo, contentInfo, done;
    STACK_OF(X509) *certs, *keyIdCerts; /* recipients, or the certificates to decrypt with */
    Dev *dev;                           /* where the private key is; NULL: every device */
    X509 *used;                         /* the certificate that opened the envelope */
    BIO *input;                         /* what encryptUpdate or decryptUpdate has had so far */
} Env;

static X509 *ref(X509 *x) {
    return x && X509_up_ref(x) ? x : NULL;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_newCert(JNIEnv *env, jclass c,
        jbyteArray encoded) {
    int len;
    uc *der = getAll(env, encoded, &len);
    const uc *p = der;
    X509 *x = der ? d2i_X509(NULL, &p, len) : NULL;
    BIO *pem = der && !x ? BIO_new_mem_buf(der, len) : NULL;
    if (pem)
        x = PEM_read_bio_X509(pem, NULL, NULL, NULL);
    BIO_free(pem);
    free(der);
    return H(x);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Certificate_getEncoded(JNIEnv *env, jclass c,
        jlong h) {
    uc *der = NULL;
    int len = h ? i2d_X509(P(X509, h), &der) : 0;
    jbyteArray r = len > 0 ? newBytes(env, der, len) : (throwJni(env, "no certificate"), NULL);
    OPENSSL_free(der);
    return r;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Certificate_freeCert(JNIEnv *env, jclass c, jlong h) {
    X509_free(P(X509, h));
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertStore_newCertStore(JNIEnv *env, jclass c) {
    return H(sk_X509_new_null());
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertStore_freeCertStore(JNIEnv *env, jclass c, jlong h) {
    sk_X509_pop_free(P(STACK_OF(X509), h), X509_free);
}

/* Adds a reference on the certificate hCert to the list. */
static void addCert(JNIEnv *env, STACK_OF(X509) *list, jlong hCert) {
    if (!list || !hCert || !sk_X509_push(list, ref(P(X509, hCert))))
        throwJni(env, "no certificate or list");
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertStore_addCertificate(JNIEnv *env, jclass c,
        jlong h, jlong hCert) {
    addCert(env, P(STACK_OF(X509), h), hCert);
}

/* The Env of a handle, or NULL with JniException. */
static Env *envOf(JNIEnv *env, jlong h) {
    if (!h)
        throwJni(env, "no EnvelopedData");
    return P(Env, h);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_newEnvelopedData(JNIEnv *env, jclass c,
        jboolean encode) {
    Env *e = calloc(1, sizeof *e);
    *e = (Env){4, .certs = sk_X509_new_null(), .keyIdCerts = sk_X509_new_null(),
        .input = BIO_new(BIO_s_mem())};
    return H(e);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_freeEnvelopedData(JNIEnv *env, jclass c,
        jlong h) {
    Env *e = P(Env, h);
    if (e) {
        sk_X509_pop_free(e->certs, X509_free);
        sk_X509_pop_free(e->keyIdCerts, X509_free);
        X509_free(e->used);
        BIO_free(e->input);
        free(e);
    }
}

/* The cipher of an EnvelopedData algorithm id, or NULL (SSF33CBC and SM1CBC have none). */
static const EVP_CIPHER *envCipher(int algo) {
    static const char *names[] = {NULL, "DES-CBC", "RC2-CBC", "DES-EDE3-CBC", "AES-128-CBC",
        "AES-192-CBC", "AES-256-CBC", NULL, NULL, "SM4-CBC"};
    return algo > 0 && algo < 10 && names[algo] ? EVP_get_cipherbyname(names[algo]) : NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setEncryptAlgorithm(JNIEnv *env,
        jclass c, jlong h, jint algo) {
    Env *e = envOf(env, h);
    if (e && !envCipher(algo))
        throwJni(env, "unsupported algorithm");
    else if (e)
        e->algo = algo;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_EnvelopedData_getEncryptAlgorithm(JNIEnv *env,
        jclass c, jlong h) {
    Env *e = envOf(env, h);
    return e ? e->algo : 0;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addCertificate(JNIEnv *env, jclass c,
        jlong h, jlong hCert, jboolean useKeyId) {
    Env *e = envOf(env, h);
    if (e)
        addCert(env, useKeyId ? e->keyIdCerts : e->certs, hCert);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setNoContentInfo(JNIEnv *env, jclass c,
        jlong h) {
    Env *e = envOf(env, h);
    if (e)
        e->noContentInfo = 1;
}

/* Envelops text for the recipients: a DER ContentInfo, or the bare EnvelopedData inside it. */
static jbyteArray envEncrypt(JNIEnv *env, Env *e, const uc *text, int len) {
    BIO *in = BIO_new_mem_buf(text, len);
    CMS_ContentInfo *cms = CMS_encrypt(NULL, NULL, envCipher(e->algo), CMS_BINARY | CMS_PARTIAL);
    int ok = cms != NULL;
    for (int i = 0; ok && i < sk_X509_num(e->certs); i++)
        ok = CMS_add1_recipient_cert(cms, sk_X509_value(e->certs, i), 0) != NULL;
    for (int i = 0; ok && i < sk_X509_num(e->keyIdCerts); i++)
        ok = CMS_add1_recipient_cert(cms, sk_X509_value(e->keyIdCerts, i), CMS_USE_KEYID) != NULL;
    uc *der = NULL;
    int n = ok && CMS_final(cms, in, NULL, CMS_BINARY) ? i2d_CMS_ContentInfo(cms, &der) : 0;
    const uc *p = der;
    long l = n;
    int tag, cls;
    if (n > 0 && e->noContentInfo) { /* SEQUENCE { OID, [0] { EnvelopedData } } */
        ASN1_get_object(&p, &l, &tag, &cls, n);
        ASN1_get_object(&p, &l, &tag, &cls, der + n - p);
        p += l;
        ASN1_get_object(&p, &l, &tag, &cls, der + n - p);
    }
    jbyteArray r = n > 0 ? newBytes(env, p, l) : (throwJni(env, "encrypt failed"), NULL);
    OPENSSL_free(der);
    CMS_ContentInfo_free(cms);
    BIO_free(in);
    ERR_clear_error();
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encrypt(JNIEnv *env, jclass c,
        jlong h, jbyteArray text, jint off, jint len) {
    Env *e = envOf(env, h);
    uc *t = e ? getBytes(env, text, off, len) : NULL;
    jbyteArray r = t ? envEncrypt(env, e, t, len) : NULL;
    free(t);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptInit(JNIEnv *env, jclass c,
        jlong h) {
    Env *e = envOf(env, h);
    if (e)
        BIO_reset(e->input);
    return e ? newBytes(env, NULL, 0) : NULL;
}

/* Appends arr[off, off+len) to the input held so far: 1, or 0 with JniException. */
static int hold(JNIEnv *env, Env *e, jbyteArray arr, jint off, jint len) {
    uc *t = e ? getBytes(env, arr, off, len) : NULL;
    int ok = t && BIO_write(e->input, t, len) == len;
    free(t);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptUpdate(JNIEnv *env,
        jclass c, jlong h, jbyteArray text, jint off, jint len) {
    return hold(env, envOf(env, h), text, off, len) ? newBytes(env, NULL, 0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptFinal(JNIEnv *env,
        jclass c, jlong h) {
    Env *e = envOf(env, h);
    uc *t;
    long len = e ? BIO_get_mem_data(e->input, &t) : 0;
    return e ? envEncrypt(env, e, t, len) : NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addDecryptCertificate(JNIEnv *env,
        jclass c, jlong h, jlong hCert) {
    Env *e = envOf(env, h);
    if (e)
        addCert(env, e->certs, hCert);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addStore(JNIEnv *env, jclass c, jlong h,
        jlong hStore) {
    Env *e = envOf(env, h);
    STACK_OF(X509) *store = P(STACK_OF(X509), hStore);
    for (int i = 0; e && i < sk_X509_num(store); i++)
        addCert(env, e->certs, H(sk_X509_value(store, i)));
}

/* The private key among the devices' key pairs whose public key is the certificate's, or NULL. */
static EVP_PKEY *findKey(Env *e, X509 *cert) {
    for (int i = 0; i < DEV_COUNT; i++)
        for (Key *k = !e->dev || e->dev == &devices[i] ? devices[i].keys : NULL; k; k = k->next)
            if (X509_check_private_key(cert, k->pkey) == 1)
                return k->pkey;
    return NULL;
}

/* Opens a ContentInfo or bare EnvelopedData. With whole set, what can't be parsed yet gives an
 * empty array rather than an error. */
static jbyteArray envDecrypt(JNIEnv *env, Env *e, const uc *data, int len, int whole) {
    static const uc head[] = {0x30, 0x80, 0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01,
        0x07, 0x03, 0xa0, 0x80}, tail[4] = {0};
    int hl = len > 1 ? 2 + (data[1] & 0x80 ? data[1] & 0x7f : 0) : len;
    int contentInfo = hl < len && data[hl] == 0x06;
    BIO *buf = BIO_new(BIO_s_mem()), *out = BIO_new(BIO_s_mem());
    if (!contentInfo) /* wrap it in a ContentInfo of indefinite length */
        BIO_write(buf, head, sizeof head);
    BIO_write(buf, data, len);
    if (!contentInfo)
        BIO_write(buf, tail, sizeof tail);
    uc *der;
    long n = BIO_get_mem_data(buf, &der);
    const uc *p = der;
    CMS_ContentInfo *cms = d2i_CMS_ContentInfo(NULL, &p, n);
    STACK_OF(CMS_RecipientInfo) *ris = cms ? CMS_get0_RecipientInfos(cms) : NULL;
    X509 *cert = NULL;
    EVP_PKEY *key = NULL;
    for (int i = 0; ris && !key && i < sk_X509_num(e->certs); i++)
        for (int j = 0; !key && j < sk_CMS_RecipientInfo_num(ris); j++) {
            CMS_RecipientInfo *ri = sk_CMS_RecipientInfo_value(ris, j);
            cert = sk_X509_value(e->certs, i);
            if (CMS_RecipientInfo_type(ri) == CMS_RECIPINFO_TRANS && !CMS_RecipientInfo_ktri_cert_cmp(ri, cert))
                key = findKey(e, cert);
        }
    jbyteArray r = NULL;
    if (key && CMS_decrypt(cms, key, cert, NULL, out, CMS_BINARY)) {
        X509_free(e->used);
        e->used = ref(cert);
        e->contentInfo = contentInfo;
        e->done = 1;
        uc *text;
        r = newBytes(env, text, BIO_get_mem_data(out, &text));
    } else if (!cms && !whole)
        r = newBytes(env, NULL, 0);
    else
        throwJni(env, !cms ? "not an envelope" : key ? "decrypt failed" : "no recipient certificate or key");
    CMS_ContentInfo_free(cms);
    BIO_free(buf);
    BIO_free(out);
    ERR_clear_error();
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_decrypt(JNIEnv *env, jclass c,
        jlong h, jbyteArray data, jint off, jint len) {
    Env *e = envOf(env, h);
    uc *d = e ? getBytes(env, data, off, len) : NULL;
    jbyteArray r = d ? envDecrypt(env, e, d, len, 1) : NULL;
    free(d);
    return r;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_decryptInit(JNIEnv *env, jclass c,
        jlong h) {
    Env *e = envOf(env, h);
    if (e) {
        BIO_reset(e->input);
        e->done = 0;
    }
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_decryptUpdate(JNIEnv *env,
        jclass c, jlong h, jbyteArray data, jint off, jint len) {
    Env *e = envOf(env, h);
    if (!hold(env, e, data, off, len))
        return NULL;
    if (e->done)
        return newBytes(env, NULL, 0);
    uc *d;
    long n = BIO_get_mem_data(e->input, &d);
    return envDecrypt(env, e, d, n, 0);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_decryptFinal(JNIEnv *env, jclass c,
        jlong h) {
    Env *e = envOf(env, h);
    if (e && !e->done)
        throwJni(env, "no whole envelope was decrypted");
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_EnvelopedData_setPwd(JNIEnv *env, jclass c,
        jlong h, jbyteArray pwd) {
    Env *e = envOf(env, h);
    int len, ok = 0;
    uc *p = e && e->dev ? getAll(env, pwd, &len) : NULL;
    if (p)
        ok = devVerify(e->dev, 1, p, len);
    free(p);
    return ok;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_getDecryptCertificate(JNIEnv *env,
        jclass c, jlong h) {
    Env *e = envOf(env, h);
    return e ? H(ref(e->used)) : 0;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_EnvelopedData_isContentInfo(JNIEnv *env, jclass c,
        jlong h) {
    Env *e = envOf(env, h);
    return e && e->contentInfo;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setDevice(JNIEnv *env, jclass c, jlong h,
        jlong hDevice) {
    Env *e = envOf(env, h);
    if (e)
        e->dev = P(Dev, hDevice);
}
