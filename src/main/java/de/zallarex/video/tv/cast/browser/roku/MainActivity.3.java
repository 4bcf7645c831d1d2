package de.zallarex.video.tv.cast.browser.roku;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.connectsdk.device.ConnectableDevice;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import okhttp3.Response;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener,
        MoPubView.BannerAdListener {

    public static MainActivity instance;
    public static Context appContext;

    public static Tracker analyticsTracker;

    public static EditText urlField;

    private boolean featureFlag;
    private int sdkVersion;
    private TextView castButtonLabel;
    private View.OnClickListener backClickListener;
    private View.OnClickListener secondaryClickListener;
    private ConnectableDevice connectedDevice;
    private String moviePlaying;
    private String currentUrl;
    private WebView webView;
    private TextView connectLabel;
    private ArrayList<String> bookmarkUrls;
    private String currentHost;
    private String movieUrlToPlay;
    private String currentPageUrl;
    private boolean adBlockerDisabled;
    boolean premiumUser;
    boolean fullscreen;
    boolean adsHidden;
    private boolean backPressedOnce = false;
    boolean adLoaded = false;
    public boolean active;
    private boolean autoCastEnabled;
    private boolean isCastDialogShowing;
    int historyPosition;
    int adCount;
    boolean isLoading;
    String lastMovieUrl;
    boolean adSnackbarShown;
    boolean errorShown;
    public ArrayList<String> blockedUrls;
    int backStepCount;
    boolean adWarningShown;

    public void sendInfoCommand() {
        sendKeypress("Info", true);
    }

    public void sendRevCommand() {
        sendKeypress("Rev", true);
    }

    public void sendPlayCommand() {
        sendKeypress("Play", true);
    }

    public void sendFwdCommand() {
        sendKeypress("Fwd", true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void flushCookies() {
        // Lollipop and later persist cookies with flush(); older versions need
        // CookieSyncManager.sync().
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
        else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public boolean canOpenMarket() {
        Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
        Intent mainScreenIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        PackageManager toolboxPackageManager = appContext.getPackageManager();
        return (toolboxPackageManager.resolveActivity(mainScreenIntent, 0) != null);
    }

    public void requestStoragePermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> listPermissionsNeededLabels = new ArrayList<>();

        // A label is added only when checkPermission returns false; the dialog is shown only when
        // both lists are non-empty.
        if (!checkPermission(listPermissionsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            listPermissionsNeededLabels.add(getResources().getString(R.string.permission_external_storage));
        }

        if (listPermissionsNeeded.size() > 0) {
            if (listPermissionsNeededLabels.size() > 0) {
                // The first label fills the format string and any further labels are appended with
                // ", ".
                String msg = String.format(getResources().getString(R.string.permission_grant), listPermissionsNeededLabels.get(0));
                for (int i = 1; i < listPermissionsNeededLabels.size(); i++) {
                    msg = msg + ", " + listPermissionsNeededLabels.get(i);
                }
                final List<String> finalListPermissionsNeeded = listPermissionsNeeded;
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The same request code 29 is used in both branches, so the result
                            // arrives with that code whichever path asked.
                            ActivityCompat.requestPermissions(MainActivity.instance, finalListPermissionsNeeded
                                            .toArray(new String[finalListPermissionsNeeded.size()]),
                                    29);
                        }
                    }
                });
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(MainActivity.instance, listPermissionsNeeded
                                    .toArray(new String[listPermissionsNeeded.size()]),
                            29);
                }
            }
        }
    }

    public void showLoadingFailedDialog() {
        try {
            // BadTokenException occurs when the activity window is no longer valid; the dialog is
            // then not shown and nothing else happens.
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_title))
                    .setMessage(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_msg))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.ok), null);

            AlertDialog dialogContact = builder.create();
            dialogContact.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    public void copyToClipboard(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Before Honeycomb only the android.text ClipboardManager exists; later versions take
            // a labelled ClipData. Either way the user gets a toast, and an empty url only shows
            // the "not available" toast.
            if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(url);
            }
            else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(
                        getResources().getString(R.string.browser_videolink_label), url);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.browser_videolink_copied),
                    Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.browser_videolink_not_available_for_copy),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void addMediaUrl(String url, boolean forceAutoCastPopup) {
        if ((url != null) && (!url.contains("googlevideo.com") ||
                !url.toLowerCase().contains("range=")) && !url.contains("dailymotion.com/cdn") && !url.contains("dailymotion.com/sec")) {

            if (!url.startsWith("http")) {
                url = "http://" + url;
            }

            if (bookmarkUrls != null) {
                if (!bookmarkUrls.contains(url)) {
                    if (url.contains(".m3u8") || url.contains(".ism") || url.contains(".mp4")) {
                        boolean already_found = false;
                        for (int i = 0; i < bookmarkUrls.size(); i++) {
                            if (!url.equals(bookmarkUrls.get(i)) && url.contains(bookmarkUrls.get(i))) {
                                bookmarkUrls.set(i, url);
                                return;
                            }
                            else {
                                try {
                                    // compare by the directory part of the url path
                                    String path = new URL(url).getPath();

                                    // The cut point stays 0 unless a rule below sets it, and a 0
                                    // cut gives an empty directory that never counts as a match.
                                    // An exception here, such as a -1 or too-large index, only
                                    // skips this entry's comparison.
                                    int end = 0;
                                    if (url.contains(".m3u8")) {
                                        // For "/hls/abc/index.m3u8", lastIndexOf("/") is 8, so the
                                        // directory is "/hls/abc".
                                        end = path.lastIndexOf("/");
                                    }
                                    if (url.contains(".ism")) {
                                        // For "/x/movie.ism/manifest", indexOf(".ism") is 8 and 8
                                        // + 4 gives 12, so the directory is "/x/movie.ism".
                                        end = path.indexOf(".ism") + 4;
                                    }

                                    // once an .mpd url was found, .mp4 urls are compared by their directory too
                                    if (url.contains(".mp4")) {
                                        boolean contains_mpd = false;
                                        for (int j = 0; j < bookmarkUrls.size(); j++) {
                                            if (bookmarkUrls.get(j).contains(".mpd")) {
                                                contains_mpd = true;
                                            }
                                        }
                                        if (contains_mpd) {
                                            end = path.lastIndexOf("/");
                                        }
                                    }
                                    String directory = path.substring(0, end);
                                    if (!TextUtils.isEmpty(directory) && bookmarkUrls.get(i).contains(directory)) {
                                        already_found = true;
                                        // A directory match only marks the url as a duplicate; the
                                        // scan goes on, so a later substring match can still
                                        // replace that entry.
                                        continue;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (already_found) {
                            return;
                        }
                        else {
                            bookmarkUrls.add(url);
                        }
                    }
                    else {
                        bookmarkUrls.add(url);
                    }
                }

                if (movieUrlToPlay != null) {
                    String url_without_query1 = movieUrlToPlay;
                    String url_without_query2 = url;
                    if (url.indexOf("?") != -1) {
                        url_without_query2 = url.substring(0, url.indexOf("?"));
                    }
                    if (movieUrlToPlay.indexOf("?") != -1) {
                        url_without_query1 = movieUrlToPlay.substring(0, movieUrlToPlay.indexOf("?"));
                    }
                    if (url_without_query2 != null && url_without_query1 != null && url_without_query2.equals(url_without_query1)) {
                        return;
                    }
                }

                this.currentUrl = url;

                // The runnables read currentUrl when they run on the UI thread, not when they are
                // posted, so a later call can change what they show. The dialog buttons use url2,
                // which is fixed to this call's url.
                if (bookmarkUrls.size() > 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            castButtonLabel.setVisibility(View.VISIBLE);
                            castButtonLabel.setOnClickListener(secondaryClickListener);
                            castButtonLabel.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple));
                            movieUrlToPlay = currentUrl;
                            currentHost = currentUrl;
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            castButtonLabel.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // The flag is set before the dialog is posted, so further auto-cast calls do not raise
            // a second popup. Every button and the cancel listener clear it again. An explicit
            // forceAutoCastPopup still shows a popup even while one is open.
            if (autoCastEnabled && !this.isCastDialogShowing) {
                this.isCastDialogShowing = true;
                forceAutoCastPopup = true;
            }

            if (forceAutoCastPopup) {
                final String url2 = url;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectLabel.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + currentUrl);
                        connectLabel.setOnClickListener(backClickListener);
                        movieUrlToPlay = currentUrl;
                        currentHost = currentUrl;

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle(getResources().getString(R.string.cast_fullscreen_popup_cast_now_title))
                                    .setMessage(getResources().getString(R.string.cast_fullscreen_popup_cast_now_msg))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.cast_fullscreen_popup_cast_now),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    isCastDialogShowing = false;
                                                    castVideo(false, url2, false);
                                                }
                                            })
                                    .setNegativeButton(getResources().getString(R.string.browser_videolink_copy),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    isCastDialogShowing = false;
                                                    copyToClipboard(url2);
                                                }
                                            })
                                    .setNeutralButton(getResources().getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    isCastDialogShowing = false;
                                                    dialog.cancel();
                                                }
                                            })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            isCastDialogShowing = false;
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (WindowManager.BadTokenException e) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectLabel.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + currentUrl);
                        connectLabel.setOnClickListener(backClickListener);
                        movieUrlToPlay = currentUrl;
                        currentHost = currentUrl;
                    }
                });
            }
        }
    }

    /**
     * Expired cookies are removed first. Any exception returns without flushing, so cookies set
     * before the failure are kept but not flushed.
     */
    public void storeCookies(Response response, String url) {
        try {
            CookieManager.getInstance().removeExpiredCookie();
            for (String header : response.headers("Set-Cookie")) {
                CookieManager.getInstance().setCookie(url, header);
            }
        } catch (Exception e) {
            return;
        }

        flushCookies();
    }

    public void loadUrlFromInput(boolean btnClicked, boolean isGoogleCastUrl, boolean useGoogleNavigation) {
        resetBrowser();
        connectLabel.setOnClickListener(backClickListener);
        moviePlaying = "";
        String url = urlField.getText().toString();

        // handleUrl2 consumes the input when it returns true; Google Cast urls never go through
        // it.
        if (!isGoogleCastUrl && handleUrl2(url, null, true)) {
            return;
        }

        if (useGoogleNavigation) {
            if (url.contains(".") && (!url.contains(" "))) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = String.format("http://%s", url);
                }
            }
            else {
                url = "http://www.google.com/search?q=" + url;
            }
        }

        // The page url is recorded before the youtube rewrite, so it keeps the embed form. The
        // rewrite turns "youtube.com/embed/abc" into "youtube.com/watch?v=abc".
        currentPageUrl = url;
        applyUserAgent(url);

        if (url.contains("youtube.com/embed/")) {
            url = url.replace("youtube.com/embed/", "youtube.com/watch?v=");
        }

        // All per-page counters and lists are reset before the new page starts loading, so counts
        // from the previous page never carry over.
        adCount = 0;
        historyPosition = 0;
        adSnackbarShown = false;
        errorShown = false;
        backStepCount = 0;
        if (blockedUrls != null) {
            blockedUrls.clear();
        }
        lastMovieUrl = "";
        isLoading = true;
        adWarningShown = false;
        adBlockerDisabled = false;

        if (webView != null) {
            webView.loadUrl(url);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public boolean isVideoUrl(String url, String pageUrl) {
        boolean valid = false;
        if (!TextUtils.isEmpty(url) && url.toLowerCase(Locale.getDefault())
                .matches("^.*(\\.mp4|\\.mp4|\\.m3u8|\\.3gp|\\.webm|\\.ts|\\.mov|\\.m4v|\\.mkv|videoplayback|\\.mpd)(\\?.*|/.*|$)")) {
            if (url.contains("/http")) {
                // the url carries another url: decode it and add it when it is a video url itself
                String videoUrl = url.substring(url.indexOf("/http") + 1, url.length());
                try {
                    String videoHttpsUrl = Uri.decode(videoUrl).toString();
                    if (!TextUtils.isEmpty(videoHttpsUrl) && isVideoUrl(videoHttpsUrl, null)) {
                        addMediaUrl(videoHttpsUrl, false);
                    }
                } catch (Exception e) {
                }
            }
            else if(url.contains("/embed/")
                    || url.contains("vp9")
                    || (url.contains("redirector") && url.contains("videoplayback"))) {
            }
            else {
                valid = true;
            }
        }
        return valid;
    }

    public boolean handleUrl(String url, final String pageUrl, boolean forceAutoCastPopup) {
        boolean handled = false;
        if (!TextUtils.isEmpty(url)) {
            // A url equal to the current one counts as handled without being added again. An empty
            // url gives false. When promptFlashVideo returns true, the result is false.
            if (url != null && url.equals(this.currentUrl)) {
                handled = true;
            }
            else if (!promptFlashVideo(url, pageUrl, forceAutoCastPopup)) {
                addMediaUrl(url, forceAutoCastPopup);
                return true;
            }
        }
        return handled;
    }

    public void showReportWebsiteDialog() {
        try {
            // BadTokenException occurs when the activity window is no longer valid; the dialog is
            // then not shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(getResources().getString(R.string.cast_not_movielink_report_website_thanks_title))
                    .setMessage(getResources().getString(R.string.cast_not_movielink_report_website_thanks_msg))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.ok), null);

            AlertDialog dialogContact = builder.create();
            dialogContact.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    public void sendFeedbackMail(String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
        }

        boolean hasLogAttached = false;

        try {
            // The log is attached only when the file is non-empty. If the FileProvider cannot map
            // the file, the exception is caught and the mail goes out without it.
            File file = new File(getFilesDir(), "de.zallarex.video.tv.cast.browser.roku.log");
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "de.zallarex.video.tv.cast.browser.roku.provider", file);

            if (file != null && file.length() > 0 && fileUri != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                hasLogAttached = true;
            }
        } catch (Exception e) {
        }

        String versionName = "";
        if (LicenseChecker.isUltimateUnlocked(getApplicationContext())) {
            versionName = "ULTIMATE ";
        }
        else if (premiumUser) {
            versionName = "PREMIUM ";
        }
        // The subject reads, for example, "PREMIUM VTC-<app name> 2.1.50 - <subject>": the tier,
        // "VTC " or "VTC-" depending on backPressedOnce, then versionName.versionCode, or "?" when
        // package info is missing.
        if (backPressedOnce) {
            versionName = versionName + "VTC ";
        }
        else {
            versionName = versionName + "VTC-";
        }
        versionName = versionName + getResources().getString(R.string.feedback_mail_appname)
                + " "
                + (pInfo == null ? "?" : pInfo.versionName + "." + pInfo.versionCode);

        versionName = versionName + " - " + subject;
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, versionName);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                getResources().getString(R.string.feedback_mail_address)
        });

        String message = "";
        message += Build.MANUFACTURER + " / " + Build.MODEL;
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.feedback_mail_android_device_text)
                + "\n"
                + message
                + "\n"
                + describeDevice()
                + "\n\n"
                + (connectedDevice == null ? "\n"
                : (getResources().getString(R.string.feedback_mail_receiver_device_text) + "\n"
                + connectedDevice.getModelName() + " " + connectedDevice.getModelNumber() + "\n\n\n"))
                + (hasLogAttached ? "Attached is my last crash report:" : ""));

        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.feedback_mail_chooser)));
    }

    class ProgressPoller extends AsyncTask<String, String, String> {

        boolean running = false;

        @Override
        protected String doInBackground(String... params) {
            // While running is true, "start" and "stop" are published around each 5 second sleep.
            // running is set in onPreExecute, before the background loop begins.
            while (running) {
                publishProgress("start");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                publishProgress("stop");
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            running = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }

        @Override
        protected void onProgressUpdate(String... status) {
            super.onProgressUpdate(status);

            if (status[0].equalsIgnoreCase("start")) {

            }
            else if (status[0].equalsIgnoreCase("stop")) {

            }
        }

    }

    private boolean isResourceUrl(String url) {
        // Matches static resources by suffix followed by a fragment, a query or the end, e.g.
        // "/a/site.css?v=2" or "/b/font.woff2#x".
        return !TextUtils.isEmpty(url)
                && url.toLowerCase(Locale.getDefault()).matches("^.*(\\.css|\\/css|\\.js|\\.jpg|\\.png|\\.gif|\\.xml|\\.vtt|\\.srt|\\.webp|\\.cgi|\\.otf|\\.woff|\\.woff2|\\.ttf|\\.json|\\.ico|\\.svg|like\\.php.*|sion\\.php.*|ents\\.php.*|_box\\.php|\\.dat|\\/ping)(#.*|\\?.*|$)");
    }

    /**
     * Get the IPv4 address of the current Wi-Fi connection
     *
     * @return address in dotted form
     */
    public static String localIpAddress() {
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        return ip;
    }

}
