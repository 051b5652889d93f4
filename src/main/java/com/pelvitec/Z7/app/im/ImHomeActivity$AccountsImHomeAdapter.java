package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.a.im.ImServiceRequest;
import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.AppUtilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The IM account rows of the home tab, each with its presence button (a StatusSpinner that
 * spins while a presence change is under way).
 */
public class ImHomeActivity$AccountsImHomeAdapter extends AccountsAdapter {

    final ImHomeActivity activity;
    private final HashMap spinnerAccounts = new HashMap();

    public ImHomeActivity$AccountsImHomeAdapter(ImHomeActivity activity, Cursor cursor) {
        super(activity, cursor);
        this.activity = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.im_home_account_item, parent, false);
        StatusSpinner spinner = new StatusSpinner(context);
        spinner.spinnerView = (ImageView) view.findViewById(R.id.presence);
        spinner.labelView = (TextView) view.findViewById(R.id.account_name);
        spinner.subLabelView = (TextView) view.findViewById(R.id.account_status);
        spinner.iconView = (ImageView) view.findViewById(R.id.icon);
        spinner.spinnerView.setOnClickListener(new ChatClickListener(this, spinner));
        view.setTag(spinner);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        StatusSpinner spinner = (StatusSpinner) view.getTag();
        spinnerAccounts.put(spinner, Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("account_id"))));
        String provider = cursor.getString(cursor.getColumnIndexOrThrow("name_id"));
        // An account not signed in yet has no presence: offline.
        int mode = cursor.isNull(cursor.getColumnIndexOrThrow("im_mode")) ? 7
                : cursor.getInt(cursor.getColumnIndexOrThrow("im_mode"));
        int previous = spinner.presenceType;
        spinner.presenceType = mode;
        // The service has stored the new presence: the change asked for is done.
        if (mode != previous) {
            spinner.stopSpinner();
        }
        spinner.statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("im_status"));
        spinner.statusText = context.getString(PresenceUtils.getPresenceLabelRes(mode));
        spinner.iconView.setImageResource(AppUtilities.getAccountIcon(provider));
        spinner.iconView.setTag(provider);
        spinner.labelView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        spinner.subLabelView.setText(PresenceUtils.isDisplayableMode(mode) && spinner.statusMessage != null
                && spinner.statusMessage.length() > 0 ? spinner.statusMessage : spinner.statusText);
        if (!spinner.isSpinning()) {
            spinner.spinnerView.setImageResource(PresenceUtils.getPresenceIconRes(mode));
        }
    }

    /**
     * The presences of the account's service, to pick one.
     */
    void showPresenceMenu(StatusSpinner account) {
        ArrayList items = PresenceUtils.getPresenceItems(activity, String.valueOf(account.iconView.getTag()));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.presence_dialog_title)
                .setAdapter(PresenceUtils.newContactAdapter(activity, items), new AccountPickListener(this, items, account))
                .show();
    }

    /**
     * Publishes the presence for the row's account: from offline that signs in (and the
     * account's contacts are shown), presence 7 signs out.
     */
    void updatePresence(StatusSpinner account, int presenceId, String message) {
        Integer accountId = (Integer) spinnerAccounts.get(account);
        if (accountId == null) {
            return;
        }
        InstantMessagingService service = activity.app.getRequestDispatcher().getImService(accountId.intValue());
        boolean login = account.presenceType == 7 && presenceId != 7;
        account.startSpinner();
        service.publishPresence(new ImServiceRequest(presenceId, message, login), new BooleanResultCallback(this, account));
        if (login) {
            int row = rowOf(accountId.intValue());
            if (row >= 0) {
                activity.handler2.post(new ImHomeRefreshTask(activity, row));
            }
        }
    }

    private int rowOf(int accountId) {
        Cursor c = getCursor();
        for (int i = 0; c != null && c.moveToPosition(i); i++) {
            if (c.getInt(c.getColumnIndexOrThrow("account_id")) == accountId) {
                return i;
            }
        }
        return -1;
    }
}
