package com.pelvitec.Z7.client.quiettime;

/** Called when some assumptions from the Quiet Time Settings interface changed
 */
public interface QuietTimeListener {

    /**
     * Lets the listener know the quiet time settings changed.
     */
    void onChanged();
}
