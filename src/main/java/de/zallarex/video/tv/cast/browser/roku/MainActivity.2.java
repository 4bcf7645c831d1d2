package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.MediaPlayer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.roku.info.AppStatus;
import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;
import de.zallarex.video.tv.cast.browser.roku.info.WakeLockService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Suppresses lint's warning about JavaScript interfaces for the whole class.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements
      MoPubInterstitial.InterstitialAdListener,
      MoPubView.BannerAdListener {

   // Flags & variables
   private String moviePlaying;
   /**
    * Static, so it is shared across instances and survives recreation of this activity. castVideo
    * reads it for the local title.
    */
   private static Uri localVideoUri;
   boolean castFlag = false;
   private int usesCount;
   private int sdkVersion;
   private static String androidUserAgent;
   private static String userAgentDailymotion;
   private static String cachedReferer;
   private String movieUrlToPlay;
   private String currentPageUrl;
   private boolean desktopMode;
   private boolean autoconnectEnabled;
   private boolean autoPlayEnabled = false;
   private int serverPort = 0;
   private final int permissionsRequestCode;
   private boolean isResumed;
   private boolean isFullscreen;
   public boolean castStarted;
   public boolean openingStore;
   public static Context appContext;
   public static Tracker analyticsTracker;

   boolean premiumUser;
   boolean isLocalVideo;
   boolean adBlockerInstalled;
   boolean homepagePurchased;
   boolean homepageLoaded;
   boolean bookmarksPurchased;
   boolean bannerVisible;
   boolean flashBlocked;
   boolean hasParentalControl;
   boolean adsHidden;

   int historyPosition;
   int adCount;
   boolean isLoading;
   String lastMovieUrl;
   boolean adSnackbarShown;
   boolean errorShown;
   public ArrayList<String> blockedUrls;
   int backStepCount;
   boolean adWarningShown;
   boolean historyLocked;
   private boolean castPaused;

   // Views & view helpers
   private Menu optionsMenu;
   public static EditText urlField;
   private SharedPreferences prefs;
   private TextView castButtonLabel;
   private LinearLayout bottomBar;
   private View.OnClickListener backClickListener;
   private View.OnClickListener secondaryClickListener;
   private WebView webView;

   private DiscoveryManager discoveryManager;
   private DevicePicker devicePicker;
   private ConnectableDevice connectedDevice;
   private SharedPreferences.Editor prefsEditor;
   private TextView connectLabel;
   private FullscreenChromeClient chromeClient;

   private MediaPlayer.LaunchListener launchListener;
   private DiscoveryManagerListener discoveryListener;
   private ConnectableDeviceListener deviceListener;
   private AdapterView.OnItemClickListener deviceClickListener;
   private String posterUrl;
   private int posterWidth;
   private int posterHeight;

   private void showCastLoadedDialog() {
      // Snapshot castFlag once, because the delayed launch in castVideo rewrites castFlag; every
      // button and cancel handler below must act on the mode the dialog was opened for.
      final boolean localPlayback = castFlag;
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
                               if (!localPlayback && analyticsTracker != null) {
                                  analyticsTracker.send(new HitBuilders.EventBuilder()
                                          .setCategory("cast_load")
                                          .setAction(currentPageUrl)
                                          .setLabel(moviePlaying)
                                          .build());
                               }

                               // Both "yes" and cancelling count as a use. commit() writes
                               // synchronously before the promo dialog opens.
                               usesCount++;
                               prefsEditor.putInt("usesCount", usesCount);
                               prefsEditor.commit();

                               showPromoDialog();
                            }
                         }
                 );
         // For remote URLs ending in one of these containers, optionally followed by a query
         // string, this replaces the message set above with the standard text plus the extended
         // note. Matching uses the lowercased URL, so "clip.WMV?t=1" matches, while "clip.wmv.mp4"
         // does not.
         if (!localPlayback &&
                 movieUrlToPlay.toLowerCase(Locale.getDefault()).matches("^.*(\\.flv|\\.flv|\\.vob|\\.svi|\\.m2ts|\\.mts|\\.divx|\\.s4ud|\\.mpeg|\\.wmv)(\\?.*|$)")) {
            builder.setMessage(getResources().getString(R.string.cast_video_loaded_popup_msg) + "\n\n" +
                    getResources().getString(R.string.cast_video_loaded_popup_msg_extended));
         }
         builder.setNegativeButton(getResources().getString(R.string.cast_video_loaded_popup_no),
                 new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                             if (localPlayback) {
                                // Local playback recasts with a fresh stream URL. Remote playback
                                // passes null, so castVideo falls back to the stored
                                // movieUrlToPlay.
                                castVideo(true, buildStreamUrl(), true);
                             } else {
                                castVideo(true, null, false);
                             }
                          }
                       });
                    }
                 }
         );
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
      // autoPlayEnabled keeps the wake-lock service from starting twice, and stop runs only after
      // a start.
      if (!autoPlayEnabled) {
         Intent wakeIntent = new Intent(appContext.getApplicationContext(), WakeLockService.class);
         // Restricts the intent to this app's own package.
         wakeIntent.setPackage(appContext.getApplicationContext().getPackageName());
         appContext.getApplicationContext().startService(wakeIntent);
         autoPlayEnabled = true;
      }
   }

   private void stopCastService() {
      if (autoPlayEnabled) {
         appContext.getApplicationContext().stopService(new Intent(appContext.getApplicationContext(), WakeLockService.class));
         autoPlayEnabled = false;
      }
   }

   private void selectDevice() {
      if (autoconnectEnabled) {
         // Autoconnect runs only when no device is chosen yet, and it takes whichever compatible
         // device the map iterator returns first.
         if (connectedDevice == null && discoveryManager != null && discoveryManager.getCompatibleDevices() != null && discoveryManager.getCompatibleDevices().size() > 0 &&
                 discoveryManager.getCompatibleDevices().values().iterator().hasNext()) {
            connectedDevice = discoveryManager.getCompatibleDevices().values().iterator().next();
            if (connectedDevice != null && !connectedDevice.isConnected()) {
               connectDevice();
            }
         }
      } else {
         // Without autoconnect, the menu is rebuilt so the device state shown there stays current.
         supportInvalidateOptionsMenu();
      }
   }

   private void connectDevice() {
      // The listener is attached before connect() so that connection callbacks reach
      // deviceListener.
      connectedDevice.addListener(deviceListener);
      connectedDevice.connect();
   }

   private void startDiscovery() {
      // init must precede getInstance. The filter limits results to devices that can play video,
      // and Roku over SSDP is registered before start().
      DiscoveryManager.init(getApplicationContext());
      CapabilityFilter filter = new CapabilityFilter("MediaPlayer.Play.Video");
      discoveryManager = DiscoveryManager.getInstance();
      discoveryManager.setCapabilityFilters(filter);
      discoveryManager.addListener(discoveryListener);
      discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);

      devicePicker = new DevicePicker(this);
      discoveryManager.start();
   }

   /**
    * Stop, destroy the singleton, then null the field. Later code checks discoveryManager for
    * null, so a stale instance is never reused.
    */
   private void exitApp() {
      castFlag = false;
      if (discoveryManager != null) {
         discoveryManager.stop();
         DiscoveryManager.destroy();
         discoveryManager = null;
      }
      devicePicker = null;

      finish();
   }

   private void showIntro() {
      // Only on API 11 and above. openingStore is raised before the activity launches, and the
      // result comes back with request code 2.
      if (sdkVersion >= 11) {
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
    * Returns -1 when the query gives no row or the size column is null.
    */
   public static int getUriSize(Uri uri) {
      Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null, null);
      int sizeIndex = -1;
      int size = -1;
      try {
         if (cursor != null && cursor.moveToFirst()) {
            sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (!cursor.isNull(sizeIndex)) {
               size = cursor.getInt(sizeIndex);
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
    * Nothing happens until urlField exists. The intent's data string takes precedence over
    * EXTRA_TEXT, and historyLocked is set only when text is placed in the field.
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
                  String text = "" + extras.get(Intent.EXTRA_TEXT);
                  if (!TextUtils.isEmpty(text)) {
                     urlField.setText(text);
                     historyLocked = true;
                  }
               }
            }
              // The load runs whenever the action matched, even if neither branch above changed
              // the field.
              if (webView != null) {
                 webView.stopLoading();
                 loadUrlFromInput(false, false, true);
              }
         }
      }
   }

   /**
    * The null negative listener only dismisses the dialog. Unlike other dialogs here, this one is
    * built on the activity itself.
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
    * The order is: Wi-Fi check, then the "no device found" dialog, then casting to a connected
    * device, else the "not connected" dialog. When discoveryManager is null, the device-count
    * check is skipped and the connection state decides.
    */
   private void castVideo(final boolean loadSubtitle, final String movieUrl, final boolean localPlayback) {
      if (!AppStatus.getInstance(appContext).checkWifiConnection(appContext, true)) {
         return;
      }

      // Only an empty compatible-device map counts as "nothing found". Discovery still running
      // does not.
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
         // At least one source is needed: the stored page video or the URL passed in.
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
            // Only a remote URL replaces the stored page video. A local cast leaves movieUrlToPlay
            // and moviePlaying untouched.
            if (!TextUtils.isEmpty(movieUrl) && !localPlayback) {
               movieUrlToPlay = movieUrl;
               moviePlaying = movieUrl;
            }
            ImageInfo imageInfo = new ImageInfo(posterUrl,
                    ImageInfo.ImageType.Video_Poster,
                    posterWidth, posterHeight);
            final MediaInfo mediaInfo;
            // The order of these checks picks the MIME type. ".ism/Manifest" wins first. ".mp4"
            // counts only without "m3u8", so "a.mp4/index.m3u8" falls through to video/hls.
            // Anything unmatched is sent as video/mp4. A description of "y" marks that subtitles
            // were requested.
            if (localPlayback) {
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

            if (connectedDevice != null && connectedDevice.getMediaPlayer() != null) {
               if (webView != null) {
                  webView.stopLoading();

                  // Per-page ad and history state is reset before the reload, so the reloaded page
                  // starts counting from zero.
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
                  castPaused = true;

                  webView.reload();

                  if (chromeClient != null) {
                     chromeClient.exitFullscreen();
                  }
               }

               // The Home key goes out first and playback starts 1000 ms later. The device is
               // checked again inside the runnable because it can drop or be cleared during that
               // delay.
               sendKeypress("Home", false);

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

                           // castFlag is set only after the launch attempt. showCastLoadedDialog
                           // reads this value to choose between local and remote handling.
                           if (localPlayback) {
                              castFlag = true;
                           } else {
                              castFlag = false;
                           }
                        }
                     });
                  }
               }, 1000);

               // While casting, the bottom bar is shown and its click handlers are removed.
               // Without a media player, the bar is hidden and the handlers are restored.
               bottomBar.setVisibility(LinearLayout.VISIBLE);
               connectLabel.setOnClickListener(null);
               castButtonLabel.setOnClickListener(null);
            } else {
               bottomBar.setVisibility(LinearLayout.GONE);
               connectLabel.setOnClickListener(backClickListener);
               castButtonLabel.setOnClickListener(secondaryClickListener);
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
                  // The "connect now" button is offered only when no device is chosen, or when the
                  // chosen one is disconnected and a picker and click listener exist. The same
                  // test runs again on click because state can change while the dialog is open.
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
    * Below API 23 this always returns true. Otherwise each permission not yet granted is appended
    * to the list, so one list can collect several misses.
    */
   private boolean checkPermission(final List<String> permissions, String permission) {
      boolean permGranted = true;
      if (Build.VERSION.SDK_INT >= 23) {
         if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permGranted = false;
            permissions.add(permission);
         }
      }

      return permGranted;
   }

   /**
    * The result returns with request code 1. openingStore is raised before the picker opens.
    */
   private void openFilePicker() {
      openingStore = true;
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      startActivityForResult(intent, 1);
   }

   private void loadPurchases() {
      // The license check can only turn premium on. The stored flag never turns it off. All other
      // flags come straight from their preference keys and default to false.
      premiumUser = prefs.getBoolean("iabPurchasedPremium", false);
      if (LicenseChecker.isUltimateUnlocked(getApplicationContext())) {
         premiumUser = true;
      }

      isLocalVideo = prefs.getBoolean("iabPurchasedRemote", false);

      adBlockerInstalled = prefs.getBoolean("iabPurchasedAdBlocker", false);

      homepagePurchased = prefs.getBoolean("iabPurchasedHomepage", false);

      homepageLoaded = prefs.getBoolean("iabPurchasedUseragent", false);

      bookmarksPurchased = prefs.getBoolean("iabPurchasedBookmarks", false);
      bannerVisible = prefs.getBoolean("iabPurchasedRemoveAdsBronze", false);
      flashBlocked = prefs.getBoolean("iabPurchasedRemoveAdsSilver", false);
      hasParentalControl = prefs.getBoolean("iabPurchasedRemoveAdsGold", false);
      adsHidden = prefs.getBoolean("iabPurchasedRemoveAdsPlatin", false);
   }

   /**
    * Falls back to the localized title when the query returns no row.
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

   /**
    * Plugins are turned off for the two listed hosts whatever the mode. Desktop mode overrides all
    * per-site agents. Hosts are matched by substring, so any URL containing "dmcdn" gets the
    * Dailymotion agent.
    */
   private void applyUserAgent(String url) {
      if (webView != null) {
         if (url.contains("3sat.de") || url.contains("daserste.de")) {
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
         }

         if (desktopMode) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
         } else {
            // Default agent for mobile mode. The branches below replace it for specific sites.
            webView.getSettings().setUserAgentString(cachedReferer);
            if (url.contains("youtube.com") && sdkVersion >= 11) {
               webView.getSettings().setUserAgentString(androidUserAgent);
            } else if (url.contains("dailymotion") || url.contains("dmcdn")) {
               webView.getSettings().setUserAgentString(userAgentDailymotion);
            } else if (url.contains("daserste.de")) {
               webView.getSettings().setUserAgentString(androidUserAgent);
            } else if (url.contains("vimeo.com")) {
               // On Vimeo, API 16 and up keeps the default agent. API 9 to 15 uses the desktop
               // agent, and below 9 the default also stays.
               if (sdkVersion >= 16) {
                  webView.getSettings().setUserAgentString(cachedReferer);
               } else if (sdkVersion >= 9) {
                  webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
               }
            } else if (url.contains("vevo.com")) {
               webView.getSettings().setUserAgentString(androidUserAgent);
            }
         }
      }
   }

   // Publishes "start" and "stop" every five seconds while running.
   class ProgressPoller extends AsyncTask<String, String, String> {

      boolean running = false;

      @Override
      protected String doInBackground(String... params) {
         // Each cycle publishes "start", sleeps 5000 ms, then publishes "stop". An interrupted
         // sleep just shortens that cycle, and running is checked again only after "stop".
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
         // running is set here on the main thread before doInBackground starts, so the loop body
         // runs at least once.
         running = true;
      }

      @Override
      protected void onProgressUpdate(String... values) {
         super.onProgressUpdate(values);
         if (values[0].equalsIgnoreCase("start") || !values[0].equalsIgnoreCase("stop")) {
         }
      }
   }
}
