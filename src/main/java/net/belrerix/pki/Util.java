/*
 * Converts a hex string into bytes, two characters per byte.
 */
package net.belrerix.pki;

/**
 * 工具函数
 */
public class Util {

    /**
     * Hex解码
     * @param hex hex编码的字符串
     * @return 解码结果
     * @throws PkiException 长度为奇数或含有非hex字符时
     */
    public static byte[] HexDecode(String hex) throws PkiException {
        if (hex.length() % 2 != 0) {
            throw new PkiException("bad hex length");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new PkiException("bad hex char");
            }
            // The first digit fills the top four bits, e.g. a5 gives 10<<4|5 = 165, stored as byte
            // -91. Upper and lower case digits both decode.
            data[i] = (byte)((hi << 4) | lo);
        }
        return data;
    }
}
