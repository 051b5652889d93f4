package com.pelvitec.Z7.service;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.Map;
import java.util.logging.Level;

/**
 * A runnable that clears the third party app data.
 */
class ClearAppDataTask implements Runnable {

    final ThirdPartAppManager manager;
    final String packageName;
    final Map settings;

    ClearAppDataTask(ThirdPartAppManager manager, String packageName, Map settings) {
        this.manager = manager;
        this.packageName = packageName;
        this.settings = settings;
    }

    @Override
    public void run() {
        manager.collectRemovedScopes(packageName, settings);

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "ANThirdPartAppManager", "clearThirdPartAppData OVER");
        }
    }
}
