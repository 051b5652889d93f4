package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;

import java.util.Date;

/**
 * One line of a chat: a message received or sent (with its time), a status line, or a message
 * that could not be sent.
 */
public class MessageView extends LinearLayout {

    private TextView headerView;
    private TextView textView;

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = (TextView) findViewById(R.id.line1);
        textView = (TextView) findViewById(R.id.text);
    }

    private CharSequence format(Date timestamp) {
        return timestamp == null ? "" : DateFormat.getTimeFormat(getContext()).format(timestamp);
    }

    /**
     * While the list flings the text is shown as it is; smileys and links come once it stops.
     */
    private CharSequence body(String body, SmileyLinkifier formatter, boolean flinging) {
        if (body == null) {
            return "";
        }
        return flinging || formatter == null ? body : formatter.linkify(body);
    }

    public void bindIncoming(String contact, String body, Date timestamp, SmileyLinkifier formatter, boolean flinging) {
        setChecked(false);
        headerView.setText(contact == null ? format(timestamp) : contact + "  " + format(timestamp));
        textView.setText(body(body, formatter, flinging));
    }

    public void bindOutgoing(String body, Date timestamp, SmileyLinkifier formatter, boolean flinging) {
        setChecked(false);
        headerView.setText(format(timestamp));
        textView.setText(body(body, formatter, flinging));
    }

    /**
     * A status line about the contact (types other than 0, 1 and 8).
     */
    public void bindStatus(String contact, int type, boolean flinging) {
        setChecked(false);
        headerView.setText(contact == null ? "" : contact);
        textView.setText("");
    }

    public void showError(int errorCode) {
        headerView.setText("");
        textView.setText(getContext().getString(R.string.im_chat_sending_failed_message) + " (" + errorCode + ")");
    }

    /**
     * Marks the message chosen in selection mode.
     */
    public void setChecked(boolean checked) {
        setSelected(checked);
        setBackgroundColor(checked ? 0x3300AAFF : 0);
    }
}
