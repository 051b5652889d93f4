/*
 * Row model for one folder shown by FolderList. It holds the folder id, display name, nesting
 * depth, type code, indent text, sync checkbox state and a list for child items.
 */
package com.pelvitec.Z7.app;

import java.util.ArrayList;

class FolderItem implements Comparable {
    public ArrayList children;
    public boolean checked;
    public int depth;
    public int folderId;
    public String indent;
    public boolean initialChecked;
    public String name;
    public int type;
    final FolderList folderList;

    public FolderItem(FolderList folderlist, int i, String s, int j,
                      int k, boolean flag) {
        super();
        folderList = folderlist;
        indent = "";
        children = new ArrayList();
        folderId = i;
        name = s;
        depth = j;
        type = k;
        checked = flag;
        // initialChecked keeps the constructor value even after checked is toggled.
        initialChecked = flag;
    }

    @Override
    public int compareTo(Object obj) {
        FolderItem folderitem = (FolderItem) obj;
        // Ordering is by name, ignoring case, so "inbox" sorts before "Notes".
        return name.compareToIgnoreCase(folderitem.name);
    }
}
