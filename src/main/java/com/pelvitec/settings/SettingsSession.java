/*
 * Serves one content id. stage collects values into a pending AccountServiceMessage, and commit
 * hands it to the manager. getValue asks the manager before falling back to the registered
 * handlers, while write pushes a value straight to the handlers. Handlers are consulted newest
 * first, and the first one whose result is not NONE ends the search. setManager must be called
 * before getValue or before committing staged values.
 */
package com.pelvitec.settings;

import java.util.ArrayList;
import java.util.List;
import com.pelvitec.collection.ResultCode;

class SettingsSession implements SettingsOperations {

    protected SettingsHandler                            manager;
    protected AccountServiceMessage                        pending;
    protected short                                        contentId;
    protected List                                        handlers;

    protected SettingsSession(short contentId) {
        this.contentId = contentId;
        this.handlers = new ArrayList();
    }

    public void setManager(SettingsHandler manager) {
        this.manager = manager;
    }

    /* SettingsOperations interface ******************************************/

    @Override
    public ResultCode stage(int context, int propertyId, Object value, boolean confidential) {

        // The pending message is created lazily and collects every staged value until commit.
        if(pending == null) {
            pending = new AccountServiceMessage();
        }

        Setting id = new Setting(contentId, context, propertyId);
        // Confidential staged values carry flag 1.
        short flags = confidential ? (short) 1 : 0;

        pending.putValue(id, value, flags);

        return ResultCode.OK;
    }

    @Override
    public ResultCode commit() {
        ResultCode result;

        if(pending == null) {
            result = ResultCode.NONE;
        }
        else {
            // pending is dropped after being handed over, whatever the result, so the next stage
            // starts a new message.
            result = manager.sendOrQueue(pending);

            pending = null;
        }

        return result;
    }

    @Override
    public Object getValue(int context, int propertyId, boolean confidential) {
        Setting id = new Setting(contentId, context, propertyId);
        short[] flags = new short[] {0};
        Object property = manager.findPropertyValue(id, flags);

        // Only a null from the manager falls back to the handlers; the flags array is not read
        // afterwards.
        return property == null ? readValue(context, propertyId) : property;
    }

    /**
     * Asks the handlers, last added first, for the value of a property until
     * one of them answers.
     */
    public Object readValue(int context, int propertyId) {
        Setting id = new Setting(contentId, context, propertyId);
        ResultCode result = ResultCode.NONE;
        Object[] value = new Object[] {null};
        short[] flags = new short[] {0};

        for(int i = handlers.size(); --i >= 0 && result.equals(ResultCode.NONE);) {
            SettingsHandler2 handler = (SettingsHandler2)handlers.get(i);
            result = handler.getFlagged(id, value, flags);
        }

        // Stays null when no handler answers.
        return value[0];
    }

    @Override
    public ResultCode write(int context, int propertyId, Object value, boolean confidential) {
        Setting id = new Setting(contentId, context, propertyId);
        ResultCode result = ResultCode.NONE;

        for(int i = handlers.size(); --i >= 0 && result.equals(ResultCode.NONE);) {
            SettingsHandler2 handler = (SettingsHandler2)handlers.get(i);
            short flags = 0;

            if (confidential) {
                // Confidential written values carry flag 0x40.
                flags |= 0x40;
            }

            result = handler.setFlagged(id, value, flags);

            // A handler is committed only after it accepts with OK; any other non-NONE result ends
            // the loop without a commit.
            if (result.equals(ResultCode.OK)) {
                handler.commit();
            }
        }

        return result;
    }

    @Override
    public void addHandler(SettingsHandler2 handler) {
        handlers.add(handler);
    }
}
