/*
 * Home-screen widget whose tap opens the search activity. onUpdate gives every widget instance a
 * pending broadcast that carries a custom action back to this same provider, and onReceive starts
 * the activity for that action while passing all other broadcasts to the base class.
 */
package com.evdetor.quickdailymotionsearch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class QDMSWidgetProvider extends AppWidgetProvider {

    /**
     * The PendingIntent built in onUpdate and the check in onReceive both read this value, so they
     * must agree.
     */
    public static String actionWidgetClick = "ActionWidgetClick";
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Intent intent = new Intent(context, QDMSWidgetProvider.class);
        intent.setAction(actionWidgetClick);
        // Each update builds an equal intent with request code 0, so the system reuses one pending
        // broadcast for all updates.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.qytswidget_layout);
        rv.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, rv);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(actionWidgetClick)) {
            Intent intentQDML = new Intent(context, QuickDailyMotionSearchActivity.class);
            // NEW_TASK is required because a receiver's Context is not an activity.
            intentQDML.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentQDML);
        }
        else {
            super.onReceive(context, intent);
        }
    }
}
