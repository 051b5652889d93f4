package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.provider.ContactContract;

/**
 * The open chats of the chat screen, to switch between them: a list in a dialog (refreshed each
 * minute while shown), or the n-th chat directly (ALT + digit).
 */
class ChatSwitcher implements DialogInterface.OnClickListener {

    /**
     * Told each minute while the switcher shows, so times and unread counts are drawn again.
     */
    interface RefreshListener {
        void refresh();
    }

    static final String[] PROJECTION = { "_id", "account", "username", "nickname", "fromSubscriptionStatus",
            "toSubscriptionStatus", "mode", "status", "last_message_date", "last_unread_message", "avatars_data",
            "shortcut", "groupchat" };

    final NewChatActivity activity;
    final Handler handler = new Handler();
    final ResourceCursorAdapter adapter;
    RefreshListener refreshListener;
    private final ChatSwitcherQueryHandler queryHandler;
    private AlertDialog dialog;

    boolean queryDone;
    int idColumn;
    int accountColumn;
    int usernameColumn;
    int nicknameColumn;
    int modeColumn;
    int lastUnreadMessageColumn;
    int avatarColumn;
    int shortcutColumn;
    int lastMessageDateColumn;
    int groupChatColumn;

    ChatSwitcher(NewChatActivity activity) {
        this.activity = activity;
        this.queryHandler = new ChatSwitcherQueryHandler(this, activity.getContentResolver());
        this.adapter = new ResourceCursorAdapter(activity, R.layout.im_contact_view, null, false) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((ContactView) view).bindCursor(cursor, null, true);
            }
        };
        adapter.registerDataSetObserver(new ChatSwitcherDataObserver(this));
    }

    private void query(CursorCallback callback) {
        queryHandler.startQuery(0, callback, ContactContract.chattingContactsUri, PROJECTION, null, null,
                "last_message_date DESC");
    }

    /**
     * Shows the list of chats.
     */
    void show() {
        query(new ChatSwitcherCursorCallback(this));
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.all_chats)
                .setAdapter(adapter, this)
                .show();
        handler.postDelayed(new ChatSwitcherRefreshTask(this), 60000);
    }

    /**
     * Opens the chat at that place of the list.
     */
    void switchTo(int position) {
        query(new ChatSwitcherPositionCallback(this, position));
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    void update() {
        if (isShowing()) {
            dialog.getListView().invalidateViews();
        }
    }

    public void onClick(DialogInterface d, int which) {
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            selectByIndex(cursor, which);
        }
    }

    void selectByIndex(Cursor cursor, int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            activity.openChat(cursor.getLong(idColumn));
        }
    }

    /**
     * Opens the chat whose contact has that id; name and flags only tell of it in the log.
     */
    void selectContact(Cursor cursor, int id, String name, int flags) {
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            if (cursor.getInt(idColumn) == id) {
                activity.openChat(id);
                return;
            }
        }
        ContactListTreeAdapter.log("no open chat with " + name + " (" + flags + ")");
    }
}
