/*
 * Tests the Cipher and Mac classes by round-tripping text through each algorithm and comparing the
 * ciphertext and MACs with javax.crypto. The helpers work in sequence: bytes makes reproducible
 * keys and IVs, configure applies what each mode needs, run drives init, update and doFinal, and
 * jceEncrypt produces the expected bytes. Further tests cover counter wrapping, device ciphers,
 * and the settings and call orders that are refused.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CipherTest {
    static final HexFormat HEX = HexFormat.of();
    static final byte[] TEXT = "the quick brown fox jumps over it".getBytes();

    /** init, then update in two pieces and doFinal. */
    static byte[] run(Cipher cipher, boolean enc, byte[] data) throws Exception {
        // Calling init first lets one Cipher be reused for encryption and then decryption.
        // Splitting at byte 5 leaves a partial block buffered between update calls.
        cipher.init(enc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cipher.update(data, 0, 5));
        out.write(cipher.update(Arrays.copyOfRange(data, 5, data.length)));
        out.write(cipher.doFinal());
        return out.toByteArray();
    }

    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        // A seeded Random gives the same bytes on every run, so the same key and IV reach both
        // this library and javax.crypto.
        new java.util.Random(seed).nextBytes(b);
        return b;
    }

    /** Sets the key (unless null), IV or counter and RC2 bits as the mode needs, with PKCS5 padding. */
    static Cipher configure(Cipher cipher, byte[] key, byte[] iv) throws Exception {
        int algo = cipher.getAlgorithm();
        if (key != null) {
            cipher.setKey(key);
        }
        if (algo == Cipher.TDES_CTR || algo == Cipher.AES_CTR || algo == Cipher.SMS4_CTR) {
            // The counter width is the whole IV, e.g. a 16-byte IV gives 128 bits and the 8-byte
            // TDES counter gives 64.
            cipher.setCtrParam(iv.length * 8, iv);
        } else if (iv.length > 0) {
            cipher.setIV(iv);
        }
        if (algo == Cipher.RC2_ECB || algo == Cipher.RC2_CBC) {
            // 64 bits matches RC2ParameterSpec in jceEncrypt; without this setting, init refuses
            // an RC2 cipher.
            cipher.setEffectiveKeyBits(64);
        }
        cipher.setPadding(Cipher.PADDING_PKCS5);
        return cipher;
    }

    /** TEXT encrypted by javax.crypto's cipher of that name, RC2 with 64 effective key bits. */
    static byte[] jceEncrypt(String name, byte[] key, byte[] iv) throws Exception {
        // The key algorithm is the text before the first slash, e.g. AES from
        // AES/CBC/PKCS5Padding, or the whole name for RC4.
        String alg = name.split("/")[0];
        AlgorithmParameterSpec spec = alg.equals("RC2")
                ? (iv.length > 0 ? new RC2ParameterSpec(64, iv) : new RC2ParameterSpec(64))
                : (iv.length > 0 ? new IvParameterSpec(iv) : null);
        javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance(name);
        jce.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), spec);
        return jce.doFinal(TEXT);
    }

    @Test
    public void macsAreHmacsOfTheData() throws Exception {
        Device device = Device.getPseudoDevice();
        int[] algos = {Hash.MD5, Hash.SHA1, Hash.SHA256, Hash.SHA512};
        String[] names = {"HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA512"};
        for (int i = 0; i < algos.length; i++) {
            Mac mac = device.newMac(algos[i], "key".getBytes());
            // Offset 1 and length 2 of xab feed ab, and c then completes abc, which is the input
            // the reference HMAC sees.
            mac.update("xab".getBytes(), 1, 2);
            mac.update("c".getBytes());
            javax.crypto.Mac expected = javax.crypto.Mac.getInstance(names[i]);
            expected.init(new SecretKeySpec("key".getBytes(), names[i]));
            assertArrayEquals(expected.doFinal("abc".getBytes()), mac.doFinal());
            mac.free();
        }
        // An unknown algorithm makes newMac return null instead of throwing.
        assertNull(device.newMac(0x8000, "key".getBytes()));
    }

    @Test
    public void ciphersRoundTripAndAgreeWithJce() throws Exception {
        // Each row holds the algorithm, key length, IV length and javax.crypto name; a null name
        // means only the round trip is checked. CTR rows use NoPadding on the reference side, so
        // equal output shows that the PKCS5 setting has no effect in CTR mode.
        Object[][] cases = {
            {Cipher.DES_ECB, 8, 0, "DES/ECB/PKCS5Padding"}, {Cipher.DES_CBC, 8, 8, "DES/CBC/PKCS5Padding"},
            {Cipher.TDES_ECB, 24, 0, "DESede/ECB/PKCS5Padding"}, {Cipher.TDES_CBC, 24, 8, "DESede/CBC/PKCS5Padding"},
            {Cipher.AES_ECB, 16, 0, "AES/ECB/PKCS5Padding"}, {Cipher.AES_CBC, 24, 16, "AES/CBC/PKCS5Padding"},
            {Cipher.AES_CBC, 32, 16, "AES/CBC/PKCS5Padding"}, {Cipher.AES_CTR, 16, 16, "AES/CTR/NoPadding"},
            {Cipher.RC2_ECB, 10, 0, "RC2/ECB/PKCS5Padding"}, {Cipher.RC2_CBC, 10, 8, "RC2/CBC/PKCS5Padding"},
            {Cipher.RC4, 7, 0, "RC4"}, {Cipher.TDES_CTR, 24, 8, null}, {Cipher.SMS4_ECB, 16, 0, null},
            {Cipher.SMS4_CBC, 16, 16, null}, {Cipher.SMS4_CTR, 16, 16, null},
        };
        for (Object[] c : cases) {
            int algo = (Integer) c[0];
            byte[] key = bytes((Integer) c[1], algo), iv = bytes((Integer) c[2], algo + 1);
            Cipher cipher = configure(new Cipher(algo), key, iv);
            byte[] encrypted = run(cipher, true, TEXT);
            assertArrayEquals(TEXT, run(cipher, false, encrypted));
            cipher.free();
            if (c[3] != null) {
                assertArrayEquals((String) c[3], jceEncrypt((String) c[3], key, iv), encrypted);
            }
        }
        // SM4's published example
        Cipher sm4 = new Cipher(Cipher.SMS4_ECB);
        // No setPadding call is made, and 16 input bytes must give exactly 16 output bytes, so a
        // fresh Cipher does not pad.
        sm4.setKey(HEX.parseHex("0123456789abcdeffedcba9876543210"));
        assertEquals("681edf34d206965e86b3e94f536e4246",
                HEX.formatHex(run(sm4, true, HEX.parseHex("0123456789abcdeffedcba9876543210"))));
    }

    @Test
    public void deviceCiphersGiveTheSameResults() throws Exception {
        Device device = Device.findDevice(Device.ANY_DEVICE, "UK0001", 0);
        byte[] key = bytes(16, 1), iv = bytes(16, 2);
        byte[] expected = run(configure(new Cipher(Cipher.SMS4_CBC), key, iv), true, TEXT);
        Cipher cipher = configure(device.newCipher(Cipher.SMS4_CBC), key, iv);
        assertArrayEquals(expected, run(cipher, true, TEXT));
        cipher.free();
        device.free();
        assertNull(device.newCipher(Cipher.SMS4_CBC));
    }

    @Test
    public void ctrCountsWithinItsBits() throws Exception {
        byte[] key = bytes(16, 3);
        Cipher cipher = new Cipher(Cipher.AES_CTR);
        cipher.setKey(key);
        // Only the low 8 bits count. The last byte ff wraps to 00 while the 01 byte stays, so the
        // second block ends in 0100, not 0200.
        cipher.setCtrParam(8, HEX.parseHex("000000000000000000000000000001ff"));
        cipher.init(true);
        // Encrypting zeros yields the raw keystream, which is each counter block encrypted with
        // AES, and ECB reproduces that.
        byte[] stream = cipher.update(new byte[32]);
        javax.crypto.Cipher ecb = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(ecb.doFinal(HEX.parseHex("000000000000000000000000000001ff"
                + "00000000000000000000000000000100")), stream);
    }

    @Test
    public void settingsAndModesAreChecked() throws Exception {
        // The setters check their input: a 16-byte DES key, a 20-byte AES key, an 8-byte AES IV,
        // any IV for ECB, counter settings for CBC and RC2 bits for AES are all refused.
        assertThrows(PkiException.class, () -> new Cipher(Cipher.DES_CBC).setKey(new byte[16]));
        assertThrows(PkiException.class, () -> new Cipher(Cipher.AES_ECB).setKey(new byte[20]));
        assertThrows(PkiException.class, () -> new Cipher(Cipher.AES_CBC).setIV(new byte[8]));
        assertThrows(PkiException.class, () -> new Cipher(Cipher.AES_ECB).setIV(new byte[16]));
        assertThrows(PkiException.class, () -> new Cipher(Cipher.AES_CBC).setCtrParam(128, new byte[16]));
        assertThrows(PkiException.class, () -> new Cipher(Cipher.AES_CBC).setEffectiveKeyBits(64));

        Cipher cbc = new Cipher(Cipher.AES_CBC);
        cbc.setKey(new byte[16]);
        // init requires the mode's extra setting (an IV for CBC, counter settings for CTR,
        // effective bits for RC2), and an unknown algorithm number also fails.
        assertThrows(PkiException.class, () -> cbc.init(true));
        Cipher ctr = new Cipher(Cipher.AES_CTR);
        ctr.setKey(new byte[16]);
        assertThrows(PkiException.class, () -> ctr.init(true));
        Cipher rc2 = new Cipher(Cipher.RC2_ECB);
        rc2.setKey(new byte[8]);
        assertThrows(PkiException.class, () -> rc2.init(true));
        assertThrows(PkiException.class, () -> new Cipher(0x12345).init(true));
        for (int algo : new int[] {Cipher.SSF33_ECB, Cipher.SM1_CBC}) {
            Cipher refused = new Cipher(algo);
            refused.setKey(new byte[16]);
            if (algo == Cipher.SM1_CBC) {
                refused.setIV(new byte[16]);
            }
            // These algorithms get past the setters and fail only at init, with a JniException.
            assertThrows(JniException.class, () -> refused.init(true));
        }

        Cipher ecb = new Cipher(Cipher.AES_ECB);
        ecb.setKey(new byte[16]);
        assertThrows(PkiException.class, () -> ecb.update(new byte[16]));
        assertEquals("没有进行初始化", assertThrows(PkiException.class, ecb::doFinal).getMessage());
        ecb.init(true);
        // 21 bytes yield one 16-byte block now, and the other 5 stay buffered. With no padding
        // set, doFinal cannot complete them and throws.
        assertEquals(16, ecb.update(new byte[21]).length);
        assertThrows(JniException.class, () -> ecb.doFinal());
    }
}
