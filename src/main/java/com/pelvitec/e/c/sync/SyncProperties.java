/*
 * Mutable holder of mail sync options: body truncation size, window size, filtered day count, and
 * the HTML and all-or-none switches. Most setters return this for chaining. copy gives an
 * independent instance, so a caller can change one value for a single request, as FetchSyncTask
 * does with the truncation size.
 */
package com.pelvitec.e.c.sync;

public class SyncProperties {

    private int truncationSize;
    private int windowSize;
    private int filteredDays;
    private boolean htmlContent;
    private boolean allOrNone;

    public boolean isHtmlContent() {
        return htmlContent;
    }

    /**
     * Defaults are 14 filtered days, truncation size 300000 and window size 10; both booleans
     * start false.
     */
    public SyncProperties() {
        this(14, 300*1000, 10);
    }

    /**
     * The window size falls back to 10.
     */
    public SyncProperties(int filteredDays, int htmlTextSize) {
        this(filteredDays, htmlTextSize, 10);
    }

    public SyncProperties(int filteredDays, int htmlTextSize, int windowSize) {
        this.filteredDays = filteredDays;
        setTruncationSize(htmlTextSize);
        setWindowSize(windowSize);
    }

    public SyncProperties setHtmlContent(boolean isHtmlContent) {
        this.htmlContent = isHtmlContent;
        return this;
    }

    public SyncProperties setAllOrNone(boolean allOrNone) {
        this.allOrNone = allOrNone;
        return this;
    }

    public SyncProperties setTruncationSize(int htmlTextSize) {
        this.truncationSize = htmlTextSize;
        return this;
    }

    public SyncProperties setWindowSize(int syncWindowSize) {
        this.windowSize = syncWindowSize;
        return this;
    }

    public boolean isAllOrNone() {
        return allOrNone;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public int getFilteredDays() {
        return filteredDays;
    }

    /**
     * Unlike the other setters it returns nothing, so it cannot be chained.
     */
    public void setFilteredDays(int days) {
        this.filteredDays = days;
    }

    /**
     * Carries all five fields over; they are primitives, so later changes to the copy never reach
     * this instance.
     */
    public SyncProperties copy() {
        return new SyncProperties(filteredDays, truncationSize, windowSize).setHtmlContent(htmlContent).setAllOrNone(allOrNone);
    }

    public int getTruncationSize() {
        return truncationSize;
    }

    @Override
    public String toString() {
        return "SyncProperties [mAllOrNone=" + allOrNone + ", mFilteredDays=" + filteredDays + ", mIsHtmlContent="
                + htmlContent + ", mSyncWindowSize=" + windowSize + ", mTruncationSize=" + truncationSize + "]";
    }
}
