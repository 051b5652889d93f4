/*
 * Callbacks fired when a SyncPackage starts and when it completes with a status.
 */
package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;

public interface SyncListener {
    public void onPackageStart(SyncPackage syncPackage); 
    public void onPackageComplete(SyncPackage syncPackage,
                                  ResultCode statusCode);     
}
