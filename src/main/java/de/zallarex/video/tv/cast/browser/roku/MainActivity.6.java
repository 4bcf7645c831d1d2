package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkStore;
import de.zallarex.video.tv.cast.browser.roku.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.roku.info.CrashReporter;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

/**
 * Main screen of the app: address bar, a dialog of frame URLs, a dialog of found videos to cast, a
 * remote-control grid, and the MoPub banner and interstitial listeners. Several fields are static
 * so other classes can reach this activity and its shared objects.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

    String lastMovieUrl;

    ServiceConnection serviceConnection;


    boolean premiumUser;

    protected Handler uiHandler;

    int historyPosition;
    int pageCount;
    int loadAttempts;

    private boolean bannerAdLoaded;
    private boolean interstitialAdLoaded;

    private HorizontalScrollView scrollView;
    private RelativeLayout browserContainer;

    private TextView connectLabel;
    private TextView castButtonLabel;
    private ProgressBar castProgress;


    private String moviePlaying;//url of movie currently playing

    boolean isLoading2;

    public static Tracker analyticsTracker;

    public static OkHttpClient httpClient;


    private boolean autoPlayEnabled = false;
    boolean adLoaded = false;

    public static MainActivity instance;
    static LayoutInflater inflater;

    private static String androidUserAgent;

    private static String userAgentDailymotion;

    public static EditText urlField;

    private ImageButton castButton;
    private ProgressBar progressBar;

    private Button actionButton;

    public boolean openingStore;

    RelativeLayout remoteGridViewWrapper;
    GridView deviceGrid;


    boolean isLoading;

    private String currentUrl;
    private String parserUrl;

    public boolean fullscreen;


    public static boolean isTablet;

    private int usesCount;

    boolean chromecastConnected;

    boolean reloadPending;


    public static Context appContext;

    private SharedPreferences.Editor prefsEditor;

    boolean bookmarksPurchased;
    boolean bannerVisible;
    boolean flashBlocked;
    boolean hasParentalControl;
    boolean adsHidden;

    public boolean adsEnabled;
    boolean adBlockerInstalled;

    private String currentPageUrl;

    private String movieUrlToPlay;



    private View.OnClickListener secondaryClickListener;

    private ArrayList<String> bookmarkUrls;

    private View.OnLongClickListener defaultLongClickListener;
    private View.OnClickListener backClickListener;


    private String currentHost;

    private View.OnClickListener remoteToggleListener;

    private View bannerContainer;


    private View.OnClickListener homeClickListener;

    private ArrayList<String> iframeUrls;


    private RelativeLayout addressBarLayout;


    private ImageButton deleteUrlImageButton;



    private LinearLayout bottomBar;


    private View anchorView;


    private boolean sessionFlag;


    private int sdkVersion;


    boolean errorShown;

    private SharedPreferences prefs;




    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the activity itself, not the application context, and the dialog builders below
        // take it as their context. Showing an AlertDialog needs an activity window.
        appContext = this;

        fullscreen = canOpenMarket();

        this.setContentView(R.layout.activity_main);

        sdkVersion = Build.VERSION.SDK_INT;

        CrashReporter.install();


        isTablet = getResources().getBoolean(R.bool.isTablet);

        // The isTablet resource flag picks between two pairs of user-agent strings, one pair for
        // tablets and one for phones.
        if (isTablet) {

            androidUserAgent = "Mozilla/5.0 (iPad; CPU OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            userAgentDailymotion = "Mozilla/5.0 (Linux; Android 4.4.4; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";

        } else {

            androidUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";

            userAgentDailymotion = "Mozilla/5.0 (Linux; Android 4.4.4; Galaxy Nexus Build/KTU84P) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        }


        // Keep these two assignments ahead of loadPurchases and loadHomepagePrefs so both fields
        // are already set when those calls run.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefsEditor = prefs.edit();


        loadPurchases();


        // Bind the In App Billing service
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the billing intent explicit. From Android 5.0, bindService
        // throws IllegalArgumentException for an implicit service intent.
        intent.setPackage("com.android.vending");
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);


        // Get the analytics Tracker object for this app.
        CastBrowserApplication application = (CastBrowserApplication) getApplication();
        analyticsTracker = application.getTracker();
        startDiscovery();


        // A single static client is built here and reached through MainActivity.httpClient. It
        // follows redirects, including switches between http and https.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.followRedirects(true);
        httpClientBuilder.followSslRedirects(true);
        httpClient = httpClientBuilder.build();


        MainActivity.instance = this;

        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        MainActivity.inflater = (LayoutInflater) this.getSystemService("layout_inflater");


        // The bookmark store is loaded at most once per process. If load() returns null, an empty
        // store takes its place, so bookmarkStore is never null after this block.
        if (BookmarksActivity.bookmarkStore == null) {

            BookmarkStore b = BookmarkStore.load();
            if (b != null) {
                BookmarksActivity.bookmarkStore = b;
            } else {
                BookmarksActivity.bookmarkStore = new BookmarkStore();
            }

        }




        anchorView = findViewById(R.id.snackbarPosition);

        bannerContainer = findViewById(R.id.dividerAdview);

        scrollView = (HorizontalScrollView) this.findViewById(R.id.toolbarWrapperScrollView);


        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        // With a maximum of 100, progress values are read as percentages.
        progressBar.setMax(100);


        addressBarLayout = (RelativeLayout) this.findViewById(R.id.adressLayout);

        urlField = (EditText) this.findViewById(R.id.urlEditText);
        deleteUrlImageButton = (ImageButton) this.findViewById(R.id.deleteUrlImageButton);

        actionButton = (Button) this.findViewById(R.id.cancelButton);


        connectLabel = (TextView) this.findViewById(R.id.movielink);
        castButtonLabel = (TextView) this.findViewById(R.id.multiplemovielink);

        bottomBar = (LinearLayout) this.findViewById(R.id.pendingUpdateInfoLayout);


        castProgress = (ProgressBar) this.findViewById(R.id.pendingUpdateInfoProgressBar);

        castButton = (ImageButton) this.findViewById(R.id.remoteToggleImageButton);


        urlField.setSelected(false);

        loadHomepagePrefs();


        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key arrives with a non-null event. Soft-keyboard actions arrive
                // with a null event and an actionId.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        loadUrlFromInput(false, false, true);
                } else {
                    // Masking with IME_MASK_ACTION strips the IME flag bits, so only the action
                    // number is compared. Go, Send, Next and Done all load the typed URL.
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
                // The address bar is hidden for every editor action, including ones that load
                // nothing, and returning true consumes the action.
                addressBarLayout.setVisibility(View.GONE);
                return true;
            }
        });


        deleteUrlImageButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
        // This only tints the button while it is pressed. Returning false leaves the event
        // unconsumed, so the click listener below still fires.
        deleteUrlImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // The single-argument setColorFilter uses SRC_ATOP, the same mode used for the
                    // normal tint.
                    deleteUrlImageButton.setColorFilter(getResources().getColor(android.R.color.holo_blue_dark));
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    deleteUrlImageButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
                }
                return false;
            }
        });

        deleteUrlImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlField.setText("");
                urlField.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it to open.
                mgr.showSoftInput(urlField, InputMethodManager.SHOW_IMPLICIT);
            }
        });


        // Cancel hides the bar and keyboard, then puts the current page URL back in the field,
        // discarding whatever was typed.
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                addressBarLayout.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);

                urlField.setText(currentPageUrl);

            }
        });

        iframeUrls = new ArrayList<String>();

        browserContainer = (RelativeLayout) this.findViewById(R.id.iframePopup);//for dismissal on click


        // Lists iframeUrls under a message row. Row 0 is the message, so dialog index i holds
        // iframeUrls.get(i - 1). For example, with two frames the dialog has three rows, and index
        // 2 is the second frame.
        homeClickListener = new View.OnClickListener() {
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

                        @Override
                        public int getViewTypeCount() {
                            // Two view types keep a recycled message row from being reused for a
                            // URL row, and the reverse. The two kinds of row are styled
                            // differently: multi-line versus single-line with a middle ellipsis.
                            return 2;
                        }


                        @Override
                        public int getItemViewType(int position) {
                            if (position == 0) return 0;
                            return 1;
                        }


                        // One holder field is shared across calls and reassigned on every getView,
                        // so it only holds the row currently being bound.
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

                            if (position != 0){



                                // The ellipsis and colour settings apply from API 11 (Honeycomb)
                                // on. Below that, every row is coloured dark blue further down.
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

                            // The index refers to the same list the dialog shows, so the selected
                            // row's text goes into the field as typed input before loading.
                            String item = adapter.getItem(id);

                            urlField.setText(item);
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


        browserContainer.setOnClickListener(homeClickListener);


        // Starts empty so a long press before any host is known copies an empty string rather than
        // null. A restored state can overwrite it further down.
        currentHost = "";

        defaultLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(currentHost);
                return true;
            }
        };

        connectLabel.setOnLongClickListener(defaultLongClickListener);


        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClick already runs on the UI thread, so runOnUiThread executes castVideo right
                // away rather than posting it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        castVideo(false, null, false);
                    }
                });
            }
        };


        connectLabel.setOnClickListener(backClickListener);


        bookmarkUrls = new ArrayList<String>();


        // Lists bookmarkUrls under a message row and casts the one picked. As in the frame dialog,
        // index i holds bookmarkUrls.get(i - 1).
        secondaryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    AlertDialog.Builder videosFoundDlgBuilder = new AlertDialog.Builder(appContext);

                    videosFoundDlgBuilder.setTitle(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_title));

                    // The message is shown as the first element of the adapter
                    final ArrayList<String> videosFoundListItems = new ArrayList<String>();
                    videosFoundListItems.add(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_msg));

                    for (int i = 0; i < bookmarkUrls.size(); i++) {
                        String bookmarkStr = bookmarkUrls.get(i);
                        videosFoundListItems.add(bookmarkStr);
                    }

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
                                    // Premium users get a marquee ellipsis without the single-line
                                    // limit. Everyone else gets one line truncated in the middle.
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



                                // This condition is the exact negation of the one that adds the
                                // store button below. Keep the two in step so the premium message
                                // and the store button never appear together.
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


                    // The store button appears only when none of the six flags is set.
                    if (!premiumUser && !adBlockerInstalled && !bannerVisible && !flashBlocked && !hasParentalControl && !adsHidden) {
                        videosFoundDlgBuilder.setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The flag is set before the store activity starts, so it is
                                // already true when this activity is paused.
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


                    DialogInterface.OnClickListener pauseItemOnlcickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The index is a position in videosFoundListItems, so index 0 is the
                            // message text, not a URL.
                            String item = multiVideosFoundAdapter.getItem(id);

                            castVideo(false, item, false);
                        }
                    };

                    videosFoundDlgBuilder.setAdapter(multiVideosFoundAdapter, pauseItemOnlcickListener);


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

        castButtonLabel.setOnClickListener(secondaryClickListener);




        // This listener reads remoteGridViewWrapper only when clicked. Assigning that field a few
        // lines below is therefore fine, as long as it happens before any click.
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

        castButton.setOnClickListener(remoteToggleListener);
        castButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);

        remoteGridViewWrapper = (RelativeLayout) this.findViewById(R.id.remoteGridViewWrapper);

        deviceGrid = (GridView) this.findViewById(R.id.remoteGridview);

        deviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Position is an adapter position, so each case must stay aligned with the order
                // of items in RemoteButtonAdapter. Positions 0 to 11 each send one command, and
                // any other position does nothing.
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


        RemoteButtonAdapter tadapter = new RemoteButtonAdapter(appContext);
        deviceGrid.setAdapter(tadapter);


        setupToolbar();


        ProgressPoller progressPoller = new ProgressPoller();


        // Restores state only from a non-empty bundle. These keys must match the ones written when
        // saving, including the case in "movie_url_to_pLay" and "interstitial_ad_video_Loaded". A
        // missing key gives false or null.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {

            isLoading2 = savedInstanceState.getBoolean("is_loading");
            movieUrlToPlay = savedInstanceState.getString("movie_url_to_pLay");
            moviePlaying = savedInstanceState.getString("movie_playing");
            currentHost = savedInstanceState.getString("movie_url_displayed");
            currentUrl = savedInstanceState.getString("embedded_player_url");
            parserUrl = savedInstanceState.getString("parser_url");
            currentPageUrl = savedInstanceState.getString("current_webpage_url");
            bannerAdLoaded = savedInstanceState.getBoolean("banner_ad_loaded");
            interstitialAdLoaded = savedInstanceState.getBoolean("interstitial_ad_video_Loaded");

        }
        

        
        // Runs after the restore above, so the incoming intent is handled with the restored fields
        // already in place.
        handleIntent(getIntent());

        // Location awareness is set before the banner and interstitial are created, so both start
        // with this setting.
        MoPub.setLocationAwareness(MoPub.LocationAwareness.NORMAL);
        setupBannerAd();
        setupInterstitial();

    }


    // Publishes a "start" and a "stop" update every five seconds while running.
    class ProgressPoller extends AsyncTask<String, String, String> {


        /**
         * Set true in onPreExecute before the background loop starts, and set false in
         * onCancelled.
         */
        boolean running = false;

        @Override
        protected String doInBackground(String... params) {

            // Each pass sends "start", waits five seconds, then sends "stop". The loop checks
            // running only after "stop", so a pass always finishes once started.
            while (running) {
                publishProgress("start");

                try {
                    // An interruption ends the sleep early and is ignored, so the loop continues
                    // as long as running stays true.
                    Thread.sleep(5000L);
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

}
