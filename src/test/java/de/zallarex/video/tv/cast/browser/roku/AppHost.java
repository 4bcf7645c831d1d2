/*
 * Builds a Robolectric setup for MainActivity and gives tests ways to drive its main thread. The
 * constructor must run before start. It starts a RokuDevice on loopback and sets the
 * connectsdk.ssdp.address property to its SSDP port. It also installs PlayBillingService into the
 * application and makes the shadows report Wi-Fi as connected. start and startConnected build the
 * activity into controller, and stop tears the activity down along with the device. The static
 * helpers pump the main Looper so that work posted by background threads runs, and let tests look
 * for live threads and showing alert dialogs.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.PlayBillingService;
import standin.RokuDevice;

/**
 * Does the host's part for the start and the tests: a Roku stand-in on loopback with discovery
 * pointed at it, the Play billing stand-in where Android binds Play's service, and Wi-Fi connected
 * with a loopback address. Then it starts the launcher activity and lets the main thread run.
 */
public class AppHost {

    public RokuDevice roku;
    public PlayBillingService billing;
    public ActivityController<MainActivity> controller;

    public AppHost() throws Exception {
        roku = new RokuDevice("Living Room Roku", 0);
        roku.start();
        // getSsdpPort is read only after roku.start(), and the property is in place before start()
        // builds any activity.
        System.setProperty("connectsdk.ssdp.address", "127.0.0.1:" + roku.getSsdpPort());
        Application application = RuntimeEnvironment.getApplication();
        billing = PlayBillingService.install(application);
        WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports TYPE_WIFI as available and CONNECTED, so a connectivity check sees Wi-Fi on.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible in that order; idle() then
        // runs what those callbacks posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Starts the app and waits until the Roku is connected: its poster was launched on it. */
    public MainActivity startConnected() throws Exception {
        start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The whole request log is turned into one string, so any logged request
                // containing /launch/ ends the wait.
                return roku.getRequests().toString().contains("/launch/");
            }
        });
        return controller.get();
    }

    /** Runs the main thread's queue once. */
    public static void idle() {
        // Runs only tasks already due at the looper's current clock; delayed tasks need waitFor's
        // idleFor to move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, for at most timeoutMillis. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The condition is always evaluated at least once, even with a timeout of 0, because the
        // deadline is checked only after the first call.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The sleep gives background threads, such as the device's server, time to answer
            // before the next pump.
            Thread.sleep(20);
        }
    }

    /** Lets the main thread run, its clock moving on for the app's delays, until the condition holds. */
    public static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Fails the test once 20000 ms of wall time pass without the condition holding.
        assertTrue(runUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each round moves the looper clock 100 ms so postDelayed work fires. If every
                // round takes just the 20 ms sleep, 20 s can add up to about 100 s of main-thread
                // time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return condition.call();
            }
        }, 20000));
    }

    /** Whether no live thread is of a class whose name starts with this prefix. */
    public static boolean noThreads(String classPrefix) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches the Thread subclass's class name, not the thread's name, so a plain Thread
            // running a prefixed Runnable is not counted.
            if (thread.getClass().getName().startsWith(classPrefix)) {
                return false;
            }
        }
        return true;
    }

    /** The showing alert dialog with this title, or null. */
    public static AlertDialog shownDialog(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing drops dialogs that were shown and later dismissed; the first matching
            // dialog in shown order is returned.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    public void stop() {
        if (controller != null) {
            // Tears down in lifecycle order, and only when start built an activity.
            controller.pause().stop().destroy();
        }
        // The device is stopped even when no activity was ever built.
        roku.stop();
    }
}
