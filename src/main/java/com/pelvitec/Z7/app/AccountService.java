package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.preferences.common.Z7RemoteService;

/**
 * Static access to the account service for the screens, over the bound Z7RemoteService that
 * Z7App holds.
 */
public class AccountService {

    private static AccountService instance;

    public static synchronized AccountService getInstance() {
        if (instance == null) {
            instance = new AccountService();
        }
        return instance;
    }

    /**
     * The bound service; calls on it fail while it is not connected.
     */
    public static Z7RemoteService getService() {
        return Z7App.getInstance().getServiceInterface();
    }

    /**
     * True once the application is bound to the service.
     */
    public static boolean isConnected() {
        return Z7App.getInstance().isServiceConnected();
    }

    /**
     * True once the bound service reports its engine running.
     */
    public static boolean isEngineInitialized() {
        return Z7App.getInstance().isLoggedIn();
    }

    /**
     * Registers the callback with the service for its status and bundle callbacks.
     */
    public static void addStatusListener(AppCallback listener) {
        Z7App.getInstance().registerCallback(listener);
    }

    public static void removeStatusListener(AppCallback listener) {
        Z7App app = Z7App.getInstance();
        app.addPrimaryListener(listener.handler, new UnregisterCallbackAction(app, listener));
    }

    /**
     * Runs the callback with the service, on the handler's thread, once the service is ready.
     */
    public static void sendRequest(Handler handler, RemoteResultCallback callback) {
        Z7App.getInstance().addPrimaryListener(handler, callback);
    }

    /**
     * Adds an account from the provisioning parameters; -1 when it was not added.
     */
    public long addAccount(Bundle params) throws RemoteException {
        return getService().executeCommand(params);
    }

    /**
     * Removes every account and its data.
     */
    public void wipeUserData() throws RemoteException {
        getService().resetAll();
    }
}
