/*
 * Robolectric tests of the search screen, the splash forwarder, the home-screen widget provider
 * and the app-name lookup. Each test drives a component as a user would, by editor action, widget
 * tap or broadcast, then reads the resulting Intent from the shadow's record of started activities
 * or sent broadcasts. getNextStartedActivity consumes that record, so each call checks a different
 * start.
 */
package com.evdetor.quickdailymotionsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashOpensSearchScreenAndCloses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(QuickDailyMotionSearchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void searchActionOpensEncodedResultsAndBlankFieldNothing() {
        QuickDailyMotionSearchActivity search = Robolectric.buildActivity(QuickDailyMotionSearchActivity.class).setup().get();
        TextView field = search.findViewById(R.id.et_search);
        // Whitespace only: after the trim the text is empty, so nothing may start.
        field.setText("   ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(search).getNextStartedActivity());

        field.setText("cats & dogs");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, results.getAction());
        assertEquals("https://www.dailymotion.com/search/cats%20%26%20dogs", results.getDataString());
    }

    @Test
    public void widgetUpdateBindsTapThatOpensSearchScreenInNewTask() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets, so the update has to bind every id, not just the first.
        int[] ids = widgets.createWidgets(QDMSWidgetProvider.class, R.layout.qytswidget_layout, 2);
        new QDMSWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        for (int id : ids) {
            widgets.getViewFor(id).findViewById(R.id.widget_layout).performClick();
            // The tap sends a broadcast rather than starting an activity; remove(0) takes it off
            // the list so the next pass reads its own widget's broadcast.
            Intent tap = shadowOf(app).getBroadcastIntents().remove(0);
            assertEquals(QDMSWidgetProvider.actionWidgetClick, tap.getAction());

            // A fresh provider handles the tap, so the test shows no state kept on the updating
            // instance is needed.
            new QDMSWidgetProvider().onReceive(app, tap);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(QuickDailyMotionSearchActivity.class.getName(), opened.getComponent().getClassName());
            // Starting an activity from the application context, outside any activity, requires
            // FLAG_ACTIVITY_NEW_TASK, hence the masked check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    @Test
    public void appNameIsTheManifestLabel() {
        assertEquals(app.getString(R.string.app_name), GDPRActivity.getAppName(app));
    }
}
