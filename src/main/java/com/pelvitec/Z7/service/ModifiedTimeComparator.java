package com.pelvitec.Z7.service;

import java.io.File;
import java.util.Comparator;

/**
 * Orders log archives newest first, so pruning keeps the most recent ones within the size limit.
 */
class ModifiedTimeComparator implements Comparator<File> {
    final LogFileHelper helper;

    ModifiedTimeComparator(LogFileHelper helper) {
        this.helper = helper;
    }

    @Override
    public int compare(File a, File b) {
        long diff = b.lastModified() - a.lastModified();
        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }
}
