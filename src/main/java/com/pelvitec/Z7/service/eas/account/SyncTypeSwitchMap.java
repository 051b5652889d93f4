/*
 * Gives each of three SyncFolderType constants a fixed case number from 1 to 3, looked up by the
 * constant's ordinal.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.e.task.SyncFolderType;

/**
 * Maps each sync type to the case number used when switching on it.
 */
class SyncTypeSwitchMap {

    /**
     * Sized to the enum's constant count. A slot not set below stays 0, and so does a slot whose
     * constant is absent at run time, because the NoSuchFieldError is caught.
     */
    static final int[] $SwitchMap$com$seven$eas$task$SyncType = new int[SyncFolderType.values().length];

    static {
        try {
            $SwitchMap$com$seven$eas$task$SyncType[SyncFolderType.Email.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$eas$task$SyncType[SyncFolderType.Calendar.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$eas$task$SyncType[SyncFolderType.Contacts.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

    SyncTypeSwitchMap() {
    }
}
