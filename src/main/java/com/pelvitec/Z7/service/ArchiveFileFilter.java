/*
 * Accepts only existing files whose names start with the archive prefix and end in .zip, so
 * pruning sees only archives and never other zips.
 */
package com.pelvitec.Z7.service;

import java.io.File;
import java.io.FileFilter;

/**
* Filters the Z7 archive files from the directory
*/
class ArchiveFileFilter implements FileFilter {
    @Override
    public boolean accept(File file){
        if(!file.exists()){
            return false;
        }else{
            if(file.getName().startsWith("z7-android-logs-") && 
                    file.getName().endsWith(".zip")){
                return true;
            }else{
                return false;
            }
        }
    }
}
