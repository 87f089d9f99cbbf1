/*
 * Wraps a native public-key handle adopted from package code; free releases it once and zeroes the
 * field, so a second free does nothing.
 */
package net.belrerix.pki;

/**
 * 公钥类。
 */
public class PublicKey {

    /**
     * Native handle. It is 0 after free(). Package-visible because Device reads it.
     */
    long hPublicKey = 0L;

    static {
        System.loadLibrary("BelrerixJCrypto");
    }

    native static void freePublicKey(long hPublicKey);

    /**
     * Takes over the handle.
     */
    PublicKey(long hPublicKey) {
        this.hPublicKey = hPublicKey;
    }

    /** 释放PublicKey对象。
     */
    public void free() {
        if (this.hPublicKey != 0L) {
            PublicKey.freePublicKey(this.hPublicKey);
            this.hPublicKey = 0L;
        }
    }
}
