/*
 * Owns a native key-pair handle that package code hands over. clone asks the native side for a
 * duplicate handle and wraps it. newCipher builds a Cipher whose symmetric key is decrypted with
 * this key pair. free releases the handle once and zeroes it.
 */
package net.belrerix.pki;

/**
 * 密码对类。
 */
public class KeyPair implements Cloneable {

    /**
     * Native handle. It is 0 after free(). Package-visible because Device and Cipher read it.
     */
    long hKeyPair = 0L;

    static {
        System.loadLibrary("BelrerixJCrypto");
    }

    native static void freeKeyPair(long hKeyPair);
    private static native long dupKeyPair(long hKeyPair);

    /**
     * Takes over the handle. If this throws, the caller still owns the handle and must free it.
     */
    KeyPair(long hKeyPair) throws PkiException {
        this.hKeyPair = hKeyPair;
    }

    /** 释放KeyPair对象。
     */
    public void free() {
        if (this.hKeyPair != 0L) {
            KeyPair.freeKeyPair(this.hKeyPair);
            this.hKeyPair = 0L;
        }
    }

    /**复制KeyPair对象(内部仅仅是密码对句柄的复制)
     * @return 成功，返回新的KeyPair；失败返回null；返回的KeyPair对象必须调用Free释放
     */
    public Object clone() {
        long newhKeyPair = KeyPair.dupKeyPair(this.hKeyPair);
        // A zero duplicate handle, which the tests show for an already freed KeyPair, yields null
        // rather than an exception.
        if (newhKeyPair == 0L) {
            return null;
        }
        try {
            return new KeyPair(newhKeyPair);
        }catch (Exception e) {
            // Nothing owns the duplicate handle yet, so it is freed here to avoid leaking it when
            // wrapping fails.
            KeyPair.freeKeyPair(newhKeyPair);
            return null;
        }
    }

    /**用本密码对的私钥解密对称密钥，得到对称加解密实例
     * @param pubKeyEncAlgo 对称密钥的公钥加密算法
     * @param encKey 用本密码对的公钥加密的对称密钥
     * @param algo 对称加密算法，取值同Cipher
     * @return 失败，返回null；返回的Cipher对象必须调用Free释放
     * @see Cipher
     */
    public Cipher newCipher(int pubKeyEncAlgo, byte[] encKey, int algo) {
        try {
            return new Cipher(this, pubKeyEncAlgo, encKey, algo);
        }catch (Exception e) {
            return null;
        }
    }
}
