package com.pelvitec.e.c.sync;

import com.pelvitec.wbxml.WbxmlWriter;

import java.io.IOException;

/**
 * Writes the client sync options. 
 */
public class SyncOptionsWriter {
    
    /**
     * Day filters selectable by index, ascending; index 0 is also the result for any out-of-range
     * filter.
     */
    private final static int TRUNCATION_DAYS[] = {0, 1, 3, 7, 14, 30, 90, 120};
    /**
     * Sizes in bytes, ascending; the index into this table is what the legacy protocol sends, so
     * order matters.
     */
    private final int TRUNCATION_SIZES[] = {0, 4*1024, 5*1024, 7*1024, 10*1024, 
            20*1024, 50*1024, 100*1024, 300000};
    
    private SyncProperties settings;
    private boolean legacyProtocol;
    
    public SyncOptionsWriter(SyncProperties settings, boolean legacyProtocol) {
        this.settings = settings;
        this.legacyProtocol = legacyProtocol;
    }
    
    public void writeOptions(WbxmlWriter w) throws IOException {
        w.switchPage(19);
        int windowSize = settings.getWindowSize();
        // Zero, negative or above 512 all fall back to 512.
        if (windowSize <= 0 || windowSize > 512) {
            windowSize = 512;
        }
        w.writeTag(21, windowSize);
        
        w.startTag(23);
        // The days filter is sent as an index into TRUNCATION_DAYS, not as a day count.
        w.writeTag(24, 
                findDaysIndex(settings.getFilteredDays()));
        int truncationSize = 300000;
        if (legacyProtocol) {
            // only the index into the fixed set of truncation sizes is sent
            w.writeTag(25, 
                String.valueOf(findTruncationIndex(settings.getTruncationSize() < 0
                        ? truncationSize : settings.getTruncationSize())));
        } else {
        	// A negative setting means no preference and becomes 300000; zero is passed through
        	// unchanged.
        	if (settings.getTruncationSize() < 0) {
        		truncationSize = 300000;
        	}
        	else {
        		truncationSize = settings.getTruncationSize();
        	}
            w.startTag(1093);
            w.writeTag(1094,
                    getBodyTypeCode());
            // The all-or-none flag is written only for a positive truncation size, so a size of 0
            // never carries it.
            if (settings.isAllOrNone() && truncationSize > 0) {
                w.writeTag(1096, "1");
            }
            w.writeTag(1095, truncationSize);
            w.endTag();
        }
        w.endTag();
    }
    
    private String getBodyTypeCode() {
        return (settings.isHtmlContent()) ? "2" : "1";
    }
    
    /**
     * Convenience method that returns the index of the smallest truncation size
     * at or above the indicated byte size, or the last index if none is.
     */
    private int findTruncationIndex(int size) {
        for (int i = 0; i < TRUNCATION_SIZES.length; ++i) {
            if (size <= TRUNCATION_SIZES[i]) {
                return i;
            }
        }
        
        return TRUNCATION_SIZES.length - 1;
    }
    
    /**
     * Convenience method that returns the index of a days filter that
     * represents a day size.
     */
    private int findDaysIndex(int days) {
        // Days of zero, negative, or 120 and above map to index 0.
        int index = 0;
        if (days > 0 && days < 120) {
            for (int i = 1; i < TRUNCATION_DAYS.length; i++) {
                if (days <= TRUNCATION_DAYS[i]) {
                    //try to match
                    if (days == TRUNCATION_DAYS[i]) {
                        index = i;
                    } else {
                        //choose the closest
                        if (days - TRUNCATION_DAYS[i - 1] >= TRUNCATION_DAYS[i] - days) {
                            index = i;
                        } else {
                            index = i - 1;
                        }
                    }
                    break;
                }
            }
        }
        return index;
    }
}
