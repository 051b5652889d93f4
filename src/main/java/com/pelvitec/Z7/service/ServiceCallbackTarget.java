/*
 * Receives session-keyed event bundles, reports whether it is active, and takes a completion
 * signal.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;

interface ServiceCallbackTarget {

    public void onEvent(String sessionKey, Bundle bundle);

    public boolean isActive();

    public void onComplete();
}
