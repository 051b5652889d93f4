/*
 * TabController backed by an Android TabHost, with every method delegating straight to it.
 * Builders from newTab wrap a TabHost.TabSpec, and addTab casts the builder back to
 * TabSpecBuilderImpl, so only builders made by this class may be passed in.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;
import android.widget.TabHost;

class TabHostController implements TabController
{
    final TabBaseActivity tabActivity;

    private TabHost tabHost;

    public TabHostController(TabBaseActivity tabActivity, TabHost tabHost)
    {
        this.tabActivity = tabActivity;
        this.tabHost = tabHost;
    }

    public void addTab(TabSpecBuilder builder)
    {
        // Any other TabSpecBuilder implementation fails here with a ClassCastException.
        tabHost.addTab(((TabSpecBuilderImpl) builder).tabSpec);
    }
    public void clearTabs()
    {
        tabHost.clearAllTabs();
    }
    public int getCurrentTab()
    {
        return tabHost.getCurrentTab();
    }
    public View getCurrentView()
    {
        return tabHost.getCurrentView();
    }
    
    public void setCurrentTab(int index)
    {
        tabHost.setCurrentTab(index);
    }
    
    public void setCurrentTabByTag(String tag)
    {
        tabHost.setCurrentTabByTag(tag);
    }
    
    public TabSpecBuilder newTab(String tag)
    {
        return new TabSpecBuilderImpl(this, tabHost.newTabSpec(tag));
    }
}
