/*
 * Drives the settings screen through its list rows and checks the effect in the browser after a
 * pause and resume. The first test follows the desktop user-agent switch through three states: not
 * owned, owned, then no longer owned. It also follows the clear-history flag, which is used once
 * and then reset. The second test serves a block list from a local server and routes the app's
 * shared OkHttp client to it through an interceptor. It checks the merged, sorted cache file, and
 * that a failed download toasts and leaves the cache as it was. tap and backToBrowser are also
 * used by ScreensTest.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppHost host;

    @After
    public void stopHost() {
        host.stop();
    }

    /** Taps the preference's row in the settings list, as a user does. */
    static void tap(SettingsActivity settings, String key) {
        // Rows are matched by identity between the adapter item and the Preference object; if the
        // key has no row, nothing is clicked.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        AppHost.idle();
    }

    /** The user comes back from the settings screen to the browser. */
    static void backToBrowser(AppHost host) {
        // The same activity is paused and then resumed, as on a return from settings; the
        // assertions after each call depend on what runs on that resume.
        host.controller.pause().resume();
        AppHost.idle();
    }

    @Test
    public void settingsChangeWhatTheBrowserDoesOnResumeAndAPaidSwitchNeedsItsPurchase() throws Exception {
        host = new AppHost();
        MainActivity main = host.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        WebView webView = VideoFinderTest.webView(main);
        // The agent before any switch is kept to check that it comes back unchanged.
        String mobileAgent = webView.getSettings().getUserAgentString();

        SettingsActivity settings = ScreensTest.open(main, R.id.settings_menu_item, SettingsActivity.class);
        // Without the purchase, this tap must not turn the switch on, which is asserted after the
        // resume.
        tap(settings, "useragentEnabled");
        tap(settings, "browserClearHistoryFlag");
        // The flag is stored at once, but history is not cleared until the browser resumes.
        assertTrue(prefs.getBoolean("browserClearHistoryFlag", false));
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        backToBrowser(host);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        // After clearing, the flag is reset to false, so it takes effect only once.
        assertFalse(prefs.getBoolean("browserClearHistoryFlag", true));
        assertFalse(prefs.getBoolean("useragentEnabled", false));
        // The settings visits must not have written a saved homepage.
        assertFalse(prefs.contains("homepageSavedUrl"));
        assertEquals(mobileAgent, webView.getSettings().getUserAgentString());

        // The key IABStoreActivity writes when the desktop user agent is owned.
        prefs.edit().putBoolean("iabPurchasedUseragent", true).commit();
        settings = ScreensTest.open(main, R.id.settings_menu_item, SettingsActivity.class);
        tap(settings, "useragentEnabled");
        backToBrowser(host);
        // The message shows the actual agent if it is not the desktop one.
        assertTrue(webView.getSettings().getUserAgentString(), webView.getSettings().getUserAgentString().contains("Macintosh"));

        // Without the purchase any more, the switch can still be turned off.
        prefs.edit().putBoolean("iabPurchasedUseragent", false).commit();
        settings = ScreensTest.open(main, R.id.settings_menu_item, SettingsActivity.class);
        tap(settings, "useragentEnabled");
        // Turning the switch off needs no purchase, so it ends up false.
        assertFalse(prefs.getBoolean("useragentEnabled", true));
    }

    @Test
    public void blockListUpdateFromSettingsMergesSortsAndCachesTheDownloadAndToastsAFailure() throws Exception {
        final List<String> served = new ArrayList<>();
        // A one-element array lets the handler and the test share a status that changes: 200 for
        // the first update, 500 for the second.
        final int[] status = {200};
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/blocklist.txt", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Each served path is recorded, so the test can assert that exactly one download
                // happened.
                served.add(exchange.getRequestURI().getPath());
                // "Tracker.Example" is mixed case; the expected set holds it lowercased, so the
                // merge must lowercase lines.
                byte[] body = "Tracker.Example\nads.local.example\nad.doubleclick.net\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(status[0], body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        final int port = server.getAddress().getPort();
        host = new AppHost();
        MainActivity main = host.start();
        // The shared client, pointed at the local server.
        final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                // Scheme, host and port are rewritten and the path is kept, so any request the app
                // makes for /blocklist.txt reaches the handler whatever host it names.
                HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                return chain.proceed(chain.request().newBuilder().url(url).build());
            }
        }).build();
        // The client is swapped in after the activity has started, so only calls made after this
        // point use it.
        MainActivity.httpClient = client;
        // The bundled list is read on a thread of its own and sorted when complete.
        final List<String> bundled = new ArrayList<>();
        // The asset's lines, lowercased and sorted, are what blockedHosts must equal once the
        // app's own load has finished.
        BufferedReader asset = new BufferedReader(new InputStreamReader(main.getAssets().open("ibbjc.heaml")));
        for (String line; (line = asset.readLine()) != null; ) {
            bundled.add(line.toLowerCase());
        }
        Collections.sort(bundled);
        // runUntil returns whether the condition held within the limit given as its second
        // argument; a timeout fails the assertion.
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return new ArrayList<>(AdBlocker.blockedHosts).equals(bundled);
            }
        }, 5000));
        TreeSet<String> expected = new TreeSet<>(bundled);
        // The TreeSet removes duplicates and sorts, so the expected list is the union of the
        // bundled hosts and the new ones, in order.
        expected.addAll(Arrays.asList("tracker.example", "ads.local.example"));
        // The cache lives in the app's files directory under the same name as the asset.
        File cache = new File(main.getFilesDir(), "ibbjc.heaml");

        final String updated = main.getString(R.string.settings_adblocker_update_snackbar_updated);
        final String failed = main.getString(R.string.settings_adblocker_update_snackbar_failed);
        SettingsActivity settings = ScreensTest.open(main, R.id.settings_menu_item, SettingsActivity.class);
        tap(settings, "adBlockerUpdate");
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The call ends after its callback has cleared the updating flag.
                return ShadowToast.showedToast(updated) && client.dispatcher().runningCallsCount() == 0;
            }
        }, 5000));
        // Exactly one request reached the server, for the list's path.
        assertEquals(Arrays.asList("/blocklist.txt"), served);
        assertEquals(new ArrayList<>(expected), Files.readAllLines(cache.toPath()));

        // The next download gets a 500 answer instead of the list.
        status[0] = 500;
        tap(settings, "adBlockerUpdate");
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(failed);
            }
        }, 5000));
        // After the failed update, the cache file still holds the list merged on the first update.
        assertEquals(new ArrayList<>(expected), Files.readAllLines(cache.toPath()));
        server.stop(0);
    }
}
