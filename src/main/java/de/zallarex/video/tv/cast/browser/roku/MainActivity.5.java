package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;
import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;
import java.util.ArrayList;

/**
 * Main browser screen. It also receives the MoPub banner and interstitial callbacks, so ad state
 * lives here next to the browser state.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity
        implements MoPubInterstitial.InterstitialAdListener,
        MoPubView.BannerAdListener {

    /**
     * These statics outlive any single instance. appContext is the context every dialog in this
     * class is built with, so it must be set before any dialog method runs.
     */
    public static Tracker analyticsTracker;
    public static Context appContext;
    public static EditText urlField;
    public static boolean isTablet;
    /**
     * Static, so the last picked local video Uri survives a new instance of the activity. It is
     * only written when request code 1 returns OK.
     */
    private static Uri localVideoUri;

    private WebView webView;
    private RelativeLayout browserContainer;
    private LinearLayout bottomBar;
    private TextView connectLabel;
    private TextView castButtonLabel;
    private String currentVideoUrl;
    private String currentUrl;
    private String currentHost;
    private String movieUrlToPlay;
    private String moviePlaying;
    private String parserUrl;
    private String homepageUrl;
    private String lastVisitedUrl;
    private boolean castSupported;
    private boolean bypassFilter;
    private boolean autoCastEnabled;
    private boolean castPaused;
    private View.OnClickListener backClickListener;
    private View.OnClickListener secondaryClickListener;
    private FullscreenChromeClient chromeClient;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ArrayList<String> bookmarkUrls;
    private boolean ratingRemindLater;
    private boolean flagR;
    boolean flagL;
    boolean premiumUser;
    boolean isLocalVideo;
    boolean homepageLoaded;
    boolean bookmarksPurchased;
    boolean adBlockerInstalled;
    boolean fullscreen;
    boolean historyLocked;

    public boolean bannerVisible;
    private boolean bannerAdLoaded;
    boolean adLoaded = false;

    public void showRatingDialog() {
        try {
            // If appContext no longer has a live window, show() throws BadTokenException. That is
            // caught below and only logged, so the dialog is silently skipped.
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(getResources().getString(R.string.rating_main_title))
                    .setMessage(getResources().getString(R.string.rating_main_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.rating_main_ok_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (analyticsTracker != null) {
                                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("rate_app")
                                                .setAction("rate_now_from_popup")
                                                .build());
                                    }
                                    // The choice is persisted with a synchronous commit before the
                                    // store is opened, so it is kept even if neither store intent
                                    // can be started.
                                    ratingRemindLater = false;
                                    prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                                    prefsEditor.commit();

                                    // The market scheme is tried first. The id is the ultimate
                                    // package when LicenseChecker reports it unlocked, otherwise
                                    // this app's own package.
                                    Uri uri = Uri.parse("market://details?id=" +
                                            (LicenseChecker.isUltimateUnlocked(appContext.getApplicationContext()) ?
                                                    "de.zallarex.video.tv.cast.browser.ultimate" :
                                                    appContext.getPackageName()));
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    // NO_HISTORY keeps the store screen out of the back stack once
                                    // the user leaves it.
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    try {
                                        startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        // This fallback is used when no app handles market URIs.
                                        // It opens the same details page over http and adds no
                                        // flags.
                                        uri = Uri.parse("http://play.google.com/store/apps/details?id=" +
                                                (LicenseChecker.isUltimateUnlocked(appContext.getApplicationContext()) ?
                                                        "de.zallarex.video.tv.cast.browser.ultimate" :
                                                        appContext.getPackageName()));
                                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                    }
                                }
                            })
                    .setNeutralButton(getResources().getString(R.string.rating_main_no_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // "No" clears ratingRemindLater just like "rate now", but
                                    // opens nothing.
                                    ratingRemindLater = false;
                                    prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                                    prefsEditor.commit();

                                    if (analyticsTracker != null) {
                                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("rate_app")
                                                .setAction("rate_never")
                                                .build());
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.rating_main_later_button),
                            new DialogInterface.OnClickListener() {
                                // "Later" leaves ratingRemindLater untouched and only reports the
                                // event.
                                public void onClick(DialogInterface dialog, int id) {
                                    if (analyticsTracker != null) {
                                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("rate_app")
                                                .setAction("rate_later")
                                                .build());
                                    }
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }

    /**
     * Only "No" clears ratingRemindLater here. "Yes" sends the feedback mail and leaves the flag
     * as it was.
     */
    public void showFeedbackDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(getResources().getString(R.string.rating_feedback_title))
                    .setMessage(getResources().getString(R.string.rating_feedback_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.rating_feedback_yes_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (analyticsTracker != null) {
                                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("rate_app")
                                                .setAction("feedback_yes")
                                                .build());
                                    }
                                    sendFeedbackMail("Rating");
                                }
                            })
                    .setNeutralButton(getResources().getString(R.string.rating_feedback_no_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ratingRemindLater = false;
                                    prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                                    prefsEditor.commit();

                                    if (analyticsTracker != null) {
                                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("rate_app")
                                                .setAction("feedback_never")
                                                .build());
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.rating_feedback_later_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (analyticsTracker != null) {
                                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("rate_app")
                                                .setAction("feedback_later")
                                                .build());
                                    }
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }

    /**
     * Returns the browser to its no-video state. webView and bookmarkUrls may be null, but the
     * label, container and bar views must already exist or this throws.
     */
    public void resetBrowser() {
        if (webView != null) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        connectLabel.setText(getResources().getString(R.string.browser_no_videolink_found));
        // Per-page state is reset to empty strings, not null, so later reads need no null check.
        currentVideoUrl = "";
        currentUrl = "";
        parserUrl = "";
        movieUrlToPlay = "";
        currentHost = "";
        moviePlaying = "";
        if (bookmarkUrls != null) {
            // Clears the existing list in place rather than replacing it, so anyone holding this
            // list sees it emptied.
            bookmarkUrls.clear();
        }
        castButtonLabel.setVisibility(View.GONE);
        browserContainer.setVisibility(View.GONE);
        bypassFilter = false;
        bottomBar.setVisibility(View.GONE);
        // The cast label goes back to its secondary action whatever handler it had before.
        castButtonLabel.setOnClickListener(secondaryClickListener);
        castPaused = false;
    }

    /**
     * Does nothing until urlField exists. flagL or premium shows the stored homepageUrl; everyone
     * else gets the generated URL.
     */
    public void updateHomepageText() {
        if (urlField == null) {
            return;
        }
        if (flagL || premiumUser) {
            urlField.setText(homepageUrl);
        } else {
            urlField.setText(buildHomepageUrl());
        }
    }

    /**
     * castSupported is filled from "homepageSaveOnExitEnabled" and decides which URL is shown.
     * flagL is read first so that updateHomepageText uses the fresh value.
     */
    public void loadHomepagePrefs() {
        flagL = prefs.getBoolean("iabPurchasedHomepage", false);
        castSupported = prefs.getBoolean("homepageSaveOnExitEnabled", false);
        // The default URL is built on every call, even when a saved value exists.
        lastVisitedUrl = prefs.getString("homepageUrlLastVisited", buildHomepageUrl());

        // This branch writes urlField without the null check that updateHomepageText has, so
        // urlField must be set before this is called.
        if (castSupported) {
            // Save on exit is enabled: load the last URL the user visited
            urlField.setText(lastVisitedUrl);
        } else {
            // Save on exit is disabled: load the saved homepage URL
            homepageUrl = prefs.getString("homepageSavedUrl", buildHomepageUrl());
            updateHomepageText();
        }
    }

    /**
     * Appends version and country to the free or pro base URL, so premiumUser must be current
     * first. With version "2.1" and country "DE" the suffix is "&v=2.1&r=DE". The "&" assumes the
     * base string already has a query.
     */
    public String buildHomepageUrl() {
        return ((premiumUser) ? getResources().getString(R.string.browser_cast_homepage_pro) :
                getResources().getString(R.string.browser_cast_homepage_free)) +
                "&v=" + AppStatus.getInstance(this).getVersionString() +
                "&r=" + AppStatus.getInstance(this).getCountryCode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                try {
                    // A null data intent throws here. The outer catch turns that into the
                    // loading-failed dialog.
                    localVideoUri = data.getData();
                    String urlImplicit = buildStreamUrl();

                    ContentResolver cR = appContext.getContentResolver();
                    String mime = cR.getType(localVideoUri);

                    // A null or empty MIME type is treated as video and cast anyway. "video/mp4"
                    // casts, while "image/jpeg" shows the failure dialog.
                    if (TextUtils.isEmpty(mime) || mime.startsWith("video")) {
                        castVideo(false, urlImplicit, true);
                    } else {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
                                    .setMessage(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.ok), null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (WindowManager.BadTokenException e) {
                        }
                    }
                } catch (Exception e) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
                                .setMessage(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.ok), null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (WindowManager.BadTokenException ex) {
                    }
                }
            }
            if (requestCode == 2) {
                // Request code 2 only records that the intro was finished. The guard skips this if
                // prefs are not set up yet.
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("showIntroDone", true);
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While autoCastEnabled is true, back only hides the custom view and never navigates or
        // exits.
        if (autoCastEnabled) {
            chromeClient.onHideCustomView();
        } else if (webView != null && webView.canGoBack()
                && webView.copyBackForwardList().getCurrentIndex() > 0) {
            // The back handler is attached to connectLabel before navigating back.
            connectLabel.setOnClickListener(backClickListener);
            goBack();
        } else if (historyLocked) {
            // When history is locked, back falls through to the default behaviour instead of
            // asking first.
            super.onBackPressed();
        } else {
            // At the first history entry, the user is asked before leaving.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle(getResources().getString(R.string.browser_history_back_last_title))
                        .setMessage(getResources().getString(R.string.browser_history_back_last_msg))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.browser_history_back_last_quit_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Moves the task to the background instead of finishing,
                                        // so the activity and its page state are kept.
                                        moveTaskToBack(true);
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.browser_history_back_last_cancel_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // nothing to do here
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    @Override
    public void onBannerClicked(MoPubView bannerView) {
    }

    @Override
    public void onBannerCollapsed(MoPubView bannerView) {
    }

    @Override
    public void onBannerExpanded(MoPubView bannerView) {
    }

    @Override
    public void onBannerFailed(MoPubView bannerView, MoPubErrorCode errorCode) {
        // On failure the banner is marked not loaded and hidden right away.
        bannerAdLoaded = false;
        hideBannerAd();
    }

    @Override
    public void onBannerLoaded(MoPubView bannerView) {
        // The loaded state is recorded before visibility is recomputed.
        bannerAdLoaded = true;
        updateBannerVisibility();
    }

}
