package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2MKSK extends CtKMS2SymmetryKey.Session{
	private byte[] symmetricKey = new byte[0]; //密碼安全模組操作資料

	public CtKMS2MKSK(int keySet, int keyIndex) throws CtKMS2Exception {
		// Session is an inner class and needs an enclosing instance
		new CtKMS2SymmetryKey().super();
		mode = 2;
		this.selectKey(keySet, keyIndex);
	}

	public CtKMS2MKSK() {
		new CtKMS2SymmetryKey().super();
		mode = 2;
	}

	@Override
	protected byte[] getPinData() {
		// Layout is a 2-byte length followed by the key bytes, so an empty key yields just the
		// 2-byte length.
		ByteBuffer tagData = ByteBuffer.allocate(2 + symmetricKey.length);
		tagData.put(ByteCodec.shortToBytes(symmetricKey.length));
		tagData.put(symmetricKey);

		return tagData.array();
	}

	@Override
	protected byte[] buildCipherCommand(byte cipherMethod, byte[] iv) {
		// Sizes match the fields written below: eleven fixed bytes plus the key, IV and input. A
		// 16-byte key, 8-byte IV and 32-byte input give 67 bytes.
		ByteBuffer ctosData = ByteBuffer.allocate(1 + 2 + 2 + 1 + 1 + 1 + symmetricKey.length + 1 + iv.length + 2 + inputData.length);
		ctosData.put((byte) 0);
		ctosData.put(ByteCodec.shortToBytes(this.keySet));		//KeySet Id									2Bytes
		ctosData.put(ByteCodec.shortToBytes(this.keyIndex));		//KeyId			 							2Bytes
		ctosData.put(cipherMethod);	//CipherMethod									1Byte
		ctosData.put((byte) 0);		//MKSK KeyIndex									1Bytes
		// Only the low 8 bits of the length fit in this byte, so a 300-byte key is announced as 44
		// while all 300 bytes follow.
		ctosData.put((byte) symmetricKey.length); //SymmetricKeyLen                     	1Byte
		ctosData.put(symmetricKey);												//SymmetricKey
		ctosData.put((byte) iv.length); //IVLen												1Bytes
		ctosData.put(iv);														//IV
		// The input length takes two bytes here, while the PIN command below gives it one.
		ctosData.put(ByteCodec.shortToBytes(inputData.length));			//InputLen	          					2Bytes
		ctosData.put(inputData);												//Input						  Variable
		return ctosData.array();
	}

	@Override
	protected byte[] processResponse(byte[] bytes) {
		int index = 0;
		byte[] out;
		// The length is read as a short, so a prefix of 0x8000 or more turns negative and the
		// array allocation throws.
		short outLen = ByteCodec.readShort(bytes, index);
		out = new byte[outLen];
		index += 2;
		System.arraycopy(bytes, index, out, 0, outLen);

		index += outLen;
		return out;
	}

	@Override
	protected byte[] decodeResponse(byte[] bytes) {
		int index = 0;
		byte[] outputData;
		byte[] tag;
		short outLen = ByteCodec.readShort(bytes, index);
		outputData = new byte[outLen];
		index += 2;
		System.arraycopy(bytes, index, outputData, 0, outLen);

		index += outLen;
		// A second length-prefixed block follows the output, and its first two bytes become
		// reserved. A tag shorter than two bytes cannot be decoded.
		short tagLen = ByteCodec.readShort(bytes, index);
		tag = new byte[tagLen];
		index += 2;
		System.arraycopy(bytes, index, tag, 0, tagLen);

		index += tagLen;
		this.reserved = ByteCodec.readShort(tag, 0);
		return outputData;
	}

	public final void setSK(byte sk[]){
		// Keeps the caller's array itself, so later changes to it alter the key that is sent. The
		// ranged overload below copies instead.
		this.symmetricKey = sk;
	}

    public final void setSK(byte sk[], int from, int skLength){
        this.symmetricKey = Arrays.copyOfRange(sk, from, from + skLength);
	}

	@Override
	protected byte[] buildPinCommand(byte cipherMethod, byte pinBlockType, byte pinDigitMaxLength, byte pinDigitMinLength, byte nullPIN, int timeout, int firstKeyEntryTimeout, byte[] keyValues, int[][] keyRects) {
		// The 21 bytes cover the fixed fields after the leading byte. The loop always writes 16
		// entries of one byte plus four shorts, so fewer key values or rects throw. An empty
		// keyRects fails on keyRects[0].
		ByteBuffer cmdData = ByteBuffer.allocate(1 + 21 + symmetricKey.length + inputData.length + keyValues.length + keyRects.length * keyRects[0].length *2);
		cmdData.put((byte) 5);
		cmdData.put(ByteCodec.shortToBytes(this.keySet));	        //KeySet Id				2Byte
		cmdData.put(ByteCodec.shortToBytes(this.keyIndex));	        //KeyId			 	    2Byte
		cmdData.put(cipherMethod);	//CipherMethod	    1Byte
		cmdData.put((byte) 0);	                                   //CipherTag					1Byte
		cmdData.put((byte) symmetricKey.length);  	  //SymmetricKeyLen						1Byte
		cmdData.put(symmetricKey);                                								    //SymmetricKey
		cmdData.put(pinBlockType);                                  //PinBlockType					1Byte
		cmdData.put(pinDigitMaxLength);								//PinDigitMaxLength						1Byte
		cmdData.put(pinDigitMinLength);								//PinDigitMinLength				    1Byte
		cmdData.put((byte) inputData.length); //InputLen                       1Byte
		cmdData.put(inputData);										//Input           Variable
		cmdData.put((byte) 0x20);								//PinLen                        1Byte
		cmdData.put(nullPIN);									//NullPIN						1Byte
		cmdData.put(ByteCodec.intToBytes(timeout));
		cmdData.put(ByteCodec.intToBytes(firstKeyEntryTimeout));
		// 16 entries: one PIN block byte followed by four 2-byte values
		for(int i=0; i < 16; i++){
			cmdData.put(keyValues[i]);
			for(int j=0; j < 4; j++){
				cmdData.put(ByteCodec.shortToBytes(keyRects[i][j]));
			}
		}

		return cmdData.array();
	}


	@Override
	protected byte[] parseCipherResult(byte[] bytes, int[] sizes) {
		int outLen = sizes[1];
		// Output starts at a fixed offset of 20 with length sizes[1]. With three sizes, reserved
		// is the last output byte.
		byte[] out = Arrays.copyOfRange(bytes, 20, 20 + outLen);
		if(sizes.length == 3)
            reserved = bytes[20 + outLen - 1];
		return out;
	}

	@Override
	protected byte[] buildMultipleCommand(byte operation, byte cipherMethod, byte[] icv) {
		// Thirteen fixed bytes: command 2, type 1, KeySet 2, KeyId 2, cipher method 1, ICV length 1, input
		// length 2, cipher tag 1, key length 1.
		ByteBuffer ctosData = ByteBuffer.allocate(13+ icv.length + inputData.length+symmetricKey.length);
		// Operation 1 selects command 20, operation 2 selects 21, and any other value selects 19.
		if(operation == 1)
			ctosData.put(ByteCodec.shortToBytes(20));	//KMS_COMMAND							2Bytes
		else if(operation == 2)
			ctosData.put(ByteCodec.shortToBytes(21));	//KMS_COMMAND							2Bytes
		else		
			ctosData.put(ByteCodec.shortToBytes(19));	//KMS_COMMAND							2Bytes			
		ctosData.put((byte) 0x00);									//KmsType				1Bytes
		ctosData.put(ByteCodec.shortToBytes(this.keySet));			//KeySet Id			        2Bytes
		ctosData.put(ByteCodec.shortToBytes(this.keyIndex));			//KeyId			 	        2Bytes			
		ctosData.put(cipherMethod);									//CipherMethod			1Byte
		ctosData.put((byte) icv.length); //ICVLen   1Byte
		ctosData.put(icv);								//ICV
		ctosData.put(ByteCodec.shortToBytes(inputData.length)); //InputLen	          2Bytes
		ctosData.put(inputData);									//Input				 Variable
		ctosData.put((byte) 0x00);									//cipher no tag
		ctosData.put((byte) symmetricKey.length);  	  //SymmetricKeyLen
		ctosData.put(symmetricKey);									//SymmetricKey

		return ctosData.array();
	}


	@Override
	protected byte[] unwrapResponse(byte[] bytes) {
        int idx = 0;
		byte[] result;
    	// The first byte gives the length of a block to skip, 0 to 255.
    	int len = bytes[idx++] & 0xFF;
    	idx += len;
    	len = ByteCodec.readShort(bytes, idx);
    	idx += 2;
    	// copyOfRange pads with zeros when the stated length runs past the end of the response.
    	result = Arrays.copyOfRange(bytes, idx, idx+len);
    	idx += len;
		
		return result;
	}
}
