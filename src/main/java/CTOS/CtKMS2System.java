/*
 * Issues system-level key store commands (library version, init, key checks, deletion, swapping, a
 * key check report) and keeps three PIN pad settings in a private JSON file. Most operations take
 * one of two paths by DeviceInfo.serviceVersion: below 2 an integer-returning call on getKmsApi(),
 * otherwise a tagged byte command through sendCommand. Each putMultipleCMDintoBuff_ method builds
 * the same bytes as its operation but only stores them in commandBuffer with a responseLength
 * instead of sending, and processMultipleCmdResponse takes the replies. The PIN settings are
 * cached in static strings that each getter refreshes from config.txt and each setter writes back.
 */
package CTOS;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;

/**
 *The CtKMS2System class provides system control.
 *
 */
public class CtKMS2System extends KeyCommandBase {
    /**
     * Each holds "true" or "false"; it starts at the default here and keeps the last value read or
     * set when config.txt lacks its key.
     */
    private static String pinSound = "true";
    private static String pinPadMoving = "false";
    private static String pinScrambling = "true";

    /**
     * Gets KMS2 Library Version
     *
     * @return The String of KMS2 Library Version
     * @throws CtKMS2Exception
     */
    public final String getKMS2LibVersion() throws CtKMS2Exception {
        // The reply starts with a two-byte length and the version text follows, so a length of 5
        // returns bytes 2 to 6, decoded with the platform charset.
        byte[] revlist=super.sendCommand(ByteCodec.shortToBytes(0), 128);
        return new String(revlist,2,ByteCodec.readShort(revlist,0));
    }

    /**
     * Stores the tag 0 command with 128, the same second argument getKMS2LibVersion passes to
     * sendCommand.
     */
    public final void putMultipleCMDintoBuff_getKMS2LibVersion(){
        commandBuffer = ByteCodec.shortToBytes(0);
        responseLength=128;
    }

    @Override
    protected int processMultipleCmdResponse(byte[] data, int cmdTag) {
        // Only cmdTag 0 is accepted, and its reply goes unparsed into responseData; any other tag
        // returns MULTIPLECMD_ID_ERROR rather than throwing.
        if (cmdTag == 0)
        {
            responseData = data;
            return 0;
        }
        else
            return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
    }

    /**
     * Reads config.txt from the app's private files line by line, joined with newlines, and parses
     * it as one JSON object. Any failure, such as a missing file or bad JSON, is only logged and
     * gives an empty object, so callers see absent keys rather than an exception.
     */
    private static final JSONObject readConfig() {
        JSONObject jsonObject = new JSONObject();
        try {
            FileInputStream fis = getActivity().openFileInput("config.txt");
            if (fis != null) {
                StringBuilder sb = new StringBuilder();
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String receiveString;
                while ((receiveString = bufferedReader.readLine()) != null) {
                    sb.append(receiveString).append("\n");
                }
                fis.close();
                jsonObject = new JSONObject(sb.toString());
            }
        } catch (Exception e) {
            CtKMS2Log.logDebug("CtKMS2System", e.toString());
        }
        return jsonObject;
    }

    /**
     * Replaces the whole file in private mode, so callers must pass the full object from
     * readConfig to keep other keys; any failure is logged and thrown as JAR_ERROR.
     */
    private static final void writeConfig(JSONObject jsonObject) throws CtKMS2Exception {
        try {
            FileOutputStream fos = getActivity().openFileOutput("config.txt", Context.MODE_PRIVATE);
            fos.write(jsonObject.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            CtKMS2Log.logDebug("CtKMS2System", e.toString());
            throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR, "setConfig is incorrect");
        }
    }


    /**
     * Initialize KMS2 library
     *
     * @throws CtKMS2Exception
     */
    public final void init() throws CtKMS2Exception {
        // Below version 2 the API's integer result is the status: 0 is success and any other value
        // is thrown as the error code, while an exception from getting or calling the API becomes
        // GETIKMS2API_FAIL. Otherwise tag 8 is sent alone and errors come from sendCommand.
        if (DeviceInfo.serviceVersion < 2) {
            int ret;
            try {
                ret = super.getKmsApi().init();
            } catch (Exception e) {
                CtKMS2Log.logError("CtKMS2System", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (ret != 0) {
                throw new CtKMS2Exception(ret);
            }
        }else super.sendCommand(ByteCodec.shortToBytes(8));
    }

    /**
     * Same tag 8 command as init, with a responseLength of 0 since no data is read back.
     */
    public final void putMultipleCMDintoBuff_init(){
        commandBuffer = ByteCodec.shortToBytes(8);
        responseLength=0;
    }

    /**
     * checkAll keys if any problem
     *
     * @throws CtKMS2Exception
     */
    public final void checkAllKey() throws CtKMS2Exception {
        // Same two-path pattern as init, with tag 9 on the command path.
        if (DeviceInfo.serviceVersion < 2) {
            int ret;
            try {
                ret = super.getKmsApi().checkAllKey();
            } catch (Exception e) {
                CtKMS2Log.logError("CtKMS2System", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (ret != 0) {
                throw new CtKMS2Exception(ret);
            }
        }else super.sendCommand(ByteCodec.shortToBytes(9));
    }

    public final void putMultipleCMDintoBuff_checkAllKey(){
        commandBuffer = ByteCodec.shortToBytes(9);
        responseLength=0;
    }

    /**
     * Tag 22 with 24578 as second argument; the result is the payload after the two-byte length,
     * so a length of 3 returns bytes 2 to 4.
     */
    public final byte[] getAllKeyResult() throws CtKMS2Exception{
        byte[] revlist=super.sendCommand(ByteCodec.shortToBytes(22), 24578);
        return Arrays.copyOfRange(revlist,2,2+ByteCodec.readShort(revlist,0));
    }

    /**
     * Deletes all keys
     *
     * @throws CtKMS2Exception
     */
    public final void deleteAllKey() throws CtKMS2Exception {
        // Same two-path pattern as init, with tag 11 on the command path.
        if (DeviceInfo.serviceVersion < 2) {
            int ret;
            try {
                ret = super.getKmsApi().deleteAllKey();
            } catch (Exception e) {
                CtKMS2Log.logError("CtKMS2System", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (ret != 0) {
                throw new CtKMS2Exception(ret);
            }
        }else super.sendCommand(ByteCodec.shortToBytes(11));
    }

    public final void putMultipleCMDintoBuff_deleteAllKey(){
        commandBuffer = ByteCodec.shortToBytes(11);
        responseLength=0;
    }

    /**
     * check If Key Exists
     *
     * @param keyset   Index of the key set
     * @param keyIndex Index of the key in the key set
     * @throws CtKMS2Exception
     */
    public final void checkKey(int keyset,int keyIndex) throws CtKMS2Exception {
        if(DeviceInfo.serviceVersion<2){
            int ret;
            try {
                ret = super.getKmsApi().checkKey(keyset, keyIndex);
            } catch (Exception e) {
                CtKMS2Log.logError("CtKMS2System", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (ret != 0) {
                throw new CtKMS2Exception(ret);
            }
        }else {
            // Six bytes: tag 10, then keyset and keyIndex as two bytes each.
            ByteBuffer buf = ByteBuffer.allocate(6);
            buf.put(ByteCodec.shortToBytes(10));
            buf.put(ByteCodec.shortToBytes(keyset));
            buf.put(ByteCodec.shortToBytes(keyIndex));
            super.sendCommand(buf.array());
        }
    }

    /**
     * Builds the same six bytes as the command path of checkKey.
     */
    public final void putMultipleCMDintoBuff_checkKey(int keyset,int keyIndex){
        ByteBuffer buf = ByteBuffer.allocate(6);
        buf.put(ByteCodec.shortToBytes(10));
        buf.put(ByteCodec.shortToBytes(keyset));
        buf.put(ByteCodec.shortToBytes(keyIndex));
        commandBuffer = buf.array();
        responseLength=0;
    }

    /**
     * delete KEY
     *
     * @param keyset   Index of the key set
     * @param keyIndex Index of the key in the key set
     * @throws CtKMS2Exception
     */
    public final void deleteKey(int keyset,int keyIndex) throws CtKMS2Exception {
        if(DeviceInfo.serviceVersion<2){
            int ret;
            try {
                ret = super.getKmsApi().deleteKey(keyset, keyIndex);
            } catch (Exception e) {
                CtKMS2Log.logError("CtKMS2System", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (ret != 0) {
                throw new CtKMS2Exception(ret);
            }
        }else {
            // Tag 12 followed by keyset and keyIndex, the same layout as checkKey.
            ByteBuffer buf = ByteBuffer.allocate(6);
            buf.put(ByteCodec.shortToBytes(12));
            buf.put(ByteCodec.shortToBytes(keyset));
            buf.put(ByteCodec.shortToBytes(keyIndex));
            super.sendCommand(buf.array());
        }
    }

    public final void putMultipleCMDintoBuff_deleteKey(int keyset,int keyIndex){
        ByteBuffer buf = ByteBuffer.allocate(6);
        buf.put(ByteCodec.shortToBytes(12));
        buf.put(ByteCodec.shortToBytes(keyset));
        buf.put(ByteCodec.shortToBytes(keyIndex));
        commandBuffer = buf.array();
        responseLength=0;
    }

    /**
     * swap key1 and key2 in kms2
     *
     * @param key1Keyset Index of the key set of key1
     * @param key1Index  Index of key1 in its key set
     * @param key2Keyset Index of the key set of key2
     * @param key2Index  Index of key2 in its key set
     * @throws CtKMS2Exception
     */
    public final void swapKey(int key1Keyset,int key1Index,int key2Keyset,int key2Index) throws CtKMS2Exception {
        if(DeviceInfo.serviceVersion<2){
            int ret;
            try {
                ret = super.getKmsApi().swapKey(key1Keyset, key1Index, key2Keyset, key2Index);
            } catch (Exception e) {
                CtKMS2Log.logError("CtKMS2System", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (ret != 0) {
                throw new CtKMS2Exception(ret);
            }
        }else {
            // Ten bytes: tag 14, then set and index of key1, then set and index of key2.
            ByteBuffer buf = ByteBuffer.allocate(10);
            buf.put(ByteCodec.shortToBytes(14));
            buf.put(ByteCodec.shortToBytes(key1Keyset));
            buf.put(ByteCodec.shortToBytes(key1Index));
            buf.put(ByteCodec.shortToBytes(key2Keyset));
            buf.put(ByteCodec.shortToBytes(key2Index));
            super.sendCommand(buf.array());
        }
    }

    public final void putMultipleCMDintoBuff_swapKey(int keyset1, int keyindex1,int keyset2, int keyindex2){
        ByteBuffer buf = ByteBuffer.allocate(10);
        buf.put(ByteCodec.shortToBytes(14));
        buf.put(ByteCodec.shortToBytes(keyset1));
        buf.put(ByteCodec.shortToBytes(keyindex1));
        buf.put(ByteCodec.shortToBytes(keyset2));
        buf.put(ByteCodec.shortToBytes(keyindex2));
        commandBuffer = buf.array();
        responseLength=0;
    }

    /**
     * Sets PIN Sound and saves it to the config file.
     * @param enablePINSound Enable PIN Sound
     * @throws CtKMS2Exception
     */
    public final void setPINSound(boolean enablePINSound ) throws CtKMS2Exception{
        CtKMS2Log.logDebug("CtKMS2System", "setPINSound: "+enablePINSound);
        // The cached value changes before the file is written, so it holds for this process even
        // if saving fails.
        pinSound = (enablePINSound?"true":"false");
        try {
            // Read, modify and write keeps the other settings in the file; writeConfig errors are
            // caught below and only logged, so the caller is not told that saving failed.
            JSONObject jsonObject = readConfig();
            jsonObject.put("PINSound",pinSound);
            writeConfig(jsonObject);
        }catch(Exception e) {
            CtKMS2Log.logDebug("CtKMS2System", e.toString());
        }
    }
    /**
     * Gets PIN Sound
     * @return The PIN Sound value
     */
    public static final String getPINSound() {
        try {
            JSONObject jsonObject = readConfig();
            // getString throws when the key is absent; that is caught, and the cached value is
            // returned unchanged.
            pinSound = jsonObject.getString("PINSound");
        }catch (Exception e){
            CtKMS2Log.logDebug("CtKMS2System", e.toString());
        }
        CtKMS2Log.logDebug("CtKMS2System", "getPINSound: "+pinSound);
        return pinSound;
    }
    /**
     * Sets PIN PAD Moving and saves it to the config file.
     * @param movePINPADmoving Move PINPAD
     * @throws CtKMS2Exception
     */
    public final void setPINPADMoving(boolean movePINPADmoving ) throws CtKMS2Exception {
        CtKMS2Log.logDebug("CtKMS2System", "setPINPADMoving: "+movePINPADmoving);
        // Same save sequence as setPINSound, under the PINPADMoving key.
        pinPadMoving = (movePINPADmoving?"true":"false");
        try {
            JSONObject jsonObject = readConfig();
            jsonObject.put("PINPADMoving",pinPadMoving);
            writeConfig(jsonObject);
        }catch(Exception e) {
            CtKMS2Log.logDebug("CtKMS2System", e.toString());
        }
    }
    /**
     * Gets PIN PAD Moving
     * @return   The PIN PAD Moving value
     */
    public static final String getPINPADMoving() {
        try {
            JSONObject jsonObject = readConfig();
            // A missing key falls back to the cached value, as in getPINSound.
            pinPadMoving = jsonObject.getString("PINPADMoving");
        }catch (Exception e){
            CtKMS2Log.logDebug("CtKMS2System", e.toString());
        }
        CtKMS2Log.logDebug("CtKMS2System", "getPINPADMoving: "+pinPadMoving);
        return pinPadMoving;
    }
    /**
     * Sets PIN Scrambling and saves it to the config file.
     * @param scramblePIN Scramble PIN
     * @throws CtKMS2Exception
     */
    public final void setPINScrambling(boolean scramblePIN ) throws CtKMS2Exception {
        CtKMS2Log.logDebug("CtKMS2System", "setPINScrambling: "+scramblePIN);
        // Same save sequence as setPINSound, under the PINScrambling key.
        pinScrambling = (scramblePIN?"true":"false");
        try {
            JSONObject jsonObject = readConfig();
            jsonObject.put("PINScrambling",pinScrambling);
            writeConfig(jsonObject);
        }catch(Exception e) {
            CtKMS2Log.logDebug("CtKMS2System", e.toString());
        }
    }
    /**
     * Gets PIN Scrambling
     * @return   The PIN Scrambling value
     */
    public static final String getPINScrambling() {
        try {
            JSONObject jsonObject = readConfig();
            // A missing key or unreadable file leaves the cached value, so the default "true" is
            // returned until a value has been set or read.
            pinScrambling = jsonObject.getString("PINScrambling");
        }catch (Exception e){
            CtKMS2Log.logDebug("CtKMS2System", e.toString());
        }
        CtKMS2Log.logDebug("CtKMS2System", "getPINScrambling: "+pinScrambling);
        return pinScrambling;
    }
}
