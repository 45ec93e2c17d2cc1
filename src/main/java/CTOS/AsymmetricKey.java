/*
 * Builds and sends the byte commands for an asymmetric key held by the service: encryption,
 * decryption, public key queries and key pair generation. Each command is a two-byte tag, a header
 * built here from the selected keySet/keyIndex or the location fields, then bytes from a subclass
 * hook, and each reply passes through a matching subclass parse hook. Results are stored in
 * outputData as well as returned. publicKeyInfoFetched is set by a public key query and cleared
 * when the selected slot changes.
 */
package CTOS;

import java.nio.ByteBuffer;

/**
 * Base for key pairs used in place by the service. Subclasses supply cipher data, key info and key
 * pair parameters. Only asymmetricKeyType 1 is handled, and any other value ends in error 10675.
 */
abstract class AsymmetricKey extends CtKMS2Key {
    /**
     * Starts at 0, so a subclass must set it to 1 before crypt, fetchPublicKeyInfo or
     * generateKeyPair will build a command.
     */
    protected int asymmetricKeyType = 0;
    private byte keyVersion = (byte) 0x00;
    private int keyAttribute = 0;
    /**
     * Slot the generated pair goes to: sent by buildKeyAttributes, and selected on the polling
     * path of generateKeyPair to read the new public key back.
     */
    private int keyLocationSet = 0;
    private int keyLocationIndex = 0;

    protected boolean publicKeyInfoFetched = false;

    protected abstract byte[] getCipherData();

    protected abstract byte[] parseCipherResult(byte[] cipherResult);

    protected abstract byte[] getKeyInfoData();
    protected abstract byte[] getKeyPairParams();
    protected abstract byte[] parseKeyPairResult(byte[] keyPairResult);
    protected abstract byte[] parsePublicKeyResult(byte[] pubKeyResult);

    /**
     * Zero byte, keySet, keyIndex, input length and input, with 7 fixed bytes for two-byte shorts,
     * so 20 input bytes give a 27-byte header.
     */
    private byte[] buildKeyHeader() {
        ByteBuffer buf = ByteBuffer.allocate(7 + this.inputData.length);
        buf.put((byte) 0x00);
        buf.put(ByteCodec.shortToBytes(this.keySet));
        buf.put(ByteCodec.shortToBytes(this.keyIndex));
        buf.put(ByteCodec.shortToBytes(this.inputData.length));
        buf.put(this.inputData);
        return buf.array();
    }

    /**
     * Ten bytes: zero byte, location set and index of two bytes each, version byte, then the
     * four-byte attribute.
     */
    private byte[] buildKeyAttributes() {
        ByteBuffer buf = ByteBuffer.allocate(10);
        buf.put((byte) 0x00);
        buf.put(ByteCodec.shortToBytes(this.keyLocationSet));
        buf.put(ByteCodec.shortToBytes(this.keyLocationIndex));
        buf.put(this.keyVersion);
        buf.put(ByteCodec.intToBytes(this.keyAttribute));
        return buf.array();
    }

    private byte[] buildKeyLocation() {
        ByteBuffer buf = ByteBuffer.allocate(5);
        buf.put((byte) 0x00);
        buf.put(ByteCodec.shortToBytes(this.keySet));
        buf.put(ByteCodec.shortToBytes(this.keyIndex));
        return buf.array();
    }

    @Override
    public void selectKey(int keySet, int keyIndex) throws CtKMS2Exception {
        // The old slot is kept so that selecting the same slot again does not clear the fetched
        // flag.
        int oldKeySet = this.keySet, oldKeyIndex = this.keyIndex;
        super.selectKey(keySet, keyIndex);

        if (oldKeySet != keySet || oldKeyIndex != keyIndex)
            this.publicKeyInfoFetched = false;
    }

    public final void setKeyVersion(byte keyVersion) {
        this.keyVersion = keyVersion;
    }

    public final void setKeyAttribute(int attribute) {
        this.keyAttribute = attribute;
    }

    public final void setKeyLocation(int keySet, int keyIndex) {
        this.keyLocationSet = keySet;
        this.keyLocationIndex = keyIndex;
    }

    /**
     * Command is tag 6, key header, subclass cipher data and stage byte, so a 27-byte header with
     * 16 data bytes makes 2+27+16+1 = 46 bytes; stage is 0 from encryptByPublicKey and 1 from
     * decryptByPrivateKey.
     */
    private byte[] crypt(byte encryptStage) throws CtKMS2Exception {
        if (this.asymmetricKeyType == 1) {
            byte[] cipherCmd = buildKeyHeader();
            byte[] dataCmd = this.getCipherData();
            ByteBuffer buf = ByteBuffer.allocate(
                    2 + cipherCmd.length + dataCmd.length + 1);
            buf.put(ByteCodec.shortToBytes(6));
            buf.put(cipherCmd);
            buf.put(dataCmd);
            buf.put(encryptStage);

            this.outputData = this.parseCipherResult(super.sendCommand(buf.array(), 0x0202));
            return this.outputData;
        }
        throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
    }

    protected byte[] fetchPublicKeyInfo() throws CtKMS2Exception {
        CtKMS2Log.logDebug(
                "CtKMS2AsymmetricKey",
                "isGetPublicKeyInfo: " + this.publicKeyInfoFetched);
        if (this.asymmetricKeyType == 1) {
            byte[] keyLocationCmd = buildKeyLocation();
            byte[] keyInfoCmd = getKeyInfoData();
            ByteBuffer buf =
                    ByteBuffer.allocate(2 + keyLocationCmd.length + keyInfoCmd.length);
            buf.put(ByteCodec.shortToBytes(5));
            buf.put(keyLocationCmd);
            buf.put(keyInfoCmd);
            byte[] keyInfo = super.sendCommand(buf.array(), 0x1000);
            // Set only after sendCommand returns, so a failed query leaves the flag false, but set
            // before parsing.
            this.publicKeyInfoFetched = true;
            return parsePublicKeyResult(keyInfo);
        }
        throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
    }

    public byte[] encryptByPublicKey() throws CtKMS2Exception {
        return crypt((byte) 0x00);
    }

    public byte[] decryptByPrivateKey() throws CtKMS2Exception {
        return crypt((byte) 0x01);
    }

    public byte[] generateKeyPair() throws CtKMS2Exception {
        if (this.asymmetricKeyType == 1) {
            byte[] keyAttributesCmd = buildKeyAttributes();
            byte[] keyPairParamsCmd = getKeyPairParams();
            ByteBuffer buf;

            if(this.asymmetricKeyType==1) {
                buf=ByteBuffer.allocate(
                        6 + keyAttributesCmd.length + keyPairParamsCmd.length);
                // The 0xAAAA and 0x78 prefix adds four bytes before tag 23, which is why 6 rather
                // than 2 is added to the size.
                buf.put(ByteCodec.shortToBytes(0xAAAA));
                buf.put(ByteCodec.shortToBytes(0x78));
            } else {
                buf = ByteBuffer.allocate(
                        2 + keyAttributesCmd.length + keyPairParamsCmd.length);
            }
            buf.put(ByteCodec.shortToBytes(23));
            buf.put(keyAttributesCmd);
            buf.put(keyPairParamsCmd);
            try {
                this.outputData = parseKeyPairResult(super.sendCommand(buf.array(), 0x1000));
            } catch (CtKMS2Exception e) {
                int errcode = e.getErrorCode();
                String errMsg = e.getMessage();
                CtKMS2Log.logDebug(
                        "CtKMS2AsymmetricKey",
                        errMsg + "[" + Integer.toHexString(errcode).toUpperCase() + "]");
                // Key pair generation still running: poll the public key until it is ready
                if (this.asymmetricKeyType == 1
                        && errMsg.contains("RSAKey_KeyPairGenerate")) {
                    // Uses the base selectKey, not the override, so the flag is not cleared there
                    // and is reset by hand next; the slot becomes the one the pair was written to.
                    super.selectKey(this.keyLocationSet, this.keyLocationIndex);
                    this.publicKeyInfoFetched = false;
                    // Repeats the public key query while each failure still carries the
                    // RSAKey_KeyPairGenerate message; a success clears errMsg and ends the loop,
                    // and any other error ends it with that error kept.
                    do {
                        try {
                            this.outputData = this.fetchPublicKeyInfo();
                            errMsg = "";
                        } catch (CtKMS2Exception e2) {
                            errcode = e2.getErrorCode();
                            errMsg = e2.getMessage();
                            CtKMS2Log.logDebug(
                                    "CtKMS2AsymmetricKey",
                                    errMsg
                                            + "["
                                            + Integer.toHexString(errcode).toUpperCase()
                                            + "]");
                        }
                    } while (errMsg.contains("RSAKey_KeyPairGenerate"));
                }
                // errMsg is empty only after a successful poll; otherwise the last code and
                // message, from the first call or the last poll, are thrown again.
                if (!errMsg.equals("")) {
                    throw new CtKMS2Exception(errcode, errMsg);
                }
            }
            return this.outputData;
        }
        throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
    }

}
