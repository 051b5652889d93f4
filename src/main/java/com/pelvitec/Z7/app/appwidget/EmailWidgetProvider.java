package com.pelvitec.Z7.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The email widget of the home screen; AppWidgetUpdateService draws it.
 */
public class EmailWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        context.startService(new Intent(context, AppWidgetUpdateService.class));
    }
}
