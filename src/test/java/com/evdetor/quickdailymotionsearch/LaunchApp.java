/*
 * Runs the same start as GDPRActivityTest, reusing its settle wait, but prints the outcome instead
 * of asserting it, for inspecting the flow against a chosen lookup server and ad flag.
 */
package com.evdetor.quickdailymotionsearch;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric, left out of the default test run: launches GDPRActivity as the
 * launcher does, waits until its flow settles and prints what the screen shows and what it opened.
 * mvn -B test -Dtest=LaunchApp -Dlookup.url=http://127.0.0.1:PORT/ -Dad.tracking.limited=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class LaunchApp {
    @Test
    public void launch() throws InterruptedException {
        GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        GDPRActivityTest.settle(activity);
        // A finishing activity moved on without asking, so only a flow that stopped on its panel
        // has a screen worth printing.
        if (!activity.isFinishing()) {
            System.out.println("GDPRActivity shows:");
            print(activity.getWindow().getDecorView());
        }
        // Read once: getNextStartedActivity consumes the record, so a second call would report
        // nothing.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("opened: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        System.out.println(activity.isFinishing() ? "GDPRActivity finished" : "GDPRActivity stays open");
    }

    private static void print(View view) {
        // isShown also requires every ancestor to be visible, so text in hidden panels or flipper
        // children is skipped.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Depth-first from the decor view, so lines print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
