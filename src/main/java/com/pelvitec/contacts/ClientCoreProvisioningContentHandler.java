/*
 * Handles the provisioning protocol's callbacks and drives a chain of account-setup tasks.
 * Transport callbacks that carry a task token (ack, nack, response, refusal, status, login) are
 * passed to the TaskScheduler. Registration, relogin, wipe, MSISDN and data-recovery events go to
 * the connection manager, the account store or the sync services. Tasks created here register this
 * handler as their listener, so their outcome comes back through onResult. A success there runs
 * handleTaskCompleted, which updates the account and submits the next task type from nextTaskType.
 * Tasks share state through numbered properties: 1 holds the argument map (a Byte reason for NACK
 * detail tasks), 3 the StateListener, 10009 the result or error, and 10003 the source address.
 */
package com.pelvitec.contacts;

import android.database.Cursor;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskStatus;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.provisioning.MultiplexerContext;
import com.pelvitec.provisioning.ProvisioningContentHandler;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;
import com.pelvitec.sync2.SyncCallback;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

/**
 * Implements TaskListener so the tasks it submits report back to onResult. It also exposes thin
 * request wrappers that the scheduler uses to send protocol messages.
 */
public class ClientCoreProvisioningContentHandler extends ProvisioningContentHandler implements TaskListener
{
	/**
	 * Kept here as well as in the superclass so that requestBrandSettings can send directly
	 * through it.
	 */
	protected TransportStreamFactory streamFactory = null;
	private final ClientCore clientCore;
	private final TaskScheduler scheduler;
	private final ConnectionManager connectionManager;
	
	public ClientCoreProvisioningContentHandler(ClientCore clientCore, TaskScheduler scheduler, TransportStreamFactory streamFactory, MultiplexerContext mctx, int connectionType)
	{
		super(streamFactory, mctx, connectionType);
		this.clientCore = clientCore;
		this.scheduler = scheduler;
		// The connection controller is read once at construction and used for every registration
		// error, disconnect and MSISDN result.
		this.connectionManager = clientCore.getConnectionController();
		this.streamFactory = streamFactory;
	}
	
	@Override
	public void onError(Address error) 
	{
		// Both a general error and an invalid registration are reported the same way to the
		// connection manager.
		connectionManager.onRegistrationError(error);
	}
	
	@Override
	public void onRegistrationInvalid(Address error)
	{
		connectionManager.onRegistrationError(error);
	}
	
	@Override
	public void onNack(Object callbackState, Address cause, IntArrayMap args) 
	{
		// Ack and nack are not told apart here; the scheduler resolves the task from the callback
		// state and judges success by the cause.
		scheduler.onTaskResult(callbackState, cause, args);
	};
	
	@Override
	public void onAck(Object callbackState, Address cause, IntArrayMap args) 
	{
		scheduler.onTaskResult(callbackState, cause, args);
	};
	
	@Override
	public void onResponse(Object callbackState, Address cause) 
	{
		// A plain response carries no argument map, so the scheduler gets null arguments.
		scheduler.onTaskResult(callbackState, cause, null);
	};
	
	@Override
	public void onLogin(Object callbackState, TransportAddress sourceAddress,
			Address error, List<Integer> archivedFacilities,
			IntArrayMap provisionArgs, boolean updateAddress,
			List<IntArrayMap> serviceSettings) 
	{
		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, "ClientCoreProvisioningContentHandler", "loginStatusCallback t#"+callbackState+" for "+sourceAddress+" err:"+error);
		}
		
		// The callback state is the task id boxed as an Integer; any other non-null type would
		// throw ClassCastException on the cast below.
		if (callbackState != null)
		{
			Task task = scheduler.getTask(((Integer)callbackState).intValue());
			if (task != null)
			{
				Account2 a = task.getAccount();
				TaskStatus ts = task.getStatus();
				ResultCode rc = ResultCode.SUCCESS;
				// Cancellation wins over an error, and a cancelled login stores no result in
				// property 10009.
				if (ts == TaskStatus.CANCELED)
				{
					rc = ResultCode.CANCELED;
				}
				else if (error != null)
				{
					// On failure the error Address is stored in property 10009, and onResult later
					// reads it back as the error code.
					task.setProperty(10009, error);
					rc = ResultCode.FAILED;
				}
				else
				{
					// On success the three login results are packed in this order;
					// handleTaskCompleted unpacks them by index 0, 1 and 2.
					task.setProperty(10009, new Object[]{updateAddress, archivedFacilities, provisionArgs});
				}
				
				if (a != null)
				{
					// The account's settings are updated with the source address even when the
					// login failed or was cancelled.
					a.updateSettings(sourceAddress);
				}
				
				task.setProperty(10003, sourceAddress);
				// The task is finished before any login notification is sent, so the scheduler has
				// recorded the outcome first.
				scheduler.finishTask(task, rc);
				
				if (ts != TaskStatus.CANCELED)
				{
					if (a == null)
					{
						// A task with no account still reports the result, through a global
						// callback with id -1.
						CallbackDispatcher.postCallbackWithArgs(CallbackType.Z7_CALLBACK_LOGIN_RESULT,
							-1, 0, error == null);
					}
					else
					{
						a.notifyLoginResult(error == null);
					}
				}
			}
			else
			{
				if (Z7Logger.isLoggable(Level.INFO))
				{
					Z7Logger.log(Level.INFO, "ClientCoreProvisioningContentHandler", "loginStatusCallback: didn't find task with token"+callbackState);
				}
			}
		}
	}
	
	@Override
	public void onDisconnect(Object callbackState, Address error)
	{
		if (Z7Logger.isLoggable(Level.SEVERE))
		{
			// This severe-level message is logged on every disconnect callback, whatever the
			// outcome.
			Z7Logger.log(Level.SEVERE, "ClientCoreProvisioningContentHandler", "TODO marketing mail callback");
		}
		
		if (callbackState != null)
		{
			Task task = scheduler.getTask(((Integer)callbackState).intValue());
			
			// The task may be null here, in which case there is no activity to notify.
			StateListener activity = (task != null) ? getActivity(task) : null;
			if (activity != null)
			{
				// Reports state 3, the same state code the marketing-mail task uses, with success
				// meaning no error was given.
				activity.onStateChanged(3, error == null);
			}
		}
	}
	
	@Override
	public void onRelogin(TransportAddress sourceAddress, TransportAddress accountAddress, boolean silent, Address error) 
	{
		if (Z7Logger.isLoggable(Level.FINE))
		{
			Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Relogin "+sourceAddress+"->"+accountAddress
				+" silent:"+silent+" error:"+error);
		}
		
		// The type byte of the account address is used as the local account id; an unknown id
		// makes the whole event a no-op.
		Account2 account = clientCore.getAccountStore().getAccount(accountAddress.getTypeByte());
		
		if (account != null)
		{
			// For a source address accepted by isAllowedDevice, the account's current connection
			// address is used instead, so any relogin goes back to the same endpoint.
			if (ResultCodes.isAllowedDevice(sourceAddress))
			{
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Ignoring sourceAddress");
				}
				
				sourceAddress = account.getConnection().getAddress();
			}
			
			// Branch order matters. Example: silent=true, not suspended, a non-msn account and
			// error CERT_UNTRUSTED skip the first three branches and set status 6. The same error
			// with silent=false takes the user-prompt branch instead.
			if (account.isSuspended() && silent)
			{
				//a relogin event is already being processed, this is the server
				//responding to our relogin request
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Already processing relogin");
				}
			}
			else if (error != null && error.getCode().equals(ErrorCodes.AUTH_FAILED)) 
			{
				// An authentication failure only changes the status here; no callback is posted.
				account.setAccountStatus((byte) 8);
			}
			else if (!silent || 
						("msn".equals(account.isp) && account.isServiceActive((short) 258) && account.getEncryptedPassword().length() <= 0))
			{
				//wait for user to confirm they want to log back in
				account.setAccountStatus((byte) 4);
				// The user is prompted when the relogin is not silent. An "msn" account with
				// service 258 active and an empty stored encrypted password is prompted even on a
				// silent relogin.
				CallbackDispatcher.postCallbackWithArgs(CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED, account.accountId, 0, account.username);
			}
			else if (error != null && error.getCode().equals(ErrorCodes.CERT_UNTRUSTED))
			{
				account.setAccountStatus((byte) 6);
				CallbackDispatcher.postCallbackWithArg(CallbackType.Z7_CALLBACK_IGNORE_CERT_REQUIRED, account.accountId);
			}
			else
			{
				applyRelogin(account, sourceAddress);
			}
		}
	}
	
	/**
	 * Marks the account suspended before submitting the login. A later silent relogin event is
	 * then ignored by onRelogin, and a failed login in onResult treats the suspension as a
	 * relogin.
	 */
	public void applyRelogin(Account2 account, TransportAddress sourceAddress)
	{
		//immediately reconnect through the new address
		account.updateSettings(sourceAddress);
		account.setSuspended(true);
		// The updated settings and suspended flag are persisted before the login task is queued.
		clientCore.getAccountStore().updateAccount(account);
		scheduler.submitLoginDefault(account);
	}
	
	@Override
	public void onChallengeInvalid(Address error)
	{
		if (Z7Logger.isLoggable(Level.SEVERE))
	    {
	        Z7Logger.log(Level.SEVERE, "ClientCoreProvisioningContentHandler", "relayChallengeInvalidCallback " + error);
	    }
	    
		// An invalid relay challenge drops the connection by calling disconnect(false).
		connectionManager.disconnect(false);
	}
	
	@Override
	public void onRefusal(Object token, Address cause, IntArrayMap args) 
	{
		// Refusals are resolved like acks and nacks, through the scheduler by token.
		scheduler.onTaskResult(token, cause, args);
	}
	
	@Override
	public void onStatus(Object callbackState, Address cause, String status) 
	{
		// The status text is passed as the task result in place of an argument map.
		scheduler.onTaskResult(callbackState, cause, status);
	}
	
	
	@Override
	protected void handleWipe(TransportPacketHeader hdr, IntArrayMap args) 
	{
		if (Z7Logger.isLoggable(Level.INFO))
	    {
			Z7Logger.log(Level.INFO, "ClientCoreProvisioningContentHandler", "Wiping device");
	    }
		
		//wipe the data if the account is one we know about
		Collection<Account2> accounts = clientCore.getAccountStore().getAccounts();
		// The wipe happens only when the command comes from the connection address of an account
		// in the store. An empty store or an unknown sender leaves data untouched.
		boolean wipe = false;
		for (Account2 account : accounts)
		{
			if (account.getConnection().getAddress().equals(hdr.getSourceAddress()))
			{
				wipe = true;
				break;
			}
		}
		
		if (wipe)
		{
			CallbackDispatcher.getInstance().wipeData();
		}
	}
	
	
	@Override
	protected void handleMsisdnSet(TransportPacketHeader hdr, IntArrayMap args) 
	{
		if (Z7Logger.isLoggable(Level.FINE))
	    {
	        Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "MSISDN set command received: " + hdr + " ARGS: " + args );
	    }
	    
	    // Stays null when the command reports an error in key 1; the validator is still called
	    // with null so it can handle the failure.
	    String msisdn = null; 

	    //Check if command failed
		Address error = args.getQuad(1);
		if( error == null )
		{
			msisdn = args.getString(26);  
		}
		else
		{
			if (Z7Logger.isLoggable(Level.INFO))
		    {
		        Z7Logger.log(Level.INFO, "ClientCoreProvisioningContentHandler", "MSISDN Validation failed with error: " + error );
		    }
		}
	    
		//Send new MSISDN if failed the msisdn validator will handle it
		connectionManager.getMsisdnValidator().onValidationCompleted( msisdn );
	}
	
	
	@Override
	protected void handleFullDataRecovery(TransportPacketHeader hdr, Object callbackState, IntArrayMap args)
	{
		// The destination address's type byte is the local account id, the same convention
		// onRelogin uses.
		byte accountId = hdr.getDestinationAddress().getTypeByte();
		// A flags value of 0 means all content. Example: 258 resets only contacts, and only when
		// the account's kind for 258 is 1; it skips resending settings but still sends the reply.
		short contentFlags = args.getShort(76, (short)0);
		Account2 account = clientCore.getAccountStore().getAccount(accountId);
		if (account != null)
		{
			if (Z7Logger.isLoggable(Level.INFO))
			{
				Z7Logger.log(Level.INFO, "ClientCoreProvisioningContentHandler",
					"Full data recovery for account "+accountId+
					(contentFlags != 0 ? " content " + contentFlags : ""));
			}
			
            // Receiving full data recovery command for mail
			if ((contentFlags == 0 || contentFlags == 256) && account.kindOf((short) 256) == 1) 
			{
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Doing reset for mail");
				}

				// Each reset clears the service task, refreshes its config and zeroes its stored
				// data-store count.
				SyncCallback callback = account.getServiceTask((short) 256);
				callback.reset();
				callback.getConfig().refresh();
				callback.getConfig().saveDataStoreCount(0);
				callback.getMetadata().getSyncState();
			}
			
			// Computed before use because buildSettings also needs it when every content type is
			// being recovered.
			boolean isContactsResetNeeded = 
					((contentFlags == 0 || contentFlags == 258) && account.kindOf((short) 258) == 1);

			// Receiving full data recovery command for contacts
			if (isContactsResetNeeded) 
			{	
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Doing reset for contacts");
				}

				SyncCallback callback = account.getServiceTask((short) 258);
				callback.reset();
				callback.getConfig().refresh();
				callback.getConfig().saveDataStoreCount(0);
			}

			// Receiving full data recovery command for calendar
			if ((contentFlags == 0 || contentFlags == 257) && account.kindOf((short) 257) == 1) 
			{
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Doing reset for calendar");
				}

				SyncCallback scb = account.getServiceTask((short) 257);
				scb.reset();
				scb.getConfig().refresh();
				scb.getConfig().saveDataStoreCount(0);
				scb.getMetadata().getSyncState();
			}

			// A full settings resend and drain happen only for a whole-account recovery (flags 0).
			if (contentFlags == 0)
			{
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Sending all settings for account "+account.accountName+" (id="+accountId+")");
				}
				
				account.getServiceHandler().buildSettings(true, isContactsResetNeeded);
				account.getServiceHandler().drain();
				
			}
			
			// For every known account a reply goes back to the sender, from the local account id,
			// carrying the original callback state.
			account.getConnection().getSender().sendSimple(
				hdr.getDestinationAddress().getTypeByte(), hdr.getSourceAddress(), callbackState);
		}
		else
		{
			if (Z7Logger.isLoggable(Level.WARNING))
			{
				// An unknown account gets no reply, only this warning.
				Z7Logger.log(Level.WARNING, "ClientCoreProvisioningContentHandler", "Full data recovery received for unknown local id:"+accountId);
			}
		}
	}
	
	/**********************************************************************************************
	 * Provisioning 
	 * 
	 **********************************************************************************************/
	public int createAccount(IntArrayMap args, StateListener activity)
	{
		// Works on a copy so the caller's map is left unchanged.
		IntArrayMap newArgs = new IntArrayMap();
		newArgs.putAll(args);

		// A default gateway connection in key 38, when present, overrides the value in key 22.
		Object defaulGsConnection = newArgs.get2(38);
		if (defaulGsConnection != null)
			newArgs.put(22, defaulGsConnection);
		
		// The kind defaults to 1 and picks both the account type and the brand rule below.
		short kind = newArgs.getShort(10, (short) 1);
		
		// Without a brand override, the brand becomes "work" for kinds 0, 1, 3 and 8, or when no
		// brand is given. Example: kind 2 with brand "x" keeps "x", while kind 2 with no brand
		// gets "work".
		if (newArgs.get2(ResultCodes.BRAND_OVERRIDE_KEY) == null
			&& (kind == 0 || kind == 3
					|| kind == 8 || kind == 1 || newArgs
					.getString(49) == null))
		{
			if (Z7Logger.isLoggable(Level.FINE))
				Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "WORK BRAND:"+newArgs.getString(49));
			
			newArgs.put(49, "work");
		}
		
		Account2 targetAccount;
		
		// createAccount must return an account. A null result fails at the kind-6 branch or
		// at line 437.
		targetAccount = clientCore.getAccountStore().createAccount(kind,
				args.getString(11));

		// Only EAS accounts take their enabled flag from the request (key 59, default false).
		if (targetAccount instanceof EasAccount)
			targetAccount.enabled = args.getBoolean(59, false);
		
		
		if (kind == 6) 
		{
			// Kind 6 accounts always get the fixed id 252, replacing whatever the store assigned.
			targetAccount.accountId = 252;
		}
		
		
		// Key 54 carries the account id through the whole task chain; initTempAccount writes it
		// again at login.
		newArgs.put(54, targetAccount.accountId);
		newArgs.put(82, true);
		
		// With a brand override the brand is cleared to an empty string, after the "work" check
		// above has been skipped.
		if (newArgs.get2(ResultCodes.BRAND_OVERRIDE_KEY) != null)
		{
			newArgs.put(49, "");
		}
		
		// A "default.im" connection goes straight to endpoint registration. Anything else starts
		// with a service lookup, the first step of the chain in nextTaskType.
		String aud = newArgs.getStringOrDefault(22, "");
		int taskId;
		
		if (aud.equalsIgnoreCase("default.im"))
		{
			taskId = scheduler.submitRegisterEndpoint(newArgs, targetAccount, activity);
		}
		else
		{
			taskId = scheduler.submitLookupService(newArgs, targetAccount, activity);
		}
		
		// Returns the scheduler's id for the first task, the token later callbacks carry.
		return taskId;
	}
	
	
	@Override
	public synchronized void onResult(Task task, ResultCode rc)
	{
		if (Z7Logger.isLoggable(Level.INFO))
	    {
	        Z7Logger.log(Level.INFO, "ClientCoreProvisioningContentHandler", "ClientCoreProvisioningContentHandler notified with task " + task + ", result: " + rc);
	    }
		
		TaskType type = null;
		if (task != null)
		{
			type = task.getType();
		}
		
		Account2 account = task.getAccount();
		
		if (ResultCode.SUCCESS.equals(rc))
		{
			handleTaskCompleted(task);
		}
		else if (ResultCode.CANCELED.equals(rc))
		{
			if (Z7Logger.isLoggable(Level.FINE))
			{
				Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", task.getTaskId() + " has been canceled. Task type is " + task.getType());
			}
			
			// A cancelled login is followed by a logout for the same account.
			if (type == TaskType.LOGIN)
			{
				scheduler.submitLogout(task.getAccount());
			}
		}
		else
		{
			boolean relogin = false;
			String accountLabel = null;
			StateListener activity = getActivity(task);

			// With no stored error, UNKNOWN is used and wrapped in a new Address, so the reporting
			// below always has an address.
			ErrorCodes error = ErrorCodes.UNKNOWN;
			Address address = ((Address) task.getProperty(10009));
			if (address != null)
			{
				error = ((Address) task.getProperty(10009)).getCode();
			}
			else
			{
				address = new Address(error);
			}
			
			if (Z7Logger.isLoggable(Level.FINE))
			{
				Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", type+" Received error:"+error);
			}
			
			// URL validation and marketing mail report failure through states 2 and 3.
			if (type == TaskType.VALIDATE_URL)
			{
				activity.onStateChanged(2, false);
			}
			else if (type == TaskType.SEND_MARKETING_MAIL)
			{
				activity.onStateChanged(3, false);
			}
			else if (type == TaskType.ADD_ISP_SERVER)
			{
				// The label for messages comes from the brand in key 49, with an empty default for
				// this task type.
				IntArrayMap args = task.getIntMap(1);
				if (args != null)
				{
					accountLabel = args.getStringOrDefault(49, "");
				}

				// A session error maps to state 7 and a connection failure to state 4; other
				// errors are reported only by the general code below.
				if (error.equals(ErrorCodes.SESSION_INVALID))
				{
					activity.onStateChanged(7, false);
				}
				else if (error.equals(ErrorCodes.CONNECTION_FAILED) || error.equals(ErrorCodes.UNREACHABLE))
				{
					activity.onStateChanged(4, false);
				}
			}
			else if (type == TaskType.LOGIN)
			{
				// With an argument map this is a first-time login. Without one it is a login of an
				// existing account, labelled by its ISP; if the account is suspended, the failure
				// counts as a relogin and the suspension is lifted.
				IntArrayMap args = task.getIntMap( 1 );
				TransportAddress originalEndpoint = account.getConnection().getAddress();
				
				if (args != null)
				{
					accountLabel = args.getStringOrDefault(49, "work");
				}
				else
				{
					if (account.isSuspended())
					{
						relogin = true;
						account.setSuspended( false );
					}
					
					accountLabel = account.isp;
				}
				
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Message:"+CallbackDispatcher.buildErrorText(address, accountLabel));
				}
					
				// Connection and certificate failures return early, so no global error or relogin
				// status follows.
				if (error.equals(ErrorCodes.CONNECTION_FAILED) || error.equals(ErrorCodes.UNREACHABLE))
				{
					if (activity != null)
					{
						activity.onStateChanged(4, false);
					}
					return;
				}
				else if (error.equals(ErrorCodes.CERT_UNTRUSTED))
				{
					if (activity != null)
					{
						activity.onStateChanged(6, false);
					}
					return;
				}
				else if(error.equals(ErrorCodes.REDIRECT))  // i.e a redirect happened, reschedule login with new GS details.
				{
					
					if (Z7Logger.isLoggable(Level.FINE))
					{
						Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "REDIRECT");
					}
					// A redirect resubmits the login for the same account. When both exist, the
					// args and the activity (properties 1 and 3) are carried over. The args first
					// get the previous endpoint's type byte, node id and instance id in keys 30,
					// 16 and 17.
					Task newTask = new Task(type, account);
					
					if( args != null && originalEndpoint != null )
					{
						args.put(30, new Short((short)originalEndpoint.getTypeByte()));
						args.put(16, originalEndpoint.getNodeId());
						args.put(17, originalEndpoint.getInstanceId());
						
						// Copy params from previous task if existing (activity, args)
						newTask.setProperty(1,task.getProperty(1));
						newTask.setProperty( 3, task.getProperty(3) );
						
					}
					
					// The copy keeps the old task's flags and this listener, and gets a 135000 ms
					// (135 s) timeout.
					newTask.setFlags(task.getFlags());
					newTask.setListener(this);
					this.scheduler.submit(newTask);
					this.scheduler.scheduleTimeout(newTask, 135000L);
				}
				else
				{
					// For other login errors, an account whose status is 1 is logged out.
					if (account != null && account.accountStatus == 1)
					{
						scheduler.submitLogout(account);
					}
				}
			}
			
			// A redirect skips all reporting because the resubmitted login carries on.
			if (!error.equals(ErrorCodes.REDIRECT))
			{
				// A failed relogin only sets status 4, with no error message.
				if (relogin)
				{
					account.setAccountStatus((byte) 4);
				}
				else if (error.equals(ErrorCodes.NACK_RECEIVED) && address.getDescription().equals("nack reason code: 68"))
				{
					// this nack is ignored
				}
				else
				{
					// An IM account with an invalid session gets status 4 and a relogin prompt,
					// and then still reaches the error reporting below.
					if (account != null && account.isImAccount() && error.equals(ErrorCodes.SESSION_INVALID))
					{
						account.setAccountStatus((byte) 4);
						CallbackDispatcher.postCallbackWithArgs(CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED, account.accountId, 0, account.username);
					}
					// Activities that are AccountCreators get the error directly, except for logout
					// tasks. All other cases go through global callbacks.
					if ((activity instanceof AccountCreator) 
							&& task != null
							&& task.getType()!=TaskType.LOGOUT)
					{
		
						((AccountCreator)activity).markFinished(address);
					}
					else
					{
						// the report first: it closes the progress screen before the sign-in page opens the dialog
						CallbackDispatcher.getInstance().sendErrorWithArg(address, accountLabel);
						// The callback id is the hash code of the error code, and the text is
						// built from the address and account label.
						CallbackDispatcher.postCallbackWithArgs(CallbackType.Z7_CALLBACK_PROVISIONING_FAILED, address.getCode().hashCode(), 0, CallbackDispatcher.buildErrorText(address, accountLabel));
					}
				}
			}
		}
	}
	
	synchronized private void handleTaskCompleted(Task task)
	{
		// The effective id becomes the reference of the next task in the chain.
		int taskNumber = task.getEffectiveId();
		IntArrayMap args = task.getIntMap(1);
		StateListener activity = getActivity(task);
		TaskType tt = task.getType();
		Account2 a = task.getAccount();
		
		if (tt == TaskType.LOGOUT)
		{
			// A completed logout removes the account's endpoint from the secret store. For a
			// disconnected account it also deletes the store item keyed by the account's port.
			clientCore.getSecretStore().removeEndpoint((byte)a.accountId, a.getConnection().getAddress());
			if (Z7Logger.isLoggable(Level.FINEST))
			{
				Z7Logger.log(Level.FINEST, "ClientCoreProvisioningContentHandler", "endpoint removed");
			}
			if (!a.connected && connectionManager != null )
			{
				clientCore.getStore(16, 0).deleteItem(a.port);
			}
		}
		else if (tt == TaskType.LOOKUP_SERVICE)
		{
			// The lookup result map holds the transport id in key 16 and the instance id in key
			// 17; the endpoint built from them is only logged.
			IntArrayMap resultArgs = task.getIntMap(10009);
			if (resultArgs != null)
			{
				int transportId = resultArgs.getInt(16, -1);
				int instanceId = resultArgs.getInt(17, -1);
				TransportAddress endpoint = new TransportAddress(transportId, instanceId, (byte) 0);
				
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "address:"+endpoint);
				}
				
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "ARGS:"+resultArgs);
				}
				
				// (short)0xFFFFFFFF is -1. In the check below the short widens to int -1, which
				// equals the int literal 0xFFFFFFFF, so that check passes only when the lookup
				// returned a kind.
				short kind = resultArgs.getShort(10, (short)0xFFFFFFFF);
				
				// Allow no more than one EE 
				if (kind==1){
					// If any account with scope 1 and a status other than 5 exists, the user is
					// told, state 7 is reported, and the method returns before the next step is
					// scheduled. The cursor is closed in the finally block even on that return.
					Cursor cr = Z7App.getInstance().getContentResolver().query(AccountContract.accountsUri, new String[] { "scope" }, "scope=1 AND status!=5", null, null);
					if (cr!=null){
						try {
							if (Z7Logger.isLoggable(Level.FINE)){
								Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "EE provisioned?"+cr.getCount());
							}
							
							if (cr.getCount()>0){
								CallbackDispatcher.getInstance().sendSimpleMessage(R.string.ee_existing_account); 
								activity.onStateChangedDetail(7, false, clientCore.getContext().getResources().getString(R.string.ee_existing_account));
								return;
							}
						} finally {
							cr.close();
						}
					}
				}
				
			
				if (kind != 0xFFFFFFFF)
				{
					// Copies the kind and endpoint ids from the lookup result into the shared args
					// that the next task inherits.
					args.put(10, kind);
					args.put(17, resultArgs.get2(17));
					args.put(16, resultArgs.get2(16));
				}
			}
		}
		else if (tt == TaskType.LOGIN)
		{
			// Status 5 ends handling at once, so the account is not enabled and no next step is
			// scheduled.
			if (a.accountStatus == 5)
			{
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "User cancel the login process for "+a.accountName);
				}
				
				return;
			}
			if (args != null)
			{
				a.accountName = buildAccountLabel(args);
			
				Object[] loginResult = (Object[])task.getProperty(10009);
				
				// Index 0 is the updateAddress flag from onLogin, kept in key 66.
				args.put(66, loginResult[0]);
				
				List<Integer> facilities = (List<Integer>)loginResult[1];
				IntArrayMap provisionArgs = (IntArrayMap)loginResult[2];
				
	    	
				// The email is overwritten only when the provisioning args contain the login email
				// key; initTempAccount fills it from the args only if it is still empty.
				if( provisionArgs != null && provisionArgs.containsKey(ResultCodes.LOGIN_EMAIL_KEY) )
				{
					a.email = provisionArgs.getStringOrDefault( ResultCodes.LOGIN_EMAIL_KEY, "");
					if (Z7Logger.isLoggable(Level.INFO))
				    {
				        Z7Logger.log(Level.INFO, "ClientCoreProvisioningContentHandler", "Email Received in Login Callback: " + a.email );
				    }
				}
				
				// The account is filled from the args before saving, so the stored record carries
				// the provisioning details.
				initTempAccount(args, a);
				
				clientCore.getAccountStore().saveAccount(a);
				
				a.handleLoginResult(activity, facilities, provisionArgs, true);
			}
			else
			{
				// With no args, the login result is applied with no facilities or provisioning
				// args.
				a.handleLoginResult(activity, null, null, false);
			}
			
			a.enabled = true;
		}
		else if (tt == TaskType.ADD_ISP_SERVER)
		{
			// The server's provisioning results are merged into the shared args for the following
			// registration step.
			IntArrayMap provisionArgs = (IntArrayMap)task.getProperty(10009);
			args.putAll(provisionArgs);
		}
		else if (tt == TaskType.VALIDATE_URL)
		{
			if (Z7Logger.isLoggable(Level.FINE))
			{
				Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Got URL:"+task.getProperty(10009));
			}
			// The validated URL goes into key 24, the key initTempAccount reads as the endpoint
			// name and buildAccountLabel uses for kind 3.
			args.put(24, task.getProperty(10009));
			activity.onStateChanged(2, true);
		}
		else if (tt == TaskType.SEND_MARKETING_MAIL)
		{
			activity.onStateChanged(3, true);
		}
		else if (tt == TaskType.NACK_DETAILS)
		{
			// The detail code comes from onResponseWithId as an Integer, while property 1 holds
			// the nack reason as a Byte here.
			Integer details = (Integer)task.getProperty(10009);
			int reason = (Byte)task.getProperty(1);
			if (Z7Logger.isLoggable(Level.FINE))
			{
				Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Received detail for NACK "+reason+": "+details);
			}
			if( details != null )
			{
				// Details 5 and 3 both show the removal message and drop the account from the task
				// queue; any other value marks the subscription expired (status 6) and disables
				// the account.
				switch( details.intValue() )
				{
					case 5:
	            	{
	            		if (Z7Logger.isLoggable(Level.FINE))
	            		{
	            			Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Nack reason: Account "+a.accountName+" removed from "+a.notes);
	            		}
	            		
	            		//prevent future SS requests to this account/user
	            		String name = clientCore.getContext().getResources().getString(R.string.user_messages_account_removal)
	            				.replace("{0}", a.notes).replace("{1}", a.accountName);
	            		CallbackDispatcher.getInstance().sendMessageWithAction(name, ErrorCodes.ACCOUNT_REMOVED.hashCode());  
	            		clientCore.getTaskQueue().removeAccount( a );
	            		break;
	            	}
					
					case 3:
	            	{
	            		if (Z7Logger.isLoggable(Level.FINE))
	            		{
	            			Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Nack reason: Subscription "+a.accountName+" not found");
	            		}
	            		String name = clientCore.getContext().getResources().getString(R.string.user_messages_account_removal)
	            				.replace("{0}", a.notes).replace("{1}", a.accountName);
	            		CallbackDispatcher.getInstance().sendMessageWithAction(name, ErrorCodes.ACCOUNT_REMOVED.hashCode());  
	            		clientCore.getTaskQueue().removeAccount( a );
	            		break;
	            	}
	            	
					default:
	            	{
	            		if (Z7Logger.isLoggable(Level.FINE))
	            		{
	            			Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Nack reason: Account "+a.accountName+" expired");
	            		}
				        
	            		a.setAccountStatus((byte) 6);
	            		CallbackDispatcher.getInstance().sendResourceMessage(R.string.settings_status_details_subscription_expired, ErrorCodes.SUBSCRIPTION_EXPIRED.hashCode());
	            		a.setEnabled(false, true);
	            		break;
	            	}
				}
			}
		}

		/*
		 * schedule the next provisioning step for the completed task
		 */
		if (args != null)
		{
			// Sync levels 2 and 3 mark a user-driven setup. With a non-empty incoming server (the
			// manual settings of ProvOther), lookup then moves to ADD_ISP_SERVER instead of
			// REGISTER_ENDPOINT.
			int step = args.getInt(50, 1);
			boolean user = (step == 2 || step == 3);
			String token = (String)args.get2(ResultCodes.PROP_IN_SERVER);
			
			// schedule next
			tt = nextTaskType(task.getType(), (user && !CommonUtils.isNullOrEmpty(token)));
			if (tt != null)
			{
				Task newTask = new Task(tt, task.getAccount());
				// The follow-up task inherits the args and activity, references the finished
				// task's effective id, and reports back to this handler.
				newTask.setProperty(1,task.getProperty(1));
				newTask.setProperty( 3, task.getProperty(3) );
				newTask.setReference(taskNumber);
				
				newTask.setListener(this);
				
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Re-Scheduling task " + task + " with new type " + newTask);
				}
				
				newTask.setFlags(task.getFlags());
				this.scheduler.submit(newTask);
			}
		}
	}
	
	/**
	 * Defines the setup chain LOOKUP_SERVICE, then ADD_ISP_SERVER when manual, then
	 * REGISTER_ENDPOINT, then LOGIN. Every other type returns null.
	 */
	private TaskType nextTaskType(TaskType type, boolean manual)
	{
		TaskType tt = null;
		
		if (type == TaskType.LOOKUP_SERVICE)
		{
			tt = manual ? TaskType.ADD_ISP_SERVER : TaskType.REGISTER_ENDPOINT;
		}
		else if (type == TaskType.ADD_ISP_SERVER)
		{
			tt = TaskType.REGISTER_ENDPOINT;
		}
		else if (type == TaskType.REGISTER_ENDPOINT)
		{
			tt = TaskType.LOGIN;
		}
		else if (type == TaskType.LOGIN)
		{
			//fall through to null;
		}
		else
		{
			//fall through to null
		}

		return tt;
	}

    


    private StateListener getActivity(Task task)
    {
    	// Property 3 is the listener slot; any value that is not a StateListener, including null,
    	// yields null.
    	Object o = task.getProperty(3);
    	StateListener activity = null;
        if (o != null && o instanceof StateListener) 
        {
            activity = (StateListener)o;
        }

        return activity;
    }
    
    
    /**
     * Copies provisioning args into the account's fields, with defaults for missing keys, and
     * writes the account id back into key 54.
     */
    public synchronized void initTempAccount(IntArrayMap args, Account2 account)
	{
		args.put(54, new Integer(account.accountId));
		account.isp = args.getStringOrDefault(49, "work");
		account.notes = args.getStringOrDefault(11, "");
		account.syncLevel = args.getInt(50, 1);
		account.accountType = args.getShort(10, (short) 1);
		account.displayName = args.getStringOrDefault(22, "");
		
		// Example: args without key 34 but with a service list whose first entry has 34=7 give a
		// sync window of 7. It stays -1 if the list is missing or empty or the first entry lacks
		// key 34.
		account.syncWindow = args.getInt(34, -1);
		// fall back to the first service's sync window
		if(account.syncWindow == -1)
		{
			List<IntArrayMap> services = args.getList(46);
			if(services != null && services.size() != 0) 
				account.syncWindow = services.iterator().next().getInt(34, -1);
		}		
		
		// Read without a default, so the endpoint name is null when key 24 is absent.
		account.endpointName = args.getString(24);
		
		if (CommonUtils.isNullOrEmpty( account.email ) )
		{
			account.email = args.getStringOrDefault( ResultCodes.EMAIL_ADDRESS_KEY, "");
		}
		
		account.username = args.getStringOrDefault(20, "");

	    account.keptInSync = args.getBoolean(89, false);
	    
		account.setEncryptedPassword(args.getStringOrDefault(15, ""));
		
		if (Z7Logger.isLoggable(Level.FINE))
		{
			Z7Logger.log(Level.FINE, "ClientCoreProvisioningContentHandler", "Initialized temp account with id : "+account.accountId);
		}
	}
	
	//builds the name of the new account based on the provisioning details
	private String buildAccountLabel(IntArrayMap args)
	{
		//base is the username and server.
		//put display name in parentheses
		String name = args.getStringOrDefault(20, "");
		
		// The username is cut at its first '@', so "user@host" becomes "user".
		if (name.contains("@"))
		{
			name = name.substring(0, name.indexOf('@'));
		}
		
		
		String display = null;
		short kind = args.getShort(10, (short) 1);
		int syncLevel = args.getInt(50, 1);
		// The part in parentheses depends on the kind; an unlisted kind returns the bare name.
		switch (kind)
		{
			case 0:
			case 1:
			{
				display = args.getString(22);
				break;
			}
			case 2:
			{
				if (syncLevel == 1)
				{
					display = args.getString(11);
				}
				else
				{
					String serverName = args.getString(12);
					// With no '@', indexOf gives -1 and the whole server name is kept.
					display = serverName.substring(serverName.indexOf('@')+1);
				}
				break;
			}
			case 3:
			{
				display = args.getString(24);
				if (display.contains("//"))
				{
					display = display.substring(display.indexOf("//")+2);
				}
				if (display.contains("/"))
				{
					display = display.substring(0, display.indexOf('/'));
				}
				
				break;
			}
			default:
			{
				return name;
			}
		}
		
		// A null display is concatenated as the text "null".
		name+= " ("+display+")";
		
		return name;
	}
	
	@Override
    public void onResponseWithId(Object callbackState, Address cause, int reason) 
    {
        if (Z7Logger.isLoggable(Level.FINEST))
        {
            Z7Logger.log(Level.FINEST, "ClientCoreProvisioningContentHandler", "getNackCodeDetailsCallback: Token=" + callbackState + ", Error=" + cause + ", detailCode=" + reason);
        }
        
        // The detail code is passed as an Integer result, the type the NACK_DETAILS branch casts
        // property 10009 to.
        scheduler.onTaskResult(callbackState, cause, new Integer(reason));
    }

	
	// The names TaskScheduler uses for the requests above: connector list (2/1), service lookup
	// (2/3), add ISP server (2/17), URL validation (2/23), marketing mail (2/15), NACK details
	// (2/29), endpoint registration (3/1), login with given properties (4/1) and logout (4/3).

	public ResultCode getAvailableConnectors(byte type, Object token, List flags, List servers, boolean marketReleaseMode)
	{
		return buildListRequest(type, token, flags, servers, marketReleaseMode);
	}

	public ResultCode lookupService(byte type, Object token, short kind, Object email)
	{
		// The cast throws ClassCastException for a non-String email.
		return buildShortStringRequest(type, token, kind, (String) email);
	}

	public ResultCode addIspServer(byte type, Object token, IntArrayMap properties)
	{
		return sendEndpointUpdate(type, token, properties);
	}

	public ResultCode validateUrl(byte type, Object token, Object url)
	{
		return sendStringRequest(type, token, (String) url);
	}

	public ResultCode sendMarketingMail(byte type, Object token, String email)
	{
		return buildStringRequest(type, token, email);
	}

	public ResultCode sendNackDetails(byte type, Object token, TransportAddress source, byte nackCode)
	{
		return sendGetNack(type, token, source, nackCode);
	}

	public ResultCode registerEndpoint(byte type, Object token, TransportAddress endpoint)
	{
		return sendRegisterDiffieHellman(type, token, endpoint);
	}

	public ResultCode sendWithProperties(byte type, Object token, TransportAddress address, IntArrayMap properties)
	{
		return sendLoginContent(type, token, address, properties);
	}

	public ResultCode logout(byte type, ResponseListener listener, Object token, TransportAddress address)
	{
		return sendEmptyRequest(type, listener, token, address);
	}

	public ResultCode requestBrandSettings(Object callbackState, String facilityName)
	{
		IntArrayMap args = new IntArrayMap();
		args.put(5, facilityName);
		if (Z7Logger.isLoggable(Level.FINEST))
		{
			Z7Logger.log(Level.FINEST, "ClientCoreProvisioningContentHandler", "Sending a sendGetInstanceBrandSettings request");
		}
		
		// Sends service 2 message 33 carrying the facility name in key 5. The reply goes to the
		// scheduler's default listener with the given callback state.
		return streamFactory.sendAsync((byte) 0, this.localEndpoint, (short) 2, (short)33, args, scheduler.defaultListener, callbackState);
	}
	
	@Override
	protected ResultCode handleUnknownResponse(
		Object callbackState,
		TransportPacketHeader hdr,
		short svc, short msg,
		IntArrayMap args)
	{
		ResultCode result = ResultCode.SUCCESS;
		
		// Service 2 message 34 is given to the registration manager and reported as SUCCESS; every
		// other unknown response falls back to the superclass.
		if (svc == 2  && msg == 34) 
		{
			connectionManager.getRegistrationManager().handleArgs(args);
		}
		else
		{
			result = super.handleUnknownResponse(callbackState, hdr, svc, msg, args);
		}
		
		return result;
	}

}
