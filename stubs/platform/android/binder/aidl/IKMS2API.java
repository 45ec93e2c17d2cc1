/*
 * Stand-in for the terminal platform's KMS2 binder interface, which the terminal's firmware
 * provides. Only the members that the library calls are here; on a terminal the platform's own
 * interface is used instead.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKMS2API extends IInterface {

    /** Sends one command; the reply goes into out and its length into outLen[0]. */
    int f(byte[] cmd, byte[] out, int[] outLen) throws RemoteException;

    /** Older service: key info of a key. */
    int a(int keySet, int keyIndex, byte[] keyInfo) throws RemoteException;

    /** Older service: DUKPT state of a key. */
    int a(int keySet, int keyIndex, byte[] keyData, int[] type) throws RemoteException;

    int init() throws RemoteException;

    int checkAllKey() throws RemoteException;

    int deleteAllKey() throws RemoteException;

    int checkKey(int keySet, int keyIndex) throws RemoteException;

    int deleteKey(int keySet, int keyIndex) throws RemoteException;

    int swapKey(int keySet1, int keyIndex1, int keySet2, int keyIndex2) throws RemoteException;

    int writeTR31Key(byte[] keyBlock) throws RemoteException;

    int writeTR34Key(byte[] keyBlock) throws RemoteException;

    int encryptData(byte[] cmd, byte[] out, int[] outLen) throws RemoteException;

    int decryptData(byte[] cmd, byte[] out, int[] outLen) throws RemoteException;

    int generateMac(byte[] cmd, byte[] out, int[] outLen) throws RemoteException;

    int getEncryptedPin(byte[] cmd, byte[] out, int[] outLen) throws RemoteException;

    /** Registers the callback that PIN entry reports to. */
    void registerCallback(IKMS2Callback callback) throws RemoteException;

    /** The service side: a binder holding the interface locally. */
    abstract class a extends Binder implements IKMS2API {
        private static final String DESCRIPTOR = "android.binder.aidl.IKMS2API";

        public a() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface held by binder, or null when it holds none. */
        public static IKMS2API a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IKMS2API) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
