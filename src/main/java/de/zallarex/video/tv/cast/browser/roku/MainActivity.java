/*
 * Runs a WebView browser that collects video URLs from the pages it shows and casts a chosen one
 * to a receiver found on the local network. URLs come from three sources: intercepted requests
 * re-fetched with OkHttp, page HTML and video play() calls that injected scripts send to
 * MyJavaScriptInterface, and tapped links. Accepted URLs pass through addMediaUrl into
 * foundVideoUrls and movieUrlToPlay. castVideo builds a MediaInfo and plays it on
 * connectedDevice's MediaPlayer, while remote keys go as HTTP POSTs to port 8060 of the saved
 * "rokuIp". Local files are served by an AsyncHttpServer at "/video", and purchase flags read from
 * SharedPreferences gate ads, prompts and the remote.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.Response;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.StringRequest;
import com.mopub.volley.toolbox.Volley;

import de.zallarex.video.tv.cast.browser.roku.bookmark.Bookmark;
import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkStore;
import de.zallarex.video.tv.cast.browser.roku.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;
import de.zallarex.video.tv.cast.browser.roku.info.CrashReporter;
import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;
import de.zallarex.video.tv.cast.browser.roku.info.WakeLockService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;


/**
 * The activity is its own MoPub interstitial and banner listener. setupInterstitial and
 * setupBannerAd register this, so the onInterstitial and onBanner methods near the end of the
 * class receive those callbacks directly.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

	/**
	 * onCreate sets iosUserAgent and userAgentDailymotion to tablet or phone strings.
	 * webViewUserAgent is the WebView's own default, read once in setupWebView. applyUserAgent,
	 * handleRequest and shouldOverrideUrlLoading choose among the three by host. Being static,
	 * they are shared by every instance of the activity and outlive any single one.
	 */
	private static String iosUserAgent; 
	private static String userAgentDailymotion;
	private static String webViewUserAgent;
    static LayoutInflater inflater;
	private VideoView videoView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FrameLayout fullscreenContainer;
    private FrameLayout contentContainer;
    /**
     * Set to this in onCreate. requestStoragePermission passes it to ActivityCompat, and the
     * local-server and menu error dialogs use it as their owner when they are posted through
     * runOnUiThread.
     */
    public static MainActivity instance;
	private DiscoveryManager discoveryManager;
	private DevicePicker devicePicker;
	private AsyncServer asyncServer;
    public static boolean isTablet;
	/**
	 * Holds the device chosen in the picker or by selectDevice. It can hold a device that is not
	 * yet connected, so every sender also tests isConnected. onConnectionFailed,
	 * onDeviceDisconnected, the cast error dialog and onDestroy set it back to null.
	 */
	private ConnectableDevice connectedDevice;
    private String moviePlaying;
    private ArrayList<String> recentItems;
	/**
	 * Static so that the static helpers and the "/video" route can read it. onActivityResult sets
	 * it from the picked file, and each request to the local server streams whatever it holds at
	 * that moment.
	 */
	private static Uri localVideoUri;
	private String currentUrl;
	private String parserUrl;
    /**
     * Assigned the activity itself in onCreate, so it serves both as a Context and as a valid
     * owner for every AlertDialog.Builder in this class. getUriSize, getDisplayName and
     * localIpAddress are static and depend on it having been set.
     */
    public static Context appContext;
	private String parsedPageUrl;
	private String pendingUrl;
    public static Tracker analyticsTracker;
	/**
	 * One editor, taken in onCreate and shared by every preference write in the class. Each write
	 * is followed by commit(), so a value is stored before the next read of it.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Incremented each time the cast-loaded dialog is confirmed or cancelled, then saved under
	 * "usesCount" and reloaded in onResume. showPromoDialog picks between the rating prompt and
	 * the upgrade popup from its value.
	 */
	private int usesCount;
	/**
	 * Stays true until the user rates or declines in one of the rating dialogs. onResume writes a
	 * default of true on first run. While it is false, onPrepareOptionsMenu hides the rate menu
	 * item and showPromoDialog skips the rating path.
	 */
	private boolean ratingRemindLater;
	private IInAppBillingService billingService;
	private MoPubView bannerAd;
	private View bannerContainer;
	/**
	 * Set by onBannerLoaded and cleared on failure, or when a purchase hides ads.
	 * updateBannerVisibility shows the banner only while it is true. It is also written to and
	 * read back from the saved instance state.
	 */
	private boolean bannerAdLoaded;
	/**
	 * Created once in setupInterstitial with a tablet or phone ad unit. showInterstitialThenLoad
	 * starts loading it, and onInterstitialLoaded shows it as soon as it arrives.
	 */
	private MoPubInterstitial interstitialAd;
	private boolean interstitialWaiting;
	private boolean interstitialAdLoaded;
	private SharedPreferences prefs;
	private boolean setupDone = false; 
	private boolean resumePending = false;
	/**
	 * httpServer and asyncServer exist together only between startLocalServer and stopLocalServer.
	 * startLocalServer does nothing while either of them is non-null or serverStarted is true.
	 */
	private AsyncHttpServer httpServer;
	boolean adLoaded = false;
	private int loadCounter = 0;
	private View anchorView;
	private HorizontalScrollView scrollView;
	private final int bootMode = 29;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private boolean isSearching = false;
	private WebView webView;
	public boolean marketAvailable = false;
	private FrameLayout webViewPlaceholder;
	private RelativeLayout iframePopup;
	private View.OnClickListener iframeListClickListener;
	private ImageButton deleteUrlImageButton;
	private RelativeLayout addressBarLayout;
	private Button cancelButton;
	private Menu optionsMenu;
	boolean proAppDialogShown = false;
    /**
     * loadUrlFromInput always takes its URL from this field, so callers set the field's text first
     * and then call it. onPageStarted keeps the text in step with the page being loaded.
     */
    public static EditText urlField;
	private final int minWidth  = 5;
	private final int maxWidth  = 9;
	private final int minColumns = 1;
	private final int maxColumns = 1;
	/**
	 * True while a fullscreen custom view is attached. onBackPressed and onPause close that view
	 * first. addMediaUrl forces the cast popup for a video found while it is shown.
	 */
	private boolean customViewShown = false;
	private boolean deviceReady;
	private int sdkVersion;
	/**
	 * Set before opening the store, settings, file picker, intro or another activity, and before
	 * an interstitial shows. onResume clears it right after starting the server. While it is true,
	 * stopLocalServer leaves the local server running through onStop.
	 */
	public boolean openingStore;
	/**
	 * parseHTML replaces this whole list with the frame links of the last parsed page.
	 * iframeListClickListener lists it, and parseHTML's UI step shows the frame button while the
	 * list is non-empty.
	 */
	private ArrayList<String> iframeUrls;
	/**
	 * Every distinct video URL found on the current page, in order of discovery. addMediaUrl adds
	 * or replaces entries, resetBrowser clears the list, and the multiple-videos dialog lists it
	 * under a message row.
	 */
	private ArrayList<String> foundVideoUrls;
	private String finishedPageUrl;
	/**
	 * Set when shouldOverrideUrlLoading hands a tapped link to handleRequestUrl and the link is
	 * accepted. While it is true, handleRequest sniffs no media. resetBrowser clears it again.
	 */
	private boolean bypassFilter;
	private FullscreenChromeClient chromeClient;
	private AdBlockWebViewClient pageClient;
	/**
	 * The URL the movie label currently shows, which a long press copies. addMediaUrl keeps it
	 * equal to movieUrlToPlay, and it is saved with the instance state.
	 */
	private String displayedMovieUrl;
	/**
	 * The video castVideo plays when called without a URL of its own. addMediaUrl sets it on the
	 * UI thread and resetBrowser empties it. The cast-loaded dialog checks it for formats that
	 * need the extended message.
	 */
	private String movieUrlToPlay;
	/**
	 * The page URL that is shown and reported in analytics. loadUrlFromInput sets it before a
	 * load, shouldOverrideUrlLoading sets it for http links, and onPageFinished sets it when a
	 * page is done. It is kept across instance state saves.
	 */
	private String currentPageUrl;
	private String pageTitle;
	private String homepageUrl;
	/**
	 * Written in onPageStarted and saved under "homepageUrlLastVisited". onPageStarted compares
	 * the next URL with this URL's host to decide when the ad blocker comes back on.
	 */
	private String lastVisitedUrl;
	private boolean homepageSaveOnExitEnabled;
	private boolean desktopMode;
	private boolean desktopModeDialogShown;
	/**
	 * adBlockerEnabled is the user's setting, which is always on below Honeycomb.
	 * adBlockerDisabled is a per-host override set from the blocked-link snackbar. Requests are
	 * blocked only while the first is true and the second is false.
	 */
	private boolean adBlockerEnabled;
	private boolean adBlockerDisabled;
	/**
	 * Read in onResume, with a default of true. While it is set, selectDevice connects to the
	 * first compatible device by itself, both on resume and whenever discovery adds a device.
	 */
	private boolean autoconnectEnabled;
	/**
	 * loadPurchases fills premiumUser and the nine flags below it from the "iabPurchased"
	 * preference keys. Most ad and nag checks in this class test premiumUser, adBlockerInstalled,
	 * bannerVisible, flashBlocked, hasParentalControl and adsHidden as a group: any one of them
	 * being set suppresses ads and upsell prompts.
	 */
	boolean premiumUser;
	boolean isLocalVideo;
	boolean adBlockerInstalled;
	boolean flagL;
	boolean homepageLoaded;
	boolean bookmarksPurchased;
	boolean bannerVisible;
	boolean flashBlocked;
	boolean hasParentalControl;
	boolean adsHidden;
	public boolean errorDialogShown;
	/**
	 * Created on the UI thread together with the activity, so runnables that parseHTML's worker
	 * thread posts to it run on the UI thread.
	 */
	protected Handler uiHandler = new Handler();
	/**
	 * True between onPageStarted and onPageFinished. While it is true, parseHTML ignores pages,
	 * and onPrepareOptionsMenu shows the stop item instead of refresh. It is kept across instance
	 * state saves.
	 */
	boolean pageLoading = false;
	int historyPosition = 0;
	int adCount = 0;
	boolean isLoading = false;
	String lastMovieUrl = "";
	/**
	 * Once shown, adSnackbarShown stops both the tracking snackbar and the counting of blocked
	 * URLs, until a navigation clears it. snackbarShowing is true only while some snackbar is on
	 * screen.
	 */
	boolean adSnackbarShown = false;
	boolean snackbarShowing = false;
	/**
	 * A static client shared by every sniffing thread in handleRequest. onCreate builds it to
	 * follow redirects, so response.request().url() gives the final address after them.
	 */
	public static OkHttpClient httpClient;
	/**
	 * blockedAdCount grows by one for each URL added to blockedUrls. Navigation and casting clear
	 * both, and the tracking snackbar appears when the count reaches 30.
	 */
	public ArrayList<String> blockedUrls = new ArrayList<String>();
	int blockedAdCount = 0;
	boolean adWarningShown = false;
	/**
	 * Set when an intent supplied the URL. At the start of history, onBackPressed then leaves back
	 * to the system instead of showing the quit dialog.
	 */
	boolean historyLocked = false;
	/**
	 * True from castVideo until resetBrowser. While it is true, onStop starts the wake-lock
	 * service and keeps the local server running, and onResume stops that service again.
	 */
	private boolean castActive = false;
	private boolean castStarted = false;
	RelativeLayout remoteGridViewWrapper;
	GridView remoteGridView;
	/**
	 * Receives the billing binder for the bind made in onCreate. onDestroy unbinds only while
	 * billingService is non-null.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

        //Interface for receiving information about a service connection.
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			// billingService stays null until the billing service binds and becomes null again on
			// disconnect, so every use must check for null.
			billingService = IInAppBillingService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName comp) {
			billingService = null;
		}
	};
	/**
	 * Opens the device picker for the cast icon, but only when Wi-Fi is connected; without Wi-Fi
	 * the menu is only invalidated. Returning true consumes the click.
	 */
	private MenuItem.OnMenuItemClickListener castMenuListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			if (!AppStatus.getInstance(appContext).checkWifiConnection(appContext, true)) {
				supportInvalidateOptionsMenu();
			} else {
				devicePicker.getPickerDialog(getResources().getString(R.string.cast_select_device), deviceClickListener).show();
			}
			return true;
		}
	};
	/**
	 * Shown for the connected cast icon. Its disconnect button sends Home to the saved address
	 * before disconnecting, then restores the cast handlers on both labels.
	 */
	private MenuItem.OnMenuItemClickListener castConnectedClickListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getResources().getString(R.string.cast_lgconnect_connection_established_title)
						+ (connectedDevice != null && connectedDevice.getFriendlyName() != null
						? ": " + connectedDevice.getFriendlyName() : ""));
				builder.setMessage(getResources().getString(R.string.cast_lgconnect_connection_established_msg))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.cast_lgconnect_connection_established_disconnect_btn),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The disconnect steps run only with Wi-Fi. Without it, the button closes
						// the dialog and leaves the device connected.
						if (AppStatus.getInstance(appContext).checkWifiConnection(appContext, true)) {
							prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							String rokuIp = prefs.getString("rokuIp", "");
							if (rokuIp != null && rokuIp.length() > 0) {
								final RequestQueue queue = Volley.newRequestQueue(appContext, null);
								// The target is port 8060 of the last stored device address, not
								// connectedDevice, which may already be null. The queue's threads
								// are stopped once the answer is in.
								String url = "http://" + rokuIp + ":8060/keypress/Home";
								queue.add(new StringRequest(com.mopub.volley.Request.Method.POST, url, new Response.Listener<String>() {
									public void onResponse(String response) {
										queue.stop();
									}
								}, new Response.ErrorListener() {
									public void onErrorResponse(VolleyError error) {
										queue.stop();
									}
								}));
							}
							if (connectedDevice != null) {
								connectedDevice.disconnect();
							}
							// With the device gone, the cast bar is hidden and both labels get
							// their click handlers back. castVideo removes those handlers while a
							// launch is in progress.
							bottomBar.setVisibility(View.GONE);
							movieLinkLabel.setOnClickListener(castClickListener);
							multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			catch (WindowManager.BadTokenException x) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
			return true;
		}
	};
	/**
	 * Stores the picked device first and connects only if it is not already connected. A device
	 * that is already connected is simply adopted as the current one.
	 */
	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			connectedDevice = (ConnectableDevice) adapter.getItemAtPosition(position);
			if (connectedDevice == null || !connectedDevice.isConnected()) {
				connectDevice();
			}
		}
	};
	/**
	 * Keeps the connection state, the menu and the saved "rokuIp" in step with the device. Failure
	 * and disconnect both clear the address, so sendKeypress stops targeting it.
	 */
	private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
		public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
		}

		// On failure, the listener is detached before disconnect and the reference is dropped, so
		// a later pick through the picker starts with a device that has no old listener.
		public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
			if (connectedDevice != null) {
				connectedDevice.removeListener(deviceListener);
				connectedDevice.disconnect();
				connectedDevice = null;
			}
			supportInvalidateOptionsMenu();
			bottomBar.setVisibility(View.GONE);
			movieLinkLabel.setOnClickListener(castClickListener);
			multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);
			// An empty "rokuIp" makes sendKeypress, RokuImageTask and the disconnect button skip
			// their HTTP requests.
			prefsEditor.putString("rokuIp", "");
			prefsEditor.commit();
		}

		public void onDeviceDisconnected(ConnectableDevice device) {
			// Only the device in use is forgotten. A disconnect reported for any other device
			// still refreshes the menu and clears the saved address.
			if (device == connectedDevice) {
				connectedDevice = null;
			}
			supportInvalidateOptionsMenu();
			bottomBar.setVisibility(View.GONE);
			movieLinkLabel.setOnClickListener(castClickListener);
			multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);
			prefsEditor.putString("rokuIp", "");
			prefsEditor.commit();
		}

		public void onDeviceReady(ConnectableDevice device) {
			supportInvalidateOptionsMenu();
			// The device's IP is saved as "rokuIp". sendKeypress, RokuImageTask and the disconnect
			// button read it back from preferences rather than from the device object.
			prefsEditor.putString("rokuIp", device != null ? device.getIpAddress() : "");
			prefsEditor.commit();
			// RokuImageTask checks the device's active app and may display the poster image. new
			// String[0] is passed because the task takes no parameters.
			new RokuImageTask().execute(new String[0]);
		}

		public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
		}
	};
	private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
		// A newly found device may be auto-connected by selectDevice, which only refreshes the
		// menu when autoconnect is off.
		public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
			supportInvalidateOptionsMenu();
			selectDevice();
		}

		public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
		}

		public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
		}

		// A discovery failure is shown only through the menu, which recomputes the cast icon.
		public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
			supportInvalidateOptionsMenu();
		}
	};
	/**
	 * Runs after playMedia. On success, the follow-up waits 2000 ms for users without any ad-free
	 * flag and 5000 ms otherwise, then runs showInterstitialThenLoad on the UI thread.
	 */
	private MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {
		public void onSuccess(MediaPlayer.MediaLaunchObject object) {
			int delay = (!premiumUser && !adBlockerInstalled && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden) ? 2000 : 5000;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showInterstitialThenLoad();
						}
					});
				}
			}, delay);
		}

		// On error, the cast bar and label handlers are reset on the UI thread. One error dialog
		// then offers to disconnect or to exit.
		public void onError(ServiceCommandError error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bottomBar.setVisibility(View.GONE);
					movieLinkLabel.setOnClickListener(castClickListener);
					multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);
					// errorDialogShown is a guard so that only one error dialog is open at a
					// time. The Disconnect button clears it again, and Exit leaves the app.
					if (!errorDialogShown) {
						errorDialogShown = true;
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
							builder.setTitle(getResources().getString(R.string.cast_lgconnect_connection_error_title));
							builder.setMessage(getResources().getString(R.string.cast_lgconnect_connection_error_msg))
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.cast_lgconnect_connection_error_disconnect_btn),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									if (connectedDevice != null) {
										connectedDevice.removeListener(deviceListener);
										connectedDevice.disconnect();
										connectedDevice = null;
									}
									supportInvalidateOptionsMenu();
									errorDialogShown = false;
								}
							})
							.setNegativeButton(getResources().getString(R.string.cast_lgconnect_connection_error_exit_btn),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Exit stops discovery, destroys the manager and finishes the
									// activity.
									exitApp();
								}
							});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
						catch (WindowManager.BadTokenException x) {
							Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
						}
					}
				}
			});
		}
	};
    private View.OnClickListener remoteToggleListener;
	private View.OnClickListener castClickListener;
	private View.OnLongClickListener copyMovieUrlLongClickListener;
	private View.OnClickListener multipleVideosClickListener;
	/**
	 * movieLinkLabel shows the found video and casts it on tap. multipleMovieLinkLabel appears
	 * when more than one URL was found. castVideo detaches both click handlers during a launch,
	 * and the device callbacks restore them.
	 */
	private TextView movieLinkLabel;
	private TextView multipleMovieLinkLabel;
	/**
	 * The bar shown while a cast is being launched. castVideo shows it. The launch callbacks,
	 * resetBrowser and the disconnect paths hide it.
	 */
	private LinearLayout bottomBar;
	private ProgressBar castProgress;
	private ImageButton remoteToggleButton;
	/**
	 * Guards the fullscreen cast popup in addMediaUrl, so a second video found during fullscreen
	 * opens no second popup. Every button and the cancel path of that popup clear it.
	 */
	private boolean isCastDialogShowing = false; 
	/**
	 * posterUrl, posterWidth and posterHeight form the ImageInfo sent with each cast.
	 * RokuImageTask displays the same image on the device.
	 */
	private String posterUrl = "http://cdn.example/splash-roku3.png";
	private int posterWidth = 951;
	private int posterHeight = 534;
   /**
    * Tells showCastLoadedDialog whether the last launch was a local file. castVideo sets it inside
    * the delayed launch, and exitApp clears it.
    */
   boolean lastCastWasLocal = false;
   private boolean wakeLockServiceStarted = false;
   /**
    * Zero until the first listen, which then takes a free port. startLocalServer passes the stored
    * value on later starts, and buildStreamUrl embeds it in local video URLs.
    */
   private int serverPort = 0;
   private boolean isResumed;
   private boolean isFullscreen;
   boolean homepagePurchased;

    private boolean featureFlag;
    private boolean backPressedOnce = false;
    public boolean active;
	private boolean flagR = false;
    private String parsedPageHtml;
    int pageCount;
    int loadAttempts;

    boolean reloadPending;


    private boolean sessionFlag;


	/**
	 * The request code for the storage permission dialog, matched in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 29;

	private boolean localServerReady;

	private boolean analyticsEnabled;	
	private boolean serverStarted;
    boolean adFreePurchased;
    private boolean allowHomeKey;
    boolean loadFirstTime;
    int state;
    private static String defaultUserAgent = null;
    public static Context context;

    // URLs already counted as blocked by the AdBlocker filter
    public ArrayList<String> java;

    private boolean densityZoomOverrideForKindle;

    boolean pendingReload = false;

	private boolean stateFlag;

	boolean optionFlag;

	private boolean initDone = false;

	boolean activeFlag = false;
    boolean doLoadFastHomePage;
    private boolean pendingFlag;

    /**
     * Shows the notice for installed ultimate version, or opens the in-app store.
     */
	private void showUltimateDialog() {
		// With the ultimate license, the store is not offered; the dialog points to settings
		// instead. Without it, the in-app store opens directly.
		if (LicenseChecker.isUltimateUnlocked(this.getApplicationContext())) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getResources().getString(R.string.browser_ultimate_installed_title))
				.setMessage(getResources().getString(R.string.browser_ultimate_installed_msg))
				.setCancelable(true)
				.setNegativeButton(getResources().getString(R.string.browser_open_settings),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// openingStore keeps the local server alive while SettingsActivity is in
						// front. Settings also receives the current default homepage URL.
						openingStore = true;
						Intent intent = new Intent(appContext, SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("defaultHomepageUrl", buildHomepageUrl());
                        startActivity(intent);
					}
				})
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
                    	
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			catch (WindowManager.BadTokenException x) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)"); 
			}
		} else {
			openingStore = true;
			Intent intent = new Intent(this, IABStoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);	
		}
	}

    /**
     * Toolbar init.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        
        // setSupportActionBar can throw, for example when the theme already supplies an action
        // bar. Any such failure is turned into a dialog instead of ending the activity.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setSubtitle("");
            getSupportActionBar().setWindowTitle("");
		}
	    catch (Throwable error){
	    	try {
	    		AlertDialog alertDialog = new AlertDialog.Builder(appContext).create();
	    		alertDialog.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
	    		alertDialog.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
	    		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    			}
	    		});
	    		alertDialog.show();
	    	}
	    	catch (WindowManager.BadTokenException x) {
	    		Log.e("MainActivity", "Fail to display Dialog (BadTokenException)"); 
	    	}
	    }
	}   

    /**
     * Navigates one step back in the web history.
     */
	private void goBack() {
		// Runs only when there is an earlier entry, that is, the current index is above 0. The
		// user agent is switched to the one that entry's URL needs before goBack, and the per-page
		// counters are reset as for a new page load.
		if (webView != null && webView.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
			resetBrowser();
			movieLinkLabel.setOnClickListener(castClickListener);
			WebBackForwardList webViewList = webView.copyBackForwardList();
			// The earlier entry's URL chooses the agent. For example, returning to a URL
			// containing "vevo.com" selects iosUserAgent unless desktop mode is on.
			if (webViewList.getItemAtIndex(webViewList.getCurrentIndex() - 1) != null) {
                applyUserAgent(webViewList.getItemAtIndex(webViewList.getCurrentIndex() - 1).getUrl());
            }
			adCount = 0;
			historyPosition = 0;
			adSnackbarShown = false;
			snackbarShowing = false;
			blockedAdCount = 0;
			if (blockedUrls != null) {
                blockedUrls.clear();
            }
			lastMovieUrl = "";
			isLoading = true;
			adWarningShown = false;
            adBlockerDisabled = false;
			webView.goBack();
		}
	}
	
	/**
	 * Mirrors goBack for the next entry, with the same resets except lastMovieUrl, which is left
	 * as it is.
	 */
	private void goForward() {
		if (webView != null && webView .canGoForward()) {
			resetBrowser();
			movieLinkLabel.setOnClickListener(castClickListener);
			WebBackForwardList webViewList = webView.copyBackForwardList();
			if (webViewList.getItemAtIndex(webViewList.getCurrentIndex() + 1) != null) {
                applyUserAgent(webViewList.getItemAtIndex(webViewList.getCurrentIndex() + 1).getUrl());
            }
			adCount = 0;
			historyPosition = 0;
			adSnackbarShown = false;
			snackbarShowing = false;
			blockedAdCount = 0;
			if (blockedUrls != null) {
                blockedUrls.clear();
            }
			isLoading = true;
			adWarningShown = false;
            adBlockerDisabled = false;
			webView.goForward();
		}
	}

    /**
     * Shows a dialog when no Roku device was found.
     */
	private void showNoRokuDialog() {
		// Shown only with Wi-Fi. The FAQ button loads the FAQ page, with version and country
		// parameters, by way of urlField.
		if (AppStatus.getInstance(appContext).checkWifiConnection(appContext, true)) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getResources().getString(R.string.cast_no_roku_found_title))
				.setMessage(getResources().getString(R.string.cast_no_roku_found_msg))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Every way of closing this dialog (OK, FAQ, Exit, cancel) clears
						// errorDialogShown.
						errorDialogShown = false;
					}
				}).setNegativeButton(getResources().getString(R.string.browser_flash_video_found_faq_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								errorDialogShown = false;
								// "&v=" plus the version string and "&r=" plus the country code
								// are appended to the FAQ address, and loadUrlFromInput then reads
								// it from the field.
								urlField.setText(getResources().getString(R.string.browser_cast_faq) + "&v=" +
										AppStatus.getInstance(appContext).getVersionString() + "&r=" + AppStatus.getInstance(appContext).getCountryCode());
								loadUrlFromInput(false, false, false);
							}
				}).setNeutralButton(getResources().getString(R.string.cast_no_roku_found_exit_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								errorDialogShown = false;
								exitApp();
							}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
						errorDialogShown = false;
                    }
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		    catch (WindowManager.BadTokenException x) {
		    	Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");  
		    }
		}
	}

    /**
     * Interstitial Ads - next step.
     */
	private void showInterstitialThenLoad() {
		// Called through launchListener after a successful launch. The cast bar is hidden and
		// moviePlaying records the launched URL before any ad or dialog appears, since the
		// dialog's handlers report that value.
		bottomBar.setVisibility(View.GONE);
		movieLinkLabel.setOnClickListener(castClickListener);
		multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);
		moviePlaying = movieUrlToPlay;
        // Any ad-free flag skips the interstitial. Otherwise the interstitial starts loading, and
        // the dialog follows after 5000 ms whether or not the ad arrived. onInterstitialLoaded
        // shows the ad on its own once it is ready.
        if (premiumUser || adBlockerInstalled || bannerVisible || flashBlocked || hasParentalControl || adsHidden) {
            showCastLoadedDialog();
        }
        else {
            if (interstitialAd != null) {
                interstitialAd.load();
                new Handler().postDelayed(new Runnable(){
                public void run() { runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCastLoadedDialog();
                    }
                });
            }
        }, 5000);
			} else {
                showCastLoadedDialog();
            }
        }
    }


   private void showCastLoadedDialog() {
      // Snapshot lastCastWasLocal once, because the delayed launch in castVideo rewrites it; every
      // button and cancel handler below must act on the mode the dialog was opened for.
      final boolean localPlayback = lastCastWasLocal;
      try {
         AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
         builder.setTitle(getResources().getString(R.string.cast_video_loaded_popup_title));
         if (localPlayback) {
            builder.setMessage(getResources().getString(R.string.cast_local_videos_video_loaded_popup_msg));
         } else {
            builder.setMessage(getResources().getString(R.string.cast_video_loaded_popup_msg));
         }

         builder.setCancelable(true)
                 .setPositiveButton(getResources().getString(R.string.cast_video_loaded_popup_yes),
                         new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               // Only remote casts send an analytics event from this dialog; a
                               // local playback sends none.
                               if (!localPlayback && analyticsTracker != null) {
                                  analyticsTracker.send(new HitBuilders.EventBuilder()
                                          .setCategory("cast_load")
                                          .setAction(currentPageUrl)
                                          .setLabel(moviePlaying)
                                          .build());
                               }

                               // The use is counted and committed before showPromoDialog reads
                               // usesCount to pick its popup.
                               usesCount++;
                               prefsEditor.putInt("usesCount", usesCount);
                               prefsEditor.commit();

                               showPromoDialog();
                            }
                         }
                 );
         if (!localPlayback &&
                 movieUrlToPlay.toLowerCase(Locale.getDefault()).matches("^.*(\\.flv|\\.flv|\\.vob|\\.svi|\\.m2ts|\\.mts|\\.divx|\\.s4ud|\\.mpeg|\\.wmv)(\\?.*|$)")) {
            // setMessage replaces the message set above, so the result is the standard remote
            // message plus the extra paragraph.
            builder.setMessage(getResources().getString(R.string.cast_video_loaded_popup_msg) + "\n\n" +
                    getResources().getString(R.string.cast_video_loaded_popup_msg_extended));
         }
         // The "no" button retries the cast. A local retry asks buildStreamUrl for a fresh URL
         // with a new timestamp. A remote retry passes null, so castVideo uses movieUrlToPlay.
         // loadSubtitle true makes the media description "y".
         builder.setNegativeButton(getResources().getString(R.string.cast_video_loaded_popup_no),
                 new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                             if (localPlayback) {
                                castVideo(true, buildStreamUrl(), true);
                             } else {
                                castVideo(true, null, false);
                             }
                          }
                       });
                    }
                 }
         );
         // The feedback button records a failure event for remote casts only, then thanks the
         // user. It does not count a use.
         builder.setNeutralButton(getResources().getString(R.string.cast_video_loading_failed_feedback),
                 new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       if (!localPlayback && analyticsTracker != null) {
                          analyticsTracker.send(new HitBuilders.EventBuilder()
                                  .setCategory("cast_failed")
                                  .setAction(currentPageUrl)
                                  .setLabel(moviePlaying)
                                  .build());
                       }

                       showLoadingFailedDialog();
                    }
                 }
         );
         // Cancelling counts as a use just like the positive button, so usesCount grows either way
         // and the promo dialog still follows.
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               if (!localPlayback && analyticsTracker != null) {
                  analyticsTracker.send(new HitBuilders.EventBuilder()
                          .setCategory("cast_backbutton")
                          .setAction(currentPageUrl)
                          .setLabel(moviePlaying)
                          .build());
               }

               usesCount++;
               prefsEditor.putInt("usesCount", usesCount);
               prefsEditor.commit();

               showPromoDialog();
            }
         });
         AlertDialog alert = builder.create();
         alert.show();
      } catch (WindowManager.BadTokenException e) {
         Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
      }
   }

   private void startCastService() {
      // wakeLockServiceStarted keeps the wake-lock service from starting twice, and stop runs only
      // after a start.
      if (!wakeLockServiceStarted) {
         Intent wakeIntent = new Intent(appContext.getApplicationContext(), WakeLockService.class);
         wakeIntent.setPackage(appContext.getApplicationContext().getPackageName());
         appContext.getApplicationContext().startService(wakeIntent);
         wakeLockServiceStarted = true;
      }
   }

   private void stopCastService() {
      if (wakeLockServiceStarted) {
         appContext.getApplicationContext().stopService(new Intent(appContext.getApplicationContext(), WakeLockService.class));
         wakeLockServiceStarted = false;
      }
   }

   /**
    * With autoconnect on and no device chosen, the first value of getCompatibleDevices, in that
    * map's iteration order, is taken and connected. With autoconnect off, the method only
    * refreshes the menu.
    */
   private void selectDevice() {
      if (autoconnectEnabled) {
         if (connectedDevice == null && discoveryManager != null && discoveryManager.getCompatibleDevices() != null && discoveryManager.getCompatibleDevices().size() > 0 &&
                 discoveryManager.getCompatibleDevices().values().iterator().hasNext()) {
            connectedDevice = discoveryManager.getCompatibleDevices().values().iterator().next();
            if (connectedDevice != null && !connectedDevice.isConnected()) {
               connectDevice();
            }
         }
      } else {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * connectedDevice must be non-null here. The listener is added before connect(), so the ready
    * or failure callbacks of this connection reach deviceListener.
    */
   private void connectDevice() {
      connectedDevice.addListener(deviceListener);
      connectedDevice.connect();
   }

   private void startDiscovery() {
      // init must come before getInstance. The filter keeps only devices that report the
      // "MediaPlayer.Play.Video" capability, and RokuService is registered with SSDP discovery.
      DiscoveryManager.init(getApplicationContext());
      CapabilityFilter filter = new CapabilityFilter("MediaPlayer.Play.Video");
      discoveryManager = DiscoveryManager.getInstance();
      discoveryManager.setCapabilityFilters(filter);
      discoveryManager.addListener(discoveryListener);
      discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);

      // The picker is built with the activity as its context. The cast menu and the not-connected
      // dialogs reuse it.
      devicePicker = new DevicePicker(this);
      discoveryManager.start();
   }

   /**
    * Stops discovery and destroys the DiscoveryManager singleton before finishing, so a later
    * startDiscovery begins with a fresh one.
    */
   private void exitApp() {
      lastCastWasLocal = false;
      if (discoveryManager != null) {
         discoveryManager.stop();
         DiscoveryManager.destroy();
         discoveryManager = null;
      }
      devicePicker = null;

      finish();
   }

   /**
    * The intro runs only from Honeycomb on, with request code 2. onActivityResult sets
    * "showIntroDone" only on RESULT_OK; otherwise the intro is shown again on the next resume.
    */
   private void showIntro() {
      if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
         openingStore = true;

         Intent intent = new Intent(this, IntroActivity.class);
         startActivityForResult(intent, 2);
      }
   }

   private String buildStreamUrl() {
      Date date = new Date();
      long timestamp = date.getTime();
      String datetime = Long.toString(timestamp);
      return "http://" + localIpAddress() + ":" + serverPort + "/video?" + datetime;
   }

   /**
    * Returns OpenableColumns.SIZE from the first row, or -1 when there is no row or the size is
    * null. The cursor is closed in finally on every path.
    */
   public static long getUriSize(Uri uri) {
      Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null, null);
      int sizeIndex = -1;
      long size = -1;
      try {
         if (cursor != null && cursor.moveToFirst()) {
            sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (!cursor.isNull(sizeIndex)) {
               size = cursor.getLong(sizeIndex);
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return size;
   }

   /**
    * Works only once urlField exists. VIEW and WEB_SEARCH use the data string, and SEND falls back
    * to EXTRA_TEXT. Either source sets historyLocked.
    */
   private void handleIntent(Intent intent) {
      if (urlField != null) {
         if (intent != null &&
              (intent.getAction() == Intent.ACTION_WEB_SEARCH
                 ||
              intent.getAction() == Intent.ACTION_VIEW
                 ||
              intent.getAction() == Intent.ACTION_SEND
            )) {
            if (intent.getDataString() != null) {
               urlField.setText(intent.getDataString());
               historyLocked = true;
            } else if (intent.getAction() == Intent.ACTION_SEND) {
               Bundle extras = intent.getExtras();
               if (extras != null) {
                  // A missing extra becomes an empty string and is ignored. Any other extra value
                  // is turned into text by string concatenation.
                  String text = extras.get(Intent.EXTRA_TEXT) == null ? "" : "" + extras.get(Intent.EXTRA_TEXT);
                  if (!TextUtils.isEmpty(text)) {
                     urlField.setText(text);
                     historyLocked = true;
                  }
               }
            }
              if (webView != null) {
                 webView.stopLoading();
                 loadUrlFromInput(false, false, true);
              }
         }
      }
   }

   /**
    * Uses the support AlertDialog with this activity as owner. The cancel button has no listener
    * and only dismisses.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener) {
      try {
         android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                 .setMessage(message)
                 .setPositiveButton(getResources().getString(R.string.ok), listener)
                 .setNegativeButton(getResources().getString(R.string.cancel), null)
                 .create();
         alertDialog.show();
      } catch (WindowManager.BadTokenException e) {
         Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
      }
   }

   /**
    * Checks run in order: Wi-Fi, then the no-device dialog when discovery found nothing, then the
    * cast itself when a device is connected, and otherwise a not-connected dialog that offers the
    * picker. A given movieUrl overrides movieUrlToPlay, and localPlayback marks a URL served by
    * the local server.
    */
   private void castVideo(final boolean loadSubtitle, final String movieUrl, final boolean localPlayback) {
      if (!AppStatus.getInstance(appContext).checkWifiConnection(appContext, true)) {
         return;
      }

      // A null discoveryManager skips this dialog and goes on to the connection checks below.
      if (discoveryManager != null && discoveryManager.getCompatibleDevices().size() == 0) {
         try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(getResources().getString(R.string.cast_no_roku_found_title));
            builder.setMessage(getResources().getString(R.string.cast_no_roku_found_msg))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                    })
                    .setNegativeButton(getResources().getString(R.string.cast_lgconnect_connection_error_exit_btn), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                          exitApp();
                       }
                    });
            AlertDialog alert = builder.create();
            alert.show();
         } catch (WindowManager.BadTokenException e) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
         }
      } else if (connectedDevice != null &&
              (connectedDevice == null || connectedDevice.isConnected())) {
         // When neither the page nor the caller has a video, the user gets the no-link dialog with
         // a report option instead of a cast.
         if (TextUtils.isEmpty(movieUrlToPlay) && TextUtils.isEmpty(movieUrl)) {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  try {
                     AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                     builder.setTitle(getResources().getString(R.string.cast_not_movielink_title))
                             .setMessage(getResources().getString(R.string.cast_not_movielink_msg))
                             .setCancelable(true)
                             .setNegativeButton(getResources().getString(R.string.cast_not_movielink_report_website), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                   if (analyticsTracker != null) {
                                      analyticsTracker.send(new HitBuilders.EventBuilder()
                                              .setCategory("cast_videolink_not_found")
                                              .setAction((TextUtils.isEmpty(currentPageUrl) ? "no url" : currentPageUrl))
                                              .build());
                                   }

                                   showReportWebsiteDialog();
                                }
                             })
                             .setPositiveButton(getResources().getString(R.string.ok), null);
                     AlertDialog alert = builder.create();
                     alert.show();
                  } catch (WindowManager.BadTokenException e) {
                     Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                  }
               }
            });
         } else {
            // A remote URL passed in also becomes the page's current video, so later dialogs and
            // analytics report it. A local stream URL is never stored there.
            if (!TextUtils.isEmpty(movieUrl) && !localPlayback) {
               movieUrlToPlay = movieUrl;
               moviePlaying = movieUrl;
            }
            ImageInfo imageInfo = new ImageInfo(posterUrl,
                    ImageInfo.ImageType.Video_Poster,
                    posterWidth, posterHeight);
            final MediaInfo mediaInfo;
            if (localPlayback) {
               // The local title is the file's display name from the content provider, or the
               // default local-video title.
               mediaInfo = new MediaInfo.Builder(movieUrl, "video/*")
                       .setTitle("" + getDisplayName(localVideoUri))
                       .setDescription((loadSubtitle ? "y" : ""))
                       .setIcon(imageInfo)
                       .setSubtitleInfo(null).build();
            } else if (movieUrlToPlay.contains(".ism/Manifest")) {
               mediaInfo = new MediaInfo.Builder(movieUrlToPlay, "video/ism")
                       .setTitle(movieUrlToPlay)
                       .setDescription((loadSubtitle ? "y" : ""))
                       .setIcon(imageInfo)
                       .setSubtitleInfo(null).build();
            } else if (movieUrlToPlay.contains(".mp4") && !movieUrlToPlay.contains("m3u8")) {
               mediaInfo = new MediaInfo.Builder(movieUrlToPlay, "video/mp4")
                       .setTitle(movieUrlToPlay)
                       .setDescription((loadSubtitle ? "y" : ""))
                       .setIcon(imageInfo)
                       .setSubtitleInfo(null).build();
            } else if (movieUrlToPlay.contains("m3u8")) {
               mediaInfo = new MediaInfo.Builder(movieUrlToPlay, "video/hls")
                       .setTitle(movieUrlToPlay)
                       .setDescription((loadSubtitle ? "y" : ""))
                       .setIcon(imageInfo)
                       .setSubtitleInfo(null).build();
            } else {
               mediaInfo = new MediaInfo.Builder(movieUrlToPlay, "video/mp4")
                       .setTitle(movieUrlToPlay)
                       .setDescription((loadSubtitle ? "y" : ""))
                       .setIcon(imageInfo)
                       .setSubtitleInfo(null).build();
            }

            // Only a connected device with a MediaPlayer capability gets the launch. Otherwise the
            // bar and the label handlers are reset and nothing is sent.
            if (connectedDevice != null && connectedDevice.getMediaPlayer() != null) {
               if (webView != null) {
                  // The page is stopped, its per-page counters are reset and castActive is set
                  // before the reload, so a later onStop knows a cast is running.
                  webView.stopLoading();

                  adCount = 0;
                  historyPosition = 0;
                  adSnackbarShown = false;
                  snackbarShowing = false;
                  blockedAdCount = 0;
                  if (blockedUrls != null) {
                     blockedUrls.clear();
                  }
                  lastMovieUrl = "";
                  isLoading = true;
                  adWarningShown = false;
                  castActive = true;

                  webView.reload();

                  // Any fullscreen video in the page is closed before the device takes over.
                  if (chromeClient != null) {
                     chromeClient.exitFullscreen();
                  }
               }

               // Home is sent with important set to false, which bypasses the purchase check in
               // sendKeypress. Every user's device is therefore sent the Home key before the
               // launch.
               sendKeypress("Home", false);

               // playMedia runs 1000 ms after the Home key, on the UI thread. It checks the device
               // again, because the device can disconnect within that second.
               new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           if (connectedDevice != null && connectedDevice.getMediaPlayer() != null) {
                              connectedDevice.getMediaPlayer()
                                      .playMedia(mediaInfo, false, launchListener);
                           }

                           // lastCastWasLocal is set only after the launch attempt. showCastLoadedDialog
                           // reads this value to choose between local and remote handling.
                           if (localPlayback) {
                              lastCastWasLocal = true;
                           } else {
                              lastCastWasLocal = false;
                           }
                        }
                     });
                  }
               }, 1000);

               // Both labels lose their click handlers while the launch is pending. The launch
               // callbacks and showInterstitialThenLoad restore them.
               bottomBar.setVisibility(LinearLayout.VISIBLE);
               movieLinkLabel.setOnClickListener(null);
               multipleMovieLinkLabel.setOnClickListener(null);
            } else {
               bottomBar.setVisibility(LinearLayout.GONE);
               movieLinkLabel.setOnClickListener(castClickListener);
               multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);
            }
         }
      } else {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               try {
                  AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                  builder.setTitle(getResources().getString(R.string.cast_not_connected_title))
                          .setMessage(getResources().getString(R.string.cast_not_connected_msg))
                          .setCancelable(true)
                          .setPositiveButton(getResources().getString(R.string.ok), null);
                  // The connect button is offered when no device is chosen, or when one is chosen
                  // but not connected and the picker exists. The same test is repeated on click.
                  if (connectedDevice == null ||
                          (connectedDevice != null && !connectedDevice.isConnected() && devicePicker != null && deviceClickListener != null)) {
                     builder.setNegativeButton(getResources().getString(R.string.cast_connect_now_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           if (connectedDevice == null ||
                                   (connectedDevice != null && !connectedDevice.isConnected() && devicePicker != null && deviceClickListener != null)) {
                              devicePicker.getPickerDialog(getResources().getString(R.string.cast_select_device), deviceClickListener).show();
                           }
                        }
                     });
                  }
                  AlertDialog alert = builder.create();
                  alert.show();
               } catch (WindowManager.BadTokenException e) {
                  Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
               }
            }
         });
      }
   }

   /**
    * Returns true below Marshmallow, where permissions are granted at install. Otherwise a missing
    * permission is appended to the caller's list and false is returned.
    */
   private boolean checkPermission(final List<String> permissions, String permission) {
      boolean permGranted = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permGranted = false;
            permissions.add(permission);
         }
      }

      return permGranted;
   }

   /**
    * Request code 1 is handled in onActivityResult. openingStore keeps the local server running
    * while the picker covers the activity.
    */
   private void openFilePicker() {
      openingStore = true;
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      startActivityForResult(intent, 1);
   }

   /**
    * Refreshes every purchase flag from the "iabPurchased" keys. An ultimate license forces
    * premiumUser to true regardless of the stored value. Called in onCreate and on each resume.
    */
   private void loadPurchases() {
      premiumUser = prefs.getBoolean("iabPurchasedPremium", false);
      if (LicenseChecker.isUltimateUnlocked(getApplicationContext())) {
         premiumUser = true;
      }

      // isLocalVideo holds the "iabPurchasedRemote" value. sendKeypress lets important keys
      // through when this flag or premiumUser is set.
      isLocalVideo = prefs.getBoolean("iabPurchasedRemote", false);

      adBlockerInstalled = prefs.getBoolean("iabPurchasedAdBlocker", false);

      flagL = prefs.getBoolean("iabPurchasedHomepage", false);

      homepageLoaded = prefs.getBoolean("iabPurchasedUseragent", false);

      bookmarksPurchased = prefs.getBoolean("iabPurchasedBookmarks", false);
      bannerVisible = prefs.getBoolean("iabPurchasedRemoveAdsBronze", false);
      flashBlocked = prefs.getBoolean("iabPurchasedRemoveAdsSilver", false);
      hasParentalControl = prefs.getBoolean("iabPurchasedRemoveAdsGold", false);
      adsHidden = prefs.getBoolean("iabPurchasedRemoveAdsPlatin", false);
   }

   /**
    * Falls back to the localized local-video title when the provider returns no row. The cursor is
    * closed in finally.
    */
   public static String getDisplayName(Uri uri) {
      Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null, null);
      String name = appContext.getResources().getString(R.string.cast_local_videos_title);

      try {
         if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return name;
   }

   private void applyUserAgent(String url) {
      if (webView != null) {
         // Plugins are switched off for these two hosts. resetBrowser turns them back on before
         // the next navigation.
         if (url.contains("3sat.de") || url.contains("daserste.de")) {
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
         }

         if (desktopMode) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
         } else {
            webView.getSettings().setUserAgentString(webViewUserAgent);
            if (url.contains("youtube.com") && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
               webView.getSettings().setUserAgentString(iosUserAgent);
            } else if (url.contains("dailymotion") || url.contains("dmcdn")) {
               webView.getSettings().setUserAgentString(userAgentDailymotion);
            } else if (url.contains("daserste.de")) {
               webView.getSettings().setUserAgentString(iosUserAgent);
            } else if (url.contains("vimeo.com")) {
               // For "vimeo.com", Jelly Bean and later keep the default. Gingerbread up to Jelly
               // Bean gets the desktop string. Older versions keep the default set just above.
               if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                  webView.getSettings().setUserAgentString(webViewUserAgent);
               } else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                  webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
               }
            } else if (url.contains("vevo.com")) {
               webView.getSettings().setUserAgentString(iosUserAgent);
            }
         }
      }
   }

   // Publishes "start" and "stop" every five seconds while running.
   class ProgressPoller extends AsyncTask<String, String, String> {

      /**
       * Set to true in onPreExecute, before doInBackground starts, and to false on cancel. The
       * loop tests it together with isCancelled.
       */
      boolean running = false;

      @Override
      protected String doInBackground(String... params) {
         // Each cycle publishes "start", sleeps 5000 ms, then publishes "stop". An interrupted
         // sleep just shortens that cycle. running and the task's cancellation are checked again
         // only after "stop", since onCancelled runs only once this method has returned.
         while (running && !isCancelled()) {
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
      protected void onProgressUpdate(String... values) {
         super.onProgressUpdate(values);
         if (values[0].equalsIgnoreCase("start") || !values[0].equalsIgnoreCase("stop")) {
         }
      }
   }


    /**
     * Sent with important set to true, so users without isLocalVideo or premiumUser get the
     * purchase dialog instead of a keypress.
     */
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
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
        else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public boolean canOpenMarket() {
        Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        PackageManager packageManager = appContext.getPackageManager();
        return (packageManager.resolveActivity(marketIntent, 0) != null);
    }

    /**
     * Builds the list of missing permissions, then either explains first in a confirm dialog or
     * requests directly. Only READ_EXTERNAL_STORAGE is checked, and nothing happens when it is
     * already granted.
     */
    public void requestStoragePermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> listPermissionsNeededLabels = new ArrayList<>();

        if (!checkPermission(listPermissionsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            listPermissionsNeededLabels.add(getResources().getString(R.string.permission_external_storage));
        }

        if (listPermissionsNeeded.size() > 0) {
            if (listPermissionsNeededLabels.size() > 0) {
                // The first label fills the format string and any later labels are appended after
                // commas. With one label, the result is the permission_grant text with that label
                // inserted.
                String msg = String.format(getResources().getString(R.string.permission_grant), listPermissionsNeededLabels.get(0));
                for (int i = 1; i < listPermissionsNeededLabels.size(); i++) {
                    msg = msg + ", " + listPermissionsNeededLabels.get(i);
                }
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The same request code is used in both branches, so the result
                            // arrives with that code whichever path asked.
                            ActivityCompat.requestPermissions(MainActivity.instance, listPermissionsNeeded
                                            .toArray(new String[listPermissionsNeeded.size()]),
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    }
                });
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(MainActivity.instance, listPermissionsNeeded
                                    .toArray(new String[listPermissionsNeeded.size()]),
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
        }
    }

    /**
     * A BadTokenException here is dropped without logging; the dialog simply does not appear.
     */
    public void showLoadingFailedDialog() {
        try {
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

    /**
     * Copies url under the video-link label and confirms with a toast. An empty or null url only
     * shows the not-available toast. Before Honeycomb, the older text ClipboardManager is used.
     */
    public void copyToClipboard(String url) {
        if (!TextUtils.isEmpty(url)) {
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

    /**
     * Records a found video URL and updates the cast UI. Duplicates and variants of an already
     * found stream are dropped or merged, and the current video is skipped. Otherwise currentUrl
     * changes, and the label, and possibly a cast popup, are posted to the UI thread. Callers run
     * on background threads as well as on the UI thread.
     */
    public void addMediaUrl(String url, boolean forceAutoCastPopup) {
        // Skipped entirely: null, any URL containing both "googlevideo.com" and "range=", and
        // dailymotion.com URLs with "/cdn" or "/sec".
        if ((url != null) && (!url.contains("googlevideo.com") ||
                !url.toLowerCase().contains("range=")) && !url.contains("dailymotion.com/cdn") && !url.contains("dailymotion.com/sec")) {

            if (!url.startsWith("http")) {
                url = "http://" + url;
            }

            if (foundVideoUrls != null) {
                if (!foundVideoUrls.contains(url)) {
                    // Stream URLs (.m3u8, .ism, .mp4) are compared with each found URL. Other URLs
                    // are added without any comparison.
                    if (url.contains(".m3u8") || url.contains(".ism") || url.contains(".mp4")) {
                        boolean already_found = false;
                        for (int i = 0; i < foundVideoUrls.size(); i++) {
                            // When the new URL contains an existing entry, it is a longer form of
                            // that entry and replaces it in place. The method returns there, so no
                            // label or popup update follows.
                            if (!url.equals(foundVideoUrls.get(i)) && url.contains(foundVideoUrls.get(i))) {
                                foundVideoUrls.set(i, url);
                                return;
                            }
                            else {
                                try {
                                    // compare by the directory part of the url path
                                    String path = new URL(url).getPath();

                                    int end = 0;
                                    // The directory part depends on the type. For "/v/720p.m3u8",
                                    // end is the last slash, giving "/v". For "/a/b.ism/Manifest",
                                    // end is just past ".ism", giving "/a/b.ism". For ".mp4", a
                                    // directory is used only when an ".mpd" URL was already found.
                                    // Otherwise end stays 0, and the empty directory matches
                                    // nothing.
                                    if (url.contains(".m3u8")) {
                                        end = path.lastIndexOf("/");
                                    }
                                    if (url.contains(".ism")) {
                                        end = path.indexOf(".ism") + 4;
                                    }

                                    // once an .mpd url was found, .mp4 urls are compared by their directory too
                                    if (url.contains(".mp4")) {
                                        boolean contains_mpd = false;
                                        for (int j = 0; j < foundVideoUrls.size(); j++) {
                                            if (foundVideoUrls.get(j).contains(".mpd")) {
                                                contains_mpd = true;
                                            }
                                        }
                                        if (contains_mpd) {
                                            end = path.lastIndexOf("/");
                                        }
                                    }
                                    String directory = path.substring(0, end);
                                    if (!TextUtils.isEmpty(directory) && foundVideoUrls.get(i).contains(directory)) {
                                        already_found = true;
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
                            foundVideoUrls.add(url);
                        }
                    }
                    else {
                        // Non-stream URLs go into the list directly.
                        foundVideoUrls.add(url);
                    }
                }

                if (movieUrlToPlay != null) {
                    String playingUrlWithoutQuery = movieUrlToPlay;
                    String urlWithoutQuery = url;
                    if (url.indexOf("?") != -1) {
                        urlWithoutQuery = url.substring(0, url.indexOf("?"));
                    }
                    if (movieUrlToPlay.indexOf("?") != -1) {
                        playingUrlWithoutQuery = movieUrlToPlay.substring(0, movieUrlToPlay.indexOf("?"));
                    }
                    if (urlWithoutQuery != null && playingUrlWithoutQuery != null && urlWithoutQuery.equals(playingUrlWithoutQuery)) {
                        return;
                    }
                }

                this.currentUrl = url;

                // The runnables read currentUrl when they run on the UI thread, not when they are
                // posted, so a later call can change what they show. The dialog buttons use mediaUrl,
                // which is fixed to this call's url.
                if (foundVideoUrls.size() > 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            multipleMovieLinkLabel.setVisibility(View.VISIBLE);
                            multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);
                            multipleMovieLinkLabel.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple));
                            movieUrlToPlay = currentUrl;
                            displayedMovieUrl = currentUrl;
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            multipleMovieLinkLabel.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // A video found while fullscreen is shown forces the cast popup once.
            // isCastDialogShowing stays set until that popup is closed.
            if (customViewShown && !this.isCastDialogShowing) {
                this.isCastDialogShowing = true;
                forceAutoCastPopup = true;
            }

            // Both branches set the label, the cast handler and movieUrlToPlay from currentUrl on
            // the UI thread. The forced branch also opens the cast-now popup.
            if (forceAutoCastPopup) {
                final String mediaUrl = url;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        movieLinkLabel.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + currentUrl);
                        movieLinkLabel.setOnClickListener(castClickListener);
                        movieUrlToPlay = currentUrl;
                        displayedMovieUrl = currentUrl;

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
                                                    castVideo(false, mediaUrl, false);
                                                }
                                            })
                                    .setNegativeButton(getResources().getString(R.string.browser_videolink_copy),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    isCastDialogShowing = false;
                                                    copyToClipboard(mediaUrl);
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
                        movieLinkLabel.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + currentUrl);
                        movieLinkLabel.setOnClickListener(castClickListener);
                        movieUrlToPlay = currentUrl;
                        displayedMovieUrl = currentUrl;
                    }
                });
            }
        }
    }

    /**
     * Copies each Set-Cookie header of an OkHttp response into the WebView cookie store for url,
     * then flushes. handleRequest calls it only below KitKat. An exception skips the flush.
     */
    public void storeCookies(okhttp3.Response response, String url) {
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

    /**
     * Loads the text of urlField. isGoogleCastUrl skips the video check, so the text loads as a
     * page. useGoogleNavigation adds a scheme or turns the text into a search.
     */
    public void loadUrlFromInput(boolean btnClicked, boolean isGoogleCastUrl, boolean useGoogleNavigation) {
        // Every load starts from the no-video state, so the labels and lists of the previous page
        // are gone.
        resetBrowser();
        movieLinkLabel.setOnClickListener(castClickListener);
        moviePlaying = "";
        String url = urlField.getText().toString();

        // handleRequestUrl consumes the input when it returns true; Google Cast urls never go through
        // it.
        if (!isGoogleCastUrl && handleRequestUrl(url, null, true)) {
            return;
        }

        if (useGoogleNavigation) {
            if (url.contains(".") && (!url.contains(" "))) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = String.format("http://%s", url);
                }
            }
            else {
                url = "http://www.google.com/search?q=" + Uri.encode(url);
            }
        }

        // currentPageUrl and the agent use the URL from before the embed rewrite below. An embed
        // address therefore stays the reported page URL while the watch address is loaded.
        currentPageUrl = url;
        applyUserAgent(url);

        if (url.contains("youtube.com/embed/")) {
            url = url.replace("youtube.com/embed/", "youtube.com/watch?v=");
        }

        // The same per-page reset as in goBack, including adBlockerDisabled, so a typed URL starts
        // with blocking at the user's setting.
        adCount = 0;
        historyPosition = 0;
        adSnackbarShown = false;
        snackbarShowing = false;
        blockedAdCount = 0;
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
        // The keyboard is hidden even when no WebView exists yet.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
    }

    /**
     * True when the package manager knows packageName; a NameNotFoundException means the package
     * is not installed.
     */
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
                String embeddedUrl = url.substring(url.indexOf("/http") + 1, url.length());
                try {
                    String decodedUrl = Uri.decode(embeddedUrl);
                    if (!TextUtils.isEmpty(decodedUrl) && isVideoUrl(decodedUrl, null)) {
                        addMediaUrl(decodedUrl, false);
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

    /**
     * Returns true for the URL that is already current, or for one that gets added. When
     * promptFlashVideo claims the URL (a flash-type extension, "vp9" in pageUrl, "_blank" or a
     * data: URL), it returns false.
     */
    public boolean handleUrl(String url, final String pageUrl, boolean forceAutoCastPopup) {
        boolean handled = false;
        if (!TextUtils.isEmpty(url)) {
            if (url != null && url.equals(this.currentUrl)) {
                handled = true;
            }
            else if (!promptFlashVideo(url, pageUrl, forceAutoCastPopup)) {
                // Every URL that promptFlashVideo does not claim is added, even one without a
                // video extension.
                addMediaUrl(url, forceAutoCastPopup);
                return true;
            }
        }
        return handled;
    }

    public void showReportWebsiteDialog() {
        try {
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

    /**
     * Builds the feedback mail chooser. Subject example: a premium user with the "l" preference
     * true, version 2.1 and code 40, and subject "Rating" gives "PREMIUM VTC " plus the app name
     * and " 2.1.40 - Rating". The body lists the device, the SDK and, when connected, the receiver
     * model.
     */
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
            // The crash log in the files dir is attached through the FileProvider authority only
            // when it exists and is non-empty. Any failure just leaves the attachment off.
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
        // backPressedOnce picks between "VTC " and "VTC-" in the subject.
        if (backPressedOnce) {
            versionName = versionName + "VTC ";
        }
        else {
            versionName = versionName + "VTC-";
        }
        // A missing PackageInfo shows "?" in place of the version.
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

    private boolean isResourceUrl(String url) {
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

        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }


	/**
	 * Sends a key press to the Roku at the stored IP over HTTP on port 8060,
	 * or explains why it cannot be sent.
	 */
	public void sendKeypress(final String value, boolean important) {
		// Important keys need isLocalVideo or premiumUser, or a store prompt appears instead.
		// Unimportant ones, like the Home key castVideo sends, always pass this gate.
		if (important && !isLocalVideo && !premiumUser) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getResources().getString(R.string.remote)).setMessage(getResources().getString(R.string.remote_not_purchased_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.cast_upgrade_popup_shop_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						openingStore = true;
						Intent intent = new Intent(appContext, IABStoreActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
				}).setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.create().show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		} else {
			if (AppStatus.getInstance(appContext).checkWifiConnection(appContext, true)) {
				prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
				String rokuIp = prefs.getString("rokuIp", "");

				if (rokuIp != null && rokuIp.length() > 0 && connectedDevice != null && connectedDevice.isConnected()) {
					final RequestQueue queue = Volley.newRequestQueue(this, null);
					String url = "http://" + rokuIp + ":8060/keypress/" + value;
					StringRequest postRequest = new StringRequest(com.mopub.volley.Request.Method.POST, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							queue.stop();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							queue.stop();
						}
					});
					// add it to the RequestQueue, whose threads stop once the answer is in
					queue.add(postRequest);
				} else if (discoveryManager != null && discoveryManager.getCompatibleDevices().size() == 0) {
					// Without a saved address or a connection, an empty discovery result gives the
					// no-device dialog. Any other case gives the not-connected dialog with the
					// picker.
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setTitle(getResources().getString(R.string.cast_no_roku_found_title));
						builder.setMessage(getResources().getString(R.string.cast_no_roku_found_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).setNegativeButton(getResources().getString(R.string.cast_lgconnect_connection_error_exit_btn), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								exitApp();
							}
						});

						builder.create().show();
					} catch (WindowManager.BadTokenException e) {
						Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
					}
				} else {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setTitle(getResources().getString(R.string.cast_not_connected_title)).setMessage(getResources().getString(R.string.cast_not_connected_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), null);

						if (connectedDevice == null || (connectedDevice != null && !connectedDevice.isConnected() && devicePicker != null && deviceClickListener != null)) {
							builder.setNegativeButton(getResources().getString(R.string.cast_connect_now_button), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									if (connectedDevice == null || (connectedDevice != null && !connectedDevice.isConnected() && devicePicker != null && deviceClickListener != null)) {
										devicePicker.getPickerDialog(getResources().getString(R.string.cast_select_device), deviceClickListener).show();
									}
								}
							});
						}

						builder.create().show();
					} catch (WindowManager.BadTokenException e) {
						Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
					}
				}
			}
		}
	}

	/**
	 * Returns true when the url is the current url, leads to the flash video prompt,
	 * or is a video link, which is then added.
	 */
	public boolean handleRequestUrl(String url, String source, boolean showPopup) {
		boolean result = false;

		if (!TextUtils.isEmpty(url) && !url.startsWith("data:")) {
			// A URL that contains currentUrl also counts as already handled, for example the
			// current video with extra query text appended.
			if (url != null && (url.equals(currentUrl) || !TextUtils.isEmpty(currentUrl) && url.contains(currentUrl))) {
				result = true;
			} else if (promptFlashVideo(url, "", showPopup)) {
				// Flash-type URLs count as handled, so callers do not load or sniff them further.
				result = true;
			} else if (isVideoUrl(url, source)) {
				addMediaUrl(url, showPopup);
				result = true;
			}
		}

		return result;
	}

	public String describeDevice() {
		// Example result: "Android SDK: 23 (6.0)". The local sdkVersion shadows the field of the
		// same name.
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		return "Android SDK: " + sdkVersion + " (" + release + ")";
	}

	/**
	 * True when url contains "vp9" anywhere; an empty or null url gives false.
	 */
	public boolean isVp9Url(String url) {
		boolean result = false;

		if (!TextUtils.isEmpty(url) && url.contains("vp9")) {
			result = true;
		}

		return result;
	}

	/**
	 * Returns false only for a usable page url that is neither a flash-type video nor VP9;
	 * for such videos a dialog is shown when showDialog is set.
	 */
	public boolean promptFlashVideo(String pageUrl, String videoUrl, boolean showDialog) {
		boolean result = true;

		if (!TextUtils.isEmpty(pageUrl) && !pageUrl.toLowerCase().equals("_blank") && !pageUrl.startsWith("data:")) {
			if (pageUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.flv|\\.flv|\\.wmv|\\.avi|\\.3g2|\\.m2v)(\\?.*|$)") || isVp9Url(videoUrl)) {
				// The dialog is built on the UI thread, because handleRequest can reach this
				// method from worker threads. parseHTML passes false and gets no dialog.
				if (showDialog) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
								builder.setTitle(getResources().getString(R.string.browser_flash_video_found_title));
								builder.setMessage(getResources().getString(R.string.browser_flash_video_found_msg));
								builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								}).setNegativeButton(getResources().getString(R.string.browser_flash_video_found_faq_button), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										urlField.setText(getResources().getString(R.string.browser_cast_faq) + "&v=" + AppStatus.getInstance(appContext).getVersionString() + "&r=" + AppStatus.getInstance(appContext).getCountryCode());
										loadUrlFromInput(false, false, false);
									}
								});

								builder.create().show();
							} catch (WindowManager.BadTokenException e) {
								Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
							}
						}
					});
				}
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Called on every resume. The layout listener keeps the toolbar's scroll view scrolled to its
	 * right end. The WebView itself is built only while webView is null, that is, once.
	 */
	protected void setupWebView() {
		ViewTreeObserver observer = scrollView.getViewTreeObserver();
		if (observer.isAlive()) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					scrollView.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}
		webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);

		if (webView == null) {
			// The window's decor view hosts fullscreen video. showFullscreenView adds its
			// container there, and exitFullscreen removes it again.
			contentContainer = (FrameLayout) ((Activity) appContext).getWindow().getDecorView();
			// Back is taken on key-up and sent to onBackPressed, so fullscreen closing, history
			// navigation and the quit dialog all follow one path. Every other key reaches the
			// WebView as usual.
			webView = new WebView(this) {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					boolean result = false;
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						MainActivity.this.onBackPressed();
						result = true;
					} else {
						result = super.dispatchKeyEvent(event);
					}
					return result;
				}
			};

			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			}

			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			// The WebSQL database lives in the app's private "database" dir.
			String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
			WebSettings browserSettings = webView.getSettings();
			// JavaScript must be on for the injected scripts and the HtmlViewer bridge.
			// setSupportMultipleWindows(false) keeps links that target a new window inside this
			// WebView.
			browserSettings.setJavaScriptEnabled(true);
			browserSettings.setSupportMultipleWindows(false);
			browserSettings.setAllowFileAccess(true);
			browserSettings.setDomStorageEnabled(true);
			browserSettings.setDatabaseEnabled(true);
			browserSettings.setDatabasePath(databasePath);
			browserSettings.setSaveFormData(true);
			browserSettings.setSavePassword(true);
			browserSettings.setBuiltInZoomControls(true);
			browserSettings.setLoadWithOverviewMode(true);
			browserSettings.setUseWideViewPort(true);
			browserSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

			// Cookie setup failures are ignored, so the WebView still loads pages without that
			// configuration.
			try {
				CookieSyncManager.createInstance(MainActivity.this);
				CookieManager webCookieManager = CookieManager.getInstance();

				if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					CookieManager.setAcceptFileSchemeCookies(true);
				}

				if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
					webCookieManager.setAcceptThirdPartyCookies(webView, true);
				}

				webCookieManager.setAcceptCookie(true);
				webCookieManager.removeExpiredCookie();
			} catch (Exception cex) {
			}

			// From Lollipop on, MIXED_CONTENT_ALWAYS_ALLOW lets https pages load http resources.
			if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				browserSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			// KitKat and later use the app cache in the cache dir. Older versions turn plugins on
			// and load nothing from the cache.
			if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
				browserSettings.setAppCacheEnabled(true);
				browserSettings.setAppCachePath(appContext.getCacheDir().getAbsolutePath());
			} else {
				browserSettings.setPluginState(WebSettings.PluginState.ON);
				browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				browserSettings.setAppCacheEnabled(false);
			}

			// From Jelly Bean MR1 on, media may start playing without a user gesture.
			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				browserSettings.setMediaPlaybackRequiresUserGesture(false);
			}

			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				browserSettings.setAllowUniversalAccessFromFileURLs(false);
				browserSettings.setAllowFileAccessFromFileURLs(false);
			}

			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				browserSettings.setDisplayZoomControls(false);
				browserSettings.setAllowContentAccess(true);
			}

			// The name "HtmlViewer" must match window.HtmlViewer in the scripts of
			// injectPageScripts. The bridge exposes parseHTML and videoSrc to the page.
			webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
			// The chrome client is kept in a field because castVideo, onBackPressed and onPause
			// call it directly.
			this.chromeClient = new FullscreenChromeClient();
			webView.setWebChromeClient(this.chromeClient);
			pageClient = new AdBlockWebViewClient();
			webView.setWebViewClient(pageClient);
			webViewPlaceholder.addView(webView);
			webView.requestFocus(View.FOCUS_DOWN);
			// ACTION_DOWN sets isLoading and then falls through into the ACTION_UP case, so both
			// request focus for the WebView. Returning false leaves the touch itself to the
			// WebView.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							isLoading = true;
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});

			// Read after creation and before any override, so it holds the WebView's own default
			// agent. applyUserAgent restores it for ordinary hosts.
			webViewUserAgent = webView.getSettings().getUserAgentString();
			// Loads whatever urlField holds at this point: the homepage from loadHomepagePrefs, or
			// a URL placed there by handleIntent.
			loadUrlFromInput(true, false, false);
		}
	}

	/**
	 * Creates the interstitial once, with the tablet or phone unit, and attaches this activity as
	 * its listener on every call.
	 */
	public void setupInterstitial() {
		if (interstitialAd == null) {
			if (isTablet) {
				interstitialAd = new MoPubInterstitial(this, getResources().getString(R.string.mopub_interstitial_tablet_id_4_1));
			} else {
				interstitialAd = new MoPubInterstitial(this, getResources().getString(R.string.mopub_interstitial_id_4_1));
			}
		}

		interstitialAd.setInterstitialAdListener(this);
	}

	/**
	 * Only users without any ad-free flag get the banner. On tablets its height is 90 dp, for
	 * example 180 px at density 2.0. For users with a flag, an existing banner is hidden.
	 */
	public void setupBannerAd() {
		if (!premiumUser && !adBlockerInstalled && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden) {
			bannerAd = (MoPubView) findViewById(R.id.adview);

			if (isTablet) {
				float heightInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
				FrameLayout.LayoutParams bannerLayoutParams = (FrameLayout.LayoutParams) bannerAd.getLayoutParams();
				bannerLayoutParams.height = (int) heightInPixels;
			}

			if (isTablet) {
				bannerAd.setAdUnitId(getResources().getString(R.string.mopub_banner_tablet_id_4_1));
			} else {
				bannerAd.setAdUnitId(getResources().getString(R.string.mopub_banner_id_4_1));
			}

			// The listener is attached after loadAd. onBannerLoaded then decides whether the
			// banner is visible.
			bannerAd.loadAd();
			bannerAd.setBannerAdListener(this);
		} else if (bannerAd != null) {
			bannerAdLoaded = false;
			hideBannerAd();
		}
	}

	public void hideBannerAd() {
		if (bannerAd != null) {
			bannerAd.setVisibility(View.GONE);
			bannerContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the loaded banner, except on YouTube pages.
	 */
	public void updateBannerVisibility() {
		// Showing needs a loaded banner, no ad-free flag and a known page. Pages on "youtube.com"
		// hide the banner; all others show it.
		if (bannerAd != null && bannerAdLoaded && !adBlockerInstalled && !premiumUser && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden && currentPageUrl != null) {
			if (currentPageUrl.toLowerCase().contains("youtube.com")) {
				bannerAd.setVisibility(View.GONE);
				bannerContainer.setVisibility(View.GONE);
			} else {
				bannerAd.setVisibility(View.VISIBLE);
				bannerContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows either the rating intro dialog or the upgrade popup.
	 */
	public void showPromoDialog() {
		// The rating path runs when usesCount is at least 5, is a multiple of 9 and the user has
		// not yet rated or declined: 9, 18, 27 and so on. Example: usesCount 10 with no purchase
		// flag goes to the upgrade popup instead.
		if (usesCount >= 5 && usesCount % 9 == 0 && ratingRemindLater) {
			if (analyticsTracker != null) {
				analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("rate_app").setAction("started").build());
			}

			// The greeting comes from the hour: 6 to 11 is morning, 12 to 17 afternoon, 18 to 23
			// evening and 0 to 5 night.
			int startHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			String greetingText = getResources().getString(R.string.rating_intro_default_title);

			if (startHour >= 6 && startHour < 12) {
				greetingText = getResources().getString(R.string.rating_intro_morning_title);
			} else if (startHour >= 12 && startHour < 18) {
				greetingText = getResources().getString(R.string.rating_intro_afternoon_title);
			} else if (startHour >= 18 && startHour < 24) {
				greetingText = getResources().getString(R.string.rating_intro_evening_title);
			} else if (startHour >= 0 && startHour < 6) {
				greetingText = getResources().getString(R.string.rating_intro_night_title);
			}

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(greetingText).setMessage(getResources().getString(R.string.rating_intro_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.rating_intro_yes_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showRatingDialog();

						if (analyticsTracker != null) {
							analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("rate_app").setAction("enjoy_yes").build());
						}
					}
				}).setNegativeButton(getResources().getString(R.string.rating_intro_no_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showFeedbackDialog();

						if (analyticsTracker != null) {
							analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("rate_app").setAction("enjoy_no").build());
						}
					}
				});
				builder.create().show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		} else if (!premiumUser && !adBlockerInstalled && !flagL && !homepageLoaded && !bookmarksPurchased && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden) {
			// The "started" event is sent before the usesCount test. The popup itself requires a
			// usesCount of at least 1.
			if (analyticsTracker != null) {
				analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("sponsor_popup").setAction("started").build());
			}

			if (usesCount >= 1 && usesCount % 1 == 0) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setTitle(getResources().getString(R.string.cast_upgrade_popup_title)).setMessage(getResources().getString(R.string.cast_upgrade_popup_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.cast_upgrade_popup_shop_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (analyticsTracker != null) {
								analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("sponsor_popup").setAction("go_to_shop").build());
							}

							openingStore = true;
							Intent intent = new Intent(appContext, IABStoreActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					}).setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (analyticsTracker != null) {
								analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("sponsor_popup").setAction("later").build());
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (analyticsTracker != null) {
								analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("sponsor_popup").setAction("later").build());
							}
						}
					});
					builder.create().show();
				} catch (WindowManager.BadTokenException e) {
					Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
				}
			}

		}
	}


    public void showRatingDialog() {
        try {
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
                                    // Rating turns the reminder off for good before the store
                                    // opens.
                                    ratingRemindLater = false;
                                    prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                                    prefsEditor.commit();

                                    // With the ultimate license the ultimate package is rated,
                                    // otherwise this one. Without a store app, the market link
                                    // throws ActivityNotFoundException and the web store page
                                    // opens instead.
                                    Uri uri = Uri.parse("market://details?id=" +
                                            (LicenseChecker.isUltimateUnlocked(appContext.getApplicationContext()) ?
                                                    "de.zallarex.video.tv.cast.browser.ultimate" :
                                                    appContext.getPackageName()));
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    try {
                                        startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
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
                                    // "Rating" becomes the subject suffix of the feedback mail.
                                    sendFeedbackMail("Rating");
                                }
                            })
                    .setNeutralButton(getResources().getString(R.string.rating_feedback_no_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // "Never" stops future rating prompts; "later" only reports
                                    // the choice and leaves them on.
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
     * Returns the browser to its no-video state. webView and foundVideoUrls may be null, but the
     * label, container and bar views must already exist or this throws.
     */
    public void resetBrowser() {
        // Plugins are set back to ON, undoing the OFF that applyUserAgent and
        // shouldOverrideUrlLoading set for two hosts.
        if (webView != null) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        movieLinkLabel.setText(getResources().getString(R.string.browser_no_videolink_found));
        parsedPageHtml = "";
        currentUrl = "";
        parserUrl = "";
        movieUrlToPlay = "";
        displayedMovieUrl = "";
        moviePlaying = "";
        // The list object is kept and only emptied, so code that holds it sees the clear.
        if (foundVideoUrls != null) {
            foundVideoUrls.clear();
        }
        multipleMovieLinkLabel.setVisibility(View.GONE);
        iframePopup.setVisibility(View.GONE);
        bypassFilter = false;
        bottomBar.setVisibility(View.GONE);
        multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);
        // With castActive cleared, the next onStop stops the local server and the wake-lock
        // service.
        castActive = false;
    }

    public void updateHomepageText() {
        if (urlField == null) {
            return;
        }
        // Only homepage buyers and premium users get their saved homepage. Everyone else gets
        // buildHomepageUrl.
        if (flagL || premiumUser) {
            urlField.setText(homepageUrl);
        } else {
            urlField.setText(buildHomepageUrl());
        }
    }

    /**
     * homepageSaveOnExitEnabled is filled from its preference and decides which URL is shown.
     * flagL is read first so that updateHomepageText uses the fresh value.
     */
    public void loadHomepagePrefs() {
        flagL = prefs.getBoolean("iabPurchasedHomepage", false);
        homepageSaveOnExitEnabled = prefs.getBoolean("homepageSaveOnExitEnabled", false);
        // The defaults call buildHomepageUrl, which reads premiumUser, so loadPurchases must run
        // before this method; onCreate calls it in that order.
        lastVisitedUrl = prefs.getString("homepageUrlLastVisited", buildHomepageUrl());

        if (homepageSaveOnExitEnabled) {
            // Save on exit is enabled: load the last URL the user visited
            urlField.setText(lastVisitedUrl);
        } else {
            // Save on exit is disabled: load the saved homepage URL
            homepageUrl = prefs.getString("homepageSavedUrl", buildHomepageUrl());
            updateHomepageText();
        }
    }

    /**
     * Example: the free start-page string followed by "&v=" with the version string and "&r=" with
     * the country code. Premium users get the pro string as the base.
     */
    public String buildHomepageUrl() {
        return ((premiumUser) ? getResources().getString(R.string.browser_cast_homepage_pro) :
                getResources().getString(R.string.browser_cast_homepage_free)) +
                "&v=" + AppStatus.getInstance(this).getVersionString() +
                "&r=" + AppStatus.getInstance(this).getCountryCode();
    }

    /**
     * Only RESULT_OK results act. Request 1 is the file picker; request 2 is the intro.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                try {
                    localVideoUri = data.getData();
                    // The stream URL is built before the type check. A null or empty MIME type is
                    // accepted as video, as is any type starting with "video". Other types show
                    // the loading-failed dialog.
                    String streamUrl = buildStreamUrl();

                    ContentResolver cR = appContext.getContentResolver();
                    String mime = cR.getType(localVideoUri);

                    if (TextUtils.isEmpty(mime) || mime.startsWith("video")) {
                        castVideo(false, streamUrl, true);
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
                    // Any failure, for example null data, ends in the same loading-failed dialog.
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
            // Marks the intro as done, but only when the editor exists.
            if (requestCode == 2) {
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("showIntroDone", true);
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While customViewShown is true, back only hides the custom view and never navigates or
        // exits.
        if (customViewShown) {
            chromeClient.onHideCustomView();
        } else if (webView != null && webView.canGoBack()
                && webView.copyBackForwardList().getCurrentIndex() > 0) {
            // The cast handler is attached to movieLinkLabel before navigating back.
            movieLinkLabel.setOnClickListener(castClickListener);
            goBack();
        } else if (historyLocked) {
            // With history locked, the system's back handling ends the activity without asking.
            super.onBackPressed();
        } else {
            // At the start of history the user is asked first. Quit moves the task to the back
            // instead of finishing the activity.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle(getResources().getString(R.string.browser_history_back_last_title))
                        .setMessage(getResources().getString(R.string.browser_history_back_last_msg))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.browser_history_back_last_quit_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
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

    /**
     * A failed banner is marked not loaded and hidden, so updateBannerVisibility keeps it hidden
     * until a later load succeeds.
     */
    @Override
    public void onBannerFailed(MoPubView bannerView, MoPubErrorCode errorCode) {
        bannerAdLoaded = false;
        hideBannerAd();
    }

    /**
     * A loaded banner is shown or hidden according to the current page.
     */
    @Override
    public void onBannerLoaded(MoPubView bannerView) {
        bannerAdLoaded = true;
        updateBannerVisibility();
    }





    /**
     * Sets up everything once per instance, and the order matters. appContext must be set before
     * anything builds dialogs, the layout before findViewById, prefs before loadPurchases,
     * loadPurchases before loadHomepagePrefs and setupBannerAd, and the labels before the
     * listeners attached to them. The WebView is built later, in onResume.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        // Computed once per creation, so a store app installed later is seen only after the
        // activity is recreated.
        marketAvailable = canOpenMarket();

        this.setContentView(R.layout.activity_main);

        sdkVersion = Build.VERSION.SDK_INT;

        CrashReporter.install();


        // isTablet comes from a resource bool, so the resource qualifiers decide the tablet or
        // phone agents, the banner height and the ad units.
        isTablet = getResources().getBoolean(R.bool.isTablet);

        if (isTablet) {

            iosUserAgent = "Mozilla/5.0 (iPad; CPU OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            userAgentDailymotion = "Mozilla/5.0 (Linux; Android 4.4.4; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";

        } else {

            iosUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";

            userAgentDailymotion = "Mozilla/5.0 (Linux; Android 4.4.4; Galaxy Nexus Build/KTU84P) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        }


        // One SharedPreferences instance and its editor serve the whole activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefsEditor = prefs.edit();


        loadPurchases();


        // Bind the In App Billing service
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The intent names the store package explicitly. From Lollipop on, bindService refuses an
        // implicit service intent.
        intent.setPackage("com.android.vending");
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);


        // Get the analytics Tracker object for this app.
        CastBrowserApplication application = (CastBrowserApplication) getApplication();
        analyticsTracker = application.getTracker();
        // Discovery starts before any view setup. Its listener refreshes the menu and may
        // auto-connect as devices appear.
        startDiscovery();


        // Following redirects makes response.request().url() in handleRequest the final media
        // address, not the first hop.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.followRedirects(true);
        httpClientBuilder.followSslRedirects(true);
        httpClient = httpClientBuilder.build();


        MainActivity.instance = this;

        MainActivity.inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The bookmark store is a static field on BookmarksActivity and is loaded only when it is
        // not yet present. A failed load starts with an empty store.
        if (BookmarksActivity.bookmarkStore == null) {

            BookmarkStore loadedStore = BookmarkStore.load();
            if (loadedStore != null) {
                BookmarksActivity.bookmarkStore = loadedStore;
            } else {
                BookmarksActivity.bookmarkStore = new BookmarkStore();
            }

        }




        // The anchor view positions every snackbar in this class.
        anchorView = findViewById(R.id.snackbarPosition);

        bannerContainer = findViewById(R.id.dividerAdview);

        scrollView = (HorizontalScrollView) this.findViewById(R.id.toolbarWrapperScrollView);


        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        progressBar.setMax(100);


        addressBarLayout = (RelativeLayout) this.findViewById(R.id.adressLayout);

        urlField = (EditText) this.findViewById(R.id.urlEditText);
        deleteUrlImageButton = (ImageButton) this.findViewById(R.id.deleteUrlImageButton);

        cancelButton = (Button) this.findViewById(R.id.cancelButton);


        movieLinkLabel = (TextView) this.findViewById(R.id.movielink);
        multipleMovieLinkLabel = (TextView) this.findViewById(R.id.multiplemovielink);

        bottomBar = (LinearLayout) this.findViewById(R.id.pendingUpdateInfoLayout);


        castProgress = (ProgressBar) this.findViewById(R.id.pendingUpdateInfoProgressBar);

        remoteToggleButton = (ImageButton) this.findViewById(R.id.remoteToggleImageButton);


        urlField.setSelected(false);

        // Needs urlField to exist. It fills the address bar from the saved homepage or from the
        // last visited URL.
        loadHomepagePrefs();


        // A hardware Enter loads on key-down only. The soft keyboard's Go, Send, Next and Done
        // actions load too. Every call, whatever the action, hides the address bar and consumes
        // the event.
        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key arrives with a non-null event, once as it goes down and once
                // as it comes up; only the first loads. Soft-keyboard actions arrive with a null
                // event and an actionId.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        loadUrlFromInput(false, false, true);
                } else {
                    switch (actionId & EditorInfo.IME_MASK_ACTION) {

                        case EditorInfo.IME_ACTION_GO:
                            loadUrlFromInput(false, false, true);
                            break;

                        case EditorInfo.IME_ACTION_SEND:
                            loadUrlFromInput(false, false, true);
                            break;

                        case EditorInfo.IME_ACTION_NEXT:
                            loadUrlFromInput(false, false, true);
                            break;

                        case EditorInfo.IME_ACTION_DONE:
                            loadUrlFromInput(false, false, true);
                            break;

                        default:
                            break;
                    }
                }
                addressBarLayout.setVisibility(View.GONE);
                return true;
            }
        });


        deleteUrlImageButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
        // Darkens the clear button while it is pressed and restores the blue tint on release.
        // Returning false lets the click listener still fire.
        deleteUrlImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    deleteUrlImageButton.setColorFilter(getResources().getColor(android.R.color.holo_blue_dark));
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    deleteUrlImageButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
                }
                return false;
            }
        });

        // Clearing the field also focuses it and asks for the keyboard.
        deleteUrlImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlField.setText("");
                urlField.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(urlField, InputMethodManager.SHOW_IMPLICIT);
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                addressBarLayout.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);

                // Cancel drops the edit and puts the current page URL back into the field.
                urlField.setText(currentPageUrl);

            }
        });

        iframeUrls = new ArrayList<String>();

        iframePopup = (RelativeLayout) this.findViewById(R.id.iframePopup);//for dismissal on click


        // Lists iframeUrls below a message row. Picking a frame loads it as a page with
        // isGoogleCastUrl set to true, so handleRequestUrl does not treat it as a video.
        iframeListClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

                    builder.setTitle(getResources().getString(R.string.browser_iframe_popup_title));

                    // The message is shown as the first element of the adapter
                    final ArrayList<String> listItems = new ArrayList<String>();
                    listItems.add(getResources().getString(R.string.browser_iframe_popup_msg));

                    for (int i = 0; i < iframeUrls.size(); i++) {
                        String bookmarkStr = iframeUrls.get(i);
                        listItems.add(bookmarkStr);
                    }

                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext, R.layout.select_dialog_item_cast, listItems) {

                        // Two view types keep the message row and the link rows from being
                        // recycled into each other, since they are styled differently.
                        @Override
                        public int getViewTypeCount() {
                            return 2;
                        }


                        @Override
                        public int getItemViewType(int position) {
                            if (position == 0) return 0;
                            return 1;
                        }


                        ItemHolder h = null;

                        class ItemHolder {
                            public TextView title;
                        }


                        @Override
                        public View getView(int position, View view, ViewGroup parent) {

                            LayoutInflater itemInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            if (view == null) {
                                view = itemInflater.inflate(R.layout.select_dialog_item_cast, null);
                                h = new ItemHolder();
                                h.title = (TextView) view.findViewById(R.id.title);
                                view.setTag(h);
                            } else {
                                h = (ItemHolder) view.getTag();
                            }

                            h.title.setText(listItems.get(position));

                            // Link rows are single-line with a middle ellipsis. The message row
                            // wraps and uses the medium text style.
                            if (position != 0){



                                if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    h.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                    h.title.setSingleLine(true);
                                    h.title.setMaxLines(1);
                                    h.title.setTextColor(getResources().getColor(R.color.actionbar));
                                }
                            } else {
                                if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    h.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    h.title.setSingleLine(false);

                                }
                                h.title.setOnClickListener(null);
                                h.title.setTextAppearance(appContext, android.R.style.TextAppearance_Medium);
                            }


                            if (sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
                                h.title.setTextColor(getResources().getColor(R.color.dark_blue));
                            }




                            return view;
                        }
                    };


                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();

                        }

                    });


                    DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            String item = adapter.getItem(id);

                            urlField.setText(item);
                            // isGoogleCastUrl true makes loadUrlFromInput skip handleRequestUrl
                            // and load the frame as a page.
                            loadUrlFromInput(false, true, false);

                        }
                    };

                    builder.setAdapter(adapter, dialogOnClickListener);


                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {

                        }
                    });

                    AlertDialog dlg = builder.create();
                    dlg.show();

                } catch (WindowManager.BadTokenException e) {
                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                }

            }

        };


        // The frame button opens the list. parseHTML's UI step shows the button only when frames
        // were found.
        iframePopup.setOnClickListener(iframeListClickListener);


        // Starts empty so a long press before any movie is shown copies an empty string rather than
        // null. A restored state can overwrite it further down.
        displayedMovieUrl = "";

        // displayedMovieUrl is read at the time of the long press, so the press copies the video
        // shown at that moment.
        copyMovieUrlLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(displayedMovieUrl);
                return true;
            }
        };

        movieLinkLabel.setOnLongClickListener(copyMovieUrlLongClickListener);


        // Casts movieUrlToPlay, since no URL is passed. castVideo is run through runOnUiThread.
        castClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        castVideo(false, null, false);
                    }
                });
            }
        };


        movieLinkLabel.setOnClickListener(castClickListener);


        // Created before any page loads, so addMediaUrl and parseHTML always find a list here.
        foundVideoUrls = new ArrayList<String>();


        // Lists foundVideoUrls under a message row and casts the one picked. As in the frame dialog,
        // index i holds foundVideoUrls.get(i - 1).
        multipleVideosClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    AlertDialog.Builder videosFoundDlgBuilder = new AlertDialog.Builder(appContext);

                    videosFoundDlgBuilder.setTitle(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_title));

                    // The message is shown as the first element of the adapter
                    final ArrayList<String> videosFoundListItems = new ArrayList<String>();
                    videosFoundListItems.add(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_msg));

                    for (int i = 0; i < foundVideoUrls.size(); i++) {
                        String bookmarkStr = foundVideoUrls.get(i);
                        videosFoundListItems.add(bookmarkStr);
                    }

                    // Same layout as the frame list: a message row at position 0, then the entries
                    // of foundVideoUrls. For purchasers the message row shows the premium text.
                    final ArrayAdapter<String> multiVideosFoundAdapter = new ArrayAdapter<String>(appContext, R.layout.select_dialog_item_cast, videosFoundListItems) {

                        @Override
                        public int getViewTypeCount() {
                            return 2;
                        }

                        @Override
                        public int getItemViewType(int position) {
                            if (position == 0) return 0;
                            return 1;
                        }

                        class ItemHolder {
                            TextView title;
                        }

                        ItemHolder h;

                        @Override
                        public View getView(int position, View view, ViewGroup parent) {

                            LayoutInflater itemInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            if (view == null) {
                                view = itemInflater.inflate(R.layout.select_dialog_item_cast, null);
                                h = new ItemHolder();
                                h.title = (TextView) view.findViewById(R.id.title);
                                view.setTag(h);
                            } else {
                                h = (ItemHolder) view.getTag();
                            }

                            h.title.setText(videosFoundListItems.get(position));

                            if (position != 0) {



                                if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    // Premium users get a marquee ellipsis; other users get
                                    // single-line rows cut in the middle.
                                    if (premiumUser) {
                                        h.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    } else {

                                        h.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                        h.title.setSingleLine(true);
                                        h.title.setMaxLines(1);
                                    }
                                    h.title.setTextColor(getResources().getColor(R.color.actionbar));
                                }
                            } else {



                                if (premiumUser || adBlockerInstalled || bannerVisible || flashBlocked || hasParentalControl || adsHidden) {
                                    h.title.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_msg_premium));
                                }




                                if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    h.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    h.title.setSingleLine(false);

                                }
                                h.title.setOnClickListener(null);
                                h.title.setTextColor(getResources().getColor(R.color.white));
                            }


                            if (sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
                                h.title.setTextColor(getResources().getColor(R.color.dark_blue));
                            }




                            return view;
                        }
                    };


                    // The store button appears only for users without an ad-free flag.
                    if (!premiumUser && !adBlockerInstalled && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden) {
                        videosFoundDlgBuilder.setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                openingStore = true;

                                if (MainActivity.analyticsTracker != null) {
                                    MainActivity.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("adblocker_multiple_videos_found_popup").setAction("go_to_shop").build());
                                }


                                Intent iStore = new Intent(MainActivity.appContext, IABStoreActivity.class);
                                iStore.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(iStore);


                            }

                        });


                    }

                    videosFoundDlgBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();

                        }

                    });


                    DialogInterface.OnClickListener videoItemClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            String item = multiVideosFoundAdapter.getItem(id);

                            // The picked row's text is passed as movieUrl, and castVideo also
                            // stores it as the current video.
                            castVideo(false, item, false);
                        }
                    };

                    videosFoundDlgBuilder.setAdapter(multiVideosFoundAdapter, videoItemClickListener);


                    videosFoundDlgBuilder.setCancelable(true);
                    videosFoundDlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {

                        }
                    });

                    AlertDialog dlg = videosFoundDlgBuilder.create();
                    dlg.show();


                } catch (WindowManager.BadTokenException e) {
                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                }

            }


        };

        multipleMovieLinkLabel.setOnClickListener(multipleVideosClickListener);




        // Toggles the remote grid. The edit menu item also hides the grid before showing the
        // address bar.
        remoteToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remoteGridViewWrapper.getVisibility() ==  View.VISIBLE) {
                    remoteGridViewWrapper.setVisibility(View.GONE);
                } else {
                    remoteGridViewWrapper.setVisibility(View.VISIBLE);
                }
            }
        };

        remoteToggleButton.setOnClickListener(remoteToggleListener);
        remoteToggleButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);

        remoteGridViewWrapper = (RelativeLayout) this.findViewById(R.id.remoteGridViewWrapper);

        remoteGridView = (GridView) this.findViewById(R.id.remoteGridview);

        // Each grid position sends one key: 0 Back, 1 Up, 2 Home, 3 Left, 4 Select, 5 Right, 6
        // InstantReplay, 7 Down, 8 Info, 9 Rev, 10 Play, 11 Fwd. All are sent with important set
        // to true, so the purchase gate applies. This order must match the button order of
        // RemoteButtonAdapter.
        remoteGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                switch (position) {

                    case 0:
                        sendBackKey();
                        break;

                    case 1:
                        sendUpKey();
                        break;

                    case 2:
                        sendHomeKey();
                        break;

                    case 3:
                        sendLeftKey();
                        break;

                    case 4:
                        sendSelectKey();
                        break;

                    case 5:
                        sendRightKey();
                        break;

                    case 6:
                        sendInstantReplayKey();
                        break;

                    case 7:
                        sendDownKey();
                        break;

                    case 8:
                        sendInfoCommand();
                        break;

                    case 9:
                        sendRevCommand();
                        break;

                    case 10:
                        sendPlayCommand();
                        break;

                    case 11:
                        sendFwdCommand();
                        break;

                }

            }
        });


        RemoteButtonAdapter remoteButtonAdapter = new RemoteButtonAdapter(appContext);
        remoteGridView.setAdapter(remoteButtonAdapter);


        // The toolbar is set up after all listeners; a failure there only shows a dialog.
        setupToolbar();


        ProgressPoller progressPoller = new ProgressPoller();


        // Restores what onSaveInstanceState wrote. The keys, including "movie_url_to_pLay" and
        // "interstitial_ad_video_Loaded" with their odd capitals, must match exactly on both
        // sides.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {

            pageLoading = savedInstanceState.getBoolean("is_loading");
            movieUrlToPlay = savedInstanceState.getString("movie_url_to_pLay");
            moviePlaying = savedInstanceState.getString("movie_playing");
            displayedMovieUrl = savedInstanceState.getString("movie_url_displayed");
            currentUrl = savedInstanceState.getString("embedded_player_url");
            parserUrl = savedInstanceState.getString("parser_url");
            currentPageUrl = savedInstanceState.getString("current_webpage_url");
            bannerAdLoaded = savedInstanceState.getBoolean("banner_ad_loaded");
            interstitialAdLoaded = savedInstanceState.getBoolean("interstitial_ad_video_Loaded");

        }
        

        
        // The launch intent is handled after the restore. With the WebView not built yet, this
        // call only fills urlField.
        handleIntent(getIntent());

        MoPub.setLocationAwareness(MoPub.LocationAwareness.NORMAL);
        // Ads are set up last, after loadPurchases, so the banner is skipped for users with an
        // ad-free flag.
        setupBannerAd();
        setupInterstitial();

    }


	@Override
	public void onDestroy() {
		// A non-null billingService is taken to mean the service is still bound. Unbinding without
		// a binding would throw.
		if (billingService != null) {
			unbindService(serviceConnection);
		}
		// Ads are destroyed and the device disconnected before the WebView is torn down.
		if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
		}
		if (interstitialAd != null) {
			interstitialAd.destroy();
			interstitialAd = null;
		}
		if (connectedDevice != null) {
			connectedDevice.removeListener(deviceListener);
			connectedDevice.disconnect();
			connectedDevice = null;
		}

		// webView is created in the first onResume, so it is non-null here once any resume has
		// run.
		webView.loadUrl("about:blank");
		webView.stopLoading();
		webView.destroyDrawingCache();
		webView.freeMemory();
		// Both clients are detached before destroy, so callbacks that arrive late no longer reach
		// this activity.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
		super.onDestroy();
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		// Retry loading the interstitial after 30 seconds
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (interstitialAd != null) {
							interstitialAd.load();
						}
					}
				});
			}
		}, 30000);
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// The interstitial is shown as soon as it loads. openingStore keeps the local server
		// running while the ad covers the activity.
		openingStore = true;
		interstitialAd.show();
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return the new intent from now on.
		setIntent(intent);
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent i;
		switch (item.getItemId()) {
			case R.id.back_menu_item:
				goBack();
				break;
			case R.id.forward_menu_item:
				goForward();
				break;
			// Home puts the homepage text into urlField and loads it without search handling.
			case R.id.home_menu_item:
				updateHomepageText();
				loadUrlFromInput(false, false, false);
				break;
			// Toggles the address bar together with the keyboard, hiding the remote grid first.
			case R.id.edit_menu_item:
				remoteGridViewWrapper.setVisibility(View.GONE);
				if (addressBarLayout.getVisibility() == View.VISIBLE) {
					addressBarLayout.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
				} else {
					addressBarLayout.setVisibility(View.VISIBLE);
					urlField.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(urlField, InputMethodManager.SHOW_IMPLICIT);
				}
				break;
			// An unfinished load is stopped before the field's URL is reloaded; onPageStarted
			// keeps that URL current. The menu shows stop until onPageFinished.
			case R.id.refresh_menu_item:
				if (webView != null && webView.getProgress() != 100) {
					webView.stopLoading();
				}
				optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
				optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
				loadUrlFromInput(false, false, false);
				break;
			case R.id.cancel_loading_menu_item:
				if (webView != null) {
					webView.stopLoading();
					optionsMenu.findItem(R.id.refresh_menu_item).setVisible(true);
					optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
				}
				break;
			// These cases only show the no-device dialog. cast_on and cast_connected also carry
			// click listeners, set in onPrepareOptionsMenu.
			case R.id.cast_on_menu_item:
				showNoRokuDialog();
				break;
			case R.id.cast_off_menu_item:
				showNoRokuDialog();
				break;
			case R.id.cast_connected_menu_item:
				showNoRokuDialog();
				break;
			// The bookmarks screen receives the current page URL and title as extras.
			case R.id.browser_open_bookmarks:
				openingStore = true;
				i = new Intent(appContext, BookmarksActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.putExtra("currentWebpageUrl", currentPageUrl);
				i.putExtra("currentWebpageTitle", pageTitle);
				startActivity(i);
				break;
			case R.id.browser_open_videos:
				// Local videos need the running local server. From Marshmallow on, the storage
				// permission is requested first when it is missing.
				if (serverStarted) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							requestStoragePermission();
						} else {
							openFilePicker();
						}
					} else {
						openFilePicker();
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(instance);
								builder.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_title))
										.setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_msg))
										.setCancelable(false)
										.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {
											}
										});
								final AlertDialog alert = builder.create();
								alert.show();
							} catch (WindowManager.BadTokenException e) {
								Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
							}
						}
					});
				}
				break;
			case R.id.settings_menu_item:
				openingStore = true;
				i = new Intent(this, SettingsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.putExtra("currentWebpageUrl", currentPageUrl);
				i.putExtra("defaultHomepageUrl", buildHomepageUrl());
				startActivity(i);
				break;
			case R.id.shop_menu_item:
				if (analyticsTracker != null) {
					analyticsTracker.send(new HitBuilders.EventBuilder()
							.setCategory("menu_shop")
							.setAction("go_to_shop")
							.build());
				}
				showUltimateDialog();
				break;
			case R.id.support_menu_item:
				urlField.setText(getResources().getString(R.string.browser_cast_support)
						+ "&v=" + AppStatus.getInstance(this).getVersionString()
						+ "&r=" + AppStatus.getInstance(this).getCountryCode());
				loadUrlFromInput(false, false, false);
				break;
			case R.id.rate_menu_item:
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setTitle(getResources().getString(R.string.rating_from_menu_popup_title))
							.setMessage(getResources().getString(R.string.rating_from_menu_popup_msg))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.rating_from_menu_popup_yes_button), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									if (analyticsTracker != null) {
										analyticsTracker.send(new HitBuilders.EventBuilder()
												.setCategory("rate_app")
												.setAction("rate_now_from_menu_enojy_yes")
												.build());

									}
									ratingRemindLater = false;
									prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
									prefsEditor.commit();
									// The same market-then-web fallback as showRatingDialog, with
									// different intent flags.
									Uri uri = Uri.parse("market://details?id=" + (LicenseChecker.isUltimateUnlocked(appContext.getApplicationContext()) ? "de.zallarex.video.tv.cast.browser.ultimate" : appContext.getPackageName()));
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
									goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
											Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
											Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									try {
										startActivity(goToMarket);
									} catch (ActivityNotFoundException e) {
										Uri goToStore = Uri.parse("http://play.google.com/store/apps/details?id=" + (LicenseChecker.isUltimateUnlocked(appContext.getApplicationContext()) ? "de.zallarex.video.tv.cast.browser.ultimate" : appContext.getPackageName()));
										startActivity(new Intent(Intent.ACTION_VIEW, goToStore));
									}
								}
							})
							.setNegativeButton(getResources().getString(R.string.rating_from_menu_popup_no_button), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									sendFeedbackMail("Report Problem");
									if (analyticsTracker != null) {
										analyticsTracker.send(new HitBuilders.EventBuilder()
												.setCategory("rate_app")
												.setAction("rate_now_from_menu_enojy_no")
												.build());
									}
								}
							});
					final AlertDialog alert = builder.create();
					alert.show();
				} catch (WindowManager.BadTokenException e) {
				}
				break;
			case R.id.about_menu_item:
				openingStore = true;
				i = new Intent(this, AboutActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		if (this.webView != null) {
			// Any custom (fullscreen) view is closed before pausing, but only while it is
			// shown.
			if (customViewShown && chromeClient != null) {
				this.chromeClient.onHideCustomView();
			}
			try {
				Method method = WebView.class.getMethod("onPause");
				method.invoke(webView);
			} catch (Exception e) {
				// Cannot pause webview on this device
				Log.e("MainActivity", "Webview onPause() not found");
				this.webView.loadData("", "text/html", "utf-8");
			}
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		// Show icons in the overflow menu
		if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
			// setOptionalIconsVisible is not public, so it is called by reflection on the
			// MenuBuilder class. A failure is logged, and icons then stay hidden in the overflow.
			try {
				Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
				m.setAccessible(true);
				m.invoke(menu, true);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
			}
		}
		menu.findItem(R.id.browser_open_bookmarks).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.browser_open_videos).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		if (isTablet) {
			menu.findItem(R.id.browser_open_videos).setTitle(getResources().getString(R.string.cast_local_videos_menu_tablet_title));
		} else {
			menu.findItem(R.id.browser_open_videos).setTitle(getResources().getString(R.string.cast_local_videos_menu_phone_title));
		}
		menu.findItem(R.id.settings_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.shop_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.support_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.rate_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.about_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);

		// The rate item disappears once the user has rated or declined.
		if (!ratingRemindLater) {
			optionsMenu.findItem(R.id.rate_menu_item).setVisible(false);
		}

		optionsMenu.findItem(R.id.cast_on_menu_item)
				.setOnMenuItemClickListener(castMenuListener);
		optionsMenu.findItem(R.id.cast_connected_menu_item)
				.setOnMenuItemClickListener(castConnectedClickListener);
		optionsMenu.findItem(R.id.cast_on_menu_item).setVisible(false);
		optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(true);
		optionsMenu.findItem(R.id.cast_connected_menu_item).setVisible(false);
		if (AppStatus.getInstance(appContext).checkWifiConnection(appContext, false)) {
			if (discoveryManager != null && discoveryManager.getCompatibleDevices().size() == 0) {
				optionsMenu.findItem(R.id.cast_on_menu_item).setVisible(false);
				optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(true);
				optionsMenu.findItem(R.id.cast_connected_menu_item).setVisible(false);
			} else if (connectedDevice != null && connectedDevice.isConnected()) {
				optionsMenu.findItem(R.id.cast_on_menu_item).setVisible(false);
				optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(false);
				optionsMenu.findItem(R.id.cast_connected_menu_item).setVisible(true);
			} else {
				optionsMenu.findItem(R.id.cast_on_menu_item).setVisible(true);
				optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(false);
				optionsMenu.findItem(R.id.cast_connected_menu_item).setVisible(false);
			}
		}
		// The refresh and stop items follow pageLoading, which onPageStarted and onPageFinished
		// set.
		if (pageLoading) {
			optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
			optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
		} else {
			optionsMenu.findItem(R.id.refresh_menu_item).setVisible(true);
			optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
				final HashMap<String, Integer> permissionResults = new HashMap<>();
				// READ_EXTERNAL_STORAGE is preset to denied and only overwritten by returned
				// results, so an empty permissions array (an interrupted request) is not taken as a
				// grant and the picker stays closed.
				permissionResults.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
				// Each returned permission overwrites its preset value. Example: permissions
				// ["READ_EXTERNAL_STORAGE"] with grantResults [0] maps it to PERMISSION_GRANTED,
				// which is 0.
				for (int i = 0; i < permissions.length; i++) {
					permissionResults.put(permissions[i], grantResults[i]);
				}
				if (permissionResults.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					// The picker opens 1000 ms after the grant, on the UI thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									openFilePicker();
								}
							});
						}
					}, 1000);
				} else {
					// A denial offers the app's system settings page, where the permission can be
					// granted by hand.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								final AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
								alertDialog.setTitle(getResources().getString(R.string.permission_denied_title));
								alertDialog.setMessage(getResources().getString(R.string.permission_denied_msg));
								alertDialog.setCancelable(true);
								alertDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
								alertDialog.setPositiveButton(getResources().getString(R.string.permission_denied_open_settings_btn),
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									}
								});
								final Dialog dialog = alertDialog.create();
								dialog.show();
							} catch (WindowManager.BadTokenException e) {
								Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
							}
						}
					});
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys are the ones onCreate reads back.
		outState.putBoolean("is_loading", pageLoading);
		outState.putString("movie_url_to_pLay", movieUrlToPlay);
		outState.putString("movie_playing", moviePlaying);
		outState.putString("movie_url_displayed", displayedMovieUrl);
		outState.putString("embedded_player_url", currentUrl);
		outState.putString("parser_url", parserUrl);
		outState.putString("current_webpage_url", currentPageUrl);
		outState.putBoolean("banner_ad_loaded", bannerAdLoaded);
		outState.putBoolean("interstitial_ad_video_Loaded", interstitialAdLoaded);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d("MainActivity", "onResume()");
		
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		
		// check license
		backPressedOnce = prefs.getBoolean("l", false);
		// backPressedOnce holds the "l" preference here. While it is false,
		// LicenseChecker.checkLicense runs on every resume. sendFeedbackMail reads it for the mail
		// subject.
		if(!backPressedOnce) {
			LicenseChecker.checkLicense(appContext);
		}
		
		// check if the pro app is installed
		if(isPackageInstalled(appContext, appContext.getPackageName() + ".pro") && proAppDialogShown == false ) {
			// The companion package is this package's name plus ".pro". The start button launches
			// it and finishes this activity.
			try {
				// proAppDialogShown is set to true only after show() returns. A
				// BadTokenException leaves it unchanged, so the next resume tries the dialog
				// again.
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getResources().getString(R.string.pro_app_detect_title))
				.setMessage(getResources().getString(R.string.pro_app_detect_msg))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.pro_app_detect_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						proAppDialogShown = false;
						
						Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName() + ".pro");
						startActivity(intent);
						
						MainActivity.this.finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// user doesn't want to start the app
						proAppDialogShown = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// user doesn't want to start the app
						proAppDialogShown = false;
					}
				});
				builder.create().show();
				
				// prevent from displaying two times
				proAppDialogShown = true;
			} catch(WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
		
		// Wi-Fi, a missing WebView and available updates are checked through AppStatus on every
		// resume.
		AppStatus.getInstance(appContext).checkWifiConnection(appContext, true);
		
		AppStatus.getInstance(appContext).showWebViewMissingDialog(appContext, sdkVersion);

		AppStatus.getInstance(appContext).checkForUpdate(appContext);
		
		// The analytics setting maps onto the Google Analytics opt-out; the default is opted in.
		analyticsEnabled = prefs.getBoolean("analyticsEnabled", true);
        GoogleAnalytics.getInstance(appContext).setAppOptOut(!analyticsEnabled);
        
        // This pairs with onStop: a cast service started there while a cast was on is stopped
        // again here.
        if(castActive == true) {
        	stopCastService();
        }
        // start local server
        startLocalServer();
		
        // Reset right after the server start, since any activity that was opened with it set has
        // now returned.
        openingStore = false;
		
		// init web view
		setupWebView();
		
		// @onPrepareOptionsMenu() is not called automatically if the device has a hardware key
        supportInvalidateOptionsMenu();

		// update Google Play Services if needed
		int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this);
	    // A Play services problem shows the library's error dialog; failures to show it are
	    // ignored.
	    if(playServicesStatus != ConnectionResult.SUCCESS){
	    	try {
	             Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 1);
	             dialog.show();
	            } catch(Exception e) {
	            	// error on trying to show the Google Play services dialog
	            }
	     }

		// send screen name to Google Analytics
		if(analyticsTracker != null) {
			analyticsTracker.setScreenName("Browser");
			analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

        // init ratingRemindLater
        if(prefs.contains("ratingRemindLater") == false){
        	// The rating preference is written as true on first run only, so the read further down
        	// finds a stored value.
        	prefsEditor.putBoolean("ratingRemindLater", true);
        	prefsEditor.commit();
        }

        // set default bookmarks
		if (prefs.getBoolean("firstAppStart", true)) {
			// Default bookmarks are added once. The flag is written first, then "youtube" is
			// always added, "vimeo" only below Lollipop and "vevo" on every version except Jelly
			// Bean MR1, and the store is saved.
			prefsEditor.putBoolean("firstAppStart", false);
			prefsEditor.commit();
			
			final Bookmark youtubeBookmark = new Bookmark("http://www.youtube.com", "Youtube");
			final Bookmark vimeoBookmark = new Bookmark("http://www.vimeo.com", "Vimeo");
			final Bookmark vevoBookmark = new Bookmark("http://www.vevo.com", "Vevo");
			
			BookmarksActivity.bookmarkStore.root.addBookmark(youtubeBookmark);
			if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
				BookmarksActivity.bookmarkStore.root.addBookmark(vimeoBookmark);
			}
			if (sdkVersion != Build.VERSION_CODES.JELLY_BEAN_MR1) {
				BookmarksActivity.bookmarkStore.root.addBookmark(vevoBookmark);
			}
			System.out.println("Set default Bookmarks.");
			BookmarksActivity.bookmarkStore.save();
		}
		
		// show app intro
		if (!prefs.getBoolean("showIntroDone", false)) {
			showIntro();
		}

		// Purchase flags are read again on each resume, after any store visit.
		loadPurchases();
		
		// A premium user still on the free start page is sent to buildHomepageUrl, which now
		// returns the premium page.
		if(premiumUser && !TextUtils.isEmpty(currentPageUrl)) {
			if(currentPageUrl.contains("http://vendor.example/tv-cast/index.html")) {
				urlField.setText(buildHomepageUrl());
				loadUrlFromInput(false, false, false);
			}
		}
		
		// hide banner ad
		if (premiumUser == true || adBlockerInstalled == true || bannerVisible || flashBlocked || hasParentalControl || adsHidden) {
			// Any ad-free flag hides the banner immediately.
			bannerAdLoaded = false;
			hideBannerAd();
		}
		
		// The counters and settings are reread from preferences on every resume.
		usesCount = prefs.getInt("usesCount", 0);
		ratingRemindLater = prefs.getBoolean("ratingRemindLater", true);
		
		// get latest homepage url
		homepageUrl = prefs.getString("homepageSavedUrl", buildHomepageUrl());
		
		if(sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb the ad blocker is always on. From Honeycomb on it follows
			// "adBlockerEnabled", which defaults to off.
			adBlockerEnabled = true;
		} else {
			adBlockerEnabled = prefs.getBoolean("adBlockerEnabled", false);
		}
		
		autoconnectEnabled = prefs.getBoolean("autoconnectEnabled", true);
		
		// call WebView.onResume() via reflection, reload the page if it is missing
		try {
			// The reflection mirrors onPause. If the call fails, currentPageUrl is loaded again.
			Method m = WebView.class.getMethod("onResume");
			m.invoke(webView);
		} catch (Exception e) {
			Log.e("MainActivity", "Webview onResume() not found");
			
			webView.loadUrl(currentPageUrl);
		}
		
		// set desktop user agent
		desktopMode = prefs.getBoolean("useragentEnabled", false);
		// Desktop mode sets the desktop agent right away for the current WebView; applyUserAgent
		// keeps it for later loads.
		if(desktopMode && webView != null) {
			webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
		}
		
		// The desktop-mode hint snackbar shows on each resume while desktop mode is on and its
		// dialog is not open. Its action opens a dialog that can lead to settings.
		if(desktopModeDialogShown == false && desktopMode == true) {
			final Snackbar snackbar = Snackbar.make(anchorView, getResources().getString(R.string.desktop_mode_check_snackbar_message), Snackbar.LENGTH_LONG);
			snackbar.setActionTextColor(Color.WHITE)
			.setDuration(3000)
			.setCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					snackbarShowing = false;
				}
				
				@Override
				public void onShown(Snackbar snackbar) {
                }
			})
			.setAction(getResources().getString(R.string.desktop_mode_check_snackbar_action_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// desktopModeDialogShown stays true while the dialog is open, and every
						// button and the cancel path clear it.
						desktopModeDialogShown = true;
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
								builder.setCancelable(true);
								builder.setTitle(appContext.getString(R.string.desktop_mode_check_title));
								builder.setMessage(appContext.getString(R.string.desktop_mode_check_msg));
								
								builder.setPositiveButton(appContext.getString(R.string.desktop_mode_check_btn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										desktopModeDialogShown = false;
										
										instance.openingStore = true;
										
										// open settings
										Intent intent = new Intent(appContext, SettingsActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										intent.putExtra("defaultHomepageUrl", buildHomepageUrl());
										appContext.startActivity(intent);
									}
								});
								builder.setNegativeButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										desktopModeDialogShown = false;
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										desktopModeDialogShown = false;
									}
								});
								
								builder.create().show();
							} catch(WindowManager.BadTokenException e) {
								Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
							}
						}
			});
			
			// set colors and show with maxlines of 3
			View snackbarView = snackbar.getView();
			snackbarView.setBackgroundColor(Color.parseColor("#000000"));
			TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.WHITE);
			textView.setMaxLines(3);
			snackbar.show();
		}

		// The "browserClearHistoryFlag" preference clears the WebView history once and is then
		// reset.
		if(prefs.getBoolean("browserClearHistoryFlag", false)) {
			if(webView != null) {
				webView.clearHistory();
			}
			
			prefsEditor.putBoolean("browserClearHistoryFlag", false);
			prefsEditor.commit();			
		}
		
		// select active device
		if(autoconnectEnabled) {
			// With autoconnect on, a resume picks and connects a device if none is chosen yet.
			selectDevice();
		}
	}
	
    @Override
    protected void onStart() {
    	super.onStart();    
    }

    @Override
    protected void onStop() {
		// While a cast is on, the cast service is started and the local server is kept. Otherwise
		// both are stopped, though the server stays up while openingStore is true.
		if(castActive == true) {
			startCastService();
		} else {
    			stopLocalServer();
	    		stopCastService();
		}
		
    	super.onStop();
    }
	
	/**
	 * Starts the local http server that streams the selected local video under "/video".
	 */
	public void startLocalServer() {
		
		// Both server objects are created together, the "/video" route is added, and listen()
		// binds serverPort. Example: the first start listens on 0 and the system gives, say,
		// 41234; after stopLocalServer, a restart asks for 41234 again.
		if (serverStarted == false && asyncServer == null && httpServer == null) {

			try {

				asyncServer = new AsyncServer();
				httpServer = new AsyncHttpServer();
				
			} catch (Exception e) {

				// A construction failure leaves httpServer null, so only the setup error dialog
				// follows.
				serverStarted = false;

				runOnUiThread(new Runnable() {
					@Override 
					public void run() {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(instance);
							builder.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_title))
							.setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_msg))
							.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
								}
							});
							builder.create().show();
							
						} catch(WindowManager.BadTokenException e) {
							Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
						}
						
					}
				});
			}
			
			if(httpServer != null) {
				try {
					   
					httpServer.get("/video", new HttpServerRequestCallback() {
						@Override
						public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
							
							response.setContentType("video/*");
							
							  try {
								  response.sendStream(appContext.getContentResolver().openInputStream(localVideoUri),  getUriSize(localVideoUri));		
							  } catch (final FileNotFoundException e) {
								  // The request is answered and ended, so the device does not wait.
								  response.code(HttpURLConnection.HTTP_NOT_FOUND);
								  response.end();
								  runOnUiThread(new Runnable() {
										@Override 
										public void run() {
											try {
												AlertDialog.Builder builder = new AlertDialog.Builder(instance);
												builder.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_unknown_error_title))
												.setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_unknown_error_msg))
												.setCancelable(false)
												.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														
													}
												});
												builder.create().show();
												
											} catch(WindowManager.BadTokenException e) {
												Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
											}
											
										}
									});
							  }
						}
					});
					 
					// Errors after the start mark the server as stopped and show a dialog. The
					// server objects stay set, so startLocalServer's guard still finds them
					// non-null.
					httpServer.setErrorCallback(new CompletedCallback() {
						 
						@Override
						public void onCompleted(Exception e) {
							if (e != null) {
								serverStarted = false;
								
								runOnUiThread(new Runnable() {
									@Override 
									public void run() {
										try {
											AlertDialog.Builder builder = new AlertDialog.Builder(instance);
											builder.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_unknown_error_title))
											.setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_unknown_error_msg))
											.setCancelable(false)
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													
												}
											});
											builder.create().show();
											
										} catch(WindowManager.BadTokenException ert) {
											Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
										}
										
									}
								});

							}
						}
					});
					 
					// listen returns the server socket, and its local port is stored for
					// buildStreamUrl.
					serverPort = httpServer.listen(asyncServer, serverPort).getLocalPort();
		
					serverStarted = true;
					
				} catch (Exception e) {
					
					// A listen failure marks the server stopped and shows the setup error dialog.
					serverStarted = false;
					
					runOnUiThread(new Runnable() {
						@Override 
						public void run() {
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(instance);
								builder.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_title))
								.setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_msg))
								.setCancelable(false)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										
									}
								});
								builder.create().show();
								
							} catch(WindowManager.BadTokenException err) {
								Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
							}
							
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * Stops the local http server unless the store or settings are being opened.
	 */
	public void stopLocalServer() {
		
		// openingStore true means another screen of this app, or an ad, is in front, so the server
		// keeps running for it.
		if(openingStore == false) {
			if(httpServer != null) {
				httpServer.stop();
				httpServer = null;
			}
			
			if(asyncServer != null) {
				asyncServer.stop();
				asyncServer = null;
			}
			
			serverStarted = false;
		}

	}
	
    /**
     * Sends a "Left" command to the Roku player.
     */
    public void sendLeftKey() {
        sendKeypress("Left", true);
    }

    /**
     * Sends a "Right" command to the Roku player.
     */
    public void sendRightKey() {
        sendKeypress("Right", true);
    }

    /**
     * Sends a "Down" command to the Roku player.
     */
    public void sendDownKey() {
        sendKeypress("Down", true);
    }

    /**
     * Sends a "Up" command to the Roku player.
     */
    public void sendUpKey() {
        sendKeypress("Up", true);
    }

    /**
     * Sends a "Select" command to the Roku player.
     */
    public void sendSelectKey() {
        sendKeypress("Select", true);
    }
    
    /**
     * Sends a "Back" command to the Roku player.
     */
    public void sendBackKey() {
        sendKeypress("Back", true);
    }

    /**
     * Sends a "Home" command to the Roku player.
     */
    public void sendHomeKey() {
        sendKeypress("Home", true);
    }
    
    /**
     * Sends a "InstantReplay" command to the Roku player.
     */
    public void sendInstantReplayKey() {
        sendKeypress("InstantReplay", true);
    }
	
	/**
	 * Queries the active app of the Roku device and shows the poster image
	 * unless channel 15985 is the active app.
	 */
	private class RokuImageTask extends AsyncTask<String, String, String> {
		
	    /**
	     * Runs off the UI thread. Reads one read of at most 500 chars of the active-app answer. If
	     * that text contains "15985", nothing more happens; otherwise, or on any error, the poster
	     * image is shown.
	     */
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	boolean result = false;
	    	
			/* get saved Roku IP address */
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String rokuIp = prefs.getString("rokuIp", "");
			
	    	// Without a chosen device or a saved address, no query is made and result stays false.
	    	if(connectedDevice != null) {
	    		if(rokuIp != null && rokuIp.length() > 0 ) {
					String url = "http://" + rokuIp + ":8060/query/active-app";
					
					InputStream is = null;
					 
					try {
						URL u = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) u.openConnection();
						
						// Connect and read timeouts of 3 s keep the task short when the device
						// does not answer.
						conn.setReadTimeout(3000);
						conn.setConnectTimeout(3000);
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						
						// Starts the query
						conn.connect();
						// An error status makes getInputStream throw an IOException, which leaves
						// result false.
						conn.getResponseCode(); 
						is = conn.getInputStream();
						
						Reader reader = null;
						reader = new InputStreamReader(is, "UTF-8");        
					    // A single read fills at most 500 chars. Unused slots stay '\0', which
					    // does not affect the contains test.
					    char[] buffer = new char[500];
					    reader.read(buffer);
					    
					    String info = new String(buffer);
					    
					    if(info.contains("15985")) {
					    	// channel 15985 is the active app
					    	result = true;
					    } else {
					    	result = false;
					    }
					    
					} catch (ProtocolException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
					     // Makes sure that the InputStream is closed
					     if (is != null) {
			                  try {
			                  	is.close();
			                  } catch(IOException e) {
			                  	e.printStackTrace();
			                  }
			              }
					}
					
	    		}
	    	}
	    	

	    	// show the poster image
	    	if(result == false) {
				MediaInfo posterInfo = new MediaInfo(posterUrl, "image/png", null, null);
				if (posterInfo != null && connectedDevice != null && connectedDevice.getMediaPlayer() != null)
				{
					// The poster is sent only while a device with a MediaPlayer is still present.
					connectedDevice.getMediaPlayer().displayImage(posterInfo, null);
				}
	    	}

	   		
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    }
	}


    /**
     * Handles progress, titles, JavaScript dialogs, storage quotas and fullscreen video.
     * Fullscreen video is moved into a black container on the decor view, and exitFullscreen
     * undoes that.
     */
    class FullscreenChromeClient extends WebChromeClient implements android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener {

        // check if fullscreen video container is shown
        public boolean isFullscreen() {
            return customViewShown;
        }

        // show an indeterminate progress bar while the video loads
        @Override
        public View getVideoLoadingProgressView() {
            ProgressBar loadingBar = new ProgressBar(appContext);
            loadingBar.setIndeterminate(true);
            return loadingBar;
        }

        // handle progress bar
        @Override
        public void onProgressChanged(WebView view, int progress) {

            // The bar appears on the first update below 100 and hides at 100.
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
            // An empty title falls back to "Web Page", which is what the bookmarks screen
            // receives.
            if ((title != null) && (title.length() > 0)) {
                pageTitle = title;
            } else {
                pageTitle = "Web Page";
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // Claims new-window requests without sending resultMsg, so no new window opens.
            return true;
        }

        // handle fullscreen change
        @SuppressWarnings({"deprecation", "unchecked"})
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // set audiostream
            ((Activity) appContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Set here as well as in showFullscreenView, so back and pause see fullscreen even for
            // views shown through the else branch below.
            customViewShown = true;

            // The callback is kept for exitFullscreen, which reports the view as hidden through
            // it.
            customViewCallback = callback;
            if (view instanceof FrameLayout) {
                FrameLayout containerLayout = (FrameLayout) view;

                // read current video url
                if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                    // read and store current video url
                    if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                        try {
                            // Before KitKat, the video's URI is read by reflection from private
                            // framework fields into currentUrl. From Honeycomb it goes through the
                            // HTML5VideoFullScreen surface's outer object; on Gingerbread through
                            // VideoView's mUri. parseHTML's UI step later passes currentUrl to
                            // addMediaUrl with the popup forced. Failures only print the stack
                            // trace.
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

                // A VideoView child is moved into the app's own container and gets listeners that
                // leave fullscreen when playback ends. Any other view is shown as it is.
                if (containerLayout.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) containerLayout.getFocusedChild();
                    containerLayout.removeView(video);
                    showFullscreenView(video);
                    videoView = video;

                    videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(android.media.MediaPlayer mp) {
                            exitFullscreen();
                        }
                    });

                    // Returning false makes android.media.MediaPlayer call the completion listener after an
                    // error. That way an error also leaves fullscreen.
                    videoView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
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
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            exitFullscreen();
        }

        private void showFullscreenView(View view) {
            // Back on key-up inside the container leaves fullscreen instead of reaching
            // onBackPressed.
            fullscreenContainer = new FrameLayout(appContext) {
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
            // Added to the decor view with matching size, so the container covers the whole
            // window.
            contentContainer.addView(fullscreenContainer, layoutParameters);
            customViewShown = true;
        }

        // simply detach fullscreen container
        public void exitFullscreen() {
            // Does nothing unless fullscreen is shown, so repeated calls from castVideo, onPause
            // and the back key have no effect.
            if (isFullscreen()) {
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                contentContainer.removeView(fullscreenContainer);
                // The WebView is told the view was hidden, and the volume keys return to the
                // default stream.
                customViewCallback.onCustomViewHidden();
                ((Activity) appContext).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                customViewShown = false;
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // With the ad blocker on, page alerts, confirms and prompts are dropped silently.
            // Otherwise an info dialog shows the message. Either way the page gets cancel, so
            // confirm returns false and prompt returns null.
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
            // beforeunload is always confirmed, so a page cannot hold up navigation.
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
            // Grants what the page asks for. Example: 4 MB already used and 1 MB more estimated
            // raise the quota to 5 MB.
            quotaUpdater.updateQuota(totalUsedQuota + estimatedSize);
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // The app cache limit grows by the requested amount on top of the current quota.
            quotaUpdater.updateQuota(quota + requiredStorage);
        }

        @Override
        public void onPrepared(android.media.MediaPlayer mp) {
        }

        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public void onCompletion(android.media.MediaPlayer mp) {
            // Completion reported by the media player closes the custom view.
            onHideCustomView();
        }

        // show an info dialog instead of the page's js dialog
        private void showJsDialog(String message, String dialogType) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                        builder.setCancelable(true);

                        // Users with an ad-free flag are pointed to settings to switch the blocker
                        // on; others are offered the store.
                        if (premiumUser || adBlockerInstalled || bannerVisible || flashBlocked || hasParentalControl || adsHidden) {

                            builder.setMessage(String.format(getResources().getString(R.string.browser_adblocker_disabled_js_message), message));
                            builder.setPositiveButton(getResources().getString(R.string.browser_adblocker_enable_adblocker),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            openingStore = true;
                                            Intent intent = new Intent(appContext, SettingsActivity.class);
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
                                            openingStore = true;
                                            if (analyticsTracker != null) {
                                                analyticsTracker.send((new HitBuilders.EventBuilder()).setCategory("js_popup").setAction("go_to_shop").build());
                                            }
                                            Intent intent = new Intent(appContext, IABStoreActivity.class);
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




    /**
     * WebViewClient that injects helper scripts into each http page and sends GET requests through
     * handleRequest. It also shows the SSL and HTTP auth dialogs.
     *
     * Routes every link tapped in the WebView. It returns true whenever it has dealt with the URL
     * itself, including loading it through webView.loadUrl, so the WebView never loads it on its
     * own. It returns false only when a non-web URL cannot be parsed as an intent URI.
     */
    class AdBlockWebViewClient extends WebViewClient {





        /**
         * The blocker used both for request filtering and for tapped links. It is built with the
         * activity as its context.
         */
        private AdBlocker adBlocker;  // The Ad Block class

        //Constructor that creates ad blocker
        public AdBlockWebViewClient() {
            super();
            adBlocker = new AdBlocker(appContext);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse handleRequest(final String url, final Map<String, String> headers) {

            // With blocking active, a blocked URL gets an empty text/plain body. Without it, free
            // users have each distinct blocked URL counted toward the snackbar and the request
            // loads normally. Counting stops once that snackbar has been shown.
            if (adBlockerEnabled && !adBlockerDisabled) {
                if (this.adBlocker.isBlocked(url)) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                }
            } else if (!premiumUser && !adBlockerInstalled && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden
                    && !adSnackbarShown && this.adBlocker.isBlocked(url)) {
                // count each blocked ad url once and suggest the adblocker
                if (blockedUrls != null && !blockedUrls.contains(url)) {
                    blockedAdCount++;
                    blockedUrls.add(url);
                    showTrackingSnackbar();
                }
                // Returning null here also skips the media sniffing below for counted ad URLs.
                return null;
            }

            // Media sniffing is skipped when bypassFilter is set, for reCAPTCHA and "areyouhuman"
            // checks, for resource URLs and whenever handleRequestUrl returns true. The regex also skips
            // stream segments: "seg1.ts", "seg1.ts?x=1", "a.m4s#t" match, "seg1.tsx" does not.
            if (!bypassFilter && !url.toLowerCase(Locale.getDefault()).contains("google.com/recaptcha") && !url.toLowerCase(Locale.getDefault()).contains("areyouhuman") && !MainActivity.this.isResourceUrl(url) && !url.toLowerCase(Locale.getDefault()).matches("^.*(\\.ts|\\.m4s)(#.*|\\?.*|$)")
                    && !handleRequestUrl(url, null, false)) {

                // Every qualifying request gets its own thread with a Looper. The Handler delays
                // the fetch by 500 ms, and afterwards the Looper is quit, so Looper.loop returns
                // and the thread ends.
                Thread t = new Thread() {
                    public Handler handler;

                    @Override
                    public void run() {
                        Looper.prepare();

                        // Creates a handler that will be used as a timer (500 ms)
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Request.Builder request = new Request.Builder();

                                // Picks the agent by the same host rules as applyUserAgent,
                                // starting from the page's own User-Agent header when the request
                                // carried one. Desktop mode overrides everything.
                                String userAgent = webViewUserAgent;
                                if (headers != null && !TextUtils.isEmpty(headers.get("User-Agent"))) {
                                    userAgent = headers.get("User-Agent");
                                }

                                // overwrite user agent for YouTube
                                if (url.contains("youtube.com") && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                                    userAgent = iosUserAgent;
                                } else if (url.contains("dailymotion") || url.contains("dmcdn")) {
                                    userAgent = userAgentDailymotion;
                                } else if (url.contains("daserste.de")) {
                                    userAgent = iosUserAgent;
                                } else if (url.contains("vimeo.com")) {
                                    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                                        userAgent = webViewUserAgent;
                                    } else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                                        userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
                                    }
                                } else {
                                    userAgent = url.contains("vevo.com") ? iosUserAgent : webViewUserAgent;
                                }

                                // Use desktop UA if Desktop Mode is enabled
                                if (desktopMode) {
                                    userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
                                }

                                okhttp3.Response response = null;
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

                                    // Every non-empty header the WebView sent is added as well.
                                    if (headers != null && headers.entrySet() != null) {
                                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                                            if (entry != null && !(TextUtils.isEmpty(entry.getKey())) && !(TextUtils.isEmpty(entry.getValue()))) {
                                                request.addHeader(entry.getKey(), entry.getValue());
                                            }
                                        }
                                    }

                                    // OkHttp executes the GET in full. The WebView loads its own
                                    // copy independently, since handleRequest returns null.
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

                                        // Media is recognised by content type only: any video type
                                        // except video/mp2t, or an HLS, DASH or Smooth Streaming
                                        // manifest, and never on a 204 answer. Example:
                                        // "application/vnd.apple.mpegurl" is added; "video/mp2t"
                                        // segments are not.
                                        String contentType = response.header("Content-Type", "").toLowerCase();

                                        // Add found media url only, if content type is video or a playlist/manifest and data was received
                                        if (!TextUtils.isEmpty(contentType) && response.code() != HttpURLConnection.HTTP_NO_CONTENT) {
                                            if (contentType.contains("video") && !contentType.equals("video/mp2t") || contentType.contains("x-mpegurl") || contentType
                                                    .contains("vnd.apple.mpegurl") || contentType.contains("dash+xml") || contentType.contains("vnd.ms-sstr+xml")) {
                                                // The URL after redirects is the one that gets
                                                // added, so a short link that resolves to a manifest
                                                // records the manifest.
                                                String currentMediaUrl = response.request().url().toString();
                                                if (!TextUtils.isEmpty(currentMediaUrl)) {

                                                    // A final URL that looks like a resource is dropped
                                                    // even when it has a video type.
                                                    if (MainActivity.this.isResourceUrl(currentMediaUrl)) {
                                                        if (response != null) {
                                                            response.body().close();
                                                            handler.getLooper().quit();
                                                        }
                                                        return;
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
                                    // On any failure the body is closed if there is one and the
                                    // Looper is quit, so the thread still ends.
                                    if (response != null) {
                                        response.body().close();
                                    }
                                    handler.getLooper().quit();
                                }
                            }
                        }, 500);

                        // start the timer
                        Looper.loop();
                    }
                };
                t.start();
            }
            // Always null for sniffed requests, so the WebView fetches the resource itself.
            return null;
        }

        // show Snackbar if multiple Video Ad Pop Up tracked
        private void showTrackingSnackbar() {

            // The snackbar appears exactly when the 30th distinct blocked URL is counted, and only
            // if no other snackbar is on screen.
            if (blockedAdCount == 30 && !adSnackbarShown && !snackbarShowing) {

                // snackbarShowing blocks a second snackbar until this one is dismissed.
                // adSnackbarShown, set after show(), also stops further counting in handleRequest.
                snackbarShowing = true;

                Snackbar snackbar = Snackbar
                        .make(anchorView, getResources().getString(R.string.browser_adblocker_snackbar_message_ads_tracking), Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.WHITE)
                        .setDuration(7000)
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                snackbarShowing = false;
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
                                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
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
                                                            Intent intent = new Intent(appContext, IABStoreActivity.class);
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
                sbView.setBackgroundColor(Color.RED);
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(3);
                snackbar.show();

                // Set after show(). From here on, blocked URLs are no longer counted for this
                // page.
                adSnackbarShown = true;

            }
        }

        /** Method to show the correct error dialogs when an SSL cert error occurs.
         *  @param mwv WebView the dialog will be shown on
         *  @param handler SslErrorHandler object that will be used to allow or cancel the ssl request
         *  @param error SslError object that provides information about the ssl error
         *  @param errorTypeInt Integer representing which error type occured */
        @SuppressLint("NewApi")
        private void showSslError(WebView mwv, final SslErrorHandler handler, final SslError error, int errorTypeInt) {
            // Builds a message for each error type and lets the user proceed or cancel. Types
            // other than untrusted, mismatch and date leave the message empty under the generic
            // title.
            String message = "";
            String errorTitle = getResources().getString(R.string.sslErrorTitle);
            String errorUrl = "";

            // Get the url where the error occured
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                errorUrl = error.getUrl();
            else {
                String errorString = error.toString();
                int sslErrorIndex = errorString.lastIndexOf(" on URL: ");
                errorUrl = errorString.substring(sslErrorIndex + 9);
            }

            // Set common part of the message to be shown in the error dialog box.
            String warningMessageFull = getResources().getString(R.string.sslWebsiteWarning);
            String agreeToContinue = getResources().getString(R.string.sslProceedQuestion);

            // Generate the correct message depending on the error type that occurred.
            if (errorTypeInt == SslError.SSL_UNTRUSTED) {
                message = String.format(getResources().getString(R.string.sslUntrustedMessage), errorUrl);
                errorTitle = getResources().getString(R.string.sslUntrustedTitle);
            }
            else if (errorTypeInt == SslError.SSL_IDMISMATCH) {
                // For a host mismatch, the certificate's common name is shown next to the URL.
                String certName = error.getCertificate().getIssuedTo().getCName();

                message = String.format(getResources().getString(R.string.sslIdMismatchMessage), errorUrl, certName);
                errorTitle = getResources().getString(R.string.sslIdMismatchTitle);
            }
            else if (errorTypeInt == SslError.SSL_DATE_INVALID) {
                Date currentDate = Calendar.getInstance().getTime();
                Date validNotAfterDate = error.getCertificate().getValidNotAfterDate();

                // The certificate has expired when now is after its notAfter date. Otherwise it is
                // not yet valid, and its notBefore date is shown instead.
                if (currentDate.after(validNotAfterDate)) {
                    message = String.format(getResources().getString(R.string.sslExpiredMessage), errorUrl, validNotAfterDate.toString());
                    errorTitle = getResources().getString(R.string.sslExpiredTitle);
                }
                else {
                    Date validNotBeforeDate = error.getCertificate().getValidNotBeforeDate();
                    message = String.format(getResources().getString(R.string.sslNotYetValidMessage), errorUrl, validNotBeforeDate.toString());
                    errorTitle = getResources().getString(R.string.sslNotYetValidTitle);
                }
            }

            try {
                // Show the alert dialog allowing user to choose how to proceed
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(message+" "+warningMessageFull+"\n\n"+agreeToContinue)
                        .setTitle(errorTitle)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User chose to proceed to the page on invalid SSL cert
                                handler.proceed();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User selected cancel so we will not proceed to the URL
                                handler.cancel();
                            }
                        });
                Dialog dialog = builder.create();
                // The dialog cannot be closed by back or by an outside touch, so the handler gets
                // proceed or cancel from one of the buttons.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            catch (WindowManager.BadTokenException bte) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }

        /** Injects dynamic scripts into a page. These scripts aid us in retrieving unusual resource types.
         *  @param mwv WebView to inject the scripts into
         *  @param url The URL of the current page */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void injectPageScripts(WebView mwv, String url) {
            // make HTML5 video report support for MP4 and HLS
            if ((sdkVersion >= Build.VERSION_CODES.KITKAT) && (mwv != null)) {
                // Injection runs on both page start and page finish. Each script checks its own
                // marker variable (injected_types, injected, injected_video), so a second run in
                // the same page does nothing. KitKat and later use evaluateJavascript; older
                // versions use javascript: URLs. canPlayType answers 'probably' for mp4 and HLS
                // and '' for everything else.
                mwv.evaluateJavascript("if (injected_types != 1) {" +
                        "\ttry {" +
                        "\t\tvar injected_types=1;" +
                        "   \twindow.HTMLVideoElement.prototype.canPlayType = function(type) {" +
                        "   \t   return type.indexOf('video/mp4') > -1 ? 'probably' : type.indexOf('application/x-mpegURL') > -1 ? 'probably' : '';" +
                        "   \t};" +
                        "\t}" +
                        "\tcatch(err) {" +
                        "\t\tvar injected_types=0;" +
                        "\t}" +
                        "}", null);
            } else {
                mwv.loadUrl("javascript:if (injected_types != 1) {" +
                        "\ttry {" +
                        "\t\tvar injected_types=1;" +
                        "   \twindow.HTMLVideoElement.prototype.canPlayType = function(type) {" +
                        "   \t   return type.indexOf('video/mp4') > -1 ? 'probably' : type.indexOf('application/x-mpegURL') > -1 ? 'probably' : '';" +
                        "   \t};" +
                        "\t}" +
                        "\tcatch(err) {" +
                        "\t\tvar injected_types=0;" +
                        "\t}" +
                        "}");
            }

            // reset the ad-blocker's page variable
            if (adBlockerEnabled) {
                if ((sdkVersion >= Build.VERSION_CODES.KITKAT) && (mwv != null)) {
                    mwv.evaluateJavascript("var _0x69d7 = null;", null);
                }
                else {
                    mwv.loadUrl("javascript:var _0x69d7 = null;");
                }
            }

            // reset the injection marker on older devices
            if (sdkVersion <= Build.VERSION_CODES.KITKAT) {
                // On these versions, the 'injected' marker is reset to 0 before the HTML script,
                // so that script runs again on each call.
                mwv.loadUrl("javascript:var injected=0;");
            }

            // pass the page HTML to the HtmlViewer interface, then again every three seconds
            if ((sdkVersion >= Build.VERSION_CODES.KITKAT) && (mwv != null)) {
                // Sends document.documentURI and the whole html element to HtmlViewer.parseHTML
                // once and then every 3000 ms, so the page is parsed again as its scripts change
                // it.
                String headVal= "if (injected != 1){\ttry {" +
                        "\t\twindow.HtmlViewer.parseHTML(document.documentURI,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');" +
                        "\t\twindow.setInterval(function(){" +
                        "\t\t\twindow.HtmlViewer.parseHTML(" +
                        "\t\t\t\tdocument.documentURI,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'" +
                        "\t\t\t);" +
                        "\t\t}, 3000);" +
                        "\t\tvar injected=1;" +

                        "\t}" +
                        "\tcatch(err) {" +
                        "\t\tvar injected=0;" +
                        "\t}" +
                        "}";

                mwv.evaluateJavascript(headVal, null);
            }
            else {
                mwv.loadUrl("javascript:if (injected != 1){" +
                        "\ttry {" +
                        "\t\twindow.HtmlViewer.parseHTML(document.documentURI,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');" +
                        "\t\twindow.setInterval(function(){" +
                        "\t\t\twindow.HtmlViewer.parseHTML(" +
                        "\t\t\t\tdocument.documentURI,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'" +
                        "\t\t\t);" +
                        "\t\t}, 3000);" +
                        "\t\tvar injected=1;" +
                        "\t}" +
                        "\tcatch(err) {" +
                        "\t\tvar injected=0;" +
                        "\t}" +
                        "}");
            }


            // hook video play() to report the video source
            if ((sdkVersion >= Build.VERSION_CODES.KITKAT) && (mwv != null)) {

                // Wraps HTMLVideoElement.prototype.play so that each play() first reports this.src
                // to HtmlViewer.videoSrc and then calls the original with the same arguments.
                String overrideVal= "if (injected_video != 1) {\ttry {" +
                        "   \twindow._origVideoPlayProto = window.HTMLVideoElement.prototype.play;" +
                        "   \twindow.HTMLVideoElement.prototype.play = function() {" +
                        "   \t   var v = this;" +
                        "   \t   window.HtmlViewer.videoSrc(v.src);" +
                        "   \t   window._origVideoPlayProto.apply(v, arguments);" +
                        "   \t};" +

                        "\t\tvar injected_video=1;" +

                        "\t}" +
                        "\tcatch(err) {" +
                        "\t\tvar injected_video=0;" +
                        "\t}" +
                        "}";

                mwv.evaluateJavascript(overrideVal, null);
            }
            else {
                mwv.loadUrl("javascript:if (injected_video != 1) {" +
                        "\ttry {" +
                        "   \twindow._origVideoPlayProto = window.HTMLVideoElement.prototype.play;" +
                        "   \twindow.HTMLVideoElement.prototype.play = function() {" +
                        "   \t   var v = this;" +
                        "   \t   window.HtmlViewer.videoSrc(v.src);" +
                        "   \t   window._origVideoPlayProto.apply(v, arguments);" +
                        "   \t};" +

                        "\t\tvar injected_video=1;" +

                        "\t}" +
                        "\tcatch(err) {" +
                        "\t\tvar injected_video=0;" +
                        "\t}" +
                        "}");
            }

            // request the highest YouTube player quality
            if (url.contains("youtube.com")) {
                if ((sdkVersion >= Build.VERSION_CODES.KITKAT) && (mwv != null)) {
                    // Writes a 'yt-player-quality' entry with data "highres" into the page's
                    // localStorage.
                    mwv.evaluateJavascript("window.localStorage.setItem('yt-player-quality','{\"data\":\"highres\",\"expiration\":9999999999999,\"creation\":1}')", null);
                } else {
                    mwv.loadUrl("javascript:window.localStorage.setItem('yt-player-quality','{\"data\":\"highres\",\"expiration\":9999999999999,\"creation\":1}')");
                }

            }
        }

        //############ Overrides ####################
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form reposts are always resent, without asking the user.
            resend.sendToTarget();

            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onPageFinished(WebView mwv, String url) {
            super.onPageFinished(mwv, url);

            // The finished URL is stored first. Injection then runs only for http and https pages.
            finishedPageUrl = url;

            if (webView != null) {
                if ((url != null) && (url.startsWith("http"))) {
                    injectPageScripts(webView, url);
                }
            }

            // currentPageUrl follows the page that actually finished loading.
            currentPageUrl = url;

            if ((mwv != null) && (mwv.getTitle() != null) && (mwv.getTitle().length() > 0)) {
                pageTitle = mwv.getTitle();
            }
            else {
                pageTitle = "Web Page";
            }

            // Show the reload menu item now that the load has completed
            if (optionsMenu != null) {
                MenuItem refreshMenuItem = optionsMenu.findItem(R.id.refresh_menu_item);
                refreshMenuItem.setVisible(true);

                MenuItem cancelLoadMenuItem = optionsMenu.findItem(R.id.cancel_loading_menu_item);
                cancelLoadMenuItem.setVisible(false);
            }

            // Clearing pageLoading lets parseHTML accept pages again, and the cookie flush stores
            // the page's cookies.
            pageLoading = false;
            flushCookies();

            updateBannerVisibility();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onPageStarted(WebView mwv, String url, Bitmap favicon) {
            super.onPageStarted(mwv, url, favicon);

            // re-enable the ad blocker when leaving the last visited host
            try {
                // When url does not contain the host that AdBlocker.getHost extracts from
                // lastVisitedUrl, the ad blocker comes back on. A MalformedURLException leaves the
                // flag as it was.
                if (!url.contains(AdBlocker.getHost(lastVisitedUrl))) {
                    adBlockerDisabled = false;
                }
            } catch (MalformedURLException ex) {

            }

            lastVisitedUrl = url;

            // Saving the URL here lets loadHomepagePrefs reopen this page when save-on-exit is
            // enabled.
            prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
            prefsEditor.commit();

            // Show the stop menu item now that the load has started
            if (optionsMenu != null) {
                MenuItem refreshMenuItem = optionsMenu.findItem(R.id.refresh_menu_item);
                refreshMenuItem.setVisible(false);

                MenuItem cancelLoadMenuItem = optionsMenu.findItem(R.id.cancel_loading_menu_item);
                cancelLoadMenuItem.setVisible(true);
            }

            pageLoading = true;
            // The address bar follows navigation, so the refresh and cancel menu items act on this
            // URL.
            urlField.setText(url);
            updateBannerVisibility();

            if (webView != null) {
                if ((url != null) && (url.startsWith("http"))) {
                    // Scripts are injected already at page start, and again at page finish.
                    injectPageScripts(webView, url);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            if (sdkVersion >= Build.VERSION_CODES.M) {
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
            try {
                // Two plain text fields, the second one masked. The trimmed values go to
                // handler.proceed, while both cancel and back cancel the request.
                AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
                final EditText editTextUsername = new EditText(appContext);
                final EditText editTextPassword = new EditText(appContext);
                LinearLayout credentialsLayout = new LinearLayout(appContext);
                credentialsLayout.setOrientation(LinearLayout.VERTICAL);
                credentialsLayout.addView(editTextUsername);
                credentialsLayout.addView(editTextPassword);
                editTextUsername.setHint(getResources().getString(R.string.browser_http_auth_username));
                editTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
                editTextPassword.setHint(getResources().getString(R.string.browser_http_auth_password));
                alert.setTitle(getResources().getString(R.string.browser_http_auth_signin));
                alert.setView(credentialsLayout);

                alert.setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.browser_http_auth_signin), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String username = editTextUsername.getText().toString();
                                String password = editTextPassword.getText().toString();
                                handler.proceed(username.trim(), password.trim());
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                handler.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                handler.cancel();
                            }
                        });
                Dialog dialog = alert.create();
                dialog.show();
            }
            catch (WindowManager.BadTokenException bte) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }

        @Override
        public void onReceivedSslError(WebView mwv, SslErrorHandler handler, SslError error) {
            // Every SSL error is left to the user's choice in showSslError.
            showSslError(mwv, handler, error, error.getPrimaryError());
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            WebResourceResponse ret = null;

            try {
                // Only http and https GET requests are passed on; other methods and schemes, and
                // any exception, give null, so the WebView loads normally. The request headers go
                // along for the sniffing fetch.
                if (req.getUrl().toString().toLowerCase().startsWith("http")) {
                    // only GET requests are handled
                    if (req.getMethod().equals("GET")) {
                        ret = handleRequest(req.getUrl().toString(), req.getRequestHeaders());
                    }
                }
            }
            catch (Exception e) {
            }

            return ret;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse ret = null;

            try {
                if (url.toLowerCase().startsWith("http")) {
                    // pre-Lollipop devices only
                    if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                        // This URL-only overload acts below Lollipop only. From Lollipop on, the
                        // request overload above handles everything.
                        ret = handleRequest(url.toString(), null);
                    }
                }
            }
            catch (Exception e) {
            }

            return ret;
        }
		/**
		 * Links are handled in this order: the ad-block check, app links (shop, intro, email),
		 * video URLs through handleRequestUrl, store links, maps, mail, phone, rtsp and rtmp, http
		 * and https pages, about:blank, and finally intent URIs.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Once the user taps the disable action, all filter checks are skipped until
			// onPageStarted turns the ad blocker back on for another host.
			if (!adBlockerDisabled) {
				if (adBlockerEnabled) {
					// A blocked link is not followed. The snackbar's action reloads the page in
					// the address bar and disables blocking for this host.
					if (adBlocker.isBlocked(url)) {
						// snackbarShowing stays true while the snackbar is visible and is cleared in
						// onDismissed.
						snackbarShowing = true;

						Snackbar snackbar = Snackbar.make(anchorView,
								getResources().getString(
										R.string.browser_adblocker_snackbar_message_link_clicked),
								Snackbar.LENGTH_LONG)
								.setActionTextColor(Color.WHITE)
								.setDuration(7000)
								.setCallback(new Snackbar.Callback() {
									@Override
									public void onDismissed(Snackbar snackbar, int event) {
										snackbarShowing = false;
									}

									@Override
									public void onShown(Snackbar snackbar) {
									}
								})
								.setAction(
										getResources()
												.getString(R.string.browser_adblocker_disable),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												loadUrlFromInput(false, false, false);
                                                // Set after loadUrlFromInput, which clears the flag;
                                                // in the other order, blocking would stay on.
                                                adBlockerDisabled = true;
                                            }
										});
						View snackbarView = snackbar.getView();
						snackbarView.setBackgroundColor(Color.parseColor("#00beff"));
						TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.WHITE);
						textView.setMaxLines(3);
						snackbar.show();

						return true;
					}
				} else if (!adSnackbarShown && !snackbarShowing && adBlocker.isBlocked(url)) {

					// Without active blocking, the first blocked link on a page shows a hint
					// snackbar once. The link is still followed by the code below.
					snackbarShowing = true;
					Snackbar snackbar;
					View snackbarView;
					// Users with an ad-free flag are sent to settings to enable blocking; everyone
					// else gets a red snackbar that leads to the store.
					if (premiumUser || adBlockerInstalled || bannerVisible || flashBlocked
                            || hasParentalControl || adsHidden) {
						snackbar = Snackbar.make(anchorView,
								getResources().getString(
										R.string.browser_adblocker_snackbar_message_ads_tracking),
								Snackbar.LENGTH_LONG)
								.setActionTextColor(Color.WHITE)
								.setDuration(7000)
								.setCallback(new Snackbar.Callback() {
									@Override
									public void onDismissed(Snackbar snackbar, int event) {
										snackbarShowing = false;
									}

									@Override
									public void onShown(Snackbar snackbar) {
									}
								})
								.setAction(
										getResources().getString(
												R.string.browser_adblocker_snackbar_disabled_action_button),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												openingStore = true;
												Intent intent = new Intent(appContext,
														SettingsActivity.class);
												intent.addFlags(
														Intent.FLAG_ACTIVITY_NO_ANIMATION);
												intent.putExtra(
														"defaultHomepageUrl",
														buildHomepageUrl());
												startActivity(intent);
											}
										});
						snackbarView = snackbar.getView();
						snackbarView.setBackgroundColor(Color.parseColor("#00beff"));
					} else {
						snackbar = Snackbar.make(
								anchorView,
								getResources()
										.getString(
												R.string.browser_adblocker_snackbar_message_ads_tracking),
								Snackbar.LENGTH_LONG)
								.setActionTextColor(Color.WHITE)
								.setDuration(7000)
								.setCallback(new Snackbar.Callback() {
									@Override
									public void onDismissed(Snackbar snackbar, int event) {
										snackbarShowing = false;
									}

									@Override
									public void onShown(Snackbar snackbar) {
									}
								})
								.setAction(
										getResources()
												.getString(
														R.string.browser_adblocker_snackbar_action_button),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												try {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															appContext);
													builder.setTitle(getResources()
															.getString(
																	R.string.browser_adblocker_info_title));
													builder.setMessage(
															getResources()
																	.getString(
																			R.string.browser_adblocker_snackbar_popup_message_ads_tracking))
															.setCancelable(true)
															.setPositiveButton(
																	getResources()
																			.getString(
																					R.string.browser_adblocker_get_adblocker),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																			if (analyticsTracker != null) {
																				analyticsTracker.send(new HitBuilders.EventBuilder()
																						.setCategory("adblocker_multiple_ads_popup")
																						.setAction("go_to_shop")
																						.build());
																			}
																			openingStore = true;
																			Intent intent = new Intent(
																					appContext,
																					IABStoreActivity.class);
																			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
																			startActivity(intent);
																		}
																	})
															.setNegativeButton(
																	getResources()
																			.getString(
																					R.string.cast_upgrade_popup_later_button),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																			if (analyticsTracker != null) {
																				analyticsTracker.send(new HitBuilders.EventBuilder()
																						.setCategory("adblocker_multiple_ads_popup")
																						.setAction("later")
																						.build());
																			}
																			dialog.cancel();
																		}
																	});
													AlertDialog alert = builder.create();
													alert.show();
												} catch (WindowManager.BadTokenException bte) {
													Log.e("MainActivity",
															"Fail to display Dialog (BadTokenException)");
												}
											}
										});
						snackbarView = snackbar.getView();
						snackbarView.setBackgroundColor(Color.RED);
					}
					TextView textView = (TextView) snackbarView
							.findViewById(R.id.snackbar_text);
					textView.setTextColor(Color.WHITE);
					textView.setMaxLines(3);
					snackbar.show();

					// adSnackbarShown suppresses further hints and counting until the next
					// navigation resets it.
					adSnackbarShown = true;
					adWarningShown = true;
				}
			}

			// The shop link must match exactly, while the intro and email links match by
			// containment.
			if (url.equals("http://video-tv-cast.com/app/shop")) {
				if (analyticsTracker != null) {
					analyticsTracker.send(new HitBuilders.EventBuilder()
							.setCategory("browser")
							.setAction("go_to_shop")
							.build());
				}
				showUltimateDialog();
				return true;
			}
			else if (url.contains("http://video-tv-cast.com/app/intro")) {
				openingStore = true;
				// Below Honeycomb, the intro link is consumed without opening anything.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Intent intent = new Intent(appContext, IntroActivity.class);
					startActivity(intent);
				}
				return true;
			}
			else if (url.contains("http://video-tv-cast.com/app/email")) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setTitle(getResources().getString(R.string
							.support_send_email_popup_title))
							.setMessage(getResources().getString(R.string.support_send_email_popup_msg))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string
											.support_send_email_popup_contact_btn),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendFeedbackMail("Support Menu");
										}
									});
					// The premium button is added unless the current activity instance is premium.
					if (instance == null || !instance.premiumUser) {
						builder.setNegativeButton(getResources().getString(R.string
										.support_send_email_popup_go_premium_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (analyticsTracker != null) {
											analyticsTracker.send(new HitBuilders.EventBuilder()
													.setCategory("support_page")
													.setAction("go_to_shop")
													.build());
										}
										openingStore = true;
										Intent intent = new Intent(appContext, IABStoreActivity
												.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										startActivity(intent);
									}
								});
					}
					builder.setNeutralButton(getResources().getString(R.string
											.cancel),
							null);
					AlertDialog alert = builder.create();
					alert.show();
				} catch (WindowManager.BadTokenException bte) {
					// The dialog cannot be shown; the link is consumed anyway
				}
				// The email link is consumed even when the dialog cannot be shown.
				return true;
			}

			// handleRequestUrl gets the first look at every URL that is not an app-internal link.
			if (handleRequestUrl(url, null, true)) {
                // A tapped video link is kept out of media sniffing until the next reset.
                bypassFilter = true;
				return true;
			}

			String targetUrl = url;
			// Only when a store app can open market: links are web store links rewritten to
			// market:. They then go through the market branch below, including the ad blocker popup.
			if (marketAvailable && targetUrl.startsWith("https://play.google.com/store/apps/details?")) {
				// To link directly to the Google Play app
				targetUrl = targetUrl.replace("https://play.google.com/store/apps/details?", "market://details?");
			}

			// Tracking
			if (targetUrl.startsWith("market://") && targetUrl.contains("ultimate")) {
				if (analyticsTracker != null) {
					analyticsTracker.send(new HitBuilders.EventBuilder()
							.setCategory("ultimate_link")
							.setAction("ultimate_link_startpage")
							.build());
				}
			}

			if (targetUrl.startsWith("market://")) {
				// Links to other apps offer the ad blocker first unless a purchase was made
				if (!targetUrl.contains("de.zallarex") && !premiumUser && !adBlockerInstalled
                        && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setTitle(getResources().getString(R.string
								.browser_adblocker_info_title))
								.setMessage(getResources().getString(R.string
										.browser_adblocker_popup_message_redirection_playstore))
								.setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string
                                                        .browser_adblocker_get_adblocker),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        if (analyticsTracker != null) {
                                                            analyticsTracker.send(new HitBuilders.EventBuilder()
                                                                    .setCategory("adblocker_redirect_playstore_popup")
                                                                    .setAction("go_to_shop")
                                                                    .build());
                                                        }
                                                        openingStore = true;
                                                        Intent intent = new Intent(appContext,
                                                                IABStoreActivity.class);
                                                        intent.addFlags(Intent
                                                                .FLAG_ACTIVITY_NO_ANIMATION);
                                                        startActivity(intent);
                                                    }
                                                })
								.setNeutralButton(getResources().getString(R.string
										.browser_adblocker_dismiss_button),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												if (analyticsTracker != null) {
													analyticsTracker.send(new HitBuilders.EventBuilder()
															.setCategory(
																	"adblocker_redirect_playstore_popup")
															.setAction("dismiss")
                                                            .build());
                                                }
                                            }
                                        })
								.setNegativeButton(getResources().getString(R.string
										.browser_adblocker_open_playstore_button),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												if (analyticsTracker != null) {
													analyticsTracker.send(new HitBuilders.EventBuilder()
															.setCategory(
																	"adblocker_redirect_playstore_popup")
															.setAction("go_to_playstore")
                                                            .build());
                                                }
                                                // This button opens url as received, which for a
                                                // rewritten web store link is still its https
                                                // address.
                                                Uri uri = Uri.parse(url);
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                try {
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException ex) {
                                                    webView.loadUrl(url.replaceFirst("market://",
                                                            "http://play.google.com/store/apps/"));
                                                }
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (WindowManager.BadTokenException bte) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
					// The dialog consumes the link; the store opens only from its buttons.
					return true;
				}
				Uri uri = Uri.parse(targetUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					webView.loadUrl(targetUrl.replaceFirst("market://",
							"http://play.google.com/store/apps/"));
				}
				return true;
			} else if (targetUrl.startsWith("https://maps.google.") || targetUrl.startsWith("intent://maps.google.")) {
				if (targetUrl.contains("intent://")) {
					targetUrl = targetUrl.replace("intent://", "https://");
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
				startActivity(i);
				return true;
			} else if (targetUrl.startsWith("mailto:")) {
				// Answer for an email
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
				startActivity(i);
				return true;
			} else if (targetUrl.startsWith("tel:")) {
				// Answer for a phone
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
				// Mail and phone links are handed to the system, which throws if nothing can open
				// them.
				startActivity(i);
				return true;
			} else if (targetUrl.startsWith("rtsp://") || targetUrl.startsWith("rtmp://")) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setTitle(getResources().getString(R.string
							.cast_video_loading_failed_title))
							.setMessage(String.format(getResources()
									.getString(R.string.cast_video_loading_failed_msg_not_supported),
									"rtsp://"))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (WindowManager.BadTokenException bte) {
					Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
				}
				return true;
			} else if (targetUrl.startsWith("http:") || targetUrl.startsWith("https:")) {
				// Ordinary pages reset the video state and become currentPageUrl before they load.
				resetBrowser();
				currentPageUrl = targetUrl;
				movieLinkLabel.setOnClickListener(castClickListener);

				int idxLastDot;
				if (!TextUtils.isEmpty(targetUrl) && !targetUrl.startsWith("https://docs.google.com/gview?embedded=true&url=")
						&& (idxLastDot = targetUrl.trim().toLowerCase().lastIndexOf(".pdf")) != -1
						&& targetUrl.substring(idxLastDot).equalsIgnoreCase(".pdf")) {
					// Open PDFs in an installed viewer, else through the Google Docs viewer
					final PackageManager packageManager = getPackageManager();
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setType("application/pdf");
					List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);
					// An installed PDF viewer is tried first. With none, or if it cannot start,
					// the docs.google.com viewer loads the encoded URL here.
					if (list.size() > 0) {
						intent.setDataAndType(Uri.parse(targetUrl), "application/pdf");
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						try {
							startActivity(intent);
							return true;
						} catch (ActivityNotFoundException ex) {
							// No viewer could be started; the web viewer below opens the link
						}
					}
					webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(targetUrl));
					return true;
				}

				// Desktop mode loads directly with the desktop agent, skipping the host rules and
				// the embed rewrite.
				if (desktopMode) {
					webView.getSettings().setUserAgentString(
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) " +
									"AppleWebKit/537.78.2 (KHTML, like Gecko) " +
									"Version/7.0.6 Safari/537.78.2");
					webView.loadUrl(targetUrl);
					return true;
				} else if (targetUrl.contains("3sat.de") || targetUrl.contains("daserste.de")) {
					// These two hosts load with plugins off, and "daserste.de" also gets the iOS
					// agent below.
					webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
				}

				// The host-specific agents follow applyUserAgent's rules, and each such host loads
				// right away.
				if (targetUrl.contains("youtube.com") && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
					webView.getSettings().setUserAgentString(iosUserAgent);
					webView.loadUrl(targetUrl);
					return true;
				}

				if (targetUrl.contains("dailymotion") || targetUrl.contains("dmcdn")) {
					webView.getSettings().setUserAgentString(userAgentDailymotion);
					webView.loadUrl(targetUrl);
					return true;
				}

				if (targetUrl.contains("daserste.de")) {
					webView.getSettings().setUserAgentString(iosUserAgent);
					webView.loadUrl(targetUrl);
					return true;
				}

				if (targetUrl.contains("vimeo.com")) {
					if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
						webView.getSettings().setUserAgentString(webViewUserAgent);
					} else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
						webView.getSettings().setUserAgentString(
								"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) " +
										"AppleWebKit/537.78.2 (KHTML, like Gecko) " +
										"Version/7.0.6 Safari/537.78.2");
					}
					webView.loadUrl(targetUrl);
					return true;
				}

				if (targetUrl.contains("vevo.com")) {
					webView.getSettings().setUserAgentString(iosUserAgent);
					webView.loadUrl(targetUrl);
					return true;
				}

				if (targetUrl.contains("youtube.com/embed/")) {
					targetUrl = targetUrl.replace("youtube.com/embed/", "youtube.com/watch?v=");
				}

				// Any other host gets the default agent back, replacing one left over from an
				// earlier page.
				webView.getSettings().setUserAgentString(webViewUserAgent);
				webView.loadUrl(targetUrl);
				return true;
			} else if (targetUrl.equals("about:blank")) {
				// Prevents to load this URL
				return true;
			} else {
				try {
					// Other schemes are parsed as intent URIs. BROWSABLE is added and the
					// component and selector are cleared, so a page can start only activities that
					// accept browser links.
					Intent linkIntent = Intent.parseUri(targetUrl, Intent.URI_INTENT_SCHEME);
					if (linkIntent != null) {
						linkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						linkIntent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							linkIntent.setSelector(null);
						}

						// The WebView stops loading the link, which counts as consumed whether or
						// not an app opens.
						view.stopLoading();
						PackageManager packageManager = appContext.getPackageManager();
						ResolveInfo info =
								packageManager.resolveActivity(linkIntent,
										PackageManager.MATCH_DEFAULT_ONLY);
						// An unresolvable intent loads its browser_fallback_url extra when it is
						// a web URL; otherwise nothing opens. Either way the link is consumed.
						if (info != null) {
							appContext.startActivity(linkIntent);
						} else {
							String fallbackUrl = linkIntent.getStringExtra("browser_fallback_url");
							if (fallbackUrl != null && (fallbackUrl.startsWith("http:") || fallbackUrl.startsWith("https:"))) {
								webView.loadUrl(fallbackUrl);
							}
						}

						return true;
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				// Unparseable URLs return false, and the WebView tries them itself.
				return false;
			}
		}

    }




    // Parser
    public class MyJavaScriptInterface
    {
        private Context context;

        /** Instantiate the interface and set the context */
        public MyJavaScriptInterface(Context c) {
            context = c;
        }

        /**
         * Parses the page HTML on a background thread and posts the
         * found video links to the UI thread.
         */
        @JavascriptInterface
        public void parseHTML(final String pageUrl, final String html) {
            // Define a new Runnable processing the parsing work loads
            // and checking the URLs within that page
            Runnable nonUIRunnable = new Runnable() {
                // Runs on its own thread, and calls can overlap. The page URL and HTML are read
                // from this call's arguments, not from the fields that another call may rewrite.
                public void run() {
                    // Pages still loading are skipped; the interval script calls again 3000 ms
                    // later.
                    if (pageLoading) return;
                    parsedPageUrl = null;
                    // Page URLs that are null or do not start with "http" stop here, leaving
                    // parsedPageUrl null and posting nothing to the UI.
                    if(pageUrl==null||(!pageUrl.startsWith("http"))) return;
                    parsedPageUrl = pageUrl;
                    parsedPageHtml = html;
                    // Frame links are gathered into a new list, which replaces iframeUrls only
                    // after the page has been parsed.
                    ArrayList<String> iframeLinks = new ArrayList<String>();
                    // With empty HTML, iframeUrls and parserUrl keep what an earlier call left in
                    // them, and only the UI step runs.
                    if (!TextUtils.isEmpty(html)) {
                        Document doc;
                        try {
                            doc = Jsoup.parse(html);
                        } catch (Exception e) {
                            return;
                        }
                        ArrayList<String> videoSources = new ArrayList<String>();
                        // parserUrl is cleared for each parsed page, so only a source from this
                        // HTML can be passed on.
                        parserUrl = "";
                        for (Element e : doc.select("iframe")) {
                            String link = e.attr("src");
                            // Skipped: empty, javascript: and about:blank sources, disqus frames,
                            // and every frame when the page is the app's own "tv-cast/index" start
                            // page.
                            if (!TextUtils.isEmpty(link) && !link.startsWith("javascript:") && !link.contains("about:blank") && !pageUrl.contains("tv-cast/index") && !link.contains("disqus")) {
                                String inspectionString = link;
                                if (link.contains("?"))
                                    inspectionString = inspectionString.substring(0, inspectionString.indexOf("?"));
                                // A frame qualifies when its path looks like a player: embed,
                                // video, stream, player or watch paths, certain viewer hosts,
                                // autoplay, or a film.php link without download.
                                if ((inspectionString.contains("/embed") ||
                                        inspectionString.contains("/video/") ||
                                        inspectionString.contains("/videoembed/") ||
                                        inspectionString.contains("/stream/") ||
                                        inspectionString.contains("/player/") ||
                                        inspectionString.contains("/player.php") ||
                                        inspectionString.contains("/services/viewer") ||
                                        inspectionString.contains("media.mtvnservices.com") ||
                                        inspectionString.contains("autoplay") ||
                                        (link.contains("/film.php?idFilm=") && !link.contains("download")) ||
                                        inspectionString.contains("/watch/"))) {
                                    link = link.replace("youtube.com/embed/","youtube.com/watch?v=");
                                    try {
                                        Uri linkUri = Uri.parse(link);
                                        URI pageUri = new URI(pageUrl);
                                        String path = pageUri.getPath();
                                        if (link.startsWith("//")) {
                                            link = (pageUri.getScheme() + "://" + link.replaceFirst("^/*", ""));
                                        } else {
                                            if (linkUri.isRelative()) {
                                                // Convert the relative URI to an absolute one
                                                if (link.startsWith("/")) {
                                                    link = (pageUri.getScheme() + "://" + pageUri.getAuthority() + "/" + link.replaceFirst("^/*", ""));
                                                } else if (link.startsWith("../")) {
                                                    String parentPath = path.substring(0, path.lastIndexOf('/'));
                                                    String grandparentPath = parentPath.substring(0, parentPath.lastIndexOf('/') + 1);
                                                    link = (pageUri.getScheme() + "://" + pageUri.getAuthority() + grandparentPath + link.substring(3));
                                                } else if (link.startsWith("./")) {
                                                    link = (pageUri.getScheme() + "://" + pageUri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + link.substring(2));
                                                } else {
                                                    link = (pageUri.getScheme() + "://" + pageUri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + link);
                                                }
                                            }
                                        }
                                    }catch(Exception ex){
                                        Log.d("MainActivity", "Uri could not be parsed: "+ex.toString());
                                    }
                                    /* Verifying if already exists in iframeUrls variables */
                                    if (!iframeLinks.contains(link)) {
                                        iframeLinks.add(link);
                                    }
                                }
                            }
                        }
                        // A fresh list is assigned rather than filled in place, so readers see
                        // either the old list or the complete new one.
                        iframeUrls = iframeLinks;
                        Elements vid = doc.select("video");
                        boolean addPromptVid;
                        for (Element e : vid) {
                            // Each video element is read from its src attribute or, when that is
                            // empty, from the source children of all video elements on the page.
                            String link = e.attr("src");
                            addPromptVid=false;
                            if (TextUtils.isEmpty(link)) {
                                // Sources are taken from all video elements of the page
                                Elements srcElements = vid.select("source");
                                for (Element ee : srcElements) {
                                    link = ee.attr("src");
                                    if (link != null) {
                                        String type = ee.attr("type").toLowerCase();
                                        if (link.startsWith("//")){
                                            link = link.replace("//", (pageUrl.startsWith("https")?"https://":"http://"));
                                        }
                                        // A false result from promptFlashVideo marks the link for
                                        // videoSources. Once set, the flag stays true for the rest
                                        // of this element's sources.
                                        if (!promptFlashVideo(link, type, false)) addPromptVid = true;
                                        /* Verifying if already exists in videoSources variables */
                                        if (addPromptVid&&(!videoSources.contains(link))) {
                                            videoSources.add(link);
                                        }
                                    }
                                }
                            } else {
                                String type = e.attr("type").toLowerCase();
                                if (link.startsWith("//")){
                                    link = link.replace("//", (pageUrl.startsWith("https")?"https://":"http://"));
                                }
                                // A source counts when promptFlashVideo returns false: a non-empty
                                // link that is not "_blank", not data: and not a flash-type file,
                                // with a type attribute that does not contain "vp9".
                                addPromptVid = !promptFlashVideo(link, type, false);
                                /* Verifying if already exists in videoSources variables */
                                if (addPromptVid&&(!videoSources.contains(link))) {
                                    videoSources.add(link);
                                }
                            }
                        }
                        try{
                            // Only the first source is used, and blob: URLs are skipped, since
                            // they exist only inside the page.
                            if(videoSources!=null&&videoSources.size()>0&&videoSources.get(0)!=null&&!videoSources.get(0).startsWith("blob:")&&!videoSources.get(0).equals("")){
                                parserUrl = videoSources.get(0);
                                try {
                                    Uri linkUri = Uri.parse(parserUrl);
                                    URI pageUri = new URI(pageUrl);
                                    String path = pageUri.getPath();
                                    // The same absolutizing rules as for frame links, applied to
                                    // the chosen source.
                                    if (parserUrl.startsWith("//")) {
                                        parserUrl = (pageUri.getScheme() + "://" + parserUrl.replaceFirst("^/*", ""));
                                    } else {
                                        if (linkUri.isRelative()) {
                                            // Convert the relative URI to an absolute one
                                            if (parserUrl.startsWith("/")) {
                                                parserUrl = (pageUri.getScheme() + "://" + pageUri.getAuthority() + "/" + parserUrl.replaceFirst("^/*", ""));
                                            } else if (parserUrl.startsWith("../")) {
                                                String parentPath = path.substring(0, path.lastIndexOf('/'));
                                                String grandparentPath = parentPath.substring(0, parentPath.lastIndexOf('/') + 1);
                                                parserUrl = (pageUri.getScheme() + "://" + pageUri.getAuthority() + grandparentPath + parserUrl.substring(3));
                                            } else if (parserUrl.startsWith("./")) {
                                                parserUrl = (pageUri.getScheme() + "://" + pageUri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + parserUrl.substring(2));
                                            } else {
                                                parserUrl = (pageUri.getScheme() + "://" + pageUri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + parserUrl);
                                            }
                                        }
                                    }
                                }catch(Exception ex){
                                    Log.d("MainActivity", "Uri could not be parsed: "+ex.toString());
                                }
                            }
                        } catch(Exception exc2){
                            //Swallow
                        }
                    }
                    //Posting the result of the above computations to the UI Thread
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // The frame button reflects the latest iframeUrls, which may come from
                            // this parse or from another one.
                            if (iframeUrls != null && iframeUrls.size() > 0 && iframePopup != null){
                                iframePopup.setVisibility(View.VISIBLE);
                            } else if (iframePopup != null) {
                                iframePopup.setVisibility(View.GONE);
                            }
                            // On "youtube.com", the page URL reported by the script replaces
                            // currentPageUrl and is saved and shown in the address bar.
                            if (currentPageUrl!=null && !pageUrl.equals(currentPageUrl))
                                // Follow page changes within YouTube
                                if(currentPageUrl.contains("youtube.com") && pageUrl.contains("youtube.com")){
                                    currentPageUrl = pageUrl;
                                    lastVisitedUrl = currentPageUrl;
                                    prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
                                    prefsEditor.commit();
                                    if(urlField!=null)  // Insert Url into address bar
                                        urlField.setText(currentPageUrl);
                                }
                            // currentUrl, set by addMediaUrl or by the fullscreen reflection, is
                            // passed on with the popup forced when it is neither playing, nor the
                            // current video, nor already listed.
                            if (!TextUtils.isEmpty(currentUrl) && !currentUrl.equals(moviePlaying) && !currentUrl.equals(movieUrlToPlay) && foundVideoUrls!=null && !foundVideoUrls.contains(currentUrl))
                                addMediaUrl(currentUrl, true);
                            // When neither path found anything, the label returns to the no-video
                            // text.
                            if (TextUtils.isEmpty(parserUrl) && TextUtils.isEmpty(currentUrl)) {
                                movieLinkLabel.setText(getResources().getString(R.string.browser_no_videolink_found));
                            }
                            // A parsed source that is not already playing is added without a
                            // popup.
                            if (!TextUtils.isEmpty(parserUrl) && !parserUrl.equals(moviePlaying)) {
                                addMediaUrl(parserUrl, false);
                            }
                        }
                    });
                }
            };
            // Deploy Runnable async
            new Thread(nonUIRunnable).start();
        }

        /**
         * Receives a video source URL from the page
         */
        @JavascriptInterface
        public void videoSrc(String videoUrl) {
            // Called from the hooked play(). blob: and empty sources are ignored, and the rest go
            // through handleUrl without a popup.
            if (!videoUrl.startsWith("blob:")&&!videoUrl.equals(""))
                handleUrl(videoUrl, "", false);
        }

    }

}
