package com.pelvitec.inactivity;

/**
 * Implemented by the handler to re-sort and reschedule when a callback's time changes.
 */
interface InactivityListener {

    /**
     * This method gets called when the trigger time of a callback changes.
     */
    void onTriggerChanged(InactivityCallback callback);
}
