package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import de.zallarex.video.tv.cast.browser.roku.iab.IABStoreActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Main activity of the web cast browser.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

    /**
     * May be null; every send is guarded.
     */
    public static Tracker analyticsTracker;
    /**
     * Used only for the background media-sniffing requests.
     */
    public static OkHttpClient httpClient;
    // set while a custom (fullscreen) view is shown
    private boolean autoCastEnabled;
    private VideoView videoView;
    private String currentPageUrl;
    private ProgressBar progressBar;
    private View anchorView;

    private FrameLayout fullscreenContainer;
    private FrameLayout contentContainer;
    private String pageTitle;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private String currentUrl;

    private boolean desktopMode;
    private boolean bypassFilter;

    // current Android SDK version
    private int sdkVersion;

    boolean adLoaded = false;
    boolean adSnackbarShown;
    boolean errorShown;
    private boolean adBlockerEnabled;
    private boolean adBlockerDisabled;
    boolean premiumUser;
    boolean adBlockerInstalled;
    boolean flashBlocked;
    boolean hasParentalControl;
    boolean adFreePurchased;
    private boolean allowHomeKey;
    // set when the app leaves to the store or the settings screen
    public boolean openingStore;
    public boolean fullscreen;
    boolean loadFirstTime;
    boolean bannerVisible;
    int state;
    /**
     * Number of distinct ad URLs counted while the blocker is off. The tracking snackbar fires at
     * exactly 30.
     */
    int backStepCount;

    private static String userAgentDailymotion = null;
    private static String androidUserAgent = null;
    private static String defaultUserAgent = null;
    /**
     * Must hold an Activity: the fullscreen code casts it to set the volume stream.
     */
    public static Context context;

    // URLs already counted as blocked by the AdBlocker filter
    public ArrayList<String> java;

    class FullscreenChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        // check if fullscreen video container is shown
        public boolean isFullscreen() {
            return autoCastEnabled;
        }

        // show an indeterminate progress bar while the video loads
        @Override
        public View getVideoLoadingProgressView() {
            ProgressBar loadingBar = new ProgressBar(context);
            loadingBar.setIndeterminate(true);
            return loadingBar;
        }

        // handle progress bar
        @Override
        public void onProgressChanged(WebView view, int progress) {

            // The bar is shown again when a new load starts after a finished one, and hidden at
            // exactly 100.
            if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
        }

        // handle page title
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A null or empty title falls back to "Web Page".
            if ((title != null) && (title.length() > 0)) {
                pageTitle = title;
            } else {
                pageTitle = "Web Page";
            }
        }

        /**
         * The window request is claimed but resultMsg is never sent, so pages cannot open new
         * windows.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return true;
        }

        // handle fullscreen change
        @SuppressWarnings({"deprecation", "unchecked"})
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // set audiostream
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            autoCastEnabled = true;

            customViewCallback = callback;
            if (view instanceof FrameLayout) {
                FrameLayout containerLayout = (FrameLayout) view;

                // read current video url
                if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                    // read and store current video url
                    if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                        try {
                            // "this$0" is the compiler's reference to the enclosing instance. mUri
                            // is read from that object's superclass.
                            Field reference = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView").getDeclaredField("this$0");
                            reference.setAccessible(true);
                            Object referenceObject = reference.get(((FrameLayout) view).getFocusedChild());
                            Field field = reference.getType().getSuperclass().getDeclaredField("mUri");
                            field.setAccessible(true);
                            Uri fieldUri = (Uri) field.get(referenceObject);
                            currentUrl = fieldUri.toString();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }

                    } else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                        if (containerLayout.getFocusedChild() instanceof VideoView) {
                            VideoView vid = (VideoView) containerLayout.getFocusedChild();
                            try {

                                Field field = VideoView.class.getDeclaredField("mUri");
                                field.setAccessible(true);
                                Uri fieldUri = (Uri) field.get(vid);
                                currentUrl = fieldUri.toString();
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }
                    }
                }

                // A VideoView child is detached from the WebView's container before being
                // reparented into the fullscreen container. A view can have only one parent.
                if (containerLayout.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) containerLayout.getFocusedChild();
                    containerLayout.removeView(video);
                    showFullscreenView(video);
                    videoView = video;

                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            exitFullscreen();
                        }
                    });

                    // Returning false makes MediaPlayer call the completion listener after an
                    // error. That way an error also leaves fullscreen.
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return false;
                        }
                    });

                } else {
                    showFullscreenView(view);
                }
            }
        }

        // handle fullscreen change
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored.
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            exitFullscreen();
        }

        private void showFullscreenView(View view) {
            // Back is handled on ACTION_UP only, so the matching ACTION_DOWN also stays with this
            // container. All other keys follow normal dispatch.
            fullscreenContainer = new FrameLayout(context) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    boolean handled = false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        exitFullscreen();
                        handled = true;

                    } else {
                        handled = super.dispatchKeyEvent(event);
                    }
                    return handled;
                }
            };

            fullscreenContainer.setBackgroundResource(R.color.black);
            fullscreenContainer.addView(view);
            FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParameters.gravity = Gravity.CENTER;
            contentContainer.addView(fullscreenContainer, layoutParameters);
            autoCastEnabled = true;
        }

        // simply detach fullscreen container
        public void exitFullscreen() {
            // The flag guard makes a second call a no-op, for example onCompletion followed by
            // onHideCustomView. The container must be detached before the WebView is told the view
            // is hidden.
            if (isFullscreen()) {
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                contentContainer.removeView(fullscreenContainer);
                customViewCallback.onCustomViewHidden();
                ((Activity) context).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                autoCastEnabled = false;
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The page's dialog is never shown natively. With the blocker on it is dropped
            // silently, otherwise the info dialog quotes it. Cancelling makes alert return,
            // confirm yield false and prompt yield null to the page.
            if (!adBlockerEnabled) {
                try {
                    showJsDialog(message, "alert");
                } catch (Exception e) {
                    Log.e("MainActivity", "[ckr] Exception in onJsAlert: " + e.toString());
                }
            }
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            if (!adBlockerEnabled) {
                try {
                    showJsDialog(message, "message");
                } catch (Exception e) {
                    Log.e("MainActivity", "[ckr] Exception in onJsBeforeUnload: " + e.toString());
                }
            }
            // Confirmed, so leaving the page is never held up by the page.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (!adBlockerEnabled) {
                try {
                    showJsDialog(message, "confirmation");
                } catch (Exception e) {
                    Log.e("MainActivity", "[ckr] Exception in onJsConfirm: " + e.toString());
                }
            }
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (!adBlockerEnabled) {
                try {
                    showJsDialog(message, "prompt");
                } catch (Exception e) {
                    Log.e("MainActivity", "[ckr] Exception in onJsPrompt: " + e.toString());
                }
            }
            result.cancel();
            return true;
        }

        // suppress console messages
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants what the page needs. With 5 MB used and 2 MB estimated, the new quota is 7
            // MB.
            quotaUpdater.updateQuota(totalUsedQuota + estimatedSize);
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Raises the app cache limit by exactly the requested amount, e.g. 8 MB quota + 1 MB
            // required = 9 MB.
            quotaUpdater.updateQuota(quota + requiredStorage);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completion leaves fullscreen through the same path as the WebView's hide request.
            onHideCustomView();
        }

        // show an info dialog instead of the page's js dialog
        private void showJsDialog(String message, String dialogType) {

            // Builds the dialog on the UI thread, since the JS callbacks are not guaranteed to
            // arrive there. A BadTokenException, thrown when the activity window is gone, is
            // swallowed and no dialog appears.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                        builder.setCancelable(true);

                        // Users with any of these states get an option to open the settings
                        // instead of the store offer. The page message is formatted into the
                        // resource string in both variants.
                        if (premiumUser || adBlockerInstalled || bannerVisible || flashBlocked || hasParentalControl || adFreePurchased) {

                            builder.setMessage(String.format(getResources().getString(R.string.browser_adblocker_disabled_js_message), message));
                            builder.setPositiveButton(getResources().getString(R.string.browser_adblocker_enable_adblocker),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Set before leaving so the return from settings can
                                            // be told apart from other resumes.
                                            openingStore = true;
                                            Intent intent = new Intent(context, SettingsActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            intent.putExtra("defaultHomepageUrl", buildHomepageUrl());
                                            startActivity(intent);
                                        }
                                    }
                            )
                                    .setNegativeButton(getResources().getString(R.string.browser_adblocker_close_popup_button),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            }
                                    )
                            ;
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                        } else {
                            builder.setMessage(String.format(getResources().getString(R.string.browser_adblocker_js_message), message));
                            builder.setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Set before opening the store; the tracker is
                                            // optional.
                                            openingStore = true;
                                            if (analyticsTracker != null) {
                                                analyticsTracker.send((new HitBuilders.EventBuilder()).setCategory("js_popup").setAction("go_to_shop").build());
                                            }
                                            Intent intent = new Intent(context, IABStoreActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(intent);
                                        }
                                    }
                            )
                                    .setNegativeButton(getResources().getString(R.string.browser_adblocker_close_popup_button),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (analyticsTracker != null) {
                                                        analyticsTracker.send((new HitBuilders.EventBuilder()).setCategory("js_popup").setAction("later").build());
                                                    }
                                                }
                                            }
                                    )
                            ;
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                        }
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (WindowManager.BadTokenException e) {
                    }
                }
            });
        }

    }

    class AdBlockWebViewClient extends WebViewClient {

        /**
         * Built from the static context when the client is created, so context must already be set
         * by then.
         */
        private AdBlocker mAdBlocker = new AdBlocker(context);

        @TargetApi(11)
        private WebResourceResponse handleRequest(final String url, final Map<String, String> headers) {

            // Blocking needs both flags: enabled and not disabled. A blocked URL gets an empty
            // text/plain body, so the page receives nothing and no network request is made.
            if (adBlockerEnabled && !adBlockerDisabled) {
                if (this.mAdBlocker.isBlocked(url)) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                }
            } else if (!premiumUser && !adBlockerInstalled && !bannerVisible && !flashBlocked && !hasParentalControl && !adFreePurchased
                    && !adSnackbarShown && this.mAdBlocker.isBlocked(url)) {
                // count each blocked ad url once and suggest the adblocker
                if (java != null && !java.contains(url)) {
                    backStepCount++;
                    java.add(url);
                    showTrackingSnackbar();
                }
                return null;
            }

            // Media sniffing is skipped when bypassFilter is set, for reCAPTCHA and "areyouhuman"
            // checks, for resource URLs and whenever handleUrl2 returns true. The regex also skips
            // stream segments: "seg1.ts", "seg1.ts?x=1", "a.m4s#t" match, "seg1.tsx" does not.
            if (!bypassFilter && !url.toLowerCase(Locale.getDefault()).contains("google.com/recaptcha") && !url.toLowerCase(Locale.getDefault()).contains("areyouhuman") && !MainActivity.this.isResourceUrl(url) && !url.toLowerCase(Locale.getDefault()).matches("^.*(\\.ts|\\.m4s)(#.*|\\?.*|$)")
                    && !handleUrl2(url, null, false)) {

                // The URL is fetched a second time on a new thread, so the WebView's own load is
                // never delayed. Either way null is returned below, so the WebView loads the
                // resource itself.
                Thread t = new Thread() {
                    public Handler handler;

                    @Override
                    public void run() {
                        // Starts a new looper for the worker thread
                        Looper.myLooper();
                        // A plain thread has no Looper, and new Handler() below needs one.
                        // Looper.loop() then blocks this thread until a quit() call further down
                        // ends it.
                        Looper.prepare();

                        // Creates a handler that will be used as a timer (500 ms)
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Request.Builder request = new Request.Builder();

                                // The page's own User-Agent header is a starting value only. Every
                                // branch below replaces it, except vimeo.com below Gingerbread.
                                // Desktop mode then overrides any choice.
                                String userAgent = defaultUserAgent;
                                if (headers != null && !TextUtils.isEmpty(headers.get("User-Agent"))) {
                                    userAgent = headers.get("User-Agent");
                                }

                                // overwrite user agent for YouTube
                                if (url.contains("youtube.com") && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                                    userAgent = androidUserAgent;
                                } else if (url.contains("dailymotion") || url.contains("dmcdn")) {
                                    userAgent = userAgentDailymotion;
                                } else if (url.contains("daserste.de")) {
                                    userAgent = androidUserAgent;
                                } else if (url.contains("vimeo.com")) {
                                    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                                        userAgent = defaultUserAgent;
                                    } else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                                        userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
                                    }
                                } else {
                                    userAgent = url.contains("vevo.com") ? androidUserAgent : defaultUserAgent;
                                }

                                // Use desktop UA if Desktop Mode is enabled
                                if (desktopMode) {
                                    userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
                                }

                                Response response = null;
                                try {
                                    request = request.url(url)
                                            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                                            .header("Connection", "keep-alive")
                                            .header("User-Agent", userAgent);

                                    // read and set cookies before load
                                    if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP || sdkVersion < Build.VERSION_CODES.KITKAT) {

                                        CookieManager manager = CookieManager.getInstance();
                                        String cookies = manager.getCookie(url);

                                        if (!TextUtils.isEmpty(cookies)) {
                                            request.addHeader("Cookie", cookies);
                                        }
                                    }

                                    // Entries with an empty key or value are dropped. The rest are
                                    // appended after the headers set above.
                                    if (headers != null && headers.entrySet() != null) {
                                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                                            if (entry != null && !(TextUtils.isEmpty(entry.getKey())) && !(TextUtils.isEmpty(entry.getValue()))) {
                                                request.addHeader(entry.getKey(), entry.getValue());
                                            }
                                        }
                                    }

                                    request.build();
                                    Request req = request.build();

                                    // Create a new call
                                    Call call = httpClient.newCall(req);

                                    // Execute the request
                                    response = call.execute();

                                    if (response != null) {
                                        // before KitKat cookies are stored manually
                                        if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                                            MainActivity.this.storeCookies(response, url);
                                        }

                                        // The default "" keeps toLowerCase() from seeing a null
                                        // when the header is absent.
                                        String contentType = response.header("Content-Type", "").toLowerCase();

                                        // Add found media url only, if content type is video or a playlist/manifest and data was received
                                        if (!TextUtils.isEmpty(contentType) && response.code() != 204) {
                                            // Accepts video types except "video/mp2t" (single
                                            // stream segments), plus HLS, DASH and Smooth
                                            // Streaming manifests.
                                            if (contentType.contains("video") && !contentType.equals("video/mp2t") || contentType.contains("x-mpegurl") || contentType
                                                    .contains("vnd.apple.mpegurl") || contentType.contains("dash+xml") || contentType.contains("vnd.ms-sstr+xml")) {
                                                // This is the URL of the request that produced the
                                                // response. After a followed redirect it can differ
                                                // from url.
                                                String currentMediaUrl = response.request().url().toString();
                                                if (!TextUtils.isEmpty(currentMediaUrl)) {

                                                    if (MainActivity.this.isResourceUrl(currentMediaUrl)) {
                                                        if (response != null) {
                                                            response.body().close();
                                                            handler.getLooper().quit();
                                                        }
                                                    }

                                                    MainActivity.this.addMediaUrl(currentMediaUrl, false);
                                                }
                                            }
                                        }
                                        if (response != null) {
                                            response.body().close();
                                            handler.getLooper().quit();
                                        }
                                    }
                                } catch (Exception e) {
                                    if (response != null) {
                                        response.body().close();
                                        handler.getLooper().quit();
                                    }
                                }
                            }
                        }, 500);

                        // start the timer
                        Looper.loop();
                    }
                };
                t.start();
            }
            return null;
        }

        // show Snackbar if multiple Video Ad Pop Up tracked
        private void showTrackingSnackbar() {

            // Only the 30th distinct counted URL can show the snackbar. If a previous one is still
            // visible at that moment, counts of 31 and above never match again.
            if (backStepCount == 30 && !adSnackbarShown && !errorShown) {

                // errorShown blocks a second snackbar until this one is dismissed.
                // adSnackbarShown, set after show(), also stops further counting in handleRequest.
                errorShown = true;

                Snackbar snackbar = Snackbar
                        .make(anchorView, getResources().getString(R.string.browser_adblocker_snackbar_message_ads_tracking), Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.WHITE)
                        .setDuration(7000)
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                errorShown = false;
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {
                            }
                        })
                        .setAction(getResources().getString(R.string.browser_adblocker_snackbar_action_button), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog dialog;
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));

                                    builder.setMessage(getResources().getString(R.string.browser_adblocker_snackbar_popup_message_ads_tracking))
                                            .setCancelable(true)
                                            .setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            if (analyticsTracker != null) {
                                                                analyticsTracker.send((new HitBuilders.EventBuilder())
                                                                        .setCategory("adblocker_multiple_ads_popup")
                                                                        .setAction("go_to_shop")
                                                                        .build());
                                                            }
                                                            openingStore = true;
                                                            Intent intent = new Intent(context, IABStoreActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                            startActivity(intent);
                                                        }
                                                    }
                                            )
                                            .setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            if (analyticsTracker != null) {
                                                                analyticsTracker.send((new HitBuilders.EventBuilder())
                                                                        .setCategory("adblocker_multiple_ads_popup")
                                                                        .setAction("later")
                                                                        .build());
                                                            }
                                                            // Cancel also triggers the builder's cancel path,
                                                            // same as a back press.
                                                            dialog.cancel();
                                                        }
                                                    }
                                            );

                                    dialog = builder.create();
                                    dialog.show();
                                } catch (WindowManager.BadTokenException e) {
                                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                }
                            }
                        });

                View sbView = snackbar.getView();
                // Red background with white, up to three-line text so the long message is not cut.
                sbView.setBackgroundColor(Color.RED);
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(3);
                snackbar.show();

                adSnackbarShown = true;

            }
        }
    }
}
