/*
 * Injects a key block with keyBlockType 2, framing it with the header described on buildKeyBlock.
 * The keyed constructor sets the type before selecting the key. Both deprecated setters pass the
 * bytes to setKeyBlock, and the second one first copies a slice.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2CKBB extends InjectionKey {
    public CtKMS2CKBB() {
        keyBlockType = 2;
    }

    public CtKMS2CKBB(final int keyset, final int keyindex) throws CtKMS2Exception {
        keyBlockType = 2;
        super.selectKey(keyset, keyindex);
    }

    @Deprecated
    public void setCKBBKeyBlock(byte[] keyblock) {
        super.setKeyBlock(keyblock);
    }

    @Deprecated
    public void setCKBBKeyBlock(byte[] keyblock, final int keyBlockOffset, final int keyBlockLength) {
        // copyOfRange pads with zeros when offset plus length runs past the array, and throws when
        // the offset is out of range or the length is negative.
        super.setKeyBlock(Arrays.copyOfRange(keyblock, keyBlockOffset, keyBlockOffset + keyBlockLength));
    }

    /**
     * Writes an 11-byte header: zero, then location set, location index, set, index and block
     * length, 2 bytes each. The key block follows.
     */
    @Override
    protected byte[] buildKeyBlock() {
        // 11 is the zero byte plus five 2-byte fields. Example: a 16-byte block gives 27 bytes.
        ByteBuffer paramBuf = ByteBuffer.allocate(11 + keyBlock.length);
        paramBuf.put((byte)0);
        paramBuf.put(ByteCodec.shortToBytes(keyLocationSet));
        paramBuf.put(ByteCodec.shortToBytes(keyLocationIndex));
        paramBuf.put(ByteCodec.shortToBytes(keySet));
        paramBuf.put(ByteCodec.shortToBytes(keyIndex));
        paramBuf.put(ByteCodec.shortToBytes(keyBlock.length));
        paramBuf.put(keyBlock);
        return paramBuf.array();
    }
}
