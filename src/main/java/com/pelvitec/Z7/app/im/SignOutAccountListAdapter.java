package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;

import java.util.List;

/**
 * The IM accounts of the sign-out dialog, each with a check box; with more than one account the
 * first row ("all") checks them all. The dialog's sign-out button works only while a row is
 * checked.
 */
public class SignOutAccountListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private final Context context;
    private final List accounts;
    private final Dialog dialog;
    private final boolean[] checked;

    public SignOutAccountListAdapter(Context context, List accounts, Dialog dialog) {
        this.context = context;
        this.accounts = accounts;
        this.dialog = dialog;
        this.checked = new boolean[accounts.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = true;
        }
    }

    public int getCount() {
        return accounts.size();
    }

    public Object getItem(int position) {
        return accounts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean isChecked(int position) {
        return checked[position];
    }

    public View getView(int position, View row, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.im_signout_account_list_item, null);
        AccountItem item = (AccountItem) accounts.get(position);
        TextView title = (TextView) view.findViewById(R.id.im_signout_account_list_item_text);
        ImageView icon = (ImageView) view.findViewById(R.id.im_signout_account_list_item_icon);
        CheckBox selector = (CheckBox) view.findViewById(R.id.im_signout_account_list_item_checkbox);
        title.setText(item.getName());
        if (position == 0 && accounts.size() > 1) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(AppUtilities.getAccountIcon(item.getProtocol()));
        }
        selector.setChecked(checked[position]);
        selector.setTag(Integer.valueOf(position));
        selector.setOnCheckedChangeListener(this);
        view.setOnClickListener(new CheckBoxToggleListener(this, selector));
        return view;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        int position = ((Integer) button.getTag()).intValue();
        checked[position] = isChecked;
        if (position == 0 && accounts.size() > 1) {
            for (int i = 1; i < checked.length; i++) {
                checked[i] = isChecked;
            }
            notifyDataSetChanged();
        }
        boolean any = false;
        for (boolean b : checked) {
            any |= b;
        }
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(any);
        }
    }
}
