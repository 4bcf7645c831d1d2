/*
 * Launches MainActivity and lets it run until the Roku has received a launch request. It then
 * prints what is on screen instead of asserting. The printout covers the visible texts, the loaded
 * URL, the visible menu items, the alert dialogs still showing, the activities started on top, the
 * discovered devices and the requests the Roku got. Each section reads from a Robolectric shadow,
 * the DiscoveryManager singleton or the host's Roku log.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The start: `mvn -B test -Dtest=StartApp` launches MainActivity under Robolectric with the host's
 * part done by AppHost, lets it run until the Roku is connected, and prints what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final AppHost host = new AppHost();
        final MainActivity activity = host.start();
        // The result of runUntil is ignored, so if no launch request arrives within the limit, the
        // printout still runs and shows the state reached so far.
        AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Matches when any request in the log's string form contains "/launch/".
                return host.roku.getRequests().toString().contains("/launch/");
            }
        }, 10000);

        System.out.println("== Screen");
        // Starts at the decor view, so everything in the window is walked, toolbar included.
        print(activity.getWindow().getDecorView());
        // The WebView is the first child of the placeholder layout.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        System.out.println("== WebView: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("== Menu");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items hidden by the activity are left out, so the list is what the user can open.
            if (menu.getItem(i).isVisible()) {
                System.out.println("  " + menu.getItem(i).getTitle());
            }
        }
        System.out.println("== Dialogs");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs still showing are printed; dismissed ones and other dialog types
            // are skipped.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                System.out.println("  " + shadow.getTitle() + ": " + shadow.getMessage());
            }
        }
        System.out.println("== Screens opened on top");
        // Each call removes one intent from the started-activity queue, so this drains it; calling
        // it again would print nothing.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  " + intent.getComponent().getShortClassName());
        }
        System.out.println("== Roku devices found");
        for (ConnectableDevice device : DiscoveryManager.getInstance().getCompatibleDevices().values()) {
            System.out.println("  " + device.getFriendlyName() + " at " + device.getIpAddress()
                    + (device.isConnected() ? ", connected" : ""));
        }
        System.out.println("== Told the Roku");
        for (String request : host.roku.getRequests()) {
            System.out.println("  " + request);
        }
        host.stop();
    }

    /**
     * Walks the tree depth first; a view that is not visible ends the walk for its whole subtree,
     * since its children cannot be seen either.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass with non-empty text is printed, buttons and edit fields included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
