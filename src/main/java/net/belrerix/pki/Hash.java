package net.belrerix.pki;

/**
 * 计算数据的消息摘要值(特征码)。
 */
public class Hash implements Cloneable {
	
    /**
     * Native handle. It is 0 after free().
     */
    private long hHash;
    private int algo;
    /**
     * Read once from the handle at construction, then served from this field.
     */
    private int hashLen;    

    static {
        System.loadLibrary("BelrerixJCrypto");
    }    

    //特征码算法标识
    public static final int MD5    = 0x1000;
    public static final int SHA1   = 0x2000;
    public static final int SHA224 = 0x3000;
    public static final int SHA256 = 0x4000;
    public static final int SHA384 = 0x5000;
    public static final int SHA512 = 0x6000;
    public static final int SM3    = 0x7000;

    private static native long newHash(int algo);
    
    native static void freeHash(long hHash);
    private static native void update(long hHash,
            byte[] data,
            int offset,
            int length);
    private static native byte[] digest(long hHash);
    private static native int getHashLen(long hHash);
    private static native long dupHash(long hHash);

    /**
     * Wraps a handle from Device.newHash or dupHash and takes ownership. If init throws, the
     * caller frees the handle.
     */
    Hash(long hHash, int algo) throws PkiException {
        this.hHash = hHash;
        this.algo = algo;
        this.init();
    }

    private void init() throws PkiException {
        this.hashLen = Hash.getHashLen(this.hHash);
    }
    
    /**
     * 创建一个Hash对象。
     * @param algo 特征码算法标识，取值Hash.SHA1,Hash.SHA224,Hash.SHA256,Hash.SHA384,Hash.SHA512,Hash.MD5,Hash.SM3
     * @throws PkiException 创建失败时
     * @see Hash#SHA1
     * @see Hash#SHA224
     * @see Hash#SHA256
     * @see Hash#SHA384
     * @see Hash#SHA512
     * @see Hash#MD5
     */
    public Hash(int algo) throws PkiException {
        this.hHash = newHash(algo);
        if (this.hHash == 0L) {
            throw new JniException("Create Hash Fail");
        }
        // init reads only the handle, so setting algo afterwards does not affect it.
        this.init();
        this.algo = algo;
    }
    
    /**
     * 释放Hash对象
     */
    public void free() {
        if (this.hHash != 0L) {
            Hash.freeHash(this.hHash);
            this.hHash = 0L;
        }
    }    

    /**
     * 取得特征码算法标识
     * @return 特征码算法标识
     * @see Hash#SHA1
     * @see Hash#SHA224
     * @see Hash#SHA256
     * @see Hash#SHA384
     * @see Hash#SHA512
     * @see Hash#MD5
     */
    public int getAlgorithm() {
        return this.algo;
    }

    /**
     * 取得特征码的字节数
     * @return 特征码的字节数
     */    
    public int getHashLength() {
        return this.hashLen;
    }

    /**
     * 输入要计算特征码的数据
     * @param data 数据
     * @param offset 数据在data中的偏移
     * @param length 数据长度
     * @throws PkiException 出错时
     */
    public void update(byte[] data, int offset, int length) throws PkiException {
        Hash.update(this.hHash, data, offset, length);
    }    
    
    /**
     * 输入要计算特征码的数据
     * @param data 数据
     * @throws PkiException 出错时
     */
    public void update(byte[] data) throws PkiException {
        this.update(data, 0, data.length);
    } 
    
    /**
     * 完成计算工作，并返回特征码的值。
     * @return 特征码的值
     */
    public byte[] doFinal() throws PkiException {
        return Hash.digest(this.hHash);
    }    
    
    /**
     * 复制Hash对象
     * @return 成功，返回新的Hash；失败返回null；返回的Hash对象必须调用Free释放
     */   
    public Object clone() {
        // Wraps a duplicated handle under the same algorithm. Returns null on any failure rather
        // than throwing.
        long hHash = Hash.dupHash(this.hHash);
        if (hHash == 0l) {
            return null;
        }
        try {
			return new Hash(hHash, this.algo);
		} catch (Exception e) {
			Hash.freeHash(hHash);
			hHash = 0l;
			return null;
		}
    }
    
    /**
     * 计算特征码，直接就能得到，省去多次的调用
     * @param algo 特征码算法标识
     * @param data 要计算特征的数据
     * @return 计算的特征值
     * @see Hash
     * @throws PkiException 出错时
     */
    public static byte[] computeHash(int algo, byte[] data) throws PkiException {
    	// The finally block frees the native hash even if update or doFinal throws. If the
    	// constructor throws, hash stays null and nothing is freed.
    	Hash hash = null;
    	try {
    		hash = new Hash(algo);
    		hash.update(data);
    		return hash.doFinal();
    	}finally {
    		if (hash != null) {
    			hash.free();
    		}
    	}
    }
}
