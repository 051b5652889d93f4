package com.pelvitec.Z7.a.toggle;

import android.content.Context;
import android.os.Handler;

import com.pelvitec.Z7.service2.ServiceHolder;
import com.pelvitec.Z7.service2.ServiceReadyCallback;

/**
 * Implements the ToggleCallback interface by forwarding the calls to the
 * remote service once it is bound.
 */
public class ToggleSenderImpl implements ToggleCallback {

    /**
     * Package-visible so the remote callbacks can read the account id.
     */
    final int accountId;

    private final Handler handler;

    private final ServiceHolder service;

    /**
     * Creates a new toggle sender object.
     * 
     * @param accountId
     *            The account we are enabling/disabling or refreshing.
     * @param context
     *            The application context.
     * @param handler
     *            Handler to use for async methods.
     * @param service
     *            Account server for accessing remote APIs.
     */
    public ToggleSenderImpl(int accountId, Context context, Handler handler, ServiceHolder service) {
        this.accountId = accountId;
        this.handler = handler;
        this.service = service;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The call is posted to the remote service once it is bound.
     * </p>
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Both calls are queued through the holder rather than made directly, so they may run
        // later than this method returns, and on the handler's thread.
        service.sendWhenBound(handler, new ServiceReadyCallback(service, new SetEnabledCallback(
                this, enabled)));
    }

    /**
     * {@inheritDoc}
     * <p>
     * The call is posted to the remote service once it is bound.
     * </p>
     */
    @Override
    public void refresh() {
        service.sendWhenBound(handler, new ServiceReadyCallback(service, new RefreshCallback(this)));
    }
}
