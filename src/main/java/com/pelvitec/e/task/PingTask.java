/*
 * Sends a Ping request and parses the reply into a PingResult. When sendNewRequest is false and
 * folders is null, the command is sent with no body. Otherwise the body carries the heartbeat, the
 * folder list, or both. The HTTP timeout is the heartbeat plus five seconds, in milliseconds, in
 * both cases.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.CloseableEntity;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.wbxml.WbxmlWriter;
import com.pelvitec.ping.PingResponseParser;
import com.pelvitec.ping.PingResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * A task that sends the Ping command to the Exchange server and returns
 * a result.
 * 
 *
 */
public class PingTask extends ServiceTask {
    
    /**
     * In seconds; it also sets the timeout. For example, 480 gives (480 + 5) * 1000 = 485000 ms.
     */
    private int heartbeat;
    /**
     * When false, the heartbeat is not written into the body, but it still sets the timeout.
     */
    private boolean sendNewRequest;
    /**
     * When null, the folder list is left out. If sendNewRequest is also false, no body is sent at
     * all.
     */
    private Folder[] folders;
    
    /**
     * Leaves heartbeat at 0 and folders null, so execute sends a bodyless Ping with a 5000 ms
     * timeout.
     */
    public PingTask() {
    }
    
    public PingTask(int heartbeat, boolean newRequest) {
        this.heartbeat = heartbeat;
        this.sendNewRequest = newRequest;
    }
    
    public PingTask(Folder[] folders, int heartbeat, boolean newRequest) {
        this.folders = folders;
        this.heartbeat = heartbeat;
        this.sendNewRequest = newRequest;
    }
    
    @Override
	public Object execute() throws EasException {
        getLogger().debug("PING_TASK", "+++++++++++++ sending ping request");
        EasResponse response = null;
        if (!sendNewRequest && folders == null) {
            getLogger().debug("PING_TASK", "sending cached request");
            // Uses the overload without a payload, which passes a null body.
            response = sendRequestWithTimeout("Ping", (heartbeat + 5) * 1000);
        } else {
            WbxmlWriter w = new  WbxmlWriter();
            try {
                w.startTag(837);
                
                if (sendNewRequest) {
                	w.writeTag(840, 
                		Integer.toString(heartbeat)); 
                }
                if (folders != null) {
                    w.startTag(841);
                    // Each folder becomes one nested element that holds its server id as text and
                    // its type name.
                    for (Folder f : folders) {
                        w.startTag(842)
                            .writeTag(843, 
                            		"" + f.getServerId())
                            .writeTag(844, f.getTypeName())
                         .endTag();
                    }
                    w.endTag();
                }
                // Closes the outer element that was opened before the optional parts.
                w.endTag();
                w.endDocument();
            }
            catch(IOException e)
            {
                throw new EasException(11, e);
            }
    
            response = sendRequestWithTimeout("Ping", w.toBytes(), 
                (heartbeat + 5) * 1000);
        }
        
        getLogger().debug("PING_TASK", 
                "+++++++++++++ ping response received");
        try {
            checkStatus(response.getStatus());
            InputStream entityContent = (InputStream) response.getEntity()
                    .getContent();
            // A missing stream is reported as code 18, so the parser never sees null.
            if (entityContent == null)
                throw new EasException(18, 
                        "Response InputStream is null");
    
            PingResponseParser parser = new PingResponseParser();
            try {
                PingResult pingResult = parser.parseResponse(entityContent);
                return pingResult;
            }
            catch(IOException e)
            {
                throw new EasException(10, e);
            }
        } finally {
            // The entity is closed whether parsing succeeds or throws.
            CloseableEntity entity = response.getEntity();
            if (entity != null)
                entity.close();
        }
    }
}
