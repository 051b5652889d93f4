package com.pelvitec.Z7.common.ping;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface to the Ping service remote interface.
 */
public interface PingAPI extends IInterface {

    /**
     * The transaction order in PingApiStub is sendPingWithExtra first, then unregisterPing.
     */
    public void sendPingWithExtra(String clientPackage, String category, String action, String label, String extra) throws RemoteException;

    public void unregisterPing(String clientPackage, String category, String action, String label) throws RemoteException;
}
