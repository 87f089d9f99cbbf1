/*
 * Streams data into a native MAC context obtained from a device and returns the tag from doFinal.
 * update may be called repeatedly, with or without offsets, and free releases the context once and
 * zeroes the handle.
 */
package net.belrerix.pki;

/**
 * 计算数据的消息认证码(MAC)。
 */
public class Mac {

    /**
     * Native handle. It is 0 after free().
     */
    private long hMac;

    static {
        System.loadLibrary("BelrerixJCrypto");
    }

    native static void freeMac(long hMac);
    private static native void update(long hMac,
            byte[] data,
            int offset,
            int length);
    private static native byte[] mac(long hMac);

    /**
     * Wraps a handle from Device.newMac and takes ownership. Nothing reads algo back.
     */
    Mac(long hMac, int algo) throws PkiException {
        this.hMac = hMac;
    }

    /**
     * 释放Mac对象
     */
    public void free() {
        if (this.hMac != 0L) {
            Mac.freeMac(this.hMac);
            this.hMac = 0L;
        }
    }

    /**
     * 输入要计算MAC的数据
     * @param data 数据
     * @param offset 数据在data中的偏移
     * @param length 数据长度
     * @throws PkiException 出错时
     */
    public void update(byte[] data, int offset, int length) throws PkiException {
        Mac.update(this.hMac, data, offset, length);
    }

    /**
     * 输入要计算MAC的数据
     * @param data 数据
     * @throws PkiException 出错时
     */
    public void update(byte[] data) throws PkiException {
        // Feeds the whole array; a null array throws NullPointerException at data.length before
        // any native call.
        this.update(data, 0, data.length);
    }

    /**
     * 完成计算工作，并返回MAC的值。
     * @return MAC的值
     * @throws PkiException 出错时
     */
    public byte[] doFinal() throws PkiException {
        // The MAC covers every byte passed to update so far, e.g. update(xab, 1, 2) followed by
        // update(c) gives the MAC of abc.
        return Mac.mac(this.hMac);
    }
}
