/*
 * Extends the DUKPT key handling for AES by adding two bytes to the PIN data that the parent class
 * builds: the derived-key usage first, then the derived-key type. Both constructors set mode to
 * 0x04. The setters take effect on the next getPinData call. The defaults are usage 0 and type
 * 2TDEA.
 */
package CTOS;

import java.nio.ByteBuffer;

public class CtKMS2AESDukpt extends CtKMS2Dukpt{
    public static final int DerivedKeyType_2TDEA = 0;
    public static final int DerivedKeyType_3TDEA = 1;
    public static final int DerivedKeyType_AES128 = 2;
    public static final int DerivedKeyType_AES192 = 3;
    public static final int DerivedKeyType_AES256 = 4;
    public static final int DerivedKeyUsage_PINEncryption = 1;
    public static final int DerivedKeyUsage_MessageAuthenticationGeneration = 2;
    public static final int DerivedKeyUsage_MessageAuthenticationVerification = 3;
    public static final int DerivedKeyUsage_MessageAuthenticationBothWays = 4;
    public static final int DerivedKeyUsage_DataEncryptionEncrypt = 5;
    public static final int DerivedKeyUsage_DataEncryptionDecrypt = 6;
    public static final int DerivedKeyUsage_DataEncryptionBothWays = 7;
            
    /**
     * Usage 0 matches none of the usage constants above, so it is sent until a setter is called.
     */
    private int derivedKeyUsage = 0;
    private int derivedKeyType = DerivedKeyType_2TDEA;

    @Override
    protected byte[] getPinData() {
        byte[] bytePinData = super.getPinData();
        byte byteDerivedKeyType = ByteCodec.toUnsignedByte(derivedKeyType);
        byte byteDerivedkeyUsage = ByteCodec.toUnsignedByte(derivedKeyUsage);
        ByteBuffer paramBuf = ByteBuffer.allocate(bytePinData.length + 2);
        paramBuf.put(bytePinData);
        // Usage goes before type, the reverse of setDerivedKey's parameter order. Example: 8
        // parent bytes with PIN encryption and AES128 give 10 bytes ending 0x01, 0x02.
        paramBuf.put(byteDerivedkeyUsage);
        paramBuf.put(byteDerivedKeyType);
        return paramBuf.array();
    }
    
    public CtKMS2AESDukpt() {
        mode = 0x04;
    }

    public CtKMS2AESDukpt(final int keySet, final int keyIndex) throws CtKMS2Exception {
        // Mode is set before selectKey runs.
        mode = 0x04;
        super.selectKey(keySet, keyIndex);
    }
    
    public final void setDerivedKey(final int derivedKeyType, final int derivedKeyUsage){
        this.derivedKeyType = derivedKeyType;
        this.derivedKeyUsage = derivedKeyUsage;
    }
    
    public final void setDerivedKeyType(final int derivedKeyType){
        this.derivedKeyType = derivedKeyType;
    }
    
    public final void setDerivedKeyUsage(final int derivedKeyUsage){
        this.derivedKeyUsage = derivedKeyUsage;
    }
}
