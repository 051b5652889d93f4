package com.pelvitec.Z7.app.im;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.Z7.provider.ContactListContract;
import com.pelvitec.Z7.provider.InvitationContract;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The contact list of one IM account: its contact lists as groups and their contacts as
 * children, loaded in the background (token -1 the groups, a group's id its contacts, -2 the
 * account row, -3 the pending invitations). A group without contacts is dropped.
 */
final class ContactListTreeAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener {

    private final ContactListActivity activity;
    private final int accountId;
    private final LayoutInflater inflater;
    private final ContactListQueryHandler queryHandler;
    final GroupAdapter groupAdapter;

    boolean groupsLoaded;
    private boolean connected;
    private boolean expandGroups;
    private boolean scrolling;
    private Cursor accountInfoCursor;
    private Cursor pendingCursor;

    ContactListTreeAdapter(boolean connected, ContactListActivity activity, int accountId) {
        this.connected = connected;
        this.activity = activity;
        this.accountId = accountId;
        this.inflater = LayoutInflater.from(activity);
        this.queryHandler = new ContactListQueryHandler(this, activity);
        this.groupAdapter = new GroupAdapter(activity);
    }

    static void log(String message) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ContactListTreeAdapter", message);
        }
    }

    /**
     * Loads the groups, the account row and the invitations again.
     */
    void refresh() {
        requeryGroups();
        requeryAccountInfo();
        requeryPending();
    }

    void requeryGroups() {
        queryHandler.startQuery(-1, null, ContentUris.withAppendedId(ContactListContract.contactListsByAccountUri, accountId),
                new String[] { "_id", "name", "account" }, null, null, "name COLLATE UNICODE ASC");
    }

    void requeryAccountInfo() {
        queryHandler.startQuery(-2, null, ContentUris.withAppendedId(ContactContract.accountContactsUri, accountId),
                ContactView.CONTACT_PROJECTION, null, null, null);
    }

    void requeryPending() {
        queryHandler.startQuery(-3, null, InvitationContract.invitationsUri, null, null, null, null);
    }

    void setAccountInfoCursor(Cursor cursor) {
        if (accountInfoCursor != null) {
            accountInfoCursor.close();
        }
        accountInfoCursor = cursor;
    }

    void setPendingCursor(Cursor cursor) {
        if (pendingCursor != null) {
            pendingCursor.close();
        }
        pendingCursor = cursor;
    }

    /**
     * A list whose contacts are gone is no longer shown.
     */
    void removeGroup(long groupId) {
        log("removeGroup " + groupId);
        Cursor groups = groupAdapter.getCursor();
        if (groups == null) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        ArrayList ids = new ArrayList();
        for (int i = 0; groups.moveToPosition(i); i++) {
            if (groups.getLong(0) != groupId) {
                marks.append(marks.length() == 0 ? "?" : ",?");
                ids.add(String.valueOf(groups.getLong(0)));
            }
        }
        // The remaining groups are queried again so that positions stay consistent.
        queryHandler.startQuery(-1, null, ContentUris.withAppendedId(ContactListContract.contactListsByAccountUri, accountId),
                new String[] { "_id", "name", "account" }, "_id IN (" + marks + ")",
                (String[]) ids.toArray(new String[ids.size()]), "name COLLATE UNICODE ASC");
    }

    void setConnected(boolean connected) {
        this.connected = connected;
        notifyDataSetChanged();
    }

    void setExpandGroups(boolean expandGroups) {
        this.expandGroups = expandGroups;
    }

    int[] getGroupPositions() {
        int[] positions = new int[getGroupCount()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = i;
        }
        return positions;
    }

    public int getGroupCount() {
        return groupAdapter.getGroupCount();
    }

    public int getChildrenCount(int groupPosition) {
        return groupAdapter.getChildrenCount(groupPosition);
    }

    public Object getGroup(int groupPosition) {
        return groupAdapter.getGroup(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return groupAdapter.getChild(groupPosition, childPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupAdapter.getGroupId(groupPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return groupAdapter.getChildId(groupPosition, childPosition);
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return groupAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return groupAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean wasScrolling = scrolling;
        scrolling = scrollState == SCROLL_STATE_FLING;
        // Rows bound while flinging are drawn again with their avatars once it stops.
        if (wasScrolling && !scrolling) {
            notifyDataSetChanged();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The groups and contacts as cursors; a group's contacts are asked for when it is first
     * needed and arrive through setChildrenCursor.
     */
    final class GroupAdapter extends CursorTreeAdapter {

        GroupAdapter(Context context) {
            super(null, context, true);
        }

        @Override
        public void setGroupCursor(Cursor cursor) {
            super.setGroupCursor(cursor);
            // The groups were loaded again: their contacts are asked for again as well.
            notifyDataSetChanged(true);
            ContactListTreeAdapter.this.notifyDataSetChanged();
            if (expandGroups && activity.listView != null) {
                for (int i = 0; i < getGroupCount(); i++) {
                    activity.listView.contactsList.expandGroup(i);
                }
            }
        }

        /** A requeried cursor lets go of the contacts, which are asked for again: the list hears of it too. */
        @Override
        public void notifyDataSetChanged(boolean releaseCursors) {
            super.notifyDataSetChanged(releaseCursors);
            ContactListTreeAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void setChildrenCursor(int groupPosition, Cursor childrenCursor) {
            super.setChildrenCursor(groupPosition, childrenCursor);
            ContactListTreeAdapter.this.notifyDataSetChanged();
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            long listId = groupCursor.getLong(0);
            queryHandler.startQuery((int) listId, null, ContentUris.withAppendedId(ContactContract.accountContactsUri, accountId),
                    ContactView.CONTACT_PROJECTION, "contactList=?", new String[] { String.valueOf(listId) },
                    "mode=7, nickname COLLATE UNICODE ASC");
            return null;
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            return inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            ((TextView) view).setText(cursor.getString(1));
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            return inflater.inflate(R.layout.im_contact_view, parent, false);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            ((ContactView) view).bindCursor(cursor, null, false);
        }
    }
}
