package com.pelvitec.Z7.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.CursorAdapter;

/**
 * Base of the adapters over the accounts table; subclasses make the rows.
 */
public abstract class AccountsAdapter extends CursorAdapter {

    protected LayoutInflater inflater;

    public AccountsAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        inflater = LayoutInflater.from(context);
    }
}
