package com.pelvitec.Z7.service;

import android.os.Bundle;

/**
 * Passes the service's mail and chat events on to a content provider of another app, while that
 * provider is installed.
 */
public interface SaveUriTask {

    public boolean isProviderAvailable();

    public void handleEvent(String action, Bundle extras);

    public void stop();
}
