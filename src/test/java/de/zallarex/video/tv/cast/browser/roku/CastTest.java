/*
 * Drives casting end to end against AppHost's RokuDevice, found through loopback discovery. Every
 * HTTP request the app sends the device is read back as text through getRequests. Some tests start
 * with autoconnect off and pick the device from the cast menu. Others start connected and then
 * cast a found video, pick a local file, or leave and return to the activity. Stopping the device
 * midway makes connects and launches fail. The After method stops the host and destroys
 * DiscoveryManager, so the next test's discovery starts fresh.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

import de.zallarex.video.tv.cast.browser.roku.info.WakeLockService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Jobs 4, 5, 7 and 17: find and connect a Roku, cast a video and a local one, keep casting in the background. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * The launch request carries this address encoded as both url and title, since the found video
     * has no title of its own.
     */
    private static final String VIDEO = "http://media.example/clip.mp4";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AppHost host;
    private MainActivity activity;

    @After
    public void stopHost() {
        host.stop();
        // The discovery is process-wide; the next test starts its own.
        DiscoveryManager.destroy();
    }

    @Test
    public void thePickerListsTheFoundRokuAndAPickConnectsStoresItsAddressAndShowsThePoster() throws Exception {
        startWithPicker();
        pickTheRoku();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "127.0.0.1".equals(prefs.getString("rokuIp", null)) && requests().contains(
                        "POST /launch/15985?url=http%3A%2F%2Fcdn.example%2Fsplash-roku3.png&type=image%2Fpng");
            }
        });
    }

    @Test
    public void aFailedConnectionResetsTheCastingBarAndTheStoredAddress() throws Exception {
        // Storing an address before start lets the later reset to an empty string be seen.
        prefs.edit().putString("rokuIp", "127.0.0.1").commit();
        startWithPicker();
        // The device is stopped after it was found, so the connect attempt fails.
        host.roku.stop();
        final View bar = activity.findViewById(R.id.pendingUpdateInfoLayout);
        // The bar is shown by hand so that its hiding proves the failure path ran.
        bar.setVisibility(View.VISIBLE);
        pickTheRoku();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The reset stores an empty string rather than removing the key; a null would fail
                // this check.
                return "".equals(prefs.getString("rokuIp", null)) && bar.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void aFoundVideoIsCastWithItsTypeAndTitleAndTheLoadedDialogFollows() throws Exception {
        startConnected();
        castTheFoundVideo();
        final String url = URLEncoder.encode(VIDEO, "UTF-8");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The trailing & requires further parameters after title.
                return requests().contains("/launch/15985?url=" + url + "&type=video%2Fmp4&title=" + url + "&");
            }
        });
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.shownDialog(R.string.cast_video_loaded_popup_title) != null;
            }
        });
    }

    @Test
    public void aFailedLaunchHidesTheCastingBarAndShowsTheErrorDialog() throws Exception {
        startConnected();
        // The connection stays in place, but with the device stopped the launch request fails.
        host.roku.stop();
        castTheFoundVideo();
        final View bar = activity.findViewById(R.id.pendingUpdateInfoLayout);
        // The bar shows as soon as the link is tapped, before the failure, and is hidden by the
        // time the error dialog appears.
        assertEquals(View.VISIBLE, bar.getVisibility());
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.shownDialog(R.string.cast_lgconnect_connection_error_title) != null;
            }
        });
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void aPickedLocalFileIsServedAtVideoAndThatStreamIsCast() throws Exception {
        startConnected();
        byte[] bytes = new byte[100000];
        // Each byte is (i*7) mod 256, for example byte 40 holds 24, so the content is neither
        // zeros nor a plain count.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        File file = new File(app.getFilesDir(), "holiday.mp4");
        Files.write(file.toPath(), bytes);
        // Granted so the picker path isn't held up by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        menu().performIdentifierAction(R.id.browser_open_videos, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is what the activity uses when it starts the picker; the result delivered
        // below answers it.
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The authority must match the app's FileProvider for the Uri to resolve back to the file.
        Uri picked = FileProvider.getUriForFile(app, "de.zallarex.video.tv.cast.browser.roku.provider", file);
        // Hands the picked Uri back through onActivityResult as if the picker had returned.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        final String[] stream = new String[1];
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (String request : host.roku.getRequests()) {
                    if (request.contains("%2Fvideo%3F") && request.contains("&type=video%2F*&title=holiday.mp4")) {
                        // The regex keeps the url parameter's value, which is decoded back into
                        // the local server's address.
                        stream[0] = URLDecoder.decode(request.replaceAll(".*[?&]url=([^&]*).*", "$1"), "UTF-8");
                    }
                }
                return stream[0] != null;
            }
        });
        InputStream in = new URL(stream[0]).openStream();
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads from the app's server over real HTTP until read signals the end of the stream, and
        // collects every byte.
        for (int n; (n = in.read(buffer)) > 0; ) {
            served.write(buffer, 0, n);
        }
        in.close();
        assertArrayEquals(bytes, served.toByteArray());

        // A file over 2 GB keeps its whole size, which the stream sends as its length.
        File film = new File(app.getFilesDir(), "film.mp4");
        RandomAccessFile sparse = new RandomAccessFile(film, "rw");
        // setLength makes a sparse file without writing data; 3000000000 is above
        // Integer.MAX_VALUE, 2147483647, so the size needs a long.
        sparse.setLength(3000000000L);
        sparse.close();
        assertEquals(3000000000L, MainActivity.getUriSize(FileProvider.getUriForFile(app, "de.zallarex.video.tv.cast.browser.roku.provider", film)));
        film.delete();
    }

    @Test
    public void leavingDuringACastRunsTheWakeLockServiceUntilTheUserComesBack() throws Exception {
        startConnected();
        castTheFoundVideo();
        // Clearing first makes getNextStartedService return the service started by leaving, not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        host.controller.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WakeLockService.class.getName(), started.getComponent().getClassName());
        // Restart then resume is how a returning user reaches the activity, and it stops the
        // service again.
        host.controller.restart().resume();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(WakeLockService.class.getName(), stopped.getComponent().getClassName());
    }

    /** Starts the app with autoconnect off, as the settings screen writes it, until the Roku is found. */
    private void startWithPicker() throws Exception {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        prefs.edit().putBoolean("autoconnectEnabled", false).commit();
        host = new AppHost();
        activity = host.start();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The cast menu item becomes visible once a device is found, so this waits out
                // discovery.
                return menu().findItem(R.id.cast_on_menu_item).isVisible();
            }
        });
    }

    private void pickTheRoku() throws Exception {
        menu().performIdentifierAction(R.id.cast_on_menu_item, 0);
        AlertDialog picker = AppHost.shownDialog(R.string.cast_select_device);
        ListView list = (ListView) shadowOf(picker).getView();
        // Exactly one row, labelled with the name RokuDevice was built with.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Living Room Roku", list.getAdapter().getItem(0).toString());
        list.performItemClick(null, 0, 0);
    }

    /** Starts the app, which connects to the Roku it finds (autoconnect is on by default). */
    private void startConnected() throws Exception {
        host = new AppHost();
        activity = host.startConnected();
    }

    /** A video found on the page shows in the bar; tapping it casts. */
    private void castTheFoundVideo() {
        // idle runs what addMediaUrl posted, so movielink shows the video before it is clicked.
        activity.addMediaUrl(VIDEO, false);
        AppHost.idle();
        activity.findViewById(R.id.movielink).performClick();
    }

    private Menu menu() {
        // The menu is looked up on each call, so item visibility is always read fresh.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String requests() {
        // All requests are joined into one string so a single substring search covers them all.
        return host.roku.getRequests().toString();
    }
}
