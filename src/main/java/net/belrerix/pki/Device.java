/*
 * Device wraps a native cryptographic-device handle and exposes the device's identity, PIN
 * handling, stored data, key pairs and algorithm objects. Each public method hands the stored
 * hDevice to a static native call. Any handle the native side returns is wrapped in a KeyPair,
 * PublicKey, Hash or Mac object, and is released straight away if that wrapping throws. A Device
 * is obtained from findDevice, getPseudoDevice, clone or DeviceSet, and the caller must call free
 * once; after free the handle is 0 and the descriptive fields are reset. The native library loads
 * when the class is initialised, before any native method can run.
 */
package net.belrerix.pki;

/**
 * 密码设备类。
 */
public class Device implements Cloneable {
	
    /**
     * Raw native handle, where 0 means no device. It is package-visible because other classes
     * (EnvelopedData.setDevice, for one) pass it straight to their own native calls. free() sets
     * it back to 0.
     */
    long hDevice = 0L;

    private int type;
    private String sn;
    private String label;
    private int deviceClass;
    /**
     * Cached result of the last device read done by getPwdRetryNumber. It stays -1 until a read
     * with immediate=false happens.
     */
    private int retryNumber = -1;
    
    public static final int ANY_DEVICE = -1;              // 任意密码设备
    public static final int BUILDIN_SOFTWARE_DEVICE = 0;  // Netca软件密码设备,基于软件实现功能模拟密码设备
    public static final int EKEY_EKPK_DEVICE = 1;         // EKEY,EKPK USBKEY密码设备
    public static final int EKEY_EKPKXC_V2_DEVICE = 2;    // EKEY_EKPKXC_V2 USBKEY密码设备
    public static final int EPASS3000_DEVICE = 3;         // EPASS3000 USBKEY密码设备
    public static final int HAIKEY_DEVICE = 4;            // HAIKEY 密码设备
    public static final int EPASS3003_DEVICE = 5;         // EPASS3003 USBKEY密码设备
    public static final int EKEY_EKPKXC_V3_DEVICE = 6;    // EKEY_EKPKXC_V3 USBKEY密码设备
    public static final int MWESKEYE_DEVICE = 7;          // MW E-SKEYE 软USBKEY密码设备
    public static final int ETAX_DEVICE = 30;             // E-TAX USB税控密码设备
    public static final int HWETAX_DEVICE = 31;           // HWETAX 税控USBKEY密码设备
    public static final int ECCEKEY_CISIP_DEVICE = 32;    // ECCEKEY_CISIP USBKEY密码设备
    public static final int VAST_DEVICE = 99;             // VAST USB USBKEY密码设备
    public static final int SJY05B_DEVICE = 100;          // SJY/05B USB 税控密码设备
    public static final int SJY03B_DEVICE = 101;          // SJY/03B USB 税控密码设备
    public static final int SJJ0929_DEVICE = 102;         // SJJ/0929 USB 税控密码设备
    public static final int SJJ1011_DEVICE = 103;         // SJJ/1011 USB 税控密码设备
    public static final int SJK0810_DEVICE = 104;         // SJK/0810 USB 税控密码设备
    public static final int EKEY_GDCAEKPKXC_V2_DEVICE = 401;  // EKEY_GDCAEKPKXC USB密码设备
    public static final int EKEY_GDCAEKPKXC_V3_DEVICE = 402;  // EKEY_GDCAEKPKXC_V3 USB密码设备
    public static final int GDCAWATCHKEY_DEVICE = 403;  // GDCAWATCHKEY USB密码设备
    public static final int SZCAEPASS3003_DEVICE = 421;   // EPASS3003 USBKEY密码设备

    // 找到的密码设备打开行为。
    public static final int DEVICE_FLAG_SILENT = 0x0001;  // 以静默方式打开
    /**
     * Because this value is 0, OR-ing it into a flag changes nothing.
     */
    public static final int DEVICE_FLAG_CACHE_PIN_IN_PROCESS = 0x0000;  // 在进程内缓存PIN
    public static final int DEVICE_FLAG_CACHE_PIN_IN_HANDLE = 0x0002;  // 在句柄内缓存PIN
    public static final int DEVICE_FLAG_NOT_CACHE_PIN = 0x0004;  // 不缓存PIN

    //密码设备类型
    public static final int DEVICE_CLASS_UNKNOWN = 0;   // 未知密码设备
    public static final int DEVICE_CLASS_USB = 1;       // USB密码设备
    public static final int DEVICE_CLASS_PCI = 2;       // PCI密码设备
    public static final int DEVICE_CLASS_NETWORK = 3;   // 网络密码设备
    public static final int DEVICE_CLASS_COM = 4;       // COM口密码设备,含串口,并口,键盘口密码设备
    public static final int DEVICE_CLASS_BUILDIN = 5;   // Netca软件密码设备
    public static final int DEVICE_CLASS_PCSC = 6;      // 接触式智能卡密码设备

    //PIN类型
    public static final int USER_PWD = 1;  //用户密码
    public static final int SO_PWD   = 2;  //管理员密码

    // ECC曲线
    public static final int ECC_CURVE_P192 = 1;
    public static final int ECC_CURVE_P224 = 2;
    public static final int ECC_CURVE_P256 = 3;
    public static final int ECC_CURVE_P384 = 4;
    public static final int ECC_CURVE_P521 = 5;
    public static final int ECC_CURVE_WAPI = 6;
    public static final int ECC_CURVE_SM2  = 7;

    static {
        // The library must load before any native method in this class is called; a load failure
        // surfaces as an error during class initialisation.
        System.loadLibrary("BelrerixJCrypto");
    }

    private static native int getDeviceType(long hDevice);
    private static native int getDeviceClass(long hDevice);
    private static native byte[] getDeviceSN(long hDevice);
    private static native byte[] getDeviceLabel(long hDevice);
    /**
     * Not private, so other classes in the package can release handles with it. Inside this class
     * it releases the handle in free() and whenever wrapping a handle in a Device fails.
     */
    native static void freeDevice(long hDevice);       
    private static native long findDevice(int type, byte[] sn, int flag);
    private static native boolean isDeviceMustLogin(long hDevice);
    /**
     * Unlike the static natives, the PIN methods take no handle argument; as instance natives they
     * receive this object itself.
     */
    private native boolean verifyPwd(int type,
            byte[] pwd);
    private native boolean changePwd(int type,
            byte[] oldPwd,
            byte[] newPwd);
    private native boolean unlockPwd(int type,
            byte[] soPwd,
            byte[] newPwd);
    private static native int getPwdRetryNumber(long hDevice, int type);
    private static native long dupDeviceHandle(long hDevice);
    private static native void lockDevice(long hDevice);
    private static native void unlockDevice(long hDevice);
    private static native long getPseudoDeviceHandle();
    private static native void createData(long hDevice,
            int id,
            byte[] mode,
            int length);
    private static native int readData(long hDevice,
            int id,
            byte[] buf,
            int offset,
            int length);
    private static native void deleteData(long hDevice, int id);
    private static native void writeData(long hDevice,
            int id,
            byte[] buf);
    private static native int getKeyPairCount(long hDevice);
    private static native long getKeyPair(long hDevice, int index);
    private static native long findKeyPair(long hDevice, int type, byte[] label);
    private static native long importKeyPair(long hDevice,
            int type,
            byte[] label,
            byte[] keyBlob);
    private static native long importPublicKey(long hDevice, byte[] keyBlob);
    private static native byte[] generateRandom(long hDevice, int length);
    private static native long newHash(long hDevice, int algo);
    private static native long newMac(long hDevice, int algo, byte[] key);
    private static native long generateRSAKeyPair(long hDevice,
            int keyBits,
            int type,
            byte[] label);
    private static native long generateECCKeyPair(long hDevice,
            int curve,
            boolean temp,
            int type,
            byte[] label);
    private static native long generateTempRSAKeyPair(long hDevice,
            int keyBits,
            int type);
    private static native byte[] encodeEncryptKeyPair(long hDevice,
            int signAlgo,
            long hPublicKey,
            long hKeyPair);
    /**
     * Overload taking the key pair as encoded bytes instead of a native key-pair handle.
     */
    private static native byte[] encodeEncryptKeyPair(long hDevice,
            int signAlgo,
            long hPublicKey,
            byte[] keypair);

    /**
     * If this throws, the handle is not released here; every caller in this file frees it in its
     * catch block.
     */
    Device(long hDevice) throws PkiException {
        this.init(hDevice);
    }

    /**
     * The type is read first and the serial number second. An empty serial number, whether null,
     * undecodable or zero-length, aborts with JniException before the label and class are read, so
     * a live Device always has a non-empty serial number.
     */
    private void init(long hDevice) throws PkiException {
        this.hDevice = hDevice;
        this.type = Device.getDeviceType(hDevice);
        this.sn = this.getDeviceSNString(hDevice);
        if (this.sn.length() == 0) {
            throw new JniException("Bad Device's SerialNumber");
        }        
        this.label = this.getDeviceLabelString(hDevice);
        this.deviceClass = Device.getDeviceClass(hDevice);        
    }
    
    /**
     * The native bytes are decoded as ASCII, and any null result or decoding failure collapses to
     * "". The caller treats "" as fatal.
     */
    private String getDeviceSNString(long hDevice) {
        byte[] sn = Device.getDeviceSN(hDevice);
        if (sn == null) {
            return "";
        }
        try {
            return new String(sn, "ASCII");
        }catch(Exception e) {                
            return "";
        }
    }
    
    /**
     * The label is decoded as UTF-8, unlike the ASCII serial number. Null or a failed decode
     * yields "", which is accepted here.
     */
    private String getDeviceLabelString(long hDevice) {
        byte[] label = Device.getDeviceLabel(hDevice);
        if (label == null) {
            return "";
        }
        try { 
            return new String(label, "UTF-8");
        }catch(Exception e) {                
            return "";
        }
    }
    
    /** 释放Device对象。
     */
    public void free() {
        // The guard makes free() idempotent, so a second call does nothing. After release, type
        // and class read -1 and the serial number and label read "", which tells a freed object
        // apart from a live one.
        if (this.hDevice != 0L) {
            Device.freeDevice(this.hDevice);
            this.hDevice = 0L;
            this.type        = -1;
            this.sn          = "";
            this.label       = "";
            this.deviceClass = -1;
        }
    }
    
    /**获取指定序列号或类型的密码设备对象，返回的Device对象必须调用Free释放
     * @param type 指定要查找的密码设备类型
     * @param sn 指定的密码设备序列号
     * @param flag 控制打开设备时的行为
     * @return Device对象, 如果没有找到指定的设备，返回null
     */
    public static Device findDevice(int type, String sn, int flag) {
        // Every failure returns null instead of throwing. A null sn raises NullPointerException
        // inside the try and is caught the same way as a missing device.
        try {
            byte[] snoct = sn.getBytes("ASCII");
            long hDevice = Device.findDevice(type, snoct, flag);
            if (hDevice == 0L) {
                return null;
            }
            try {
                // A handle whose Device construction fails (for example, one with an empty serial
                // number) is freed before returning null, so it does not stay open.
                return new Device(hDevice);
            }catch (Exception e2) {
                Device.freeDevice(hDevice);
                return null;
            }
        }catch(Exception e) {
            return null;
        }
    }
    
    /**返回密码设备的类型*/
    public int getType() {
        return this.type;
    }
    
    /**
     * 返回密码设备的序列号SerialNumber
     * @see Device#getType
     */
    public String getSerialNumber() {
        return this.sn;
    }
    
    /**
     * 返回密码设备的名称
     * @see Device#getType
     */   
    public String getLabel() {
        return this.label;
    }
    
    /** 密码设备的类别 */
    public int getDeviceClass() {
        return this.deviceClass;
    }
    
    /**判断密码设备是否必须先登录才能使用:true是,false否 */    
    public boolean mustLogin() {
        // Asks the native side each time; the answer is not cached.
        return Device.isDeviceMustLogin(this.hDevice);
    }

    /**用户登录密码设备，登录后用户可操作密码设备的资源
     * @param type 密码数据类型，取值：USER_PWD，SO_PWD。
     * @param pwd The PIN.
     * @return 验证成功返回true，否则返回false。
     */
    public boolean verifyPwd(int type, String pwd) throws PkiException {
        // The PIN is encoded as ASCII. getBytes replaces characters outside ASCII rather than
        // rejecting them, so in practice the PkiException is thrown for a null pwd.
        byte[] oct = null;
        try {
            oct = pwd.getBytes("ASCII");
        }catch(Exception e) {
            throw new PkiException("bad pwd format");
        }
        // Calls the private native overload of the same name; the byte[] argument type selects it.
        return this.verifyPwd(type, oct);
    }
    
    /**修改登录密码。
     * @param type 密码数据类型，取值：USER_PWD，SO_PWD。
     * @param oldPwd 原来的密码数据。
     * @param newPwd 新的密码数据。
     * @return 成功返回true，否则返回false。
     */
    public boolean changePwd(int type, String oldPwd, String newPwd) throws PkiException {
        // Both PINs are encoded before any native call, so a null in either one throws
        // PkiException and leaves the device untouched.
        byte[] oldPwdOct = null;
        byte[] newPwdOct = null;
        try {
            oldPwdOct = oldPwd.getBytes("ASCII");
            newPwdOct = newPwd.getBytes("ASCII");
        }catch(Exception e) {
            throw new PkiException("bad pwd format");
        }
        return this.changePwd(type, oldPwdOct, newPwdOct);
    }
    
    /**解锁登录密码。
     * @param type 密码数据类型，取值：USER_PWD
     * @param soPwd 管理员密码数据。
     * @param newPwd 新的用户密码数据。
     * @return 成功返回true，否则返回false。
     */     
    public boolean unlockPwd(int type, String soPwd, String newPwd) throws PkiException {
        // The administrator PIN and the new user PIN are encoded as ASCII first; a null in either
        // one fails before the device is contacted.
        byte[] soPwdOct = null;
        byte[] newPwdOct = null;
        try {
            soPwdOct = soPwd.getBytes("ASCII");
            newPwdOct = newPwd.getBytes("ASCII");
        }catch(Exception e) {
            throw new PkiException("bad pwd format");
        }
        return this.unlockPwd(type, soPwdOct, newPwdOct);
    }
    
    /**获取密码设备的剩余重试次数
     * @param type 密码数据类型，取值：USER_PWD，SO_PWD。
     * @param immediate 为true时直接返回上次读取的次数，为false时重新从密码设备读取
     * @return 剩余次数
     */
    public int getPwdRetryNumber(int type, boolean immediate) {
        // With immediate=true no device access happens and the cached value comes back, which is
        // -1 if no read has ever run. With immediate=false the count is read from the device for
        // the given type and stored, replacing the value cached for whatever type was read before.
        if (!immediate) {
            this.retryNumber = Device.getPwdRetryNumber(hDevice, type);
        }
        return this.retryNumber;
    }

    /**复制Device对象(内部仅仅是密码设备句柄的复制，并非密码设备内容的简单复制)
     * @return 成功，返回新的Device；失败返回null；返回的Device对象必须调用Free释放
     */
    public Object clone() {
        // A second native handle to the same device is created and wrapped. If the wrap throws,
        // the duplicate handle is freed. Every failure returns null, so callers must check for
        // null and must free a returned clone separately from the original.
        long newhDevice = 0L;
        try {
            newhDevice =  Device.dupDeviceHandle(hDevice);
            if (newhDevice == 0L) {
                return null;
            }
            return new Device(newhDevice);
        }catch (Exception e) {
            if (newhDevice != 0L) {
                Device.freeDevice(newhDevice);
            }
        }
        return null;
    }
    
    /**
     * 锁定密码设备(提供多线程同步操作密码设备) 
     */
    public void lock() throws PkiException {
        // There is no matching try/finally here, so each call must be paired with unlock() by the
        // caller.
        Device.lockDevice(this.hDevice);
    }
    
    /**
     * 解锁密码设备(提供多线程同步操作密码设备)
     */
    public void unlock() throws PkiException {
        Device.unlockDevice(this.hDevice);
    }
    
    /**
     * 获取一个虚拟密码设备Device对象。
     *@return 成功，返回新的Device；失败返回null；返回的Device对象必须调用Free释放
     */
    public static Device getPseudoDevice() {
        // Same ownership rules as findDevice: a 0 handle gives null, and a handle that fails to
        // wrap is freed before null is returned.
        long newhDevice =  Device.getPseudoDeviceHandle();
        if (newhDevice == 0L) {
            return null;
        }
        try {
            return new Device(newhDevice);
        }catch (Exception e) {
            Device.freeDevice(newhDevice);
        }
        return null;
    }         

    /**创建用户自定义数据。
     * @param id 用户自定义数据的id
     * @param mode 用户自定义数据的模式，hex编码
     * @param length 用户自定义数据的长度
     */
    public void createData(int id, String mode, int length) throws PkiException {
        // The mode text is hex-decoded to bytes before it reaches the device; length is passed
        // through unchanged.
        byte[] modedata = Util.HexDecode(mode);
        Device.createData(this.hDevice, id, modedata, length);
    }
    
    /**读取用户自定义数据。
     * @param id 用户自定义数据的id
     * @param buf 用于存放读取的用户自定义数据
     * @param offset 读取的用户自定义数据存放在buf数组中的偏移量
     * @param length 读取的用户自定义数据的字节数
     */    
    public int readData(int id, byte[] buf, int offset, int length) throws PkiException {
        // Returns whatever count the native read reports, and writes it into buf starting at
        // offset.
        return Device.readData(this.hDevice, id, buf, offset, length);
    }
    
    /**删除用户自定义数据。
     * @param id 用户自定义数据的id
     */    
    public void deleteData(int id) throws PkiException {
        Device.deleteData(this.hDevice, id);
    }
    
    /**写入用户自定义数据。
     * @param id 用户自定义数据的id
     * @param buf 包含写入的用户自定义数据
     */        
    public void writeData(int id, byte[] buf) throws PkiException {
        Device.writeData(this.hDevice, id, buf);
    }     

    /**获取密码对的个数
     * @return 密码对的个数
     */
    public int getKeyPairCount() {
        return Device.getKeyPairCount(this.hDevice);
    }
    
    /**按索引获取密码设备内的密码对对象
     *@return 返回的KeyPair对象必须调用Free释放
     * @see Device#findKeyPair(int,String)
     */
    public KeyPair getKeyPair(int index) {
        // A 0 handle (no key pair at that index) gives null. A handle whose KeyPair wrap throws is
        // freed through KeyPair.freeKeyPair before null is returned.
        long hKeyPair = Device.getKeyPair(this.hDevice, index);
        if (hKeyPair == 0L) {
            return null;
        }
        try {
            return new KeyPair(hKeyPair);
        }catch (Exception e) {
            KeyPair.freeKeyPair(hKeyPair);
            return null;
        }
    }    
    
    /**按条件(keyType[表示密码对种类],label[表示密码对名称])获取密码设备内的密码对对象
     * @param keyType 密码对种类
     * @param label 密码对名称
     *@return 返回的KeyPair对象必须调用Free释放
     */
    public KeyPair findKeyPair(int keyType, String label) {
        byte[] oct = null;
        try{
            // The label is matched as UTF-8 bytes. A null label is caught here and gives null
            // without querying the device.
            oct = label.getBytes("UTF-8");
        }catch(Exception e) {
            return null;
        }
        long hKeyPair = Device.findKeyPair(this.hDevice, keyType, oct);
        if (hKeyPair == 0L) {
            return null;
        }
        try {
            return new KeyPair(hKeyPair);
        }catch (Exception e2) {
            KeyPair.freeKeyPair(hKeyPair);
            return null;
        }
    }

    /**在密码设备内创建RSA密码对
     * @param keyBits RSA密码对的密钥长度
     * @param keyUsage 用途
     * @param label 密码对名称
     *@return 返回的KeyPair对象必须调用Free释放
     */
    public KeyPair generateRSAKeyPair(int keyBits, int keyUsage, String label) throws PkiException {
        byte[] oct = null;
        try {
        	// A null label returns null before any key is generated on the device.
        	oct = label.getBytes("UTF-8");
        }catch (Exception e) {
            return null;
        }
        long hKeyPair = Device.generateRSAKeyPair(this.hDevice, keyBits, keyUsage, oct);
        if (hKeyPair == 0L) {
            return null;
        }
        try {
            return new KeyPair(hKeyPair);
        }catch (Exception e2) {
            KeyPair.freeKeyPair(hKeyPair);
            return null;
        }
    }

    /**生成临时RSA密码对(位于内存)
     * @param keyBits 密钥长度
     *@return 返回的KeyPair对象必须调用Free释放
     */
    public KeyPair generateTempRSAKeyPair(int keyBits) throws PkiException {
        // Passes the fixed usage value 1, the same value generateTempECCKeyPair passes; no label
        // is sent.
        long hKeyPair = Device.generateTempRSAKeyPair(this.hDevice, keyBits, 1);
        if (hKeyPair == 0L) {
            return null;
        }
        try {
            return new KeyPair(hKeyPair);
        }catch (Exception e) {
            KeyPair.freeKeyPair(hKeyPair);
            return null;
        }
    }

    /**在密码设备内创建ECC密码对
     * @param curve 椭园曲线参数，取值ECC_CURVE_P192，ECC_CURVE_P224，ECC_CURVE_P256，ECC_CURVE_P384，ECC_CURVE_P521等
     * @param keyUsage 用途
     * @param label 密码对名称
     *@return 返回的KeyPair对象必须调用Free释放
     */
    public KeyPair generateECCKeyPair(int curve, int keyUsage, String label) throws PkiException {
        // Persistent key: tempKey is false, so the label is required and encoded.
        return this.generateECCKeyPair(curve, false, keyUsage, label);
    }

    /**生成临时ECC密码对(位于内存)
     * @param curve 椭园曲线参数，取值ECC_CURVE_P192，ECC_CURVE_P224，ECC_CURVE_P256，ECC_CURVE_P384，ECC_CURVE_P521等
     *@return 返回的KeyPair对象必须调用Free释放
     */    
    public KeyPair generateTempECCKeyPair(int curve) throws PkiException {
        // The empty label is never encoded, because the temporary path sends a null label array.
        return this.generateECCKeyPair(curve, true, 1, "");
    }

    /**创建ECC密码对，临时密码对不使用名称
     * @param curve 椭园曲线参数
     * @param tempKey 是否为临时密码对
     * @param keyUsage 用途
     * @param label 密码对名称
     *@return 返回的KeyPair对象必须调用Free释放
     */
    public KeyPair generateECCKeyPair(int curve, boolean tempKey, int keyUsage, String label) throws PkiException {
        byte[] oct = null;
        // Only persistent keys get a label. For temporary keys oct stays null and is passed as-is,
        // so the label argument is ignored. For persistent keys a null label gives null.
        if (!tempKey) {
            try {
                oct = label.getBytes("UTF-8");
            }catch (Exception e) {
                return null;
            }
        }
        long hKeyPair = Device.generateECCKeyPair(this.hDevice, curve,
                                           tempKey,
                                           keyUsage,
                                           oct);
        if (hKeyPair == 0L) {
            return null;
        }
        try {
            return new KeyPair(hKeyPair);
        }catch (Exception e) {
            KeyPair.freeKeyPair(hKeyPair);
            return null;
        }
    }

    /**在密码设备内导入密码对
     * @param keyUsage 用途
     * @param label 密码对名称
     * @param pfxBlob 密码对数据
     *@return 返回的KeyPair对象必须调用Free释放
     */
    public KeyPair importKeyPair(int keyUsage, String label, byte[] pfxBlob) {
        byte[] oct = null;
        try{
            oct = label.getBytes("UTF-8");
        }catch(Exception e) {
            return null;
        }
        // The key blob is passed through unchanged; only the label is converted, to UTF-8.
        long hKeyPair = Device.importKeyPair(this.hDevice, keyUsage, oct, pfxBlob);
        if (hKeyPair == 0L) {
            return null;
        }
        try {
            return new KeyPair(hKeyPair);
        }catch (Exception e) {
            KeyPair.freeKeyPair(hKeyPair);
            return null;
        }
    }

    /**在密码设备内导入公钥
     * @param keyBlob 公钥数据
     *@return 返回的PublicKey对象必须调用Free释放
     * @see PublicKey
     */
    public PublicKey importPublicKey(byte[] keyBlob) {
    	// A 0 handle from the import gives null. A failed PublicKey wrap frees the handle through
    	// PublicKey.freePublicKey.
    	long hPublicKey = Device.importPublicKey(this.hDevice, keyBlob);
        if (hPublicKey == 0L) {
            return null;
        }
        try {
            return new PublicKey(hPublicKey);
        }catch (Exception e) {
            PublicKey.freePublicKey(hPublicKey);
            return null;
        }
    }

    /**用密码设备产生随机数
     * @param length 随机数长度
     * @return 随机数
     */
    public byte[] generateRandom(int length) throws PkiException {
        // A negative length is rejected in Java. A zero length returns a new empty array without
        // calling the device, so only positive lengths reach the native code.
        if (length < 0) {
            throw new PkiException("length为负数");
        }
        if (length == 0) {
            return new byte[0];
        }
        return Device.generateRandom(this.hDevice, length);
    }

    /**用接收方公钥加密密码对并编码
     * @param signAlgo 算法
     * @param pubKey 接收方加密密钥公钥
     * @param keypair 要加密的密码对
     * @return 编码结果
     */
    public byte[] encodeEncryptKeyPair(int signAlgo, PublicKey pubKey, KeyPair keypair) throws PkiException {
    	// The native handles are read directly from the other objects, so pubKey and keypair must
    	// be non-null and not yet freed.
    	return Device.encodeEncryptKeyPair(this.hDevice, signAlgo, pubKey.hPublicKey, keypair.hKeyPair);
	}

    /**用接收方公钥加密密码对并编码
     * @param signAlgo 算法
     * @param pubKey 接收方加密密钥公钥
     * @param keypair 要加密的密码对数据
     * @return 编码结果
     */
    public byte[] encodeEncryptKeyPair(int signAlgo, PublicKey pubKey, byte[] keypair) throws PkiException {
    	return Device.encodeEncryptKeyPair(this.hDevice, signAlgo, pubKey.hPublicKey, keypair);
	}
    
    /**获取密码设备内适合的摘要实例
     * @param algo 特征码算法标识，取值Hash.SHA1,Hash.SHA224,Hash.SHA256,Hash.SHA384,Hash.SHA512,Hash.MD5,Hash.SM3
     * @return 失败，返回null；返回的Hash对象必须调用Free释放
     */    
    public Hash newHash(int algo) {
        // The Hash wrapper reads the digest length from the handle when it is built. If that
        // throws, the handle is freed through Hash.freeHash and null is returned.
        long hHash = Device.newHash(hDevice, algo);
        if (hHash == 0L) {
            return null;
        }
        try {
            return new Hash(hHash, algo);
        }catch (Exception e) {
            Hash.freeHash(hHash);
            return null;
        }
    }
    
    /**获取密码设备内适合的MAC实例
     * @param algo MAC算法标识
     * @param key MAC的密钥
     * @return 失败，返回null；返回的Mac对象必须调用Free释放
     */    
    public Mac newMac(int algo, byte[] key) {
        // The key bytes go straight to the native side. A 0 handle or a failed Mac wrap gives
        // null, and a failed wrap also frees the handle.
        long hMac = Device.newMac(this.hDevice, algo, key);
        if (hMac == 0L) {
            return null;
        }
        try {
            return new Mac(hMac, algo);
        }catch (Exception e) {
            Mac.freeMac(hMac);
            return null;
        }
    }

    /**获取密码设备内适合的对称加密实例
     * @param algo 对称加密算法
     * @return 失败，返回null；返回的Cipher对象必须调用Free释放 
     */    
    public Cipher newCipher(int algo) {
        // The Cipher is built from this Device object rather than from a handle, and any
        // construction failure is turned into null.
        try {
            return new Cipher(this, algo);
        }catch (Exception e) {
            return null;
        }
    }
}
