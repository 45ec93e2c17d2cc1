/*
 * Builds the byte commands and parses the byte responses of a fixed-key session that is bound to
 * one key set and key index. It sets mode 1 in its constructors and fills in the command and
 * response hooks of the symmetric-key session it extends. Each builder writes the selected key set
 * and index as two-byte fields followed by the caller's method bytes. The key-flag byte that the
 * DUKPT session fills in is always zero here. Each parser walks length-prefixed fields from the
 * start of the response.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The type Ct kms 2 fixed key.
 */
public class CtKMS2FixedKey extends CtKMS2SymmetryKey.Session {

    @Override
    protected byte[] getPinData() {
        // No extra PIN bytes are sent, where the DUKPT session sends a one-byte current-key flag.
        return new byte[0];
    }

    @Override
    protected byte[] processResponse(byte[] response) {
        int offset = 0;
        int inputLength = 0;
        //Get Ciphertext
        inputLength = ByteCodec.readShort(response, offset);
        byte[] ciphertext = new byte[inputLength];
        offset += 2;
        System.arraycopy(response, offset, ciphertext, 0, inputLength);
        return ciphertext;
    }

    @Override
    protected byte[] decodeResponse(byte[] response) {
        int offset = 0, updatedOffset = 0;
        int inputLength = 0;
        //Get Ciphertext
        inputLength = ByteCodec.readShort(response, offset);
        byte[] ciphertext = new byte[inputLength];
        offset += 2;
        System.arraycopy(response, offset, ciphertext, 0, inputLength);
        updatedOffset = offset + inputLength;
        //Get CheckValue
        inputLength = ByteCodec.readShort(response, updatedOffset);
        byte[] checkValue = new byte[inputLength];
        updatedOffset += 2;
        System.arraycopy(response, updatedOffset, checkValue, 0, inputLength);
        updatedOffset += inputLength;
        // reserved takes the first two check-value bytes, so the check value must hold at least
        // two bytes.
        this.reserved = ByteCodec.readShort(checkValue, 0);
        return ciphertext;
    }

    public CtKMS2FixedKey() {
        new CtKMS2SymmetryKey().super();
        // No key is selected here, so keySet and keyIndex keep their -1 defaults until selectKey
        // is called.
        this.mode = 1;
    }

    /**
     * Instantiates a new Ct kms 2 fixed key.
     *
     * @param keySet   The KeySet
     * @param keyIndex The KeyIndex
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public CtKMS2FixedKey(int keySet, int keyIndex) throws CtKMS2Exception {
        new CtKMS2SymmetryKey().super();
        this.mode = 1;
        // selectKey rejects a negative set or index with INVALID_PARA.
        super.selectKey(keySet, keyIndex);
    }

    @Override
    protected byte[] buildCipherCommand(byte cipherMethod, byte[] iv) {
        // The 11 fixed bytes match the DUKPT layout, so an 8-byte IV with 16 data bytes gives 35.
        ByteBuffer buffer = ByteBuffer.allocate(11 + iv.length + this.inputData.length);
        buffer.put((byte) 0);
        buffer.put(ByteCodec.shortToBytes(this.keySet));
        buffer.put(ByteCodec.shortToBytes(this.keyIndex));
        buffer.put(cipherMethod);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) iv.length);
        buffer.put(iv);
        buffer.put(ByteCodec.shortToBytes(this.inputData.length));
        buffer.put(this.inputData);
        return buffer.array();
    }

    @Override
    protected byte[] buildPinCommand(byte cipherMethod, byte pinBlockType, byte pinDigitMaxLength, byte pinDigitMinLength, byte nullPIN, int timeout, int firstKeyEntryTimeout, byte[] keyValues, int[][] keyRects) {
        // Same layout and size rules as the DUKPT PIN command. keyValues needs 16 entries and
        // keyRects 16 rows of 4, since the loop always writes 144 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(22 + this.inputData.length + keyValues.length + keyRects.length * keyRects[0].length * 2);
        buffer.put((byte) 5);
        buffer.put(ByteCodec.shortToBytes(this.keySet));
        buffer.put(ByteCodec.shortToBytes(this.keyIndex));
        buffer.put(cipherMethod);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put(pinBlockType);
        buffer.put(pinDigitMaxLength);
        buffer.put(pinDigitMinLength);
        // The PIN input length fits in one byte, so input up to 255 bytes matches its field.
        buffer.put((byte) this.inputData.length);
        buffer.put(this.inputData);
        buffer.put((byte) 0x20);
        buffer.put(nullPIN);
        buffer.put(ByteCodec.intToBytes(timeout));
        buffer.put(ByteCodec.intToBytes(firstKeyEntryTimeout));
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
        // Data starts at offset 20 and spans len[1] bytes. With len[1] = 16 it spans bytes 20 to
        // 35, and a three-entry len makes reserved equal to result[35].
        byte[] data = Arrays.copyOfRange(result, 20, 20 + len[1]);
        if (len.length == 3) {
            this.reserved = result[20 + len[1] - 1];
        }
        return data;
    }

    @Override
    protected byte[] buildMultipleCommand(byte operation, byte cipherMethod, byte[] iv) {
        // Operation 1 maps to command id 20, operation 2 to 21, and any other value to 19. The
        // last two bytes are zero where DUKPT writes its key flag.
        ByteBuffer buffer = ByteBuffer.allocate(13 + iv.length + this.inputData.length);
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
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        return buffer.array();
    }

    @Override
    protected byte[] unwrapResponse(byte[] response) {
        int offset = 0, updatedOffset = 0;
        byte inputLength = 0;
        // The leading one-byte-length field, 0 to 255 bytes, is skipped unread.
        inputLength = response[offset];
        offset += 1;
        // Masking keeps lengths from 128 to 255 positive. A leading 0x90 skips 144 bytes, so the
        // output length is read at offset 145.
        updatedOffset = offset + (inputLength & 0xFF);
        int ilen2 = 0;
        ilen2 = ByteCodec.readShort(response, updatedOffset);
        updatedOffset += 2;
        byte[] output = Arrays.copyOfRange(response, updatedOffset, updatedOffset + ilen2);
        updatedOffset += ilen2;
        return output;
    }
}
