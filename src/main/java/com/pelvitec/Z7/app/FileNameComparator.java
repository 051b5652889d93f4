/*
 * Orders files by name alone, ignoring case, so "b.txt" sorts after "A.txt". Parent paths play no
 * part, and non-File arguments throw ClassCastException.
 */
package com.pelvitec.Z7.app;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator {
    
    public int compare(final Object aObject1, final Object aObject2) {
        return compareNames((File) aObject1, (File) aObject2);
    }
    
    public int compareNames(final File file1, final File file2) {
        return file1.getName().compareToIgnoreCase(file2.getName());
    }
    
}
