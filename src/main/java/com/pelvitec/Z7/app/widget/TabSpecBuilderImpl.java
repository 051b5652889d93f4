/*
 * TabSpecBuilder that applies each setting straight to a wrapped TabHost.TabSpec and returns
 * itself for chaining; the controller's addTab reads the spec field directly.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.TabHost;

class TabSpecBuilderImpl implements TabSpecBuilder
{
    final TabHostController controller;

    /**
     * Left package-visible so the controller can hand the configured spec to its TabHost.
     */
    TabHost.TabSpec tabSpec;

    public TabSpecBuilderImpl(TabHostController controller, TabHost.TabSpec tabSpec)
    {
        this.controller = controller;
        this.tabSpec = tabSpec;
    }

    public TabSpecBuilder setContent(Intent intent)
    {
        tabSpec.setContent(intent);
        return this;
    }
    
    public TabSpecBuilder setIndicator(CharSequence label)
    {
        tabSpec.setIndicator(label);
        return this;
    }
    
    public TabSpecBuilder setIndicatorWithIcon(CharSequence label, Drawable icon)
    {
        tabSpec.setIndicator(label, icon);
        return this;
    }
}
