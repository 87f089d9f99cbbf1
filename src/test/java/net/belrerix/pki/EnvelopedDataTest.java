/*
 * Tests EnvelopedData with one recipient certificate whose key pair load imports into the software
 * device once. Encoders add recipient certificates and produce an envelope either in one call or
 * through encryptInit, encryptUpdate and encryptFinal. Decoders built by decoder get the decrypt
 * certificate and, optionally, a device. Further tests decode in pieces, open a stored envelope
 * and check what is refused.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.BeforeClass;
import org.junit.Test;

public class EnvelopedDataTest {
    static byte[] der;
    static Certificate cert;
    /** The software device, into which the recipient's PFX is imported. */
    static Device device;

    @BeforeClass
    public static void load() throws Exception {
        der = Files.readAllBytes(Paths.get("src/test/resources/recipient.cer"));
        cert = new Certificate(der);
        device = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, "SW0001", 0);
        device.importKeyPair(1, "recipient",
                Files.readAllBytes(Paths.get("src/test/resources/recipient.p12")));
    }

    /**
     * Passing null leaves setDevice uncalled; some tests still decrypt this way, and setPwd then
     * returns false.
     */
    static EnvelopedData decoder(Device keys) throws Exception {
        EnvelopedData decoder = new EnvelopedData(false);
        decoder.addDecryptCertificate(cert);
        if (keys != null) {
            decoder.setDevice(keys);
        }
        return decoder;
    }

    @Test
    public void encodesForOneOrTwoRecipients() throws Exception {
        int[] algos = {EnvelopedData.DESCBC, EnvelopedData.RC2CBC, EnvelopedData.TDESCBC,
            EnvelopedData.AES128CBC, EnvelopedData.AES192CBC, EnvelopedData.AES256CBC, EnvelopedData.SMS4CBC};
        for (int algo : algos) {
            EnvelopedData encoder = new EnvelopedData(true);
            assertEquals(EnvelopedData.AES128CBC, encoder.getEncryptAlgorithm());
            encoder.setEncryptAlgorithm(algo);
            assertEquals(algo, encoder.getEncryptAlgorithm());
            // Even and odd algorithm values alternate the boolean flag, so both settings are
            // covered.
            encoder.addCertificate(cert, algo % 2 == 0);
            if (algo == EnvelopedData.AES128CBC) {
                // Only AES128CBC gets a second recipient, a separate Certificate built from the
                // same DER, which covers two-recipient envelopes.
                encoder.addCertificate(new Certificate(der), true);
            }
            byte[] envelope = encoder.encrypt(("text " + algo).getBytes());
            encoder.free();
            EnvelopedData decoder = decoder(device);
            assertEquals("text " + algo, new String(decoder.decrypt(envelope)));
            assertTrue(decoder.isContentInfo());
        }

        EnvelopedData encoder = new EnvelopedData(true);
        encoder.addCertificate(cert, false);
        encoder.setNoContentInfo();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        pieces.write(encoder.encryptInit());
        pieces.write(encoder.encryptUpdate("in ".getBytes()));
        // Offset 1 and length 6 of xpiecesx give pieces, so the parts join to in pieces.
        pieces.write(encoder.encryptUpdate("xpiecesx".getBytes(), 1, 6));
        pieces.write(encoder.encryptFinal());
        EnvelopedData decoder = decoder(null);
        assertEquals("in pieces", new String(decoder.decrypt(pieces.toByteArray())));
        assertFalse(decoder.isContentInfo());
    }

    @Test
    public void decodesInPiecesWithACertStore() throws Exception {
        EnvelopedData encoder = new EnvelopedData(true);
        encoder.addCertificate(cert, true);
        byte[] envelope = encoder.encrypt("the text".getBytes());

        EnvelopedData decoder = new EnvelopedData(false);
        CertStore store = new CertStore();
        store.addCertificate(cert);
        decoder.addStore(store);
        // The store is freed right after addStore and decoding still finds the certificate, so the
        // decoder does not need the store kept alive.
        store.free();
        decoder.setDevice(device);
        assertTrue(decoder.setPwd("12345678"));
        decoder.decryptInit();
        // The first 100 bytes yield no plaintext yet, and the rest yields the whole text at once.
        assertEquals(0, decoder.decryptUpdate(envelope, 0, 100).length);
        assertEquals("the text", new String(decoder.decryptUpdate(envelope, 100, envelope.length - 100)));
        decoder.decryptFinal();
        assertArrayEquals(der, decoder.getDecryptCertificate().getEncoded());
    }

    @Test
    public void opensWhatOpensslMade() throws Exception {
        byte[] envelope = Files.readAllBytes(Paths.get("src/test/resources/openssl.env"));
        assertEquals("opened by the library", new String(decoder(null).decrypt(envelope)));
    }

    @Test
    public void refusesWhatItCannotOpen() throws Exception {
        EnvelopedData encoder = new EnvelopedData(true);
        // SSF33CBC is refused at setEncryptAlgorithm, before any recipient is added.
        assertThrows(JniException.class, () -> encoder.setEncryptAlgorithm(EnvelopedData.SSF33CBC));
        encoder.addCertificate(cert, false);
        byte[] envelope = encoder.encrypt("text".getBytes());

        // decrypt fails without a decrypt certificate, and again with the USB key as the device.
        assertThrows(JniException.class, () -> new EnvelopedData(false).decrypt(envelope));
        Device usbKey = Device.findDevice(Device.ANY_DEVICE, "UK0001", 0);
        EnvelopedData noKey = decoder(usbKey);
        assertThrows(JniException.class, () -> noKey.decrypt(envelope));
        // setPwd checks the device PIN. It returns false for a wrong PIN and for a decoder that
        // has no device.
        assertFalse(noKey.setPwd("00000000"));
        assertTrue(noKey.setPwd("12345678"));
        assertFalse(decoder(null).setPwd("12345678"));

        EnvelopedData partial = decoder(device);
        partial.decryptInit();
        // Dropping the last byte lets update succeed, but decryptFinal then fails.
        partial.decryptUpdate(envelope, 0, envelope.length - 1);
        assertThrows(JniException.class, () -> partial.decryptFinal());
        assertThrows(PkiException.class, () -> new Certificate(new byte[] {1, 2, 3}));
    }
}
