/*
 * Forwards straight to the search screen and finishes itself, so Back from search does not return
 * here.
 */
package com.evdetor.quickdailymotionsearch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, QuickDailyMotionSearchActivity.class));
        finish();
    }
}
