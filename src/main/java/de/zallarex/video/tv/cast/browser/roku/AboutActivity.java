/*
 * Displays the about screen: after inflating activity_about, it fills the about_version text with
 * the app_verson string, a space, and the version string that AppStatus reports for this context.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_verson) + " "
                + AppStatus.getInstance(this).getVersionString());
    }
}
