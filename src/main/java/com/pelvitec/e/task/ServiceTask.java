package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.http.EasAbortable;
import com.pelvitec.eas.http.EasHttpUtils;
import com.pelvitec.eas.http.EasRequest;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.log.Logger2;
import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.e.client.RequestCallback;

import java.io.InputStream;
import java.util.concurrent.Future;

/**
 * ServiceTask represents a discrete unit of work that needs to be performed by {@link EasSession}.  
 * Each ServiceTask object is capable of returning its own results and handling-needed errors for  
 * any needed callbacks.
 */
public abstract class ServiceTask implements RequestCallback {
    

	/**
	 * Set at most once from outside; a null listener makes every delivery a no-op.
	 */
	private TaskListener listener;
	/**
	 * May arrive after cancel; setFuture then cancels it as well.
	 */
	private Future future;
	private EasSession service;
	/**
	 * Once true, it blocks new requests, results and errors.
	 */
	private boolean cancelled = false;
	private boolean failed = false;
    /**
     * The latest request, created here or reported through onRequest; cancel aborts it.
     */
    private EasAbortable request;
	
	
	protected ServiceTask() {}

	public void setListener(TaskListener l) {
		this.listener = l;
	}
	
	void deliverResult(Object result) {
		// A result is dropped after an error or cancel, so a listener never gets both a result and
		// an error.
		if (! this.failed && ! this.cancelled) {
			if (listener != null) {
				listener.onResult(result);
			}
		}
	}
	
	void notifyComplete() {
		if (listener != null) {
			listener.onComplete();
		}
	}
	
	void deliverError(EasException error) {
		// An error after cancel is dropped; cancel has already reported completion.
		if (! this.cancelled) {
			this.failed = true;
			if (listener != null) {
				listener.onError(error);
			}
		}
	}
	
	/**
	 * A cancel that came before the future existed is applied again here so the running job still
	 * gets interrupted.
	 */
	void setFuture(Future future) {
		if (future != null) {
			this.future = future;
			if (cancelled) {
				cancel();
			}
		}
	}
	
	/**
	 * Cancel the task.
	 */
	public synchronized void cancel()
	{
		cancelled = true;
		if (request != null) {
			request.abort();
		}
		
		if (future != null) {
			future.cancel(true);
		}
		// Cancelling reports completion on each call, including repeated calls.
		notifyComplete();
	}

	public void setService(EasSession service) {
		this.service = service;
	}
	
	public EasSession getService() {
		return service;
	}
	
	private EasRequest sendWbxmlRequest(String command, byte[] wbxmlData) throws EasException
    {
        String contentType = "application/vnd.ms-sync.wbxml";
        return createRequest(command, contentType, wbxmlData);
    }

    /**
     * Creates a request for the given command with the given content type and entity and
     * remembers it so that it can be aborted. Returns null if the task was cancelled.
     * 
     * @param command The command to execute.
     * @param contentType The content type of the entity.
     * @param entity The request content.
     * @throws EasException If an error occurred while creating the request.
     */
    private synchronized EasRequest createRequest(String command, String contentType, Object entity)
        throws EasException
    {
    	EasRequest newRequest;
    	// After cancel no request is built and null goes to the connector.
    	if (cancelled) {
    		newRequest = null;
    	}
    	else {
	    	if (service == null)
	            throw new EasException(17, "EasSyncService is null");
	        newRequest = EasHttpUtils.createRequest(command, contentType, entity,
	                service.getSettings());
	        // Stored under the lock so that a concurrent cancel aborts exactly this request.
	        request = newRequest;
    	}
        return newRequest;
    }
    
    public EasResponse sendRequestWithTimeout(String command, int timeout) throws EasException {
    	// Sends a null body, which the Ping task uses for its cached request.
    	return service.getConnector().execute(sendWbxmlRequest(command, null), timeout);
    }

	/**
	 * Sends a request and returns the result.
	 * @throws EasException 
	 */
	public EasResponse sendRequest(String command, byte[] payload) throws EasException {
		return service.getConnector().execute(sendWbxmlRequest(command, payload));
	}

	/**
	 * Sends a request and returns the result.
	 * @throws EasException 
	 */
	public EasResponse sendRequestWithTimeout(String command, byte[] payload, int timeout) throws EasException {
		return service.getConnector().execute(
		        sendWbxmlRequest(command, payload), timeout);
	}
	
	private static final String RFC822 = "message/rfc822";
	
	public EasResponse sendMailRequestWithTimeout(String command, InputStream data, int timeout) throws EasException {
		return service.getConnector().execute(createRequest(command, RFC822, data), timeout);
	}
	
	public EasResponse sendMailRequest(String command, byte[] data) throws EasException {
		return service.getConnector().execute(createRequest(command, RFC822, data));
	}
	

    /**
     * Create a GET request to the server with the given command.
     * Returns null if the task was cancelled.
     * 
     * @param command The command to execute.
     * @throws EasException If an error occurred while creating the request.
     */
    private synchronized EasRequest createGetRequest(String command) throws EasException
    {
        EasRequest getRequest;
        if (cancelled) {
            getRequest = null;
        }
        else {
            if (service == null) {
                throw new EasException(17, "EasSyncService is null");
            }
    
            // A body-less request; setting headers, command and endpoint mirrors what EasHttpUtils
            // does for other requests.
            getRequest = new EasRequest((byte) 2);
            ActiveSyncConnectionInfo settings = service.getSettings();
            settings.addHeaders(getRequest);
            getRequest.setCommand(command);
            getRequest.setEndpoint(settings);

            this.request = getRequest;
        }
        return getRequest;
    }

	public EasResponse sendGetRequest(String command) throws EasException {
		return service.getConnector().execute(createGetRequest(command));
	}

	public Logger2 getLogger() {
		return getService().getLogger();
	}

	/**
	 * Convenience method to check to see if an HTTP status response is
	 * an error and, if so, throw an {@link EasException}.
	 * 
	 * @param status the HTTP status code
	 * @throws EasException if the response is not OK.
	 */
	public void checkStatus(int status) throws EasException {
		EasHttpUtils.checkResponse(status);
	}


    /**
     * Called when a request has been started. This allows the task to hold onto the request and cancel
     * it later if needed.
     * 
     * @param request The request.
     */
    @Override
    public void onRequest(EasAbortable request)
    {
        // Not synchronized, unlike createRequest, so it can race with cancel.
        this.request = request;
    }

    /**
	 *  Executes the task.
	 */
	public abstract Object execute() throws EasException;
}
