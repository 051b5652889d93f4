/*
 * Controls when pending mail changes are sent for one account. Enabling the session or receiving a
 * result schedules a send task, unless the account has status 4 or a relogin is pending for the
 * resolver's data type. The session builds its key resolver as a DataTypeDisplay for the content
 * type, and that resolver's getKeyType selects both the service task and the relogin check. A
 * scheduled task id and a resend counter are kept between calls, and clearScheduledTask resets
 * both together.
 */
package com.pelvitec.sync2;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import java.util.logging.Level;

/**
 * Sync session for mail; schedules the sending of pending changes.
 */
public class MailSyncServiceInfo extends SyncSession
{
    private short syncType;
    private final AccountCache mailStore;
    private final Account2 folderStore;
    private boolean forceSend = false;
    private int resendCount = 0;
    /**
     * Id returned by the task scheduler for the queued send; null means nothing is queued, and
     * each new submission cancels the previous id first.
     */
    private Integer scheduledTaskId = null;
	
	public MailSyncServiceInfo
	(
	    AccountCache mailStore,
		PacketSender packetSender,
		TransportAddress nsitransportaddres, 
		Account2 account,
		short contentType, 
		ResponseListener responseListener,
		SyncService svc,
		SyncMapAccess syncmapAccess,
		short syncType)
	{
		// The account id is narrowed to a byte, so only its low 8 bits reach the parent session.
		super(packetSender, nsitransportaddres, (byte) account.accountId,
            new DataTypeDisplay(contentType), responseListener, svc, syncmapAccess);
        this.mailStore = mailStore;
        this.folderStore = account;
		this.syncType = syncType;
	}

	@Override
	public SyncMapProcessor createProcessor()
	{
	    return new SyncMapProcessor(syncType, this, true, true);
	}
	
	@Override
	public ResultCode setEnabled(boolean force)
	{
        forceSend = force;

		if (Z7Logger.isLoggable(Level.INFO))
        {
		    Z7Logger.log(Level.INFO, "SDSyncServiceInfo", "Z7ClientMailSyncServiceInfo.scheduleSend(), force = " + force);
        }
		final Account2 acctInfo = mailStore.getAccount(flags);
        // Sending is skipped, with only an INFO log, when the account status is 4 or a relogin is
        // pending for this session's data type; SUCCESS is returned either way.
        if (acctInfo.accountStatus != 4 && !acctInfo.isServiceRelogin(getKeyResolver().getKeyType()))
        {
        	scheduleTask();
        }
        else
        {
            if (Z7Logger.isLoggable(Level.INFO))
            {
                Z7Logger.log(Level.INFO, "SDSyncServiceInfo", "Not sending data, relogin pending or service is paused");
            }
        }
        return ResultCode.SUCCESS;
	}

	@Override
	public ResultCode handleResult(final ResultCode reasonCode)
	{
		if (Z7Logger.isLoggable(Level.INFO))
        {
            Z7Logger.log(Level.INFO, "SDSyncServiceInfo", "Z7ClientMailSyncServiceInfo.scheduleResend(), reasonCode = " + reasonCode.getCode());
        }

        // DO RESEND
		final Account2 acctInfo = mailStore.getAccount(flags);
        if (acctInfo.accountStatus != 4 && !acctInfo.isServiceRelogin(getKeyResolver().getKeyType()))
        {
            // A result whose code contains all of the NACK bits counts as a negative
            // acknowledgement and bumps the resend counter; any other result schedules a normal
            // send.
            if ((reasonCode.getCode() & ResultCode.NACK.getCode()) == ResultCode.NACK.getCode())
            {
                resendCount++;
                if (resendCount >= 0)
                {   
            		if (Z7Logger.isLoggable(Level.FINE))
                    {
                        Z7Logger.log(Level.FINE, "SDSyncServiceInfo", "DO RESEND!!!!!!! After NACK retry:" + resendCount);
                    }
                    // The delay grows with the square of the resend count as 10 * 1000 * (1 +
                    // n*n), so the first NACK gives 20000 and the second gives 50000.
                    long timeout = 10 * 1000L * (1L + (resendCount * resendCount));
                    if (Z7Logger.isLoggable(Level.FINE))
                    {
                        Z7Logger.log(Level.FINE, "SDSyncServiceInfo", "Waiting " + (timeout) + " seconds to retry");
                    }
                    if (Z7Logger.isLoggable(Level.WARNING))
                    {
                        Z7Logger.log(Level.WARNING, "SDSyncServiceInfo", "TODO scheduleResend Z7_TASK_NET_TIMEOUT_CHECK");
                    }
                }
            }
            else
            {
            	scheduleTask();
            }
        }
		else
        {
            if (Z7Logger.isLoggable(Level.INFO))
            {
                Z7Logger.log(Level.INFO, "SDSyncServiceInfo", "Not sending data, relogin pending or service is paused");
            }
        }
		return ResultCode.SUCCESS;
	}
	
    /**
     * Schedules a send task, replacing a scheduled one when more items are pending.
     */
    public void scheduleTask()
    {
    	// The service task for this data type is cast to SyncContentHandlerImpl; a missing task
    	// counts as having no pending items.
    	final SyncContentHandlerImpl syncCHandler = (SyncContentHandlerImpl) folderStore.getServiceTask(keyResolver.getKeyType());
        
        boolean hasPendingItems = syncCHandler != null ? syncCHandler.hasPendingItems() : false;
    	
    	// A new task is submitted when none is queued, or when items are pending even though one
    	// is queued. With a queued task and nothing pending, the call does nothing.
    	if (!hasScheduledTask() || hasPendingItems) //no task or if we have more items
    	{
    		if (scheduledTaskId != null)
    		{
    			folderStore.getTaskScheduler().cancelTask(scheduledTaskId.intValue());
    		}
    		scheduledTaskId = folderStore.getTaskScheduler().submitSendPendingChanges(folderStore, this, hasPendingItems);
    	}
    }

    public boolean hasScheduledTask()
    {
    	return scheduledTaskId != null;
    }
    
    public void clearScheduledTask()
    {
    	scheduledTaskId = null;
    	// Resetting the counter here restarts the delay growth at 20000 on the next negative
    	// acknowledgement.
    	resendCount = 0;
    }

	@Override
	public void setListener(TransportAddress listener) 
	{
		this.listener = listener;
	}
}
