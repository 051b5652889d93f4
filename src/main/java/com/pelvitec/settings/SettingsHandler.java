package com.pelvitec.settings;

import app.logging.AppLogger;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SettingsHandler implements StreamHandler, ResponseListener {
	
	/**
	 * This logger is created per runtime class, so subclasses log under their own name.
	 */
	protected final AppLogger logger = AppLogger.getLoggerFor(this.getClass());
	
	// Transport (peer)
	private TransportStreamFactory peer = null;

	private SettingsAccessor transport = null;
	
	// Message being collected before it is sent or queued
	protected AccountServiceMessage currentMessage = null;
	private boolean awaitingResponse = false;
	private int retryDelay = 2000;
	// Outgoing requests; multiple requests may be merged into the same message
	private List messageQueue = null;
		
	// Pending messages
	// - Messages received and pending application
	private List pendingMessages = null;
	
	// Contexts
	private SettingsSession rootContext = null;	
	private HashMap contexts = null;
	
	// Serialize access to contexts & settings; ensure singe access across different threads
	private Object lock = new Object();
	private byte sourceId;
	private TransportAddress destination;
	
	public SettingsHandler(byte sourceId, TransportAddress destination) {
		this.sourceId = sourceId;
		this.destination = destination;
		
		messageQueue = new ArrayList();
		pendingMessages = new ArrayList();
		contexts = new HashMap();
		
		// Root context
		rootContext = new SettingsSession((short) 0);		
	}
	
	public ResultCode connect(String endpoint, TransportStreamFactory peer) {
		// Store the peer
		this.peer = peer;
		// Note: 0 represents the root context.
		rootContext.setManager(this);
		onContextCreated((short) 0, rootContext);
		return ResultCode.SUCCESS;
	}
	
	public void setTransport(SettingsAccessor transport) {
		this.transport = transport;
	}
		
	// Load the service states from the transport into the current message
	public ResultCode sendCurrent() {		
		// Get or create a message 
		if (currentMessage == null) {
			currentMessage = new AccountServiceMessage();
		}
		
		List primaryStates = currentMessage.getPrimaryStates();
		return transport.loadAll(primaryStates);
	}
	
	// Drop the message being built, so the next batch starts from the current states
	public void clearPending() {
		currentMessage = null;
	}

	// Get a service state directly
	public byte getServiceState(short service) {	
		// Simply get the value from the transport
		return transport.kindOf(service);
	}
	
	// Read all the values in negotiation from its context and store to the current message
	public ResultCode pollValues() {
		if (currentMessage == null) {
			currentMessage = new AccountServiceMessage();
		}
		
		int i = rootContext.handlers.size();		
		while(i-->0) {
			SettingsHandler2 to = (SettingsHandler2) rootContext.handlers.get(i);
			Object[] root = to.getResults();
			int j=0;
			while(j<root.length) {
				// Get the setting to poll
				Setting setting = (Setting) root[j];
				// Only settings with content 0 (the root service) are polled here. Handlers are
				// visited from the last registered to the first.
				if(setting.getContent() == 0) {
					
					// Do the getting, set the current message whenever its is not set from pending message
					Object[] flaggedValue = new Object[1];
					short[] flags = { 0 };
					flaggedValue[0] = findPropertyValue(setting, flags);
										
					// If not found from queued messages
					if (flaggedValue[0] != null || ResultCode.isSuccess(to.getFlagged(setting, flaggedValue, flags))) {
						currentMessage.putValue(setting, flaggedValue[0], flags[0]);
					}
					
					Object[] lower = new Object[1];
					Object[] upper = new Object[1];
					if (ResultCode.isSuccess(to.get(setting, lower, upper))) {
						currentMessage.putLimit(setting, lower[0], upper[0]);	
					}					
				}
				j++;
			}
		}
		return ResultCode.SUCCESS;
	}	
	
	// Record a service state in the current message; when the service starts enabling, poll its values too
	public ResultCode setServiceState(short service, byte state) {
		if (currentMessage == null) {
			currentMessage = new AccountServiceMessage();
		}
		currentMessage.putState(service, state);
		
		byte current = transport.kindOf(service);
		// Values are attached only when the service moves to 1 from 0, -1 or 4, as reported by the
		// transport. A value queued earlier takes precedence over the handler's own value.
		if (state == 1 && (current == 0 || current == -1 || current == 4)) {
			SettingsSession sc = (SettingsSession) getContext(service);
			int i = sc.handlers.size();
			while(i-->0) {
				SettingsHandler2 to = (SettingsHandler2) sc.handlers.get(i);
				Object[] root = to.getResults();
				for (int j = 0; j < root.length; j++) {
					Setting setting = (Setting) root[j];
					if (setting.getContent() == service) {
						Object[] flaggedValue = new Object[1];
						short[] flags = { 0 };
						flaggedValue[0] = findPropertyValue(setting, flags);
						
						// If not found from queued messages
						if (flaggedValue[0] != null || ResultCode.isSuccess(to.getFlagged(setting, flaggedValue, flags))) {
							currentMessage.putValue(setting, flaggedValue[0], flags[0]);
						}
						
						Object[] lower = new Object[1];
						Object[] upper = new Object[1];
						if (ResultCode.isSuccess(to.get(setting, lower, upper))) {
							currentMessage.putLimit(setting, lower[0], upper[0]);
						}
					}
				}
			}
		}
		return ResultCode.SUCCESS;
	}
	
	// Do the actual sending
	public ResultCode drain() {

		if (currentMessage == null) {
			return ResultCode.NONE;
		}

		// The message is cleared even if sending or queueing fails. From then on, it lives only in
		// the queue or has already gone out.
		ResultCode status = sendOrQueue(currentMessage);
		currentMessage = null;	
		return status;
	}
	
	public SettingsOperations getRootContext() {		
		return rootContext;
	}
	
	public SettingsOperations getContext(short context) {
		SettingsOperations ss = null;
		
		// Context 0 always maps to the root session created in the constructor. It is never stored
		// in the map, so it does not need the lock.
		if(context==0) return getRootContext();
		else synchronized(lock) {
			ss = (SettingsSession) contexts.get(new Short(context));
			// A context is created on first use for any service number, so this method never
			// returns null. onContextCreated runs before the new session is published in the map.
			if(ss==null) {
				SettingsSession session = new SettingsSession(context);
				ss = session;
				session.setManager(this);
				onContextCreated(context, ss);
				contexts.put(new Short(context), ss);
			}
		}
		return ss;
	}
	
	protected void onContextCreated(short context, SettingsOperations ss) {}
	
	public void setDestination(TransportAddress destination) {
		this.destination = destination;
	}
			
	@Override
	public ResultCode onDataStream(Object arg0, TransportPacketHeader header, short sessionId,
			short position, InputStream stream) {
		// Plain data streams are not handled; PENDING is reported instead.
		return ResultCode.PENDING;
	}

	// Settings request from the peer
	@Override
	public ResultCode onAckStream(Object arg0, TransportPacketHeader header, short sessionId,
			short position, InputStream stream) {
		
		AccountServiceMessage message = new AccountServiceMessage();
		message.setValue(arg0);
		ResultCode status = message.read(stream);
		
		// Handle received message
		if (ResultCode.isSuccess(status)) {
			
			if (logger.isDebugEnabled()) {
				logger.debug("Settings request received, scheduling for later processing");
			}
			pendingMessages.add(message);						
			status = processPending();			
		}		
		else {
			logger.warn("Failed to deserialize settings request message, error: " + status);
		}
		return status;		
	}
	
	// Settings response from the peer
	@Override
	public ResultCode onControlStream(Object arg0, TransportPacketHeader header, short sessionId,
			short position, InputStream stream) {
		
		// Response - reset retry interval
		retryDelay = 2000;
		
		AccountServiceMessage message = new AccountServiceMessage(true);
		message.setValue(arg0);
		ResultCode status = message.read(stream);
		
		// Handle received message
		if (ResultCode.isSuccess(status)) {
			// Queue the message
			if (logger.isDebugEnabled()) {
				logger.debug("Settings response received, scheduling for later processing");
			}
			pendingMessages.add(message);
			status =  processPending();
		}	
		else {
			logger.warn("Failed to deserialize settings response message, error: " + status);
			// Send next message, if any available
			awaitingResponse = false;			
			sendIfIdle(0);
		}
		return status;
	}
	
	@Override
	public void onSuccess(TransportAddress dest, Object obj) {
	}

	// Request sending failed, postpone and retry
	@Override
	public void onNack(TransportAddress dest, Object obj, byte code) {
		
		// Clear the request in-progress flag
		awaitingResponse = false;
		
		// For these codes the message stays queued and no retry is scheduled. awaitingResponse is
		// already cleared, so the next sendIfIdle call, from a new request or a timeout, sends the
		// head again.
		if (code == 24 || 
			code == 19 || 
			code == 67 || 
			code == 68 ||
			code == 16 ||
			code == 18 ||
			code == 25 ||
			code == 71) {
			
			// No retry for these
			return;
		}
		
		else if (code == 22) {
			// Split the head message and send the parts separately
			AccountServiceMessage head = (AccountServiceMessage) messageQueue.get(0);
			AccountServiceMessage tail = head.split();
			messageQueue.add(1, tail);
			storeQueue();
			sendIfIdle(0);
		}
		else {
			// Schedule retry and update retry interval
			sendIfIdle(retryDelay);
			// The delay for the next retry doubles after each NACK, up to a ceiling of 120000 ms:
			// 2000, 4000, 8000 … 64000, 120000, 120000. It resets to 2000 when any response stream
			// arrives.
			retryDelay = Math.min(retryDelay * 2, 120000);
		}
	}
	
	// Resume sending queued messages
	@Override
	public void onTimeout(TransportAddress dest, Object obj) {
		// Clear the request in-progress flag
		awaitingResponse = false;
		
		// Send next message, if any available
		sendIfIdle(0);
	}
	
	// Subclasses may override to change how received messages are processed
	protected ResultCode processPending() {
		return processPendingMessages();
	}
	
	protected ResultCode sendQueued(int relay) {
		return sendSettingsRequest();
	}
	
	protected ResultCode sendIfIdle(int relay) {
		return (!awaitingResponse && !messageQueue.isEmpty()) ? sendQueued(relay) : ResultCode.NONE;
	}
	
	protected ResultCode processPendingMessages() {
		ResultCode status = ResultCode.SUCCESS;
		// Messages are handled in arrival order. Only the result of the last message is returned.
		while(!pendingMessages.isEmpty()) {
			AccountServiceMessage m = (AccountServiceMessage) pendingMessages.remove(0);
			status = (m.isEnabled()) ? applyResponse(m) : applyRequest(m);			
		}
		return status;
	}		
	
	public ResultCode sendSettingsRequest() {
		
		ResultCode status = ResultCode.NONE;
		
		// No more than one message goes to the peer at any time
		if(!awaitingResponse && !messageQueue.isEmpty()) {
			AccountServiceMessage accountServiceMessage = (AccountServiceMessage) messageQueue.get(0);
			logRequest(accountServiceMessage);
			
			// Serialize the request			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			accountServiceMessage.write(os);
									
			// Send the request asynchronously
			byte[] data = os.toByteArray();
			if (logger.isDebugEnabled()) {
				logger.debug("Sending settings request " + accountServiceMessage);
			}
			// Set the awaiting flag before sending, as the response may be read before sendAsync returns
			awaitingResponse = true;
			status = peer.sendAsync(sourceId, destination, (short) 255, (short) 0,
				data, (ResponseListener) this, accountServiceMessage);
			
			// Clear it when the request could not be sent
			if (!ResultCode.isSuccess(status)) {
				awaitingResponse = false;
			}
		}
		return status;
	}

	private ResultCode applyResponse(AccountServiceMessage m) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Processing settings response for request " + m.getValue());
		}
		ResultCode resultCode = ResultCode.SUCCESS;
						
		// Apply service state changes to the transport
		List primaryStates = m.getPrimaryStates();
		if (!primaryStates.isEmpty()) {
			logAdvertisement(primaryStates);
			transport.setAll(primaryStates);
		}						
		
		// Apply service state changes to the transport
		for (int n = 0, i = m.getStateCount(); n < i; n++) {
			ServiceState state = m.getState((short) n);
			logger.debug("Processing response for service " + TransportStreamFactory.describeService(state.getKey()) + " state change, new state " + state.getValue());
			
			// Clear pending state 
			ResultCode stateChange = transport.clearRange(state.getKey(), state.getValue());
			if (ResultCode.isFailure(stateChange)) {
				logger.warn("Request to set service " + TransportStreamFactory.describeService(state.getKey()) + " to state" + state.getValue() + " failed, error " + stateChange);
			}
		}
		
		// Hash set with services affected by the settings change
		HashSet htouch = new HashSet();				
		// Apply value limits to the settings context
		logLimits(m);
		
		for (int i = 0, count = m.getLimitCount(); i < count; i++) {
			
			SettingLimits limits= m.getLimit((short) i);
			
			// Get the context for the property limit and apply
			SettingsSession sc = (SettingsSession) getContext(limits.getContent());
			if (sc != null) {
				ResultCode result = ResultCode.NONE;
				
				int j = 0;
				int size = sc.handlers.size();
				// Handlers are tried from the last registered to the first. The loop stops at the
				// first handler that returns something other than NONE. Every handler tried is
				// recorded so that it gets committed later, even if it returned NONE.
				while((j++)<size && result.equals(ResultCode.NONE)) {
					SettingsHandler2 to = (SettingsHandler2) sc.handlers.get(size-j);
					result = to.set(limits, limits.getLower(), limits.getUpper());
					htouch.add(to);
				}							
			}			
		}
				
		// Apply value changes to the settings context
		logValues(m);
		
		for (int i = 0, count = m.getValueCount(); i < count; i++) {
			
			SettingValue sv = m.getValueAt((short) i);
			
			// Without a value in the response, fall back to the value of the original request
			if ((sv.getFlags() & 0x20) != 0
			|| (sv.getFlags() & 0x01) != 0
			|| sv.getValue() != null) {
				// Present in response payload
			}
			else {				
				SettingValue candidate = ((AccountServiceMessage) m.getValue()).findValue(sv);
				if (candidate != null) {
					sv = candidate;
					// Mark the value as taken from the request
					sv.setFlags((short) (sv.getFlags() | 0x20));										
				}
			}
			
			SettingsSession sc = (SettingsSession) getContext(sv.getContent());
			if (sc != null) {
				ResultCode result = ResultCode.NONE;				
				int j = 0;
				int size = sc.handlers.size();
				while((j++)<size && result.equals(ResultCode.NONE)) {
					SettingsHandler2 to = (SettingsHandler2) sc.handlers.get(size-j);
					
					// Apply the actual value
					result = to.setFlagged(sv, sv.getValue(), sv.getFlags());
					htouch.add(to);
					
					// Possible return values
					if (ResultCode.isFailure(result) ) {
						// FLAG_1 failures are not logged for values taken from the request
						if (!result.equals(ResultCode.FLAG_1) || ((sv.getFlags() & 0x20) == 0)) {
							logger.error("Failed to set response value '" + sv.getDisplayValue()
								+ "' for property " + sv.getProperty() + " in context " + sv.getContext() + " (service " + sv.getContent()						
								+ "), error " + result);
						}
					}
				}
			}
		}
		
		// Persist values (commit after all values are set)
		Iterator changed = htouch.iterator();
		while(changed.hasNext()) {
			((SettingsHandler2) changed.next()).commit();
		}

		// Apply the final service states to the transport
		for (int n = 0, i = m.getStateCount(); n < i; n++) {
			ServiceState state = (ServiceState)m.getState((short) n);					
			
			logger.debug("Setting service " + state.getKey() + " to state " + state.getValue());
			
			ResultCode stateChange = transport.setRange(state.getKey(), state.getValue());
			if (ResultCode.isFailure(stateChange)) {
				logger.warn("Failed to set service " + state.getKey() + " to state" + state.getValue() + ", error " + stateChange);
			}
		}
		
		// Wipe out the processed queued request
		AccountServiceMessage queued = (AccountServiceMessage) m.getValue();
		// The queued request is matched by identity, not by equality, because the response carries
		// a reference to the exact queued instance. If nothing matches (for example, it was
		// already removed), the queue is left unchanged.
		for (int n = 0, i = messageQueue.size(); n < i; n++) {
			if (messageQueue.get(n) == queued) {
				messageQueue.remove(n);
				break;
			}
		}
		resultCode = storeQueue();
		
		// Clear in-progress flag and resume sending
		awaitingResponse = false;
		// Sending resumes only after the answered request has been removed, so the next message in
		// the queue becomes the head.
		sendQueued(0);
		
		// Report back the result
		return resultCode;		
	}	
	
	private ResultCode applyRequest(AccountServiceMessage accountServiceMessage) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Processing settings request " + accountServiceMessage.getValue());
		}
		ResultCode resultCode = ResultCode.SUCCESS;
		
		// Response for the request
		AccountServiceMessage response = new AccountServiceMessage(true);
		response.setValue(accountServiceMessage.getValue());								
		
		// Apply service state changes to the transport
		List primaryStates = accountServiceMessage.getPrimaryStates();
		if (!primaryStates.isEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("Service advertisement with "+primaryStates.size()+" services received");
				for(int i=0; i<primaryStates.size(); i++) {
					ServiceState nt = (ServiceState) primaryStates.get(i);
					logger.debug("    service "+nt.getKey()+" found on peer in state "+nt.getValue());
				}				
			}
			transport.setAll(primaryStates);
						
			// Now, copy out the same values to response
			primaryStates = response.getPrimaryStates();
			transport.loadAll(primaryStates);
		}		
		
		// Apply service state changes to the transport
		HashSet ht = new HashSet();
		for (int n = 0, i = accountServiceMessage.getStateCount(); n < i; n++) {
			ServiceState state = accountServiceMessage.getState((short) n);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Processing request to set service " + state.getKey() + " to state " + state.getValue());
			}
			
			byte nextState = state.getValue();
			byte currentState = findServiceState(state.getKey());
			// A state is resolved only when the queue holds a pending state (not -1) that differs
			// from the requested one. The priority order is: 0 wins over everything; a requested 3
			// gives 3; a pending 3 against another request gives 2; then 2, then 4, then 1. For
			// example, pending 3 and requested 1 resolve to 2.
			if (currentState != -1 && nextState != -1 && currentState != nextState) {
				// Conflict between pending and requested state
				byte resolvedState = nextState;
				if (nextState == 0 || currentState == 0) {
					resolvedState = 0;
				}
				else if (nextState == 3) {
					resolvedState = 3;
				}
				else if (currentState == 3) {
					resolvedState = 2;
				}
				else if (nextState == 2 || currentState == 2) {
					resolvedState = 2;
				}
				else if (nextState == 4 || currentState == 4) {
					resolvedState = 4;
				}
				else if (nextState == 1 || currentState == 1) {
					resolvedState = 1;
				}
				
				logger.warn("Conflicting state change pending for service " + state.getKey() + " to state: pending state " 
					+ currentState + ", requested state " + state.getValue() + ", resolved state " + resolvedState);
				state.setValue(resolvedState);
				nextState = resolvedState;
			}
						
			// Check transport current status
			byte current = transport.kindOf(state.getKey());			
			// This records services whose state is moving to 1 from 0, 4 or -1. After the final
			// states are set, their current values and limits are added to the response.
			if (nextState == 1
			&& (current == 0 || current == 4 || current == -1)) {
				ht.add(new Short(state.getKey()));				
			}
			
			// Process service state changes
			ResultCode stateChange = transport.clearRange(state.getKey(), state.getValue());
			if (ResultCode.isFailure(stateChange)) {
				logger.warn("Request to set service " + state.getKey() + " to state " + state.getValue() + " failed, error" + stateChange);
			}			
		}	
		
		// Contexts to be commited
		// Hash set with services affected by the settings change		
		HashSet hf = new HashSet();		
		
		// Apply value limits to the settings context
		for (int i = 0, count = accountServiceMessage.getLimitCount(); i < count; i++) {
			
			SettingLimits limits= accountServiceMessage.getLimit((short) i);
			
			if (logger.isDebugEnabled()) {
				logger.debug("processRequest: Received limits for property " + limits.getProperty() 
					+ " in context " + limits.getContext() + " (service " + limits.getContent() + "): "
					+ "low limit '" + limits.getLower() + "', high limit '" + limits.getUpper() +"'");
			}
			
			// Get the context for the property limit and apply
			SettingsSession sc = (SettingsSession) getContext(limits.getContent());
			if (sc != null) {
				ResultCode result = ResultCode.NONE;
				
				// Get the context for the property value and apply
				int j  = 0;
				int size = sc.handlers.size();
				while((j++)<size && result.equals(ResultCode.NONE)) {
					SettingsHandler2 to = (SettingsHandler2) sc.handlers.get(size-j);
					result = to.set(limits, limits.getLower(), limits.getUpper());					
					hf.add(to);
				}							
			}			
		}
		
		// Apply value requests to the settings context
		for (int i = 0, count = accountServiceMessage.getValueCount(); i < count; i++) {
			
			SettingValue value = accountServiceMessage.getValueAt((short) i);
			
			if (logger.isDebugEnabled()) {
				logger.debug("processRequest: Received value request for property " + value.getProperty() 
					+ " in context " + value.getContext() + " (service " + value.getContent() + ") with flags "
					+ value.getFlags() + ": '" + value.getDisplayValue() + "'");
			}
			
			// Get the context for the property value and apply
			SettingsSession sc = (SettingsSession) getContext(value.getContent());
			if (sc != null) {
												
				Object[] flags = new Object[1];
				
				// A value still pending in the outgoing queue means a conflict
				flags[0] = findPropertyValue(value, new short[] {0} );
				// If an outgoing request still queued here holds a value for this setting, that
				// local change wins. The incoming value is not applied, and the reply carries the
				// current value with flag 0x10, plus 0x80 if the request marked it confidential.
				if (flags[0] != null) {
					Object current = sc.readValue(value.getContext(), value.getProperty());
					short responseFlags = (short)(0x10 | (value.getFlags() & 0x80));
					response.putValue(value, current, responseFlags);
					
					logger.debug("processRequest: Conflict detected, responding with flags " + responseFlags
						+ " and value '" + ((responseFlags & 0x80) != 0 ? "<confidential>" : SettingValue.mask(current)) + "'");
				}
				else {
					// No conflict found against the queued values
					
					// Get the context for the property value and apply
					ResultCode result = ResultCode.NONE;
					
					int j = 0;
					int size = sc.handlers.size();
					while((j++)<size && result.equals(ResultCode.NONE)) {
						SettingsHandler2 to = (SettingsHandler2) sc.handlers.get(size-j);						
						if (logger.isDebugEnabled()) {
							logger.debug("MEDIATOR setting value:" + to);
						}
						result = to.setFlagged(value, value.getValue(), value.getFlags());
						
						// Handlers to be committed
						hf.add(to);
						
						// A success other than NONE means the value was accepted as sent. The
						// reply echoes it with flag 0x20.
						if (ResultCode.isSuccess(result) && !result.equals(ResultCode.NONE) ) {
							response.putValue(value, value.getValue(), (short) 0x20);
							
							logger.debug("processRequest: Responding with flags " + (short)0x20
								+ " and value '" + value.getDisplayValue() + "'");
						}
						else if (result.equals(ResultCode.FLAG_2) || result.equals(ResultCode.FLAG_4) || result.equals(ResultCode.FLAG_1) || result.equals(ResultCode.FLAG_NONE)) {
							
							Object[] v = new Object[1];
							short[] f = { 0 };
							// When the handler has no value of its own, the reply falls back to
							// the requested value and marks it with 0x20. The returned code is
							// then mapped into flags: FLAG_2 to 0x02, FLAG_4 to 0x04, FLAG_1 to
							// 0x01.
							if (to.getFlagged(value, v, f) == ResultCode.NONE) {
								v[0] = value.getValue();
								f[0] |= 0x20;
							}
														
							if (result.equals(ResultCode.FLAG_2)) {
								f[0] |= 0x02;
							}
							else if (result.equals(ResultCode.FLAG_4)) {
								f[0] |= 0x04;
							}
							else if (result.equals(ResultCode.FLAG_1)) {
								f[0] |= 0x01;
							}
							
							// Respond with the altered value, keep the confidential flag
							f[0] |= (short)(value.getFlags() & 0x80);
							response.putValue(value, v[0], f[0]);
							// The altered value has now been answered, so the outcome counts as
							// success. This also keeps the fallback reply below from being added.
							result = ResultCode.SUCCESS;
							
							logger.debug("processRequest: Responding with flags " + f[0]
								+ " and value '" + ((f[0] & 0x80) != 0 ? "<confidential>" : SettingValue.mask(v[0])) + "'");
						}
					}				
					
					// When no handler accepted the value or a handler failed, the reply carries
					// flag 0x08. For UNCHANGED or NONE it echoes the requested value; for any
					// other failure it carries the value currently stored in the context.
					if (result.equals(ResultCode.NONE) || ResultCode.isFailure(result)) {						
						
						Object current = null;
						// Respond with the requested value when unchanged or not handled
						if (result.equals(ResultCode.UNCHANGED) || result.equals(ResultCode.NONE)) {
							current = value.getValue();
						}
						else {
							// Read out the currently set value
							current = sc.readValue(value.getContext(), value.getProperty());
						}
						
						// Respond with the resulting value
						short responseFlags = (short)(0x08 | (value.getFlags() & 0x80));
						response.putValue(value, current, responseFlags);
						
						if (result.equals(ResultCode.NONE)) {
							logger.debug("processRequest: Responding with flags " + responseFlags
								+ " and value '" + ((responseFlags & 0x80) != 0 ? "<confidential>" : SettingValue.mask(current)) + "'");
						}
						else {
							logger.warn("processRequest: Failed to set value (error " + result + "), responding with flags " + responseFlags
									+ " and value '" + ((responseFlags & 0x80) != 0 ? "<confidential>" : SettingValue.mask(current)) + "'");
						}
					}
				}
			}
		}
		
		// Persist values ( all values are comitted - during settings setting process)
		Iterator changed = hf.iterator();
		while(changed.hasNext()) {
			((SettingsHandler2) changed.next()).commit();
		}
		
		int size = accountServiceMessage.getStateCount();
		for (int n = 0; n < size; n++) {
			ServiceState state = accountServiceMessage.getState((short) n);
			byte nextState = state.getValue();
			
			// Log the state
			logger.info("Setting service " + state.getKey() + " to state " + state.getValue());
			
			// Set the new state
			ResultCode stateChange = transport.setRange(state.getKey(), nextState);
			if (ResultCode.isFailure(stateChange)) {
				logger.warn("Failed to set service " + state.getKey() + " to state " + state.getValue() + ", error" + stateChange);
				
				// Set failed - respond with the current service state
				response.putState(state.getKey(), transport.kindOf(state.getKey()));
			}
			else {
				// State 3 is reported as state 2 in the response
				byte responseState = nextState;
				// A state of 3 that is applied successfully is reported to the peer as 2. A failed
				// set is instead reported with the transport's actual current state.
				if (nextState == 3) {
					responseState = 2;
				}
				
				response.putState(state.getKey(), responseState);
				
				// Service starts enabling - add its current values to the response
				if (ht.contains(new Short(state.getKey()))) {		
					SettingsSession sc = (SettingsSession) getContext(state.getKey());
					int count = sc.handlers.size();
					while((count--)>0) {
						SettingsHandler2 to = (SettingsHandler2) sc.handlers.get(count);
						
						// Lock the handler set
						synchronized(this) {
							
							Object[] value = to.getResults();
							for (int i = 0; i < value.length; i++) {
								Setting item = (Setting) value[i];
								
								// Only settings that belong to this service and are not already
								// answered in the response are added. This avoids overwriting
								// replies produced by the value loop above.
								if (	item.getContent() == state.getKey()
										&& response.findValue(item) == null 									
								  ) {									
										Object[] v = new Object[1];
										short[] f = { 0 };
										
										v[0] = findPropertyValue(item, f);
																				
										// If not found from queued messages
										if (v[0] != null || ResultCode.isSuccess(to.getFlagged(item, v, f))) {
											response.putValue(item, v[0], f[0]);
										}

										Object[] lower = new Object[1];
										Object[] upper = new Object[1];					
										if (ResultCode.isSuccess(to.get(item, lower, upper))) {
											response.putLimit(item, lower[0], upper[0]);	
										}										
								}
							}
						}
					}
				}
			}
		}

		// Send the response
		return sendOrQueue(response);
	}	
		
	Object findPropertyValue(Setting property, short[] flags) {
		
		SettingValue found = null;
		// The queue is searched from newest to oldest, so the most recent queued value for the
		// setting wins. On a hit, flags[0] is overwritten with that value's flags; on a miss it is
		// left untouched and null is returned.
		for (int i = messageQueue.size(); i-->0 && found == null; ) {
			found = ((AccountServiceMessage) messageQueue.get(i)).findValue(property);
			if (found != null) {
				flags[0] = found.getFlags();				
			}
		}
		return found != null ? found.getValue() : null;
	}
	
	private byte findServiceState(short service) {
		
		byte state = -1;
		// The newest queued message that mentions the service decides the result. Within that
		// message, the last matching entry wins. -1 means no queued message mentions the service.
		for (int i = messageQueue.size(); i-->0 && state == -1; ) {
			AccountServiceMessage queued = (AccountServiceMessage) messageQueue.get(i);			
			for (int j = 0; j < queued.getStateCount(); j++) {
				if (queued.getState((short) j).getKey() == service) {
					state = queued.getState((short) j).getValue();
				}
			}
		}
		return state;
	}
	
	ResultCode sendOrQueue(AccountServiceMessage accountServiceMessage) {
		
		// Enqueue the message
		ResultCode status;
		// A message with isEnabled set is a response. It bypasses the queue and goes out at once
		// through sendMessage, tagged with the request it answers. Only requests are queued and
		// retried.
		if(accountServiceMessage.isEnabled()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Sending settings response " + accountServiceMessage.getValue());
			}
			
			ByteArrayOutputStream requestStream = new ByteArrayOutputStream();
			accountServiceMessage.write(requestStream);
			byte[] data = requestStream.toByteArray();
			status = peer.sendMessage(sourceId, destination, (short) 255, (short) 0, data, accountServiceMessage.getValue());
		}
		else {
			// The head cannot be merged into while a response for it is outstanding, because
			// merging would change a message the peer has already received. In that case the new
			// message is appended behind it. Otherwise an empty queue starts with this message.
			if (messageQueue.isEmpty() || (awaitingResponse && messageQueue.size() == 1)) {
				messageQueue.add(accountServiceMessage);
			}
			else {
				AccountServiceMessage lastMessage = (AccountServiceMessage) messageQueue.get(messageQueue.size() - 1);
				// When the last queued message can absorb the new one, no new entry is added. That
				// last message is then sent later as a single, combined request.
				if (lastMessage.merge(accountServiceMessage)) {
					// Just a merge
					logger.debug("Merged settings request with an existing request message");
				}
				else {
					logger.debug("Adding settings request into the message queue");
					messageQueue.add(accountServiceMessage);
				}
			}
			
			// Store queue
			status = storeQueue();
			if (ResultCode.isFailure(status)) {
				logger.error("Failed to store settings message queue, error " + status);
			}
			
			// Send out, if no other sent messages are outstanding
			status = sendIfIdle(0);
			if (ResultCode.isFailure(status)) {
				logger.error("Failed to resume sending message queue, error " + status);
			}
		}
		return status;
	}
	
	private ResultCode storeQueue() {
		return ResultCode.SUCCESS;
	}
	
	// Logging support methods
	private void logAdvertisement(List primaryStates) {
		StringBuffer buffer = new StringBuffer();
		int size = primaryStates.size();
		for (int i = 0; i < size; i++) {
			
			ServiceState state = (ServiceState) primaryStates.get(i);
			buffer.append('[');
			buffer.append("(service "+state.getKey()+" found on peer in state "+state.getValue()+")");
			buffer.append(']');
		}
		
		if (size > 0) {
			logger.debug("Service advetisement with " + size + " services received: " + buffer.toString());
		}
	}
	
	private void logLimits(AccountServiceMessage accountServiceMessage) {
		StringBuffer buffer = new StringBuffer();
		int size = accountServiceMessage.getLimitCount();
		for (int i = 0 ; i < size; i++) {
			SettingLimits entry = accountServiceMessage.getLimit((short) i);
			buffer.append('[');
			buffer.append(entry.getContent()).append('/');
			buffer.append(entry.getContext()).append('/');
			buffer.append(entry.getProperty()).append('/');
			buffer.append(entry.getLower()).append('-').append(entry.getUpper());
			buffer.append(']');
		}
		if (size > 0) {
			logger.info("Received limits for properties: [service/context/property/low-high] " + buffer.toString());
		}
	}	
	
	private void logValues(AccountServiceMessage accountServiceMessage) {
		StringBuffer buffer = new StringBuffer();
		int size = accountServiceMessage.getValueCount();
		for (int i = 0; i < size; i++) {
			SettingValue entry = accountServiceMessage.getValueAt((short) i);
			buffer.append('[');
			buffer.append(entry.getContent()).append('/');
			buffer.append(entry.getContext()).append('/');
			buffer.append(entry.getProperty()).append('/');
			buffer.append('\'').append((entry.getFlags() & 0x80) != 0 ? "<confidential>" : entry.getValue()).append('\'');
			buffer.append('(').append(Integer.toString(entry.getFlags(), 0x02)).append(')');
			buffer.append(']');
		}
		
		if (size > 0) {
			logger.info("Received value response for properties [service/context/property/value(flags)]: " + buffer.toString());
		}
	}
	
	private void logRequest(AccountServiceMessage accountServiceMessage) {
		StringBuffer buffer = new StringBuffer();
		int size = accountServiceMessage.getStateCount();
		for (int i = 0 ; i < size; i++) {
			ServiceState entry = accountServiceMessage.getState((short) i);
			buffer.append('[');
			buffer.append(TransportStreamFactory.describeService(entry.getKey()));
			buffer.append(':').append(entry.getValue());
			buffer.append(']');
		}
		logger.info("Requesting state change for services: " + buffer.toString());

		
		buffer = new StringBuffer();
		size = accountServiceMessage.getValueCount();
		for (int i = 0; i < size; i++) {
			SettingValue entry = accountServiceMessage.getValueAt((short) i);
			buffer.append('[');
			buffer.append(entry.getContent()).append('/');
			buffer.append(entry.getContext()).append('/');
			buffer.append(entry.getProperty()).append('/');
			buffer.append((entry.getFlags() & 0x80) != 0 ? "<confidential>" : entry.getValue());
			buffer.append('(').append(Integer.toString(entry.getFlags(), 0x02)).append(')');
			buffer.append(']');
		}
		
		logger.info("Requesting value change from properties [service/context/property/value(flags)]: " + buffer.toString());
	}	
}
