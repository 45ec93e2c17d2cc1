/*
 * Stand-in for the terminal platform's PIN entry callback interface. Only the members that the
 * library implements are here.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKMS2Callback extends IInterface {

    /** Nonzero cancels the PIN entry. */
    int testCancel() throws RemoteException;

    /** Called per digit entered, with the count of digits so far. */
    void onGetDigit(byte digit) throws RemoteException;

    void onGetFunctionKey(byte functionKey) throws RemoteException;

    abstract class Stub extends Binder implements IKMS2Callback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
