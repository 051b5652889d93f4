package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.service.StatusBarNotifier;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.service.NotificationGroup;

/**
 * Groups the IM chat notifications of one account.
 */
class ChatNotification extends NotificationGroup {
    /**
     * Constructor.
     * 
     * @param owner the notifier that owns this group.
     * @param accountId identifies the account for which to build a new notification object.
     */
    public ChatNotification(ImStatusBarNotifier owner, int accountId) {
        super(owner, accountId);
        notifier = owner;
    }
    
    @Override
    protected Intent defaultIntent(int mAccountId) {
        return createChatIntent();
    }

    @Override
    protected String titleFor(int accountId) {
        // The title is the same for every account; the accountId argument is not used.
        return notifier.context.getString(R.string.newMessages_label, "Sender:");
    }

    @Override
    protected String textFor(int accountId) {
        // The count is the number of chat entries, not the number of messages.
        return notifier.context.getString(R.string.num_unread_chats, entries.size());
    }

    final ImStatusBarNotifier notifier;

    public Notification buildNotification(String titleAdd, boolean peekText) {
        
        Notification notification = new Notification(android.R.drawable.stat_notify_chat,
                peekText ? null : titleAdd, System.currentTimeMillis());
        
        Intent intent = getLatestIntent();
        
        StatusBarNotifier.setLatestEventInfo(notification, notifier.context, getLatestTitle(), getLatestText(),
                PendingIntent.getActivity(notifier.context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        // should auto-cancel (not sticky) 
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        return notification;
    }

    private Intent createChatIntent() {
        Intent chatIntent = new Intent("com.pelvitec.Z7.ACTION_IM_CHAT");
        
        chatIntent.putExtra("accountId", accountId);
        // The default intent opens the chat list for the account instead of one chat.
        chatIntent.putExtra("show_multiple", true);
    
        return chatIntent;
    }
    
}
