/*
 * Decides at launch whether to ask for ad consent before moving on to SplashActivity. It checks
 * for a mobile or Wi-Fi connection, then asks a country lookup service over HTTP and takes the
 * last two characters of the reply as a country code. Only codes in the listed set lead to the
 * advertising id check; every failure or unlisted code goes straight to the splash screen. For
 * listed countries, AdvertisingIdTask fetches the ad info off the main thread and returns it
 * through AdInfoCallback, after which the layout is inflated and either the opt-out notice or the
 * consent panel is shown. Consent is one boolean in a private preferences file, and the view
 * fields are set only by initViews, so the consent and result methods must run after it.
 */
package com.evdetor.quickdailymotionsearch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GDPRActivity extends AppCompatActivity {
    /**
     * Two-letter uppercase codes, matched exactly against the last two characters of the lookup
     * reply, so a lowercase reply such as "de" would not match and would be handled as outside the
     * list.
     */
    private static final String[] eeaCountryCodes = {"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU",
            "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "CH", "GB"};

    /**
     * These view references stay null until initViews runs, and showConsentDialog and
     * showResultText dereference them without checks.
     */
    private ViewFlipper viewFlipper;
    private TextView mainText, yesButton, noButton, closeButton, resultText;
    private LinearLayout closeButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set here; the layout is inflated only on the listed-country path, and
        // every other path leaves for the splash screen without drawing anything.
        checkCountryAndShow();
    }

    private void checkCountryAndShow() {
        if (isNetworkConnected()) {
            try {
                // The lookup address can be overridden through the "lookup.url" system property.
                // enqueue returns at once and the callbacks run later on OkHttp's worker thread,
                // so the outer catch only covers errors raised while building or queuing the
                // request, such as a malformed URL.
                new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("lookup.url", "https://api.wipmania.com")).build()).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any HTTP status reaches this method, so an error page body is parsed the
                        // same way as a normal reply.
                        if (response != null) {
                            try {
                                ResponseBody responseBody = response.body();
                                if (responseBody != null) {
                                    String responseString = responseBody.string();
                                    if (responseString != null && !responseString.isEmpty()) {
                                        // A reply ending in "DE" yields "DE", which is in the
                                        // list. A body of one character makes substring throw, and
                                        // the catch below sends the user to the splash screen.
                                        String countryCode = responseString.substring(responseString.length() - 2);
                                        if (Arrays.asList(eeaCountryCodes).contains(countryCode)) {
                                            new AdvertisingIdTask(new AdInfoCallback() {
                                                @Override
                                                public void onAdInfo(AdvertisingIdClient.Info adInfo) {
                                                    // The layout must be inflated before either branch
                                                    // touches viewFlipper or the text views.
                                                    initViews();
                                                    // A failed ad-id lookup (null) is handled like
                                                    // limited ad tracking. Nothing is asked. False is
                                                    // stored if no answer exists, and the result panel
                                                    // (child 1) is shown directly. Passing true means
                                                    // closing it continues to the splash screen.
                                                    if (adInfo == null || adInfo.isLimitAdTrackingEnabled()) {
                                                        // opt out is enabled
                                                        if (!hasStoredConsent(getApplicationContext())) {
                                                            saveConsent(GDPRActivity.this, false);
                                                        }
                                                        viewFlipper.setDisplayedChild(1);
                                                        viewFlipper.setVisibility(View.VISIBLE);
                                                        showResultText(getString(R.string.gdpr_opt_out_enabled), true);
                                                    } else {
                                                        if (!hasStoredConsent(getApplicationContext())) {
                                                            // A stored refusal also leads to showConsentDialog
                                                            // below, so a user who said no is asked again on
                                                            // each launch; only a stored yes skips the dialog.
                                                            showConsentDialog();
                                                        } else if (getStoredConsent(getApplicationContext())) {
                                                            goToSplash();
                                                        } else {
                                                            showConsentDialog();
                                                        }
                                                    }
                                                }
                                            }).execute(getApplicationContext());
                                        } else {
                                            // Outside the list, true is written only when no
                                            // answer exists, so an earlier answer given inside the
                                            // list is kept.
                                            if (!hasStoredConsent(getApplicationContext())) {
                                                saveConsent(GDPRActivity.this, true);
                                            }
                                            goToSplash();
                                        }
                                    } else {
                                        // An empty body, a missing body, an exception, a null
                                        // response or a failed call all skip consent without
                                        // storing anything, so the lookup is tried again on the
                                        // next launch.
                                        goToSplash();
                                    }
                                } else {
                                    goToSplash();
                                }
                            } catch (Exception ex) {
                                goToSplash();
                            }
                        } else {
                            goToSplash();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        goToSplash();
                    }
                });
            } catch (Exception ex) {
                goToSplash();
            }

        } else {
            goToSplash();
        }

    }

    /**
     * labelRes is 0 when the label is not a string resource, in which case the plain label text is
     * used instead.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * All three preference helpers share the file "gdpr_consent_1.0.0" and the key "gdpr_result".
     * This check tells "no answer yet" apart from a stored false, which getStoredConsent alone
     * cannot do.
     */
    private boolean hasStoredConsent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gdpr_consent_1.0.0", Context.MODE_PRIVATE);
        return prefs.contains("gdpr_result");
    }

    private boolean getStoredConsent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gdpr_consent_1.0.0", Context.MODE_PRIVATE);
        // An absent key reads as false, so callers test hasStoredConsent first.
        return prefs.getBoolean("gdpr_result", false);
    }

    private void saveConsent(Context context, boolean result) {
        SharedPreferences prefs = context.getSharedPreferences("gdpr_consent_1.0.0", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the new value is visible to later reads in
        // this process right away.
        prefs.edit().putBoolean("gdpr_result", result).apply();
    }


    private void initViews() {
        // Replaces the content view; the lookups below depend on these ids existing in that
        // layout.
        setContentView(R.layout.activity_gdpr);
        mainText = findViewById(R.id.tv_text);
        yesButton = findViewById(R.id.tv_yes);
        noButton = findViewById(R.id.tv_no);
        resultText = findViewById(R.id.tv_text_result);
        closeButtonLayout = findViewById(R.id.ll_button_close);
        closeButton = findViewById(R.id.tv_close);
        viewFlipper = findViewById(R.id.viewFlipperPanel);

    }

    private void showConsentDialog() {
        String mainText1 = getString(R.string.gdpr_main_text, getAppName(this));
        // Each policy phrase must appear verbatim in the string resource, because indexOf gives -1
        // otherwise and setSpan rejects a negative start. A 15-character phrase found at index 40
        // gets a span from 40 to 55, end exclusive.
        int startIndexOfLink1 = mainText1.indexOf("AppBrain Policy");
        int endIndexOfLink1 = startIndexOfLink1 + "AppBrain Policy".length();


        SpannableString spannableString = new SpannableString(mainText1);
        URLSpan span1 = new URLSpan("https://www.appbrain.com/info/help/privacy/sdk-privacy.html");
        spannableString.setSpan(span1, startIndexOfLink1, endIndexOfLink1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int startIndexOfLink2 = mainText1.indexOf("Appodeal Policy");
        int endIndexOfLink2 = startIndexOfLink2 + "Appodeal Policy".length();
        URLSpan span2 = new URLSpan("https://www.appodeal.com/privacy-policy");
        spannableString.setSpan(span2, startIndexOfLink2, endIndexOfLink2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int startIndexOfLink3 = mainText1.indexOf("Pollfish Policy");
        int endIndexOfLink3 = startIndexOfLink3 + "Pollfish Policy".length();
        URLSpan span3 = new URLSpan("https://www.pollfish.com/terms/respondent");
        spannableString.setSpan(span3, startIndexOfLink3, endIndexOfLink3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the URL spans would be drawn but would not respond to taps.
        mainText.setMovementMethod(LinkMovementMethod.getInstance());
        mainText.setText(spannableString);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Agreeing stores true and moves to the result panel, whose close control then
                // opens the splash screen.
                saveConsent(GDPRActivity.this, true);
                showResultText(getString(R.string.gdpr_agree_text), true);
            }
        });


        // Upper-casing and underlining make the plain text view look like a link-style button.
        String txt = getString(R.string.gdpr_disagree).toUpperCase();
        SpannableString spanStringTxt = new SpannableString(txt);
        spanStringTxt.setSpan(new UnderlineSpan(), 0, spanStringTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        noButton.setText(spanStringTxt, TextView.BufferType.SPANNABLE);

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refusing stores false but still passes true, so the app continues to the splash
                // screen either way.
                saveConsent(GDPRActivity.this, false);
                showResultText(getString(R.string.gdpr_disagree_text), true);
            }
        });
        // The flipper is still on its first child as inflated, so the consent panel is what
        // becomes visible.
        viewFlipper.setVisibility(View.VISIBLE);

    }

    /**
     * Every caller in this class passes true for goToSplash, so closing the result panel always
     * opens the splash screen before finishing.
     */
    private void showResultText(String resultString, final boolean goToSplash) {
        resultText.setMovementMethod(LinkMovementMethod.getInstance());
        resultText.setText(resultString);
        String txt2 = getString(R.string.gdpr_close).toUpperCase();
        SpannableString spanStringTxt2 = new SpannableString(txt2);
        spanStringTxt2.setSpan(new UnderlineSpan(), 0, spanStringTxt2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        closeButton.setText(spanStringTxt2);
        // The listener is set on the whole close layout, not only on the text, and is replaced on
        // each call.
        closeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (goToSplash) {
                    startActivity(new Intent(GDPRActivity.this, SplashActivity.class));
                }
                finish();
            }
        });
        // The advance animates only from child 0. The opt-out path has already set child 1, so
        // nothing moves there; from the consent panel showNext slides to child 1.
        if (viewFlipper.getDisplayedChild() == 0) {
            viewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
            viewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
            viewFlipper.showNext();
        }
    }

    private void goToSplash() {
        // finish removes this activity from the back stack, so Back from the splash screen does
        // not return here.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Connection types other than mobile and Wi-Fi
            // count as offline. Any exception also yields false.
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                // Mobile is checked first and returns at once; Wi-Fi is looked at only when mobile
                // is not connected.
                return true;
            }
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * Static, so it holds no reference to the activity; the Context comes through execute and the
     * result returns through the callback on the main thread.
     */
    private static class AdvertisingIdTask extends AsyncTask<Context, Void, AdvertisingIdClient.Info> {
        @Override
        protected AdvertisingIdClient.Info doInBackground(Context... contexts) {
            return fetchAdInfo(contexts);
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
            deliverResult(adInfo);
        }

        /**
         * Set once in the constructor and called once per run from deliverResult.
         */
        private AdInfoCallback callback;

        public AdvertisingIdTask(AdInfoCallback callback) {
            this.callback = callback;
        }

        /**
         * Fetches the advertising id info in the background.
         *
         * @param params the background params
         */
        protected AdvertisingIdClient.Info fetchAdInfo(Context... params) {
            try {
                // The Context must be passed to execute. Without it this throws, and the catch
                // returns null.
                // Blocking call that the library rejects on the main thread, which is why it runs
                // in doInBackground.
                return AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
            } catch (Exception e) {
                // Any failure becomes null, which the activity's callback handles like limited
                // tracking.
                return null;
            }
        }

        /**
         * Passes the advertising info to the callback.
         *
         * @param adInfo the advertising info provided
         */
        protected void deliverResult(AdvertisingIdClient.Info adInfo) {
            super.onPostExecute(adInfo);
            // Called from onPostExecute, so the callback runs on the main thread and may touch
            // views.
            this.callback.onAdInfo(adInfo);
        }

    }

    private interface AdInfoCallback {
        void onAdInfo(AdvertisingIdClient.Info adInfo);
    }
}
