package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.provider.ContactContract;

/**
 * The chat screen (com.pelvitec.Z7.ACTION_IM_CHAT): extra chatId opens the chat with that
 * contact, accountId with "contact" the chat with that address, show_multiple the account's
 * chats. Once the IM service is bound the account goes online and the contact is made visible.
 */
public class NewChatActivity extends Z7AppBaseActivity {

    ChatView chatView;
    /**
     * The contact row of the chat shown; -1 for an address that is not among the contacts.
     */
    private long chatId = -1;
    private ChatSwitcher switcher;
    private ChatEventHandler eventHandler;
    private IncomingMessageHandler incomingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLockEnabled = true;
        if (getIntent().getBooleanExtra("show_multiple", false)) {
            Intent all = new Intent(this, AllChatsActivity.class);
            all.putExtra("accountId", getIntent().getIntExtra("accountId", 0));
            startActivity(all);
            finish();
            return;
        }
        setContentView(R.layout.im_chat_view);
        chatView = (ChatView) findViewById(R.id.chat_view);
        switcher = new ChatSwitcher(this);
        eventHandler = new ChatEventHandler(chatView, handler);
        incomingHandler = new IncomingMessageHandler(chatView, handler);
        app.addSecondaryListener(handler, new NewChatLoadCallback(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        resolveIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chatView != null) {
            AccountService.addStatusListener(eventHandler);
            AccountService.addStatusListener(incomingHandler);
            chatView.requeryMessages();
        }
    }

    @Override
    protected void onPause() {
        if (chatView != null) {
            AccountService.removeStatusListener(eventHandler);
            AccountService.removeStatusListener(incomingHandler);
        }
        super.onPause();
    }

    /**
     * Shows the chat the intent names; false when its contact is not in the account's contacts
     * (the chat then goes to the address given).
     */
    boolean resolveIntent(Intent intent) {
        chatId = intent.getLongExtra("chatId", -1);
        Cursor c;
        if (chatId != -1) {
            c = getContentResolver().query(ContentUris.withAppendedId(ContactContract.contactsUri, chatId),
                    new String[] { "account", "username", "nickname", "_id" }, null, null, null);
        } else if (intent.getStringExtra("contact") == null) {
            c = null;
        } else {
            c = getContentResolver().query(ContactContract.contactsUri,
                    new String[] { "account", "username", "nickname", "_id" }, "account=? AND username=?",
                    new String[] { String.valueOf(intent.getIntExtra("accountId", 0)), intent.getStringExtra("contact") },
                    null);
        }
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String nickname = c.getString(2);
                    chatId = c.getLong(3);
                    chatView.bind(c.getInt(0), c.getString(1), nickname != null && nickname.length() > 0 ? nickname : c.getString(1));
                    // also called from the service's callback thread: the views change on the UI thread
                    String title = chatView.contactName;
                    runOnUiThread(() -> {
                        setTitle(title);
                        checkSubscription();
                    });
                    return true;
                }
            } finally {
                c.close();
            }
        }
        chatId = -1;
        String address = intent.getStringExtra("contact");
        chatView.bind(intent.getIntExtra("accountId", 0), address, address);
        runOnUiThread(() -> setTitle(address));
        return false;
    }

    /**
     * A chat of an expired account offers the renewal (where on-device renewal is on), or closes.
     */
    private void checkSubscription() {
        if (SubscriptionStatus.isExpired(this, chatView.getAccountId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.subscription_expired_title)
                    .setMessage(R.string.subscription_expired_function_unavailable_text)
                    .setNegativeButton(R.string.button_cancel, new FinishActivityListener(this))
                    .setCancelable(false);
            if (SubscriptionStatus.enabled) {
                builder.setPositiveButton(R.string.button_renew_now, new SubscriptionRenewalListener(this));
            }
            builder.show();
        }
    }

    /**
     * Switches to the chat with the contact of that id.
     */
    void openChat(long contactId) {
        Intent intent = new Intent(this, NewChatActivity.class);
        intent.putExtra("chatId", contactId);
        setIntent(intent);
        resolveIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.im_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_switch_chats:
            switcher.show();
            return true;
        case R.id.menu_new_chat:
            Intent pick = new Intent(this, ContactsPickerActivity.class);
            pick.putExtra("accountId", chatView.getAccountId());
            startActivityForResult(pick, 1);
            return true;
        case R.id.menu_end_conversation:
            try {
                if (chatId != -1) {
                    app.getImStatus().closeChat((int) chatId);
                }
            } catch (Exception e) {
                ContactListTreeAdapter.log("closeChat failed: " + e);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            openChat(data.getLongExtra("chatId", -1));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ALT + 1..9 switches to that open chat.
        if (event.isAltPressed() && keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
            switcher.switchTo(keyCode - KeyEvent.KEYCODE_1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
