package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.provider.ContactContract;

import java.util.ArrayList;

/**
 * Presence types as the IM service has them (1 online, 2 away, 3 busy, 4 be right back, 5
 * extended away, 6 invisible, 7 offline, 0 unknown) and the views that show them.
 */
public final class PresenceUtils {

    private PresenceUtils() {
    }

    public static int getPresenceIconRes(int presence) {
        switch (presence) {
        case 1:
            return android.R.drawable.presence_online;
        case 2:
        case 4:
        case 5:
            return android.R.drawable.presence_away;
        case 3:
            return android.R.drawable.presence_busy;
        case 6:
            return android.R.drawable.presence_invisible;
        default:
            return android.R.drawable.presence_offline;
        }
    }

    public static int getPresenceLabelRes(int presence) {
        switch (presence) {
        case 1:
            return R.string.presence_online;
        case 2:
            return R.string.presence_away;
        case 3:
            return R.string.presence_busy;
        case 4:
            return R.string.presence_be_right_back;
        case 5:
            return R.string.presence_extended_away;
        case 6:
            return R.string.im_login_sign_in_as_invisible;
        case 7:
            return R.string.presence_offline;
        default:
            return R.string.presence_unknown;
        }
    }

    /**
     * Presences that others see, so a status text goes with them.
     */
    public static boolean isDisplayableMode(int presence) {
        return presence >= 1 && presence <= 5;
    }

    /**
     * The presences the user can choose on the account's service; MSN also has be right back
     * and extended away.
     */
    public static ArrayList<PresenceEntry> getPresenceItems(Context context, String serviceName) {
        int[] types = serviceName != null && serviceName.toLowerCase().startsWith("msn")
                ? new int[] { 1, 3, 2, 4, 5, 6, 7 } : new int[] { 1, 3, 2, 6, 7 };
        ArrayList<PresenceEntry> items = new ArrayList<PresenceEntry>();
        for (int type : types) {
            items.add(new PresenceEntry(type, context.getResources().getDrawable(getPresenceIconRes(type)),
                    context.getText(getPresenceLabelRes(type))));
        }
        return items;
    }

    /**
     * A list or spinner adapter showing each item's icon beside its label.
     */
    public static ArrayAdapter newContactAdapter(Context context, ArrayList items) {
        return new IconLabelAdapter(context, items);
    }

    public static ProgressDialog createProgressDialogFor(Context context, int stringId) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(context.getText(stringId));
        return dialog;
    }

    /**
     * A contact's profile: name, address, presence and status text.
     */
    public static Dialog createPresenceDialog(Activity activity, int contactId) {
        String name = null;
        String address = null;
        int mode = 0;
        String status = null;
        Cursor c = activity.getContentResolver().query(ContactContract.contactsUri,
                new String[] { "nickname", "username", "mode", "status" }, "contacts._id=?",
                new String[] { String.valueOf(contactId) }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                    address = c.getString(1);
                    mode = c.getInt(2);
                    status = c.getString(3);
                }
            } finally {
                c.close();
            }
        }
        StringBuilder text = new StringBuilder();
        if (address != null) {
            text.append(address).append('\n');
        }
        text.append(activity.getText(getPresenceLabelRes(mode)));
        if (status != null && status.length() > 0 && isDisplayableMode(mode)) {
            text.append('\n').append(status);
        }
        return new AlertDialog.Builder(activity)
                .setIcon(getPresenceIconRes(mode))
                .setTitle(name != null && name.length() > 0 ? name : address)
                .setMessage(text)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }

    static class IconLabelAdapter extends ArrayAdapter {
        IconLabelAdapter(Context context, ArrayList items) {
            super(context, android.R.layout.simple_list_item_1, items);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * An item's id is its presence type, which the status dialog's listener reads.
         */
        @Override
        public long getItemId(int position) {
            return ((PresenceEntry) getItem(position)).getPresenceId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bind(super.getView(position, convertView, parent), position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bind(super.getDropDownView(position, convertView, parent), position);
        }

        private View bind(View view, int position) {
            IconLabelItem item = (IconLabelItem) getItem(position);
            TextView text = (TextView) view;
            text.setText(item.getLabel());
            text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            text.setCompoundDrawablePadding(8);
            return view;
        }
    }
}
