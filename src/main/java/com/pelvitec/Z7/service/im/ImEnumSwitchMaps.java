/*
 * Builds two int tables indexed by enum ordinal that give each listed CallbackType2 and ImTaskType
 * constant a small case number, 1 to 3 and 1 to 13. Slots for constants not listed keep the array
 * default 0. Each assignment sits in its own try, so a constant missing at run time, raising
 * NoSuchFieldError, leaves its slot 0 and does not stop the assignments after it.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.logging.CallbackType2;

// Ordinal lookup tables for switches over CallbackType2 and ImTaskType.
class ImEnumSwitchMaps {
    /**
     * Sized by values().length so every ordinal has a slot; for example the slot at
     * Z7_CALLBACK_LOGIN_RESULT's ordinal holds 3.
     */
    static final int[] $SwitchMap$com$seven$Z7$logging$CallbackType2 = new int[CallbackType2.values().length];
    static final int[] $SwitchMap$com$seven$Z7$service$im$ImTaskType;

    static {
        try {
            $SwitchMap$com$seven$Z7$logging$CallbackType2[CallbackType2.Z7_NOTIFY_ENDPOINT_STATUS_CHANGED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$logging$CallbackType2[CallbackType2.Z7_NOTIFY_ACCOUNT_STATUS_CHANGED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$logging$CallbackType2[CallbackType2.Z7_CALLBACK_LOGIN_RESULT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Slots follow declaration order, not case numbers: Z7_TASK_IM_UPDATE_PRESENCE is declared
        // seventeenth, ordinal 16, yet its slot holds 2.
        $SwitchMap$com$seven$Z7$service$im$ImTaskType = new int[ImTaskType.values().length];
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_SEND_MESSAGE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_UPDATE_PRESENCE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_NOTIFY_NEW_MESSAGE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_PRUNE_MESSAGE_THREADS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_INACTIVITY_TIMER.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_NOTIFY_GATEWAY_STATUS.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_NOTIFY_OPERATION_MODE.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_MODIFY_ROSTER_ENTRY.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_OPERATION_MODE_CHANGE_TIMER.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Six ImTaskType constants, among them Z7_TASK_IM_GET_ROSTER and Z7_TASK_IM_END, are
            // never assigned, so their slots read 0.
            $SwitchMap$com$seven$Z7$service$im$ImTaskType[ImTaskType.Z7_TASK_IM_SYNC_INITIAL_PRESENCE_TO_CONTACTS.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
    }
}
