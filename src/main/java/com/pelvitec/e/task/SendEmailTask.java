/*
 * Sends an email by first serializing the message to a temporary file and then streaming that file
 * to the server as a SendMail, SmartReply or SmartForward command. The command is chosen from the
 * message's original email, its flags and its action type. The temp file is removed before the
 * response status is checked, and the response is closed last.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.util.text.TempFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SendEmailTask extends ServiceTask{

	private EmailMessage message;
	
	public SendEmailTask(EmailMessage message){
		this.message = message;
	}
	
	@Override
	public Object execute() throws EasException {

		EasResponse out = null;
		
		try{
			TempFile temp = new TempFile();
			try{
			// Opening the input stream later closes this output stream, so every written byte is
			// in the file before the upload reads it.
			OutputStream tempOutput = temp.openOutputStream();
			writeMessage(tempOutput);
			String command = buildCommand();
			getLogger().debug("SendEmailTask", "Sending email " + command);
			
			logAttachments();
			
			InputStream tempInput = new BufferedInputStream(temp.openInputStream(), 8192);
			
			// Send data with a 90 second timeout
			out = sendMailRequestWithTimeout(command, tempInput, 90000);
			getLogger().debug("SendEmailTask", "Email sent " + command);	
			}finally{
				// Runs even when the send throws; delete also closes the input stream used for the
				// upload.
				temp.delete();
			}
			checkStatus(out.getStatus());
		}catch (IOException e){					
			// File and network IOExceptions become error code 25, with the cause kept.
			throw new EasException(25, "Sending email failed", e);
		}finally{
			EasResponse.closeResponse(out);
		}		
		return null;
	}
	
	private void logAttachments(){
		List<SyncItem> attachments = this.message.getAttachments();
		
		if(attachments != null){
			for(SyncItem current : attachments){
				getLogger().debug("SendEmailTask", "Email attachment name: " + current.subject + " size: " + current.size);
			}
		}
		
	}
	
	private void writeMessage(OutputStream output) throws IOException{
		this.message.writeTo(output);
	}
	
	private String buildCommand(){

		ServerItem original = this.message.getOriginalEmail();
		
		// Smart commands need an original email with a parent collection and none of the 0x70 flag
		// bits set; otherwise the plain SendMail default is used.
		if((original != null) && (original.getParentId() != null) && ((this.message.getFlags() & 0x70) == 0)){
			switch(this.message.getActionType()){
				case 1:
				case 2:
					// Action types 1 and 2 both map to SmartReply and 3 to SmartForward; any other
					// type falls through to the default.
					return buildSmartCommand("SmartReply", original);
				case 3:
					return buildSmartCommand("SmartForward", original);
			}
		}
		// If nothing defined above this is the default
		return "SendMail&SaveInSent=T";
	}
	
	private String buildSmartCommand(String command, ServerItem msg){
		// With server id 5:3 and parent 5 this gives
		// SmartReply&SaveInSent=T&ItemId=5:3&CollectionId=5.
		return command + "&SaveInSent=T&ItemId=" + msg.getServerId() + "&CollectionId=" + msg.getParentId();
	}

}
