/*
 * Item that supplies an icon and a text label for display.
 */
package com.pelvitec.Z7.app.im;

import android.graphics.drawable.Drawable;

public interface IconLabelItem {
    Drawable getIcon();

    CharSequence getLabel();
}
