package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.ButtonEnablingWatcher;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.MessageContract;

import java.util.logging.Level;

/**
 * The chat with one contact: its messages (requeried in the background when they change) and
 * the input that sends a new one. Empty text is not sent: the send button stays disabled.
 */
public class ChatView extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener {

    static final String[] MESSAGE_PROJECTION = { "_id", "body", "date", "type", "err_code" };

    final Context context;
    final Handler handler = new Handler();
    final Runnable updateTask = new RequeryCallback(this, null);
    private final Runnable requeryTask = new RequeryCallback(this, null);

    EditText messageInput;
    ListView messageList;
    private Button sendButton;
    ChatMessageAdapter messageAdapter;
    private ChatQueryHandler queryHandler;
    SmileyLinkifier messageFormatter;
    InstantMessagingApi remoteService;

    int accountId;
    String contactAddress;
    String contactName;
    boolean selectionMode;
    boolean connected = true;

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    static void log(String message) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ChatView", message);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageList = (ListView) findViewById(R.id.message_list);
        messageInput = (EditText) findViewById(R.id.message_input);
        sendButton = (Button) findViewById(R.id.send_button);
        messageAdapter = new ChatMessageAdapter(this, (Activity) context, null);
        messageList.setAdapter(messageAdapter);
        messageList.setOnScrollListener(messageAdapter);
        queryHandler = new ChatQueryHandler(this, context);
        messageInput.setOnKeyListener(new ChatViewKeyListener(this));
        messageInput.setOnClickListener(new ChatViewClickListener(this));
        messageInput.setOnEditorActionListener(this);
        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);
        ButtonEnablingWatcher.attach(sendButton, new TextView[] { messageInput });
    }

    /**
     * Shows the chat with the contact of the account.
     */
    void bind(int accountId, String contactAddress, String contactName) {
        this.accountId = accountId;
        this.contactAddress = contactAddress;
        this.contactName = contactName;
        this.remoteService = Z7App.getInstance().getImStatus();
        this.messageFormatter = new SmileyLinkifier((Activity) context, context.getResources(),
                UnsharedCommon.getAccountName(accountId));
        // bound from the service's callback thread too: the list is touched on the UI thread
        ((Activity) context).runOnUiThread(this::requeryMessages);
        // The messages are now shown: none of them is unread any more (as IncomingMessageHandler
        // does for each one that arrives while the chat shows).
        if (remoteService != null && contactAddress != null) {
            try {
                remoteService.setStatusMessage(accountId, contactAddress);
            } catch (Exception e) {
                log("reset of unread messages failed: " + e);
            }
        }
    }

    int getAccountId() {
        return accountId;
    }

    String getContactAddress() {
        return contactAddress;
    }

    void requeryMessages() {
        if (contactAddress == null) {
            return;
        }
        queryHandler.cancelOperation(0);
        queryHandler.startQuery(0, null, MessageContract.buildMessageUri(accountId, contactAddress), MESSAGE_PROJECTION,
                null, null, "date ASC");
    }

    void scheduleRequery(long delay) {
        cancelRequery();
        handler.postDelayed(requeryTask, delay);
    }

    void cancelRequery() {
        handler.removeCallbacks(requeryTask);
    }

    void scheduleUpdate(long delay, Runnable task) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, delay);
    }

    /**
     * The typed text goes to the contact; the list shows it once the service has stored it.
     */
    void sendMessage() {
        String text = messageInput.getText().toString().trim();
        if (text.length() == 0 || remoteService == null) {
            return;
        }
        try {
            remoteService.updateContact(accountId, contactAddress, text);
            messageInput.setText("");
            scheduleRequery(500);
        } catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "ChatView", "sendMessage", e);
            }
        }
    }

    public void onClick(View v) {
        sendMessage();
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            sendMessage();
            return true;
        }
        return false;
    }

    /**
     * Puts the cursor in the input and brings up the keyboard.
     */
    void activateInput() {
        messageInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler.post(new KeyboardRestartRunnable(this, imm));
    }

    void onKeyboardShown() {
        messageList.setSelection(messageAdapter.getCount() - 1);
    }

    void insertText(String text) {
        Editable editable = messageInput.getText();
        int start = Math.max(messageInput.getSelectionStart(), 0);
        int end = Math.max(messageInput.getSelectionEnd(), 0);
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    /**
     * A message of several lines is being composed: ENTER adds a line instead of sending.
     */
    boolean isComposeMode() {
        return messageInput.getLineCount() > 1;
    }

    int toPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
