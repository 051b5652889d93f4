/*
 * TabActivity base that wraps its own TabHost in a TabHostController, while reporting that the tab
 * host should not be used.
 */
package com.pelvitec.Z7.app.widget;

import android.app.TabActivity;

class TabBaseActivity extends TabActivity{

    public TabController createTabController()
    {
        return new TabHostController(this, getTabHost());
    }
    
    public boolean shouldUseTabHost()
    {
        return false;
    }
}
