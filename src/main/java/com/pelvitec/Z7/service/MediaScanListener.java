/*
 * Asks the platform media scanner to index one file: the constructor connects right away, the
 * connected callback starts the scan, and the completion callback logs the result and disconnects.
 * The scanner connection is held so that both callbacks act on it.
 */
package com.pelvitec.Z7.service;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pelvitec.Z7.logging.Z7Logger;

import java.io.File;
import java.util.logging.Level;

class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {

    final ServiceAdapter adapter;
    private final MediaScannerConnection scanner;
    private final File file;

    public MediaScanListener(ServiceAdapter adapter, Context context, File file) {
        this.adapter = adapter;
        this.file = file;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {

        // A null file skips the scan, and the connection is released only in onScanCompleted.
        if (file != null) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ServiceAdapter",
                        "MediaScanner connected, starting to scan " + file.getAbsolutePath());
            }
            // With a null MIME type the scanner infers the type from the file extension.
            scanner.scanFile(file.getAbsolutePath(), null);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "MediaScanner completed : " + path + " : "
                    + uri);
        }

        scanner.disconnect();
    }

}
