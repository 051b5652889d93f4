package com.pelvitec.Z7.app.email;

/**
 * Something that wants a callback sometimes
 */
 interface ActionCallback {
    void execute();
}
