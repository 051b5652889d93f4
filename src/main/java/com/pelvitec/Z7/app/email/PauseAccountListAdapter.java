/*
 * Backs the pause-accounts list with one check box row per account and a boolean array of checked
 * states, seeded from each account's active flag. With more than one account, row 0 becomes a
 * select-all row whose listener copies its state to later rows. All other rows share one listener
 * that keeps row 0 in step. Both listeners reach the private setters through the static forward
 * methods, then rebind through notifyDataSetChanged.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.im.AccountItem;

import java.util.List;

/**
 * Adapter for the account list in the pause accounts dialog
 */
public class PauseAccountListAdapter extends BaseAdapter {

    private Context context;

    private List accounts;

    /**
     * One entry per account, at the same index as in accounts; true means checked.
     */
    private boolean[] checked;

    /**
     * Shared by every ordinary row, because it finds its row from the check box tag rather than
     * holding a position.
     */
    private PauseAccountListAdapter$OneCheckedListener oneCheckedListener;

    // Entry points for the check listeners, which live in their own classes
    static void forwardSetChecked(PauseAccountListAdapter adapter, int position, boolean checked) {
        adapter.setChecked(position, checked);
    }

    static void forwardSetItemChecked(PauseAccountListAdapter adapter, View filter, boolean checked) {
        adapter.setItemChecked(filter, checked);
    }

    static void forwardSetAllChecked(PauseAccountListAdapter adapter, boolean checked) {
        adapter.setAllChecked(checked);
    }

    public PauseAccountListAdapter(Context context, List accounts) {
        if (context == null || accounts == null) {
            throw new RuntimeException("SignOutAccountListAdapter does not accept null values.");
        }
        this.context = context;

        this.accounts = accounts;

        this.oneCheckedListener = new PauseAccountListAdapter$OneCheckedListener(this, this);
        this.checked = new boolean[this.accounts.size()];
        
        for (int i = 0; i < this.checked.length; i++)
        {
        	checked[i] = ((AccountItem)accounts.get(i)).getActive();
        }
    }

    public int getCount() {
        return accounts.size();
    }

    public Object getItem(int position) {
        checkPosition(position);
        return accounts.get(position);
    }

    public long getItemId(int position) {
        checkPosition(position);
        return position;
    }

    public View getView(int position, View row, ViewGroup parent) {
        checkPosition(position);
        // A new row is inflated on every call, so each bind attaches fresh listeners to a fresh
        // check box.
        return bindItemView(createItemView(), position);
    }

    private void checkPosition(int position) {
        // With three accounts, positions up to 2 pass and position 3 throws a RuntimeException.
        if (position > accounts.size() - 1) {
            throw new RuntimeException(position + " is outsize that account arr!");
        }
    }

    private View bindItemView(View row, int position) {

        View rowLayout;
        TextView title;
        ImageView icon;
        CheckBox selector;

        rowLayout = row;

        title = (TextView) rowLayout.findViewById(R.id.im_signout_account_list_item_text);
        icon = (ImageView) rowLayout.findViewById(R.id.im_signout_account_list_item_icon);
        selector = (CheckBox) rowLayout.findViewById(R.id.im_signout_account_list_item_checkbox);

        // The state is set before any listener is attached, so this call cannot fire a listener
        // and rewrite the array.
        selector.setChecked(checked[position]);
        // The tag is how the shared listeners learn which row a check box belongs to.
        selector.setTag(new Integer(position));

        // With a single account, row 0 is an ordinary account row with its icon.
        if (position == 0 && accounts.size() > 1) {
            icon.setVisibility(View.GONE);
            selector.setOnCheckedChangeListener(new PauseAccountListAdapter$AllCheckedListener(this, this));
        } else {
            selector.setOnCheckedChangeListener(oneCheckedListener);
            icon.setImageResource(AppUtilities.getAccountIcon(((AccountItem) accounts.get(position)).getProtocol()));
        }

        title.setText(((AccountItem) accounts.get(position)).getName());

        rowLayout.setOnClickListener(new CheckBoxToggleListener(this, selector));
        
        return rowLayout;
    }

    private View createItemView() {
        LayoutInflater inflater;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.im_signout_account_list_item, null);
    }

    private void setItemChecked(View filter, boolean checked) {
        Integer position = (Integer) filter.getTag();
        if (position.intValue() >= 0) {
            this.checked[position.intValue()] = checked;
        }
    }
    
    private void setAllChecked(boolean checked) {
        
        // Starts at 1 because row 0 is the select-all row, whose own entry the caller sets
        // separately.
        for (int i = 1; i < this.checked.length; i++) {
            this.checked[i] = checked;        
        }
        
    }

    private void setChecked(int position, boolean checked) {
        checkPosition(position);
        this.checked[position] = checked;
        
    }
    
    final boolean isAllCheckedFrom(int pos)
    {
        int i = pos;
        // Returns true when every entry from pos to the end is checked, and also when pos is at or
        // past the end. For example, {false, true, true} from 1 gives true.
        while (i < checked.length){
            if (!checked[i]) return false;
            i++;
        }
        
        return true;
    }
    
    public boolean isChecked(int position) {
        checkPosition(position);
        return this.checked[position];
    }

}
