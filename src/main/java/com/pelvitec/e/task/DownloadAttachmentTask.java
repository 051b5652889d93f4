/*
 * Downloads one attachment through a GetAttachment mail request, with the attachment name appended
 * to the command. The body is streamed into the destination file in 16384-byte reads. Progress
 * goes to an optional ProgressCallback as a percentage plus the total length. Read and write
 * errors become an EasException with code 26, and the response entity is closed in every case. The
 * task itself returns null.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.CloseableEntity;
import com.pelvitec.eas.http.EasResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A task that loads an attachment from the Exchange server and stores it into a file.
 *
 */
public class DownloadAttachmentTask extends ServiceTask {
	
	private String attachmentName;
	private File destination;
	private ProgressCallback progressCallback;
	
	public DownloadAttachmentTask() {}
	
	public DownloadAttachmentTask(String attachmentName, File destination, 
			ProgressCallback progressCallback) {
		this.attachmentName = attachmentName;
		this.destination = destination;
		this.progressCallback = progressCallback;
	}
	
	@Override
	public Object execute() throws EasException
	{
		// The name is appended to the command string as it stands, and no body is sent.
		EasResponse response = sendMailRequest("GetAttachment&AttachmentName="+attachmentName, null);
		try {
            checkStatus(response.getStatus());
            CloseableEntity entity = response.getEntity();
            InputStream content = (InputStream) entity.getContent();
            int totalRead = 0;
            int contentLength = 0;
            
            // A length of zero writes no file at all. A negative length is still downloaded, but
            // the only progress it reports is 100 at end of stream.
            contentLength = (int)entity.getLength();
            
            if (contentLength != 0) {
                FileOutputStream fos = new FileOutputStream(destination);
                // The 0 percent report is made only when the length is positive.
                if ((contentLength > 0) && (progressCallback != null))
                    progressCallback.onProgress(0, contentLength);
                
                try {
                    byte[] buffer = new byte[16384];
                    int bytesRead;                    
                    logDebug("Attachment content-length: " + contentLength);
                    while (true) {
                        // A negative count means end of stream, which reports 100 percent and ends
                        // the loop.
                        bytesRead = content.read(buffer, 0, 16384);
                        if (bytesRead < 0)
                        {
                            if (progressCallback != null)
                                progressCallback.onProgress(100, contentLength);
                            logDebug("Attachment load reached EOF, totalRead: " + totalRead); 
                        	break;
                        }
                        totalRead += bytesRead;
                        fos.write(buffer, 0, bytesRead);                    
                        if ((contentLength > 0))
                        {                            
                            // If more bytes arrive than the declared length, the chunk is already
                            // written; 100 percent is reported and reading stops.
                            if (totalRead > contentLength) {
                                if (progressCallback != null)
                                    progressCallback.onProgress(100, contentLength);
                                logDebug("totalRead is greater than attachment length?");
                                break;
                            }
                            else
                            {
                                if (progressCallback != null)
                                {
                                    // Calculate the percentage
                                    int slice = totalRead * 100 / contentLength;
                                    progressCallback.onProgress(slice, contentLength);
                                }
                            }
                        }
                    }
                }
                finally {
                    // The file is flushed and closed even when a read or a write fails.
                    fos.flush();
                    fos.close();
                }
            }
		}
		catch(IOException e) {
			// Any IOException, including failure to open the file, becomes code 26.
			throw new EasException(26, e);
		}
		finally {
			CloseableEntity entity = response.getEntity();
			if (entity != null)
				entity.close();
		}
		return null;
	}
    
    private void logDebug(String message)
    {
    	getLogger().debug("DOWN_ATT_TASK", message);
    }
}
