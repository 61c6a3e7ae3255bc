/*
 * Turns the keyboard's search action on the et_search field into a browser view of Dailymotion
 * search results; whitespace-only text and any other editor action start nothing.
 */
package com.evdetor.quickdailymotionsearch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class QuickDailyMotionSearchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        TextView searchField = findViewById(R.id.et_search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                String words = view.getText().toString().trim();
                // Returning false leaves the event to the field's default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH || words.isEmpty()) {
                    return false;
                }
                // Uri.encode turns "cats & dogs" into cats%20%26%20dogs, so spaces and the
                // ampersand stay inside the search path.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.dailymotion.com/search/" + Uri.encode(words))));
                return true;
            }
        });
    }
}
