/*
 * Accepts any file whose name ends in .log, regardless of whether it is a directory or exists.
 */
package com.pelvitec.Z7.service;

import java.io.File;
import java.io.FileFilter;

/**
* Filters the Z7 log files from the directory
*/
class LogFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        if (file.getName().endsWith(".log")) {
            return true;
        }
        return false;
    }
}
