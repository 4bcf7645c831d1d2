package de.zallarex.video.tv.cast.browser.roku;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.b.a.d_2;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;
import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;
import java.lang.reflect.Method;
import java.util.HashMap;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

	/**
	 * The request code that onRequestPermissionsResult matches for the storage permission request.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 29;

	public static Context appContext;
	public static Tracker analyticsTracker;

	private RelativeLayout addressBarLayout;
	RelativeLayout remoteGridViewWrapper;
	private WebView webView;
	private MoPubInterstitial interstitialAd;
	private MoPubView bannerAd;
	private MenuItem.OnMenuItemClickListener castMenuListener;
	private MenuItem.OnMenuItemClickListener castConnectedClickListener;
	private DiscoveryManager discoveryManager;
	private ConnectableDeviceListener deviceListener;
	private ConnectableDevice connectedDevice;
	private com.a.a.a.a_2 remoteService;
	private FullscreenChromeClient chromeClient;
	private d_2 castController;
	private Menu optionsMenu;
	private String pageTitle;
	private String currentPageUrl;
	private static Uri localVideoUri;
	private SharedPreferences.Editor prefsEditor;
	private boolean backPressedOnce = false;

	public static EditText urlField;
	boolean isLoading2;
	public static boolean isTablet;
	public static MainActivity instance;
	boolean homepageLoaded;
	boolean bannerVisible;
	public boolean openingStore;
	boolean adLoaded = false;
	private boolean ratingRemindLater;
	boolean adWarningShown;

	private boolean localServerReady;
	private int serverPort = 0;

	ServiceConnection serviceConnection;
	private boolean autoCastEnabled;
	public boolean fullscreen;

	@Override
	public void onDestroy() {
		// A non-null remoteService is taken to mean the service is still bound. Unbinding without
		// a binding would throw.
		if (remoteService != null) {
			unbindService(serviceConnection);
		}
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

		// Loading about:blank and stopping first unloads the current page before the WebView is
		// destroyed. webView is assumed non-null here.
		webView.loadUrl("about:blank");
		webView.stopLoading();
		webView.destroyDrawingCache();
		webView.freeMemory();
		// The chrome and view clients are detached before destroy(), so late callbacks from the
		// WebView cannot reach this activity while it is being torn down.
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
		// openingStore is set before every screen this activity opens itself: the interstitial,
		// bookmarks, settings and about.
		openingStore = true;
		interstitialAd.show();
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The intent is replaced first so that getIntent() inside handleIntent returns the new
		// intent, not the launching one.
		setIntent(intent);
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true. Unknown ids are passed to the superclass.
		boolean result = true;
		Intent i;
		switch (item.getItemId()) {
			case R.id.back_menu_item:
				goBack();
				break;
			case R.id.forward_menu_item:
				goForward();
				break;
			case R.id.home_menu_item:
				updateHomepageText();
				loadUrlFromInput(false, false, false);
				break;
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
			case R.id.refresh_menu_item:
				// Progress below 100 means a load is still running. It is stopped before the
				// reload, and the menu swaps to the cancel item.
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
			// Each cast item carries its own click listener set in onPrepareOptionsMenu. These
			// cases run only when that listener is null or returns false, because a listener
			// returning true consumes the click first.
			case R.id.cast_on_menu_item:
				showNoRokuDialog();
				break;
			case R.id.cast_off_menu_item:
				showNoRokuDialog();
				break;
			case R.id.cast_connected_menu_item:
				showNoRokuDialog();
				break;
			case R.id.browser_open_bookmarks:
				openingStore = true;
				i = new Intent(appContext, BookmarksActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.putExtra("currentWebpageUrl", currentPageUrl);
				i.putExtra("currentWebpageTitle", pageTitle);
				startActivity(i);
				break;
			case R.id.browser_open_videos:
				// Local videos need the local server. On API 23 and above, read storage must also
				// be granted at runtime before the picker opens.
				if (localServerReady) {
					if (Build.VERSION.SDK_INT >= 23) {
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
				// The appended parameters start with '&', so the support URL resource is expected
				// to already contain a query part.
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
									// Saved with commit() before leaving for the store, so the
									// choice persists even if the app is killed there.
									ratingRemindLater = false;
									prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
									prefsEditor.commit();
									// If the ultimate licence is unlocked, the ultimate package's
									// store page is opened instead of this app's.
									Uri uri = Uri.parse("market://details?id=" + (LicenseChecker.isUltimateUnlocked(appContext.getApplicationContext()) ? "de.zallarex.video.tv.cast.browser.ultimate" : appContext.getPackageName()));
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
									// The store opens as a separate document task with no history,
									// so going back returns to this app.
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
			// Any custom (fullscreen) view is closed before pausing, but only when auto cast is
			// enabled.
			if (autoCastEnabled && chromeClient != null) {
				this.chromeClient.onHideCustomView();
			}
			try {
				// WebView.onPause is looked up by reflection. If it cannot be called, the page is
				// replaced with empty HTML so it stops running while the activity is paused.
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
		// The menu is cleared and re-inflated on every prepare, so icons, titles, listeners and
		// visibility below are reapplied from current state each time.
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		// Show icons in the overflow menu
		if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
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

		// After the user has gone to rate, ratingRemindLater is false and the rate item stays
		// hidden.
		if (!ratingRemindLater) {
			optionsMenu.findItem(R.id.rate_menu_item).setVisible(false);
		}

		optionsMenu.findItem(R.id.cast_on_menu_item)
				.setOnMenuItemClickListener(castMenuListener);
		optionsMenu.findItem(R.id.cast_connected_menu_item)
				.setOnMenuItemClickListener(castConnectedClickListener);
		// Default is "cast off". Exactly one of the three cast items is visible, and the checks
		// below change it only while Wi-Fi is connected.
		optionsMenu.findItem(R.id.cast_on_menu_item).setVisible(false);
		optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(true);
		optionsMenu.findItem(R.id.cast_connected_menu_item).setVisible(false);
		if (AppStatus.getInstance(appContext).checkWifiConnection(appContext, false)) {
			// No compatible devices means off, a connected device means connected, and anything
			// else means devices are available.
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
		// Refresh and cancel are mutually exclusive and follow the loading flag.
		if (isLoading2) {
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
				// READ_EXTERNAL_STORAGE is preset to granted and only overwritten by returned
				// results, so an empty permissions array (an interrupted request) is treated as a
				// grant and the picker still opens.
				permissionResults.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				for (int i = 0; i < permissions.length; i++) {
					permissionResults.put(permissions[i], grantResults[i]);
				}
				// Any code other than PERMISSION_GRANTED, such as PERMISSION_DENIED, falls through
				// to the dialog that offers the app's system settings page.
				if (permissionResults.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					// The picker opens one second after the grant, posted back onto the UI thread.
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
				// Results for other request codes are left to the superclass.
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

}
