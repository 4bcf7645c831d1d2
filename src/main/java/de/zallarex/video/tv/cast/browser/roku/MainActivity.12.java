package de.zallarex.video.tv.cast.browser.roku;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import java.net.URI;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Activity hosting the browser. It receives MoPub interstitial and banner callbacks, and its inner
 * MyJavaScriptInterface lets page scripts hand over HTML and video URLs.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener,
        MoPubView.BannerAdListener {

    boolean adLoaded                    = false;
    public boolean fullscreen;                      // Signals if the app is in fullscreen mode
    protected Handler uiHandler;
    public static Tracker analyticsTracker;

    // Local Variables
    public static EditText urlField;
    boolean doLoadFastHomePage;
    private TextView connectLabel;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Holds the URL of the page last passed to parseHTML, or null when that URL did not start with
     * "http". Relative links are resolved against it.
     */
    private String lastDeviceIp;
    private String currentUrl;
    private String lastVisitedUrl;
    private String movieUrlToPlay;
    private String currentVideoUrl;
    private String parserUrl;
    private String moviePlaying;
    private String currentPageUrl;
    private boolean pendingFlag;

    private ArrayList<String> iframeUrls;           // Video iframe links found by the parser thread
    private ArrayList<String> recentItems;          // Video source links found by the parser thread
    private ArrayList<String> bookmarkUrls;
    private RelativeLayout browserContainer;        // Browser Container
    /**
     * When true, parseHTML returns at once and nothing is posted to the UI.
     */
    boolean isLoading2;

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
        public void parseHTML(final String muteUrl, final String html) {
            // Define a new Runnable processing the parsing work loads
            // and checking the URLs within that page
            Runnable nonUIRunnable = new Runnable() {
                // Runs on its own thread, so every field written here is read later by the
                // runnable posted to uiHandler.
                public void run() {
                    if (isLoading2) return;
                    lastDeviceIp = null;
                    // Page URLs that are null or do not start with "http" stop here, leaving
                    // lastDeviceIp null and posting nothing to the UI.
                    if(muteUrl==null||(!muteUrl.startsWith("http"))) return;
                    lastDeviceIp = muteUrl;
                    currentVideoUrl = html;
                    ArrayList<String> test = new ArrayList<String>();
                    // With empty HTML, recentItems, iframeUrls and parserUrl keep what an earlier
                    // call left in them, and only the UI step runs.
                    if (!TextUtils.isEmpty(currentVideoUrl)) {
                        Document doc;
                        try {
                            doc = Jsoup.parse(currentVideoUrl);
                        } catch (Exception e) {
                            // HTML that Jsoup cannot parse ends the call without any UI update.
                            return;
                        }
                        recentItems = new ArrayList<String>();
                        for (Element e : doc.select("iframe")) {
                            String link = e.attr("src");
                            // Script, blank and disqus frames are skipped, and so is every frame
                            // on a page whose URL contains "tv-cast/index".
                            if (!TextUtils.isEmpty(link) && !link.startsWith("javascript:") && !link.contains("about:blank") && (lastDeviceIp==null || !lastDeviceIp.contains("tv-cast/index")) && !link.contains("disqus")) {
                                String inspectionString = link;
                                // The query is cut off before matching so that parameters alone
                                // cannot satisfy the path checks. The film.php check uses the full
                                // link because its marker sits in the query.
                                if (link.contains("?"))
                                    inspectionString = inspectionString.substring(0, inspectionString.indexOf("?"));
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
                                    // Embed links become watch links, e.g. "youtube.com/embed/abc"
                                    // turns into "youtube.com/watch?v=abc".
                                    link = link.replace("youtube.com/embed/","youtube.com/watch?v=");
                                    try {
                                        Uri linkUri = Uri.parse(link);
                                        URI thisDeviceUri = new URI(lastDeviceIp);
                                        String path = thisDeviceUri.getPath();
                                        if (link.startsWith("//")) {
                                            link = (thisDeviceUri.getScheme() + "://" + link.replaceFirst("^/*", ""));
                                        } else {
                                            if (linkUri.isRelative()) {
                                                // Convert the relative URI to an absolute one
                                                if (link.startsWith("/")) {
                                                    link = (thisDeviceUri.getScheme() + "://" + thisDeviceUri.getAuthority() + "/" + link.replaceFirst("^/*", ""));
                                                } else if (link.startsWith("../")) {
                                                    String parentPath = path.substring(0, path.lastIndexOf('/'));
                                                    String parentPath2 = parentPath.substring(0, parentPath.lastIndexOf('/') + 1);
                                                    link = (thisDeviceUri.getScheme() + "://" + thisDeviceUri.getAuthority() + parentPath2 + link.substring(3));
                                                } else if (link.startsWith("./")) {
                                                    link = (thisDeviceUri.getScheme() + "://" + thisDeviceUri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + link.substring(2));
                                                } else {
                                                    link = (thisDeviceUri.getScheme() + "://" + thisDeviceUri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + link);
                                                }
                                            }
                                        }
                                    }catch(Exception ex){
                                        // If either URI fails to parse, the link is still kept in
                                        // its unresolved form.
                                        Log.d("MainActivity", "Uri could not be parsed: "+ex.toString());
                                    }
                                    /* Verifying if already exists in iframeUrls variables */
                                    if (!test.contains(link)) {
                                        test.add(link);
                                    }
                                }
                            }
                        }
                        // The list is built locally and swapped in whole, so the UI runnable sees
                        // either the previous list or the complete new one.
                        iframeUrls = test;
                        Elements vid = doc.select("video");
                        boolean addPromptVid;
                        for (Element e : vid) {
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
                                            // The scheme follows the page: https pages give https,
                                            // anything else gives http.
                                            link = link.replace("//", (lastDeviceIp.startsWith("https")?"https://":"http://"));
                                        }
                                        // A false result from promptFlashVideo marks the link for
                                        // recentItems. Once set, the flag stays true for the rest
                                        // of this element's sources.
                                        if (!promptFlashVideo(link, type, false)) addPromptVid = true;
                                        /* Verifying if already exists in recentItems variables */
                                        if (addPromptVid&&(!recentItems.contains(link))) {
                                            recentItems.add(link);
                                        }
                                    }
                                }
                            } else {
                                String type = e.attr("type").toLowerCase();
                                if (link.startsWith("//")){
                                    link = link.replace("//", (lastDeviceIp.startsWith("https")?"https://":"http://"));
                                }
                                addPromptVid = !promptFlashVideo(link, type, false);
                                /* Verifying if already exists in recentItems variables */
                                if (addPromptVid&&(!recentItems.contains(link))) {
                                    recentItems.add(link);
                                }
                            }
                        }
                        try{
                            // Only the first found source is taken, and only if it is neither
                            // empty nor a blob: URL.
                            if(recentItems!=null&&recentItems.size()>0&&recentItems.get(0)!=null&&!recentItems.get(0).startsWith("blob:")&&!recentItems.get(0).equals("")){
                                // parserUrl is resolved against the page URL by the same rules as
                                // the iframe links above.
                                parserUrl = recentItems.get(0);
                                try {
                                    Uri linkUri = Uri.parse(parserUrl);
                                    URI thisDeviceUri = new URI(lastDeviceIp);
                                    String path = thisDeviceUri.getPath();
                                    if (parserUrl.startsWith("//")) {
                                        parserUrl = (thisDeviceUri.getScheme() + "://" + parserUrl.replaceFirst("^/*", ""));
                                    } else {
                                        if (linkUri.isRelative()) {
                                            // Convert the relative URI to an absolute one
                                            if (parserUrl.startsWith("/")) {
                                                parserUrl = (thisDeviceUri.getScheme() + "://" + thisDeviceUri.getAuthority() + "/" + parserUrl.replaceFirst("^/*", ""));
                                            } else if (parserUrl.startsWith("../")) {
                                                String parentPath = path.substring(0, path.lastIndexOf('/'));
                                                String parentPath2 = parentPath.substring(0, parentPath.lastIndexOf('/') + 1);
                                                parserUrl = (thisDeviceUri.getScheme() + "://" + thisDeviceUri.getAuthority() + parentPath2 + parserUrl.substring(3));
                                            } else if (parserUrl.startsWith("./")) {
                                                parserUrl = (thisDeviceUri.getScheme() + "://" + thisDeviceUri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + parserUrl.substring(2));
                                            } else {
                                                parserUrl = (thisDeviceUri.getScheme() + "://" + thisDeviceUri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + parserUrl);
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
                            // The frame container is shown only when at least one iframe link was
                            // found.
                            if (iframeUrls != null && iframeUrls.size() > 0 && browserContainer != null){
                                browserContainer.setVisibility(View.VISIBLE);
                            } else {
                                browserContainer.setVisibility(View.GONE);
                            }
                            // Only moves within YouTube update the address bar and the saved
                            // last-visited URL; other page changes are left alone.
                            if (lastDeviceIp!=null && currentPageUrl!=null && !lastDeviceIp.equals(currentPageUrl))
                                // Follow page changes within YouTube
                                if(currentPageUrl.contains("youtube.com") && lastDeviceIp.contains("youtube.com")){
                                    currentPageUrl = lastDeviceIp;
                                    lastVisitedUrl = currentPageUrl;
                                    prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
                                    // commit() writes the preference synchronously before the
                                    // address bar is updated.
                                    prefsEditor.commit();
                                    if(urlField!=null)  // Insert Url into address bar
                                        urlField.setText(currentPageUrl);
                                }
                            // currentUrl is offered only when it is not already playing, not
                            // queued to play and not bookmarked.
                            if (!TextUtils.isEmpty(currentUrl) && !currentUrl.equals(moviePlaying) && !currentUrl.equals(movieUrlToPlay) && bookmarkUrls!=null && !bookmarkUrls.contains(currentUrl))
                                addMediaUrl(currentUrl, true);
                            // The no-video message appears only when neither a parsed source nor
                            // currentUrl is available.
                            if (TextUtils.isEmpty(parserUrl) && TextUtils.isEmpty(currentUrl)) {
                                connectLabel.setText(getResources().getString(R.string.browser_no_videolink_found));
                            }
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
        public void videoSrc(String muteUrl) {
            // blob: and empty URLs are dropped; everything else goes to handleUrl.
            if (!muteUrl.startsWith("blob:")&&!muteUrl.equals(""))
                handleUrl(muteUrl, "", false);
        }

    }

    /**
     * Background loop that publishes "start", waits 5 seconds and publishes "stop", for as long as
     * running is true.
     */
    class ProgressPoller extends AsyncTask<String, String, String> {
        boolean running = false;

        @Override
        protected String doInBackground(String... params) {
            while (running) {
                publishProgress("start");
                try {
                    // An interrupt only shortens the wait; the loop goes on until running is
                    // false.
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
            // Set before doInBackground starts, so the loop always runs at least once.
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
}
