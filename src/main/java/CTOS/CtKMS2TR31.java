package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

// TR31KeyBlock class that can inject TR-31 key block to KMS2.

/**
 * The CtKMS2TR31 class is used to inject TR-31 key block to KMS2.
 */

public class CtKMS2TR31 extends InjectionKey {
  /**
   * The TR31KeyBlock constructor.
   */
  public CtKMS2TR31() {
    // Type 1 selects the TR-31 path in writeKey: command 17 on newer services, writeTR31Key on
    // older ones.
    keyBlockType = 1;
  }

   /**
   * The TR31KeyBlock constructor.
   * @param keySet Index of key set you want to use.
   * @param keyIndex 	Index of key in the key set you want to use.
   */

  public CtKMS2TR31(int keySet, int keyIndex) throws CtKMS2Exception {
    this.keyBlockType = 1;
    super.selectKey(keySet, keyIndex);
  }

  /**
   * Set TR-31 KeyBlock (deprecated)
   * @param keyBlock  Array of byte that contain TR-31 KeyBlock
   */
  @Deprecated
  public void setTR31KeyBlock(byte[] keyBlock) {
    super.setKeyBlock(keyBlock);
  }

  /**
   * Set TR-31 KeyBlock (deprecated)
   * @param keyBlock 	Array of byte that contain TR-31 KeyBlock
   */
  @Deprecated
  public void setTR31KeyBlock(byte[] keyBlock, int offset, int keyBlockLen) {
    // Copies keyBlockLen bytes starting at offset; a range running past the end of keyBlock is
    // padded with zero bytes by copyOfRange.
    super.setKeyBlock(Arrays.copyOfRange(keyBlock, offset, offset+keyBlockLen));
  }

  @Override
  protected byte[] buildKeyBlock() {
    // Block for older services: a flag byte, the target location, then the selected key, each as
    // 2-byte set and index, then the block length and the block itself, 11 bytes plus the block.
    ByteBuffer buf = ByteBuffer.allocate(11+this.keyBlock.length);
    buf.put((byte)0x00);
    buf.put(ByteCodec.shortToBytes(this.keyLocationSet));
    buf.put(ByteCodec.shortToBytes(this.keyLocationIndex));
    buf.put(ByteCodec.shortToBytes(this.keySet));
    buf.put(ByteCodec.shortToBytes(this.keyIndex));
    buf.put(ByteCodec.shortToBytes(this.keyBlock.length));
    buf.put(this.keyBlock);
    return buf.array();
  }
}
