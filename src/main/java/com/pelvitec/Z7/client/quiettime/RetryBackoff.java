package com.pelvitec.Z7.client.quiettime;

import com.pelvitec.Z7.common.util.ValueSource;

/**
 * A value source that implements exponential back-off
 * for repetitive actions.
 *
 */
public class RetryBackoff implements ValueSource {
    /**
     * Ceiling of the back-off: 1800000 ms is 30 minutes; once reached, every later call returns
     * this value.
     */
    private static final long MAX_DELAY = 1800000;
    private static final long STARTING_DELAY = 200;
    private static final long FIRST_STEP_DELAY = 60000;

    /**
     * Counts move only from 0 to 1 to 2 and stop there; after that only delayMillis changes.
     */
    private long delayMillis = STARTING_DELAY;
    private int attemptCount = 0;

    @Override
    public Long get() {
        // We just imagine that we will have a successful attempt here.
        if (attemptCount == 0) {
            delayMillis = STARTING_DELAY;
            incrementAttempts();
        } // If we are at max then don't adjust.
        else if (delayMillis >= MAX_DELAY) {
            delayMillis = MAX_DELAY;
        } // If we are at the first time then increase to the first step delay.
        else if (attemptCount == 1) { // Bigger jump if first time.
            delayMillis = FIRST_STEP_DELAY;
            incrementAttempts();
        } // Else increase exponentially.
        else {
            // From the second step on the delay doubles: 60000, 120000, 240000 ms and so on until
            // MAX_DELAY caps it.
            delayMillis = delayMillis * 2;
        }

        return delayMillis;
    }

    private synchronized void incrementAttempts() {
        attemptCount++;
    }

    /**
     * Only the counter is cleared; the next get() sets delayMillis back to STARTING_DELAY itself.
     */
    public synchronized void reset() {
        attemptCount = 0;
    }
}
