/*
 * Drives one first launch of MainActivity under Robolectric, with AppHost doing the host's side
 * and a loopback server from VideoFinderTest.serve answering the update check that the
 * "update.source" property points at. The test checks things in the order the start produces them.
 * First come the toolbar, the URL field and the homepage load. It then waits until discovery has
 * found a device and the version request has arrived, and checks the server flag and the
 * unlicensed dialog. Next it finishes the intro screen and hands its result back by hand. Last, it
 * reads the stored bookmarks.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.connectsdk.discovery.DiscoveryManager;
import com.sun.net.httpserver.HttpServer;

import de.zallarex.video.tv.cast.browser.roku.bookmark.Bookmark;
import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** Job 1, the start, in a process of its own: the first start of the app. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * Written by the server's handler thread and read by the wait loop on the test thread, hence
     * the concurrent map; keys are request paths such as "/version".
     */
    private final Map<String, String> requests = new ConcurrentHashMap<String, String>();

    @Test
    public void showsTheBrowserWithTheHomepageRunsTheChecksTheIntroAndAddsTheDefaultBookmarks() throws Exception {
        AppHost host = new AppHost();
        HttpServer server = VideoFinderTest.serve(requests);
        // Set before host.start() so the value is in place when the activity starts; the port is
        // whichever free one the server was bound to.
        System.setProperty("update.source", "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
        final MainActivity activity = host.start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.back_menu_item).isVisible());
        assertSame(MainActivity.urlField, activity.findViewById(R.id.urlEditText));
        assertEquals(activity.buildHomepageUrl(), shadowOf(VideoFinderTest.webView(activity)).getLastLoadedUrl());
        // Discovery and the version fetch finish off the test thread, so the test polls for both
        // before asserting on their results.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !DiscoveryManager.getInstance().getCompatibleDevices().isEmpty() && requests.containsKey("/version");
            }
        });
        // serverStarted is read by reflection from the activity instance.
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "serverStarted"));
        assertNotNull(AppHost.shownDialog(R.string.app_unlicensed_free_title));

        // Other activities may be started before the intro, so started intents are drained until
        // the IntroActivity one appears; if none does, the queue yields null and the loop fails
        // with a NullPointerException.
        ShadowActivity.IntentForResult intro;
        do {
            intro = shadowOf(activity).getNextStartedActivityForResult();
        } while (!IntroActivity.class.getName().equals(intro.intent.getComponent().getClassName()));
        assertEquals(2, intro.requestCode);
        // The intro is created from the very intent MainActivity started, so it sees the same
        // extras.
        Activity introScreen = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        introScreen.findViewById(R.id.intro_done).performClick();
        // Robolectric does not route the intro's result back on its own, so its result code is
        // delivered to MainActivity by hand, with no data intent.
        shadowOf(activity).receiveResult(intro.intent, shadowOf(introScreen).getResultCode(), null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showIntroDone", false));

        List<String> bookmarks = new ArrayList<String>();
        for (Bookmark bookmark : BookmarkStore.load().root.getBookmarks()) {
            bookmarks.add(bookmark.getUrl());
        }
        // The message shows the full URL list when either default bookmark is missing.
        assertTrue(bookmarks.toString(), bookmarks.contains("http://www.youtube.com") && bookmarks.contains("http://www.vevo.com"));
        host.stop();
        server.stop(0);
    }
}
