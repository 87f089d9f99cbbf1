/*
 * DeviceSet lists the cryptographic devices matching a type or a USB vendor/product pair, as a
 * Java list of Device objects. Each constructor gets a temporary native set handle, wraps each
 * device handle in it, then frees the set handle at once. The Device objects are owned by the set.
 * get returns a clone, which the caller must free, while free() releases all the devices the set
 * owns.
 */
package net.belrerix.pki;

import java.util.ArrayList;

/**
 * 密码设备集合
 */
public class DeviceSet {
    /**
     * Holds only Device instances (the list is untyped). It is filled by init and emptied by free.
     */
    private ArrayList list = new ArrayList();
	
    static {
        System.loadLibrary("BelrerixJCrypto");
    }

    private static native long newDeviceSet(int deviceType, int flag);
    private static native void freeDeviceSet(long hDeviceSet);
    private static native int getDeviceCount(long hDeviceSet);
    private static native long getDevice(long hDeviceSet, int index);
    private static native long newUsbDeviceSet(int vid, int pid, int flag);
    
    public DeviceSet(int deviceType, int flag) throws PkiException {
        // A 0 handle means enumeration failed and throws. An empty but valid set still goes
        // through init and gives count() == 0.
        long hDeviceSet = DeviceSet.newDeviceSet(deviceType, flag);
        if (hDeviceSet == 0L) {
            throw new JniException("DeviceSet is null");
        }
        this.init(hDeviceSet);
        // The set handle is freed only after init has taken out every device handle; the Device
        // objects keep their own handles.
        DeviceSet.freeDeviceSet(hDeviceSet);
    }
    
    /**按USB的VENDORID和PRODUCTID获取密码设备集合
     * @param vendorId  密码设备的厂商Vendor ID
     * @param productId 密码设备的产品Product ID
     * @param flag 控制打开设备时的行为
     */
    public DeviceSet(int vendorId, int productId, int flag) throws PkiException {
        long hDeviceSet = DeviceSet.newUsbDeviceSet(vendorId, productId, flag);
        if (hDeviceSet == 0L) {
            throw new JniException("DeviceSet is null");
        }
        this.init(hDeviceSet);
        DeviceSet.freeDeviceSet(hDeviceSet);
    }
    
    /**
     * Zero handles are skipped, and devices whose Device constructor throws PkiException are
     * dropped silently. count() can therefore be lower than the native count: with 3 native
     * entries of which one has an empty serial number, count() returns 2.
     */
    private void init(long hDeviceSet) throws PkiException {
        int count = DeviceSet.getDeviceCount(hDeviceSet);                
        for (int i = 0; i< count; i++) {            
            long hDevice = DeviceSet.getDevice(hDeviceSet, i);
            if (hDevice != 0L) {
                try {
                    this.list.add(new Device(hDevice));
                }catch(PkiException e) {}
            }            
        }    	
    }
    
    /** 释放DeviceSet对象，同时包含的所有Device对象也将被释放。*/
    public void free() {    	
        // Calls free on each owned Device, then clears the list so a repeated free() finds nothing
        // to release.
        for (int i = 0; i< this.list.size(); i++) {
            Device device = (Device)this.list.get(i);
            device.free();
        }
    	this.list.clear();
    }
    
    /**
     * 取得DeviceSet对象中密码设备的数目
     * @see Device
     */
    public int count() {
        return this.list.size();
    }

    /**
     * 取得指定索引的Device对象，Device对象使用完毕后调用Free释放
     * @see Device
     */    
    public Device get(int index) {
        // Out-of-range indices give null instead of throwing.
        if (index < 0 || index >= this.list.size()) {
            return null;
        }
    	
        // Returns a clone with its own handle, so freeing the returned Device leaves the set's
        // copy usable. clone itself can return null.
        return (Device)((Device)this.list.get(index)).clone();
    }    
}
