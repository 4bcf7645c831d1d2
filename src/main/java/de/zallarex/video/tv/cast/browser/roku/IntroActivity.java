/*
 * Inflates activity_intro and finishes when its done button is tapped.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Introduces the app. MainActivity marks the intro as seen only on RESULT_OK, so every way of
 * leaving it, the button or Back, returns that result.
 */
public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // The result is set here rather than in onClick, because Back finishes the activity
        // without running the button handler, and the result set now is what the caller receives
        // either way.
        setResult(RESULT_OK);
        findViewById(R.id.intro_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
