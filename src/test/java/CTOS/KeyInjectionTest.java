/*
 * Tests loading keys from TR-31 and CKBB key blocks. Each test writes a block to a location, then
 * reads the key back through CtKMS2Key to check its type, version, attribute, length and check
 * value. One test instead checks the error raised when the block's protection key is absent. The
 * ranged setters get the block from inside a larger buffer built by padded, so a wrong offset or
 * length would corrupt the key that is read back.
 */
package CTOS;

import static CTOS.CtKMS2SystemTest.assertError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

public class KeyInjectionTest extends KMS2TestBase {

    /** The block inside a larger buffer, from offset 3, for the ranged setters. */
    private static byte[] padded(byte[] block) {
        // Seven spare bytes: three before the block and four after it. For example, a 40-byte
        // block sits at 3..42 of a 47-byte buffer, matching the offset 3 passed to the ranged
        // setters.
        byte[] buffer = new byte[block.length + 7];
        System.arraycopy(block, 0, buffer, 3, block.length);
        return buffer;
    }

    /**
     * Gives the four bytes of text as one big-endian int, the packing that getKeyAttribute is
     * compared against; "D0BN" gives 0x4430424E.
     */
    private static int attribute(String text) {
        return ByteBuffer.wrap(text.getBytes()).getInt();
    }

    @Test
    public void tr31WritesKeyUnderItsProtectionKey() throws Exception {
        // The protection key at 1/1 must exist before writeKey. Without it the write fails with
        // KEY_NOT_EXIST, as the next test shows.
        loadKey(1, 1, "K0", 'A', AES_KEY);
        CtKMS2TR31 tr31 = new CtKMS2TR31(1, 1);
        tr31.setKeyLocation(2, 1);
        byte[] block = keyBlock("D0", 'T', TDES_KEY);
        tr31.setTR31KeyBlock(padded(block), 3, block.length);
        tr31.writeKey();

        CtKMS2Key key = new CtKMS2Key(2, 1);
        // getKeyInfo is called before the getters, which then read the key's stored type, version,
        // attribute and length.
        key.getKeyInfo();
        assertEquals(1, key.getKeyType());
        assertEquals(3, key.getKeyVersion());
        assertEquals(attribute("D0BN"), key.getKeyAttribute());
        assertEquals(16, key.getKeyLength());
        // The check value is eight zero bytes enciphered under the TDES key in ECB; getCV(3) must
        // return its first three bytes.
        byte[] zeros = crypt(false, TDES_KEY, Cipher.ENCRYPT_MODE, null, new byte[8]);
        assertArrayEquals(Arrays.copyOf(zeros, 3), key.getCV(3));
    }

    @Test
    public void tr31WithoutItsProtectionKeyIsKeyNotExist() throws Exception {
        CtKMS2TR31 tr31 = new CtKMS2TR31(4, 2);
        tr31.setKeyLocation(2, 1);
        tr31.setKeyBlock(keyBlock("D0", 'T', TDES_KEY));
        try {
            tr31.writeKey();
            // Reached only if writeKey does not throw.
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.KEY_NOT_EXIST, e.getErrorCode());
            assertEquals("key 4/2 does not exist", e.getMessage());
        }
        // The failed write must leave the target location 2/1 empty.
        assertError(CtKMS2Exception.KEY_NOT_EXIST, () -> new CtKMS2System().checkKey(2, 1));
    }

    @Test
    public void ckbbLoadsAesKeyWithMarkedCheckValue() throws Exception {
        CtKMS2CKBB ckbb = new CtKMS2CKBB();
        ckbb.setKeyLocation(3, 7);
        byte[] block = keyBlock("D0", 'A', AES_KEY);
        ckbb.setCKBBKeyBlock(padded(block), 3, block.length);
        ckbb.writeKey();

        CtKMS2Key key = new CtKMS2Key(3, 7);
        assertEquals(1, key.getKeyType());
        assertEquals(16, key.getKeyLength());
        byte[] zeros = crypt(true, AES_KEY, Cipher.ENCRYPT_MODE, null, new byte[16]);
        // getCV(8) asks for eight bytes, yet the result must equal exactly five: the first five
        // bytes of sixteen zeros enciphered under the AES key.
        assertArrayEquals(Arrays.copyOf(zeros, 5), key.getCV(8));
    }

    @Test
    public void ckbbBlockForOlderServicesTakesTwoBytesAField() throws Exception {
        CtKMS2CKBB ckbb = new CtKMS2CKBB(1, 2);
        ckbb.setKeyLocation(3, 4);
        ckbb.setKeyBlock(new byte[] { 9, 9 });
        // After one leading zero byte, each field takes two bytes: set 3, index 4, the
        // constructor's 1 and 2, the block length 2, then the block 09 09, thirteen bytes in all.
        assertArrayEquals(hex("00000300040001000200020909"), ckbb.buildKeyBlock());
    }
}
