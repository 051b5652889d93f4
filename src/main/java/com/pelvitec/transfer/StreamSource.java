/*
 * Names a readable source by path and holds the shared stream opened on it, together with the byte
 * position reached in that stream, which StreamChunk reads and updates.
 */
package com.pelvitec.transfer;

import android.net.Uri;

import com.pelvitec.Z7.app.Z7App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class StreamSource {

    private String path;
    /**
     * Bytes already consumed from the shared stream, as set through setOffset; starts at 0.
     */
    private int offset;
    private InputStream stream;

    public StreamSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public InputStream openStream() throws IOException {
        try {
            return (path != null) ?
                    (path.startsWith("file://") ?
                            new FileInputStream(new File(new URI(path))) :
                            (path.startsWith("content://") ?
                                    Z7App.getInstance().getContentResolver().openInputStream(Uri.parse(path)) :
                                    Z7App.getInstance().openFileInput(path)
                            )
                    ) :
                    null;
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage());
        }
    }
}
