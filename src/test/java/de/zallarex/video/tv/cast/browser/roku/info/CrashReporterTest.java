/*
 * Checks that the uncaught-exception handler installed at app start writes the app's log to a file
 * and logs a crash event under the tag Tracker. It must then pass the throwable on to the handler
 * that was the default before it.
 */
package de.zallarex.video.tv.cast.browser.roku.info;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import de.zallarex.video.tv.cast.browser.roku.AppHost;
import de.zallarex.video.tv.cast.browser.roku.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void anUncaughtExceptionWritesTheLogSendsTheCrashEventAndReachesTheEarlierHandler() throws Exception {
        final Throwable[] passedOn = new Throwable[1];
        // Set before start, so that the reporter finds it as the earlier handler and passes the
        // crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                passedOn[0] = throwable;
            }
        });
        // The app's start installs the reporter in onCreate.
        new AppHost().start();
        Log.i("CrashReporterTest", "logged before the crash");
        RuntimeException crash = new RuntimeException("boom");

        // Called directly on the current thread instead of throwing, so the test keeps running
        // after the crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn[0]);
        String log = new String(Files.readAllBytes(new File(MainActivity.appContext.getFilesDir(),
                "de.zallarex.video.tv.cast.browser.roku.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("logged before the crash"));
        boolean eventSent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // The action is the throwable's toString: the class name, a colon and the message.
            eventSent |= item.msg.contains("category=crash") && item.msg.contains("action=java.lang.RuntimeException: boom");
        }
        assertTrue(eventSent);
    }
}
