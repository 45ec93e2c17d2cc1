package CTOS;

import android.util.Log;

/**
 * Debug log output, split into chunks of at most 4000 characters.
 */
public final class CtKMS2Log{

    /**
     * The constant debug.
     */
    public static boolean debug = true;

    /**
     * Log debug.
     *
     * @param tag  the tag
     * @param text the text
     * @return the int
     */
    protected final static int logDebug(String tag, String text){
        int k = 0;
        if(debug) {
            final int maxLength = 4000;
            if (text.length() <= maxLength) {
                k = Log.d(tag, text);
            }else{
                // A 9000-character text gives loop = 2 and chunks [0/2] 0-3999, [1/2] 4000-7999
                // and [2/2] 8000-8999.
                int loop = text.length() / maxLength;
                for(int w=0;w<=loop;w++){
                    int to = maxLength*(w+1);
                    if(to>=text.length()){
                        k = Log.d(tag, "["+w+"/"+loop+"] "+text.substring((maxLength*w)));
                    }else{
                        k = Log.d(tag, "["+w+"/"+loop+"] "+text.substring((maxLength*w), to));
                    }
                }
            }
        }
        // Returns the result of the last Log call, or 0 when debug is off.
        return k;
    }

    /**
     * Log error.
     *
     * @param tag  the tag
     * @param text the text
     * @return the int
     */
    protected final static int logError(String tag, String text){
        // Same chunking as logDebug, but at error level; every CtKMS2Exception constructor except
        // the (int, int) one goes through here.
        int k = 0;
        if(debug) {
            final int maxLength = 4000;
            if (text.length() <= maxLength) {
                k = Log.e(tag, text);
            }else{
                int loop = text.length() / maxLength;
                for(int w=0;w<=loop;w++){
                    int to = maxLength*(w+1);
                    if(to>=text.length()){
                        k = Log.e(tag, "["+w+"/"+loop+"] "+text.substring((maxLength*w)));
                    }else{
                        k = Log.e(tag, "["+w+"/"+loop+"] "+text.substring((maxLength*w), to));
                    }
                }
            }
        }
        return k;
    }
}
