package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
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
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.roku.bookmark.Bookmark;
import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;
import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import okhttp3.OkHttpClient;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

	boolean premiumUser, adBlockerInstalled, bannerVisible, flashBlocked, hasParentalControl, adsHidden;
	private boolean backPressedOnce = false;
	protected Handler uiHandler;
	
	// OkHttp client
	public static OkHttpClient httpClient;
	
	public boolean adsEnabled;
	boolean adLoaded = false;
	private WebView webView;

	public static MainActivity instance;

	public static EditText urlField;
	
	private View anchorView;
	private Menu optionsMenu;
	
	private ConnectableDevice connectedDevice;
	
	private String movieUrlToPlay;
	
	private String moviePlaying;
	
	private String currentHost;
	
	private String currentUrl;
	
	private String parserUrl;
	
	// poster url of casted image
	private String posterUrl;
	
	private String currentPageUrl;
	
	private String homepageUrl;
	private boolean desktopModeDialogShown;
	private boolean desktopMode, adBlockerEnabled, autoconnectEnabled;
	
	public boolean fullscreen;
	
	boolean chromecastConnected;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

	boolean isLoading;
	int historyPosition;

	int adCount;
	private int usesCount;
	private boolean ratingRemindLater, bannerAdLoaded, interstitialAdLoaded, analyticsEnabled;

	boolean errorShown;

	public boolean openingStore;
	
	public static Tracker analyticsTracker;
	public static Context appContext;
	
	public static boolean isTablet;
	
	private boolean isSearching;
	
	private final int bootMode;
	
	private static Uri localVideoUri;
	
	private AsyncServer castController;
	private AsyncHttpServer httpServer;
	
	private boolean serverStarted;
	
	private int serverPort = 0;
	private int sdkVersion;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("is_loading", isLoading);
		// Bundle keys are case-sensitive, so this key must be read back with exactly this
		// spelling, including the capital "L".
		outState.putString("movie_url_to_pLay", movieUrlToPlay);
		outState.putString("movie_playing", moviePlaying);
		outState.putString("movie_url_displayed", currentHost);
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
		// The field is overwritten from preference "l" on every resume. The license check runs
		// only while that preference is false or missing.
		if(!backPressedOnce) {
			LicenseChecker.checkLicense(appContext);
		}
		
		// check if the pro app is installed
		if(isPackageInstalled(appContext, appContext.getPackageName() + ".pro") && chromecastConnected == false ) {
			try {
				// chromecastConnected is set to true only after show() returns. A
				// BadTokenException leaves it unchanged, so the next resume tries the dialog
				// again.
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getResources().getString(R.string.pro_app_detect_title))
				.setMessage(getResources().getString(R.string.pro_app_detect_msg))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.pro_app_detect_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Every way out of the dialog resets the flag, so the prompt can appear
						// again on a later resume.
						chromecastConnected = false;
						
						Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName() + ".pro");
						startActivity(intent);
						
						// Finish this activity so only the pro app stays in front after the
						// launch.
						MainActivity.this.finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// user doesn't want to start the app
						chromecastConnected = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// user doesn't want to start the app
						chromecastConnected = false;
					}
				});
				builder.create().show();
				
				// prevent from displaying two times
				chromecastConnected = true;
			} catch(WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
		
		AppStatus.getInstance(appContext).checkWifiConnection(appContext, true);
		
		AppStatus.getInstance(appContext).showWebViewMissingDialog(appContext, sdkVersion);

		AppStatus.getInstance(appContext).checkForUpdate(appContext);
		
		analyticsEnabled = prefs.getBoolean("analyticsEnabled", true);
        GoogleAnalytics.getInstance(appContext).setAppOptOut(!analyticsEnabled);
        
        // This pairs with onStop: a cast service started there while adLoaded was true is stopped
        // again here.
        if(adLoaded == true) {
        	stopCastService();
        }
        // start local server
        startLocalServer();
		
        // onResume is reached again after returning from the store or settings, so stopLocalServer
        // may shut the server down on the next onStop.
        openingStore = false;
		
		// init web view
		setupWebView();
		
		// @onPrepareOptionsMenu() is not called automatically if the device has a hardware key
        supportInvalidateOptionsMenu();

		// update Google Play Services if needed
		int x = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this);
	    if(x != ConnectionResult.SUCCESS){
	    	try {
	             // Request code 1 identifies the Play Services resolution result.
	             Dialog dialog = GooglePlayServicesUtil.getErrorDialog(x, this, 1);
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
        	prefsEditor.putBoolean("ratingRemindLater", true);
        	prefsEditor.commit();
        }

        // set default bookmarks
		if (prefs.getBoolean("firstAppStart", true)) {
			// The flag is committed before the bookmarks are added, so the defaults are attempted
			// at most once, even if saving fails.
			prefsEditor.putBoolean("firstAppStart", false);
			prefsEditor.commit();
			
			final Bookmark b1 = new Bookmark("http://www.youtube.com", "Youtube");
			final Bookmark b2 = new Bookmark("http://www.vimeo.com", "Vimeo");
			final Bookmark b3 = new Bookmark("http://www.vevo.com", "Vevo");
			
			BookmarksActivity.bookmarkManager.bookmarkList.addBookmark(b1);
			// Youtube is always added. Vimeo is added only below API 21, and Vevo is skipped on
			// API 17 only.
			if (sdkVersion < 21) {
				BookmarksActivity.bookmarkManager.bookmarkList.addBookmark(b2);
			}
			if (sdkVersion != 17) {
				BookmarksActivity.bookmarkManager.bookmarkList.addBookmark(b3);
			}
			System.out.println("Set default Bookmarks.");
			BookmarksActivity.bookmarkManager.saveBookmarks();
		}
		
		// show app intro
		if (!prefs.getBoolean("showIntroDone", false)) {
			showIntro();
		}

		loadPurchases();
		
		// Premium users still on the vendor page are sent to the computed homepage instead.
		if(premiumUser && !TextUtils.isEmpty(currentPageUrl)) {
			if(currentPageUrl.contains("http://vendor.example/tv-cast/index.html")) {
				urlField.setText(buildHomepageUrl());
				loadUrlFromInput(false, false, false);
			}
		}
		
		// hide banner ad
		if (premiumUser == true || adBlockerInstalled == true || bannerVisible || flashBlocked || hasParentalControl || adsHidden) {
			bannerAdLoaded = false;
			hideBannerAd();
		}
		
		usesCount = prefs.getInt("usesCount", 0);
		ratingRemindLater = prefs.getBoolean("ratingRemindLater", true);
		
		// get latest homepage url
		homepageUrl = prefs.getString("homepageSavedUrl", buildHomepageUrl());
		
		// Below API 11 the ad blocker is forced on and the user preference is ignored.
		if(sdkVersion < 11) {
			adBlockerEnabled = true;
		} else {
			adBlockerEnabled = prefs.getBoolean("adBlockerEnabled", false);
		}
		
		autoconnectEnabled = prefs.getBoolean("autoconnectEnabled", true);
		
		// call WebView.onResume() via reflection, reload the page if it is missing
		try {
			// If the reflective call fails for any reason, the current page is reloaded instead.
			Method m = WebView.class.getMethod("onResume");
			m.invoke(webView);
		} catch (Exception e) {
			Log.e("MainActivity", "Webview onResume() not found");
			
			webView.loadUrl(currentPageUrl);
		}
		
		// set desktop user agent
		desktopMode = prefs.getBoolean("useragentEnabled", false);
		if(desktopMode && webView != null) {
			// The user agent is only set here, never reset, so turning desktop mode off does not
			// restore the default agent in this method.
			webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
		}
		
		// desktopModeDialogShown becomes true when the action is tapped and is reset by every
		// dialog exit, so the snackbar can return on later resumes.
		if(desktopModeDialogShown == false && desktopMode == true) {
			final Snackbar snackbar = Snackbar.make((View) anchorView, getResources().getString(R.string.desktop_mode_check_snackbar_message), Snackbar.LENGTH_LONG);
			snackbar.setActionTextColor(Color.WHITE)
			.setDuration(3000)
			.setCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					errorShown = false;
				}
				
				@Override
				public void onShown(Snackbar snackbar) {
                }
			})
			.setAction(getResources().getString(R.string.desktop_mode_check_snackbar_action_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						desktopModeDialogShown = true;
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
								builder.setCancelable(true);
								builder.setTitle(appContext.getString(R.string.desktop_mode_check_title));
								builder.setMessage(appContext.getString(R.string.desktop_mode_check_msg));
								
								builder.setPositiveButton(appContext.getString(R.string.desktop_mode_check_btn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										desktopModeDialogShown = false;
										
										// openingStore keeps stopLocalServer from shutting the
										// server down while settings are open.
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

		// This is a one-shot request; the flag is cleared after the history is wiped, even when no
		// WebView exists.
		if(prefs.getBoolean("browserClearHistoryFlag", false)) {
			if(webView != null) {
				webView.clearHistory();
			}
			
			prefsEditor.putBoolean("browserClearHistoryFlag", false);
			prefsEditor.commit();			
		}
		
		// select active device
		if(autoconnectEnabled) {
			selectDevice();
		}
	}
	
    @Override
    protected void onStart() {
    	super.onStart();    
    }

    @Override
    protected void onStop() {
		// With an ad loaded, the cast service is started and the local server is kept. Otherwise
		// both are stopped, though the server stays up while openingStore is true.
		if(adLoaded == true) {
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
		
		// After a failed listen, serverStarted is false but both objects stay set, so a new start
		// needs stopLocalServer first.
		if (serverStarted == false && castController == null && httpServer == null) {

			try {

				// If either constructor throws, httpServer may stay null and the route and listen
				// setup below is skipped.
				castController = new AsyncServer();
				httpServer = new AsyncHttpServer();
				
			} catch (Exception e) {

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
					   
					// Each request streams whatever localVideoUri points to at that moment, with
					// getUriSize supplying the length.
					httpServer.get("/video", new HttpServerRequestCallback() {
						@Override
						public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
							
							response.setContentType("video/*");
							
							  try {
								  response.sendStream(appContext.getContentResolver().openInputStream(localVideoUri),  getUriSize(localVideoUri));		
							  } catch (final FileNotFoundException e) {
								  // The request callback runs on the server's thread, so the
								  // dialog must be posted to the UI thread.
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
					 
					// serverPort starts at 0, so the OS picks a free port. The chosen port is kept
					// and requested again on every later start. For example, a first listen on 0
					// might get 45123, and each restart then asks for 45123.
					serverPort = httpServer.listen(castController, serverPort).getLocalPort();
		
					serverStarted = true;
					
				} catch (Exception e) {
					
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
		
		// While openingStore is true, nothing is stopped and serverStarted keeps its value.
		if(openingStore == false) {
			if(httpServer != null) {
				httpServer.stop();
				httpServer = null;
			}
			
			if(castController != null) {
				castController.stop();
				castController = null;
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
		
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	boolean result = false;
	    	
			/* get saved Roku IP address */
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String rokuIp = prefs.getString("rokuIp", "");
			
	    	if(connectedDevice != null) {
	    		if(rokuIp != null && rokuIp.length() > 0 ) {
					// Port 8060 is Roku's External Control Protocol; /query/active-app reports the
					// app in the foreground.
					String url = "http://" + rokuIp + ":8060/query/active-app";
					
					InputStream is = null;
					 
					try {
						URL u = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) u.openConnection();
						
						// The connect and read timeouts are each 3 seconds, so a missing device
						// blocks this task for at most about 6 seconds per stage.
						conn.setReadTimeout(3000);
						conn.setConnectTimeout(3000);
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						
						// Starts the query
						conn.connect();
						conn.getResponseCode(); 
						is = conn.getInputStream();
						
						Reader reader = null;
						reader = new InputStreamReader(is, "UTF-8");        
					    // Only one read of at most 500 chars is checked, and unfilled slots remain
					    // '\0' in the resulting string.
					    char[] buffer = new char[500];
					    reader.read(buffer);
					    
					    String info = new String(buffer);
					    
					    // This is a plain substring match on the raw response, not a parsed app
					    // id.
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
				// posterUrl is passed as-is, and the media player decides what to do if it is
				// null.
				MediaInfo mMediaInfo = new MediaInfo(posterUrl, "image/png", null, null);
				if (mMediaInfo != null && connectedDevice != null && connectedDevice.getMediaPlayer() != null)
				{
					connectedDevice.getMediaPlayer().displayImage(mMediaInfo, null);
				}
	    	}

	   		
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    }
	}

	// publishes "start" and "stop" progress every 5 seconds while running
	class ProgressPoller extends AsyncTask<String, String, String> {
		boolean running = false;

		@Override
		protected String doInBackground(String... arg0) {
			while (running) {
				this.publishProgress("start");

				try {
					// An interrupt only shortens this pause; the loop keeps going while running is
					// true.
					Thread.sleep(5000);
				} catch (InterruptedException e) {}

				this.publishProgress("stop");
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
		protected void onProgressUpdate(String... info) {
			super.onProgressUpdate(info);
			final String flag = info[0];

			if (flag.equalsIgnoreCase("start")) ;
			else if (flag.equalsIgnoreCase("stop")) ;
		}
	}
}
