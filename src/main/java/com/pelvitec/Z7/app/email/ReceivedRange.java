package com.pelvitec.Z7.app.email;

/** A range of time, for the 'received' index */
class ReceivedRange {
    /**
     * Holds one labelled time range and the first cursor position whose email falls in it.
     */
    final EmailListAdapter.EmailReceivedIndexer indexer;

    // The date range's label
    String label;

    // the start time of the range in milliseconds- this is the LOWER endOf the range.
    long startTime = -1;

    // the end time of the range in milliseconds
    long endTime = -1;

    // The position in the cursor where this time starts.
    int position = -1;

    ReceivedRange(EmailListAdapter.EmailReceivedIndexer indexer, String label, long startTime, long endTime) {
        this.indexer = indexer;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Does this range have a position assigned to it?
     * @return true if a position has been assigned, otherwise false
     */
    boolean hasPosition() { return position != -1; }

    /**
     * Check if this range is valid (has a position) and the given position is at or <em>after</em> the position it refers to.
     * @param pos The position to check
     * @return True if this is valid and the position *could* be in this range, else false.
     */
    public boolean isAtOrAfterPosition(int pos) { return hasPosition() && pos >= position; }

    /**
     * Does the given time fall within this range?
     * A bound of -1 leaves that side of the range open.
     * @param time the time to check (in millis)
     * @return true if it does, else false.
     */
    boolean isInRange(long time) {
        // Start is inclusive and end is exclusive. With start 1000 and end 2000, a time of 1000 is
        // in the range and 2000 is not.
        if (startTime != -1 && time < startTime) {
            return false;
        }
        // A bound of -1 leaves that side open, so a range of -1 to -1 accepts every time.
        if (endTime != -1 && time >= endTime) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return label;
    }
}
