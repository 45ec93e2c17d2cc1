package CTOS;

import java.nio.ByteBuffer;

/** The CtKMS2UserData class is used to access KMS2 internal reserved User Data area.
 * User can determine to use common area or each APP exclusive area.
 */
public class CtKMS2UserData extends DeviceInfo {

    /**
     * Layout is a 2-byte command 15, a 1-byte area flag, a 4-byte offset, a 2-byte length, then
     * the data; for example, 4 data bytes make a 13-byte command.
     */
    private byte[] buildWriteCommand(boolean common, int writeOffset,
                                     byte[] writeData) {
        ByteBuffer buf = ByteBuffer.allocate(9 + writeData.length);
        buf.put(ByteCodec.shortToBytes(15));
        if (common)
            buf.put((byte) 0x01);
        else
            buf.put((byte) 0x00); // common is false, it means privateData.
        buf.put(ByteCodec.intToBytes(writeOffset));
        buf.put(ByteCodec.shortToBytes(writeData.length));
        buf.put(writeData);

        return buf.array();
    }

    /**
     * Same header as the write command but with command 16 and no payload, so always 9 bytes.
     */
    private byte[] buildReadCommand(boolean common, int readOffset, int readLen) {
        ByteBuffer buf = ByteBuffer.allocate(9);
        buf.put(ByteCodec.shortToBytes(16));
        if (common)
            buf.put((byte) 0x01);
        else
            buf.put((byte) 0x00); // common is false, it means privateData.
        buf.put(ByteCodec.intToBytes(readOffset));
        buf.put(ByteCodec.shortToBytes(readLen));

        return buf.array();
    }

    /**
     * Write data to the internal user data area.
     * @param common True means common area, while False means APP exclusive area.
     * @param writeOffset The writing data go to the user data area from this offset.
     * @param writeData The data to be written.
     * @throws CtKMS2Exception
     */
    public final void write(boolean common, int writeOffset, byte[] writeData)
            throws CtKMS2Exception {
        super.sendCommand(buildWriteCommand(common, writeOffset, writeData));
    }

    /**
     * Read data from the internal user data area.
     * @param common True means common area, while False means APP exclusive area.
     * @param readOffset The reading data get from the user data area from this offset.
     * @param readLen The max length of the returning data.
     * @return The data read
     * @throws CtKMS2Exception
     */
    public final byte[] read(boolean common, int readOffset, int readLen)
            throws CtKMS2Exception {
        // A negative length is rejected as 10497 before anything is sent.
        if (readLen < 0)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        // readLen also sizes the expected response, so it caps how many bytes come back.
        return super.sendCommand(buildReadCommand(common, readOffset, readLen), readLen);
    }
}
