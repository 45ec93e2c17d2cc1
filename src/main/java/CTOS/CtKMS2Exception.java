package CTOS;

/**
 * The type Ct kms 2 exception.
 */
public class CtKMS2Exception extends Exception {

	/**
     * The constant OK.
     */
    public static final int OK = 0x0000;/*No error*/
	/**
     * The constant INVALID_PARA.
     */
    public static final int INVALID_PARA = 0x2901;/*Input parameter is incorrect*/
	/**
     * The constant FAIL.
     */
    public static final int FAIL = 0x2902;/*Operation failed*/
	/**
     * The constant SYSTEM_ERROR.
     */
    public static final int SYSTEM_ERROR = 0x2903;/*System error*/
	/**
     * The constant NOT_OWNER.
     */
    public static final int NOT_OWNER = 0x2904;/*Operation not owner*/
	/**
     * The constant KEY_NOT_EXIST.
     */
    public static final int KEY_NOT_EXIST = 0x2905;/*Key not exist*/
	/**
     * The constant KEYTYPE_INCORRECT.
     */
    public static final int KEYTYPE_INCORRECT = 0x2906;/*Key type mismatch*/
	/**
     * The constant KEY_NOT_ALLOWED.
     */
    public static final int KEY_NOT_ALLOWED = 0x2907;/*Key is not allowed*/
	/**
     * The constant KEY_VERIFY_INCORRECT.
     */
    public static final int KEY_VERIFY_INCORRECT = 0x2908;/*Verify key is incorrect*/
	/**
     * The constant NOT_SUPPORTED.
     */
    public static final int NOT_SUPPORTED = 0x2909;/*Operation not supported*/

	/**
     * The constant INSUFFICIENT_BUFFER.
     */
    public static final int INSUFFICIENT_BUFFER = 0x290D;	/*The size of output buffer is too small to contain the response*/

	/**
     * The constant DUKPT_KEY_NOT_GENERATED.
     */
    public static final int DUKPT_KEY_NOT_GENERATED = 0x290E;	/*DUKPT Key is not generated*/

	/**
     * The constant GET_PIN_ABORT.
     */
    public static final int GET_PIN_ABORT = 0x290F;	/*Get pin via PED usage abort*/
	/**
     * The constant GET_PIN_TIMEOUT.
     */
    public static final int GET_PIN_TIMEOUT = 0x2910;	/*Get pin via PED usage time out*/
	/**
     * The constant GET_PIN_NULL_PIN.
     */
    public static final int GET_PIN_NULL_PIN = 0x2911;	/*Get pin with NULL PIN*/
	/**
     * The constant KEY_VALUE_NOT_UNIQUE.
     */
    public static final int KEY_VALUE_NOT_UNIQUE = 0x2913;/*Key is not unique*/
	/**
     * The constant KEY_TYPE_NOT_MATCH.
     */
    public static final int KEY_TYPE_NOT_MATCH = 0x2914;/*Key type not match*/
	/**
     * The constant DUKPT_KEY_EXPIRED.
     */
    public static final int DUKPT_KEY_EXPIRED = 0x2915;/*Current DUKPT is expired*/
	/**
     * The constant PURPOSE_NOT_UNIQUE.
     */
    public static final int PURPOSE_NOT_UNIQUE = 0x2916;/*Purpose is not unique*/
	/**
     * The constant PINPAD_WIDTH_HEIGHT_NULL.
     */
    public static final int PINPAD_WIDTH_HEIGHT_NULL = 0x2917;	/*width or height input for PINPAD can't be NULL*/

	/**
     * The constant MULTIPLECMD_ID_ERROR.
     */
    public static final int MULTIPLECMD_ID_ERROR = 0x291A;/*Multiple command id does not match*/
	/**
     * The constant MULTIPLECMD_CLASS_ERROR.
     */
    public static final int MULTIPLECMD_CLASS_ERROR = 0x291B;/*Multiple command class does not match*/
	/**
     * The constant MULTIPLECMD_CMD_FAIL.
     */
    public static final int MULTIPLECMD_CMD_FAIL = 0x291C;/*Multiple command returned a fail code*/

	/**
     * The constant JAVAKMS_INVALID.
     */
    public static final int JAVAKMS_INVALID = 0x29B0;
	/**
     * The constant GETIKMS2API_FAIL.
     */
    public static final int GETIKMS2API_FAIL = 0x29B1;
	/**
     * The constant GETIKMS2REMOTE_FAIL.
     */
    public static final int GETIKMS2REMOTE_FAIL = 0x29B2;
	/**
     * The constant JAR_ERROR.
     */
    public static final int JAR_ERROR = 0x29B3;

    private int errorCode = -1;
    private String msg = "";
    /**
     * Stays 0 unless the (int, int) constructor is used.
     */
    private int errorBlockId ;

	/**
     * Instantiates a new Ct kms 2 exception.
     *
     * @param nRet the n ret
     */
    public CtKMS2Exception(int nRet) {
		this.errorCode = nRet;
        // These four codes come from this library rather than the device, so the service is not
        // asked for a description.
        if (nRet == JAVAKMS_INVALID || nRet == GETIKMS2API_FAIL || nRet == GETIKMS2REMOTE_FAIL || nRet == JAR_ERROR) {
            this.msg = "kms jar is incorrect";
        }
        // This is true for every other code, because msg starts as an empty string.
        if (this.msg.equals("")) {
            // The fallback message is set first, so any failure in the block below leaves it in
            // place, including when no service is found.
            this.msg = "not supported GetLog function";
            try {
                byte[] buffer = new byte[2048];
                int[] szbuf = new int[1];
                DeviceInfo.getKmsApi().f(ByteCodec.shortToBytes(2), buffer, szbuf);
                // The reply is a 2-byte length followed by that many text bytes. A length above
                // 2046 overruns the 2048-byte buffer and leaves the fallback message.
                int len = ByteCodec.readShort(buffer, 0);
                // Decoded with the platform default charset.
                this.msg = new String(buffer, 2, len);
            } catch (Exception e) {
                CtKMS2Log.logError("CtKMS2Exception", e.toString());
            }
        }
        // Logs the code in decimal and upper-case hex; for example, KEY_NOT_EXIST prints as
        // [10501, 0x2905].
        CtKMS2Log.logError("CtKMS2Exception", "[" + nRet + ", 0x" + Integer.toHexString(nRet).toUpperCase() + "]: " + this.msg);
	}

	/**
     * Instantiates a new Ct kms 2 exception.
     *
     * @param nRet the n ret
     * @param info the info
     */
    public CtKMS2Exception(int nRet, String info){
		this.errorCode = nRet;
		// The caller's text is used as is, and the service is never queried.
		this.msg = info;
        CtKMS2Log.logError("CtKMS2Exception_", "[" + nRet + ", 0x" + Integer.toHexString(nRet).toUpperCase() + "]: " + this.msg);
	}

    /**
     * Instantiates a new Ct kms 2 exception.
     *
     * @param nRet          the n ret
     * @param errorblockid  the errorblockid
     */
    public CtKMS2Exception(int nRet, int errorblockid){
        this.errorCode = nRet;
        // This constructor neither logs nor sets a message, so getMessage returns an empty string.
        this.errorBlockId = errorblockid;
    }


	/**
     * Show status.
     *
     * @deprecated Use {@link #getErrorCode()} and {@link #getMessage()} instead.
     */
    @Deprecated
	public void showStatus(){
		// Logs fixed text whatever the status is.
		CtKMS2Log.logError("CtKMS2Exception", "KMS2 Exception Default");
	}
	
	/**
     * Get error code.
     *
     * @return the int
     */
    public int getErrorCode(){
		return this.errorCode;
	}

	/**
     * Get error code.
     *
     * @return the int
     * @deprecated Use {@link #getErrorCode()} instead
     */
    @Deprecated
	public int getError(){
		return this.getErrorCode();
	}

    /**
    * Get error block id.
    *
    * @return the int
    */
    public int getErrorBlockId(){
        return this.errorBlockId ;
        }

	/**
     * Gets error description.
     *
     * @return Error description.
     */
    @Override
	public String getMessage() {
		// Returns the message stored here instead of the one held by Throwable.
		return this.msg;
	}

	/**
     * Show error massage.
     *
     * @return Error description
     * @deprecated Use {@link #toString()} or {@link #getMessage()} instead.
     */
    @Deprecated
	public String log(){
		return this.getMessage();
	}

	@Override
	public String toString() {
		// Uses the fixed class-name prefix plus getMessage.
		return "CTOS.CtKMS2Exception: " + this.getMessage();
	}
}
