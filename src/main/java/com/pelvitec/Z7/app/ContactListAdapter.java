/*
 * List adapter over a list of sections, each an ArrayList of ContactEntry rows, flattened into one
 * position space that leaves out every section holding exactly one row. getCount and getEntry
 * apply the same skip rule so their positions agree. getView picks a layout by entry kind and
 * labelOnly and reuses a recycled view only when it matches. bindView then fills label, data,
 * icons and organization text through a ContactViewHolder stored as the view tag.
 */
package com.pelvitec.Z7.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;

import java.util.ArrayList;
import java.util.Iterator;

final class ContactListAdapter extends BaseAdapter {
    private ArrayList entries;
    private final LayoutInflater inflater;
    private final Context context;

    ContactListAdapter(Context context, ArrayList entries) {
        this.entries = entries;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only swaps the section list; the flag is unused, and nothing here notifies observers, so
     * callers must call notifyDataSetChanged themselves.
     */
    public void setEntries(ArrayList entries, boolean ignoreSeparatorViews) {
        this.entries = entries;
    }

    /**
     * Walks the sections with a running count of earlier positions. For sections of sizes 2, 1 and
     * 3: positions 0 and 1 come from the first section, the one-row section is skipped, and
     * position 3 gives 3 < 2+3, so index 3-2=1 of the third section. Returns null past the end;
     * the flag is unused.
     */
    public static ContactEntry getEntry(ArrayList entries, int position, boolean ignoreSeparatorViews) {
        ContactEntry ret = null;
        int count = 0;

        Iterator i = entries.iterator();

        while (i.hasNext()) {
            ArrayList section = (ArrayList) i.next();
            // single-entry sections are always skipped
            if (section.size() == 1) {
                continue;
            }
            if (position < (count + section.size())) {
                ret = (ContactEntry) section.get(position - count);
                break;
            }

            count += section.size();
        }

        return ret;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // getEntry returns null for an out-of-range position, and entry.kind is read next, so
        // position must stay below getCount.
        final ContactEntry entry = getEntry(entries, position, true);

        View v = null;

        // kind 112 is a separator, kind 4 an organization header
        if (entry.kind == 112) {
            final TextView separator = (TextView) inflater.inflate(R.layout.list_separator, parent, false);
            separator.setText(entry.data);
            v = separator;
        } else {
            // A recycled view is reused only if its holder's previous entry matches on
            // organization-or-not kind and on labelOnly, since those choose different layouts.
            // Separator views never get a holder tag, so they are never reused here.
            if (convertView != null) {
            	ContactViewHolder tag = (ContactViewHolder) convertView.getTag();

                if (tag != null) {
                    ContactEntry oldEntry = tag.entry;

                    if (oldEntry != null) {
                        if (entry.kind == 4 && oldEntry.kind != 4) {
                            v = null;
                        } else if (entry.kind != 4 && oldEntry.kind == 4) {
                            v = null;
                        } else if (entry.labelOnly != oldEntry.labelOnly) {
                            v = null;
                        } else {
                            v = convertView;
                        }
                    }
                }
            }

            ContactViewHolder holder;
            if (v == null) {
                if (entry.kind == 4) {
                    v = inflater.inflate(R.layout.view_contact_entry_organization, parent, false);
                } else if (entry.labelOnly) {
                    v = inflater.inflate(R.layout.view_contact_entry_only_label, parent, false);
                } else {
                    v = inflater.inflate(R.layout.view_contact_entry, parent, false);
                }
                holder = new ContactViewHolder();
                holder.label = (TextView) v.findViewById(R.id.label);
                holder.data = (TextView) v.findViewById(R.id.data);
                // The data view is checked for null here and in bindView, so a layout may omit it.
                if (holder.data != null) {
                    holder.data.setCompoundDrawablePadding(3);
                }
                holder.organizationView = (TextView) v.findViewById(R.id.organization);
            } else {
                holder = (ContactViewHolder) v.getTag();
            }

            // The holder records the bound entry so the next recycling check can compare it. It is
            // set as the tag before bindView, which reads it back.
            holder.entry = entry;
            v.setTag(holder);
            bindView(v, entry);
        }

        return v;
    }

    /**
     * Binds data from an entry into a view.
     *
     * @param view the entry view.
     * @param entry which provides the data.
     */
    protected void bindView(final View view, final ContactEntry entry) {
        final Resources resources = context.getResources();

        final ContactViewHolder views = (ContactViewHolder) view.getTag();

        final TextView label = views.label;
        applyMaxLines(label, entry.labelMaxLines);
        label.setText(entry.label);

        final TextView data = views.data;
        if (data != null) {
            data.setText(entry.data);
            applyMaxLines(data, entry.dataMaxLines);
        }

        // The fallback icon is used only when leftIconRes is -1; if both are -1, there is no left
        // icon.
        Drawable primaryIcon = null;
        if (entry.leftIconRes != -1) {
            primaryIcon = resources.getDrawable(entry.leftIconRes);
        } else if (entry.fallbackIconRes != -1) {
            primaryIcon = resources.getDrawable(entry.fallbackIconRes);
        }

        Drawable secondaryIcon = null;
        if (entry.rightIconRes != -1) {
            secondaryIcon = resources.getDrawable(entry.rightIconRes);
        }

        // Icons are drawn inside the data view, so a layout without one shows no icons.
        if (data != null) {
            data.setCompoundDrawablesWithIntrinsicBounds(primaryIcon, null, secondaryIcon, null);
        }

        // Only organization entries set this text, and the organization layout is expected to
        // supply the view.
        if (entry.kind == 4) {
            views.organizationView.setText(entry.secondaryText);
        }
    }

    @SuppressWarnings("deprecation")
	private void applyMaxLines(TextView view, int maxLines) {
        // A maxLines of 1 gives one ellipsized line. Any other value, such as the default 10 for
        // data, wraps up to that many lines with no ellipsis.
        if (maxLines == 1) {
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(null);
        }
    }

    /**
     * Counts rows only in sections with more than one row, matching getEntry; sections of sizes 2,
     * 1 and 3 give 5.
     */
    public int getCount() {
        int count = 0;

        Iterator i = entries.iterator();

        while (i.hasNext()) {
            ArrayList section = (ArrayList) i.next();
            if (section.size() > 1) {
                count += section.size();
            }
        }

        return count;
    }

    public Object getItem(int position) {
        // Indexes the section list directly rather than the flattened rows, so it returns a whole
        // section, not the entry getView shows.
        return entries.get(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }
}
