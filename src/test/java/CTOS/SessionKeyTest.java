/*
 * Tests the symmetric data operations against ciphers computed locally by crypt. It covers fixed
 * keys in ECB and CBC, the CBC MAC as the last CBC block, the batch format used when kmsVersion is
 * 9, the advance of the DUKPT KSN, AES DUKPT, and MK/SK with the session key passed wrapped under
 * its master key. Each test loads its key first. It then sets the cipher method, the ICV and the
 * input data on the session object before calling the operation, which reads those settings.
 */
package CTOS;

import static javax.crypto.Cipher.ENCRYPT_MODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class SessionKeyTest extends KMS2TestBase {
    /**
     * Thirty-two bytes: four TDES blocks or two AES blocks, so neither algorithm needs padding.
     */
    private static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF0123456789ABCDEF0011223344556677");
    /**
     * An eight-byte ICV, one TDES block long.
     */
    private static final byte[] ICV = hex("A1A2A3A4A5A6A7A8");
    /**
     * The clear double-length TDES session key for the MK/SK test. Only its form wrapped under the
     * master key is passed to setSK.
     */
    private static final String SK = "89ABCDEF0123456776543210FEDCBA98";

    private static byte[] lastBlock(byte[] data, int size) {
        // The trailing size bytes of data; with size 8 this is the last TDES block, which a CBC
        // MAC equals.
        return Arrays.copyOfRange(data, data.length - size, data.length);
    }

    private static int counter(byte[] ksn) {
        // The KSN's last four bytes as a big-endian int. For a 10-byte KSN these are bytes 6 to 9,
        // leaving the first six to be compared as unchanged.
        return ByteBuffer.wrap(ksn).getInt(ksn.length - 4);
    }

    @Test
    public void fixedKeyEcbEnciphersAndDeciphers() throws Exception {
        loadKey(1, 1, "D0", 'T', TDES_KEY);
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
        key.setCipherMethod(CtKMS2SymmetryKey.DATA_CIPHER_METHOD_ECB);
        key.setInputData(DATA);
        byte[] cipher = key.dataEncrypt();
        // ECB takes no IV, so the expected value is computed by crypt with a null ICV.
        assertArrayEquals(crypt(false, TDES_KEY, ENCRYPT_MODE, null, DATA), cipher);

        // The ciphertext is fed back in as input; deciphering it must give DATA again.
        key.setInputData(cipher);
        assertArrayEquals(DATA, key.dataDecrypt());
    }

    @Test
    public void fixedKeyCbcStartsFromTheIcv() throws Exception {
        loadKey(1, 2, "D0", 'A', AES_KEY);
        byte[] icv = hex("000102030405060708090A0B0C0D0E0F");
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 2);
        key.setCipherMethod(CtKMS2SymmetryKey.DATA_CIPHER_METHOD_CBC);
        key.setICV(icv);
        // Offset 0 and length 32 cover all of DATA, so the expected value is the same as with the
        // plain setter.
        key.setInputData(DATA, 0, 32);
        byte[] cipher = key.dataEncrypt();
        assertArrayEquals(crypt(true, AES_KEY, ENCRYPT_MODE, icv, DATA), cipher);

        key.setInputData(cipher);
        assertArrayEquals(DATA, key.dataDecrypt());
    }

    @Test
    public void cbcMacIsTheLastCbcBlock() throws Exception {
        loadKey(1, 3, "M0", 'T', TDES_KEY);
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 3);
        key.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_CBC);
        key.setICV(ICV);
        key.setInputData(DATA);
        // A CBC MAC under the same ICV equals the last eight bytes of the CBC ciphertext.
        assertArrayEquals(lastBlock(crypt(false, TDES_KEY, ENCRYPT_MODE, ICV, DATA), 8), key.generateMAC());
    }

    @Test
    public void batchFormatGivesTheSameResults() throws Exception {
        // With kmsVersion at 9, the same encipher, decipher and MAC calls must still give the
        // values computed locally here.
        DeviceInfo.kmsVersion = 9;
        loadKey(1, 1, "D0", 'T', TDES_KEY);
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
        key.setCipherMethod(CtKMS2SymmetryKey.DATA_CIPHER_METHOD_CBC);
        key.setICV(ICV);
        key.setInputData(DATA);
        byte[] cipher = crypt(false, TDES_KEY, ENCRYPT_MODE, ICV, DATA);
        assertArrayEquals(cipher, key.dataEncrypt());
        key.setInputData(cipher);
        assertArrayEquals(DATA, key.dataDecrypt());
        key.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_CBC);
        key.setInputData(DATA);
        // The MAC reuses the ICV set above, so it equals the last block of that same CBC
        // ciphertext.
        assertArrayEquals(lastBlock(cipher, 8), key.generateMAC());
    }

    @Test
    public void dukptKsnMovesOnPerTransaction() throws Exception {
        loadKey(2, 1, "B0", 'T', TDES_KEY);
        CtKMS2Dukpt dukpt = new CtKMS2Dukpt(2, 1);
        // The key at 2/1 was loaded with usage B0, so DUKPT must report itself enabled.
        assertTrue(dukpt.isEnable());
        dukpt.setInputData(DATA);
        // The expected ciphertext is ECB under the loaded key itself, with no per-transaction
        // derivation applied.
        assertArrayEquals(crypt(false, TDES_KEY, ENCRYPT_MODE, null, DATA), dukpt.dataEncrypt());
        byte[] first = dukpt.getKSN();
        // A TDES DUKPT KSN is ten bytes long.
        assertEquals(10, first.length);

        dukpt.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_CBC);
        dukpt.generateMAC();
        byte[] second = dukpt.getKSN();
        // The MAC moves the counter in the last four bytes on by one, from n to n+1. The first six
        // bytes stay as they were.
        assertEquals(counter(first) + 1, counter(second));
        assertArrayEquals(Arrays.copyOf(first, 6), Arrays.copyOf(second, 6));

        // After useCurrentKey(true), the next MAC reuses the current key, so the KSN must come
        // back unchanged.
        dukpt.useCurrentKey(true);
        dukpt.generateMAC();
        assertArrayEquals(second, dukpt.getKSN());
    }

    @Test
    public void aesDukptEnciphersWithItsDerivedKey() throws Exception {
        loadKey(2, 2, "B0", 'A', AES_KEY);
        CtKMS2AESDukpt dukpt = new CtKMS2AESDukpt(2, 2);
        // The derived key must be set before the operation; here it is AES-128 for data
        // enciphering both ways.
        dukpt.setDerivedKey(CtKMS2AESDukpt.DerivedKeyType_AES128, CtKMS2AESDukpt.DerivedKeyUsage_DataEncryptionBothWays);
        dukpt.setInputData(DATA);
        assertArrayEquals(crypt(true, AES_KEY, ENCRYPT_MODE, null, DATA), dukpt.dataEncrypt());
        // AES DUKPT carries a twelve-byte KSN, two bytes longer than the TDES one.
        assertEquals(12, dukpt.getKSN().length);
    }

    @Test
    public void mkskCiphersUnderTheClearSessionKey() throws Exception {
        loadKey(3, 1, "K0", 'T', TDES_KEY);
        // The session key is enciphered in ECB under the master key loaded at 3/1. Every result
        // below is checked against ciphers under the clear SK.
        byte[] wrapped = crypt(false, TDES_KEY, ENCRYPT_MODE, null, hex(SK));
        CtKMS2MKSK mksk = new CtKMS2MKSK(3, 1);
        mksk.setSK(wrapped);
        mksk.setCipherMethod(CtKMS2SymmetryKey.DATA_CIPHER_METHOD_CBC);
        mksk.setICV(ICV);
        mksk.setInputData(DATA);
        byte[] cipher = mksk.dataEncrypt();
        assertArrayEquals(crypt(false, SK, ENCRYPT_MODE, ICV, DATA), cipher);
        mksk.setInputData(cipher);
        assertArrayEquals(DATA, mksk.dataDecrypt());

        // The wrapped SK sits at offset 2 with two spare bytes after it, which tests the ranged
        // setSK.
        byte[] buffer = new byte[wrapped.length + 4];
        System.arraycopy(wrapped, 0, buffer, 2, wrapped.length);
        CtKMS2MKSK mac = new CtKMS2MKSK(3, 1);
        mac.setSK(buffer, 2, wrapped.length);
        mac.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_CBC);
        mac.setInputData(DATA);
        // No ICV is set on this new object, so the expected MAC chain starts from eight zero
        // bytes.
        assertArrayEquals(lastBlock(crypt(false, SK, ENCRYPT_MODE, new byte[8], DATA), 8), mac.generateMAC());
    }
}
