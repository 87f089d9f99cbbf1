/*
 * Holds a native X509 certificate handle. The handle comes either from parsing DER or PEM bytes or
 * from adopting a handle passed in by package code. getEncoded reads the DER back through the
 * handle, and free releases it once and zeroes it so later frees do nothing.
 */
package net.belrerix.pki;

/**
 * X509证书类。
 */
public class Certificate {

    /**
     * Native handle. It is 0 after free(). Package-visible because EnvelopedData and CertStore
     * read it.
     */
    long hCert = 0L;

    static {
        System.loadLibrary("BelrerixJCrypto");
    }

    native static void freeCert(long hCert);
    private static native long newCert(byte[] encoded);
    private static native byte[] getEncoded(long hCert);

    /**
     * Takes over the handle.
     */
    Certificate(long hCert) {
        this.hCert = hCert;
    }

    /**
     * 用证书的编码构造证书对象
     * @param encoded 证书的DER或PEM编码
     * @throws PkiException 证书格式错误时
     */
    public Certificate(byte[] encoded) throws PkiException {
        this.hCert = Certificate.newCert(encoded);
        // The native parser signals malformed input, such as three arbitrary bytes in the tests,
        // with a zero handle, which becomes a JniException here.
        if (this.hCert == 0L) {
            throw new JniException("Bad Certificate");
        }
    }

    /** 释放Certificate对象。
     */
    public void free() {
        if (this.hCert != 0L) {
            Certificate.freeCert(this.hCert);
            this.hCert = 0L;
        }
    }

    /**
     * 取得证书的DER编码
     * @return 证书的DER编码
     * @throws PkiException 出错时
     */
    public byte[] getEncoded() throws PkiException {
        return Certificate.getEncoded(this.hCert);
    }
}
