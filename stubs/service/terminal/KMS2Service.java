/*
 * Stand-in for the terminal's KMS2 key management service, which the terminal's firmware runs
 * behind the binder "android.binder.kms2". It is a plain in-memory terminal for the tests and the
 * example: keys held by (key set, key index), two user data areas, the description of the last
 * error, and PIN entry from a queue of taps that only a test's or the example's own call fills.
 * It does not unwrap key blocks or derive DUKPT keys. Register it as the terminal does:
 * ShadowServiceManager.addBinderService("android.binder.kms2", IKMS2API.class, service).
 */
package terminal;

import static CTOS.CtKMS2Exception.FAIL;
import static CTOS.CtKMS2Exception.GET_PIN_ABORT;
import static CTOS.CtKMS2Exception.GET_PIN_NULL_PIN;
import static CTOS.CtKMS2Exception.GET_PIN_TIMEOUT;
import static CTOS.CtKMS2Exception.INSUFFICIENT_BUFFER;
import static CTOS.CtKMS2Exception.INVALID_PARA;
import static CTOS.CtKMS2Exception.KEYTYPE_INCORRECT;
import static CTOS.CtKMS2Exception.KEY_NOT_EXIST;
import static CTOS.CtKMS2Exception.NOT_SUPPORTED;

import android.binder.aidl.IKMS2API;
import android.binder.aidl.IKMS2Callback;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class KMS2Service extends IKMS2API.a {

    /** The version text that command 0 answers. */
    public static final String VERSION = "KMS2 stand-in 2.10";

    /** Size of each user data area. */
    public static final int USER_DATA_SIZE = 1024;

    /** Key types as key info reports them. */
    static final int FIXED = 1, MKSK = 2, DUKPT = 3, RSA = 4, AES_DUKPT = 7;

    /** Key info's marker of a length-prefixed check value. */
    private static final int CHECK_VALUE_MARKER = 0xF2F2F2F2;

    /** The description that the library polls for while a key pair is generated. */
    private static final String GENERATING = "RSAKey_KeyPairGenerate in progress";

    private static final class Key {
        int type;
        boolean aes;
        byte[] value;
        int version;
        int attribute;
        byte[] ksn;
        KeyPair pair;
    }

    /** A failed request: its code, its description and the part of a batch reply already made. */
    private static final class Failure extends Exception {
        final int code;
        byte[] partialReply;

        Failure(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final Map<Integer, Key> keys = new ConcurrentHashMap<>();
    private final Map<Integer, Thread> generating = new ConcurrentHashMap<>();
    private final byte[] commonArea = new byte[USER_DATA_SIZE];
    private final byte[] appArea = new byte[USER_DATA_SIZE];
    private final BlockingQueue<int[]> taps = new LinkedBlockingQueue<>();
    /** The registered callback; until one is, a callback that reports nowhere. */
    private volatile IKMS2Callback callback = new IKMS2Callback.Stub() {
        @Override
        public int testCancel() {
            return 0;
        }

        @Override
        public void onGetDigit(byte digit) {
        }

        @Override
        public void onGetFunctionKey(byte functionKey) {
        }
    };
    private volatile String lastError = "";
    private byte[] checkResults = new byte[0];

    /** A touch on the screen at (x, y), for the next PIN entry on a pad that the library draws. */
    public void tap(int x, int y) {
        taps.add(new int[] { x, y });
    }

    /** A key pressed on the terminal's own pad or keyboard, such as '1' or 'A'. */
    public void press(byte value) {
        taps.add(new int[] { value });
    }

    @Override
    public int f(byte[] cmd, byte[] out, int[] outLen) {
        byte[] reply;
        int code = 0;
        try {
            reply = answer(ByteBuffer.wrap(cmd));
        } catch (Failure e) {
            lastError = e.getMessage();
            if (e.partialReply == null) {
                return e.code;
            }
            reply = e.partialReply;
            code = e.code;
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            lastError = "request too short";
            return INVALID_PARA;
        }
        if (reply.length > out.length) {
            lastError = "reply of " + reply.length + " bytes does not fit " + out.length;
            return INSUFFICIENT_BUFFER;
        }
        System.arraycopy(reply, 0, out, 0, reply.length);
        outLen[0] = reply.length;
        return code;
    }

    private byte[] answer(ByteBuffer in) throws Failure {
        int command = in.getShort() & 0xFFFF;
        switch (command) {
            case 0:
                return prefixed(VERSION.getBytes());
            case 2:
                return prefixed(lastError.getBytes());
            case 4:
                return keyInfo(in);
            case 5:
                return publicKeyInfo(in);
            case 6:
                return rsaCipher(in);
            case 7:
                return batch(in);
            case 8:
                return new byte[0];
            case 9:
                return checkAllKeys();
            case 10:
                key(in.getShort(), in.getShort());
                return new byte[0];
            case 11:
                keys.clear();
                return new byte[0];
            case 12:
                key(in.getShort(), in.getShort());
                keys.remove(location(in, 2));
                return new byte[0];
            case 13:
                return dukptEnabled(in);
            case 14:
                return swap(in);
            case 15:
            case 16:
                return userData(command, in);
            case 17:
            case 18:
                return writeKeyBlock(command, in);
            case 19:
            case 20:
            case 21:
                return batchCipher(command, in);
            case 22:
                return prefixed(checkResults);
            case 0xAAAA:
                in.getShort();
                if ((in.getShort() & 0xFFFF) != 23) {
                    throw new Failure(NOT_SUPPORTED, "unknown command after 0xAAAA");
                }
                return generateKeyPair(in);
            case 24:
            case 25:
            case 26:
            case 27:
                return sessionCipher(command - 23, in);
            case 29:
                return certificationRequest(in);
            case 65283:
            case 65284:
            case 65285:
            case 65286:
                return pinEntry(command - 65282, false, in);
            case 65287:
            case 65288:
            case 65289:
            case 65290:
                return pinEntry(command - 65286, true, in);
            default:
                throw new Failure(NOT_SUPPORTED, "command " + command + " not supported");
        }
    }

    /** The location key of the set and index at offset in the request, read without moving. */
    private static int location(ByteBuffer in, int offset) {
        return ((in.getShort(offset) & 0xFFFF) << 16) | (in.getShort(offset + 2) & 0xFFFF);
    }

    private Key key(int keySet, int keyIndex) throws Failure {
        int location = ((keySet & 0xFFFF) << 16) | (keyIndex & 0xFFFF);
        Thread generator = generating.get(location);
        if (generator != null) {
            try {
                generator.join(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (generator.isAlive()) {
                throw new Failure(FAIL, GENERATING);
            }
        }
        Key key = keys.get(location);
        if (key == null) {
            throw new Failure(KEY_NOT_EXIST, "key " + keySet + "/" + keyIndex + " does not exist");
        }
        return key;
    }

    private static byte[] prefixed(byte[] data) {
        return ByteBuffer.allocate(2 + data.length).putShort((short) data.length).put(data).array();
    }

    private static byte[] bytes(ByteBuffer in, int length) {
        byte[] data = new byte[length];
        in.get(data);
        return data;
    }

    private byte[] batch(ByteBuffer in) throws Failure {
        int count = in.getShort() & 0xFFFF;
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            try {
                replies.writeBytes(prefixed(answer(in)));
            } catch (Failure e) {
                e.partialReply = ByteBuffer.allocate(2 + replies.size()).putShort((short) i)
                        .put(replies.toByteArray()).array();
                throw e;
            }
        }
        return ByteBuffer.allocate(2 + replies.size()).putShort((short) count).put(replies.toByteArray()).array();
    }

    private byte[] checkAllKeys() {
        ByteBuffer results = ByteBuffer.allocate(5 * keys.size());
        for (Integer location : keys.keySet()) {
            results.putInt(location).put((byte) 0);
        }
        checkResults = results.array();
        return new byte[0];
    }

    private byte[] swap(ByteBuffer in) throws Failure {
        Key first = key(in.getShort(), in.getShort());
        Key second = key(in.getShort(), in.getShort());
        keys.put(location(in, 2), second);
        keys.put(location(in, 6), first);
        return new byte[0];
    }

    /** A key info record of 42 bytes, whatever the key's type. */
    private byte[] keyInfo(ByteBuffer in) throws Failure {
        Key key = key(in.getShort(), in.getShort());
        ByteBuffer reply = ByteBuffer.allocate(42);
        reply.put((byte) key.type).put((byte) key.version).putInt(key.attribute);
        if (key.type == RSA) {
            RSAPublicKey publicKey = (RSAPublicKey) key.pair.getPublic();
            byte[] modulus = unsigned(publicKey.getModulus());
            reply.putShort((short) modulus.length);
            reply.putShort((short) unsigned(publicKey.getPublicExponent()).length);
            reply.put(digest(modulus));
            return reply.array();
        }
        byte[] checkValue = checkValue(key.aes, key.value);
        reply.putShort((short) key.value.length).put(checkValue, 0, 3);
        if (key.aes) {
            reply.putInt(CHECK_VALUE_MARKER).putShort((short) 5).put(checkValue, 0, 5);
        }
        return reply.array();
    }

    private byte[] dukptEnabled(ByteBuffer in) throws Failure {
        Key key = key(in.getShort(), in.getShort());
        return new byte[] { (byte) (key.ksn != null ? 1 : 0) };
    }

    private byte[] userData(int command, ByteBuffer in) throws Failure {
        byte[] area = in.get() == 1 ? commonArea : appArea;
        int offset = in.getInt();
        int length = in.getShort() & 0xFFFF;
        if (offset < 0 || offset + length > area.length) {
            throw new Failure(INVALID_PARA, "user data range " + offset + "+" + length + " past " + area.length);
        }
        if (command == 16) {
            return Arrays.copyOfRange(area, offset, offset + length);
        }
        in.get(area, offset, length);
        return new byte[0];
    }

    /**
     * A TR-31-style block: a 16-character ASCII header (version, length, usage, algorithm, mode of
     * use, key version, exportability, optional block count, reserved), then the key in hex, taken
     * as clear. TR-31 (17) needs its protection key; TR-34 (18) stands for asymmetric loading.
     */
    private byte[] writeKeyBlock(int command, ByteBuffer in) throws Failure {
        in.get();
        int keySet = in.getShort();
        int keyIndex = in.getShort();
        int location = location(in, in.position());
        in.getInt();
        String block = new String(bytes(in, in.getShort() & 0xFFFF));
        if (command == 17) {
            key(keySet, keyIndex);
        }
        if (block.length() < 16 || !block.substring(1, 5).equals(String.format("%04d", block.length()))) {
            throw new Failure(INVALID_PARA, "key block length does not match its header");
        }
        Key key = new Key();
        String usage = block.substring(5, 7);
        key.aes = block.charAt(7) == 'A';
        try {
            key.version = Integer.parseInt(block.substring(9, 11));
            key.value = new BigInteger("1" + block.substring(16), 16).toByteArray();
        } catch (NumberFormatException e) {
            throw new Failure(INVALID_PARA, "key block is not readable");
        }
        key.value = Arrays.copyOfRange(key.value, 1, key.value.length);
        int length = key.value.length;
        boolean valid = key.aes ? (length == 16 || length == 24 || length == 32)
                : (block.charAt(7) == 'T' && (length == 16 || length == 24));
        if (!valid || (block.length() - 16) % 2 != 0) {
            throw new Failure(INVALID_PARA, "key length " + length + " does not suit algorithm " + block.charAt(7));
        }
        key.attribute = ByteBuffer.wrap((usage + block.charAt(8) + block.charAt(11)).getBytes()).getInt();
        if (usage.equals("B0") || usage.equals("B1")) {
            key.type = key.aes ? AES_DUKPT : DUKPT;
            key.ksn = new byte[key.aes ? 12 : 10];
            key.ksn[0] = key.ksn[1] = (byte) 0xFF;
        } else {
            key.type = (usage.equals("K0") || usage.equals("K1")) ? MKSK : FIXED;
        }
        keys.put(location, key);
        return new byte[0];
    }

    /** The key of a session command, which must be of the session mode's kind. */
    private Key sessionKey(int mode, int keySet, int keyIndex) throws Failure {
        Key key = key(keySet, keyIndex);
        int[] kinds = { FIXED, MKSK, DUKPT, AES_DUKPT };
        if (mode < 1 || mode > 4 || key.type != kinds[mode - 1]) {
            throw new Failure(KEYTYPE_INCORRECT, "key " + keySet + "/" + keyIndex + " is not of mode " + mode);
        }
        return key;
    }

    /** The key that ciphers: the stored one, or for MK/SK the session key deciphered under it. */
    private static byte[] workingKey(Key key, byte[] sessionKey) throws Failure {
        if (key.type != MKSK) {
            return key.value;
        }
        return cipher(key.aes, key.value, false, 0, new byte[0], sessionKey);
    }

    /** Moves a DUKPT key's counter on unless the current key is asked for. */
    private static void nextTransaction(Key key, boolean currentKey) {
        if (currentKey) {
            return;
        }
        ByteBuffer ksn = ByteBuffer.wrap(key.ksn);
        // This adds one to the KSN's last four bytes as a plain int. ANSI X9.24 TDES DUKPT instead
        // counts in the KSN's rightmost 21 bits and skips counter values with more than ten one
        // bits.
        ksn.putInt(key.ksn.length - 4, ksn.getInt(key.ksn.length - 4) + 1);
    }

    private byte[] sessionCipher(int mode, ByteBuffer in) throws Failure {
        int keySet = in.getShort();
        int keyIndex = in.getShort();
        byte[] data = bytes(in, in.getShort() & 0xFFFF);
        int method = in.get();
        byte[] icv = bytes(in, in.getShort() & 0xFFFF);
        Key key = sessionKey(mode, keySet, keyIndex);
        byte[] sessionKey = mode == 2 ? bytes(in, in.getShort() & 0xFFFF) : null;
        boolean currentKey = mode >= 3 && in.get() == 1;
        if (mode == 4) {
            int usage = in.get();
            int type = in.get();
            if (usage < 1 || usage > 7 || type < 0 || type > 4) {
                throw new Failure(INVALID_PARA, "derived key type " + type + " or usage " + usage + " unknown");
            }
        }
        int operation = in.get();
        byte[] result = operate(key, workingKey(key, sessionKey), operation, method, icv, data);
        if (key.ksn == null) {
            return prefixed(result);
        }
        nextTransaction(key, currentKey);
        return ByteBuffer.allocate(4 + key.ksn.length + result.length).putShort((short) key.ksn.length)
                .put(key.ksn).put(prefixed(result)).array();
    }

    /** The batch format of a session cipher: 20 encrypts, 21 deciphers, 19 makes a MAC. */
    private byte[] batchCipher(int command, ByteBuffer in) throws Failure {
        in.get();
        Key key = key(in.getShort(), in.getShort());
        int method = in.get();
        byte[] icv = bytes(in, in.get() & 0xFF);
        byte[] data = bytes(in, in.getShort() & 0xFFFF);
        byte[] sessionKey = null;
        boolean currentKey = in.get() == 1;
        if (key.type == MKSK) {
            sessionKey = bytes(in, in.get() & 0xFF);
        } else {
            in.get();
        }
        int operation = command == 20 ? 1 : command == 21 ? 2 : 3;
        byte[] result = operate(key, workingKey(key, sessionKey), operation, method, icv, data);
        byte[] ksn = new byte[0];
        if (key.ksn != null) {
            nextTransaction(key, currentKey);
            ksn = key.ksn;
        }
        return ByteBuffer.allocate(3 + ksn.length + result.length).put((byte) ksn.length).put(ksn)
                .put(prefixed(result)).array();
    }

    private static byte[] operate(Key key, byte[] value, int operation, int method, byte[] icv, byte[] data)
            throws Failure {
        if (key.type == RSA) {
            throw new Failure(KEYTYPE_INCORRECT, "an RSA key does not cipher sessions");
        }
        switch (operation) {
            case 1:
                return cipher(key.aes, value, true, method, icv, data);
            case 2:
                return cipher(key.aes, value, false, method, icv, data);
            case 3:
                return mac(key.aes, value, method, icv, data);
            default:
                throw new Failure(INVALID_PARA, "operation " + operation + " unknown");
        }
    }

    private static SecretKeySpec secretKey(boolean aes, byte[] value) {
        if (aes) {
            return new SecretKeySpec(value, "AES");
        }
        byte[] tripleKey = Arrays.copyOf(value, 24);
        if (value.length == 16) {
            System.arraycopy(value, 0, tripleKey, 16, 8);
        }
        return new SecretKeySpec(tripleKey, "DESede");
    }

    /** ECB (method 0) or CBC (method 1, from the ICV or zeros) over whole blocks. */
    private static byte[] cipher(boolean aes, byte[] value, boolean encrypt, int method, byte[] icv, byte[] data)
            throws Failure {
        int blockSize = aes ? 16 : 8;
        if (data.length % blockSize != 0) {
            throw new Failure(INVALID_PARA, "data is not a whole number of " + blockSize + "-byte blocks");
        }
        if ((method != 0 && method != 1) || (method == 1 && icv.length != 0 && icv.length != blockSize)) {
            throw new Failure(INVALID_PARA, "cipher method " + method + " or ICV length " + icv.length + " invalid");
        }
        try {
            String algorithm = aes ? "AES" : "DESede";
            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            Cipher cipher = Cipher.getInstance(algorithm + (method == 0 ? "/ECB/NoPadding" : "/CBC/NoPadding"));
            if (method == 0) {
                cipher.init(opmode, secretKey(aes, value));
            } else {
                byte[] iv = icv.length == 0 ? new byte[blockSize] : icv;
                cipher.init(opmode, secretKey(aes, value), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new Failure(INVALID_PARA, "key of " + value.length + " bytes does not cipher: " + e.getMessage());
        }
    }

    /**
     * MAC methods: 0 CBC-MAC; 1 X9.19; 2, 3, 4 X9.19 start, update and final, the ICV carrying the
     * chain between calls; 5 CMAC.
     */
    private static byte[] mac(boolean aes, byte[] value, int method, byte[] icv, byte[] data) throws Failure {
        int blockSize = aes ? 16 : 8;
        if (method == 5) {
            BlockCipher engine = aes ? AESEngine.newInstance() : new DESedeEngine();
            CMac cmac = new CMac(engine);
            cmac.init(new KeyParameter(value));
            cmac.update(data, 0, data.length);
            byte[] result = new byte[blockSize];
            cmac.doFinal(result, 0);
            return result;
        }
        if (method == 0) {
            byte[] chain = cipher(aes, value, true, 1, icv, data);
            return Arrays.copyOfRange(chain, chain.length - blockSize, chain.length);
        }
        if (aes || method < 1 || method > 4) {
            throw new Failure(NOT_SUPPORTED, "MAC method " + method + " not supported for this key");
        }
        byte[] singleKey = singleDesKey(value, 0);
        byte[] chain = cipher(false, singleKey, true, 1, icv, data);
        chain = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        if (method == 2 || method == 3) {
            return chain;
        }
        byte[] right = singleDesKey(value, 8);
        return cipher(false, singleKey, true, 0, icv, cipher(false, right, false, 0, icv, chain));
    }

    /** The 8-byte DES key at offset as a TDES key K K, which ciphers as single DES. */
    private static byte[] singleDesKey(byte[] value, int offset) {
        byte[] key = new byte[16];
        System.arraycopy(value, offset, key, 0, 8);
        System.arraycopy(value, offset, key, 8, 8);
        return key;
    }

    /** Zeros enciphered under the key: 3 bytes for TDES, 5 for AES. */
    private static byte[] checkValue(boolean aes, byte[] value) throws Failure {
        return Arrays.copyOf(cipher(aes, value, true, 0, new byte[0], new byte[aes ? 16 : 8]), aes ? 5 : 3);
    }

    private static byte[] unsigned(BigInteger number) {
        byte[] data = number.toByteArray();
        return data[0] == 0 && data.length > 1 ? Arrays.copyOfRange(data, 1, data.length) : data;
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a key pair on a background thread, as a terminal does; it answers when ready. */
    private byte[] generateKeyPair(ByteBuffer in) throws Failure {
        in.get();
        int location = location(in, in.position());
        int keySet = in.getShort();
        int keyIndex = in.getShort();
        Key key = new Key();
        key.type = RSA;
        key.version = in.get();
        key.attribute = in.getInt();
        in.get();
        int bits = in.getShort() & 0xFFFF;
        BigInteger exponent = new BigInteger(1, bytes(in, in.getShort() & 0xFFFF));
        if (bits < 512 || bits > 4096) {
            throw new Failure(INVALID_PARA, "RSA key of " + bits + " bits not supported");
        }
        Thread generator = new Thread(() -> {
            try {
                KeyPairGenerator generatorOfPairs = KeyPairGenerator.getInstance("RSA");
                generatorOfPairs.initialize(new RSAKeyGenParameterSpec(bits, exponent));
                key.pair = generatorOfPairs.generateKeyPair();
                keys.put(location, key);
            } catch (GeneralSecurityException e) {
                lastError = e.toString();
            } finally {
                generating.remove(location);
            }
        });
        keys.remove(location);
        generating.put(location, generator);
        generator.start();
        Key ready = key(keySet, keyIndex);
        return prefixed(unsigned(((RSAPublicKey) ready.pair.getPublic()).getModulus()));
    }

    private Key rsaKey(ByteBuffer in) throws Failure {
        in.get();
        Key key = key(in.getShort(), in.getShort());
        if (key.type != RSA) {
            throw new Failure(KEYTYPE_INCORRECT, "not an RSA key");
        }
        return key;
    }

    private byte[] publicKeyInfo(ByteBuffer in) throws Failure {
        Key key = rsaKey(in);
        in.getShort();
        RSAPublicKey publicKey = (RSAPublicKey) key.pair.getPublic();
        byte[] encoded = publicKey.getEncoded();
        byte[] exponent = unsigned(publicKey.getPublicExponent());
        byte[] modulus = unsigned(publicKey.getModulus());
        return ByteBuffer.allocate(6 + encoded.length + exponent.length + modulus.length).put(prefixed(encoded))
                .put(prefixed(exponent)).put(prefixed(modulus)).array();
    }

    /** Stage 0 enciphers with the public key, 1 deciphers with the private key. */
    private byte[] rsaCipher(ByteBuffer in) throws Failure {
        Key key = rsaKey(in);
        byte[] data = bytes(in, in.getShort() & 0xFFFF);
        int stage = in.get();
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            if (stage == 0) {
                cipher.init(Cipher.ENCRYPT_MODE, key.pair.getPublic());
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key.pair.getPrivate());
            }
            return prefixed(cipher.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new Failure(INVALID_PARA, "RSA cipher failed: " + e.getMessage());
        }
    }

    private byte[] certificationRequest(ByteBuffer in) throws Failure {
        int keySet = in.getShort(3);
        int keyIndex = in.getShort(5);
        Key key = rsaKey(in);
        try {
            return prefixed(new JcaPKCS10CertificationRequestBuilder(
                    new X500Name("CN=KMS2 RSA key " + keySet + "-" + keyIndex), key.pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.pair.getPrivate())).getEncoded());
        } catch (Exception e) {
            throw new Failure(FAIL, "CSR failed: " + e.getMessage());
        }
    }

    /**
     * PIN entry. On a pad that the library draws, the request holds 16 key values and their screen
     * rectangles, and taps are hit-tested against them; on the terminal's own pad (the 8-byte 1000TR
     * trailer) or keyboard, each queued entry is a key value. The reply holds the ISO-0 PIN block
     * enciphered under the key, then the key's check value.
     */
    private byte[] pinEntry(int mode, boolean keyboard, ByteBuffer in) throws Failure {
        int maxLength = in.get();
        int minLength = in.get();
        long now = System.currentTimeMillis();
        long deadline = now + 1000L * in.getInt();
        int firstKeyTimeout = in.getInt();
        long firstDeadline = firstKeyTimeout > 0 ? Math.min(deadline, now + 1000L * firstKeyTimeout) : deadline;
        boolean nullPin = in.get() != 0;
        byte[] values = new byte[16];
        int[][] rects = new int[16][4];
        if (!keyboard) {
            for (int i = 0; i < 16; i++) {
                values[i] = in.get();
                for (int j = 0; j < 4; j++) {
                    rects[i][j] = in.getShort();
                }
            }
        }
        int keySet = in.getShort();
        int keyIndex = in.getShort();
        int blockType = in.get();
        byte[] pan = bytes(in, in.getShort() & 0xFFFF);
        Key key = sessionKey(mode, keySet, keyIndex);
        byte[] sessionKey = mode == 2 ? bytes(in, in.getShort() & 0xFFFF) : null;
        boolean currentKey = mode >= 3 && in.get() == 1;
        if (mode == 4) {
            in.getShort();
        }
        boolean byValue = keyboard || in.remaining() == 8;
        if (blockType != 0 || key.aes) {
            throw new Failure(NOT_SUPPORTED, "only ISO-0 PIN blocks under TDES keys are supported");
        }
        StringBuilder pin = new StringBuilder();
        try {
            collectPin(pin, maxLength, minLength, nullPin, firstDeadline, deadline, byValue, values, rects);
        } catch (RemoteException e) {
            throw new Failure(GET_PIN_ABORT, "PIN callback failed: " + e);
        }
        byte[] value = workingKey(key, sessionKey);
        byte[] encrypted = cipher(false, value, true, 0, new byte[0], pinBlock(pin.toString(), pan));
        byte[] reply = ByteBuffer.allocate(7 + encrypted.length).put(prefixed(encrypted))
                .put(prefixed(checkValue(false, value))).array();
        if (key.ksn == null) {
            return reply;
        }
        nextTransaction(key, currentKey);
        return ByteBuffer.allocate(2 + key.ksn.length + reply.length).put(prefixed(key.ksn)).put(reply).array();
    }

    /** Takes taps until Enter ends the entry within the PIN's lengths. */
    private void collectPin(StringBuilder pin, int maxLength, int minLength, boolean nullPin, long firstDeadline,
            long deadline, boolean byValue, byte[] values, int[][] rects) throws Failure, RemoteException {
        while (true) {
            if (callback.testCancel() != 0) {
                throw new Failure(GET_PIN_ABORT, "PIN entry cancelled");
            }
            long wait = Math.min(50, (pin.length() == 0 ? firstDeadline : deadline) - System.currentTimeMillis());
            if (wait <= 0) {
                throw new Failure(GET_PIN_TIMEOUT, "PIN entry timed out");
            }
            int[] tap;
            try {
                tap = taps.poll(wait, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new Failure(GET_PIN_ABORT, "PIN entry interrupted");
            }
            int value = tap == null ? -1 : byValue ? tap[0] : hit(tap, values, rects);
            if (value >= '0' && value <= '9') {
                if (pin.length() < maxLength) {
                    pin.append((char) value);
                    callback.onGetDigit((byte) pin.length());
                }
            } else if (value == 'R') {
                pin.setLength(0);
            } else if (value == 'C') {
                throw new Failure(GET_PIN_ABORT, "PIN entry cancelled");
            } else if (value == 'A') {
                if (pin.length() == 0 && nullPin) {
                    throw new Failure(GET_PIN_NULL_PIN, "no PIN entered");
                }
                if (pin.length() > 0 && pin.length() >= minLength) {
                    return;
                }
            } else if (value != -1) {
                callback.onGetFunctionKey((byte) value);
            }
        }
    }

    /** The value of the key whose rectangle holds the tap, or -1. */
    private static int hit(int[] tap, byte[] values, int[][] rects) {
        for (int i = 0; i < 16; i++) {
            if (tap[0] >= rects[i][0] && tap[0] < rects[i][2] && tap[1] >= rects[i][1] && tap[1] < rects[i][3]) {
                return values[i];
            }
        }
        return -1;
    }

    /** ISO 9564 format 0: the PIN field XOR the PAN's rightmost 12 digits before its check digit. */
    private static byte[] pinBlock(String pin, byte[] pan) throws Failure {
        String digits = new String(pan);
        if (!digits.matches("[0-9]+")) {
            throw new Failure(INVALID_PARA, "PAN must be digits");
        }
        digits = "000000000000" + digits.substring(0, digits.length() - 1);
        String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
        long block = Long.parseUnsignedLong(pinField.substring(0, 16), 16)
                ^ Long.parseLong(digits.substring(digits.length() - 12), 16);
        return ByteBuffer.allocate(8).putLong(block).array();
    }

    @Override
    public void registerCallback(IKMS2Callback callback) {
        this.callback = callback;
    }

    private int notSupported() {
        lastError = "older service call not supported";
        return NOT_SUPPORTED;
    }

    @Override
    public int a(int keySet, int keyIndex, byte[] keyInfo) {
        return notSupported();
    }

    @Override
    public int a(int keySet, int keyIndex, byte[] keyData, int[] type) {
        return notSupported();
    }

    @Override
    public int init() {
        return notSupported();
    }

    @Override
    public int checkAllKey() {
        return notSupported();
    }

    @Override
    public int deleteAllKey() {
        return notSupported();
    }

    @Override
    public int checkKey(int keySet, int keyIndex) {
        return notSupported();
    }

    @Override
    public int deleteKey(int keySet, int keyIndex) {
        return notSupported();
    }

    @Override
    public int swapKey(int keySet1, int keyIndex1, int keySet2, int keyIndex2) {
        return notSupported();
    }

    @Override
    public int writeTR31Key(byte[] keyBlock) {
        return notSupported();
    }

    @Override
    public int writeTR34Key(byte[] keyBlock) {
        return notSupported();
    }

    @Override
    public int encryptData(byte[] cmd, byte[] out, int[] outLen) {
        return notSupported();
    }

    @Override
    public int decryptData(byte[] cmd, byte[] out, int[] outLen) {
        return notSupported();
    }

    @Override
    public int generateMac(byte[] cmd, byte[] out, int[] outLen) {
        return notSupported();
    }

    @Override
    public int getEncryptedPin(byte[] cmd, byte[] out, int[] outLen) {
        return notSupported();
    }
}
