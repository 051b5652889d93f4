package com.pelvitec.Z7.app.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.email.EmailFront;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.EmailsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the home-screen widget: the newest email of the email accounts' inboxes and the unread
 * count of each account's inbox; a tap opens the email front. Without accounts, or with an
 * expired one, the widget says so. While a widget is placed it stays, and draws it again whenever
 * the emails or the accounts in the email provider change.
 */
public class AppWidgetUpdateService extends Service {

    private final ContentObserver mailObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onStartCommand(null, 0, 0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        getContentResolver().registerContentObserver(EmailsContract.EMAILS_URI, true, mailObserver);
        getContentResolver().registerContentObserver(AccountContract.accountsUri, true, mailObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mailObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] ids = manager.getAppWidgetIds(new ComponentName(this, EmailWidgetProvider.class));
        if (ids != null && ids.length > 0) {
            manager.updateAppWidget(ids, buildViews());
            return START_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    RemoteViews buildViews() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.email_widget);
        Intent open = new Intent(this, EmailFront.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        List badges = loadBadges();
        if (badges.isEmpty()) {
            views.setTextViewText(R.id.widget_sender, getString(R.string.app_widget_setup_accounts_request));
            views.setTextViewText(R.id.widget_subject, "");
            views.setTextViewText(R.id.widget_count, "");
            return views;
        }
        if (SubscriptionStatus.hasExpiredAccounts(this, EmailFront.SELECTION)) {
            views.setTextViewText(R.id.widget_sender, getString(R.string.app_widget_subscription_expired_error));
            views.setTextViewText(R.id.widget_subject, "");
            views.setTextViewText(R.id.widget_count, "");
            return views;
        }
        int unread = 0;
        for (Object o : badges) {
            unread += ((WidgetBadge) o).unreadCount;
        }
        views.setTextViewText(R.id.widget_count, unread > 99 ? "99" : String.valueOf(unread));
        WidgetMessage newest = loadNewestMessage();
        if (newest == null) {
            views.setTextViewText(R.id.widget_sender, getString(R.string.app_widget_no_emails_available));
            views.setTextViewText(R.id.widget_subject, "");
        } else {
            views.setTextViewText(R.id.widget_sender, newest.sender);
            views.setTextViewText(R.id.widget_subject, newest.subject);
        }
        return views;
    }

    /**
     * One badge per email account: its inbox's unread and total counts.
     */
    List loadBadges() {
        List badges = new ArrayList();
        Cursor accounts = getContentResolver().query(AccountContract.accountsUri, new String[] { "account_id" },
                EmailFront.SELECTION, null, "account_id");
        if (accounts == null) {
            return badges;
        }
        try {
            while (accounts.moveToNext()) {
                int accountId = accounts.getInt(0);
                int total = count("emails.account_id=?", accountId);
                int unread = count("emails.account_id=? AND is_unread=1", accountId);
                badges.add(new WidgetBadge(this, accountId, unread, total, false, 0, unread));
            }
        } finally {
            accounts.close();
        }
        return badges;
    }

    private int count(String where, int accountId) {
        Cursor c = getContentResolver().query(EmailsContract.UNIFIED_EMAILS_URI, new String[] { "_id" }, where,
                new String[] { String.valueOf(accountId) }, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    WidgetMessage loadNewestMessage() {
        Cursor c = getContentResolver().query(EmailsContract.UNIFIED_EMAILS_URI,
                new String[] { "_id", "account_id", "_from", "subject", "is_unread", "delivery_time" }, null, null,
                "delivery_time DESC");
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? new WidgetMessage(this, c) : null;
        } finally {
            c.close();
        }
    }
}
