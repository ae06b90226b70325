// Stand-in for the device's telephony framework: the AT command service's interface, in the shape of an AIDL one.
package com.motorola.android.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IAtCmdService {
    IBinder getSimCardService() throws RemoteException;

    void registerCallback(int type, AtCmdCallbackListener callback) throws RemoteException;

    void unRegisterCallback(AtCmdCallbackListener callback) throws RemoteException;

    abstract class Stub extends Binder implements IAtCmdService {
        public static IAtCmdService asInterface(IBinder binder) {
            return (IAtCmdService) binder;
        }
    }
}
