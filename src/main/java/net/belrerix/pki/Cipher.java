/*
 * Wraps a native symmetric cipher handle that is set up in steps. The caller picks the key source
 * with the constructor: an imported key (a cloned key pair, a public-key algorithm and an
 * encrypted key), a cloned device, or neither. The caller then sets the key, IV, CTR parameters,
 * RC2 effective bits and padding. init(enc) uses the algorithm's mode family and the key source to
 * choose a native constructor and store the handle. update and doFinal stream data through that
 * handle. free releases the handle, the device and the key pair.
 */
package net.belrerix.pki;

/**
 * 提供对称的加解密接口
 */
public class Cipher{
  static {
    // Loaded once when the class is initialised, because every native method below depends on this
    // library.
    System.loadLibrary ("BelrerixJCrypto");
  }
  /**
   * Package-private; null means no device, and init then passes 0 as the device handle.
   */
  Device device=null;
  private int algo;
  private byte key[];
  private byte iv[];
  private boolean useCTR=false;
  /**
   * -1 means not set, but init only checks useCTR, so CTR mode needs setCtrParam to have been
   * called.
   */
  private int countBits=-1;
  /**
   * -1 means not set; init rejects both RC2 modes while this is below zero.
   */
  private int efffbits=-1;
  //填充方式，默认为不填充
  private int padding=PADDING_NONE;
  
  /**
   * 0 means no native handle exists; update and doFinal refuse to run until init replaces it.
   */
  private long hCipher=0;
  /**
   * When non-null, init takes the imported-key overloads and setKey is rejected.
   */
  private KeyPair keypair=null;
  private int pubKeyEncAlgo;
  /**
   * Stored by reference and passed to the native side with the key pair handle and pubKeyEncAlgo
   * in place of a plaintext key.
   */
  private byte encKey[];
  
  private static native void freeCipher(long hCipher);
  private static native void setPadding(long hCipher,int padding);
  private static native byte[] update(long hCipher, byte[] dataIn, int offset, int length);
  private static native byte[] cipher(long hCipher);

  /**
   * Device overloads; init passes 0 here when there is no device.
   */
  private static native long newCipher(long hDevice, boolean enc, int algo, byte key[]);
  private static native long newCipher(long hDevice, boolean enc, int algo, byte key[], byte iv[]);
  private static native long newCipher(long hDevice,boolean enc,int algo,byte key[],int countBits,byte[] iv);

  private static native long newRC2ECB(long hDevice,boolean enc,int algo,byte key[],int efffbits);
  private static native long newRC2CBC(long hDevice,boolean enc,int algo,byte key[],int efffbits,byte iv[]);

  /**
   * Imported-key overloads that mirror the device overloads, one for each mode family.
   */
  private static native long newCipher(long hKeyPair,int pubKeyEncAlgo, byte[] encKey, boolean enc, int algo);
  private static native long newCipher(long hKeyPair,int pubKeyEncAlgo, byte[] encKey, boolean enc, int algo,byte iv[]);
  private static native long newCipher(long hKeyPair,int pubKeyEncAlgo, byte[] encKey, boolean enc, int algo,int countBits,byte iv[]);
  private static native long newRC2ECB(long hKeyPair,int pubKeyEncAlgo, byte[] encKey, boolean enc, int algo,int efffbits);
  private static native long newRC2CBC(long hKeyPair,int pubKeyEncAlgo, byte[] encKey, boolean enc, int algo,int efffbits,byte iv[]);

  /**
   * 包内使用的构造函数，使用导入密钥的方式
   */
  Cipher(KeyPair keypair,int pubKeyEncAlgo, byte[] encKey,int algo) throws PkiException{
    // The cipher keeps its own clone, and free() releases that clone.
    this.keypair=(KeyPair) keypair.clone();
    if(this.keypair==null)
      throw new PkiException("keypair clone fail");
    this.pubKeyEncAlgo=pubKeyEncAlgo;
    // Not copied, so later changes to the caller's array are seen by init.
    this.encKey=encKey;
    this.algo=algo;
  }

  Cipher(Device device,int algo) throws PkiException{
    // The cipher keeps its own clone, and free() releases that clone.
    this.device=(Device) device.clone();
    if(this.device==null)
      throw new PkiException("device clone fail");
    this.algo=algo;
  }

  /**
   * 构造不使用设备的Cipher对象
   * @param algo 算法，：
   *        <br/>DES_ECB，DES_CBC，TDES_ECB，TDES_CBC，TDES_CTR，
   *        <br/>RC4，RC2_ECB，RC2_CBC，AES_ECB，AES_CBC，
   *        <br/>AES_CTR，SSF33_ECB，SSF33_CBC，SSF33_CTR，
   *        <br/>SM1_ECB，SM1_CBC，SM1_CTR，SMS4_ECB，SMS4_CBC，
   *        <br/>SMS4_CTR
   */
  public Cipher(int algo){
    device=null;
    this.algo=algo;
  }

  /**
   * 释放所占用的所有资源
   */
  public void free(){
    // Each resource is nulled or zeroed after release, so a second free() does nothing more.
    if(device!=null){
      device.free();
      device=null;
    }
    if(keypair!=null){
      keypair.free();
      keypair=null;
    }
    if(hCipher!=0){
      freeCipher(hCipher);
      hCipher=0;
    }
    // -1 matches no algorithm constant, so a later init throws the unsupported-algorithm
    // exception.
    algo=-1;
    key=null;
    iv=null;
    useCTR=false;
    countBits=-1;
    efffbits=-1;
    padding=PADDING_NONE;
  }

  /**
   * 得到算法
   * @return 算法：
   *        <br/>DES_ECB，DES_CBC，TDES_ECB，TDES_CBC，TDES_CTR，
   *        <br/>RC4，RC2_ECB，RC2_CBC，AES_ECB，AES_CBC，
   *        <br/>AES_CTR，SSF33_ECB，SSF33_CBC，SSF33_CTR，
   *        <br/>SM1_ECB，SM1_CBC，SM1_CTR，SMS4_ECB，SMS4_CBC，
   *        <br/>SMS4_CTR
   */
  public int getAlgorithm(){
    return algo;
  }

  /**
   * 设置密钥
   * @param key 算法对应的密钥
   * @exception PkiException
   */
  public void setKey(byte[] key) throws PkiException{
    // In the imported-key mode the key comes from encKey, not a plaintext key.
    if(keypair!=null)
      throw new PkiException("在使用导入密钥的方式，不能设置明文的密钥");
    //检测key的长度
    if(algo==DES_ECB || algo==DES_CBC){
      if(key.length!=8)
        throw new PkiException("DES算法的密钥长度必须为8个字节");
    }else if(algo==TDES_ECB || algo==TDES_CBC || algo==TDES_CTR){
      if(key.length!=24)
        throw new PkiException("3DES算法的密钥长度必须为24个字节");
    }else if(algo==AES_ECB || algo==AES_CBC || algo==AES_CTR){
      if(key.length!=16 && key.length!=24 && key.length!=32)
        throw new PkiException("AES算法的密钥长度必须为16、24、32个字节");
    }else if(algo==SSF33_ECB || algo==SSF33_CBC || algo==SSF33_CTR){
      if(key.length!=16)
        throw new PkiException("SSF33算法的密钥长度必须为16个字节");
    }else if(algo==SM1_ECB || algo==SM1_CBC || algo==SM1_CTR){
      if(key.length!=16)
        throw new PkiException("SM1算法的密钥长度只支持16个字节");
    }else if(algo==SMS4_ECB || algo==SMS4_CBC || algo==SMS4_CTR){
      if(key.length!=16)
        throw new PkiException("SMS4算法的密钥长度必须为16个字节");
    }
    // Stored by reference with no copy.
    this.key=key;
  }

  /**
   * 获得密钥
   * @return 密钥
   */
  public byte[] getKey(){
    return key;
  }

  /**
   * 设置IV
   * @param iv 算法对应的IV
   * @exception PkiException
   */
  public void setIV(byte[] iv) throws PkiException{
    //检测IV的长度
    if(algo==DES_CBC){
      if(iv.length!=8)
        throw new PkiException("DES算法的IV长度必须为8个字节");
    }else if(algo==TDES_CBC){
      if(iv.length!=8)
        throw new PkiException("3DES算法的IV长度必须为8个字节");
    }else if(algo==RC2_CBC){
      if(iv.length!=8)
        throw new PkiException("RC2算法的IV长度必须为8个字节");
    }else if(algo==AES_CBC){
      if(iv.length!=16)
        throw new PkiException("AES算法的IV长度必须为16个字节");
    }else if(algo==SSF33_CBC){
      if(iv.length!=16)
        throw new PkiException("SSF33算法的IV长度必须为16个字节");
    }else if(algo==SM1_CBC){
      if(iv.length!=16)
        throw new PkiException("SM1算法的IV长度必须为16个字节");
    }else if(algo==SMS4_CBC){
      if(iv.length!=16)
        throw new PkiException("SMS4算法的IV长度必须为16个字节");
    }else{
      throw new PkiException("不是CBC模式不支持IV");
    }
    this.iv=iv;
  }

  /**
   * 获得IV
   * @return IV
   */
  public byte[] getIV(){
    return iv;
  }

  /**
   * 设置CTR模式的参数
   * @param iv 初始向量，大小必须为合法值：<br>
   *        <br/>3DES是：8个字节
   *        <br/>AES是：16个字节
   *        <br/>SSF33是：16个字节
   *        <br/>SM1是：16个字节
   *        <br/>SMS4是：16个字节
   * @param countBits 计数器的位数
   * @exception PkiException
   */
  public void setCtrParam(int countBits, byte[] iv) throws PkiException{
    //检测IV的长度
    if(algo==TDES_CTR){
      if(iv.length!=8)
        throw new PkiException("3DES算法的IV长度必须为8个字节");
    }else if(algo==AES_CTR){
      if(iv.length!=16)
        throw new PkiException("AES算法的IV长度必须为16个字节");
    }else if(algo==SSF33_CTR){
      if(iv.length!=16)
        throw new PkiException("SSF33算法的IV长度必须为16个字节");
    }else if(algo==SM1_CTR){
      if(iv.length!=16)
        throw new PkiException("SM1算法的IV长度必须为16个字节");
    }else if(algo==SMS4_CTR){
      if(iv.length!=16)
        throw new PkiException("SMS4算法的IV长度必须为16个字节");
    }else{
      throw new PkiException("不是CTR模式");
    }

    // Only set after the IV length check passes, so a rejected call leaves the earlier CTR state
    // in place.
    useCTR=true;
    // Passed to native code unchanged, with no range check here.
    this.countBits=countBits;
    this.iv=iv;
  }

  /**
   * 设置RC2算法的有效密钥长度
   *
   * @param bits 有效位数
   * @exception PkiException
   */
  public void setEffectiveKeyBits(int bits) throws PkiException{
    // Any other algorithm is rejected, but the value itself is not range-checked; a negative one
    // makes init throw.
    if(algo!=RC2_ECB && algo!=RC2_CBC){
      throw new PkiException("不是RC2算法");
    }
    efffbits = bits;
  }

  /**
   * 设置填充方式，RC4算法不使用填充，默认为PADDING_NONE
   * @param padding 填充方式，取值如下：<br>
   *        PADDING_NONE<br>
   *        PADDING_PKCS5<br>
   * @exception PkiException
   */
  public void setPadding(int padding) throws PkiException{
    // If a handle already exists, the new padding is applied to it at once, except for RC4. The
    // field is updated in either case, and init applies it again.
    if(hCipher!=0 && algo!=RC4)
      setPadding(hCipher,padding);
    this.padding = padding;
  }

  /**
   * 初始化Cipher对象
   * @param enc true是加密,false是解密
   * @exception PkiException
   */
  public void init(boolean enc) throws PkiException{
    // Frees any earlier handle first, so init can be called again, for example to switch from
    // encryption to decryption with the same settings.
    if(hCipher!=0){
      freeCipher(hCipher);
      hCipher=0;
    }
    // The mode family picks the overload, and the key source picks the first argument, checking
    // the key pair first, then the device, then neither. For example, AES_CBC with a device calls
    // newCipher(device.hDevice, enc, AES_CBC, key, iv).
    if(algo==DES_ECB || algo==TDES_ECB || algo==AES_ECB || algo==SSF33_ECB || algo==SM1_ECB || algo==SMS4_ECB || algo==RC4) {
      //ECB模式及RC4
      if (keypair != null) {
        hCipher = newCipher(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc, algo);
      } else if(device!=null){
        hCipher = newCipher(device.hDevice,enc, algo, key);
      }else{
        hCipher = newCipher(0,enc,algo,key);
      }
    }else if(algo==DES_CBC || algo==TDES_CBC || algo==AES_CBC || algo==SSF33_CBC || algo==SM1_CBC || algo==SMS4_CBC){
      //CBC模式
      if(iv==null)
        throw new PkiException("CBC模式没有设置IV");
      // In the CBC branch the IV has already been checked for null, because setIV is the only way
      // to set it.
      if(keypair!=null){
        hCipher = newCipher(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc, algo,iv);
      } else if(device!=null){
        hCipher = newCipher(device.hDevice,enc, algo, key,iv);
      }else{
        hCipher = newCipher(0,enc,algo,key,iv);
      }
    }else if(algo==TDES_CTR || algo==AES_CTR || algo==SSF33_CTR || algo==SM1_CTR || algo==SMS4_CTR){
      //CTR模式
      if(!useCTR)
        throw new PkiException("CTR模式没有设置参数");
      if(keypair!=null){
        // countBits and iv both come from setCtrParam.
        hCipher = newCipher(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc, algo,countBits,iv);
      } else if(device!=null){
        hCipher = newCipher(device.hDevice,enc, algo, key,countBits,iv);
      }else{
        hCipher = newCipher(0,enc,algo,key,countBits,iv);
      }
    }else if(algo==RC2_ECB){
      //RC2的ECB模式
      if(efffbits<0)
        throw new PkiException("RC2算法没有设置有效密钥长度");
      // efffbits is checked before this point, so a negative value never reaches native code.
      if(keypair!=null){
        hCipher = newRC2ECB(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc, algo,efffbits);
      } else if(device!=null){
        hCipher = newRC2ECB(device.hDevice,enc, algo, key,efffbits);
      }else{
        hCipher = newRC2ECB(0,enc,algo,key,efffbits);
      }
    }else if(algo==RC2_CBC){
      //RC2的CBC模式
      if(efffbits<0)
        throw new PkiException("RC2算法没有设置有效密钥长度");
      // Both RC2 parameters must be set before init builds a CBC handle.
      if(iv==null)
        throw new PkiException("CBC模式没有设置IV");
      if(keypair!=null){
        hCipher = newRC2CBC(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc, algo,efffbits,iv);
      } else if(device!=null){
        hCipher = newRC2CBC(device.hDevice,enc, algo, key,efffbits,iv);
      }else{
        hCipher = newRC2CBC(0,enc,algo,key,efffbits,iv);
      }
    }else{
      // Also reached after free(), which sets algo to -1.
      throw new PkiException("不支持的加密算法");
    }

    // Native constructors return 0 on failure, and the handle stays 0, so update and doFinal keep
    // refusing.
    if(hCipher==0)
      throw new JniException("构造加解密句柄失败");

    //设置填充方式
    if(algo!=RC4){
      // RC4 is left out here, as in setPadding.
      setPadding(hCipher,padding);
    }
  }

  /**
   * 加密数据
   * @param dataIn 待加密数据
   * @param offset 在待加密数据中的偏移量
   * @param length 待加密数据的字节数
   * @return 加密的数据
   * @exception PkiException
   */
  public byte[] update(byte[] dataIn,int offset,int length) throws PkiException{
    if(hCipher==0)
      throw new PkiException("没有进行初始化");
    // offset and length are passed to native code unchanged, with no bounds check here.
    return update(hCipher,dataIn,offset,length);
  }

  /**
   * 加密数据
   * @param dataIn 待加密数据
   * @return 加密的数据
   * @exception PkiException
   */
  public byte[] update(byte[] dataIn) throws PkiException{
    // A null dataIn throws NullPointerException here, before the handle check.
    return update(dataIn,0,dataIn.length);
  }

  /**
   * 加密结束
   * @return 剩余的数据
   * @exception PkiException
   */
  public byte[] doFinal() throws PkiException{
    if(hCipher==0)
      throw new PkiException("没有进行初始化");
    // The handle is not freed here; it stays set until init or free replaces or releases it.
    return cipher(hCipher);
  }

  /**
   * DES算法ECB模式
   */
  public static final int DES_ECB=0x00400000;
  /**
   * DES算法CBC模式
   */
  public static final int DES_CBC=0x00800000;
  /**
   * TDES算法ECB模式
   */
  public static final int TDES_ECB=0x00c00000;
  /**
   * TDES算法CBC模式
   */
  public static final int TDES_CBC=0x01000000;
  /**
   * TDES算法CTR模式
   */
  public static final int TDES_CTR=0x01400000;
  
  /**
   * RC4算法
   */
  public static final int RC4=0x01800000;
  /**
   * RC2算法ECB模式
   */
  public static final int RC2_ECB=0x01c00000;
  /**
   * RC2算法CBC模式
   */
  public static final int RC2_CBC=0x02000000;
  
  /**
   * AES算法ECB模式
   */
  public static final int AES_ECB=0x02400000;
  /**
   * AES算法CBC模式
   */
  public static final int AES_CBC=0x02800000;
  /**
   * AES算法CTR模式
   */
  public static final int AES_CTR=0x02C00000;
  
  /**
   * SSF33算法ECB模式
   */
  public static final int SSF33_ECB=0x03000000;
  /**
   * SSF33算法CBC模式
   */
  public static final int SSF33_CBC=0x03400000;
  /**
   * SSF33算法CTR模式
   */
  public static final int SSF33_CTR=0x03800000;
  
  /**
   * SM1算法ECB模式
   */
  public static final int SM1_ECB=0x03c00000;
  /**
   * SM1算法CBC模式
   */
  public static final int SM1_CBC=0x04000000;
  /**
   * SM1算法CTR模式
   */
  public static final int SM1_CTR=0x04400000;
  
  /**
   * SMS4算法ECB模式
   */
  public static final int SMS4_ECB=0x04800000;
  /**
   * SMS4算法CBC模式
   */
  public static final int SMS4_CBC=0x04c00000;
  /**
   * SMS4算法CTR模式
   */
  public static final int SMS4_CTR=0x05000000;
  
  /**
   * 填充方式－不进行填充，待加密的数据长度必须是算法的倍数
   */
  public static final int PADDING_NONE = 1;
  /**
   * 填充方式－PKCS5填充方式
   */
  public static final int PADDING_PKCS5 = 2;
}
