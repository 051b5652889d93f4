/*
 * Reads a FolderSync reply from a WBXML stream into a SyncResponse. The root must be tag 470, and
 * a status other than 1 aborts with an exception. Tag 466 supplies the new sync key, and tag 462
 * holds folder changes sorted into the new, deleted and updated lists of the response content. New
 * folders are gathered first and ordered by insertFolder, so a folder lands ahead of any listed
 * folder that names it as parent. They are then added in one call. Unknown tags are skipped at
 * every level.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;
import com.pelvitec.wbxml.WbxmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FolderSyncParser extends WbxmlReader {
    
    public FolderSyncParser(InputStream stream) throws IOException {
        setInput(stream);
    }

    public SyncResponse parseSyncResponse(SyncSession state) throws EasException, IOException {
        expectTag(470);
    
        SyncResponse response = new SyncResponse(new SyncContent());
        // nextTag returns 3 at the end of the enclosing element, which ends each of these loops.
        while (nextTag(0) != 3) {
            if (currentTag == 460) {
                checkStatus(readInt());
            } else if (currentTag == 466) {
                response.setKey(readString());
            } else if (currentTag == 462) {
                parseFolders(response.getContent());
            } else {
                skipTag();
            }
        }
        
        return response;
    }

    /**
     * Status 9 raises the narrower EasInvalidSyncKeyException with code 16; any value other than 1
     * or 9 raises EasException code 12 with the number in the message.
     */
    private void checkStatus(int status) throws EasException {
        switch (status) {
        case 1: return;
        case 9: throw new EasInvalidSyncKeyException(16);
        default:
            throw new EasException(12, "Folder status error: " + status);
        }
    }

    private void parseFolders(SyncContent content) throws IOException {
        List<Folder> newFolders = null;
        while (nextTag(462) != 3) {
            switch (currentTag) {
            case 471:
                // The value of tag 471 is read only to move past it; it is not stored.
                readInt();
                break;
                
            case 463:
                // Created lazily, so a reply with no tag 463 entries adds nothing to the new
                // items.
                if (newFolders == null) {
                    newFolders = new ArrayList<Folder>();
                }
                insertFolder(newFolders, parseFolder());
                break;
                
            case 464:
                Folder folder1 = parseFolder();
                content.addDeletedItem(folder1);
                break;
                
            case 465:
                Folder folder2 = parseFolder();
                content.addUpdatedItem(folder2);
                break;
                
            default:
                skipTag();
            }
        }
        
        // New folders are added as one ordered list after all changes are read, because
        // insertFolder needs to see the folders already collected.
        if (newFolders != null && !newFolders.isEmpty()) {
            content.addNewItems(newFolders);
        }
    }

    // Places a folder before the first folder that names it as parent; root folders go first
    private void insertFolder(List<Folder> folders, Folder folder) {
        // Only folders already in the list are checked. Given [B] where B's parent id is A's
        // server id, inserting non-root A puts it at index 0, giving [A, B]. Inserting C, which no
        // listed folder names as parent, appends it.
        if (!folder.isRootParent()) {
            int index = 0;
            for (Folder f : folders) {
                String parentId = f.getParentId();
                if ((parentId != null) && parentId.equals(folder.getServerId())) {
                    folders.add(index, folder);
                    return;
                }
                index++;
            }
            folders.add(folder);
        } else {
            folders.add(0, folder);
        }
    }

    /**
     * Reads until the close tag of the element that started the folder. Each folder kind closes
     * with its own end tag.
     */
    private Folder parseFolder() throws IOException {
        Folder folder = new Folder();
        // Captured before the loop because nextTag overwrites currentTag on each child.
        int startTag = currentTag;
    
        while (nextTag(startTag) != 3) {
            switch (currentTag) {
            case 455:
                folder.setDisplayName(readString());
                break;
                
            case 456:
                folder.setServerId(readString());
                break;
    
            case 457:
                folder.setParentId(readString());
                break;
                
            case 458:
                folder.setType(readInt());
                break;
                
            default:
                skipTag();
            }
        }

        return folder;
    }
}
