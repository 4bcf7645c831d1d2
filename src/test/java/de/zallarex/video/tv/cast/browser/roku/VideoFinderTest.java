/*
 * Tests how MainActivity finds videos. Requests handed to its WebViewClient are judged by their
 * answer's content type, and HTML handed to its HtmlViewer interface is scanned for video sources
 * and iframes. URLs are classed by their ending. The tests also cover the user agent chosen per
 * site and AdBlocker's host matching. The static helpers serve, webView and request are shared
 * with FirstStartTest and SettingsTest. Each test that calls start gets a fresh loopback server
 * and AppHost, and stop tears both down.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** Job 3, finding the videos on a page, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class VideoFinderTest {

    private AppHost host;
    private HttpServer server;
    /**
     * Maps a request path to the User-Agent it arrived with; written by the server thread and read
     * in the wait loops.
     */
    private final Map<String, String> agents = new ConcurrentHashMap<String, String>();

    /**
     * A web server on loopback: paths with "clip" are answered as video/mp4, "/version" with 1,
     * others as text/plain. It keeps the User-Agent each path was asked with.
     */
    static HttpServer serve(final Map<String, String> agents) throws IOException {
        // Port 0 binds a free port, which callers read from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // String.valueOf turns a missing header into the text "null", since a
                // ConcurrentHashMap rejects null values.
                agents.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
                // Paths other than "/version" get the same fixed four-byte body; only the
                // Content-Type header tells them apart.
                byte[] body = path.equals("/version") ? "1".getBytes() : new byte[] {0, 0, 0, 24};
                exchange.getResponseHeaders().set("Content-Type", path.contains("clip") ? "video/mp4" : "text/plain");
                // The length is sent up front, so the response is not chunked.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static WebView webView(MainActivity activity) {
        // The WebView is the placeholder's first child.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    /** Asks the page client for a resource the way the WebView does for a page's GET request. */
    static WebResourceResponse request(WebViewClient client, WebView view, final String url) {
        return client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        });
    }

    private MainActivity start() throws Exception {
        server = serve(agents);
        host = new AppHost();
        return host.start();
    }

    @After
    public void stop() {
        // host is null when start was never called, as in the ad-blocker test, so there is nothing
        // to stop.
        if (host != null) {
            host.stop();
            // server is set in the same start call as host, so it is non-null here.
            server.stop(0);
        }
    }

    @Test
    public void requestsAnsweredWithAVideoTypeFillTheVideoFoundBarAndTheFoundVideosList() throws Exception {
        final MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        final String clip1 = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip1";
        // Same host and port, with the path "/clip2".
        final String clip2 = clip1.replace("clip1", "clip2");
        final TextView found = (TextView) activity.findViewById(R.id.movielink);
        final TextView several = (TextView) activity.findViewById(R.id.multiplemovielink);

        // The request is answered off the test thread, so the bar is polled for instead of read at
        // once.
        request(client, webView, clip1);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The bar's text is the tap-to-cast string, one space, then the video URL.
                return found.getText().toString().equals(activity.getString(R.string.browser_tap_here_to_cast) + " " + clip1);
            }
        });
        // With only one video found, the several-videos link stays hidden.
        assertEquals(View.GONE, several.getVisibility());
        request(client, webView, clip2);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return several.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(activity.getString(R.string.browser_tap_here_to_cast_multiple), several.getText().toString());

        several.performClick();
        // The list has a leading message row, then the videos in the order they were found: 3 rows
        // for two clips.
        ListAdapter list = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(Arrays.asList(activity.getString(R.string.browser_tap_here_to_cast_multiple_popup_msg), clip1, clip2),
                Arrays.asList(list.getItem(0), list.getItem(1), list.getItem(2)));
        assertEquals(3, list.getCount());

        // A request that fails before any answer still ends its worker thread.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        request(client, webView, "http://127.0.0.1:" + closed.getLocalPort() + "/clip3");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Passes once no thread named after the client's anonymous inner classes remains.
                return AppHost.noThreads(MainActivity.class.getName() + "$AdBlockWebViewClient$");
            }
        });
    }

    @Test
    public void thePagesHtmlGivesItsVideoSourceToTheBarAndItsPlayerFramesToTheFramesList() throws Exception {
        final MainActivity activity = start();
        WebView webView = webView(activity);
        // The object registered under "HtmlViewer" is fetched, and its parseHTML is called by
        // reflection with a page URL and its HTML.
        Object htmlViewer = shadowOf(webView).getJavascriptInterface("HtmlViewer");
        final TextView found = (TextView) activity.findViewById(R.id.movielink);
        final View frames = activity.findViewById(R.id.iframePopup);

        ReflectionHelpers.callInstanceMethod(htmlViewer, "parseHTML",
                ClassParameter.from(String.class, "https://site.example/shows/page.html"),
                ClassParameter.from(String.class, "<html><body><video><source src=\"/media/movie.mp4\" type=\"video/mp4\"></video>"
                        + "<iframe src=\"//player.example/embed/123?autoplay=1\"></iframe>"
                        + "<iframe src=\"https://ads.example/banner.html\"></iframe></body></html>"));
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return frames.getVisibility() == View.VISIBLE && found.getText().toString()
                        .equals(activity.getString(R.string.browser_tap_here_to_cast) + " https://site.example/media/movie.mp4");
            }
        });

        frames.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog has two rows, and row 1 holds the player frame's resolved URL, query kept.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("https://player.example/embed/123?autoplay=1", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        // Picking the row loads that frame's URL in the browser's WebView.
        assertEquals("https://player.example/embed/123?autoplay=1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theUserAgentFollowsTheSiteInLinksAndPageRequestsAndDesktopModeOverridesIt() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String own = webView.getSettings().getUserAgentString();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();

        // true means the client handled the link itself; it loads the same URL and switches to an
        // agent containing "Galaxy Nexus" for this site.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.dailymotion.com/video/x1"));
        assertEquals("http://www.dailymotion.com/video/x1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().contains("Galaxy Nexus"));
        client.shouldOverrideUrlLoading(webView, "http://example.com/other");
        // A link to any other site restores the agent the WebView started with.
        assertEquals(own, webView.getSettings().getUserAgentString());

        request(client, webView, local + "/youtube.com/page");
        request(client, webView, local + "/page");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return agents.containsKey("/youtube.com/page") && agents.containsKey("/page");
            }
        });
        assertTrue(agents.get("/youtube.com/page").contains("iPhone"));
        // Requests for other pages go out with the WebView's own agent.
        assertEquals(own, agents.get("/page"));

        // Desktop mode is switched on directly in the preferences; the pause and resume that
        // follow let the activity pick it up.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("useragentEnabled", true).commit();
        host.controller.pause().resume();
        request(client, webView, local + "/youtube.com/desktop");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return agents.containsKey("/youtube.com/desktop");
            }
        });
        // In desktop mode the youtube.com request carries the Macintosh agent instead of the
        // iPhone one.
        assertTrue(agents.get("/youtube.com/desktop").contains("Macintosh"));
    }

    @Test
    public void videoAndResourceUrlsAreToldApartByTheirEnding() throws Exception {
        MainActivity activity = start();
        // Endings are matched regardless of case; a query string or trailing slash after the
        // ending is ignored, and a path ending in "videoplayback" counts.
        for (String video : new String[] {"http://a.example/v/movie.mp4", "http://a.example/hls/index.m3u8?token=1",
                "http://a.example/V/MOVIE.MKV", "http://a.example/videoplayback?id=1", "http://a.example/dash/manifest.mpd/"}) {
            assertTrue(video, activity.isVideoUrl(video, null));
        }
        // A longer ending such as ".mp4x" fails; so do "/embed/", "/vp9/" and "/redirector/"
        // paths, although their endings would otherwise match.
        for (String other : new String[] {"", "http://a.example/page.html", "http://a.example/movie.mp4x",
                "http://a.example/embed/movie.mp4", "http://a.example/vp9/movie.webm", "http://r.example/redirector/videoplayback"}) {
            assertFalse(other, activity.isVideoUrl(other, null));
        }
        // A video url carried inside another is not one itself, but the carried one is found.
        assertFalse(activity.isVideoUrl("http://proxy.example/get/http%3A%2F%2Fcdn.example%2Fclip.mp4", null));
        // The bar is read with no wait, so the carried URL is decoded and shown during the
        // isVideoUrl call itself.
        assertEquals(activity.getString(R.string.browser_tap_here_to_cast) + " http://cdn.example/clip.mp4",
                ((TextView) activity.findViewById(R.id.movielink)).getText().toString());

        // Query and fragment are ignored and case does not matter; "/api/" paths, ".php" pages and
        // a path ending exactly in "css" count as resources.
        for (String resource : new String[] {"http://a.example/site.css?v=2", "http://a.example/font.woff2#x",
                "http://a.example/IMG.PNG", "http://a.example/api/ping", "http://a.example/like.php?id=3", "http://a.example/css"}) {
            assertTrue(resource, isResourceUrl(activity, resource));
        }
        // ".jsp" and "cssfile" do not match, so the ending must be a whole suffix.
        for (String other : new String[] {"", "http://a.example/movie.mp4", "http://a.example/script.jsp", "http://a.example/cssfile"}) {
            assertFalse(other, isResourceUrl(activity, other));
        }
    }

    private static boolean isResourceUrl(MainActivity activity, String url) {
        // isResourceUrl is reached by reflection on the activity instance, with a single String
        // argument.
        return ReflectionHelpers.callInstanceMethod(activity, "isResourceUrl", ClassParameter.from(String.class, url));
    }

    @Test
    public void theAdBlockerMatchesExactHostsWithoutWwwInAnyCaseAndNeverAMalformedUrl() throws Exception {
        // The static list is replaced directly, so this test needs no host and calls no start.
        AdBlocker.blockedHosts = new ArrayList<String>(Arrays.asList("ads.example.com", "tracker.example.net"));
        AdBlocker adBlocker = new AdBlocker(RuntimeEnvironment.getApplication());
        assertTrue(adBlocker.isBlocked("http://ads.example.com/banner.js"));
        assertTrue(adBlocker.isBlocked("https://www.tracker.example.net/pixel"));
        assertTrue(adBlocker.isBlocked("http://ADS.Example.COM/"));
        // A subdomain of a blocked host is not blocked, because only the exact host matches.
        assertFalse(adBlocker.isBlocked("http://sub.ads.example.com/"));
        assertFalse(adBlocker.isBlocked("http://example.com/ads.example.com"));
        // Without a scheme, the text does not parse as a URL with a host, so it is never blocked.
        assertFalse(adBlocker.isBlocked("ads.example.com/banner.js"));
    }
}
