package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener{
    private WebView webView;
    private String currentUrl2;

    private String currentPageUrl;
    private String pageTitle;
    boolean isLoading2;

    private SharedPreferences.Editor prefsEditor;
    /** Options menu */
    private Menu optionsMenu;

    private boolean densityZoomOverrideForKindle;

    public static Tracker analyticsTracker;

    public boolean fullscreen;

    private boolean adBlockerEnabled;
    private boolean adBlockerDisabled;

    private int sdkVersion;

    boolean pendingReload = false;

    /** App context */
    public static Context appContext;

    /** Last visited url */
    private String lastVisitedUrl;


    /** URL field */
    public static EditText urlField;

    public ArrayList<String> blockedUrls;



    /**
     * WebViewClient that injects helper scripts into each http page and sends GET requests through
     * handleRequest. It also shows the SSL and HTTP auth dialogs.
     */
    class AdBlockWebViewClient extends WebViewClient {




        private AdBlocker adBlocker;  // The Ad Block class

        //Constructor that creates ad blocker
        public AdBlockWebViewClient() {
            super();
            // Built from the static appContext, so appContext must be assigned before this client
            // is created.
            adBlocker = new AdBlocker(appContext);
        }

        /** Method to show the correct error dialogs when an SSL cert error occurs.
         *  @param mwv WebView the dialog will be shown on
         *  @param handler SslErrorHandler object that will be used to allow or cancel the ssl request
         *  @param error SslError object that provides information about the ssl error
         *  @param errorTypeInt Integer representing which error type occured */
        @SuppressLint("NewApi")
        private void showSslError(WebView mwv, final SslErrorHandler handler, final SslError error, int errorTypeInt) {
            String message = "";
            String errorTitle = getResources().getString(R.string.sslErrorTitle);
            String errorUrl = "";

            // Get the url where the error occured
            if (android.os.Build.VERSION.SDK_INT >= 14)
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
                String certName = error.getCertificate().getIssuedTo().getCName();

                message = String.format(getResources().getString(R.string.sslIdMismatchMessage), errorUrl, certName);
                errorTitle = getResources().getString(R.string.sslIdMismatchTitle);
            }
            else if (errorTypeInt == SslError.SSL_DATE_INVALID) {
                Date currentDate = Calendar.getInstance().getTime();
                Date validNotAfterDate = error.getCertificate().getValidNotAfterDate();

                // If the current time is after notAfter, the certificate has expired. Otherwise
                // the error is treated as not yet valid and reports notBefore.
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
                // The dialog cannot be dismissed without a button, so the handler always gets
                // proceed() or cancel() once it is shown.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            catch (WindowManager.BadTokenException bte) {
                // If the dialog cannot be shown, the handler gets neither proceed() nor cancel().
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }

        /** Injects dynamic scripts into a page. These scripts aid us in retrieving unusual resource types.
         *  @param mwv WebView to inject the scripts into
         *  @param url The URL of the current page */
        @TargetApi(19)
        private void injectPageScripts(WebView mwv, String url) {
            // make HTML5 video report support for MP4 and HLS
            if ((sdkVersion >= 19) && (mwv != null)) {
                // The injected_types flag stops canPlayType from being replaced twice in one page.
                // The replacement answers 'probably' for MP4 or HLS types and '' for anything
                // else.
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
                if ((sdkVersion >= 19) && (mwv != null)) {
                    mwv.evaluateJavascript("var _0x69d7 = null;", null);
                }
                else {
                    mwv.loadUrl("javascript:var _0x69d7 = null;");
                }
            }

            // reset the injection marker on older devices
            if (sdkVersion <= 19) {
                // Setting injected to 0 lets the HTML hook below run again for this page. On API
                // 19 both this reset and the evaluateJavascript path run.
                mwv.loadUrl("javascript:var injected=0;");
            }

            // pass the page HTML to the HtmlViewer interface, then again every three seconds
            if ((sdkVersion >= 19) && (mwv != null)) {
                // Sends the full HTML once, then every 3000 ms. The injected flag keeps one page
                // from starting a second interval.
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
            if ((sdkVersion >= 19) && (mwv != null)) {

                // The guard matters because this runs at both page start and page finish. A second
                // wrap would store the wrapper in _origVideoPlayProto, so play() would call
                // itself.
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
                if ((sdkVersion >= 19) && (mwv != null)) {
                    // The quality preference is written to localStorage on each youtube.com page
                    // start and finish.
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
            // The resend message is sent before super, so form data is posted again without asking
            // the user.
            resend.sendToTarget();

            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(19)
        @Override
        public void onPageFinished(WebView mwv, String url) {
            super.onPageFinished(mwv, url);

            currentUrl2 = url;

            // Injection goes into the activity's webView field, not the mwv argument, and is
            // skipped while that field is null. Only URLs starting with "http" get scripts.
            if (webView != null) {
                if ((url != null) && (url.startsWith("http"))) {
                    injectPageScripts(webView, url);
                }
            }

            currentPageUrl = url;

            // A null or empty title falls back to "Web Page".
            if ((mwv != null) && (mwv.getTitle() != null) && (mwv.getTitle().length() > 0)) {
                pageTitle = mwv.getTitle();
            }
            else {
                pageTitle = "Web Page";
            }

            // Show the reload menu item now that the load has completed
            if (optionsMenu != null) {
                // These toggles mirror onPageStarted: refresh is shown and cancel is hidden once
                // loading ends. Both ids must exist in the inflated menu.
                MenuItem refreshMenuItem = optionsMenu.findItem(R.id.refresh_menu_item);
                refreshMenuItem.setVisible(true);

                MenuItem cancelLoadMenuItem = optionsMenu.findItem(R.id.cancel_loading_menu_item);
                cancelLoadMenuItem.setVisible(false);
            }

            // Cookies are flushed at the end of every load.
            isLoading2 = false;
            flushCookies();

            updateBannerVisibility();
        }

        @Override
        @TargetApi(19)
        public void onPageStarted(WebView mwv, String url, Bitmap favicon) {
            super.onPageStarted(mwv, url, favicon);

            // re-enable the ad blocker when leaving the last visited host
            try {
                // The ad blocker is turned back on when the new URL no longer contains the
                // previous host. If the previous URL cannot be parsed, the flag stays as it was.
                if (!url.contains(AdBlocker.getHost2(lastVisitedUrl))) {
                    adBlockerDisabled = false;
                }
            } catch (MalformedURLException ex) {

            }

            // This must run after the host check, which needs the previous URL.
            lastVisitedUrl = url;

            prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
            // commit() writes synchronously on every page start, under the key
            // "homepageUrlLastVisited".
            prefsEditor.commit();

            // Show the stop menu item now that the load has started
            if (optionsMenu != null) {
                MenuItem refreshMenuItem = optionsMenu.findItem(R.id.refresh_menu_item);
                refreshMenuItem.setVisible(false);

                MenuItem cancelLoadMenuItem = optionsMenu.findItem(R.id.cancel_loading_menu_item);
                cancelLoadMenuItem.setVisible(true);
            }

            isLoading2 = true;
            // The URL field shows the URL being loaded from the moment loading starts, including
            // redirects.
            urlField.setText(url);
            updateBannerVisibility();

            // Scripts are injected at page start as well as in onPageFinished. The guards in the
            // scripts keep repeated runs from stacking.
            if (webView != null) {
                if ((url != null) && (url.startsWith("http"))) {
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
                AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
                final EditText editTextUsername = new EditText(appContext);
                final EditText editTextPassword = new EditText(appContext);
                LinearLayout relativeLayout = new LinearLayout(appContext);
                relativeLayout.setOrientation(LinearLayout.VERTICAL);
                relativeLayout.addView(editTextUsername);
                relativeLayout.addView(editTextPassword);
                editTextUsername.setHint(getResources().getString(R.string.browser_http_auth_username));
                editTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The password is masked by the transformation method.
                editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
                editTextPassword.setHint(getResources().getString(R.string.browser_http_auth_password));
                alert.setTitle(getResources().getString(R.string.browser_http_auth_signin));
                alert.setView(relativeLayout);

                alert.setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.browser_http_auth_signin), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String username = editTextUsername.getText().toString();
                                String password = editTextPassword.getText().toString();
                                // Surrounding whitespace is trimmed from both fields before the
                                // credentials are sent.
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
            // Only the primary error is passed on, so one message is shown even when a certificate
            // has several problems.
            showSslError(mwv, handler, error, error.getPrimaryError());
        }

        @Override
        @TargetApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            WebResourceResponse ret = null;

            try {
                // Only URLs starting with "http" in any case, and only GET requests, go to
                // handleRequest. Any exception leaves ret null, so the WebView loads the resource
                // itself.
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
        @TargetApi(11)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse ret = null;

            try {
                if (url.toLowerCase().startsWith("http")) {
                    // pre-Lollipop devices only
                    if (sdkVersion < 21) {
                        // No request headers are available in this overload, so null is passed.
                        ret = handleRequest(url.toString(), null);
                    }
                }
            }
            catch (Exception e) {
            }

            return ret;
        }
    }
}
