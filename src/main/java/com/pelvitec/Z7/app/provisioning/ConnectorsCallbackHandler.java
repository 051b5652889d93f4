/*
 * Reacts to service callbacks for the connector selection screen by updating the
 * ProvConnectorsList it was given. A connectors reply is used only while message 50 is still
 * queued on the list's handler. A failure removes that message and shows an error or a dialog. A
 * success for the matching IM or email scope stores the included and excluded connectors in the
 * session, inserts extra entries, finds where the higher-level connectors begin, adds a "more" row
 * there and asks the list to redraw. Bundle events raise the upgrade dialog, switch to MSISDN
 * validation, or track the connection state and report a lost connection.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.common.config.FeedSettings;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.ErrorCode;

import java.util.List;
import java.util.logging.Level;

class ConnectorsCallbackHandler extends AppCallback
{
    /**
     * Screen whose handler, session, offset and connected flag this handler reads and writes; the
     * upgrade and error dialog listeners reach the screen through this field to finish it or start
     * activities.
     */
    final ProvConnectorsList   list;
    
    public ConnectorsCallbackHandler(final ProvConnectorsList provConnectorList, final Handler handler)
    {
        super(handler);
        list = provConnectorList;
    }

    /** {@inheritDoc} */
    @Override
    public void onServiceCallback(Z7ServiceCallback callback)
    {
        CallbackType2 requestType = callback.getRequestType();
        // A callback without a request type is ignored.
        if (requestType == null)
        {
            return;
        }
        
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvConnectorsList", "onCallback2 " + requestType);
        
        switch (requestType)
        {
            // the connector list from the server
            case Z7_CALLBACK_PROVISIONING_CONNECTORS:
            {
                // Message 50 on the list's handler marks a connectors request that is still
                // pending. Once the branches below have removed it, a later reply for the same
                // request is dropped here.
                if(!list.handler.hasMessages(50))
                {
                    return;
                }

                ResultCode status = new ResultCode(callback.getResultCode());
                if (!ResultCode.isSuccess(status))
                {
                    // The pending marker is cleared before any error is shown, so a second reply
                    // to the same request is ignored.
                    list.handler.removeMessages(50);

                    // A timeout is reported with code 0 and the standard send-timed-out text, not
                    // with CONNECTION_FAILURE.
                    if (status.equals(ResultCode.TIMEOUT))
                    {
                        list.showError(0, UnsharedCommon.getErrorText(ErrorCode.Z7_ERR_SEND_TIMEDOUT.getCode()));
                    }
                    // errors not handled by the list get a dialog or an error message
                    else if(!list.handleSubscriptionError(callback.getErrorCode()))
                    {
                        String message;
                        // The no-available-connectors error is shown as a modal dialog instead of
                        // an inline error; its OK button finishes the list screen.
                        if (callback.getErrorCode() == ErrorCode.Z7_ERR_NO_AVAILABLE_CONNECTORS.getCode()) 
                        {
                            // handle error
                            new AlertDialog.Builder(list)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.general_error_text)
                                    .setMessage(UnsharedCommon.getErrorText(callback.getErrorCode()))
                                    .setNeutralButton(R.string.button_ok, new UpgradeErrorDismissListener(ConnectorsCallbackHandler.this))
                                    .create().show();
                            // Leaves the switch so the generic showError call below is not reached
                            // for this error.
                            break;
                        }
                        else if (callback.hasErrorText())
                        {
                            // Message precedence: server-supplied text first, then the text for
                            // the error code, then the generic connection failure string.
                            message = callback.getErrorText();
                        }
                        else if (callback.hasErrorCode())
                        {
                            message = UnsharedCommon.getErrorText(callback.getErrorCode());
                        }
                        else
                        {
                            message = list.getResources().getString(R.string.connection_failure);
                        }
                        // All three message sources are reported under the CONNECTION_FAILURE
                        // code.
                        list.showError(ResultCode.CONNECTION_FAILURE.getValue(), message);
                    }

                    break;
                }

                Object object = callback.getObject();
                
                // On success the callback object is expected to be an IntArrayMap; any other type
                // would throw ClassCastException here.
                FeedSettings feedSettings = new FeedSettings((IntArrayMap) object);

                if (Z7Logger.isLoggable(Level.FINEST))
                    Z7Logger.log(Level.FINEST, "ProvConnectorsList", "Z7ProvisioningResponse "
                            + feedSettings);

                boolean isIm = feedSettings.isEnabled();
                // A reply for the other scope is logged and dropped without removing message 50,
                // so the request still counts as pending and a matching reply can still be
                // handled.
                if (isIm != list.session.isIm())
                {
                    if (Z7Logger.isLoggable(Level.WARNING))
                        Z7Logger.log(Level.WARNING, "ProvConnectorsList",
                                        "Got connectors of different scope: " + (isIm ? "IM" : "Email"));
                    break;
                }

                // The pending marker is cleared only once the reply is accepted for this scope.
                list.handler.removeMessages(50);

                List excluded = feedSettings.getExcluded();
                List included = feedSettings.getIncluded();

                // save provider list and scope
                list.session.connectors = included;
                list.session.excludedConnectors = excluded;
                
                // -1 means no boundary found yet. The loop sets it to the index of the first
                // connector whose key 39 value (default 1) is 2 or more.
                list.offset = -1;
                // find the boundary between real providers and "special"
                // providers
                // we add "Show More/Less Options..." there if there are some "special" providers 
                for (int i = 0; i < included.size(); i++)
                {
                    // The loop inserts into included while it runs, so the size is re-read on each
                    // pass and i is moved past the inserted entries.
                    final IntArrayMap connector = (IntArrayMap) included.get(i);

                    if (connector.get2(63) != null)
                    {
                        // This local list shadows the screen field for the rest of the block, so
                        // list here is the nested list held under key 63.
                        @SuppressWarnings("unchecked")
                        List<IntArrayMap> list = (List<IntArrayMap>) connector.get2(63);
                        
                        // insert entries that can create separate accounts
                        if (list.size() > 1)
                        {
                            // Walks the nested list backwards and inserts each element of type 8
                            // (key 10) at i, then moves i past it. For example, nested [A(8), B,
                            // C(8)] placed before connector X at index 2 gives C at 2, A at 3 and
                            // X at 4. The inserted entries sit before X in reverse order and are
                            // not examined again.
                            for (int index = list.size(); index > 0; index--)
                            {
                                IntArrayMap element = list.get(index - 1);
                                if (element.getInt(10, -1) == 8)
                                {
                                    included.add(i, element);
                                    // Keeps i on the original connector, so its level check below
                                    // uses its new position.
                                    i++;
                                }
                            }
                        }

                    }
                    // The level is read from the original connector, so on a break the offset
                    // points at that connector and the entries inserted for it stay above the
                    // boundary.
                    int level = connector.getInt(39, 1);
                    if (level >= 2)
                    {
                        list.offset = i;
                        break;
                    }
                }
                
                // With no higher-level connector the boundary is the end of the list and no "more"
                // row is added.
                if (list.offset == -1)
                {
                    list.offset = included.size();
                }
                else
                {
                    // The "more" row is a map holding only a label under key 11; it has no type
                    // under key 10.
                    IntArrayMap more = new IntArrayMap();
                    final int _id;
                    if(list.session.isIm())
                    {
                        _id = R.string.more_im_providers;
                    } else
                    {
                        _id = R.string.general_more_choices_text;
                    }
                    more.put(11, list.getString(_id));
                    // Inserted at the boundary so it precedes the first higher-level connector.
                    // For example, 5 entries with the boundary at 3 become 6 entries with the
                    // "more" row at index 3.
                    included.add(list.offset, more);
                }

                // show what we've got
                list.showConnectorsList2();
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onBundleCallback(final Bundle bundle)
    {
        // Unknown event ids map to null and are ignored.
        CallbackType2 type = CallbackType2.fromId(bundle.getInt("event-id"));
        if(type == null)
        {
            return;
        }
        
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvConnectorsList", "handling " + type);
        
        switch (type)
        {
            case Z7_CALLBACK_UPGRADE_AVAILABLE:
                // Bundle.getInt yields 0 when "upgrade_type" is absent, and 0 takes the
                // forced-upgrade path below.
                int upgType = bundle.getInt("upgrade_type");

                // -1 means no upgrade dialog is shown.
                if (upgType != -1)
                {
                    final int mesId;
                    final int iconId;
                    // Type 0 gets an alert icon and the forced text; any other value gets the
                    // optional text. Every listener receives upgType, and the No and cancel
                    // listeners use it to decide whether to finish the screen.
                    if(upgType == 0)
                    {
                        mesId = R.string.user_messages_forced_upgrade;
                        iconId = android.R.drawable.ic_dialog_alert;
                    } else
                    {
                        iconId = android.R.drawable.ic_dialog_info;
                        mesId = R.string.user_messages_optional_upgrade;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(list.getWindow().getContext())
                            .setIcon(iconId).setTitle(R.string.general_product_name)
                            .setMessage(mesId).setPositiveButton(R.string.button_yes, new UpgradePositiveListener(this, upgType))
                            .setNegativeButton(R.string.button_no, new UpgradeNegativeListener(this, upgType))
                            .setOnCancelListener(new UpgradeCancelListener2(this, upgType))
                            .create();

                    dialog.show();
                }
                break;
            case Z7_CALLBACK_PROVISIONING_VALIDATION_REQUIRED:
                if (Z7Logger.isLoggable(Level.FINEST))
                    Z7Logger.log(Level.FINEST, "ProvConnectorsList", "Failed msisdn validation blocks usage");
                // Stops waiting for the connectors reply before switching to MSISDN validation.
                list.handler.removeMessages(50);

                list.showMsisdnValidation();
                
                break;

            case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                try
                {
                    // The flag is updated only while the service is bound. An unchanged state
                    // breaks out with no message. A RemoteException leaves the flag as it was and
                    // falls through to the check below.
                    if(AccountService.isConnected())
                    {
                        boolean connected = AccountService.getService().isConnected();
                        if(list.connected == connected)
                        {
                            break;
                        }
                        list.connected = connected;
                    }
                } catch (RemoteException e)
                {
                    
                }
                // Shows the connection failure whenever the flag is false, including when the
                // service is not bound; execution then runs into the empty default case.
                if(!list.connected)
                    list.showError(ResultCode.CONNECTION_FAILURE.getValue(), list.getResources().getString(R.string.connection_failure));
                
            default:
                break;
                
        }
    }
}
