/*
 * Stand-in for the terminal platform's PIN entry callback interface with blind mode. Only the
 * members that the library implements are here.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IKMS2Callback2 extends IKMS2Callback {

    void onGetBlindModeStatus(byte status) throws RemoteException;

    abstract class Stub extends Binder implements IKMS2Callback2 {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
