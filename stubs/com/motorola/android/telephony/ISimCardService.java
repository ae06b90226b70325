// Stand-in for the device's telephony framework: the SIM card service's interface, in the shape of an AIDL one.
package com.motorola.android.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface ISimCardService {
    void retrieveSimAppIds() throws RemoteException;

    void openSimSession(String appId) throws RemoteException;

    void gsmAuthentication(byte[] rand) throws RemoteException;

    void akaAuthentication(byte[] rand, byte[] autn) throws RemoteException;

    abstract class Stub extends Binder implements ISimCardService {
        public static ISimCardService asInterface(IBinder binder) {
            return (ISimCardService) binder;
        }
    }
}
