/*
 * Covers screens reached from the toolbar menu: About must show the version string, and turning
 * analytics off in the settings must stop tracker hits. The helper open is shared with
 * SettingsTest. It selects a menu item, finds the intent MainActivity started for the wanted
 * screen, and builds that screen with Robolectric. Hits are read from ShadowLog under the
 * "Tracker" tag, so the assertions compare exact log messages.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private AppHost host;

    @After
    public void stopHost() {
        // host is assigned at the start of each test, so it is set here.
        host.stop();
    }

    /** Picks the menu item, then creates the screen from the intent MainActivity started. */
    static <T extends Activity> T open(MainActivity main, int itemId, Class<T> screen) {
        // The item's handler is called directly, the way a tap on it would reach the activity.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(itemId));
        Intent intent;
        // Intents for other screens are skipped; if none matches, the queue yields null and the
        // comparison throws.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    @Test
    public void aboutOpensFromTheMenuWithTheVersion() throws Exception {
        host = new AppHost();
        MainActivity main = host.start();
        AboutActivity about = open(main, R.id.about_menu_item, AboutActivity.class);
        // The expected text is the app_verson string, one space, then the version string.
        assertEquals(main.getString(R.string.app_verson) + " " + AppStatus.getInstance(main).getVersionString(),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void hitsReachTheTrackerUntilTheUserOptsOutInTheSettings() throws Exception {
        host = new AppHost();
        MainActivity main = host.start();
        // Every hit message carries "tid=" followed by the tracking id from resources.
        String tid = "tid=" + main.getString(R.string.ga_tracking_id);
        // The shop item is picked for its menu event; the Browser screenview hit is also expected
        // among the logged hits.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shop_menu_item));
        List<String> hits = hits();
        assertTrue(hits.toString(), hits.contains("hit {" + tid + ", type=screenview, screen=Browser}"));
        assertTrue(hits.toString(), hits.contains("hit {" + tid + ", type=event, category=menu_shop, action=go_to_shop, screen=Browser}"));

        SettingsActivity settings = open(main, R.id.settings_menu_item, SettingsActivity.class);
        // Tapping the row switches analyticsEnabled off, the same way the user would.
        SettingsTest.tap(settings, "analyticsEnabled");
        // Logs are cleared after the opt-out, so only hits that come after it are counted.
        ShadowLog.clear();
        SettingsTest.backToBrowser(host);
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shop_menu_item));
        // An empty list means no hit was logged for the second shop selection.
        assertEquals(new ArrayList<String>(), hits());
    }

    /**
     * Collects the messages logged under "Tracker" in the order they were logged.
     */
    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.add(item.msg);
        }
        return hits;
    }
}
