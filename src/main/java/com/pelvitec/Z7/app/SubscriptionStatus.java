package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.util.ErrorCode;

/**
 * Subscription state of the accounts, read from the accounts table: status 6 is an account whose
 * subscription the server has expired, is_expired one the client found expired itself. Nothing
 * here grants or extends a subscription; renewal goes through ProvSubscriptionRenewal.
 */
public final class SubscriptionStatus {

    /**
     * On-device renewal (renew buttons, disclaimer, inline dialogs). No setting of this build
     * turns it on, so these stay false.
     */
    public static boolean enabled = false;
    public static boolean renewalAvailable = false;
    public static boolean inlineDialogs = false;
    public static boolean active = false;

    /**
     * Set by hasExpiredAccounts: true when an expired account was found expired by the client.
     */
    public static boolean isLocal = false;

    private SubscriptionStatus() {
    }

    /**
     * True when an account matching the selection (null for all) has expired.
     */
    public static boolean hasExpiredAccounts(Context context, String selection, String... selectionArgs) {
        String where = "(status=6 OR is_expired=1)";
        if (!TextUtils.isEmpty(selection)) {
            where = "(" + selection + ") AND " + where;
        }
        Cursor c = context.getContentResolver().query(AccountContract.accountsUri,
                new String[] { "account_id", "is_expired" }, where, selectionArgs, null);
        if (c == null) {
            return false;
        }
        try {
            boolean local = false;
            while (c.moveToNext()) {
                local |= c.getInt(1) == 1;
            }
            isLocal = local;
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * True while no account has expired.
     */
    public static boolean isSubscriptionValid() {
        return !hasExpiredAccounts(Z7App.getInstance(), null);
    }

    /**
     * True when the account has expired.
     */
    public static boolean isExpired(Context context, int accountId) {
        return hasExpiredAccounts(context, "account_id=?", String.valueOf(accountId));
    }

    /**
     * True when accounts exist and none has expired.
     */
    public static boolean isActive(Context context) {
        return UnsharedCommon.hasAccounts(context) && !hasExpiredAccounts(context, null);
    }

    /**
     * The renewal disclaimer is asked for only where on-device renewal is offered.
     */
    public static boolean isDisclaimerAccepted(Context context) {
        return !enabled || UnsharedCommon.getDefaultPrefs().getBoolean("subscription_disclaimer_accepted", false);
    }

    /**
     * A renewal asked for and not confirmed yet: nothing reads it, so nothing is kept.
     */
    public static void setPending(boolean value) {
    }

    /**
     * The user put the renewal off: the dialog goes and may be shown again on the next error.
     */
    public static void remindLater(Context context) {
        Z7AppBaseActivity.subscriptionDialog = null;
    }

    public static void onDialogCancel(Activity activity) {
        remindLater(activity);
    }

    /**
     * Shows the dialog for a subscription error; false for any other error.
     */
    public static boolean handleError(int action, Activity activity, boolean finishOnCancel) {
        if (action != ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.getCode()
                && action != ErrorCode.Z7_ERR_SERVICE_SUBSCRIPTION_REQUIRED.getCode()
                && action != ErrorCode.Z7_ERR_SUBSCRIPTION_LIMIT_EXCEEDED.getCode()
                && action != ErrorCode.Z7_ERR_SUBSCRIPTION_TRIALS_NOT_ACCEPTED.getCode()) {
            return false;
        }
        createExpiredDialog(action, activity, finishOnCancel).show();
        return true;
    }

    /**
     * The expired dialog of a local expiry.
     */
    public static Dialog createDialog(Activity activity, boolean finishOnCancel) {
        return build(activity, activity.getString(R.string.subscription_expired_title),
                activity.getString(R.string.subscription_expired_warning_text), finishOnCancel);
    }

    /**
     * The dialog of a subscription error, with the error's own title and text.
     */
    public static Dialog createExpiredDialog(int action, Activity activity, boolean finishOnCancel) {
        return build(activity, UnsharedCommon.getErrorTitle(action), UnsharedCommon.getErrorText(action),
                finishOnCancel);
    }

    public static AlertDialog createMessageDialog(Activity activity, String message) {
        return build(activity, activity.getString(R.string.subscription_expired_title), message, false);
    }

    private static AlertDialog build(Activity activity, String title, String message, boolean finishOnCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setOnCancelListener(new SubscriptionCancelListener(activity, finishOnCancel));
        if (enabled) {
            builder.setPositiveButton(R.string.button_renew_now, new SubscriptionRenewalClickListener(activity));
            builder.setNegativeButton(R.string.button_cancel, null);
        } else {
            builder.setPositiveButton(R.string.button_ok, null);
        }
        return builder.create();
    }
}
