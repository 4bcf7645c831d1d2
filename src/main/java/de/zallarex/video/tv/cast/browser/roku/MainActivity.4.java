package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.volley.Request;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.Response;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.StringRequest;
import com.mopub.volley.toolbox.Volley;

import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;
import de.zallarex.video.tv.cast.browser.roku.iab.IABStoreActivity;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements  MoPubInterstitial.InterstitialAdListener,  MoPubView.BannerAdListener {

	// Publishes "start" and "stop" every five seconds while running
	class ProgressPoller extends AsyncTask<String, String, String> {

		boolean running = false;

		@Override
		protected String doInBackground(String... params) {
			while (running) {
				publishProgress("start");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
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
			if (values[0].equalsIgnoreCase("start")) {
			} else if (values[0].equalsIgnoreCase("stop")) {
			}
		}
	}

	public static boolean isTablet = false;
	public static Context appContext = null;

	public static Tracker analyticsTracker = null;

	public static EditText urlField;
	private boolean flagR = false;
	private int sdkVersion = 0;

	private static String cachedReferer = null;
	private SharedPreferences prefs;
	private FrameLayout contentContainer;
	private DiscoveryManager discoveryManager;
	private DevicePicker devicePicker;
	private ConnectableDevice connectedDevice;
	private String currentUrl;
	private int usesCount;
	private boolean ratingRemindLater;
	private MoPubView bannerAd;
	private View bannerContainer;
	private boolean bannerAdLoaded;
	private MoPubInterstitial interstitialAd;
	private HorizontalScrollView scrollView;
	private WebView webView;
	private FrameLayout videoContainer;
	public boolean openingStore = false;
	private FullscreenChromeClient chromeClient;
	private AdBlockWebViewClient pageClient;
	private String currentPageUrl;
	boolean premiumUser = false;
	boolean isLocalVideo = false;
	boolean adBlockerInstalled = false;
	boolean flagL = false;
	boolean homepageLoaded = false;
	boolean bookmarksPurchased = false;
	boolean bannerVisible = false;
	boolean flashBlocked = false;
	boolean hasParentalControl = false;
	boolean adsHidden = false;
	boolean adLoaded = false;
	public boolean fullscreen = false;
	boolean chromecastConnected = false;
	int adCount = 0;
	boolean isLoading = false;

	private AdapterView.OnItemClickListener deviceClickListener;

	/**
	 * Sends a key press to the Roku at the stored IP over HTTP on port 8060,
	 * or explains why it cannot be sent.
	 */
	public void sendKeypress(final String value, boolean important) {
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
					RequestQueue queue = Volley.newRequestQueue(this);
					String url = "http://" + rokuIp + ":8060/keypress/" + value;
					StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
					// add it to the RequestQueue
					queue.add(postRequest);
				} else if (discoveryManager != null && discoveryManager.getCompatibleDevices().size() == 0) {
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
	public boolean handleUrl2(String url, String source, boolean useHeader) {
		boolean result = false;

		if (!TextUtils.isEmpty(url) && !url.startsWith("data:")) {
			if (url != null && (url.equals(currentUrl) || !TextUtils.isEmpty(currentUrl) && url.contains(currentUrl))) {
				result = true;
			} else if (promptFlashVideo(url, "", useHeader)) {
				result = true;
			} else if (isVideoUrl(url, source)) {
				addMediaUrl(url, useHeader);
				result = true;
			}
		}

		return result;
	}

	public String describeDevice() {
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		return "Android SDK: " + sdkVersion + " (" + release + ")";
	}

	public boolean isVp9Url(String url) {
		boolean result = false;

		if (!TextUtils.isEmpty(url) && url.contains("vp9")) {
			result = true;
		}

		return result;
	}

	/**
	 * Returns false only for a usable page url that is neither a flash-type video nor VP9;
	 * for such videos a dialog is shown when useHeader is set.
	 */
	public boolean promptFlashVideo(String pageUrl, String videoUrl, boolean useHeader) {
		boolean result = true;

		if (!TextUtils.isEmpty(pageUrl) && !pageUrl.toLowerCase().equals("_blank") && !pageUrl.startsWith("data:")) {
			if (pageUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.flv|\\.flv|\\.wmv|\\.avi|\\.3g2|\\.m2v)(\\?.*|$)") || isVp9Url(videoUrl)) {
				if (useHeader) {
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
		videoContainer = (FrameLayout) findViewById(R.id.webViewPlaceholder);

		if (webView == null) {
			contentContainer = (FrameLayout) ((Activity) appContext).getWindow().getDecorView();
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

			webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

			if (sdkVersion >= 19) {
			}

			webView.setScrollBarStyle(0);
			String databasePath = getApplicationContext().getDir("database", 0).getPath();
			WebSettings browserSettings = webView.getSettings();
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

			try {
				CookieSyncManager.createInstance(MainActivity.this);
				CookieManager webCookieManager = CookieManager.getInstance();

				if (sdkVersion >= 12) {
					CookieManager.setAcceptFileSchemeCookies(true);
				}

				if (sdkVersion >= 21) {
					webCookieManager.setAcceptThirdPartyCookies(webView, true);
				}

				webCookieManager.setAcceptCookie(true);
				webCookieManager.removeExpiredCookie();
			} catch (Exception cex) {
			}

			if (sdkVersion >= 21) {
				browserSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			if (sdkVersion >= 19) {
				browserSettings.setAppCacheEnabled(true);
				browserSettings.setAppCachePath(appContext.getCacheDir().getAbsolutePath());
			} else {
				browserSettings.setPluginState(WebSettings.PluginState.ON);
				browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				browserSettings.setAppCacheEnabled(false);
			}

			if (sdkVersion >= 17) {
				browserSettings.setMediaPlaybackRequiresUserGesture(false);
			}

			if (sdkVersion >= 17) {
				browserSettings.setAllowUniversalAccessFromFileURLs(false);
				browserSettings.setAllowFileAccessFromFileURLs(false);
			}

			if (sdkVersion >= 11) {
				browserSettings.setDisplayZoomControls(false);
				browserSettings.setAllowContentAccess(true);
			}

			webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
			this.chromeClient = new FullscreenChromeClient();
			webView.setWebChromeClient(this.chromeClient);
			pageClient = new AdBlockWebViewClient();
			webView.setWebViewClient(pageClient);
			videoContainer.addView(webView);
			webView.requestFocus(View.FOCUS_DOWN);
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

			cachedReferer = webView.getSettings().getUserAgentString();
			loadUrlFromInput(true, false, false);
		}
	}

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
		if (usesCount >= 5 && usesCount % 9 == 0 && ratingRemindLater) {
			if (analyticsTracker != null) {
				analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("rate_app").setAction("started").build());
			}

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
}
