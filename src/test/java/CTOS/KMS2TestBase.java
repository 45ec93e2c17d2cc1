package CTOS;

import android.binder.aidl.IKMS2API;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import terminal.KMS2Service;

/**
 * Registers a fresh terminal service stand-in for each test, as the terminal does, and puts the
 * library's static settings back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KMS2TestBase {
    protected static final String TDES_KEY = "0123456789ABCDEFFEDCBA9876543210";
    protected static final String AES_KEY = "000102030405060708090A0B0C0D0E0F";

    protected KMS2Service service;

    @Before
    public void registerService() {
        service = new KMS2Service();
        ShadowServiceManager.addBinderService("android.binder.kms2", IKMS2API.class, service);
    }

    @After
    public void restoreSettings() {
        DeviceInfo.deviceName = android.os.Build.MODEL;
        DeviceInfo.serviceVersion = 2;
        DeviceInfo.kmsApiVersion = 2;
        DeviceInfo.kmsVersion = 10;
    }

    /** A TR-31-style block carrying the key in clear hex. */
    protected static byte[] keyBlock(String usage, char algorithm, String keyHex) {
        String header = "D" + String.format("%04d", 16 + keyHex.length()) + usage + algorithm + "B03N0000";
        return (header + keyHex).getBytes();
    }

    /** Loads a key as an app does, through a TR-34 block. */
    protected static void loadKey(int keySet, int keyIndex, String usage, char algorithm, String keyHex)
            throws CtKMS2Exception {
        CtKMS2CKBB ckbb = new CtKMS2CKBB();
        ckbb.setKeyLocation(keySet, keyIndex);
        ckbb.setKeyBlock(keyBlock(usage, algorithm, keyHex));
        ckbb.writeKey();
    }

    protected static byte[] hex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** javax.crypto's answer, for checking the library's; a 16-byte TDES key is used as K1K2K1. */
    protected static byte[] crypt(boolean aes, String keyHex, int mode, byte[] iv, byte[] data) throws Exception {
        byte[] key = hex(keyHex);
        if (!aes) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        String algorithm = aes ? "AES" : "DESede";
        Cipher cipher = Cipher.getInstance(algorithm + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, algorithm));
        } else {
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }
}
