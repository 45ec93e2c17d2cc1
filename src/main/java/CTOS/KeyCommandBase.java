package CTOS;

import android.binder.aidl.IKMS2API;
import android.binder.aidl.IKMS2Callback;
import android.os.RemoteException;

/**
 * Base of the classes whose commands CtKMS2MultipleCMD batches. A putMultipleCMDintoBuff_ method
 * queues a request here, and processMultipleCmdResponse takes its reply.
 */
public abstract class KeyCommandBase extends DeviceInfo {

    /**
     * The queued batch request, starting with its 2-byte command code.
     */
    protected byte[] commandBuffer = new byte[0];

    /**
     * The number of reply bytes that the queued request may take.
     */
    protected int responseLength = 0;

    /**
     * The batch reply kept.
     */
    protected byte[] responseData = new byte[0];

    /**
     * Takes the batch reply of an entry.
     *
     * @param response the entry's reply
     * @param command  the entry's command code
     * @return 0 when the reply was taken, else an error code
     */
    protected abstract int processMultipleCmdResponse(byte[] response, int command);

    final byte[] getRequestData() {
        return commandBuffer;
    }

    final int getResponseLength() {
        return responseLength;
    }

    /**
     * Registers the callback that the service reports PIN entry to.
     */
    protected final void setBinderCallback(IKMS2Callback stub) throws CtKMS2Exception, RemoteException {
        IKMS2API api = getKmsApi();
        if (api == null) {
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL);
        }
        api.registerCallback(stub);
    }

    /**
     * Registers callback's binder; a failure is only logged.
     */
    protected final void setKmsCallback(CtKMS2Callback callback) {
        try {
            setBinderCallback(callback.getCallback2());
        } catch (Exception e) {
            CtKMS2Log.logError("KeyCommandBase", e.toString());
        }
    }
}
