package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.logging.UnsharedCommon;

public class ContactView extends LinearLayout {
    /**
     * Columns are read by position in bindCursorWithSubtitle, so queries must keep this order.
     */
    static final String[] CONTACT_PROJECTION = {
        "_id",                              // 0
        "account",                          // 1
        "username",                         // 2
        "nickname",                         // 3
        "fromSubscriptionStatus",           // 4
        "toSubscriptionStatus",             // 5
        "mode",                             // 6
        "status",                           // 7
        "last_message_date",                // 8
        "last_unread_message",              // 9
        "avatars_data",                     // 10
    };

    private TextView line1Text;
    private TextView line2Text;
    private ImageView presenceIcon;
    private ImageView accountIcon;
    private ImageView avatarView;

    Context context;
    Activity activity;
    /**
     * Keeps the last positive measured width, so a bind done before measuring reuses the width
     * from an earlier bind.
     */
    private float line2Width;
    private String lastMessage;

    private boolean showLastMessage;

    private SmileyLinkifier formatter;

    private Display display;
     
    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.activity = (Activity)(context);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        presenceIcon = (ImageView) findViewById(R.id.presence_icon);
        accountIcon = (ImageView) findViewById(R.id.user_account_icon);
        line1Text = (TextView) findViewById(R.id.line1);
        line2Text  = (TextView) findViewById(R.id.line2);
        line2Text.setCompoundDrawablePadding(5);

        avatarView = (ImageView)findViewById(R.id.avatar);
    }

    public void bindCursor(Cursor cursor, String nameFilter, boolean showAccountIcon) {
        // Always asks for the last-message subtitle.
        bindCursorWithSubtitle(cursor, nameFilter ,true, showAccountIcon);
    }

    public void bindCursorWithSubtitle(Cursor cursor, String nameFilter, boolean showLastMessage, boolean showAccountIcon) {

        this.showLastMessage = showLastMessage;

        String username = cursor.getString(2); // username
        String nickname = cursor.getString(3); // nickname
        CharSequence status = cursor.getString(7); // status
        lastMessage = cursor.getString(9);
        // A new linkifier is built on each bind, for the account named by the row's account id.
        formatter = new SmileyLinkifier(activity, context.getResources(), UnsharedCommon.getAccountName(cursor.getInt(1)));
        
        if(line2Text.getMeasuredWidth()>0)
        	line2Width = (float)line2Text.getMeasuredWidth();
        
        int mode;
        // The cursor's mode is used only while a ContactListActivity is online, while an
        // AllChatsActivity shows blocked contacts, or under any other activity. Otherwise mode 7
        // is shown.
        if (activity instanceof ContactListActivity ? ((ContactListActivity)activity).isOnline()
                : activity instanceof AllChatsActivity ? ((AllChatsActivity)activity).isBlockedVisible() : true) {
            mode = cursor.getInt(6); // mode
        } else {
            mode = 7;
        }

        int fromStatus = cursor.getInt(4); // fromSubscriptionStatus
        int toStatus = cursor.getInt(5); // toSubscriptionStatus
        // A fromSubscriptionStatus of 2 means blocked. Blocked rows get the busy icon and the
        // blocked label, and their last message is cleared so that onLayout does not replace the
        // label.
        boolean blocked = (fromStatus == 2);
        int presenceIconId = blocked ? android.R.drawable.presence_busy : PresenceUtils.getPresenceIconRes(mode);
        // Avatars load only when the im_load_avatars integer is 1; a row without avatar data gets
        // the default contacts image.
        if (getResources().getInteger(R.integer.im_load_avatars) == 1) {
            Drawable drawable = decodeAvatar(cursor.getBlob(10));  // avatars_data
            if (drawable != null) {
                avatarView.setImageDrawable(drawable);
            } else {
                avatarView.setImageResource(R.drawable.contacts_button);    
            }
            avatarView.setVisibility(View.VISIBLE);
        } else {
            avatarView.setVisibility(View.GONE);
        }

        CharSequence statusMsg;
        statusMsg = username;
        if (!TextUtils.isEmpty(nickname)) {
            statusMsg = nickname;
        }

        if(!TextUtils.isEmpty(nameFilter)) {
            // Case-insensitive search; only the first match is underlined. For example, "Alice
            // Smith" with filter "sm" gives start 6 and end 8, so "Sm" is underlined.
            int start = statusMsg.toString().toLowerCase().indexOf(nameFilter.toLowerCase());
            if(start >= 0) {
                SpannableString string = new SpannableString(statusMsg);
                int end = start + nameFilter.length();
                string.setSpan(new UnderlineSpan(),start,end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                statusMsg = string;
            }
        }

        line1Text.setText(statusMsg);
        // Both subscription statuses 0 hide the icon; INVISIBLE keeps its space so rows stay
        // aligned.
        if (fromStatus == 0 && toStatus == 0) {
            presenceIcon.setVisibility(View.INVISIBLE);
        } else {
            presenceIcon.setVisibility(View.VISIBLE);
        }

        CharSequence subTitle = null;

        if (blocked) {
            subTitle = getResources().getText(R.string.presence_blocked);
            lastMessage = null;
        } else if(showLastMessage) {
            subTitle = formatSubtitle(lastMessage, line2Width, formatter);
            accountIcon.setVisibility(View.VISIBLE);
            int accountIconId = AppUtilities.getCachedScope(context, cursor.getInt(1));
            accountIcon.setImageResource(accountIconId);
        }

        // Priority order: blocked label or last message, then the status column, then the label
        // for the mode.
        if ( !TextUtils.isEmpty(subTitle) )
            status = subTitle;

        if (TextUtils.isEmpty(status)) {
            status = getResources().getText(PresenceUtils.getPresenceLabelRes(mode));
        }

        line2Text.setText(status);
        presenceIcon.setImageResource(presenceIconId);
    }

    Drawable decodeAvatar(byte[] avatars) {
        Drawable drawable = null;

        // A null blob gives null, and the caller falls back to the default image.
        if (avatars != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(avatars, 0, avatars.length);
            drawable = new BitmapDrawable(bm);
        }
        return drawable;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-formats with the real width after layout. Blocked rows and rows without a message
        // keep the text set in bind.
        if(showLastMessage && lastMessage != null) {
            line2Text.setText(formatSubtitle(lastMessage, line2Text.getWidth(), formatter));
        }
    }
    
    /**
     * Ellipsizes to w, or to the full display width when w is not positive, then runs the result
     * through the smiley linkifier; no message (no chat yet) gives none, and the status shows.
     */
    private CharSequence formatSubtitle(String message, float w, SmileyLinkifier fmt) {
    	
    	CharSequence out = null;
    	if (message == null) return null;
		if(message != null && w > 0) 
		{
			out = TextUtils.ellipsize(message, line2Text.getPaint(), w  ,  TextUtils.TruncateAt.END, false, null);
		}
		else
			out = TextUtils.ellipsize(message, line2Text.getPaint(),display.getWidth()   ,  TextUtils.TruncateAt.END, false, null);
		// Linkifies after ellipsizing, so smileys and links are applied to the shortened text.
		return fmt.linkify(out);
    }
}
