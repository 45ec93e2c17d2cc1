package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2CKBB extends InjectionKey {
    public CtKMS2CKBB() {
        keyType2 = 2;
    }

    public CtKMS2CKBB(final int keyset, final int keyindex) throws CtKMS2Exception {
        keyType2 = 2;
        super.selectKey(keyset, keyindex);
    }

    @Deprecated
    public void setCKBBKeyBlock(byte[] keyblock) {
        super.setKeyBlock(keyblock);
    }

    /**
     * Copies keyBlockLength bytes starting at keyBlockOffset. If the range runs past the array
     * end, Arrays.copyOfRange pads it with zeros.
     */
    @Deprecated
    public void setCKBBKeyBlock(byte[] keyblock, final int keyBlockOffset, final int keyBlockLength) {
        super.setKeyBlock(Arrays.copyOfRange(keyblock, keyBlockOffset, keyBlockOffset + keyBlockLength));
    }

    /**
     * Writes six header bytes: zero, location set, location index, set, index and block length.
     * The key block follows. The buffer has 11 header bytes of room, so its last five bytes stay
     * zero.
     */
    @Override
    protected byte[] buildKeyBlock() {
        ByteBuffer paramBuf = ByteBuffer.allocate(11 + keyBlock.length);
        paramBuf.put((byte)0);
        paramBuf.put(ByteCodec.toUnsignedByte(keyLocationSet));
        paramBuf.put(ByteCodec.toUnsignedByte(keyLocationIndex));
        paramBuf.put(ByteCodec.toUnsignedByte(keySet));
        paramBuf.put(ByteCodec.toUnsignedByte(keyIndex));
        paramBuf.put(ByteCodec.toUnsignedByte(keyBlock.length));
        paramBuf.put(keyBlock);
        byte[] bytekeyBlock = paramBuf.array();
        return bytekeyBlock;
    }
}
