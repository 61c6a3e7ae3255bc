/*
 * Robolectric tests of the consent flow GDPRActivity runs at start. A MockWebServer answers the
 * country lookup, ShadowAdvertisingIdClient supplies the ad-tracking flag, and the answer is
 * stored as gdpr_result in these preferences. Each test launches the activity, waits in settle
 * until it finishes or shows its panel, then checks the Splash start, the stored boolean and the
 * result text.
 */
package com.evdetor.quickdailymotionsearch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class GDPRActivityTest {
    private final MockWebServer server = new MockWebServer();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("gdpr_consent_1.0.0", Context.MODE_PRIVATE);

    @Before
    public void pointLookupAtServer() {
        // Both settings reach the code under test as system properties, so every test starts from
        // a reachable server and unlimited tracking; @After clears them because they would
        // otherwise outlive the test.
        System.setProperty("lookup.url", server.url("/").toString());
        System.setProperty("ad.tracking.limited", "false");
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
        System.clearProperty("lookup.url");
        System.clearProperty("ad.tracking.limited");
    }

    /** Idles the main looper between short sleeps until the flow shows its panel or finishes. */
    static void settle(Activity activity) throws InterruptedException {
        // Idling only runs what is already queued on the main looper, so the sleep lets other
        // threads such as the mock server progress; 200 passes of 25 ms cap the wait near 5 s, and
        // a timeout returns silently, leaving the caller's assertions to fail.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            View panel = activity.findViewById(R.id.viewFlipperPanel);
            if (activity.isFinishing() || (panel != null && panel.getVisibility() == View.VISIBLE)) {
                return;
            }
            Thread.sleep(25);
        }
    }

    private GDPRActivity launch(String body) throws InterruptedException {
        // null queues no reply, for cases where the request should fail or never reach this
        // server.
        if (body != null) {
            server.enqueue(new MockResponse().setBody(body));
        }
        GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    private static void assertOpenedSplash(Activity activity) {
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void answerAndClose(GDPRActivity activity, int button, boolean stored, int resultText) {
        activity.findViewById(button).performClick();
        // The default is the opposite of the expected value, so a missing key fails the check
        // rather than passing by chance.
        assertEquals(stored, prefs.getBoolean("gdpr_result", !stored));
        assertEquals(activity.getString(resultText), text(activity, R.id.tv_text_result));
        activity.findViewById(R.id.ll_button_close).performClick();
        assertOpenedSplash(activity);
    }

    @Test
    public void countryOutsideListStoresTrueIfUnstoredAndOpensSplash() throws Exception {
        assertOpenedSplash(launch("US"));
        assertTrue(prefs.getBoolean("gdpr_result", false));

        // With false already stored, a second launch outside the list must keep it, so true is
        // written only when the key is absent.
        prefs.edit().putBoolean("gdpr_result", false).commit();
        assertOpenedSplash(launch("country: US"));
        assertFalse(prefs.getBoolean("gdpr_result", true));
    }

    @Test
    public void listedCountryAsksWithLinksAndStoresEachAnswer() throws Exception {
        GDPRActivity activity = launch("DE");
        Spanned question = (Spanned) ((TextView) activity.findViewById(R.id.tv_text)).getText();
        assertTrue(question.toString().contains(GDPRActivity.getAppName(activity)));
        StringBuilder links = new StringBuilder();
        // Collects the text under each URLSpan in the order getSpans returns them, so the expected
        // string fixes both the links and their order.
        for (URLSpan link : question.getSpans(0, question.length(), URLSpan.class)) {
            links.append(question, question.getSpanStart(link), question.getSpanEnd(link)).append(';');
        }
        assertEquals("AppBrain Policy;Appodeal Policy;Pollfish Policy;", links.toString());
        // The answer is checked before close is pressed, so it must be stored on the button click
        // itself.
        answerAndClose(activity, R.id.tv_no, false, R.string.gdpr_disagree_text);

        // A stored false asks again.
        answerAndClose(launch("DE"), R.id.tv_yes, true, R.string.gdpr_agree_text);
    }

    @Test
    public void listedCountryWithStoredTrueGoesStraightToSplash() throws Exception {
        prefs.edit().putBoolean("gdpr_result", true).commit();
        assertOpenedSplash(launch("DE"));
    }

    @Test
    public void listedCountryWithLimitedOrNoAdInfoStoresFalseAndCloseOpensSplash() throws Exception {
        // Limited tracking on a listed country stores false without asking and shows the opt-out
        // text.
        System.setProperty("ad.tracking.limited", "true");
        GDPRActivity activity = launch("DE");
        assertFalse(prefs.getBoolean("gdpr_result", true));
        assertEquals(activity.getString(R.string.gdpr_opt_out_enabled), text(activity, R.id.tv_text_result));
        activity.findViewById(R.id.ll_button_close).performClick();
        assertOpenedSplash(activity);

        // With the property unset the shadow throws; the preferences are cleared first, so the
        // false read below comes from this launch.
        System.clearProperty("ad.tracking.limited");
        prefs.edit().clear().commit();
        activity = launch("DE");
        assertFalse(prefs.getBoolean("gdpr_result", true));
        assertEquals(activity.getString(R.string.gdpr_opt_out_enabled), text(activity, R.id.tv_text_result));
    }

    @Test
    public void noAnswerGoesStraightToSplash() throws Exception {
        // An empty body, a one-letter reply and a port where nothing listens must all end at
        // Splash.
        assertOpenedSplash(launch(""));
        assertOpenedSplash(launch("D"));
        System.setProperty("lookup.url", "http://127.0.0.1:1/");
        assertOpenedSplash(launch(null));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the mobile network info removed, a queued US reply must still store nothing; the
        // contains check also covers the three launches above.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        System.setProperty("lookup.url", server.url("/").toString());
        assertOpenedSplash(launch("US"));
        assertFalse(prefs.contains("gdpr_result"));
    }
}
