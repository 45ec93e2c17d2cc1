package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <pre>
 * A key selected by key set and key index.
 * Provides key information queries.
 * </pre>
 */
public class CtKMS2Key extends KeyCommandBase {

    @Deprecated
    public static final byte DATA_ENCRYPT_METHOD_ECB = 0;//! Electronic codebook
    @Deprecated
    public static final byte DATA_ENCRYPT_METHOD_CBC = 1;//! Cipher Block Chaining


    @Deprecated
    public static final byte MAC_METHOD_CBC = 0;     //! Cipher block chaining
    @Deprecated
    public static final byte MAC_METHOD_X9_19 = 1;   //! @details Single block in a single call
    @Deprecated
    public static final byte MAC_METHOD_X9_19_START = 2;   //! @details First block in a message
    @Deprecated
    public static final byte MAC_METHOD_X9_19_UPDATE = 3;   //! @details Intermediate block in a message
    @Deprecated
    public static final byte MAC_METHOD_X9_19_FINAL = 4;   //! @details Final block in a message


    @Deprecated
    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_0 = 0;  //! ANSI X9.8 or ISO 0
    @Deprecated
    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_4 = 1;  //! ANSI X9.8 or ISO 4

    @Deprecated
    public static final byte PIN_CIPHER_METHOD_ECB = 0;     //! PIN data cipher method - ECB
    @Deprecated
    public static final byte PIN_CIPHER_METHOD_CBC = 1;     //! PIN data cipher method - CBC


    /**
     * -1 means no key has been selected yet. selectKey rejects negatives, so -1 appears only
     * before the first selection.
     */
    protected int keySet = -1;
    protected int keyIndex = -1;

    private int keyType = 0;
    private int keyVersion = 0;
    private int keyAttribute = 0;
    private int keyLength = 0;
    private byte[] checkValue = new byte[0];

    private int keyExponentLength = 0;


    /**
     * Starts empty so the command builders can take .length before any input is set.
     */
    protected byte[] inputData = new byte[0];
    protected byte[] outputData = new byte[0];

    /**
     * Cached-info flag, cleared whenever a different key is selected.
     */
    private boolean keyInfoLoaded = false;


    /**
     * Instantiates a new Ct kms key .
     */
    public CtKMS2Key() {
    }

    /**
     * Instantiates a new Ct kms key.
     *
     * @param keySet   The KeySet
     * @param keyIndex The KeyIndex
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public CtKMS2Key(int keySet, int keyIndex) throws CtKMS2Exception {
        this.selectKey(keySet, keyIndex);
    }

    /**
     * Select Key Set and Key Index.
     *
     * <pre>
     * keySet and keyIndex are set to -1 by default while constructing.
     * @param keySet The key set
     * @param keyIndex The key index
     * @throws CtKMS2Exception the ct kms 2 exception
     * </pre>
     */
    public void selectKey(int keySet, int keyIndex) throws CtKMS2Exception {

        // A rejected call leaves the current selection and cache untouched.
        if (keySet < 0 || keyIndex < 0) {
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        } else {
            // Reselecting the same key keeps the cached key info.
            if (this.keySet != keySet || this.keyIndex != keyIndex) {
                this.keyInfoLoaded = false;
            }
            this.keySet = keySet;
            this.keyIndex = keyIndex;
        }
    }

    /**
     * <pre>
     * Set the input character array data or partial data.
     *
     * @param data The character array to process.
     * @param off The offset of the subarray to be used.
     * @param len The length of the subarray to be used.
     * </pre>
     */
    public final void setInputData(byte[] data, int off, int len) {
        // Copies the range. If off + len runs past data, copyOfRange pads the copy with zeros; a
        // negative len or an off beyond the array throws.
        this.inputData = Arrays.copyOfRange(data, off, off + len);
    }

    /**
     * Set the input character array data or partial data.<br>
     * <pre>
     * @param inputData The character array to process.
     * </pre>
     */
    public final void setInputData(byte[] inputData) {
        // Keeps the caller's array, so later changes to it reach the next command.
        this.inputData = inputData;
    }

    /**
     * Get the output data for each method.<br>
     *
     * @return output data
     */
    public final byte[] getOutpuData() {
        // Returns the internal array, not a copy.
        return this.outputData;
    }

    /**
     * Get Key information.
     * <ul>
     * <li>keyType
     * <li>keyVersion
     * <li>keyLength
     * <li>checkValue
     * </ul>
     *
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public final void getKeyInfo() throws CtKMS2Exception {
        if (this.keySet == -1 || this.keyIndex == -1) {
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "KeySet and keyIndex are not selected");
        }

        if (DeviceInfo.kmsApiVersion >= 1) {
            int command = 4;
            ByteBuffer buffer = ByteBuffer.allocate(6);
            buffer.put(ByteCodec.shortToBytes(command));
            buffer.put(ByteCodec.shortToBytes(this.keySet));
            buffer.put(ByteCodec.shortToBytes(this.keyIndex));
            // The reply holds the type at 0, the version at 1, a 4-byte attribute at 2 and a
            // 2-byte length at 6; the rest depends on the key type.
            byte[] keyInfoBuff = super.sendCommand(buffer.array(), 128);
            this.keyInfoLoaded = true;
            this.keyType = keyInfoBuff[0];
            this.keyVersion = keyInfoBuff[1];
            this.keyAttribute = ByteCodec.readInt(keyInfoBuff, 2);
            this.keyLength = ByteCodec.readShort(keyInfoBuff, 6);
            // Only type 4 has an exponent length.
            this.keyExponentLength = 0;

            // For types outside these cases, checkValue keeps whatever an earlier load stored.
            switch (this.keyType) {
                case 1:
                case 2:
                case 3:
                case 7:
                    // a marker at offset 11 means a length-prefixed check value follows
                    if (ByteCodec.readInt(keyInfoBuff, 11) == -218959118) {
                        // The 2-byte length at offset 15 sets the size; a length of 16 copies
                        // bytes 17-32.
                        this.checkValue = Arrays.copyOfRange(keyInfoBuff, 17, 17 + ByteCodec.readShort(keyInfoBuff, 15));
                    } else {
                        // Without the marker, the check value is the fixed 3 bytes at 8-10.
                        this.checkValue = Arrays.copyOfRange(keyInfoBuff, 8, 11);
                    }
                    break;
                case 4:
                    // Type 4 holds a 2-byte exponent length at 8 and a 32-byte check value at
                    // 10-41.
                    this.keyExponentLength = ByteCodec.readShort(keyInfoBuff, 8);
                    this.checkValue = Arrays.copyOfRange(keyInfoBuff, 10, 42);
                    break;
                case 5:
                    // Type 5 has a 32-byte check value at 8-39 and no exponent length.
                    this.checkValue = Arrays.copyOfRange(keyInfoBuff, 8, 40);
                    break;
                default:
                    break;
            }
        } else {
            // The legacy reply is only 11 bytes, so it always yields a 3-byte check value and
            // never an exponent length.
            byte[] keyInfoBuff = new byte[11];
            int nRet = 0;
            try {
                nRet = super.getKmsApi().a(this.keySet, this.keyIndex, keyInfoBuff);
            } catch (Exception exc) {
                CtKMS2Log.logError("CtKMS2Key", exc.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }

            if (nRet != CtKMS2Exception.OK) {
                throw new CtKMS2Exception(nRet);
            }
            this.keyInfoLoaded = true;
            this.keyType = keyInfoBuff[0];
            this.keyVersion = keyInfoBuff[1];
            this.keyAttribute = ByteCodec.readInt(keyInfoBuff, 2);
            this.keyLength = ByteCodec.readShort(keyInfoBuff, 6);
            this.keyExponentLength = 0;
            this.checkValue = Arrays.copyOfRange(keyInfoBuff, 8, 11);
        }
    }

    /**
     * <pre>
     * Get Key Set.
     * </pre>
     *
     * @return Key Set.
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public int getKeySet() throws CtKMS2Exception {
        // Every getter loads key info on first use, so even getKeySet can contact the device and
        // throw.
        if (!this.keyInfoLoaded) {
            this.getKeyInfo();
        }
        return this.keySet;
    }

    /**
     * <pre>
     * Get Key Index.
     * </pre>
     *
     * @return Key Index.
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public int getKeyIndex() throws CtKMS2Exception {
        if (!this.keyInfoLoaded) {
            this.getKeyInfo();
        }
        return this.keyIndex;
    }

    /**
     * <pre>
     * Get Key Index Version.
     * </pre>
     *
     * @return KeyVersion.
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public byte getKeyVersion() throws CtKMS2Exception {
        if (!this.keyInfoLoaded) {
            this.getKeyInfo();
        }
        // keyVersion was read from one byte, so the cast returns that same byte.
        return (byte) this.keyVersion;
    }

    /**
     * <pre>
     * Get Key Index Key Type.
     * </pre>
     *
     * @return KeyType.
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public byte getKeyType() throws CtKMS2Exception {
        if (!this.keyInfoLoaded) {
            this.getKeyInfo();
        }
        return (byte) this.keyType;
    }

    /**
     * Get Key Attribute.
     *
     * @return Key Attribute
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public int getKeyAttribute() throws CtKMS2Exception {
        if (!this.keyInfoLoaded) {
            this.getKeyInfo();
        }
        return this.keyAttribute;
    }

    /**
     * Get Key Length.
     *
     * @return Key Length
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public int getKeyLength() throws CtKMS2Exception {
        if (!this.keyInfoLoaded) {
            this.getKeyInfo();
        }
        return this.keyLength;
    }

    /**
     * Get Key Exponent Length.
     *
     * @return Key Exponent Length
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public int getKeyExponentLength() throws CtKMS2Exception {
        if (!this.keyInfoLoaded) {
            this.getKeyInfo();
        }
        return this.keyExponentLength;
    }

    /**
     * Get CheckValue.
     *
     * @param len Length
     * @return Check value
     * @throws CtKMS2Exception the ct kms 2 exception
     */
    public byte[] getCV(int len) throws CtKMS2Exception {
        if (!this.keyInfoLoaded) {
            this.getKeyInfo();
        }
        // len is clamped to 0 through checkValue.length. Asking for 8 bytes of a 3-byte value
        // returns 3, and 0 or a negative value returns an empty array.
        if (len <= 0) {
            len = 0;
        }
        if (len > this.checkValue.length) {
            len = this.checkValue.length;
        }
        return Arrays.copyOfRange(checkValue, 0, len);
    }

    /**
     * Put the get-info command into the multiple command buffer.
     */
    public final void putMultipleCMDintoBuff_getInfo() {

        // command
        ByteBuffer buffer = ByteBuffer.allocate(6);
        // Same 6-byte request as getKeyInfo (command 4, keySet, keyIndex), but queued instead of
        // sent.
        buffer.put(ByteCodec.shortToBytes(4));
        buffer.put(ByteCodec.shortToBytes(this.keySet));
        buffer.put(ByteCodec.shortToBytes(this.keyIndex));
        commandBuffer = buffer.array();
        responseLength = 128;
    }

    /**
     * Process the response data of a multiple command.
     *
     * @param buff     response data
     * @param nMCIndex command id
     * @return 0 on success, {@link CtKMS2Exception#MULTIPLECMD_ID_ERROR} for an unknown command id
     */
    @Override
    protected int processMultipleCmdResponse(byte[] buff, int nMCIndex) {
        if (nMCIndex == 4) {
            this.keyInfoLoaded = true;
            this.keyType = buff[0];
            this.keyVersion = buff[1];
            this.keyAttribute = ByteCodec.readInt(buff, 2);
            this.keyLength = ByteCodec.readShort(buff, 6);
            this.keyExponentLength = 0;
            // The check value is read as getKeyInfo reads it: 32 bytes for types 4 and 5, a
            // length-prefixed value after the marker, else the 3 bytes at 8-10.
            if (keyType == 5) {
                this.checkValue = Arrays.copyOfRange(buff, 8, 40);
            } else if (keyType != 4) {
                this.checkValue = (ByteCodec.readInt(buff, 11) == -218959118)
                        ? Arrays.copyOfRange(buff, 17, 17 + ByteCodec.readShort(buff, 15))
                        : Arrays.copyOfRange(buff, 8, 11);
            } else {
                this.keyExponentLength = ByteCodec.readShort(buff, 8);
                this.checkValue = Arrays.copyOfRange(buff, 10, 42);
            }
        } else {
            // Only id 4 is handled; any other id is returned as MULTIPLECMD_ID_ERROR without
            // changing state.
            return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
        }
        return 0;
    }
}
