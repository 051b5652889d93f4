/*
 * Runs on the given Looper and routes service messages by what code to the account store, the
 * scheduler, the connection registry, the contact manager or local listener registration. Codes
 * with no branch of their own are broadcast through serviceApi when it exists. handleMessage logs
 * any exception, so none escapes the looper. Code 41 polls an account by re-posting itself every
 * 10 seconds; code 43 first refreshes every account's connection and then runs the same poll.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.preferences.common.Z7ServiceCallbackListener;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.collection.ResultCode;

import java.util.Collection;
import java.util.logging.Level;

class ServiceHandler extends Handler {

    final Z7Service service;
    public ServiceHandler(Z7Service service, Looper looper)
    {
        super( looper );
        this.service = service;
    }

    /*
    * (non-Javadoc)
    *
    * @see android.os.Handler#handleMessage(android.os.Message)
    */
    @Override
    public void handleMessage(Message msg) {

        try {
            handleServiceMessage(msg);
        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.logThrown(Level.WARNING, "Z7Service",
                        "Error in service handler", ex);
            }
        }
    }

    private void handleServiceMessage(Message msg) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log( Level.FINEST, "Z7Service"
                     , "callback message " + msg + "   Data:"
                                           + msg.getData()
                     );

        }

        switch (msg.what) {
            case 43:
                Collection<Account2> accounts2 = service.serviceContext.getAccountStore().getAccounts();
                // Every account's connection is refreshed before the code 41 branch polls the
                // account in arg1.
                for( Account2 account : accounts2 )
                {
                    account.refreshConnection( true );
                }
                // FALLTHROUGH
                case 41:
                {
                    // arg1 is the account id; an unknown account, or one that is not a feed
                    // account, ends the poll with no action.
                    final Account2 feedAccount = service.serviceContext.getAccountStore().getAccount(msg.arg1);
                    if (feedAccount != null)
                    {
                        short kind = -1;
                        if (feedAccount.isFeedAccount()) kind = 282;

                        if (kind != -1)
                        {
                            // A nonzero kindOf result ends polling and, for feed accounts, posts
                            // an OK feed callback.
                            if (feedAccount.kindOf(kind) != 0)
                            {
                                if (feedAccount.isFeedAccount())
                                    CallbackDispatcher.getInstance().feedCallback(ResultCode.OK, null);
                                return;
                            }
                            // replace the previous task and poll again after a delay
                            int taskId = msg.arg2;
                            service.scheduler.cancelTask(taskId);
                            taskId = service.scheduler.submitActivateService(feedAccount, kind,1, true);
                            sendMessageDelayed( Message.obtain( this, 41, msg.arg1,taskId ), 10000 );
                        }
                    }
                }
                break;
            case 81:
                service.connectionRegistry.reportDrmViolation(msg.arg1);
                break;

            case 502:
                // msg.obj must be a Z7ServiceCallbackListener, and registration happens on this
                // handler's thread.
                service.registerLocalListener((Z7ServiceCallbackListener)msg.obj);
                break;
            case 503:
                service.unregisterLocalListener((Z7ServiceCallbackListener)msg.obj);
                break;

            case 47:
            {
                final Object enabled = msg.obj;
                // Only Boolean.TRUE enables; any other object disables, and a null obj throws and
                // is logged by handleMessage.
                if ( enabled.equals( Boolean.TRUE ) )
                   service.connectionRegistry.enableServer(msg.arg1, msg.arg2);
                else
                   service.connectionRegistry.disableServer(msg.arg1, msg.arg2);
                break;
            }

            case 88:
                service.connectionRegistry.onAddressAcquired(msg.arg1);
                break;

            case 87:
                service.connectionRegistry.onInterfaceDown(msg.arg1);
                break;

            case 95:
                service.connectionRegistry.updateNetworkSettings(msg.arg1, msg.arg2);
                break;

            case 98:
                // A null serviceApi silently drops the message here and in the default branch.
                if (service.serviceApi != null) {
                    service.serviceApi.broadcastMessage(msg);
                }
                break;
            case 61:
            	// msg.obj is the search text.
            	service.serviceContext.getContactManager().search((String)msg.obj);
            	break;
            case 62:
            	service.serviceContext.getContactManager().searchMailRecipient((String)msg.obj);
            	break;
            case 86:
            {
                // The registry sees arg1 first. The message is then rewritten in place, with a new
                // what and a bundle holding upgrade_type, before it is broadcast.
                service.connectionRegistry.onUpgradeAvailable(msg.arg1);
                Bundle bundle = new Bundle();
                bundle.putInt("upgrade_type", msg.arg1);
                msg.what = CallbackType2.Z7_CALLBACK_UPGRADE_AVAILABLE.getId();
                msg.setData(bundle);
                if (service.serviceApi != null) {
                    service.serviceApi.broadcastMessage(msg);
                }
                break;
            }
            case 462:
            {
                // Unlike most branches, this one takes the account id from arg2.
                final Account2 accountSource = service.serviceContext.getAccountStore().getAccount(msg.arg2);
                if (accountSource != null)
                {
                    accountSource.updateNetworkNeeds();
                }
                break;
            }
            default :
                if (service.serviceApi != null) {
                    service.serviceApi.broadcastMessage(msg);
                }
                break;
        }

    }

}
