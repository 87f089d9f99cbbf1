package net.belrerix.pki;

/**
 * 用对称密钥对数据进行加解密然后用密钥加密密钥(接收方加密证书公钥)对对称密钥加密 
 * 并封装成Cms(Pkcs7)的EnvelopedData格式。
 */
public class EnvelopedData {
	
    /**
     * Native handle. It is 0 after free(); later calls then pass 0 to native code.
     */
    private long hEnvelopedData = 0L;
    
    static {
        System.loadLibrary("BelrerixJCrypto");
    }    

    //对称加密算法
    public static final int DESCBC       = 1;
    public static final int RC2CBC       = 2;
    public static final int TDESCBC      = 3;
    public static final int AES128CBC    = 4;
    public static final int AES192CBC    = 5;
    public static final int AES256CBC    = 6;
    public static final int SSF33CBC     = 7;
    public static final int SM1CBC       = 8;
    public static final int SMS4CBC      = 9;

    private static native long newEnvelopedData(boolean encode);
    private static native void freeEnvelopedData(long hEnvelopedData);
    private static native void setEncryptAlgorithm(long hEnvelopedData, int algo);
    private static native int getEncryptAlgorithm(long hEnvelopedData);
    private static native void addCertificate(long hEnvelopedData, long hCert, boolean useKeyId);
    private static native void setNoContentInfo(long hEnvelopedData);
    private static native byte[] encrypt(long hEnvelopedData, byte[] text, int offset, int length);
    private static native byte[] encryptInit(long hEnvelopedData);
    private static native byte[] encryptUpdate(long hEnvelopedData, byte[] text, int offset, int length);
    private static native byte[] encryptFinal(long hEnvelopedData);
    
    private static native void addDecryptCertificate(long hEnvelopedData, long hCert);
    private static native void addStore(long hEnvelopedData, long hStore);
    private static native byte[] decrypt(long hEnvelopedData, byte[] env, int offset, int length);
    private static native void decryptInit(long hEnvelopedData);
    private static native byte[] decryptUpdate(long hEnvelopedData, byte[] env, int offset, int length);
    private static native void decryptFinal(long hEnvelopedData);
    private static native boolean setPwd(long hEnvelopedData, byte[] pwd);
    private static native long getDecryptCertificate(long hEnvelopedData);
    private static native boolean isContentInfo(long hEnvelopedData);
    private static native void setDevice(long hEnvelopedData, long hDevice);

    /**
     * 构造函数
     * @param encode 是否是用于编码,true用于编码,false用于解码
     * @throws PkiException 出错
     */
    public EnvelopedData(boolean encode) throws PkiException {
        // The encode flag fixes the object's direction for its whole life. Use the encrypt methods
        // when it is true and the decrypt methods when it is false.
        this.hEnvelopedData = newEnvelopedData(encode);
        if (this.hEnvelopedData == 0L) {
            throw new JniException("New EnvelopedData Fail");
        }
    }
    
    /**
     * 释放EnvelopedData对象
     */
    public void free() {
        if (this.hEnvelopedData != 0L) {
            EnvelopedData.freeEnvelopedData(this.hEnvelopedData);
            this.hEnvelopedData = 0L;
        }
    }
    
    /**
     * 设置加密算法
     * @param algo 加密算法参数
     * @throws PkiException 出错时
     */
    public void setEncryptAlgorithm(int algo) throws PkiException {
        EnvelopedData.setEncryptAlgorithm(this.hEnvelopedData, algo);
    }    
    
    /**
     * 获取加密算法
     * @return 加密算法参数
     */
    public int getEncryptAlgorithm() {
        return EnvelopedData.getEncryptAlgorithm(this.hEnvelopedData);
    }    
    
    /**
     * 添加接收者证书
     * @param cert 接收者证书
     * @param useKeyId 是否使用密钥标识符标识接收者
     * @throws PkiException 出错时
     */
    public void addCertificate(Certificate cert, boolean useKeyId) throws PkiException {
        // Only the certificate handle is passed; the caller keeps the Certificate. A null cert
        // throws NullPointerException.
        EnvelopedData.addCertificate(this.hEnvelopedData, cert.hCert, useKeyId);
    }
    
    /**
     * 编码不输出ContentInfo信息
     * @throws PkiException 出错时
     */
    public void setNoContentInfo() throws PkiException {
        EnvelopedData.setNoContentInfo(this.hEnvelopedData);
    }    
    
    /**
     * 加密数据
     * @param text 待加密的数据
     * @return 二进制的EnvelopedData数据
     * @throws PkiException 出错时
     */
    public byte[] encrypt(byte[] text) throws PkiException {
        // Covers the whole array. A null text throws NullPointerException before native code runs.
        return encrypt(text, 0, text.length);
    }
    
    /**
     * 加密数据
     * @param text 待加密的数据
     * @param offset 在text中的偏移
     * @param length 数据长度
     * @return 二进制的EnvelopedData数据
     * @throws PkiException 出错时
     */
    public byte[] encrypt(byte[] text, int offset, int length) throws PkiException {
        return EnvelopedData.encrypt(this.hEnvelopedData, text, offset, length);
    }
    
    /**
     * 初始化分段加密
     * @return 返回开头数据
     * @throws PkiException 出错时
     */
    public byte[] encryptInit() throws PkiException {
        // Segmented encryption runs encryptInit, then encryptUpdate any number of times, then
        // encryptFinal. Each call returns one piece of the output, in call order.
        return EnvelopedData.encryptInit(this.hEnvelopedData);
    }    
    
    /**
     * 编码原文
     * @param text 编码原文
     * @return 编码结果
     * @throws PkiException 出错时
     */
    public byte[] encryptUpdate(byte[] text) throws PkiException {
        // Covers the whole array, as in encrypt(byte[]).
        return encryptUpdate(text, 0, text.length);
    }
    
    /**
     * 编码原文
     * @param text 编码原文
     * @param offset 在text中的偏移
     * @param length 数据长度
     * @return 编码结果
     * @throws PkiException 出错时
     */
    public byte[] encryptUpdate(byte[] text, int offset, int length) throws PkiException {
        return EnvelopedData.encryptUpdate(this.hEnvelopedData, text, offset, length);
    }       
    
    /**
     * 结束分段加密
     * @return 返回结尾数据
     * @throws PkiException 出错时
     */
    public byte[] encryptFinal() throws PkiException {
        return EnvelopedData.encryptFinal(this.hEnvelopedData);
    }    
   
    /**
     * 添加解密证书
     * @param cert 证书
     * @throws PkiException 出错时
     */
    public void addDecryptCertificate(Certificate cert) throws PkiException {
        EnvelopedData.addDecryptCertificate(this.hEnvelopedData, cert.hCert);
    }   
    
    /**
     * 添加证书库
     * @param certStore 证书库
     * @throws PkiException 出错时
     */
    public void addStore(CertStore certStore) throws PkiException {
        EnvelopedData.addStore(this.hEnvelopedData, certStore.hStore);
    }
    
    /**
     * 解密数据
     * @param env 待解密的EnvelopedData数据
     * @return 解密结果
     * @throws PkiException 出错时
     */
    public byte[] decrypt(byte[] env) throws PkiException {
        return EnvelopedData.decrypt(this.hEnvelopedData, env, 0, env.length);
    }
    
    /**
     * 解密数据
     * @param env 待解密的EnvelopedData数据
     * @param offset 在env中的偏移
     * @param length 数据长度
     * @return 解密结果
     * @throws PkiException 出错时
     */
    public byte[] decrypt(byte[] env, int offset, int length) throws PkiException {
        return EnvelopedData.decrypt(this.hEnvelopedData, env, offset, length);
    }   
    
    /**
     * 初始化分段解密
     * @throws PkiException 出错时
     */
    public void decryptInit() throws PkiException {
        // Segmented decryption runs decryptInit, then decryptUpdate, then decryptFinal.
        // decryptFinal returns nothing, so all plaintext comes from the update calls.
        EnvelopedData.decryptInit(this.hEnvelopedData);
    }
    
    /**
     * 解码数据
     * @param env 待解码的二进制数据
     * @return 解码结果
     * @throws PkiException 出错时
     */
    public byte[] decryptUpdate(byte[] env) throws PkiException {
        return EnvelopedData.decryptUpdate(this.hEnvelopedData, env, 0, env.length);
    }    
    
    /**
     * 解码数据
     * @param env 待解码的二进制数据
     * @param offset env中的起始偏移
     * @param length 待解码的字节长度
     * @return 解码结果
     * @throws PkiException 出错时
     */
    public byte[] decryptUpdate(byte[] env, int offset, int length) throws PkiException {
        return EnvelopedData.decryptUpdate(this.hEnvelopedData, env, offset, length);
    }    
    
    /**
     * 完成解密过程
     * @throws PkiException 出错时
     */
    public void decryptFinal() throws PkiException {
        EnvelopedData.decryptFinal(this.hEnvelopedData);
    }    
    
    /**
     * 设置解码密码
     * @param pwd 解码密码
     * @return true成功，false失败
     */
    public boolean setPwd(String pwd) {
        byte[] octs;
        try {
            // This password is UTF-8 encoded, unlike Device PINs, which are ASCII. A null pwd
            // returns false with no native call.
            octs = pwd.getBytes("UTF-8");
        } catch (Exception e) {
            return false;
        }
        return EnvelopedData.setPwd(this.hEnvelopedData, octs);    	
    }
    
    /**
     * 设置密码设备
     * @param device 密码设备
     * @see Device
     */
    public void setDevice(Device device) throws PkiException {
        // The device handle is read at call time, so a freed Device passes 0. The Device stays
        // owned by the caller.
        EnvelopedData.setDevice(this.hEnvelopedData, device.hDevice);
    }    

    /**
     * 取得解码所使用的证书
     * @return 解码使用的证书
     */
    public Certificate getDecryptCertificate() {
        long hCert = EnvelopedData.getDecryptCertificate(this.hEnvelopedData);
        if (hCert == 0L) {
            return null;
        }
        try {
            // Wraps a new handle that the caller must free. If wrapping fails, the handle is
            // released here.
            return new Certificate(hCert);
        }catch (Exception e) {
            Certificate.freeCert(hCert);
            return null;
        }
    }
    
    /**
     * 编码后的内容是否含有ContentInfo定义
     * @return true：ContentInfo定义，false：没有
     */
    public boolean isContentInfo() {
        return EnvelopedData.isContentInfo(this.hEnvelopedData);
    }
}
