package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Job 8: the ad blocker, and its hints for users without it. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    private AppHost host;
    private MainActivity activity;
    private WebView webView;

    @After
    public void stopHost() {
        host.stop();
        DiscoveryManager.destroy();
    }

    @Test
    public void withTheBlockerOnAListedHostGetsAnEmptyResponseAndPageDialogsAreDropped() throws Exception {
        // What the settings screen writes when the blocker is switched on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adBlockerEnabled", true).commit();
        start();
        WebResourceResponse response = request("http://doubleclick.net/ad.js");
        assertEquals("text/plain", response.getMimeType());
        assertEquals(-1, response.getData().read());
        pageAlert("Hello from the page");
        assertNull(CastTest.shownDialog(R.string.browser_adblocker_info_title));
    }

    @Test
    public void withTheBlockerOffAFreeUserGetsTheTrackingHintAtTheThirtiethAdAndTheJsDialogHint() throws Exception {
        start();
        for (int i = 1; i < 30; i++) {
            assertNull(request("http://doubleclick.net/ad" + i + ".js"));
        }
        AppHost.idle();
        assertNull(trackingHint());
        request("http://doubleclick.net/ad30.js");
        AppHost.idle();
        assertNotNull(trackingHint());

        pageAlert("Hello from the page");
        AlertDialog hint = CastTest.shownDialog(R.string.browser_adblocker_info_title);
        assertEquals(activity.getString(R.string.browser_adblocker_js_message, "Hello from the page"),
                shadowOf(hint).getMessage().toString());
    }

    private void start() throws Exception {
        host = new AppHost();
        activity = host.start();
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    /** The WebView asking its client about one GET request of the page. */
    private WebResourceResponse request(final String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<String, String>();
            }
        });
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
        return text != null && text.getText().toString().equals(
                activity.getString(R.string.browser_adblocker_snackbar_message_ads_tracking)) ? text : null;
    }
}
