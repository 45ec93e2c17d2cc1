package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2Callback;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds the symmetric-key session types and their option constants. The PIN block type values do
 * not follow the format numbers (ISO-4 is 1, ISO-1 is 2, ISO-3 is 4), so pass the named constants
 * and never the format number itself.
 */
public class CtKMS2SymmetryKey {
	/** Encrypt by ENCRYPT KEY which encryption method is ECB (Electronic Code Book) */
	@Deprecated
	public final static byte DATA_ENCRYPT_METHOD_ECB = 0;

	/** Encrypt by ENCRYPT KEY which encryption method is CBC (Cipher Block Chaining) */
	@Deprecated
	public final static byte DATA_ENCRYPT_METHOD_CBC = 1;

	/** Cipher by DATA KEY which encryption method is ECB */
	public final static byte DATA_CIPHER_METHOD_ECB = 0;

	/** Cipher by DATA KEY which encryption method is CBC (need to set an ICV) */
	public final static byte DATA_CIPHER_METHOD_CBC = 1;

	/** Generate MAC by MAC KEY which MAC method is CBC */
	public final static byte MAC_METHOD_CBC = 0;

	/** Generate MAC by Extended MAC KEY which MAC method is X9.19 */
	public final static byte MAC_METHOD_X9_19 = 1;

	/** Generate MAC by Extended MAC KEY which MAC method is initial X9.19 */
	public final static byte MAC_METHOD_X9_19_START = 2;

	/** Generate MAC by Extended MAC KEY which MAC method is plus partial data in X9.19 */
	public final static byte MAC_METHOD_X9_19_UPDATE = 3;

	/** Generate MAC by Extended MAC KEY which MAC method is final X9.19 */
	public final static byte MAC_METHOD_X9_19_FINAL = 4;

	/** Generate MAC by MAC KEY which MAC method is CMAC */
	public final static byte MAC_METHOD_CMAC = 5;

	/** Decipher PIN field by PIN KEY which PIN block type is ANSI/ISO-0 */
	public final static byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_0 = 0;

	/** Decipher PIN field by PIN KEY which PIN block type is ANSI/ISO-1 */
	public final static byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_1 = 2;

	/** Decipher PIN field by PIN KEY which PIN block type is ANSI/ISO-3 */
	public final static byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_3 = 4;

	/** Decipher PIN field by PIN KEY which PIN block type is ANSI/ISO-4 */
	public final static byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_4 = 1;

	/** PIN field is ciphered by ECB to build the encrypted block */
	public final static byte PIN_CIPHER_METHOD_ECB = 0;

	/** PIN field is ciphered by CBC to build the encrypted block */
	public final static byte PIN_CIPHER_METHOD_CBC = 1;

	/**
	 * One lock shared by every instance. startVirtualPin() waits on it until the UI thread has
	 * added its layout.
	 */
	private static Object lock = new Object();

	/**
	 * The parent class of DATA key, MAC key and PIN key
	 */
	abstract class Session extends CtKMS2Key {
		/**
		 * Key type from 1 to 4. It chooses the command ID in every header builder, and any other
		 * value, including the default 0, makes them throw 10675. Mode 4 always skips the older
		 * KMS paths, and mode 3 adds a pad flag to the session command.
		 */
		protected int mode = 0;

		private byte cipherMethod = 0;
		/**
		 * An empty ICV is sent with ICV_Length 0.
		 */
		private byte[] icv = new byte[0];

		private byte pinBlockType = 0;
		private byte pinDigitMaxLength = 0;
		private byte pinDigitMinLength = 0;

		private byte nullPIN = 0;
		private int timeout = 0;
		private int firstKeyEntryTimeout = 0;

		protected int reserved = 0;
		protected boolean padFlag = false;

		protected abstract byte[] buildCipherCommand(byte cipherMethod, byte[] icv);
		protected abstract byte[] buildPinCommand(byte cipherMethod, byte pinBlockType, byte pinDigitMaxLength, byte pinDigitMinLength, byte nullPIN, int timeout, int firstKeyEntryTimeout, byte[] keyValues, int[][] keyRects);
		protected abstract byte[] parseCipherResult(byte[] bytes, int[] sizes);
		protected abstract byte[] buildMultipleCommand(byte operation, byte cipherMethod, byte[] icv);
		protected abstract byte[] unwrapResponse(byte[] bytes);

		protected abstract byte[] getPinData();
		protected abstract byte[] processResponse(byte[] bytes);
		protected abstract byte[] decodeResponse(byte[] data);

		/**
		 * Builds the session command. The 11 fixed bytes are four two-byte shorts, the cipher-mode
		 * byte and the two-byte ICV length. For example, 16 input bytes and an 8-byte ICV give 35
		 * bytes, and the buffer must be filled exactly.
		 */
		private byte[] buildSessionHeader(int keyType) throws CtKMS2Exception {
			ByteBuffer buffer = ByteBuffer.allocate(11 + inputData.length + icv.length);

			int commandID = 0;

			switch(keyType) {
				case 1:
					commandID = 24;
					break;
				case 2:
					commandID = 25;
					break;
				case 3:
					commandID = 26;
					break;
				case 4:
					commandID = 27;
					break;
				default:
					throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
			}

			/* Build Data Header */
			buffer.put(ByteCodec.shortToBytes(commandID));			// Command_ID
			// The header writes KeySet and Key Index as shorts, so both must fit in 16 bits.
			buffer.put(ByteCodec.shortToBytes(keySet));			// KeySet
			buffer.put(ByteCodec.shortToBytes(keyIndex));			// Key Index
			buffer.put(ByteCodec.shortToBytes(inputData.length));	// Input_Data_Length
			buffer.put(inputData);

			/* Build Cipher Mode */
			buffer.put(cipherMethod);					// Cipher Mode

			/* Build ICV */
			buffer.put(ByteCodec.shortToBytes(icv.length));		// ICV_Length
			buffer.put(icv);

			/* Get Result */
			return buffer.array();
		}

		/**
		 * Builds the virtual keypad command. The 20 fixed bytes are a 13-byte header and a 7-byte
		 * encryption block. The loop reads exactly 16 keys with 4 rectangle values each, so
		 * shorter arrays throw, and an empty keyRects throws at keyRects[0]. For 16 keys with 4
		 * values and 8 input bytes: 20 + 16 + 128 + 8 = 172 bytes.
		 */
		private byte[] buildCommandBlock(int keyType, byte[] keyValues, int [][] keyRects) throws CtKMS2Exception {
			ByteBuffer buffer = ByteBuffer.allocate(11 + keyValues.length + (keyRects.length * keyRects[0].length * 2) + 9 + inputData.length);

			int commandID = 0;
			switch (keyType) {
				case 1:
					commandID = 65283;
					break;
				case 2:
					commandID = 65284;
					break;
				case 3:
					commandID = 65285;
					break;
				case 4:
					commandID = 65286;
					break;
				default:
					throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
			}


			/* Build Data Header */
			buffer.put(ByteCodec.shortToBytes(commandID));
			buffer.put(pinDigitMaxLength);
			buffer.put(pinDigitMinLength);
			buffer.put(ByteCodec.intToBytes(timeout));
			buffer.put(ByteCodec.intToBytes(firstKeyEntryTimeout));
			buffer.put(nullPIN);

			/* Key values and their rectangles */
			for (int i = 0;i < 16;i++) {
				buffer.put(keyValues[i]);
				for (int j = 0;j < 4;j++) {
					buffer.put(ByteCodec.shortToBytes(keyRects[i][j]));
				}
			}

			/* Encryption Block */
			buffer.put(ByteCodec.shortToBytes(keySet));
			buffer.put(ByteCodec.shortToBytes(keyIndex));
			buffer.put(pinBlockType);
			buffer.put(ByteCodec.shortToBytes(inputData.length));
			buffer.put(inputData);

			/* Get Result */
			return buffer.array();
		}

		/**
		 * Builds the PED PIN header. The 20 fixed bytes are 2+1+1+4+4+1 for the header and 2+2+1+2
		 * for the encryption block, so 8 PAN bytes give 28 bytes.
		 */
		private byte[] buildPinHeader(int keyType) throws CtKMS2Exception {
			ByteBuffer buffer = ByteBuffer.allocate(20 + inputData.length);

			int commandID = 0;

			switch (keyType) {
				case 1:
					commandID = 65287;
					break;
				case 2:
					commandID = 65288;
					break;
				case 3:
					commandID = 65289;
					break;
				case 4:
					commandID = 65290;
					break;
				default:
					throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
			}
			/* Header */
			buffer.put(ByteCodec.shortToBytes(commandID));			// Command ID
			buffer.put(pinDigitMaxLength);				// PIN Digit Max Length
			buffer.put(pinDigitMinLength);				// PIN Digit Min Length
			buffer.put(ByteCodec.intToBytes(timeout));			// Timeout
			buffer.put(ByteCodec.intToBytes(firstKeyEntryTimeout)); // First Key Entry Timeout
			buffer.put(nullPIN);						// Null PIN

			/* PIN Encryption Block */
			buffer.put(ByteCodec.shortToBytes(keySet));			// Key Set
			buffer.put(ByteCodec.shortToBytes(keyIndex));			// Key Index
			buffer.put(pinBlockType);					// PIN Block Type

			// data field length
			buffer.put(ByteCodec.shortToBytes(inputData.length));

			// data field
			buffer.put(inputData);

			/* Get Result */
			return buffer.array();
		}


		/**
		 * To set the cipher method. This method is not valid for PIN key.
		 * @param cipherMethod Refer to {@link CtKMS2SymmetryKey}.DATA_CIPHER_METHOD_ECB/CBC
		 */
		public final void setCipherMethod(byte cipherMethod) {
			this.cipherMethod = cipherMethod;
		}


		/**
		 * To set the ICV value. This method is not valid for PIN key.
		 * @param icv    source buffer
		 * @param offset offset to begin
		 * @param length the number of ICV element
		 * @deprecated
		 */
		@Deprecated
		public final void setICV(byte[] icv, int offset, int length) {
			// Copies the range. If offset + length runs past the source, Arrays.copyOfRange pads
			// the copy with zeros.
			this.icv = Arrays.copyOfRange(icv, offset, offset + length);
		}

		/**
		 * To set the ICV value. This method is not valid for PIN key.
		 * @param icv array of ICV
		 */
		public final void setICV(byte[] icv) {
			// Keeps the caller's array without copying, so later changes to it show up in the next
			// command.
			this.icv = icv;
		}

		@Deprecated
		public final void setCallback(IKMS2Callback.Stub stub) {
			// Any exception from registering the binder callback is only printed, and the call
			// still returns normally.
			try {
				super.setBinderCallback(stub);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * To set the callback
		 */
		public final void setCallback(CtKMS2Callback stub) {
			super.setKmsCallback(stub);
		}

		/*********************  PAN Field  ***********************/
		/**
		 * To set the PAN field
		 * @param pan the PAN field
		 */
		public final void setPAN(byte[] pan) {
			// inputData is used by every builder and response size, so it must be set (not null)
			// before any action method runs.
			inputData = pan;
		}


		/************************  PIN Key Info  ***********************/
		/**
		 * To set PIN Key Info
		 * @param pin_BlockType      one of:
		 * <p> {@link CtKMS2SymmetryKey}.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0</p>
		 * <p> {@link CtKMS2SymmetryKey}.PIN_BLOCKTYPE_ANSI_X9_8_ISO_1</p>
		 * <p> {@link CtKMS2SymmetryKey}.PIN_BLOCKTYPE_ANSI_X9_8_ISO_3</p>
		 * <p> {@link CtKMS2SymmetryKey}.PIN_BLOCKTYPE_ANSI_X9_8_ISO_4</p>
		 * @param pin_DigitMaxLength maximum number of PIN digits
		 * @param pin_DigitMinLength minimum number of PIN digits
		 * @param reserved           not used
		 * @deprecated
		 */
		@Deprecated
		public final void setPinInfo(byte pin_BlockType, byte pin_DigitMaxLength, byte pin_DigitMinLength, byte reserved ) {
			// The reserved argument is not stored.
			this.pinBlockType = pin_BlockType;
			this.pinDigitMaxLength = pin_DigitMaxLength;
			this.pinDigitMinLength = pin_DigitMinLength;
		}

		/**
		 * To set PIN Key Info
		 * @param pin_BlockType      one of:
		 * <p> {@link CtKMS2SymmetryKey}.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0</p>
		 * <p> {@link CtKMS2SymmetryKey}.PIN_BLOCKTYPE_ANSI_X9_8_ISO_1</p>
		 * <p> {@link CtKMS2SymmetryKey}.PIN_BLOCKTYPE_ANSI_X9_8_ISO_3</p>
		 * <p> {@link CtKMS2SymmetryKey}.PIN_BLOCKTYPE_ANSI_X9_8_ISO_4</p>
		 * @param pin_DigitMaxLength maximum number of PIN digits
		 * @param pin_DigitMinLength minimum number of PIN digits
		 */
		public final void setPinInfo(byte pin_BlockType, byte pin_DigitMaxLength, byte pin_DigitMinLength) {
			this.pinBlockType = pin_BlockType;
			this.pinDigitMaxLength = pin_DigitMaxLength;
			this.pinDigitMinLength = pin_DigitMinLength;
		}

		/**
		 * To set PIN Control
		 * @param bypassPinOnNullEntry whether null PIN entries are allowed
		 * @param timeout              PIN entry timeout
		 * @param firstKeyEntryTimeout first key entry timeout
		 */
		public final void setPinControl(byte bypassPinOnNullEntry, int timeout ,int firstKeyEntryTimeout) {
			this.nullPIN =  bypassPinOnNullEntry;
			this.timeout =  timeout;
			this.firstKeyEntryTimeout = firstKeyEntryTimeout;
		}

		/*************** Action Methods *******************/

		private final byte[] executeCipher(byte operation) throws CtKMS2Exception {
			// KMS versions below 10 use the multiple-command format with the operation code (1
			// encrypt, 2 decrypt, 3 MAC) and expect 16 + input bytes back.
			if ( (DeviceInfo.kmsVersion < 10) && (mode != 4) ) {
				outputData = unwrapResponse(super.sendCommand(buildMultipleCommand(operation, cipherMethod, icv), 16 + inputData.length));
				return outputData;
			}

			// Build the header
			byte[] block = this.buildSessionHeader(mode);
			// Build the data field
			byte[] data_field = getPinData();

			ByteBuffer buffer;

			// Pack the field data
			if(mode != 3){
				// The extra byte holds the operation code.
				buffer = ByteBuffer.allocate(block.length + data_field.length + 1);

				buffer.put(block);				// Header
				buffer.put(data_field);		// Data Field

				buffer.put(operation);			// Operation
			} else {
				// Mode 3 also appends the 4-byte pad flag, 1 when padFlag is set and 0 otherwise.
				buffer = ByteBuffer.allocate(block.length + data_field.length + 1 + 4);

				buffer.put(block);				// Header
				buffer.put(data_field);		// Data Field

				buffer.put(operation);			// Operation
				buffer.put(padFlag?ByteCodec.intToBytes(1):ByteCodec.intToBytes(0));
			}

			// response size depends on the input length
			byte[] data_kmsapi;
			// The expected response is at least 32 bytes. For example, 8 input bytes expect 32,
			// while 24 input bytes expect 40.
			if (inputData.length > 16) {
				data_kmsapi = super.sendCommand(buffer.array(), (16 + inputData.length));
			} else {
				data_kmsapi = super.sendCommand(buffer.array(), 32);
			}

			// process Response
			outputData = processResponse(data_kmsapi);

			return outputData;
		}

		/**
		 * To cipher the data of the PAN once
		 * @return ciphered data
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] dataEncrypt() throws CtKMS2Exception {
			// KMS versions below 2 call the KMS API directly. Versions 2 to 9 take the
			// multiple-command path in executeCipher, and versions 10 and up use the session
			// header.
			if ( (DeviceInfo.kmsVersion < 2) && (mode != 4) ) {
				int[] sizeArray = new int[2];

				// build the raw data
				byte[] encryptCommand = buildCipherCommand(cipherMethod, icv);
				// The result buffer is sized as 20 + input bytes. The API fills sizeArray, and
				// parseCipherResult reads it.
				byte[] encryptResult  = new byte[20 + inputData.length];

				int kmsReturncode = CtKMS2Exception.JAR_ERROR;

				try {
					// A failure in the API call is reported as 10673. A non-zero return code is
					// thrown as it is.
					kmsReturncode = super.getKmsApi().encryptData(encryptCommand, encryptResult, sizeArray);
				} catch (Exception e) {
					CtKMS2Log.logError("CtKMS2SymmetryKey", e.toString());
					throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
				}

				/* Checking for Return Code */
				if (kmsReturncode != 0) {
					throw new CtKMS2Exception(kmsReturncode);
				}

				/* Parse the Result */
				outputData = parseCipherResult(encryptResult, sizeArray);
				return outputData;
			}
			return executeCipher((byte) 1);
		}

		/**
		 * To decipher the encrypted data of the PAN once
		 * @return decrypted data
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] dataDecrypt() throws CtKMS2Exception {
			if ( (DeviceInfo.kmsVersion < 2) && (mode != 4) ) {
				int[] sizeArray = new int[2];

				// build the raw data
				byte[] decryptCommand = buildCipherCommand(cipherMethod, icv);
				byte[] decryptResult  = new byte[20 + inputData.length];

				int kmsReturncode = CtKMS2Exception.JAR_ERROR;

				try {
					kmsReturncode = super.getKmsApi().decryptData(decryptCommand, decryptResult, sizeArray);
				} catch (Exception e) {
					CtKMS2Log.logError("CtKMS2SymmetryKey", e.toString());
					throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
				}

				/* Checking for Return Code */
				if (kmsReturncode != 0) {
					throw new CtKMS2Exception(kmsReturncode);
				}

				/* Parse the Result */
				outputData = parseCipherResult(decryptResult, sizeArray);
				return outputData;
			}
			return executeCipher((byte) 2);
		}

		/**
		 * To generate mac of the data of the PAN once
		 * @return mac data
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] generateMAC() throws CtKMS2Exception {
			if ( (DeviceInfo.kmsVersion < 2) && (mode != 4) ) {
				int[] sizeArray = new int[2];

				// build the raw data
				byte[] macCommand = buildCipherCommand(cipherMethod, icv);
				// The MAC result buffer has a fixed size of 36 bytes, whatever the input length.
				byte[] macResult  = new byte[36];

				int kmsReturncode = CtKMS2Exception.JAR_ERROR;

				try {
					kmsReturncode = super.getKmsApi().generateMac(macCommand, macResult, sizeArray);
				} catch (Exception e) {
					CtKMS2Log.logError("CtKMS2SymmetryKey", e.toString());
					throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
				}

				/* Checking for Return Code */
				if (kmsReturncode != 0) {
					throw new CtKMS2Exception(kmsReturncode);
				}

				/* Parse the Result */
				outputData = parseCipherResult(macResult, sizeArray);
				return outputData;
			}
			return executeCipher((byte) 3);
		}

		/**
		 * To get the PIN from keyboard (PED)
		 * <p>This API only is supported on Saturn1000KC</p>
		 * @return the PIN block
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[]  getPinFromKbd() throws CtKMS2Exception {
			// Only Saturn1000KC takes PIN from the hardware keyboard. startVirtualPin rejects this
			// same device.
			if(!DeviceInfo.deviceName.equals("Saturn1000KC")) {
				throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device does not support getPinFromKbd");
			}

			// Initial Parameter
			byte[] result = new byte[0];
			byte[] data_kmsapi = null;
			ByteBuffer buffer = null;

			// Build the header
			byte[] block = this.buildPinHeader(mode);
			// Build the data field
			byte[] data_field = getPinData();

			// Pack the field data
			buffer = ByteBuffer.allocate(block.length + data_field.length + 1 + 1);
			buffer.put(block);										// Header
			buffer.put(data_field);									// Data Field
			// The two-byte keyboard field fills the two extra bytes allocated above.
			buffer.put(ByteCodec.shortToBytes(0));	// Keyboard
			data_kmsapi = super.sendCommand(buffer.array(), 36);

			// process Response
			result = decodeResponse(data_kmsapi);

			// set result to outputData
			outputData = result;

			return outputData;
		}

		/**
		 * To get the PIN from virtual keypad (LCD)
		 * @param pin VirtualPINPad object
		 * @return the PIN block
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] startVirtualPin(CtKMS2VirtualPINPad pin) throws CtKMS2Exception {
			// Initial Parameter
			byte[] result = new byte[0];
			byte[] data_kmsapi = null;
			ByteBuffer buffer = null;

			if(DeviceInfo.deviceName.equals("Saturn1000KC")) {
				throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device does not support startVirtualPin");
			} else if(DeviceInfo.deviceName.equals("1000TR"))
			{
				// get Command Block
				byte[] block = this.buildCommandBlock(mode, pin.getKeyValues(), pin.getKeyRects());
				byte[] data_field = getPinData();

				// Pack the field data
				buffer = ByteBuffer.allocate(block.length + data_field.length + 2 + 2 + 2 + 2);
				byte[] kmsapi_return =  new byte[0];
				int Errno = 0;
				String Errstr = "";

				buffer.put(block);
				buffer.put(data_field);

				// Any setting other than the exact string "false" is sent as 1.
				buffer.put(ByteCodec.shortToBytes(CtKMS2System.getPINPADMoving().equals("false")?0:1));
				buffer.put(ByteCodec.shortToBytes(CtKMS2System.getPINScrambling().equals("false")?0:1));

				buffer.put(ByteCodec.shortToBytes(0));
				buffer.put(ByteCodec.shortToBytes(160));

				try {
					// The error is caught and rethrown with the same code and message.
					kmsapi_return = super.sendCommand(buffer.array(), 36);
				} catch (CtKMS2Exception e) {
					Errno = e.getErrorCode();
					Errstr = e.getMessage();
				}

				if(Errno != 0) {
					throw new CtKMS2Exception(Errno, Errstr);
				}

				// process Response
				result = decodeResponse(kmsapi_return);

				// set result to outputData
				outputData = result;

				return outputData;
			} else {
				// The keypad is shown before either command path runs. Both paths remove it before
				// checking the return code, so a failed entry still clears the screen.
				pin.lockScreenOrientation();

				if ( (DeviceInfo.kmsVersion < 10) && (mode != 4) ) {
					int kmsReturncode = CtKMS2Exception.JAR_ERROR;
					// This path passes three size slots to the API, while the cipher paths pass
					// two.
					int[] sizeArray = new int[3];

					// build the command block
					byte[] keypadInfo = buildPinCommand(cipherMethod, pinBlockType, pinDigitMaxLength, pinDigitMinLength, nullPIN,
							timeout, firstKeyEntryTimeout, pin.getKeyValues(), pin.getKeyRects());
					byte[] encPinBlock = new byte[36];

					try {
						// An API exception becomes 10673 instead of being thrown, so
						// removeAllViews below still runs.
						kmsReturncode = super.getKmsApi().getEncryptedPin(keypadInfo, encPinBlock, sizeArray);

					} catch (Exception e) {
						CtKMS2Log.logError("CtKMS2SymmetryKey", e.toString());
						kmsReturncode = CtKMS2Exception.GETIKMS2API_FAIL;
					}

					pin.removeAllViews();

					/* Checking for Return Code */
					if (kmsReturncode != 0) {
						throw new CtKMS2Exception(kmsReturncode);
					}

					// process Response
					result = parseCipherResult(encPinBlock, sizeArray);

					// set result to outputData
					outputData = result;
				} else {
					// get Command Block
					byte[] block = this.buildCommandBlock(mode, pin.getKeyValues(), pin.getKeyRects());
					byte[] data_field = getPinData();

					// Pack the field data
					buffer = ByteBuffer.allocate(block.length + data_field.length);
					byte[] kmsapi_return =  new byte[0];
					int Errno = 0;
					String Errstr = "";

					buffer.put(block);
					buffer.put(data_field);

					try {
						kmsapi_return = super.sendCommand(buffer.array(), 36);
					} catch (CtKMS2Exception e) {
						Errno = e.getErrorCode();
						Errstr = e.getMessage();
					}

					pin.removeAllViews();
					if(Errno != 0) {
						throw new CtKMS2Exception(Errno, Errstr);
					}

					//	 process Response
					result = decodeResponse(kmsapi_return);

					// set result to outputData
					outputData = result;
				}
			}

			return outputData;
		}

		/**
		 * To get the PIN from virtual keypad (LCD) by an activity and a relative layout.
		 * @param activity current activity can't be null
		 * @param relativeLayout the new(empty) relative layout for PIN that is in your activity
		 * @return the PIN block
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] startVirtualPin(Activity activity, RelativeLayout relativeLayout) throws CtKMS2Exception {
			return startVirtualPin(new CtKMS2VirtualPINPad(activity, relativeLayout));
		}

		/**
		 * @param activity current activity can't be null
		 * @param relativeLayout the id of a new(empty) relative layout for PIN that is in your activity
		 * @return the PIN block
		 * @throws CtKMS2Exception for error description
		 * @deprecated
		 */
		@Deprecated
		public final byte[] startVirtualPin(Activity activity, int relativeLayout) throws CtKMS2Exception {
			// The id must name a RelativeLayout in the activity.
			return startVirtualPin(new CtKMS2VirtualPINPad(activity, (RelativeLayout) (activity.findViewById(relativeLayout))));
		}

		/**
		 * To get the PIN from virtual keypad (LCD)
		 * @param relativeLayout the new(empty) relative layout for PIN that is in your activity
		 * @return the PIN block
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] startVirtualPin(RelativeLayout relativeLayout) throws CtKMS2Exception {
			return startVirtualPin(new CtKMS2VirtualPINPad(CtKMS2Key.getActivity(), relativeLayout));
		}

		/**
		 * To get the PIN from auto created virtual keypad (LCD)
		 * @return the PIN block
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] startVirtualPin() throws CtKMS2Exception {
			// Adds an empty layout to the content view on the UI thread and blocks until it has
			// been added. The added flag means a notify that comes before the wait is not lost,
			// and a wakeup with nothing added just waits again.
			final Activity activity = CtKMS2Key.getActivity();
			final ViewGroup rootView = activity.findViewById(android.R.id.content);
			final RelativeLayout layout = new RelativeLayout(activity);
			// set once the layout has been added, so a notify before the wait is not lost
			final boolean[] added = {false};

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						rootView.addView(layout);
						added[0] = true;
						try {
							lock.notify();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			synchronized (lock) {
				try {
					while (!added[0]) {
						lock.wait();
					}
				}catch (Exception e) {
					CtKMS2Log.logError("CtKMS2SymmetryKey", e.toString());
				}
			}
			return startVirtualPin(activity, layout);
		}

		/**
		 * To get the PIN from virtual keypad (LCD) through custom key image
		 * @param activity current activity can't be null
		 * @param pin CtKMS2CustomPINPadbyImage object
		 * @return the PIN block in ASCII
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] startVirtualPin(Activity activity, CtKMS2CustomPINPadbyImage pin) throws CtKMS2Exception {
			// All thirteen main keys need a positive width and height. Each function key passes if
			// its value is 83 or -1, or if it has a positive size. Anything else throws 10519.
			if (pin.VKBD_0.width>0 && pin.VKBD_0.height>0 &&
					pin.VKBD_1.width>0 && pin.VKBD_1.height>0 &&
					pin.VKBD_2.width>0 && pin.VKBD_2.height>0 &&
					pin.VKBD_3.width>0 && pin.VKBD_3.height>0 &&
					pin.VKBD_4.width>0 && pin.VKBD_4.height>0 &&
					pin.VKBD_5.width>0 && pin.VKBD_5.height>0 &&
					pin.VKBD_6.width>0 && pin.VKBD_6.height>0 &&
					pin.VKBD_7.width>0 && pin.VKBD_7.height>0 &&
					pin.VKBD_8.width>0 && pin.VKBD_8.height>0 &&
					pin.VKBD_9.width>0 && pin.VKBD_9.height>0 &&
					pin.VKBD_ENTER.width>0 && pin.VKBD_ENTER.height>0 &&
					pin.VKBD_CLEAR.width>0 && pin.VKBD_CLEAR.height>0 &&
					pin.VKBD_CANCEL.width>0 && pin.VKBD_CANCEL.height>0 &&
					(pin.VKBD_EX_FUNCTIONKEY1.value==CtKMS2VirtualPINPad.VKBD_SPACE ||
					pin.VKBD_EX_FUNCTIONKEY1.value==-1 ||
					(pin.VKBD_EX_FUNCTIONKEY1.width>0 && pin.VKBD_EX_FUNCTIONKEY1.height>0)) &&
					(pin.VKBD_EX_FUNCTIONKEY2.value==CtKMS2VirtualPINPad.VKBD_SPACE ||
					pin.VKBD_EX_FUNCTIONKEY2.value==-1 ||
					(pin.VKBD_EX_FUNCTIONKEY2.width>0 && pin.VKBD_EX_FUNCTIONKEY2.height>0)) &&
					(pin.VKBD_EX_FUNCTIONKEY3.value==CtKMS2VirtualPINPad.VKBD_SPACE ||
					pin.VKBD_EX_FUNCTIONKEY3.value==-1 ||
					(pin.VKBD_EX_FUNCTIONKEY3.width>0 && pin.VKBD_EX_FUNCTIONKEY3.height>0)))
			{
				return startVirtualPin(new CtKMS2VirtualPINPad(activity, pin));
			} else {
				throw new CtKMS2Exception(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL);
			}
		}

		/**
		 * To get the PIN from virtual keypad (LCD) through custom key image
		 * @param pin CtKMS2CustomPINPadbyImage object
		 * @return the PIN block in ASCII
		 * @throws CtKMS2Exception for error description
		 */
		public final byte[] startVirtualPin(CtKMS2CustomPINPadbyImage pin) throws CtKMS2Exception {
			return startVirtualPin(CtKMS2Key.getActivity(),pin);
		}

		public void putMultipleCMDintoBuff_MAC() {
			commandBuffer = buildMultipleCommand((byte)3, cipherMethod, icv);
			// The MAC response length is fixed at 32. Encrypt and decrypt expect 16 + input bytes.
			responseLength = 32;
		}

		public void putMultipleCMDintoBuff_dataEncrypt() {
			commandBuffer = buildMultipleCommand((byte)1, cipherMethod, icv);
			responseLength = (16 + inputData.length);
		}

		public void putMultipleCMDintoBuff_dataDecrypt() {
			commandBuffer = buildMultipleCommand((byte)2, cipherMethod, icv);
			responseLength = (16 + inputData.length);
		}

		@Override
		protected int processMultipleCmdResponse(byte[] input, int command) {
			// When the base parser returns 0, nothing is unwrapped. For other codes, only commands
			// 19 to 21 unwrap their data into outputData and multipleOutput. Any other command
			// gives 10522.
			int returnCode = super.processMultipleCmdResponse(input, command);

			if (returnCode == 0) {
				return 0;
			} else {
				switch(command) {
					case 19:
					case 20:
					case 21:
						outputData = unwrapResponse(input);
						responseData = outputData;
						break;
					default:
						return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
				}
			}
			return 0;
		}
	}
}
