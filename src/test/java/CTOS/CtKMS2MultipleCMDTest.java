/*
 * Checks CtKMS2MultipleCMD, which sends the requests queued by putMultipleCMDintoBuff_ calls on
 * several objects as one batch. The order of calls is fixed: queue a request on each object, add
 * each with putClass under a block id, call start, then pullClass each object whose reply is
 * wanted, under the same id. Also checked: clear forgets the ids, a repeated id is refused, and a
 * failing entry reports its block id while replies before it can still be pulled.
 */
package CTOS;

import static CTOS.CtKMS2SystemTest.assertError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

import terminal.KMS2Service;

public class CtKMS2MultipleCMDTest extends KMS2TestBase {
    private static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF");

    @Test
    public void batchGivesEachObjectItsReply() throws Exception {
        loadKey(1, 1, "D0", 'T', TDES_KEY);
        CtKMS2System version = new CtKMS2System();
        version.putMultipleCMDintoBuff_getKMS2LibVersion();
        CtKMS2System init = new CtKMS2System();
        init.putMultipleCMDintoBuff_init();
        CtKMS2System check = new CtKMS2System();
        check.putMultipleCMDintoBuff_checkKey(1, 1);
        CtKMS2Key key = new CtKMS2Key(1, 1);
        key.putMultipleCMDintoBuff_getInfo();
        loadKey(2, 1, "D0", 'A', AES_KEY);
        CtKMS2Key aesKey = new CtKMS2Key(2, 1);
        aesKey.putMultipleCMDintoBuff_getInfo();
        CtKMS2FixedKey session = new CtKMS2FixedKey(1, 1);
        session.setInputData(DATA);
        session.putMultipleCMDintoBuff_dataEncrypt();

        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        // Block ids need not follow the order the requests were queued in: aesKey was queued
        // before session but is put last.
        batch.putClass(version, 1);
        batch.putClass(init, 2);
        batch.putClass(check, 3);
        batch.putClass(key, 4);
        batch.putClass(session, 5);
        batch.putClass(aesKey, 6);
        batch.start();
        // init and check are not pulled; only the four objects whose replies are read below are.
        batch.pullClass(version, 1);
        batch.pullClass(key, 4);
        batch.pullClass(session, 5);
        batch.pullClass(aesKey, 6);

        byte[] reply = version.responseData;
        // The version reply starts with a 2-byte big-endian length, read with ByteCodec.readShort,
        // followed by that many bytes of text.
        assertEquals(KMS2Service.VERSION, new String(reply, 2, ByteCodec.readShort(reply, 0)));
        assertEquals(1, key.getKeyType());
        assertEquals(16, key.getKeyLength());
        // The check value is the key's encryption of one zero block, 8 bytes for TDES, and
        // getCV(3) is expected to give its first 3 bytes.
        byte[] zeros = crypt(false, TDES_KEY, Cipher.ENCRYPT_MODE, null, new byte[8]);
        assertArrayEquals(Arrays.copyOf(zeros, 3), key.getCV(3));
        // crypt with a null iv works in ECB, so the batch encryption is expected to match ECB over
        // both 8-byte blocks of DATA.
        assertArrayEquals(crypt(false, TDES_KEY, Cipher.ENCRYPT_MODE, null, DATA), session.getOutpuData());
        // the marked, length-prefixed check value, as getKeyInfo reads it
        byte[] aesZeros = crypt(true, AES_KEY, Cipher.ENCRYPT_MODE, null, new byte[16]);
        // Although 8 bytes are asked for, 5 are expected back.
        assertArrayEquals(Arrays.copyOf(aesZeros, 5), aesKey.getCV(8));

        batch.clear();
        // After clear, id 1 is unknown again, and pulling it gives 10522, the same code as a
        // repeated put.
        assertError(10522, () -> batch.pullClass(version, 1));
    }

    @Test
    public void duplicateIdIs10522() throws Exception {
        CtKMS2System system = new CtKMS2System();
        system.putMultipleCMDintoBuff_init();
        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(system, 9);
        // A repeated id is refused at putClass, before start is ever called.
        assertError(10522, () -> batch.putClass(system, 9));
    }

    @Test
    public void failingEntryNamesItsBlockId() throws Exception {
        CtKMS2System version = new CtKMS2System();
        version.putMultipleCMDintoBuff_getKMS2LibVersion();
        CtKMS2System check = new CtKMS2System();
        // This test's fresh service has no key at 8/8, so this entry fails with KEY_NOT_EXIST.
        check.putMultipleCMDintoBuff_checkKey(8, 8);
        CtKMS2System init = new CtKMS2System();
        init.putMultipleCMDintoBuff_init();

        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(version, 11);
        batch.putClass(check, 22);
        batch.putClass(init, 33);
        try {
            batch.start();
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.KEY_NOT_EXIST, e.getErrorCode());
            // The failing entry is named by the id given to putClass, 22, not by its position in
            // the batch.
            assertEquals(22, e.getErrorBlockId());
        }
        // The entry before the failure still gives its reply, because the reply buffer is kept
        // when a command fails; init at 33, after it, is not pulled.
        batch.pullClass(version, 11);
        byte[] reply = version.responseData;
        assertEquals(KMS2Service.VERSION, new String(reply, 2, ByteCodec.readShort(reply, 0)));
    }
}
