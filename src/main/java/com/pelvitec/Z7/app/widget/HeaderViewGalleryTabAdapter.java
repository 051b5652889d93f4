/*
 * Joins header items, the rows of a wrapped AccountsAdapter, and footer items into one position
 * space for a Gallery and for tab building. Headers and footers are lists of FrontItemHolder,
 * whose checked, data and view fields give the enabled flag, the item and the view. Each position
 * method subtracts the header count, sends smaller indexes to the wrapped adapter, and subtracts
 * the wrapped count again to reach a footer. When the wrapped adapter is empty, the count is 1 and
 * that single view is the first header. Observers, view types, drop-downs and filtering are
 * delegated to the wrapped adapter.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.WrapperListAdapter;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.logging.UnsharedCommon;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An adapter that puts headers/footers into a gallery and a tabwidget.
 */
public class HeaderViewGalleryTabAdapter implements WrapperListAdapter, Filterable, SpinnerAdapter
{

    /**
     * Either list may be null, which counts as zero items.
     */
    ArrayList   headers                 = null;
    ArrayList   footers                 = null;

    /**
     * Computed once in the constructor from the checked flags, so later changes to those flags are
     * not reflected here.
     */
    boolean     allItemsEnabled;
    private AccountsAdapter        wrappedAdapter;
    private boolean     filterable;
    
    public HeaderViewGalleryTabAdapter(ArrayList headerViewInfos, ArrayList footerViewInfos, AccountsGalleryAdapter adapter) {
        wrappedAdapter = adapter;
        // Also fixed at construction; getFilter returns null when the wrapped adapter is not
        // Filterable.
        filterable = adapter instanceof Filterable;

        headers = headerViewInfos;

        footers = footerViewInfos;

        allItemsEnabled = areItemsEnabled(headers) && areItemsEnabled(footers);
    }

    public int getHeaderCount() {
        return headers == null ? 0 : headers.size();
    }
    
    public int getFooterCount() {
        return footers == null ? 0 : footers.size();
    }

    @Override
    public boolean isEmpty() {
        return wrappedAdapter == null || wrappedAdapter.isEmpty();
    }
    
    private boolean areItemsEnabled(ArrayList info) {
        if (info != null) {
            for(Iterator it = info.iterator(); it.hasNext();) {
                if (((FrontItemHolder) it.next()).checked == false) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int getCount() {

        // Example: 2 headers, 3 rows and 1 footer give 6. An empty or null wrapped adapter gives 1
        // whatever the header and footer counts are.
        return isEmpty() ? 1 : getHeaderCount() + getFooterCount() + wrappedAdapter.getCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter != null ? allItemsEnabled && wrappedAdapter.areAllItemsEnabled() : true;
    }

    @Override
    public boolean isEnabled(int pos) {
        // Example with 2 headers and 3 rows: pos 5 becomes 3, which is at least 3, so footer 0's
        // checked flag is returned; pos 1 reads header 1.
        int len = getHeaderCount();
        if ((wrappedAdapter != null) && (pos >= len)) {
            pos -= len;
            len = wrappedAdapter.getCount();
            if (pos >= len && footers != null) {
                pos -= len;
                return ((FrontItemHolder) footers.get(pos)).checked;
            }
            else {
                return wrappedAdapter.isEnabled(pos);
            }
        }
        else if ((pos < len) && (headers != null)) {
            return ((FrontItemHolder) headers.get(pos)).checked;
        }
        return true;
    }

    @Override
    public Object getItem(int pos) {
        Object obj = null;
        int len = getHeaderCount();
        
        if ((wrappedAdapter != null) && (pos >= len)) {
            pos -= len;
            len = wrappedAdapter.getCount();

            if (pos >= len && footers != null) {
                pos -= len;
                // Header and footer positions return the holder's data, which populateTabs casts
                // to TabSpecBuilder.
                obj = ((FrontItemHolder) footers.get(pos)).data;
            }
            else {
                obj = wrappedAdapter.getItem(pos);
            }
        }
        else if ((pos < len) && (headers != null)) {
            obj = ((FrontItemHolder) headers.get(pos)).data;
        }

        return obj;
    }

    @Override
    public long getItemId(int pos) {
        int len = getHeaderCount();
        
        if ((wrappedAdapter != null) && (pos >= len)) {
            // Get the position relative to the cursor adapter.
            pos -= len;
            len = wrappedAdapter.getCount();

            if (pos < len) {
                return wrappedAdapter.getItemId(pos);
            }
        }
        
        // Header and footer positions, and any position when there is no wrapped adapter, have no
        // row id.
        return AdapterView.INVALID_ROW_ID;
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter != null ? wrappedAdapter.hasStableIds() : false;
    }

    @Override
    public View getView(int pos, View v, ViewGroup p) {
        View view = null;
        int len = getHeaderCount();

        if (isEmpty() == true) {
            // This path reads the first header for any position, so it needs a non-null, non-empty
            // header list.
            view = ((FrontItemHolder) headers.get(0)).view;
        }
        else if ((wrappedAdapter != null) && (pos >= len)) {
            pos -= len;
            len = wrappedAdapter.getCount();

            if (pos < len) {
                view = wrappedAdapter.getView(pos, v, p);
            }
            else if (footers != null) {
                // The footer index is what remains after subtracting the header and row counts.
                view = ((FrontItemHolder) footers.get(pos - len)).view;
            }
        }
        else if ((pos < len) && (headers != null)) {
            view = ((FrontItemHolder) headers.get(pos)).view;
        }

        return view;
    }

    @Override
    public int getItemViewType(int pos) {
        final int len = getHeaderCount();

        if ((wrappedAdapter != null) && (pos >= len)) {
            pos -= len;
            if (pos < wrappedAdapter.getCount()) {
                return wrappedAdapter.getItemViewType(pos);
            }
        }
        // Marking header and footer positions with this type tells AdapterView not to recycle
        // their fixed views.
        return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() : 1;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are attached to the wrapped adapter, so notifyWrappedChanged reaches the
        // gallery directly.
        if (wrappedAdapter != null) {
            wrappedAdapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (wrappedAdapter != null) {
            wrappedAdapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public Filter getFilter() {
        return filterable ? wrappedAdapter.getFilter() : null;
    }

    @Override
    public AccountsAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public View getDropDownView(int pos, View v, ViewGroup p) {
        return wrappedAdapter != null ? wrappedAdapter.getDropDownView(pos, v, p) : null;
    }

    public void notifyWrappedChanged() {
        // Requires a non-null wrapped adapter, unlike the other delegating methods.
        wrappedAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the account icon views for the gallery; bindView does nothing, so newView fully sets
     * up each view.
     */
    public static class AccountsGalleryAdapter extends AccountsAdapter {

        public AccountsGalleryAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // Views are fully set up in newView.
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Column 1 is the account id, 3 the provider type string and 5 the numeric scope used
            // to pick the icon.
            int _id = cursor.getInt(1);

            String providerType = cursor.getString(3);
            int scope = cursor.getInt(5);

            View v = inflater.inflate(R.layout.accounts_item, null);

            ImageView view = (ImageView) v.findViewById(R.id.icon);

            view.setImageResource(UnsharedCommon.getProviderIcon(providerType, scope));

            // Tag the view with the account id
            v.setTag(String.valueOf(_id));

            return v;
        }

    }
}
