/*
 * Tests key-pair generation, import, lookup, encrypted export and Cipher creation on the pseudo
 * device, using the recipient certificate and PFX read in load. A small DER reader, made of
 * sequence and element, splits encodeEncryptKeyPair's output so that open can decrypt it with the
 * recipient's key pair. javax.crypto's KeyStore and RSA supply the reference values.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyPairTest {
    static byte[] pfx;
    static X509Certificate cert;
    /** The pseudo device: the other tests' key pairs are stored in the software device. */
    static Device device;

    @BeforeClass
    public static void load() throws Exception {
        pfx = Files.readAllBytes(Paths.get("src/test/resources/recipient.p12"));
        cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                Files.newInputStream(Paths.get("src/test/resources/recipient.cer")));
        device = Device.getPseudoDevice();
    }

    /** The contents of the elements of a DER SEQUENCE. */
    static List<byte[]> sequence(byte[] der) {
        List<byte[]> elements = new ArrayList<>();
        // A one-element array serves as a mutable cursor shared with element.
        int[] pos = {0};
        byte[] body = element(der, pos);
        // Reading the outer element first leaves only its contents, which are then split element
        // by element from offset 0.
        for (pos[0] = 0; pos[0] < body.length;) {
            elements.add(element(body, pos));
        }
        return elements;
    }

    static byte[] element(byte[] der, int[] pos) {
        // Skips the tag byte. A length byte above 0x80 gives the count of length bytes that
        // follow, e.g. 30 82 01 0a means length 0x010a = 266, contents start at offset 4, and the
        // cursor moves to 270.
        int p = pos[0] + 1, len = der[p++] & 0xff;
        if (len > 0x80) {
            int n = len - 0x80;
            for (len = 0; n-- > 0;) {
                len = len << 8 | der[p++] & 0xff;
            }
        }
        pos[0] = p + len;
        // Only the contents are returned, without tag or length.
        return Arrays.copyOfRange(der, p, p + len);
    }

    /** Opens encodeEncryptKeyPair's output with the recipient's key pair. */
    static byte[] open(KeyPair recipient, byte[] encoded, int algo) throws Exception {
        List<byte[]> fields = sequence(encoded);
        // The fields are the algorithm as an INTEGER, the encrypted symmetric key, the IV (empty
        // for ECB) and the encrypted data.
        assertEquals(algo, new java.math.BigInteger(fields.get(0)).intValue());
        Cipher cipher = recipient.newCipher(0, fields.get(1), algo);
        if (fields.get(2).length > 0) {
            cipher.setIV(fields.get(2));
        }
        cipher.setPadding(Cipher.PADDING_PKCS5);
        return CipherTest.run(cipher, false, fields.get(3));
    }

    @Test
    public void generatesStoresAndFindsKeyPairs() throws Exception {
        // Counting first keeps the check relative to pairs left on the shared pseudo device by
        // other tests.
        int count = device.getKeyPairCount();
        assertNotNull(device.generateRSAKeyPair(1024, 1, "rsa"));
        assertNotNull(device.generateECCKeyPair(Device.ECC_CURVE_P256, 2, "p256"));
        KeyPair sm2 = device.generateECCKeyPair(Device.ECC_CURVE_SM2, 2, "sm2");
        assertNotNull(sm2);
        assertNotNull(device.generateTempRSAKeyPair(1024));
        assertNotNull(device.generateTempECCKeyPair(Device.ECC_CURVE_P384));
        assertNull(device.generateECCKeyPair(Device.ECC_CURVE_WAPI, 2, "wapi"));
        // Only the three named pairs are stored, because temporary pairs and the refused WAPI
        // curve add nothing, so indexes run up to count+2.
        assertEquals(count + 3, device.getKeyPairCount());
        assertNotNull(device.getKeyPair(count + 2));
        assertNull(device.getKeyPair(count + 3));
        // findKeyPair needs both the type number and the name to match.
        assertNotNull(device.findKeyPair(2, "sm2"));
        assertNull(device.findKeyPair(1, "sm2"));
        assertNull(device.findKeyPair(2, "sm3"));

        KeyPair copy = (KeyPair) sm2.clone();
        sm2.free();
        // clone on a freed KeyPair returns null, while the copy made before free can still be
        // cloned.
        assertNull(sm2.clone());
        assertNotNull(copy.clone());
    }

    @Test
    public void importsKeyPairsAndPublicKeys() throws Exception {
        assertNotNull(device.importKeyPair(1, "imported", pfx));
        assertNotNull(device.findKeyPair(1, "imported"));
        // A PFX cut to 100 bytes returns null and leaves no pair under that name.
        assertNull(device.importKeyPair(1, "broken", Arrays.copyOf(pfx, 100)));
        assertNull(device.findKeyPair(1, "broken"));
        assertNotNull(device.importPublicKey(cert.getPublicKey().getEncoded()));
        assertNull(device.importPublicKey(new byte[] {0x30, 0}));
    }

    @Test
    public void encodedKeyPairsOpenWithTheRecipientsKey() throws Exception {
        KeyPair recipient = device.importKeyPair(1, "recipient", pfx);
        PublicKey publicKey = device.importPublicKey(cert.getPublicKey().getEncoded());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pfx), new char[0]);
        // Exporting the recipient's own key pair must decrypt to this PKCS#8 encoding from
        // KeyStore.
        byte[] pkcs8 = store.getKey(store.aliases().nextElement(), new char[0]).getEncoded();
        byte[] data = "key pair data".getBytes();

        Object[][] cases = {{Cipher.AES_CBC, recipient, pkcs8}, {Cipher.SMS4_ECB, null, data},
                {Cipher.TDES_CBC, null, data}, {Cipher.DES_ECB, recipient, pkcs8}};
        for (Object[] c : cases) {
            int algo = (Integer) c[0];
            // Rows with a key pair export its private key, and rows with null export the raw data
            // bytes.
            byte[] encoded = c[1] != null ? device.encodeEncryptKeyPair(algo, publicKey, (KeyPair) c[1])
                    : device.encodeEncryptKeyPair(algo, publicKey, data);
            assertArrayEquals((byte[]) c[2], open(recipient, encoded, algo));
        }
        KeyPair sm2 = device.importKeyPair(1, "sm2", Files.readAllBytes(Paths.get("src/test/resources/sm2.p12")));
        PublicKey sm2Public = device.importPublicKey(Files.readAllBytes(Paths.get("src/test/resources/sm2pub.der")));
        assertArrayEquals(data, open(sm2, device.encodeEncryptKeyPair(Cipher.SMS4_CBC, sm2Public, data), Cipher.SMS4_CBC));
        // CTR and SM1 algorithms are refused for export.
        assertThrows(JniException.class, () -> device.encodeEncryptKeyPair(Cipher.AES_CTR, publicKey, data));
        assertThrows(JniException.class, () -> device.encodeEncryptKeyPair(Cipher.SM1_ECB, publicKey, data));
    }

    @Test
    public void ciphersOpenKeysEncryptedToTheKeyPair() throws Exception {
        KeyPair recipient = device.importKeyPair(1, "recipient", pfx);
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, cert.getPublicKey());
        Object[][] cases = {{Cipher.AES_ECB, 16, 0, "AES/ECB/PKCS5Padding"}, {Cipher.DES_CBC, 8, 8, "DES/CBC/PKCS5Padding"},
                {Cipher.AES_CTR, 32, 16, "AES/CTR/NoPadding"}, {Cipher.RC2_CBC, 16, 8, "RC2/CBC/PKCS5Padding"}};
        for (Object[] c : cases) {
            int algo = (Integer) c[0];
            byte[] key = CipherTest.bytes((Integer) c[1], algo), iv = CipherTest.bytes((Integer) c[2], 1);
            // The symmetric key arrives RSA-encrypted to the certificate, so the Cipher already
            // holds it and setKey is refused.
            Cipher cipher = recipient.newCipher(0, rsa.doFinal(key), algo);
            assertThrows(PkiException.class, () -> cipher.setKey(key));
            // A null key makes configure skip setKey and apply only the IV, counter, RC2 bits and
            // padding.
            CipherTest.configure(cipher, null, iv);
            assertArrayEquals((String) c[3], CipherTest.TEXT, CipherTest.run(cipher, false, CipherTest.jceEncrypt((String) c[3], key, iv)));
        }
        Cipher wrongKey = recipient.newCipher(0, new byte[256], Cipher.AES_ECB);
        // newCipher still returns a Cipher here, and the failure surfaces at init.
        assertThrows(JniException.class, () -> wrongKey.init(false));
    }
}
