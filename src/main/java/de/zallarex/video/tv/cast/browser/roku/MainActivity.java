package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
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
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.b.a.d_2;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.Response;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.StringRequest;
import com.mopub.volley.toolbox.Volley;

import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;
import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;
import de.zallarex.video.tv.cast.browser.roku.iab.IABStoreActivity;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Activity that hosts the browser, the device discovery and casting controls, and the banner and
 * interstitial ad callbacks.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

	private static String androidUserAgent; 
	private static String userAgentDailymotion;
	private static String cachedReferer;
    static LayoutInflater inflater;
	private VideoView videoView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FrameLayout fullscreenContainer;
    private FrameLayout contentContainer;
    public static MainActivity instance;
	private DiscoveryManager discoveryManager;
	private DevicePicker devicePicker;
	private d_2 castController;
    public static boolean isTablet;
	private ConnectableDevice connectedDevice;
    private String moviePlaying;
    private ArrayList<String> recentItems;
	private static Uri localVideoUri;
	private String currentUrl;
	private String parserUrl;
    public static Context appContext;
	private String lastDeviceIp;
	private String pendingUrl;
    public static Tracker analyticsTracker;
	private SharedPreferences.Editor prefsEditor;
	private int usesCount;
	private boolean ratingRemindLater;
	private IInAppBillingService remoteService;
	private MoPubView bannerAd;
	private View bannerContainer;
	private boolean bannerAdLoaded;
	private MoPubInterstitial interstitialAd;
	private boolean interstitialWaiting;
	private boolean interstitialAdLoaded;
	private SharedPreferences prefs;
	private boolean setupDone = false; 
	private boolean resumePending = false;
	private com.b.a.c.c.a_2 httpServer;
	boolean adLoaded = false;
	private int loadCounter = 0;
	private View anchorView;
	private HorizontalScrollView scrollView;
	private final int bootMode = 29;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private boolean isSearching = false;
	private WebView webView;
	public boolean fullscreen = false;
	private FrameLayout videoContainer;
	private RelativeLayout browserContainer;
	private View.OnClickListener homeClickListener;
	private ImageButton deleteUrlImageButton;
	private RelativeLayout addressBarLayout;
	private Button actionButton;
	private Menu optionsMenu;
	boolean chromecastConnected = false;
    public static EditText urlField;
	private final int minWidth  = 5;
	private final int maxWidth  = 9;
	private final int minColumns = 1;
	private final int maxColumns = 1;
	private boolean autoCastEnabled = false;
	private boolean deviceReady;
	private int sdkVersion;
	public boolean openingStore;
	private ArrayList<String> iframeUrls;
	private ArrayList<String> bookmarkUrls;
	private String currentUrl2;
	private boolean bypassFilter;
	private FullscreenChromeClient chromeClient;
	private AdBlockWebViewClient pageClient;
	private String currentHost;
	private String movieUrlToPlay;
	private String currentPageUrl;
	private String pageTitle;
	private String homepageUrl;
	private String lastVisitedUrl;
	private boolean castSupported;
	private boolean desktopMode;
	private boolean desktopModeDialogShown;
	private boolean adBlockerEnabled;
	private boolean adBlockerDisabled;
	private boolean autoconnectEnabled;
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
	public boolean adsEnabled;
	protected Handler uiHandler = new Handler();
	boolean isLoading2 = false;
	int historyPosition = 0;
	int adCount = 0;
	boolean isLoading = false;
	String lastMovieUrl = "";
	boolean adSnackbarShown = false;
	boolean errorShown = false;
	public static OkHttpClient httpClient;
	public ArrayList<String> blockedUrls = new ArrayList<String>();
	int backStepCount = 0;
	boolean adWarningShown = false;
	boolean historyLocked = false;
	private boolean castPaused = false;
	private boolean castStarted = false;
	RelativeLayout remoteGridViewWrapper;
	GridView deviceGrid;
	ServiceConnection serviceConnection = new ServiceConnection() {

        //Interface for receiving information about a service connection.
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			// remoteService stays null until the billing service binds and becomes null again on
			// disconnect, so every use must check for null.
			remoteService = IInAppBillingService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName comp) {
			remoteService = null;
		}
	};
	private MenuItem.OnMenuItemClickListener castMenuListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			if (!AppStatus.getInstance(appContext).checkWifiConnection(appContext, true)) {
				// When the Wi-Fi check fails, the picker is not shown and the menu is rebuilt so
				// the cast item matches the state.
				supportInvalidateOptionsMenu();
			} else {
				devicePicker.getPickerDialog(getResources().getString(R.string.cast_select_device), deviceClickListener).show();
			}
			return true;
		}
	};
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
						if (AppStatus.getInstance(appContext).checkWifiConnection(appContext, true)) {
							prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							String rokuIp = prefs.getString("rokuIp", "");
							// An empty "rokuIp" is the value the failure and disconnect paths
							// write, so no keypress is sent when no device is stored.
							if (rokuIp != null && rokuIp.length() > 0) {
								RequestQueue queue = Volley.newRequestQueue(appContext);
								// The target is port 8060 of the last stored device address, not
								// connectedDevice, which may already be null.
								String url = "http://" + rokuIp + ":8060/keypress/Home";
								// 1 = POST
								queue.add(new StringRequest(1, url, new Response.Listener<String>() {
									public void onResponse(String response) {
									}
								}, new Response.ErrorListener() {
									public void onErrorResponse(VolleyError error) {
									}
								}));
							}
							if (connectedDevice != null) {
								connectedDevice.disconnect();
							}
							// This resets the casting bar and restores the default label
							// listeners. The same three steps follow every path that ends a cast.
							bottomBar.setVisibility(View.GONE);
							connectLabel.setOnClickListener(backClickListener);
							castButtonLabel.setOnClickListener(secondaryClickListener);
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
	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			connectedDevice = (ConnectableDevice) adapter.getItemAtPosition(position);
			// A selection that is already connected is left as it is instead of being reconnected.
			if (connectedDevice == null || !connectedDevice.isConnected()) {
				connectToDevice();
			}
		}
	};
	private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
		public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
		}

		public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
			if (connectedDevice != null) {
				// The listener is removed before disconnecting, so this activity gets no further
				// callbacks from the failed device.
				connectedDevice.removeListener(deviceListener);
				connectedDevice.disconnect();
				connectedDevice = null;
			}
			supportInvalidateOptionsMenu();
			bottomBar.setVisibility(View.GONE);
			connectLabel.setOnClickListener(backClickListener);
			castButtonLabel.setOnClickListener(secondaryClickListener);
			// Clearing the stored address stops a later disconnect dialog from sending a keypress
			// to a device that failed.
			prefsEditor.putString("rokuIp", "");
			prefsEditor.commit();
		}

		public void onDeviceDisconnected(ConnectableDevice device) {
			// Only the current device is cleared. A disconnect from any other device still resets
			// the bar and the stored address.
			if (device == connectedDevice) {
				connectedDevice = null;
			}
			supportInvalidateOptionsMenu();
			bottomBar.setVisibility(View.GONE);
			connectLabel.setOnClickListener(backClickListener);
			castButtonLabel.setOnClickListener(secondaryClickListener);
			prefsEditor.putString("rokuIp", "");
			prefsEditor.commit();
		}

		public void onDeviceReady(ConnectableDevice device) {
			new DeviceReadyTask().execute(new String[0]);
			supportInvalidateOptionsMenu();
			// The address saved here is the one the disconnect dialog later sends the Home
			// keypress to. A null device stores "".
			prefsEditor.putString("rokuIp", device != null ? device.getIpAddress() : "");
			prefsEditor.commit();
		}

		public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
		}
	};
	private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
		public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
			supportInvalidateOptionsMenu();
			refreshDeviceList();
		}

		public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
		}

		public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
		}

		public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
			supportInvalidateOptionsMenu();
		}
	};
	private MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {
		public void onSuccess(MediaPlayer.MediaLaunchObject object) {
			// Ad-eligible users (none of the six flags set) wait 2000 ms before the interstitial
			// step; all others wait 5000 ms.
			int delay = (!premiumUser && !adBlockerInstalled && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden) ? 2000 : 5000;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// The launch callback's thread is not assumed; the delayed work is always
					// moved to the UI thread before it touches views.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showInterstitialThenLoad();
						}
					});
				}
			}, delay);
		}

		public void onError(ServiceCommandError error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bottomBar.setVisibility(View.GONE);
					connectLabel.setOnClickListener(backClickListener);
					castButtonLabel.setOnClickListener(secondaryClickListener);
					// adsEnabled doubles as a guard so that only one error dialog is open at a
					// time. The Disconnect button clears it again, and Exit leaves the app.
					if (!adsEnabled) {
						adsEnabled = true;
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
							builder.setTitle(getResources().getString(R.string.cast_lgconnect_connection_error_title));
							// The dialog cannot be cancelled, so it only closes through one of its
							// two buttons.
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
									adsEnabled = false;
								}
							})
							.setNegativeButton(getResources().getString(R.string.cast_lgconnect_connection_error_exit_btn),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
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
	private View.OnClickListener backClickListener;
	private View.OnLongClickListener defaultLongClickListener;
	private View.OnClickListener secondaryClickListener;
	private TextView connectLabel;
	private TextView castButtonLabel;
	private LinearLayout bottomBar;
	private ProgressBar castProgress;
	private ImageButton castButton;
	private boolean isCastDialogShowing = false; 
	private String posterUrl = "http://cdn.example/splash-roku3.png";
	private int posterWidth = 951;
	private int posterHeight = 534;

    /**
     * Shows the notice for installed ultimate version, or opens the in-app store.
     */
	private void showUltimateDialog() {
		// When the unlock is present, a dialog leads to settings. Otherwise the in-app store opens
		// directly.
		if (LicenseChecker.isUltimateUnlocked(this.getApplicationContext())) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getResources().getString(R.string.browser_ultimate_installed_title))
				.setMessage(getResources().getString(R.string.browser_ultimate_installed_msg))
				.setCancelable(true)
				.setNegativeButton(getResources().getString(R.string.browser_open_settings),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// openingStore is set before the activity starts so the flag is already
						// true when this activity leaves the foreground.
						openingStore = true;
						Intent intent = new Intent(appContext, SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Settings receives the default homepage so it can offer it without
                        // computing it itself.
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
		// The current-index check adds a second condition to canGoBack(): there must be an entry
		// before the current one.
		if (webView != null && webView.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
			resetBrowser();
			connectLabel.setOnClickListener(backClickListener);
			WebBackForwardList webViewList = webView.copyBackForwardList();
			// The user agent is chosen for the target entry before navigating, so that page loads
			// with the matching agent.
			if (webViewList.getItemAtIndex(webViewList.getCurrentIndex() - 1) != null) {
                applyUserAgent(webViewList.getItemAtIndex(webViewList.getCurrentIndex() - 1).getUrl());
            }
			// Per-page counters and flags are reset so the page being returned to starts with a
			// clean state.
			adCount = 0;
			historyPosition = 0;
			adSnackbarShown = false;
			errorShown = false;
			backStepCount = 0;
			if (blockedUrls != null) {
                blockedUrls.clear();
            }
			// Unlike goForward, going back also forgets the last detected movie URL.
			lastMovieUrl = "";
			isLoading = true;
			adWarningShown = false;
            adBlockerDisabled = false;
			webView.goBack();
		}
	}
	
	private void goForward() {
		if (webView != null && webView .canGoForward()) {
			resetBrowser();
			connectLabel.setOnClickListener(backClickListener);
			WebBackForwardList webViewList = webView.copyBackForwardList();
			// getItemAtIndex returns null for an index outside the list, in which case the current
			// user agent is kept.
			if (webViewList.getItemAtIndex(webViewList.getCurrentIndex() + 1) != null) {
                applyUserAgent(webViewList.getItemAtIndex(webViewList.getCurrentIndex() + 1).getUrl());
            }
			adCount = 0;
			historyPosition = 0;
			adSnackbarShown = false;
			errorShown = false;
			backStepCount = 0;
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
		// The dialog is only shown when the Wi-Fi check passes.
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
						// adsEnabled.
						adsEnabled = false;
					}
				}).setNegativeButton(getResources().getString(R.string.browser_flash_video_found_faq_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								adsEnabled = false;
								// The FAQ address gets the app version and country code appended
								// as query parameters, then loads through the normal address-bar
								// path.
								urlField.setText(getResources().getString(R.string.browser_cast_faq) + "&v=" +
										AppStatus.getInstance(appContext).getVersionString() + "&r=" + AppStatus.getInstance(appContext).getCountryCode());
								loadUrlFromInput(false, false, false);
							}
				}).setNeutralButton(getResources().getString(R.string.cast_no_roku_found_exit_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								adsEnabled = false;
								exitApp();
							}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
						adsEnabled = false;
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
		// The casting bar is hidden as soon as the launch succeeds, before any ad step runs.
		bottomBar.setVisibility(View.GONE);
		connectLabel.setOnClickListener(backClickListener);
		castButtonLabel.setOnClickListener(secondaryClickListener);
		// The URL chosen for casting is recorded as playing before either path continues.
		moviePlaying = movieUrlToPlay;
        // These are the same six flags as the launch delay. If any is set, no interstitial is
        // loaded and playback continues at once.
        if (premiumUser || adBlockerInstalled || bannerVisible || flashBlocked || hasParentalControl || adsHidden) {
            continueAfterInterstitial();
        }
        else {
            if (interstitialAd != null) {
                // Playback continues 5000 ms after load() is requested, whether or not the ad has
                // loaded by then.
                interstitialAd.load();
                new Handler().postDelayed(new Runnable(){
                public void run() { runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        continueAfterInterstitial();
                    }
                });
            }
        }, 5000);
			}
        }
    }
}
