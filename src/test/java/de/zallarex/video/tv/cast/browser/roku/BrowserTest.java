package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 2 (browse), 19 (Wi-Fi check) and 20 (fullscreen video and page dialogs). */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Every test must call start, because the After method uses host without a null check.
     */
    private AppHost host;

    private MainActivity start() throws Exception {
        host = new AppHost();
        return host.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void typedAddressesAndWordsLoadTheHistoryMovesAndASharedLinkOpens() throws Exception {
        MainActivity activity = start();
        WebView webView = VideoFinderTest.webView(activity);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        MainActivity.urlField.setText("m.youtube.com/watch?v=1");
        MainActivity.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://m.youtube.com/watch?v=1", shadowOf(webView).getLastLoadedUrl());
        // The shadow WebView records no history from loads, so each url is pushed by hand for back
        // and forward to walk through.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        MainActivity.urlField.setText("roku cast");
        // Text with a space is sent as a Google search, the space encoded as %20.
        MainActivity.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.google.com/search?q=roku%20cast", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        // The agent used on the search page is kept so the forward step can show it comes back.
        String ownAgent = webView.getSettings().getUserAgentString();

        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.back_menu_item));
        assertEquals("http://m.youtube.com/watch?v=1", webView.getUrl());
        // Back on the m.youtube.com page the agent contains iPhone; going forward to the search
        // restores ownAgent.
        assertTrue(webView.getSettings().getUserAgentString().contains("iPhone"));
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.forward_menu_item));
        assertEquals("http://www.google.com/search?q=roku%20cast", webView.getUrl());
        assertEquals(ownAgent, webView.getSettings().getUserAgentString());

        // newIntent reaches the running activity; a VIEW Uri loads exactly as given, https
        // included.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/shared")));
        assertEquals("https://video.example/shared", shadowOf(webView).getLastLoadedUrl());
        host.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "clips.example/42"));
        assertEquals("http://clips.example/42", shadowOf(webView).getLastLoadedUrl());

        // A link to an app that nothing here opens loads its fallback, when that is a web page.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // No app handles the shows scheme, and a file: fallback isn't loaded; the link is still
        // consumed, so the last url stays.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://show/1#Intent;scheme=shows;S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fshow.html;end"));
        assertEquals("http://clips.example/42", shadowOf(webView).getLastLoadedUrl());
        // An https fallback is percent-decoded from S.browser_fallback_url and loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://show/1#Intent;scheme=shows;S.browser_fallback_url=https%3A%2F%2Fshows.example%2F1;end"));
        assertEquals("https://shows.example/1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutWifiTheNoWifiDialogShowsAndWithWifiNone() throws Exception {
        MainActivity activity = start();
        // AppHost's loopback Wi-Fi keeps the dialog away at first.
        assertNull(AppHost.shownDialog(R.string.connection_no_wifi_title));

        WifiInfo none = ShadowWifiInfo.newInstance();
        shadowOf(none).setInetAddress(java.net.InetAddress.getByName("0.0.0.0"));
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(none);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Pause then resume reruns the check, so it runs on resume and not only at start.
        host.controller.pause().resume();
        assertNotNull(AppHost.shownDialog(R.string.connection_no_wifi_title));
    }

    @Test
    public void fullscreenVideoShowsAndExitsAndThePagesJsDialogsAreAnswered() throws Exception {
        MainActivity activity = start();
        WebView webView = VideoFinderTest.webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        FrameLayout video = new FrameLayout(activity);
        final boolean[] hidden = new boolean[1];

        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        // The video is wrapped in a container that is added to the decor view; the checks follow
        // that container.
        View fullscreen = (View) video.getParent();
        assertSame(activity.getWindow().getDecorView(), fullscreen.getParent());
        chrome.onHideCustomView();
        // Hiding detaches the container and calls the callback passed at show time.
        assertNull(fullscreen.getParent());
        assertTrue(hidden[0]);

        // ShadowJsPromptResult serves for all three kinds, since JsPromptResult extends JsResult.
        JsResult alert = ShadowJsPromptResult.newInstance();
        JsResult confirm = ShadowJsPromptResult.newInstance();
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        // Returning true means the client handles the dialog itself instead of WebView's default.
        assertTrue(chrome.onJsAlert(webView, "http://page.example/", "You won a prize", alert));
        assertTrue(chrome.onJsConfirm(webView, "http://page.example/", "Leave?", confirm));
        assertTrue(chrome.onJsPrompt(webView, "http://page.example/", "Your name?", "", prompt));
        // Cancelled: the alert returns, the confirm gives false and the prompt null to the page.
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
    }
}
