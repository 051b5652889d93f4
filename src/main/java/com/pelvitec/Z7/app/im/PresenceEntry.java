package com.pelvitec.Z7.app.im;

import android.graphics.drawable.Drawable;

/**
 * One presence the user can choose: its presence type, icon and label.
 */
public class PresenceEntry implements IconLabelItem {
    private final int presenceId;
    private final Drawable icon;
    private final CharSequence label;

    PresenceEntry(int presenceId, Drawable icon, CharSequence label) {
        this.presenceId = presenceId;
        this.icon = icon;
        this.label = label;
    }

    public int getPresenceId() {
        return presenceId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return String.valueOf(label);
    }
}
