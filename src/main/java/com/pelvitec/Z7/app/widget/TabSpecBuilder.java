/*
 * Fluent tab setup: each setter returns the builder so content and indicator calls can be chained
 * before the tab is added.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public interface TabSpecBuilder
{
    TabSpecBuilder setContent(Intent intent);

    TabSpecBuilder setIndicator(CharSequence label);

    TabSpecBuilder setIndicatorWithIcon(CharSequence label, Drawable icon);
}
