package CTOS;

/**
 * Big-endian byte codec for the fields of KMS2 commands and replies.
 */
final class ByteCodec {

    private ByteCodec() {
    }

    /**
     * The low 16 bits of value as 2 bytes, high byte first.
     */
    static byte[] shortToBytes(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    /**
     * value as 4 bytes, high byte first.
     */
    static byte[] intToBytes(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /**
     * The 2 bytes at offset as a signed short, high byte first.
     */
    static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    /**
     * The 4 bytes at offset as an int, high byte first.
     */
    static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * The low 8 bits of value, so 255 gives (byte) 0xFF.
     */
    static byte toUnsignedByte(int value) {
        return (byte) (value & 0xFF);
    }
}
