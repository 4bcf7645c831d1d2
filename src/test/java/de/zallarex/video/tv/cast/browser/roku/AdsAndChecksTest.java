/*
 * Exercises the ads, rating, feedback, site report and update check on a MainActivity hosted by
 * AppHost under Robolectric. Each test seeds preferences, files or system properties first, then
 * starts the host through start or startConnected, drives the UI, and runs the main looper with
 * AppHost.idle or explicit idleFor steps. stop cancels every dialog still showing and stops the
 * host, so the static flags the app keeps are cleared between tests.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.mopub.mobileads.MoPubInterstitial;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Licence check, ads, rating and feedback, report a site, update check (jobs 13, 14, 15, 18). */
@RunWith(RobolectricTestRunner.class)
public class AdsAndChecksTest {

    /**
     * The Robolectric application's default preferences, which the app reads; tests write keys
     * here before the activity starts or resumes.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    AppHost host;
    MainActivity main;

    @After
    public void stop() {
        // Cancelling clears the app's static "dialog shown" flags for the next test of this class
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
        // Runs the cancel callbacks before the host stops.
        AppHost.idle();
        host.stop();
    }

    @Test
    public void theBannerShowsForAFreeUserAndHidesOnceTheStoreRecordsARemoveAdsBuy() throws Exception {
        start();
        final View banner = main.findViewById(R.id.adview);
        // AppHost.runUntil is given this condition and the limit 5000, since the banner becomes
        // visible only after main-thread work.
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        }, 5000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dividerAdview).getVisibility());

        // Platin is one of the four remove-ads tiers; setting it alone should hide the banner.
        prefs.edit().putBoolean("iabPurchasedRemoveAdsPlatin", true).commit();
        // Pausing and resuming makes onResume read the purchase keys again.
        host.controller.pause().resume();
        AppHost.idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dividerAdview).getVisibility());
    }

    @Test
    public void aFreeUsersCastRunsTheInterstitialThenTheRatingAtTheCheckedUseCountLeadsToTheFeedbackMail() throws Exception {
        // With 8 stored before start, this launch is the use at which the rating dialog later
        // appears.
        prefs.edit().putInt("usesCount", 8).commit();
        // A non-empty log file in the files directory; the feedback mail is later expected to
        // attach it by a path ending in this name.
        FileOutputStream log = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "de.zallarex.video.tv.cast.browser.roku.log"));
        log.write("crash".getBytes("UTF-8"));
        log.close();
        startConnected();

        // The ad stand-in shows nothing to a test: watch the activity's interstitial for a shown ad
        final boolean[] interstitialShown = new boolean[1];
        // show is overridden only to record whether showing succeeded, which the test cannot see
        // on screen. The ad unit id is empty.
        MoPubInterstitial interstitial = new MoPubInterstitial(main, "") {
            @Override
            public boolean show() {
                return interstitialShown[0] = super.show();
            }
        };
        // Setting main as the listener routes the interstitial's callbacks to the activity, as
        // they would be for the activity's own ad.
        interstitial.setInterstitialAdListener(main);
        // The private interstitialAd field is replaced by reflection so that the activity uses the
        // watched instance.
        Field field = MainActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        field.set(main, interstitial);

        // Gives the page a media URL, so the cast button has something to send instead of the "not
        // a movie link" dialog.
        main.addMediaUrl("http://127.0.0.1/clip.mp4", false);
        main.findViewById(R.id.movielink).performClick();
        final View castingBar = main.findViewById(R.id.pendingUpdateInfoLayout);
        assertEquals(View.VISIBLE, castingBar.getVisibility());
        // Launched on the device, then the interstitial step hides the casting bar
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return castingBar.getVisibility() == View.GONE;
            }
        });
        // The clip URL appears percent-encoded in the request: ':' becomes %3A and '/' becomes
        // %2F.
        assertTrue(host.roku.getRequests().toString().contains("url=http%3A%2F%2F127.0.0.1%2Fclip.mp4"));
        AppHost.idle();
        assertTrue(interstitialShown[0]);
        // The "video loaded?" step waits for the ad's 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
        assertNull(AppHost.shownDialog(R.string.cast_video_loaded_popup_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(AppHost.shownDialog(R.string.cast_video_loaded_popup_title), AlertDialog.BUTTON_POSITIVE);

        // The ninth use asks for a rating; "no" offers the feedback mail
        AlertDialog rating = null;
        // The rating dialog is found by its message; the last showing match is kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && main.getString(R.string.rating_intro_msg).equals(shadowOf((AlertDialog) dialog).getMessage())) {
                rating = (AlertDialog) dialog;
            }
        }
        click(rating, AlertDialog.BUTTON_NEGATIVE);
        click(AppHost.shownDialog(R.string.rating_feedback_title), AlertDialog.BUTTON_POSITIVE);

        // The feedback mail is started wrapped in a chooser, so the ACTION_SEND intent is read
        // from its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Rating"));
        assertArrayEquals(new String[]{main.getString(R.string.feedback_mail_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is attached through a content URI under the app's provider authority, not as a
        // file path.
        assertEquals("content", attached.getScheme());
        assertEquals("de.zallarex.video.tv.cast.browser.roku.provider", attached.getAuthority());
        assertTrue(attached.toString(), attached.getPath().endsWith("/de.zallarex.video.tv.cast.browser.roku.log"));
    }

    @Test
    public void aPageWithoutVideoCanBeReported() throws Exception {
        startConnected();
        main.findViewById(R.id.movielink).performClick();
        // The negative button of the "not a movie link" dialog sends the report.
        click(AppHost.shownDialog(R.string.cast_not_movielink_title), AlertDialog.BUTTON_NEGATIVE);

        assertNotNull(AppHost.shownDialog(R.string.cast_not_movielink_report_website_thanks_title));
        boolean sent = false;
        // The report counts as sent when any analytics log line under the Tracker tag names the
        // cast_videolink_not_found category.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            sent |= item.msg.contains("category=cast_videolink_not_found");
        }
        assertTrue(sent);
    }

    @Test
    public void theUpdateDialogShowsOnlyWhenTheSourceReportsANewerVersion() throws Exception {
        // With no update.source property at start, no update dialog must appear.
        System.clearProperty("update.source");
        start();
        assertNull(AppHost.shownDialog(R.string.app_update_available_title));

        // Port 0 lets the system pick a free port. The server answers every path with "2" and a
        // newline, which the test treats as a newer version.
        HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "2\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        source.start();
        // The update check takes its source URL from this system property, pointed here at the
        // local server's /version path.
        System.setProperty("update.source", "http://127.0.0.1:" + source.getAddress().getPort() + "/version");
        try {
            // Back in the app: onResume checks again
            host.controller.pause().resume();
            assertTrue(AppHost.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return AppHost.shownDialog(R.string.app_update_available_title) != null;
                }
            }, 5000));
        } finally {
            // Clearing the property and stopping the server in finally keeps them from leaking
            // into other tests, even after a failed assertion.
            System.clearProperty("update.source");
            source.stop(0);
        }
    }

    void start() throws Exception {
        host = new AppHost();
        main = host.start();
    }

    void startConnected() throws Exception {
        host = new AppHost();
        main = host.startConnected();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the dialogs and intents that the click causes appear before
        // the caller checks them.
        AppHost.idle();
    }
}
