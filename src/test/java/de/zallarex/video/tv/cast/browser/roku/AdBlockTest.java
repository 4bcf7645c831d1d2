/*
 * Checks the ad blocker in a Robolectric-hosted MainActivity by feeding requests and page alerts
 * to the WebView's clients. With the blocker on, a listed host gets an empty response and page
 * alerts produce no hint dialog. With it off, requests pass through, the thirtieth ad request
 * triggers a tracking snackbar, and a page alert becomes a hint dialog quoting the page's text.
 * Each test builds a fresh host through start, and stopHost tears it down afterwards.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Job 8: the ad blocker, and its hints for users without it. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    private AppHost host;
    private MainActivity activity;
    private WebView webView;

    @After
    public void stopHost() {
        // The host and Connect SDK's discovery manager are torn down after each test, before the
        // next test creates its own host.
        host.stop();
        DiscoveryManager.destroy();
    }

    @Test
    public void withTheBlockerOnAListedHostGetsAnEmptyResponseAndPageDialogsAreDropped() throws Exception {
        // What the settings screen writes when the blocker is switched on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adBlockerEnabled", true).commit();
        // The preference is written before start so the activity sees the blocker switched on when
        // it comes up.
        start();
        WebResourceResponse response = request("http://doubleclick.net/ad.js");
        assertEquals("text/plain", response.getMimeType());
        // An empty body: the first read already returns -1, end of stream.
        assertEquals(-1, response.getData().read());
        pageAlert("Hello from the page");
        // With the blocker on, a page alert does not become the blocker hint dialog.
        assertNull(AppHost.shownDialog(R.string.browser_adblocker_info_title));
    }

    @Test
    public void withTheBlockerOffAFreeUserGetsTheTrackingHintAtTheThirtiethAdAndTheJsDialogHint() throws Exception {
        start();
        // Requests 1 to 29 are passed through (a null response lets the WebView load them), and no
        // hint shows yet.
        for (int i = 1; i < 30; i++) {
            assertNull(request("http://doubleclick.net/ad" + i + ".js"));
        }
        // Runs the posted main-thread work so that a hint, if one were due, would be in the view
        // tree before the check.
        AppHost.idle();
        assertNull(trackingHint());
        // The thirtieth ad request is the one that brings up the tracking snackbar.
        request("http://doubleclick.net/ad30.js");
        AppHost.idle();
        assertNotNull(trackingHint());

        pageAlert("Hello from the page");
        AlertDialog hint = AppHost.shownDialog(R.string.browser_adblocker_info_title);
        // The hint's message formats the page's own alert text into browser_adblocker_js_message.
        assertEquals(activity.getString(R.string.browser_adblocker_js_message, "Hello from the page"),
                shadowOf(hint).getMessage().toString());
    }

    private void start() throws Exception {
        host = new AppHost();
        activity = host.start();
        webView = VideoFinderTest.webView(activity);
    }

    /** The WebView asking its client about one GET request of the page. */
    private WebResourceResponse request(String url) {
        return VideoFinderTest.request(shadowOf(webView).getWebViewClient(), webView, url);
    }

    private void pageAlert(String message) {
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://page.example/", message,
                new JsResult(new JsResult.ResultReceiver() {
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        AppHost.idle();
    }

    private TextView trackingHint() {
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Returns the snackbar text only when it shows the tracking message, so an absent snackbar
        // and a different snackbar both give null.
        return text != null && text.getText().toString().equals(
                activity.getString(R.string.browser_adblocker_snackbar_message_ads_tracking)) ? text : null;
    }
}
