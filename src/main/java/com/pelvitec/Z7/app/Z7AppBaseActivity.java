/*
 * Base activity shared by the app's screens. On resume it registers device-admin, device-password
 * and code-93 callbacks with the ServiceClient, and it removes them on pause. When appLockEnabled
 * is set, it drives AppLock from lifecycle and input events. It turns subscription errors into
 * dialogs and sends other errors to ErrorActivity. ensureAccountReady checks for roaming or a
 * paused account before it adds a primary-service listener. The device-admin and policy screens
 * return to it through onActivityResult.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.client.account.ClientAccount;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.Z7.util.ErrorCode;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.lang.ref.SoftReference;
import java.util.logging.Level;

/**
 * Base class for Z7 activities.
 * Provides common functionality for child
 */
public class Z7AppBaseActivity extends Activity implements DialogInterface.OnClickListener {

    /**
     * Static cache shared by every instance; the soft reference may be cleared by the garbage
     * collector, and getCache then builds a new listener.
     */
    private static SoftReference cacheRef = null;
    /**
     * Guards only the lazy creation of sharedHelper; getCache does not take it.
     */
    private static final Object cacheLock = new Object();

    /**
     * Created on the first getSharedHelper call and bound to the app's UI looper; all activities
     * share it afterwards.
     */
    private static KeyedHandler sharedHelper = null;


    //-- ACTIVITY MEMBERS

    public Handler handler;
    /**
     * Null until onCreate runs, so subclasses must not use it before calling super.onCreate.
     */
    public Z7App app;
    public ServiceClient accountHelper;


    //-- ACTIVITY LIFECYCLE FLAGS

    protected int pendingAccountId;

    /**
     * When true, ensureAccountReady skips the roaming prompt once; ensureAccountReady sets it back
     * to false after its roaming check.
     */
    boolean resumePending;
    /**
     * When true, registerCallbacks leaves out callback 93, but unregisterCallbacks still removes
     * that callback on pause.
     */
    protected boolean skipResume;

    /**
     * False by default; a subclass sets it to turn on the AppLock calls in the lifecycle and input
     * hooks.
     */
    protected boolean appLockEnabled = false;

    //-- DIALOG MEMBERS

    protected static AlertDialog subscriptionDialog;
    /**
     * Holds the last roaming or resume prompt so that onDestroy can dismiss it.
     */
    protected AlertDialog currentDialog;



    public Z7AppBaseActivity() {
    	// The handler is made in the constructor, so it exists before onCreate, where it is later
    	// used for callback registration.
    	this.handler = new ActivityHandler(this);
	}



    ////////////////////////////////////////////////////////////////////////////
    // -- ACTIVITY LIFE CYCLE --

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance throws IllegalStateException if the Application's onCreate has not run yet.
        this.app = Z7App.getInstance();
        this.accountHelper = ServiceClient.getInstance(this);
    }

    @Override
    protected void onPause() {
        // Callbacks are removed before the lock is resumed, so a paused activity stops getting
        // service notifications.
        unregisterCallbacks();
        if (appLockEnabled) {
            // The pause and resume hooks pair up: resumeAppLock on pause, then enforceAppLock on
            // the next resume.
            AppLock.resumeAppLock(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerCallbacks();
        if (appLockEnabled) {
            AppLock.enforceAppLock(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (appLockEnabled) {
            // Every key press, touch and trackball event is recorded with AppLock while the lock
            // is enabled.
            AppLock.recordUnlock(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (appLockEnabled) {
            AppLock.recordUnlock(this);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (appLockEnabled) {
            AppLock.recordUnlock(this);
        }
        return super.dispatchTouchEvent(event);
    }


    //-- DEVICE ADMIN SUPPORT

    private void registerCallbacks() {
        if(!skipResume)
            accountHelper.registerCallback(93, handler);
        accountHelper.registerCallback(CallbackType2.Z7_CALLBACK_SET_DEVICE_ADMIN.getCode(), handler);
        accountHelper.registerCallback(CallbackType2.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getCode(), handler);
    }

    private void unregisterCallbacks() {
    	accountHelper.unregisterCallback(93, handler);
    	accountHelper.unregisterCallback(CallbackType2.Z7_CALLBACK_SET_DEVICE_ADMIN.getCode(), handler);
    	accountHelper.unregisterCallback(CallbackType2.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getCode(), handler);
    }

    protected void requestDeviceAdmin(int accountId) {
        // The id is stored even when no admin intent exists; request code 30419 later re-runs
        // ensureAccountReady with it.
        pendingAccountId = accountId;
        Intent intent = PolicyFactory.getInstance().getAdminIntent();
        if(intent != null) {
            startActivityForResult(intent, 30419);
        }
    }

    protected void requestEasPolicy(int accountId) {
        // Same flow as requestDeviceAdmin, with request code 30420, and the account id is also
        // sent as the "easAccountId" extra.
        pendingAccountId = accountId;
        Intent intent = PolicyFactory.getInstance().getSetupIntent();
        if(intent != null) {
            intent.putExtra("easAccountId", accountId);
            startActivityForResult(intent, 30420);
        }
    }


    //-- MESSAGE AND ERROR HANDLING

    public void showErrorMessage(final Message message) {
        // Subscription errors are handled as dialogs. Any other error opens ErrorActivity with the
        // message's bundle and the app-lock flag, and NO_HISTORY keeps ErrorActivity off the back
        // stack.
        if(!handleSubscriptionMessage(message)) {
            Intent intent = new Intent(this, ErrorActivity.class);
            intent.putExtras(message.getData());
            intent.putExtra("EXTRA_IS_APP_LOCKABLE", appLockEnabled);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Method for the subscription-related error handling
     * @param message Message
     * @return boolean
     */
    protected boolean handleSubscriptionMessage(Message message) {

        int action = message.getData().getInt("action");

        if (ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.getCode() == action) {

        	if(Z7Logger.isLoggable(Level.FINE))
        		Z7Logger.log(Level.FINE, "Z7AppBaseActivity", "Subscription expired. Local=" + SubscriptionStatus.isLocal);

        	// All IM accounts are signed out for every expiry message, even if the later check
        	// finds the subscription valid.
        	Z7App.getInstance().signOutAllAccounts();

            // If the subscription is still valid, no dialog is shown, but the method still returns
            // true, so ErrorActivity is not opened.
            if( !SubscriptionStatus.isSubscriptionValid() ) {
            	// Check if subscription was local
            	if( SubscriptionStatus.isLocal ) {
            		showDialog(12);
            		return true;
            	} else {
            		// subscriptionDialog is static, so only the first activity to see the error
            		// builds it; later expiries return true and show nothing while it exists.
            		if( subscriptionDialog == null ) {
            			subscriptionDialog = (AlertDialog)SubscriptionStatus.createExpiredDialog(action, this, false);
            			// Dialog id 35 makes onCreateDialog return the static dialog with an
            			// ActivityDismissListener attached.
            			this.showDialog(35);
            			return true;
            		}
            	}
            }

        } else if ( (ErrorCode.Z7_ERR_API_USER_NOT_FOUND.getCode() == action)
        		|| (ErrorCode.Z7_ERR_API_SUBSCRIPTION_NOT_FOUND.getCode() == action) )  {
        	String errorMessage = message.getData().getString("message");
        	// Same single-dialog rule as for expiry; id 37 returns the dialog without a dismiss
        	// listener.
        	if( subscriptionDialog == null ) {
        		subscriptionDialog = SubscriptionStatus.createMessageDialog(this, errorMessage);
            	this.showDialog(37);
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The default button handler for the credential alerts 29, 30 and 31 only closes the
        // dialog.
        dialog.dismiss();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 12: {
                Dialog dialog = SubscriptionStatus.createDialog(this, false);

                return dialog;
            }

            case 29: {
                Dialog dialog = AppUtilities.createAlertDialog(this,
                        UnsharedCommon.getResourceString("msn_credentials_page_save_password_alert_title"),
                        UnsharedCommon.getResourceString("msn_credentials_page_save_password_alert_text"),
                        this);
                return dialog;          }

            case 30: {
                Dialog dialog = AppUtilities.createAlertDialog(this,
                        UnsharedCommon.getResourceString("msn_credentials_page_autosignin_alert_title"),
                        UnsharedCommon.getResourceString("msn_credentials_page_autosignin_alert_text"),
                        this);
                return dialog;          }

            case 31: {
                // Id 31 joins the auto sign-in text and the save-password text, separated by a
                // blank line.
                Dialog dialog = AppUtilities.createAlertDialog(this,
                        UnsharedCommon.getResourceString("msn_credentials_page_autosignin_alert_title"),
                        UnsharedCommon.getResourceString("msn_credentials_page_autosignin_alert_text") + "\n\n"
                                + UnsharedCommon.getResourceString("msn_credentials_page_save_password_alert_text"),
                        this);
                return dialog;            }

            case 35:

                // If the static dialog is null, ids 35 and 37 break out to the superclass's
                // onCreateDialog.
                if(subscriptionDialog!=null) {
                    subscriptionDialog.setOnDismissListener(new ActivityDismissListener(this));
                    return subscriptionDialog ;
                }
                break;
            case 37:
            	if( subscriptionDialog != null ) {
            		return subscriptionDialog;
            	}
            	break;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }


    //-- TITLE BAR HELPER METHODS

    /**
     * Used to alter the title bar text and Icon.
     *
     * @param title text to display on title bar.
     * @param icon icon to display left text bar
     * @param ratingVisible visibility of RatingBar
     */
    public void setTitleBar(String title, Integer icon, int ratingVisible) {

        // If the title is empty, display the product name
        if(TextUtils.isEmpty(title)) {
            // A null or empty title is replaced by the product name.
            title = getResources().getString(R.string.general_product_name);
        }

        // Get a reference to the left text
        TextView leftText = (TextView) this.findViewById(R.id.left_text);

        // Set the title bar text
        if(leftText != null) {
            leftText.setText(title);
            leftText.setVisibility(View.VISIBLE);

            // Clear the rating bar from the title
            View ratingBar = this.findViewById(R.id.ratingbar);
            // The rating bar is hidden only when the left text view exists, whatever ratingVisible
            // holds.
            if(ratingBar != null) {
                ratingBar.setVisibility(View.INVISIBLE);
            }
        }

        ImageView leftIcon = (ImageView) this.findViewById(R.id.left_icon);

        if(leftIcon != null) {
            // A null icon sets GONE, so the icon takes up no layout space.
            if( icon != null ) {
                leftIcon.setImageResource(icon);
                leftIcon.setVisibility(View.VISIBLE);
            } else {
                leftIcon.setVisibility(View.GONE);
            }
        }
    }


    //-- ACCOUNT READY HANDLING

    public void ensureAccountReady(Handler activityHandler, RemoteResultCallback stateChangeCallback, int accountId) {
        // A positive id checks that account's own roaming and paused state; zero or a negative id
        // checks only the device-wide roaming state.
        if (accountId > 0) {
            ClientAccount account = app.getAccountManager().getAccount(accountId);
            // For an unknown account the method logs and returns without adding the listener, so
            // stateChangeCallback is never called.
            if (account == null) {
                if(Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.log(Level.SEVERE, "Z7AppBaseActivity", "account not found " + accountId);
                return;
            }
            ActivityDialogClickListener listener = new ActivityDialogClickListener(this, activityHandler, stateChangeCallback, accountId);
            // The "yes" button continues through ActivityDialogClickListener, which is given the
            // same handler, callback and id; "no" only closes the dialog.
            if (!resumePending && account.isRoaming()) {
                currentDialog = createRoamingDialog(listener);
                currentDialog.show();
                return;
            }
            // Cleared here so that the next call prompts for roaming again.
            resumePending = false;
            // A paused account asks whether to resume; "yes" goes to ClientDialogClickListener
            // with the account.
            if (account.isPaused()) {
                ClientDialogClickListener listener2 = new ClientDialogClickListener(this, account, activityHandler, stateChangeCallback);
                currentDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.settings_resume_required)
                        .setPositiveButton(R.string.button_yes, listener2)
                        .setNegativeButton(R.string.button_no, null)
                        .create();
                currentDialog.show();

                return;
            }
        } else {
            if(UnsharedCommon.isRoaming()) {
                currentDialog = createRoamingDialog(new CallbackDialogClickListener(this, activityHandler, stateChangeCallback));
                currentDialog.show();
                return;
            }
        }

        // Reached only when no prompt was shown; the callback is then queued on the primary
        // service channel.
        app.addPrimaryListener(activityHandler, stateChangeCallback);
    }

    private AlertDialog createRoamingDialog(DialogInterface.OnClickListener listener) {
        // currentDialog is set here and again by every caller, so both writes refer to the same
        // dialog.
        currentDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.settings_roaming_warning)
                .setPositiveButton(R.string.button_yes, listener)
                .setNegativeButton(R.string.button_no, null)
                .create();
        return currentDialog;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if(Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7AppBaseActivity", "Received activity result req:" + req + " res:" + res + " data:" + data);
        }
        switch (req) {
        // Both admin and policy results re-run ensureAccountReady with the stored
        // pendingAccountId, whatever the result code is.
        case 30419:
        case 30420:
            ensureAccountReady(handler, new ActivityStateCallback(this), pendingAccountId);
            break;

        case 24051:
            // For 24051 and 24052, a cancel sends the user to the home screen and finishes this
            // activity; RESULT_OK and other results do nothing.
            if(res == Activity.RESULT_OK) {
            } else if(res == Activity.RESULT_CANCELED) {
                // bring the user to home screen
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                finish();
            }
            break;

            case 24052:
                if(res == Activity.RESULT_OK) {}
                else if(res == Activity.RESULT_CANCELED) {
                    // bring the user to home screen
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    startActivity(i);
                    finish();
                }
                break;

        default:
            super.onActivityResult(req, res, data);
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the last prompt keeps its window from outliving the activity.
        if (currentDialog != null)
            currentDialog.dismiss();
        super.onDestroy();
    }


    //-- CLIENT THREAD HANDLER

    public NoOpClickListener getCache() {

        NoOpClickListener cache;
        // getCache builds a new listener when no reference was ever stored or when the stored one
        // was cleared, and it stores that listener for later calls.
        if( cacheRef == null ) {
            cache = null;
        } else {
            cache = ((NoOpClickListener)cacheRef.get());
        }

        if( cache == null ) {
            cache = new NoOpClickListener();
            cacheRef = new SoftReference<>(cache);
        }

        return cache;
    }

    protected static KeyedHandler getSharedHelper() {
        // Creation happens under the lock, so concurrent first callers get one shared handler;
        // getUiLooper also sets up the client process.
        synchronized(cacheLock) {
            if (sharedHelper == null) {
                sharedHelper = new KeyedHandler(Z7App.getInstance().getUiLooper());
            }
        }
        return sharedHelper;
    }
}
