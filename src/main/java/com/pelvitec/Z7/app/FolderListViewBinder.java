/*
 * Binds one FolderItem into the child views of a folder-list row for a SimpleAdapter. Each call
 * handles one view, chosen by its id, and computes two flags: flag2 for visibility and flag for
 * enabled state, both applied at the end. Text views get the indent or the name. The sync checkbox
 * is set from per-account sync settings or from the folder type. Type-marker views appear only for
 * the matching type. In settings mode, type 1 folders are shown disabled.
 */
package com.pelvitec.Z7.app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.service.persistence.FolderSyncSettings;

class FolderListViewBinder implements SimpleAdapter.ViewBinder {
    final FolderList folderList;

    FolderListViewBinder(FolderList folderlist) {
        folderList = folderlist;
    }

    @Override
    public boolean setViewValue(View view, Object obj, String s) {
        // Both flags start true, so a view with an unlisted id stays visible and enabled.
        boolean flag = true;
        boolean flag2 = true;
        FolderItem folderitem = (FolderItem) obj;
        switch (view.getId()) {
            default:
                break;

            case R.id.folder_list_indent:
                ((TextView) view).setText(folderitem.indent);
                break;

            case R.id.folder_list_name:
                if (folderList.settingsMode && folderitem.type == 1)
                    flag = false;
                ((TextView) view).setText(folderitem.name);
                break;

            case R.id.folder_sync_checkbox:
                ((CheckBox) view).setChecked(folderitem.checked);
                // Settings found for this account and folder type override the type rules below.
                // In that case only the enabled state comes from them, and the box keeps
                // item.checked.
                FolderSyncSettings foldersyncsettings = AppUtilities.getFolderSyncSettings(folderList.accountId, folderitem.type);
                if (foldersyncsettings != null) {
                    flag = foldersyncsettings.second();
                } else if (folderitem.checked && folderitem.type == 0) {
                    ((CheckBox) view).setEnabled(flag2);
                    ((CheckBox) view).setChecked(flag2);
                } else if (folderitem.type == 1) {
                    ((CheckBox) view).setChecked(flag2);
                    flag = false;
                } else if (folderitem.type != 1 && folderitem.type != 0) {
                    ((CheckBox) view).setEnabled(false);
                    ((CheckBox) view).setChecked(false);
                } else {
                    // The only case left is an unchecked type 0 folder, which stays enabled and
                    // unchecked.
                    if (!folderitem.checked && folderitem.type == 0) {
                        ((CheckBox) view).setEnabled(flag2);
                        ((CheckBox) view).setChecked(false);
                    }
                }
                break;

            // Each marker view below is always disabled and is visible only for its type. flag is
            // still true here, so a match makes flag2 true; a type 3 folder, for example, shows
            // both the basic and trash markers.
            case R.id.folder_list_basic:
                flag2 = false;
                if (folderitem.type == 0 || folderitem.type == 3)
                    flag2 = flag;
                flag = false;
                break;

            case R.id.folder_list_inbox:
                flag2 = false;
                if (folderitem.type == 1)
                    flag2 = flag;
                flag = false;
                break;

            case R.id.folder_list_draft:
                flag2 = false;
                if (folderitem.type == 4)
                    flag2 = flag;
                flag = false;
                break;

            case R.id.folder_list_outbox:
                flag2 = false;
                if (folderitem.type == 2)
                    flag2 = flag;
                flag = false;
                break;

            case R.id.folder_list_sent:
                flag2 = false;
                if (folderitem.type == 5)
                    flag2 = flag;
                flag = false;
                break;

            case R.id.folder_list_trash:
                flag2 = false;
                if (folderitem.type == 3)
                    flag2 = flag;
                flag = false;
                break;

            // In settings mode the container of a type 1 folder stops taking focus or clicks and
            // is disabled. All other rows stay enabled.
            case R.id.folder_list_item_container:
                flag = true;
                if (folderList.settingsMode && folderitem.type == 1) {
                    ((LinearLayout) view).setFocusable(false);
                    ((LinearLayout) view).setClickable(false);
                    flag = false;
                }
                break;
        }

        // INVISIBLE keeps the view's layout space, so hidden markers do not shift the rest of the
        // row.
        view.setVisibility(flag2 ? View.VISIBLE : View.INVISIBLE);
        view.setEnabled(flag);
        // Returning true for every id tells SimpleAdapter that this binder did the binding, so the
        // adapter applies no default binding of its own.
        return true;
    }
}
