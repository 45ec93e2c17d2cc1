/*
 * Implements the RSA side of AsymmetricKey: it sets the key type to 1, supplies the key-pair
 * parameters, and parses device replies into the modulus, exponent and public key. Each reply
 * field is a two-byte length followed by that many bytes. The getters call fetchPublicKeyInfo only
 * while publicKeyInfoFetched is false. They then copy the field into outputData and return the
 * field array itself. getCSR sends command 29 for the selected key set and index and stores the
 * returned request.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2RSAKey extends AsymmetricKey {

	/**
	 * Read only by getKeyPairParams. generateKeyPair(bits) changes it.
	 */
	private int keyBits = 2048;
	private byte[] publicKey = new byte[0]; //RSA公钥
	/**
	 * The default public exponent is 65537, in three big-endian bytes.
	 */
	private byte[] exponent = new byte[] { 0x01, 0x00, 0x01 }; //RSA公钥指数
	private byte[] modulus = new byte[0]; //RSA公钥模数
	private byte[] csr = new byte[0]; //RSA证书申请文件

	public static final int ATTR_RSA_PUBLICKEYENCRYPT = 0x100;
	public static final int ATTR_RSA_PRIVATEKEYENCRYPT = 0x200;

	public CtKMS2RSAKey(int keySet, int keyIndex) throws CtKMS2Exception {
		asymmetricKeyType = 1;
		super.selectKey(keySet, keyIndex);
	}

	public CtKMS2RSAKey() {
		asymmetricKeyType = 1;
	}
	
	@Override
	protected byte[] getCipherData() {
		return new byte[0];
	}

	@Override
	protected byte[] getKeyInfoData() {
		ByteBuffer tagData = ByteBuffer.allocate(2);
		// Always encodes 2048, whatever keyBits holds.
		tagData.put(ByteCodec.shortToBytes(2048));

		return tagData.array();
	}

	@Override
	protected byte[] getKeyPairParams() {
		// The layout is tag byte 4, then two-byte keyBits, then two-byte exponent length, then the
		// exponent. The default exponent gives 5 + 3 = 8 bytes.
		ByteBuffer tagData = ByteBuffer.allocate(5 + exponent.length);
		tagData.put((byte) 4);
		tagData.put(ByteCodec.shortToBytes(keyBits));
		tagData.put(ByteCodec.shortToBytes(exponent.length));
		tagData.put(exponent);

		return tagData.array();
	}

	@Override
	protected byte[] parseCipherResult(byte[] bytes) {
		int index = 0;

		// Only the first length-prefixed block is returned; any bytes after it are ignored.
		short len = ByteCodec.readShort(bytes, index);
		byte[] result = new byte[len];
		index += 2;
		System.arraycopy(bytes, index, result, 0, len);

		index += len;
		return result;
	}

	@Override
	protected byte[] parseKeyPairResult(byte[] bytes) {
		int index = 0;

		short len = ByteCodec.readShort(bytes, index);
		// The first block of the key-pair reply is kept as the modulus and also returned.
		modulus = new byte[len];
		index += 2;
		System.arraycopy(bytes, index, modulus, 0, len);

		index += len;

		return modulus;
	}

	@Override
	protected byte[] parsePublicKeyResult(byte[] bytes) {

		int index = 0;

		// The reply holds three length-prefixed blocks in order: public key, exponent, modulus.
		// Each one replaces its field.
		short len = ByteCodec.readShort(bytes, index);
		publicKey = new byte[len];
		index += 2;
		System.arraycopy(bytes, index, publicKey, 0, len);

		index += len;
		len = ByteCodec.readShort(bytes, index);

		exponent = new byte[len];
		index += 2;
		System.arraycopy(bytes, index, exponent, 0, len);

		index += len;
		len = ByteCodec.readShort(bytes, index);

		modulus = new byte[len];
		index += 2;
		System.arraycopy(bytes, index, modulus, 0, len);

		index += len;

		return modulus;
	}

	public final void setExponent(int exponent) {
		// Writes four big-endian bytes, so 65537 becomes 00 01 00 01, one byte longer than the
		// default form.
		this.exponent = new byte[] { (byte) (exponent >> 24), (byte) (exponent >> 16), (byte) (exponent >> 8),
				(byte) exponent };
	}

	public final void setExponent(byte[] exponent, int from, int inputLength) {
		this.exponent = Arrays.copyOfRange(exponent, from, from + inputLength);
	}

	public final void setBits(int bits) {
		this.keyBits = bits;
	}

	public final byte[] getExponent() throws CtKMS2Exception {

		if (!this.publicKeyInfoFetched)
			this.fetchPublicKeyInfo();

		// outputData gets a copy, but the caller gets the field array itself. Writing into the
		// returned array changes the stored exponent.
		this.outputData = Arrays.copyOfRange(exponent, 0, exponent.length);

		return this.exponent;
	}

	public final byte[] getModulus() throws CtKMS2Exception {

		if (!this.publicKeyInfoFetched)
			this.fetchPublicKeyInfo();

		this.outputData = Arrays.copyOfRange(modulus, 0, modulus.length);

		return this.modulus;
	}

	public final byte[] getPublicKey() throws CtKMS2Exception {

		if (!this.publicKeyInfoFetched)
			this.fetchPublicKeyInfo();

		this.outputData = Arrays.copyOfRange(publicKey, 0, publicKey.length);

		return this.publicKey;
	}

	public final byte[] getCSR() throws CtKMS2Exception {
		int index = 0;
		// Seven bytes: two-byte command 29, one type byte, two-byte key set and two-byte key id.
		ByteBuffer ctosData = ByteBuffer.allocate(7);
		ctosData.put(ByteCodec.shortToBytes(29)); 	//KMS_COMMAND 	2Bytes
		ctosData.put((byte)0x00);										//KMS Type      1Byte
		ctosData.put(ByteCodec.shortToBytes(this.keySet));		//KeySet Id     2Bytes
		ctosData.put(ByteCodec.shortToBytes(this.keyIndex));	//KeyId			2Bytes

		// 4096 is passed as the reply length for the CSR.
		byte[] result = super.sendCommand(ctosData.array(), 4096);

		// The reply is a two-byte length followed by the CSR bytes.
		short len = ByteCodec.readShort(result, index);
		csr = new byte[len];
		index += 2;
		System.arraycopy(result, index, csr, 0, len);

		index += len;
		this.outputData = Arrays.copyOfRange(csr, 0, csr.length);

		return this.csr;
	}

	public final byte[] generateKeyPair(int bits) throws CtKMS2Exception  {
		// keyBits is set first, so getKeyPairParams reports this length for this and later
		// key-pair requests.
		this.setBits(bits);
		return super.generateKeyPair();
	}
}
