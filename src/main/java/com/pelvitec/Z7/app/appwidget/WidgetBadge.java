/*
 * Holds one account's badge state for the app widget: unread and total counts, a flag, a priority
 * and the count text to display.
 */
package com.pelvitec.Z7.app.appwidget;

public class WidgetBadge {    
    final AppWidgetUpdateService service;
    
    long accountId;
    String countText;
    int priority;
    int unreadCount;
    int totalCount;
    boolean flagged;
    
    public WidgetBadge(AppWidgetUpdateService service, long accountId, int unreadCount, int totalCount, boolean flagged, int priority, int count) {
        this.service = service;
        this.accountId = accountId;
        this.unreadCount = unreadCount;
        this.totalCount = totalCount;
        this.flagged = flagged;
        this.priority = priority;
        // Caps the shown text at two digits: a count of 150 becomes "99", and 7 becomes "7".
        if (count>99) {
            countText = "99";
        } else {
            countText = "" + count;
        }
    }
    
   
}
