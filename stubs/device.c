/*
 * Stand-in for the native library BelrerixJCrypto: the devices (DeviceSet, Device). A plain
 * stand-in for the vendor's USB keys and software device: a fixed table in memory, nothing
 * persists. A device handle points into the table, so copying or freeing one changes nothing;
 * a device set handle is a DevSet.
 */
#include "standin.h"
#include "net_belrerix_pki_Device.h"
#include "net_belrerix_pki_DeviceSet.h"
#include <openssl/rand.h>

#define DEV(type, cls, vid, pid, login, sn, label) {type, cls, vid, pid, login, sn, label, \
    {"12345678", "87654321"}, {6, 6}, PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP}
Dev devices[DEV_COUNT] = {
    DEV(0, 5, 0, 0, 0, "SW0001", "软件密码设备"),
    DEV(5, 1, 0x1234, 0x0001, 1, "UK0001", "USB Key"),
    DEV(0, 5, 0, 0, 0, "PSEUDO", "虚拟密码设备"), /* in no set: only from getPseudoDevice */
};
#define SET_COUNT (DEV_COUNT - 1)

typedef struct { int n; Dev *d[SET_COUNT]; } DevSet;

static jlong newSet(int usb, int type, int vid, int pid) {
    DevSet *s = calloc(1, sizeof *s);
    for (int i = 0; i < SET_COUNT; i++)
        if (usb ? devices[i].vid == vid && devices[i].pid == pid : type == -1 || devices[i].type == type)
            s->d[s->n++] = &devices[i];
    return H(s);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_DeviceSet_newDeviceSet(JNIEnv *env, jclass c,
        jint type, jint flag) {
    return newSet(0, type, 0, 0);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_DeviceSet_newUsbDeviceSet(JNIEnv *env, jclass c,
        jint vid, jint pid, jint flag) {
    return newSet(1, 0, vid, pid);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_DeviceSet_freeDeviceSet(JNIEnv *env, jclass c, jlong h) {
    free(P(DevSet, h));
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_DeviceSet_getDeviceCount(JNIEnv *env, jclass c, jlong h) {
    return P(DevSet, h)->n;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_DeviceSet_getDevice(JNIEnv *env, jclass c, jlong h,
        jint i) {
    DevSet *s = P(DevSet, h);
    return i >= 0 && i < s->n ? H(s->d[i]) : 0;
}

/* The device of a handle, or NULL with JniException for handle 0. */
static Dev *dev(JNIEnv *env, jlong h) {
    if (!h)
        throwJni(env, "no device");
    return P(Dev, h);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_getDeviceType(JNIEnv *env, jclass c, jlong h) {
    Dev *d = dev(env, h);
    return d ? d->type : 0;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_getDeviceClass(JNIEnv *env, jclass c, jlong h) {
    Dev *d = dev(env, h);
    return d ? d->cls : 0;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_getDeviceSN(JNIEnv *env, jclass c, jlong h) {
    Dev *d = dev(env, h);
    return d ? newBytes(env, (const uc *)d->sn, strlen(d->sn)) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_getDeviceLabel(JNIEnv *env, jclass c,
        jlong h) {
    Dev *d = dev(env, h);
    return d ? newBytes(env, (const uc *)d->label, strlen(d->label)) : NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_freeDevice(JNIEnv *env, jclass c, jlong h) {
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_findDevice(JNIEnv *env, jclass c, jint type,
        jbyteArray sn, jint flag) {
    int len;
    uc *s = getAll(env, sn, &len);
    Dev *found = NULL;
    for (int i = 0; s && !found && i < SET_COUNT; i++)
        if ((type == -1 || devices[i].type == type)
                && (len == 0 || (strlen(devices[i].sn) == len && !memcmp(devices[i].sn, s, len))))
            found = &devices[i];
    free(s);
    return H(found);
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_isDeviceMustLogin(JNIEnv *env, jclass c,
        jlong h) {
    Dev *d = dev(env, h);
    return d && d->mustLogin;
}

int devVerify(Dev *d, int type, const uc *pwd, int len) {
    if ((type != 1 && type != 2) || d->tries[type - 1] == 0)
        return 0;
    const char *pin = d->pin[type - 1];
    if (strlen(pin) == len && !memcmp(pin, pwd, len)) {
        d->tries[type - 1] = 6;
        return 1;
    }
    d->tries[type - 1]--;
    return 0;
}

/* verifyPwd (b NULL), changePwd (check a as the PIN of type, set b) or unlockPwd (check a as the
 * SO PIN, set b as the user PIN), on the device of the object's hDevice. */
static jboolean pinOp(JNIEnv *env, jobject obj, int type, jbyteArray a, jbyteArray b, int unlock) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "hDevice", "J");
    Dev *d = dev(env, (*env)->GetLongField(env, obj, f));
    int alen, blen = 0, ok = 0;
    uc *pa = d ? getAll(env, a, &alen) : NULL, *pb = pa && b ? getAll(env, b, &blen) : NULL;
    if (pa && (!b || pb) && (!unlock || type == 1) && blen < sizeof d->pin[0]
            && devVerify(d, unlock ? 2 : type, pa, alen)) {
        ok = 1;
        if (b) {
            memcpy(d->pin[type - 1], pb, blen);
            d->pin[type - 1][blen] = 0;
            d->tries[type - 1] = 6;
        }
    }
    free(pa);
    free(pb);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_verifyPwd(JNIEnv *env, jobject obj,
        jint type, jbyteArray pwd) {
    return pinOp(env, obj, type, pwd, NULL, 0);
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_changePwd(JNIEnv *env, jobject obj,
        jint type, jbyteArray oldPwd, jbyteArray newPwd) {
    return pinOp(env, obj, type, oldPwd, newPwd, 0);
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_unlockPwd(JNIEnv *env, jobject obj,
        jint type, jbyteArray soPwd, jbyteArray newPwd) {
    return pinOp(env, obj, type, soPwd, newPwd, 1);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_getPwdRetryNumber(JNIEnv *env, jclass c,
        jlong h, jint type) {
    Dev *d = dev(env, h);
    if (d && (type == 1 || type == 2))
        return d->tries[type - 1];
    if (d)
        throwJni(env, "bad PIN type");
    return -1;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_dupDeviceHandle(JNIEnv *env, jclass c, jlong h) {
    return h;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_lockDevice(JNIEnv *env, jclass c, jlong h) {
    Dev *d = dev(env, h);
    if (d)
        pthread_mutex_lock(&d->lock);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_unlockDevice(JNIEnv *env, jclass c, jlong h) {
    Dev *d = dev(env, h);
    if (d)
        pthread_mutex_unlock(&d->lock);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_getPseudoDeviceHandle(JNIEnv *env, jclass c) {
    return H(&devices[SET_COUNT]);
}

/* The link that points to the data object id, or NULL with JniException. */
static Data **findData(JNIEnv *env, jlong h, int id) {
    Dev *d = dev(env, h);
    Data **p = d ? &d->data : NULL;
    while (p && *p && (*p)->id != id)
        p = &(*p)->next;
    if (p && !*p)
        throwJni(env, "no such data object");
    return p && *p ? p : NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_createData(JNIEnv *env, jclass c, jlong h,
        jint id, jbyteArray mode, jint length) {
    Dev *d = dev(env, h);
    if (!d)
        return;
    for (Data *o = d->data; o; o = o->next)
        if (o->id == id)
            return (void)throwJni(env, "data object id in use");
    if (length < 0)
        return (void)throwJni(env, "bad length");
    int modeLen;
    uc *m = getAll(env, mode, &modeLen);
    if (!m)
        return;
    Data *o = calloc(1, sizeof *o);
    *o = (Data){id, length, calloc(length + 1, 1), m, d->data};
    d->data = o;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_readData(JNIEnv *env, jclass c, jlong h,
        jint id, jbyteArray buf, jint off, jint length) {
    Data **p = findData(env, h, id);
    if (!p)
        return 0;
    int n = length < (*p)->size ? length : (*p)->size;
    if (!buf || off < 0 || n < 0 || off > (*env)->GetArrayLength(env, buf) - n)
        return throwJni(env, "bad buffer or range");
    (*env)->SetByteArrayRegion(env, buf, off, n, (const jbyte *)(*p)->buf);
    return n;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_writeData(JNIEnv *env, jclass c, jlong h,
        jint id, jbyteArray buf) {
    Data **p = findData(env, h, id);
    int len;
    uc *b = p ? getAll(env, buf, &len) : NULL;
    if (b && len > (*p)->size)
        throwJni(env, "data longer than the object");
    else if (b)
        memcpy((*p)->buf, b, len);
    free(b);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_deleteData(JNIEnv *env, jclass c, jlong h,
        jint id) {
    Data **p = findData(env, h, id), *o = p ? *p : NULL;
    if (o) {
        *p = o->next;
        free(o->buf);
        free(o->mode);
        free(o);
    }
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_generateRandom(JNIEnv *env, jclass c,
        jlong h, jint length) {
    uc *buf = dev(env, h) && length >= 0 ? malloc(length + 1) : NULL;
    jbyteArray out = buf && RAND_bytes(buf, length) == 1 ? newBytes(env, buf, length) : NULL;
    if (!out)
        throwJni(env, "random failed");
    free(buf);
    return out;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_newHash(JNIEnv *env, jclass c, jlong h, jint algo) {
    return h ? newHashCtx(algo) : 0;
}
