/*
 * Installs a default uncaught-exception handler that, before passing the crash to the handler it
 * replaced, writes recent logcat output to a file in the app's files directory and sends a "crash"
 * analytics event labelled with AppStatus's version string. The line count is kept in a static
 * field that installCrashHandler sets and saveLogcat reads, so the handler must be installed
 * before any crash is logged. The handler then waits a set number of milliseconds before it hands
 * the crash on.
 */
package de.zallarex.video.tv.cast.browser.roku.info;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;

import de.zallarex.video.tv.cast.browser.roku.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CrashReporter {
    /**
     * Stays 0 until installCrashHandler sets it.
     */
    private static int logLines = 0;

    public static void install() {
        // Defaults: keep the last 1000 log lines and wait 500 ms before the previous handler runs.
        installCrashHandler(1000, 500);
    }

    public static void installCrashHandler(int collectLogLines, final int sleepMillis) {
        logLines = collectLogLines;
        try {
            // Clearing the log buffer means later dumps hold only lines written after install; any
            // failure here is ignored.
            Runtime.getRuntime().exec("logcat -c");
        } catch (Throwable ignored) {
        }
        // The handler that was installed before this one is captured, so each crash still reaches
        // it after logging and reporting.
        final Thread.UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The log is saved before the report is built and sent.
                saveLogcat();
                sendCrashReport(throwable.toString());
                try {
                    // The pause comes after the send call and before the crash is handed on; an
                    // interrupt during the sleep is swallowed.
                    Thread.sleep(sleepMillis);
                }
                catch (Throwable ignored) {
                }
                prevHandler.uncaughtException(thread, throwable);
            }
        });
    }

    private static void sendCrashReport(String crash) {
        if (MainActivity.analyticsTracker != null) {
            // Build and send crash event.
            MainActivity.analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("crash")
                    .setAction(TextUtils.isEmpty(crash) ? "" : crash)
                    .setLabel(AppStatus.getInstance(MainActivity.appContext).getVersionString())
                    .build());
        }
    }

    private static void saveLogcat() {
        Process process = null;
        InputStream inputStream = null;
        OutputStreamWriter writer = null;
        try {
            // With install(), this runs "logcat -t 1000 -v threadtime": a one-shot dump of the
            // last 1000 lines, each with timestamp, process and thread ids.
            process = Runtime.getRuntime().exec("logcat -t " + logLines + " -v threadtime");
            inputStream = process.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n");
            }
            // FileOutputStream opens without append, so each crash overwrites the log that the
            // previous crash wrote.
            writer = new OutputStreamWriter(new FileOutputStream(new File(MainActivity.appContext.getFilesDir(), "de.zallarex.video.tv.cast.browser.roku.log")));
            writer.write(log.toString());
            writer.close();
        } catch (Throwable e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
