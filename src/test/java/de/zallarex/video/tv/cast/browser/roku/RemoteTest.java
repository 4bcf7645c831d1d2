/*
 * Starts the app connected to the Roku that AppHost provides and presses keys on the remote's
 * grid. With the remote's purchase flag set, each of the 12 positions must send its own keypress
 * in grid order. Without the flag, a key must show the purchase dialog instead. Each test builds
 * its host through startConnected, and stopHost tears it down together with the DiscoveryManager
 * singleton, so devices found in one test do not carry over to the next.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.widget.GridView;

import com.connectsdk.discovery.DiscoveryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 6: the remote's 12 keys. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    /**
     * Assigned only in startConnected, which every test must call because stopHost dereferences
     * it.
     */
    private AppHost host;
    private GridView keys;

    @After
    public void stopHost() {
        host.stop();
        // DiscoveryManager is a process-wide instance; destroying it makes the next test discover
        // devices afresh.
        DiscoveryManager.destroy();
    }

    @Test
    public void eachKeySendsItsKeypressToTheStoredRokuForAnOwnerOfTheRemote() throws Exception {
        // What the store writes when the remote is bought.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("iabPurchasedRemote", true).commit();
        // Runs after the purchase flag is committed, so the started activity already sees it.
        startConnected();
        // The grid's positions in order; each key is pressed once the one before has arrived.
        List<String> expected = Arrays.asList("Back", "Up", "Home", "Left", "Select", "Right",
                "InstantReplay", "Down", "Info", "Rev", "Play", "Fwd");
        // The adapter must hold exactly the 12 keys listed, one per position.
        assertEquals(expected.size(), keys.getAdapter().getCount());
        final List<String> sent = new ArrayList<String>();
        // Each press waits for its own request before the next, so the final list's order equals
        // the press order.
        for (int i = 0; i < expected.size(); i++) {
            keys.performItemClick(null, i, i);
            // For example, after the third press (i = 2) the wait needs 3 keypress requests in the
            // Roku's log.
            final int count = i + 1;
            AppHost.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The list is rebuilt from the whole request log on every poll, so it holds
                    // every keypress so far and not only the newest.
                    sent.clear();
                    for (String request : host.roku.getRequests()) {
                        if (request.startsWith("POST /keypress/")) {
                            sent.add(request.substring("POST /keypress/".length()));
                        }
                    }
                    return sent.size() == count;
                }
            });
        }
        assertEquals(expected, sent);
        // Each key's request queue stops its threads once the Roku has answered.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Passes once no thread whose name starts with this prefix is left.
                return AppHost.noThreads("com.mopub.volley.");
            }
        });
    }

    @Test
    public void aKeyShowsThePurchasePromptToAUserWithoutTheRemote() throws Exception {
        startConnected();
        // Position 1 is "Up"; without the purchase, no keypress is expected, only the dialog.
        keys.performItemClick(null, 1, 1);
        assertNotNull(AppHost.shownDialog(R.string.remote));
    }

    private void startConnected() throws Exception {
        host = new AppHost();
        keys = (GridView) host.startConnected().findViewById(R.id.remoteGridview);
    }
}
