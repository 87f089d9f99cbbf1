/*
 * Checks Hash against expected digests of abc for each algorithm, fed in two pieces, and checks
 * that computeHash and getHashLength agree with the streamed result. Other tests check that a
 * clone runs independently and that an unknown algorithm is rejected.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.util.HexFormat;
import org.junit.Test;

public class HashTest {
    static final HexFormat HEX = HexFormat.of();

    @Test
    public void digestsOfAbcInPiecesMatchKnownValues() throws Exception {
        Object[][] known = {
            {Hash.MD5, "900150983cd24fb0d6963f7d28e17f72"},
            {Hash.SHA1, "a9993e364706816aba3e25717850c26c9cd0d89d"},
            {Hash.SHA224, "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7"},
            {Hash.SHA256, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
            {Hash.SHA384, "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"},
            {Hash.SHA512, "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
            {Hash.SM3, "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"},
        };
        for (Object[] k : known) {
            int algo = (Integer) k[0];
            Hash hash = new Hash(algo);
            // Offset 1 and length 2 of xab feed ab, and c follows, so the digest covers abc.
            hash.update("xab".getBytes(), 1, 2);
            hash.update("c".getBytes());
            byte[] digest = hash.doFinal();
            hash.free();
            assertEquals(k[1], HEX.formatHex(digest));
            // getHashLength must equal the digest size, e.g. 32 bytes for SHA256's 64 hex
            // characters.
            assertEquals(digest.length, new Hash(algo).getHashLength());
            assertArrayEquals(digest, Hash.computeHash(algo, "abc".getBytes()));
        }
    }

    @Test
    public void cloneGoesOnIndependently() throws Exception {
        Hash hash = new Hash(Hash.SHA256);
        hash.update("abc".getBytes());
        // The clone copies the state after abc, so extending it with def leaves the original's
        // digest unchanged.
        Hash copy = (Hash) hash.clone();
        copy.update("def".getBytes());
        assertEquals(Hash.SHA256, copy.getAlgorithm());
        assertArrayEquals(Hash.computeHash(Hash.SHA256, "abcdef".getBytes()), copy.doFinal());
        assertArrayEquals(Hash.computeHash(Hash.SHA256, "abc".getBytes()), hash.doFinal());
        hash.free();
        copy.free();
    }

    @Test(expected = PkiException.class)
    public void unknownAlgorithmIsRefused() throws Exception {
        // An unknown algorithm value makes the constructor throw.
        new Hash(0x8000);
    }
}
