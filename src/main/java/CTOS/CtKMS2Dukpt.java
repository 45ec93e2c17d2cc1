package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The type Ct kms 2 dukpt.
 */
public class CtKMS2Dukpt extends CtKMS2SymmetryKey.Session {

    /**
     * Written as byte 1 when true and 0 when false into the PIN data, cipher command and multiple
     * command; it starts as false, so byte 0 is sent until useCurrentKey(true) is called.
     */
    private boolean currentKeyFlag = false;
    /**
     * Starts empty rather than null, so getKSN never returns null before a response is parsed;
     * each parsed response replaces it.
     */
    private byte[] ksn = new byte[0];

    /**
     * One byte carrying the key flag; the fixed-key class sends no PIN data here at all.
     */
    @Override
    protected byte[] getPinData() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((this.currentKeyFlag) ? (byte) 1 : (byte) 0);
        return buffer.array();
    }

    /**
     * Layout is a 2-byte length, the KSN, then a 2-byte length and the ciphertext. A KSN length of
     * 10 puts the ciphertext length at offsets 12-13 and its data from offset 14. Lengths larger
     * than the response make the copy throw.
     */
    @Override
    protected byte[] processResponse(byte[] response) {
        int ioffset = 0, ioffsetUpdate = 0;
        int ilen = 0;
        //Get KSN
        ilen = ByteCodec.readShort(response, ioffset);
        this.ksn = new byte[ilen];
        ioffset += 2;
        System.arraycopy(response, ioffset, this.ksn, 0, ilen);
        ioffsetUpdate = ioffset + ilen;
        //Get Ciphertext
        ilen = ByteCodec.readShort(response, ioffsetUpdate);
        byte[] ciphertext = new byte[ilen];
        ioffsetUpdate += 2;
        System.arraycopy(response, ioffsetUpdate, ciphertext, 0, ilen);
        ioffsetUpdate += ilen;
        return ciphertext;
    }

    /**
     * Same layout as processResponse, followed by a third length-prefixed field holding the check
     * value.
     */
    @Override
    protected byte[] decodeResponse(byte[] response) {
        int ioffset = 0, ioffsetUpdate = 0;
        int ilen = 0;
        //Get KSN
        ilen = ByteCodec.readShort(response, ioffset);
        this.ksn = new byte[ilen];
        ioffset += 2;
        System.arraycopy(response, ioffset, this.ksn, 0, ilen);
        ioffsetUpdate = ioffset + ilen;
        //Get Ciphertext
        ilen = ByteCodec.readShort(response, ioffsetUpdate);
        byte[] ciphertext = new byte[ilen];
        ioffsetUpdate += 2;
        System.arraycopy(response, ioffsetUpdate, ciphertext, 0, ilen);
        ioffsetUpdate += ilen;
        //Get CheckValue
        ilen = ByteCodec.readShort(response, ioffsetUpdate);
        byte[] checkValue = new byte[ilen];
        ioffsetUpdate += 2;
        System.arraycopy(response, ioffsetUpdate, checkValue, 0, ilen);
        ioffsetUpdate += ilen;
        // Only the first two bytes of the check value are kept, so that field must be at least 2
        // bytes long.
        this.reserved = ByteCodec.readShort(checkValue, 0);
        return ciphertext;
    }

    public CtKMS2Dukpt() {
        // Session is an inner class of CtKMS2SymmetryKey, so its constructor needs an enclosing
        // instance; each object gets a fresh one.
        new CtKMS2SymmetryKey().super();
        // Mode 3 tells this class apart from CtKMS2FixedKey, which sets mode 1.
        this.mode = 3;
    }

    /**
     * Instantiates a new Ct kms 2 dukpt.
     *
     * @param keySet   The KeySet
     * @param keyIndex The KeyIndex
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public CtKMS2Dukpt(int keySet, int keyIndex) throws CtKMS2Exception {
        new CtKMS2SymmetryKey().super();
        this.mode = 3;
        // The mode is set before selectKey, so it is already in place if selectKey throws
        // INVALID_PARA for a negative set or index.
        super.selectKey(keySet, keyIndex);
    }

    /**
     * Set Use Encrypted Key_Current Key or Future Key.
     * Default is false use future key.
     *
     * @param isCurrentKey true or false.
     * @deprecated Use {@link #useCurrentKey(boolean)} instead.
     */
    @Deprecated
    public final void isUseCurrentKey(boolean isCurrentKey) {
        useCurrentKey(isCurrentKey);
    }

    /**
     * Lets you use current key to encrypt data.
     * The default setting is false.
     *
     * @param isCurrentKey use current key to encrypt data.
     */
    public final void useCurrentKey(boolean isCurrentKey) {
        // Only commands built after this call pick up the new flag.
        this.currentKeyFlag = isCurrentKey;
    }

    /**
     * Choose the key used for the response encrypted data.
     *
     * @param isResponseKey true to use the response key.
     */
    public final void chooseResponseKey(boolean isResponseKey) {
        // Stored in the inherited padFlag; nothing in this class reads it.
        this.padFlag = isResponseKey;
    }

    /**
     * Get key serial number.
     *
     * @return The key serial number generated by DUKPT.
     */
    public final byte[] getKSN() {
        // Returns the internal array, not a copy, and holds the KSN from the most recently parsed
        // response.
        return this.ksn;
    }

    /**
     * Check DUKPT key is enable or not.
     *
     * @return True or false.
     * @throws CtKMS2Exception the Ct KMS 2 exception
     */
    public final boolean isEnable() throws CtKMS2Exception {
        // Version 2 and later ask the device with command 13; the 6-byte request is command,
        // keySet and keyIndex, each 2 bytes.
        if (DeviceInfo.kmsApiVersion >= 2) {
            int command = 13;
            ByteBuffer buffer = ByteBuffer.allocate(6);
            buffer.put(ByteCodec.shortToBytes(command));
            buffer.put(ByteCodec.shortToBytes(this.keySet));
            buffer.put(ByteCodec.shortToBytes(this.keyIndex));
            byte[] outBuff = super.sendCommand(buffer.array(), 14);
            // Only the first reply byte is checked; any value other than 1 counts as disabled.
            return outBuff[0] == 1;
        } else {
            byte[] keyData = new byte[20];
            int[] type = new int[1];
            int nRet = 0;
            try {
                // Legacy path: OK means enabled, DUKPT_KEY_EXPIRED means disabled, and any other
                // code is thrown. Exceptions from the call itself become GETIKMS2API_FAIL.
                nRet = super.getKmsApi().a(this.keySet, this.keyIndex, keyData, type);
            } catch (Exception exc) {
                CtKMS2Log.logError("CtKMS2Dukpt", exc.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (nRet == CtKMS2Exception.OK) {
                return true;
            } else if (nRet == CtKMS2Exception.DUKPT_KEY_EXPIRED) {
                return false;
            } else {
                throw new CtKMS2Exception(nRet);
            }
        }
    }

    @Override
    protected byte[] buildCipherCommand(byte cipherMethod, byte[] iv) {
        // The 11 fixed bytes are the opcode, keySet, keyIndex, cipher method, key flag, zero byte, IV
        // length, and the 2-byte data length. An 8-byte IV with 16 data bytes gives 35.
        ByteBuffer buffer = ByteBuffer.allocate(11 + iv.length + this.inputData.length);
        buffer.put((byte) 0);
        buffer.put(ByteCodec.shortToBytes(this.keySet));
        buffer.put(ByteCodec.shortToBytes(this.keyIndex));
        buffer.put(cipherMethod);
        buffer.put((this.currentKeyFlag) ? (byte) 1 : (byte) 0);
        buffer.put((byte) 0x00);
        // Only the low 8 bits of the IV length are sent, so the IV must be shorter than 256 bytes.
        buffer.put((byte) iv.length);
        buffer.put(iv);
        buffer.put(ByteCodec.shortToBytes(this.inputData.length));
        buffer.put(this.inputData);
        return buffer.array();
    }

    @Override
    protected byte[] buildPinCommand(byte cipherMethod, byte pinBlockType, byte pinDigitMaxLength, byte pinDigitMinLength, byte nullPIN, int timeout, int firstKeyEntryTimeout, byte[] keyValues, int[][] keyRects) {
        // The 22 fixed bytes count timeout and firstKeyEntryTimeout as 4 bytes each. The loop
        // always writes 16 × (1 + 4 × 2) = 144 bytes, so keyValues needs 16 entries and keyRects 16
        // rows of 4 for the allocation to match.
        ByteBuffer buffer = ByteBuffer.allocate(22 + this.inputData.length + keyValues.length + keyRects.length * keyRects[0].length * 2);
        buffer.put((byte) 5);
        buffer.put(ByteCodec.shortToBytes(this.keySet));
        buffer.put(ByteCodec.shortToBytes(this.keyIndex));
        buffer.put(cipherMethod);
        buffer.put((this.currentKeyFlag) ? (byte) 1 : (byte) 0);
        buffer.put((byte) 0x00);
        buffer.put(pinBlockType);
        buffer.put(pinDigitMaxLength);
        buffer.put(pinDigitMinLength);
        // The input length is one byte, so the input data must stay under 256 bytes.
        buffer.put((byte) this.inputData.length);
        buffer.put(this.inputData);
        buffer.put((byte) 0x20);
        buffer.put(nullPIN);
        buffer.put(ByteCodec.intToBytes(timeout));
        buffer.put(ByteCodec.intToBytes(firstKeyEntryTimeout));
        // Each row's display byte is followed by its four 2-byte coordinates.
        for (int y = 0; y < 16; y++) {
            buffer.put(keyValues[y]);
            for (int x = 0; x < 4; x++) {
                buffer.put(ByteCodec.shortToBytes(keyRects[y][x]));
            }
        }
        return buffer.array();
    }

    @Override
    protected byte[] parseCipherResult(byte[] result, int[] len) {
        // Data starts at offset 20 with length len[1]; the KSN is taken from offset 0 with length
        // len[0].
        byte[] data = Arrays.copyOfRange(result, 20, 20 + len[1]);
        this.ksn = Arrays.copyOfRange(result, 0, len[0]);
        if (len.length == 3) {
            // With a third length entry, the last data byte is also copied into reserved. For
            // len[1] = 16, the data covers 20-35 and reserved comes from byte 35.
            this.reserved = result[20 + len[1] - 1];
        }
        return data;
    }

    @Override
    protected byte[] buildMultipleCommand(byte operation, byte cipherMethod, byte[] iv) {
        // The 13 fixed bytes are the command id, opcode, keySet, keyIndex, cipher method, IV length,
        // data length, key flag and trailing zero. An 8-byte IV with 16 data bytes gives 37.
        ByteBuffer buffer = ByteBuffer.allocate(13 + iv.length + this.inputData.length);
        // Operation 1 maps to id 20, 2 maps to 21, and any other value falls back to 19.
        if (operation == 1) {
            buffer.put(ByteCodec.shortToBytes(20));
        } else if (operation == 2) {
            buffer.put(ByteCodec.shortToBytes(21));
        } else {
            buffer.put(ByteCodec.shortToBytes(19));
        }
        buffer.put((byte) 0);
        buffer.put(ByteCodec.shortToBytes(this.keySet));
        buffer.put(ByteCodec.shortToBytes(this.keyIndex));
        buffer.put(cipherMethod);
        buffer.put((byte) iv.length);
        buffer.put(iv);
        buffer.put(ByteCodec.shortToBytes(this.inputData.length));
        buffer.put(this.inputData);
        // The key flag comes after the data here, unlike the cipher command, where it precedes the
        // IV.
        buffer.put((this.currentKeyFlag) ? (byte) 1 : (byte) 0);
        buffer.put((byte) 0);
        return buffer.array();
    }

    @Override
    protected byte[] unwrapResponse(byte[] response) {
        int ioffset = 0, ioffsetUpdate = 0;
        // The KSN length is a single byte, 0 to 255.
        int ilen = 0;
        ilen = response[ioffset] & 0xFF;
        ioffset += 1;
        // A first byte of 10 gives a KSN at offsets 1-10, the output length at 11-12, and the
        // output from 13.
        this.ksn = Arrays.copyOfRange(response, ioffset, ioffset + ilen);
        ioffsetUpdate = ioffset + ilen;
        int ilen2 = 0;
        ilen2 = ByteCodec.readShort(response, ioffsetUpdate);
        ioffsetUpdate += 2;
        byte[] output = Arrays.copyOfRange(response, ioffsetUpdate, ioffsetUpdate + ilen2);
        ioffsetUpdate += ilen2;
        return output;
    }
}
