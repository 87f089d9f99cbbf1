/*
 * Wraps a native in-memory certificate store handle. The constructor allocates the handle and
 * addCertificate passes a certificate's handle into it. free releases the handle once and then
 * zeroes the field, so repeated free calls do nothing.
 */
package net.belrerix.pki;

/**
 * 证书库类(位于内存)。
 */
public class CertStore {

    /**
     * Native handle. It is 0 after free(). Package-visible because EnvelopedData reads it.
     */
    long hStore = 0L;

    static {
        System.loadLibrary("BelrerixJCrypto");
    }

    private static native long newCertStore();
    private static native void freeCertStore(long hStore);
    private static native void addCertificate(long hStore, long hCert);

    /**
     * 构造一个空的证书库
     * @throws PkiException 出错时
     */
    public CertStore() throws PkiException {
        this.hStore = CertStore.newCertStore();
        // A zero handle means the native allocation failed, and throwing here keeps a CertStore
        // from existing without a store.
        if (this.hStore == 0L) {
            throw new JniException("New CertStore Fail");
        }
    }

    /** 释放CertStore对象。
     */
    public void free() {
        if (this.hStore != 0L) {
            CertStore.freeCertStore(this.hStore);
            this.hStore = 0L;
        }
    }

    /**
     * 添加证书，证书库保留证书的副本
     * @param cert 证书
     * @throws PkiException 出错时
     */
    public void addCertificate(Certificate cert) throws PkiException {
        CertStore.addCertificate(this.hStore, cert.hCert);
    }
}
