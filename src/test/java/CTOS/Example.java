package CTOS;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.binder.aidl.IKMS2API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import terminal.KMS2Service;

/** Loads a key-encryption key and a data key, reads the data key's info, ciphers one block. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** A TR-31-style block carrying the key in clear hex, as the stand-in takes it. */
    private static byte[] keyBlock(String usage, char algorithm, String keyHex) {
        String header = "D" + String.format("%04d", 16 + keyHex.length()) + usage + algorithm + "B03N0000";
        return (header + keyHex).getBytes();
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        // The terminal's part: its KMS2 service, its model and a running Activity.
        ShadowServiceManager.addBinderService("android.binder.kms2", IKMS2API.class, new KMS2Service());
        DeviceInfo.deviceName = "Saturn";
        Robolectric.buildActivity(Activity.class).setup();

        // The app's part.
        CtKMS2System system = new CtKMS2System();
        system.init();
        System.out.println("Library version: " + system.getKMS2LibVersion());

        // A key-encryption key at 1/1, through a TR-34 block.
        CtKMS2CKBB ckbb = new CtKMS2CKBB();
        ckbb.setKeyLocation(1, 1);
        ckbb.setKeyBlock(keyBlock("K1", 'T', "0123456789ABCDEFFEDCBA9876543210"));
        ckbb.writeKey();

        // A data key at 1/2, through a TR-31 block under the key at 1/1.
        CtKMS2TR31 tr31 = new CtKMS2TR31(1, 1);
        tr31.setKeyLocation(1, 2);
        tr31.setKeyBlock(keyBlock("D0", 'T', "00112233445566778899AABBCCDDEEFF"));
        tr31.writeKey();

        CtKMS2Key key = new CtKMS2Key(1, 2);
        System.out.println("Data key: type " + key.getKeyType() + ", version " + key.getKeyVersion()
                + ", length " + key.getKeyLength() + ", check value " + hex(key.getCV(3)));

        // One block enciphered and deciphered in CBC with a zero ICV.
        byte[] input = "0123456789ABCDEF".getBytes();
        CtKMS2FixedKey fixed = new CtKMS2FixedKey(1, 2);
        fixed.setCipherMethod(CtKMS2SymmetryKey.DATA_CIPHER_METHOD_CBC);
        fixed.setICV(new byte[8]);
        fixed.setInputData(input);
        byte[] enciphered = fixed.dataEncrypt();
        System.out.println("Input:      " + hex(input));
        System.out.println("Enciphered: " + hex(enciphered));
        fixed.setInputData(enciphered);
        byte[] deciphered = fixed.dataDecrypt();
        System.out.println("Deciphered: " + hex(deciphered));

        assertArrayEquals(input, deciphered);
    }
}
