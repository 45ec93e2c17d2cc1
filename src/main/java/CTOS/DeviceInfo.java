package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2API;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * Base of every class that talks to the KMS2 service: the terminal model, the service generation
 * and the command channel to the service.
 */
public abstract class DeviceInfo {

    /**
     * The terminal's model. The PIN pads branch on "Saturn", "KI1", "400TR", "1000TR" and
     * "Saturn1000KC".
     */
    public static String deviceName = android.os.Build.MODEL;

    /**
     * Below 2, system commands and key blocks go through the older named service calls.
     */
    public static int serviceVersion = 2;

    /**
     * Below 1, key info, and below 2, the DUKPT state, come from the older service calls.
     */
    public static int kmsApiVersion = 2;

    /**
     * Below 10, session ciphers are sent in the batch format; below 2, through the older service
     * calls.
     */
    public static int kmsVersion = 10;

    /**
     * The reply buffer of the last command as the service left it, also when the command failed,
     * so a batch's replies before its failing entry can still be read.
     */
    protected byte[] lastReply = new byte[0];

    /**
     * The app's current activity: the one that is not paused. Null when there is none.
     */
    protected static Activity getActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            for (Object record : ((Map<?, ?>) activitiesField.get(thread)).values()) {
                Field pausedField = record.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = record.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Exception e) {
            CtKMS2Log.logError("DeviceInfo", e.toString());
        }
        return null;
    }

    /**
     * ServiceManager is not public API, so it is reached by reflection. This returns null when the
     * lookup throws or no binder is registered, and the error is only logged.
     */
    protected static IKMS2API getKmsApi() {
        try {
            Class<?> classType = Class.forName("android.os.ServiceManager");

            Method method = classType.getMethod("getService", String.class);
            IBinder binder = (IBinder) method.invoke(null, "android.binder.kms2");
            if (binder != null) {
                return IKMS2API.a.a(binder);
            }
        } catch (Exception e) {
            CtKMS2Log.logError("DeviceInfo", e.toString());
        }
        CtKMS2Log.logError("DeviceInfo", "KMS2API is null");

        return null;
    }

    /**
     * Sends a command that has no reply data.
     */
    protected final byte[] sendCommand(byte[] cmd) throws CtKMS2Exception {
        return sendCommand(cmd, 0);
    }

    /**
     * Sends a command and returns the reply, which may take up to responseLength bytes. A nonzero
     * status from the service is thrown as its code.
     */
    protected final byte[] sendCommand(byte[] cmd, int responseLength) throws CtKMS2Exception {
        byte[] out = new byte[responseLength];
        lastReply = out;
        IKMS2API api = getKmsApi();
        if (api == null) {
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL);
        }
        int[] outLen = new int[1];
        int ret;
        try {
            ret = api.f(cmd, out, outLen);
        } catch (RemoteException e) {
            CtKMS2Log.logError("DeviceInfo", e.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2REMOTE_FAIL);
        }
        if (ret != CtKMS2Exception.OK) {
            throw new CtKMS2Exception(ret);
        }
        return Arrays.copyOf(out, outLen[0]);
    }
}
