/*
 * A process-wide singleton that gathers app-level checks: Wi-Fi connectivity, update availability
 * through AppUpdaterUtils, whether the system WebView package is installed, locale country and a
 * version label. getInstance stores the latest Context in a static field that is used for string
 * resources and package info, while each dialog is built on the Context passed to its own method.
 * Per-dialog flags on the shared instance keep the same dialog from being stacked: a flag is set
 * after show succeeds and cleared by a button or by cancel.
 */
package de.zallarex.video.tv.cast.browser.roku.info;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager.BadTokenException;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;
import com.google.android.gms.analytics.HitBuilders;

import de.zallarex.video.tv.cast.browser.roku.MainActivity;
import de.zallarex.video.tv.cast.browser.roku.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppStatus {

    private static AppStatus instance = new AppStatus();
    /**
     * Overwritten by every getInstance call, so string and package lookups use whichever Context
     * was passed last.
     */
    static Context context;
    ConnectivityManager connectivityManager;
    boolean initialized = false;
    /**
     * Each of these flags is true while its dialog is on screen; updateChecking is true from the
     * start of an update check until its callback finishes.
     */
    boolean connectionDialogShown = false;
    boolean webviewDialogShown = false;
    boolean updateDialogShown = false;
    boolean updateChecking = false;

    public static AppStatus getInstance(Context ctx) {
        context = ctx;
        return instance;
    }

    /**
     * The country of the default locale is matched exactly against the listed codes, so an empty
     * country code returns false.
     */
    public static boolean isEuCountry() {
        List<String> countries = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE",
                "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU",
                "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK", "CH");
        return countries.contains(Locale.getDefault().getCountry());
    }

    public boolean checkWifiConnection(final Context ctx, final boolean showDialog) {
        boolean connected = false;
        if(MainActivity.localIpAddress().equals("0.0.0.0")) {
            if (showDialog && !connectionDialogShown) {
                showNoWifiDialog(ctx);
            }
        }
        else {
            try {
                connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Counts as connected only if the Wi-Fi NetworkInfo exists, is available and is
                // connected or connecting; a device with no Wi-Fi type gets null and stays false.
                connected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
                if (!connected) {
                    if (showDialog && !connectionDialogShown) {
                        showNoWifiDialog(ctx);
                    }
                }
            } catch (Exception e) {
                // Any failure while querying counts as not connected and shows the dialog in the
                // same way.
                e.printStackTrace();
                if (showDialog && !connectionDialogShown) {
                    showNoWifiDialog(ctx);
                }
            }
        }
        return connected;
    }

    public String getCountryCode() {
        String countryCode = Locale.getDefault().getCountry();
        // An empty or null locale country falls back to "US".
        if (TextUtils.isEmpty(countryCode))
            countryCode = "US";
        return countryCode;
    }

    public void checkForUpdate(final Context ctx) {
        // Returns early while the update dialog is open or a check is still running, so repeated
        // calls neither start a second check nor stack dialogs.
        if (updateDialogShown || updateChecking)
            return;
        // Check update
        AppUpdaterUtils check = new AppUpdaterUtils(ctx).withListener(new AppUpdaterUtils.UpdateListener() {
            @Override
            public void onFailed(AppUpdaterError error) {
                // Clearing both flags on failure lets a later call start a new check.
                updateDialogShown = false;
                updateChecking = false;
            }

            @Override
            public void onSuccess(Update update, Boolean updateAvailable) {
                if (updateAvailable) {
                    try {
                        AlertDialog.Builder conDialog = new AlertDialog.Builder(ctx);
                        conDialog.setCancelable(true);
                        // Text comes from the static context, but the dialog is built on ctx,
                        // which must be a Context that can host a window.
                        conDialog.setTitle(context.getString(R.string.app_update_available_title));
                        conDialog.setMessage(context.getString(R.string.app_update_available_msg));
                        conDialog.setPositiveButton(context.getString(
                                        R.string.app_update_available_update_btn),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateDialogShown = false;
                                        // Tries the market: scheme first and falls back to the web
                                        // store page when no app handles that scheme.
                                        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        try {
                                            ctx.startActivity(marketIntent);
                                        } catch (ActivityNotFoundException ex) {
                                            Uri marketUri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
                                            Intent marketIntent2 = new Intent(Intent.ACTION_VIEW, marketUri2);
                                            ctx.startActivity(marketIntent2);
                                        }
                                    }
                                });

                        conDialog.setNegativeButton(context.getString(
                                        R.string.app_update_available_later_btn),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateDialogShown = false;
                                    }
                                });
                        conDialog.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                updateDialogShown = false;
                            }
                        });
                        // The flag is set only after show returns; if the window token is no
                        // longer valid, BadTokenException skips it and the flag stays false.
                        conDialog.create().show();
                        updateDialogShown = true;
                    } catch (BadTokenException e) {
                        Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
                    }
                    // Cleared whether or not the dialog could be shown, so the next call can check
                    // again.
                    updateChecking = false;
                }
                else {
                    updateDialogShown = false;
                    updateChecking = false;
                }
            }
        });
        // Set before starting the check, so a callback that runs synchronously inside check.start()
        // can still clear it afterwards.
        updateChecking = true;
        check.start();
    }

    /**
     * Does not check connectionDialogShown itself; checkWifiConnection tests that flag before
     * calling.
     */
    public void showNoWifiDialog(final Context ctx) {
        try {
            AlertDialog.Builder conDialog = new AlertDialog.Builder(ctx);
            conDialog.setCancelable(true);
            conDialog.setTitle(context.getString(R.string.connection_no_wifi_title));
            conDialog.setMessage(context.getString(R.string.connection_no_wifi_message));
            conDialog.setPositiveButton(context.getString(android.R.string.ok),
                    new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            connectionDialogShown = false;
                        }
                    });

            conDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    connectionDialogShown = false;
                }
            });

            conDialog.create().show();
            connectionDialogShown = true;
        } catch (BadTokenException e) {
            Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
        }
    }

    public String getVersionString() {
        String unlocked = "";
        // Example: with Ultimate unlocked, versionName "2.1" and versionCode 45 this returns
        // "u.2.1.45"; if the package lookup fails it returns "?" or "u.?".
        if(LicenseChecker.isUltimateUnlocked(context)) {
            unlocked = "u.";
        }
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return unlocked + (pInfo == null ? "?" : pInfo.versionName + "." + pInfo.versionCode);
    }

    public void showWebViewMissingDialog(final Context ctx, int version) {
        // Only API levels 21 through 23 (LOLLIPOP to M, both included) are checked; any other
        // version shows nothing.
        boolean renderingIssue = (version >= Build.VERSION_CODES.LOLLIPOP && version <= Build.VERSION_CODES.M);
        if (renderingIssue && !webviewDialogShown) {
            // detect if com.google.android.webview installed
            try {
                // A successful lookup means the WebView package is installed, so the dialog is
                // built only in the catch block.
                ctx.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            } catch (PackageManager.NameNotFoundException e1) {
                try {
                    AlertDialog.Builder wvDialog = new AlertDialog.Builder(ctx);
                    wvDialog.setCancelable(true);
                    wvDialog.setTitle(context.getString(R.string.webview_missing_title));
                    wvDialog.setMessage(context.getString(R.string.webview_missing_msg));
                    wvDialog.setPositiveButton(context.getString(
                                    R.string.webview_missing_install_btn),
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    webviewDialogShown = false;
                                    // The analytics event is sent only when the tracker has been
                                    // created; the store link opens either way.
                                    if (MainActivity.analyticsTracker != null) {
                                        MainActivity.analyticsTracker.send(
                                                new HitBuilders.EventBuilder()
                                                        .setCategory("install_webview")
                                                        .build());
                                    }
                                    Uri marketUri = Uri.parse("market://details?id=com.google.android.webview");
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    try {
                                        ctx.startActivity(marketIntent);
                                    } catch (ActivityNotFoundException ex) {
                                        Uri marketUri2 = Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.webview");
                                        Intent marketIntent2 = new Intent(Intent.ACTION_VIEW, marketUri2);
                                        ctx.startActivity(marketIntent2);
                                    }
                                }
                            });
                    // The dialog has no negative button, so only install or cancel clears
                    // webviewDialogShown.
                    wvDialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            webviewDialogShown = false;
                        }
                    });
                    wvDialog.create().show();
                    webviewDialogShown = true;
                } catch (BadTokenException e) {
                    Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
                }
            }
        }
    }
}
