package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import de.zallarex.video.tv.cast.browser.roku.iab.IABStoreActivity;
import java.net.URISyntaxException;
import java.util.List;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity
		implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

	private static String androidUserAgent;

	private static String userAgentDailymotion;

	private static String cachedReferer;

	/**
	 * Read by dialog handlers; may be null.
	 */
	public static MainActivity instance;

	public static Context appContext;

	public static Tracker analyticsTracker;

	private boolean stateFlag;

	private int sdkVersion;

	private View.OnClickListener backClickListener;

	private View anchorView;

	private WebView webView;

	private TextView connectLabel;

	/**
	 * Set true just before this client starts a store, settings or intro activity.
	 */
	public boolean openingStore;

	private boolean bypassFilter;

	private String currentPageUrl;

	private boolean desktopMode;

	private boolean adBlockerEnabled;

	private boolean adBlockerDisabled;

	/**
	 * If any of these six flags is true, the store popups are suppressed.
	 */
	boolean premiumUser;

	boolean adBlockerInstalled;

	boolean optionFlag;

	boolean bannerVisible;

	boolean flashBlocked;

	boolean hasParentalControl;

	boolean adsHidden;

	private boolean initDone = false;

	boolean activeFlag = false;

	public boolean fullscreen;

	/**
	 * Set once with the first filter warning, so the warning shows only once.
	 */
	boolean adSnackbarShown;

	/**
	 * True while a filter snackbar is on screen.
	 */
	boolean errorShown;

	boolean adWarningShown;

	/**
	 * Routes every link tapped in the WebView. It returns true whenever it has dealt with the URL
	 * itself, including loading it through webView.loadUrl, so the WebView never loads it on its
	 * own. It returns false only when a non-web URL cannot be parsed as an intent URI.
	 */
	class AdBlockWebViewClient extends WebViewClient {
		private de.zallarex.video.tv.cast.browser.roku.AdBlocker adBlocker = new de.zallarex
                .video.tv.cast.browser.roku.AdBlocker(appContext);
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Once the user taps the disable action, all filter checks are skipped. Nothing in
			// this class sets adBlockerDisabled back to false.
			if (!adBlockerDisabled) {
				if (adBlockerEnabled) {
					if (adBlocker.isBlocked(url)) {
						// errorShown stays true while the snackbar is visible and is cleared in
						// onDismissed.
						errorShown = true;

						Snackbar snackbar = Snackbar.make(anchorView,
								getResources().getString(
										R.string.browser_adblocker_snackbar_message_link_clicked),
								Snackbar.LENGTH_LONG)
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
								.setAction(
										getResources()
												.getString(R.string.browser_adblocker_disable),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Later taps skip the filter entirely because of the
												// flag set next.
												loadUrlFromInput(false, false, false);
                                                adBlockerDisabled = true;
                                            }
										});
						View snackbarView = snackbar.getView();
						// Blue marks the informational snackbars; the red one below offers the
						// purchase.
						snackbarView.setBackgroundColor(Color.parseColor("#00beff"));
						TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.WHITE);
						// Allows up to three lines of message text in place of the default two.
						textView.setMaxLines(3);
						snackbar.show();

						// The blocked link is swallowed and the current page stays.
						return true;
					}
				} else if (!adSnackbarShown && !errorShown && adBlocker.isBlocked(url)) {

					errorShown = true;
					Snackbar snackbar;
					View snackbarView;
					// Any one of these flags means the user already has an ad-free option. They
					// get the blue snackbar that leads to settings instead of the red one that
					// offers the store.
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
										errorShown = false;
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
												// openingStore is set before each activity started
												// from these links.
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
										errorShown = false;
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
													// If appContext has no valid window token, show()
													// throws BadTokenException. It is caught and only
													// logged.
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
																			// The tracker may be null, so every analytics send
																			// is guarded.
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

					adSnackbarShown = true;
					adWarningShown = true;
				}
			}

			// The shop link must match exactly. The intro and email links match anywhere in the
			// URL, so added query text still matches.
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
				// Below Honeycomb the intro link is consumed without opening anything.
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
											MainActivity.instance.sendFeedbackMail("Support Menu");
										}
									});
					// The go-premium button appears when there is no instance or the user is not
					// premium.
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
				return true;
			}

			// handleUrl2 gets the first look at every URL that is not an app-internal link.
			if (handleUrl2(url, null, true)) {
                bypassFilter = true;
				return true;
			}

			String url2 = url;
			// Only in fullscreen are web store links rewritten to market:. They then go through
			// the market branch below, including the ad blocker popup.
			if (fullscreen && url2.startsWith("https://play.google.com/store/apps/details?")) {
				// To link directly to the Google Play app
				url2 = url2.replace("https://play.google.com/store/apps/details?", "market://details?");
			}

			// Tracking
			if (url2.startsWith("market://") && url2.contains("ultimate")) {
				if (analyticsTracker != null) {
					analyticsTracker.send(new HitBuilders.EventBuilder()
							.setCategory("ultimate_link")
							.setAction("ultimate_link_startpage")
							.build());
				}
			}

			if (url2.startsWith("market://")) {
				// Links to other apps offer the ad blocker first unless a purchase was made
				if (!url2.contains("de.zallarex") && !premiumUser && !adBlockerInstalled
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
                                                Uri uri = Uri.parse(url);
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                int flags = 0x48080000;
                                                intent.addFlags(flags);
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
					return true;
				}
				Uri uri = Uri.parse(url2);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				int flags = 0x48080000;
				intent.addFlags(flags);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					webView.loadUrl(url2.replaceFirst("market://",
							"http://play.google.com/store/apps/"));
				}
				return true;
			} else if (url2.startsWith("https://maps.google.") || url2.startsWith("intent://maps.google.")) {
				if (url2.contains("intent://")) {
					url2 = url2.replace("intent://", "https://");
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
				startActivity(i);
				return true;
			} else if (url2.startsWith("mailto:")) {
				// Answer for an email
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
				startActivity(i);
				return true;
			} else if (url2.startsWith("tel:")) {
				// Answer for a phone
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
				startActivity(i);
				return true;
			} else if (url2.startsWith("rtsp://") || url2.startsWith("rtmp://")) {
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
			} else if (url2.startsWith("http:") || url2.startsWith("https:")) {
				// Runs for every web URL before the PDF and user agent branches below.
				resetBrowser();
				currentPageUrl = url2;
				connectLabel.setOnClickListener(backClickListener);

				int idxLastDot;
				// Matches only when ".pdf" ends the URL. For example, ".../a.pdf" matches but
				// ".../a.pdf?x=1" does not. The viewer prefix is excluded so that the viewer URL
				// loaded below, which ends with the PDF URL, is not routed here again.
				if (!TextUtils.isEmpty(url2) && !url2.startsWith("https://docs.google.com/gview?embedded=true&url=")
						&& (idxLastDot = url2.trim().toLowerCase().lastIndexOf(".pdf")) != -1
						&& url2.substring(idxLastDot).equalsIgnoreCase(".pdf")) {
					// Open PDFs in an installed viewer, else through the Google Docs viewer
					final PackageManager packageManager = getPackageManager();
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setType("application/pdf");
					// The query uses the type alone, only to learn whether any PDF viewer exists.
					// The data is attached afterwards.
					List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);
					if (list.size() > 0) {
						intent.setDataAndType(Uri.parse(url2), "application/pdf");
						intent.addFlags(0x00010000);
						try {
							startActivity(intent);
							// The link is consumed whether or not the viewer starts.
							return true;
						} catch (ActivityNotFoundException ex) {
							// No viewer could be started; the link is consumed anyway
							return true;
						}
					}
					String urlCodePdf = url2;
					final String prefixPdf = "https://docs.google.com/gview?embedded=true&url=";
					urlCodePdf = prefixPdf + TextUtils.htmlEncode(urlCodePdf);
					webView.loadUrl(urlCodePdf);
					return true;
				}

				// Desktop mode overrides every per-host user agent rule below.
				if (desktopMode) {
					webView.getSettings().setUserAgentString(
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) " +
									"AppleWebKit/537.78.2 (KHTML, like Gecko) " +
									"Version/7.0.6 Safari/537.78.2");
					webView.loadUrl(url2);
					return true;
				} else if (url2.contains("3sat.de") || url2.contains("daserste.de")) {
					// Plugins are turned off for these hosts and the checks continue. daserste.de
					// is matched again further down.
					webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
				}

				// Host checks are substring matches on the whole URL, and the first match wins.
				// Below API 11 these URLs fall through to the embed rewrite and the default agent.
				if (url2.contains("youtube.com") && sdkVersion >= 11) {
					webView.getSettings().setUserAgentString(androidUserAgent);
					webView.loadUrl(url2);
					return true;
				}

				if (url2.contains("dailymotion") || url2.contains("dmcdn")) {
					webView.getSettings().setUserAgentString(userAgentDailymotion);
					webView.loadUrl(url2);
					return true;
				}

				if (url2.contains("daserste.de")) {
					webView.getSettings().setUserAgentString(androidUserAgent);
					webView.loadUrl(url2);
					return true;
				}

				if (url2.contains("vimeo.com")) {
					// Below API 9 the agent stays whatever the last load set.
					if (sdkVersion >= 16) {
						webView.getSettings().setUserAgentString(cachedReferer);
					} else if (sdkVersion >= 9) {
						webView.getSettings().setUserAgentString(
								"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) " +
										"AppleWebKit/537.78.2 (KHTML, like Gecko) " +
										"Version/7.0.6 Safari/537.78.2");
					}
					webView.loadUrl(url2);
					return true;
				}

				if (url2.contains("vevo.com")) {
					webView.getSettings().setUserAgentString(androidUserAgent);
					webView.loadUrl(url2);
					return true;
				}

				if (url2.contains("youtube.com/embed/")) {
					url2 = url2.replace("youtube.com/embed/", "youtube.com/watch?v=");
				}

				// Every branch sets the agent explicitly because the setting stays on the WebView
				// between loads.
				webView.getSettings().setUserAgentString(cachedReferer);
				webView.loadUrl(url2);
				return true;
			} else if (url2.equals("about:blank")) {
				// Prevents to load this URL
				return true;
			} else {
				try {
					final Intent intent = new Intent();
					// Any other scheme is treated as an intent URI. Clearing the component and
					// selector and adding BROWSABLE means the target comes only from normal
					// resolution. setSelector exists only from API 15.
					Intent mIntent = Intent.parseUri(url2, Intent.URI_INTENT_SCHEME);
					if (mIntent != null) {
						mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						mIntent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							mIntent.setSelector(null);
						}

						// Loading is stopped before the link is handed to another app.
						view.stopLoading();
						PackageManager packageManager = appContext.getPackageManager();
						ResolveInfo info =
								packageManager.resolveActivity(mIntent,
										PackageManager.MATCH_DEFAULT_ONLY);
						// An unresolvable intent loads its browser_fallback_url extra when
						// present; otherwise nothing opens. Either way the link is consumed.
						if (info != null) {
							appContext.startActivity(mIntent);
						} else {
							String fallbackUrl = mIntent.getStringExtra("browser_fallback_url");
							if (!TextUtils.isEmpty(fallbackUrl)) {
								webView.loadUrl(fallbackUrl);
							}
						}

						return true;
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				return false;
			}
		}
	}

}
