/*
 * Tab hosting abstraction: a tab is created with newTab, configured through the returned builder,
 * then passed to addTab.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;

public interface TabController
{
    void addTab(TabSpecBuilder builder);
    void clearTabs();
    int getCurrentTab();
    View getCurrentView();
    void setCurrentTab(int index);
    void setCurrentTabByTag(String tag);
    TabSpecBuilder newTab(String tag);
}
