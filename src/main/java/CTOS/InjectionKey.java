package CTOS;

import java.nio.ByteBuffer;

/**
 *Parent class of keys injected as key blocks
 */
abstract class InjectionKey extends CtKMS2Key {
    /**
     * 1 means TR-31 and 2 means TR-34; writeKey rejects any other value with 10675.
     */
    protected int keyBlockType = 0;
    /**
     * Stays -1 until setKeyLocation is called and is written into the command as is.
     */
    protected int keyLocationSet = -1;
    protected int keyLocationIndex = -1;
    protected byte[] keyBlock = new byte[0];

    abstract byte[] buildKeyBlock();

    private final byte[] buildKeyBlockHeader() {
        // Header for newer services: a flag byte, the selected set and index, then the target
        // location, block length and block. The two locations come in the opposite order to the
        // TR-31 buildKeyBlock.
        ByteBuffer buf = ByteBuffer.allocate(11 + this.keyBlock.length);
        buf.put((byte) 0x00);
        buf.put(ByteCodec.shortToBytes(this.keySet));
        buf.put(ByteCodec.shortToBytes(this.keyIndex));
        buf.put(ByteCodec.shortToBytes(this.keyLocationSet));
        buf.put(ByteCodec.shortToBytes(this.keyLocationIndex));
        buf.put(ByteCodec.shortToBytes(this.keyBlock.length));
        buf.put(this.keyBlock);
        return buf.array();
    }

    /**
     * Set the index of key slot where you want save your key to.
     * @param keySet Index of key set you want to use.
     * @param keyIndex 	Index of key in the key set.
     */

    public final void setKeyLocation(int keySet, int keyIndex) {
        this.keyLocationSet = keySet;
        this.keyLocationIndex = keyIndex;
    }

    /**
     * Set the key block
     * @param keyBlock The key block
     */
    public final void setKeyBlock(byte[] keyBlock) {
        // The array is stored, not copied, so later changes by the caller reach the next writeKey.
        this.keyBlock = keyBlock;
    }

    /**
     * Write the key in this object to KMS
     * @throws CtKMS2Exception
     */
    public final void writeKey() throws CtKMS2Exception {
        // Services from version 2 take the header behind tag 17 or 18; older ones pass the
        // subclass block to the API instead.
        if (DeviceInfo.serviceVersion >= 2) {
            int cmdTag = 0;
            if (this.keyBlockType == 1) {
                cmdTag = 17;
            } else if (this.keyBlockType == 2) {
                cmdTag = 18;
            } else {
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }
            byte[] keyCmd = buildKeyBlockHeader();
            ByteBuffer buf = ByteBuffer.allocate(2 + keyCmd.length);
            buf.put(ByteCodec.shortToBytes(cmdTag));
            buf.put(keyCmd);
            super.sendCommand(buf.array());
        } else {
            int ret;
            if (this.keyBlockType == 1) {
                try {
                    ret = super.getKmsApi().writeTR31Key(buildKeyBlock());
                } catch (Exception e) {
                    CtKMS2Log.logError("CtKMS2InjectionKey", e.toString());
                    throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
                }
            } else if (this.keyBlockType == 2) {
                try {
                    ret = super.getKmsApi().writeTR34Key(buildKeyBlock());
                } catch (Exception e) {
                    CtKMS2Log.logError("CtKMS2InjectionKey", e.toString());
                    throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
                }
            } else {
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }
            // A nonzero status from the API is thrown as the error code.
            if (ret != 0){
                throw new CtKMS2Exception(ret);
            }
        }
    }
}
