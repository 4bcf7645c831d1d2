/*
 * Keeps one process-wide list of blocked host names for the browser and answers whether a URL's
 * host is on it. The constructor fills the list once per process, first from a file in app-private
 * storage and, if that yields nothing, from a bundled asset of the same name. updateBlocklist
 * fetches a remote list with MainActivity's shared HTTP client, merges it with the current
 * entries, writes the result back to the private file and reports each step in a shared toast.
 * isBlocked relies on the list being sorted and lowercased, because it uses binary search.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds one process-wide list of lowercased host names. isBlocked looks hosts up by binary search,
 * so every writer builds a new sorted list and only then puts it in place.
 */
public class AdBlocker {

    /**
     * Set before a download starts and cleared on every outcome, either in downloadBlocklist's
     * branches or in saveBlocklist. A second updateBlocklist call made meanwhile therefore only
     * shows the still-updating message and starts no request.
     */
    private static boolean updating = false;

    /**
     * Captured once, so stored entries and looked-up hosts are lowercased by the same rules and
     * compare alike in the binary search.
     */
    private static final Locale locale = Locale.getDefault();

    /**
     * Recreated by each updateBlocklist call and reused by every later status message of that
     * update, including those posted from the network callback.
     */
    private static Toast statusToast;

    /**
     * volatile, so a list swapped in by a background thread is seen by isBlocked on other threads.
     */
    public static volatile List<String> blockedHosts = new ArrayList<>();

    /**
     * Loads only while the shared list is empty, so later instances reuse what the first one
     * loaded. The asset fallback runs only when the cached file gave no lines, for example before
     * any update was saved. Until its background read finishes, isBlocked searches an empty list
     * and blocks nothing.
     */
    public AdBlocker(final Context context) {
        if (blockedHosts.isEmpty()) {
            loadCachedList(context);
            if(blockedHosts.isEmpty())
                loadAssetList(context);
        }
    }

    /**
     * Expects an Activity as context, because every message is posted through a cast to Activity
     * and runOnUiThread. The download is asynchronous, so this returns before the new list is in
     * place.
     */
    public static void updateBlocklist(final Context context) {
        statusToast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        if (updating) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_still_updating));
                    statusToast.show();
                }
            });
        } else {
            updating = true;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_updating));
                    statusToast.show();
                }
            });
            downloadBlocklist(context);
        }
    }

    public static String getHost(String url) throws MalformedURLException {
        URL netUrl = new URL(url);
        String host = netUrl.getHost();
        if (host.startsWith("www.")) {
            host = host.substring("www.".length());
        }
        return host;
    }

    /**
     * Appends each line of the cache file to the current list as it stands, without lowercasing or
     * sorting it again, so lookups depend on saveBlocklist having written it already sorted. Any
     * exception, including a missing file, is swallowed and keeps whatever lines were read before
     * it; the constructor then checks whether the list is still empty.
     */
    private static void loadCachedList(final Context context){
        InputStream inputStream = null;
        InputStreamReader inputreader = null;
        BufferedReader buffreader = null;

        try {
            inputStream = context.openFileInput("ibbjc.heaml");

            if (inputStream != null) {
                inputreader = new InputStreamReader(inputStream);
                buffreader = new BufferedReader(inputreader);

                String line;

                while ((line = buffreader.readLine()) != null) {
                    blockedHosts.add(line);
                }
            }
        } catch (Exception e) {
            //ignore
        } finally{
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (inputreader != null) {
                try {
                    inputreader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Reads on a background thread, so the constructor returns before the list is filled. Each
     * line is lowercased, and the list is sorted once after the last line and then put in place.
     */
    private static void loadAssetList(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AssetManager assetManager = context.getAssets();

                BufferedReader blockList = null;
                List<String> hosts = new ArrayList<>();
                try {
                    blockList = new BufferedReader(new InputStreamReader(assetManager.open("ibbjc.heaml")));
                    String line;
                    while ((line = blockList.readLine()) != null) {
                        hosts.add(line.toLowerCase(locale));
                    }
                    Collections.sort(hosts);
                    // The finished list replaces the shared reference in one assignment. An
                    // IOException before this line is ignored and leaves the old list in place.
                    blockedHosts = hosts;

                } catch (IOException ignored) {
                } finally {
                    if (blockList != null)
                        try {
                            blockList.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
        }).start();
    }

    /**
     * Without the shared client the update fails at once and clears the flag. Otherwise the
     * request is queued, and onFailure or onResponse reports the outcome. OkHttp runs these
     * callbacks off the UI thread, so every toast is posted through runOnUiThread.
     */
    private static void downloadBlocklist(final Context context) {
        if (MainActivity.httpClient == null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_failed));
                    statusToast.show();
                }
            });
            updating = false;
        } else {
            Request request = new Request.Builder()
                    .url("https://api.vendor.example/blocklist.txt")
                    .build();
            MainActivity.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_failed));
                            statusToast.show();
                        }
                    });
                    updating = false;
                }

                @Override
                public void onResponse(Call call, Response response) {
                    BufferedReader blockList = null;

                    try {
                        ResponseBody responseBody = response.body();

                        // A status outside 200–299 becomes an IOException, so it takes the same
                        // failure path as a read error.
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);

                        blockList = new BufferedReader(new StringReader(responseBody.string()));
                        String line;
                        Set<String> merged = new HashSet<>();
                        // Existing entries go in first, so an update only adds hosts and never
                        // removes one already listed.
                        merged.addAll(blockedHosts);
                        while ((line = blockList.readLine()) != null) {
                            merged.add(line.toLowerCase(locale));
                        }

                        // The HashSet drops duplicates but loses the order, so the list is sorted
                        // again for binarySearch. For example, [b, a] plus downloaded [a, c]
                        // becomes [a, b, c]. Only the sorted new list replaces the old one.
                        List<String> hosts = new ArrayList<>(merged);
                        Collections.sort(hosts);
                        blockedHosts = hosts;

                        // Saved after sorting, so the cache file is already in lookup order when
                        // loadCachedList reads it back. A failed save has shown its failure.
                        if (!saveBlocklist(context))
                            return;

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_updated));
                                statusToast.show();
                            }
                        });
                        updating = false;

                    } catch (Exception e) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_failed));
                                statusToast.show();
                            }
                        });
                        updating = false;
                    } finally {
                        // The response body is closed here on every path, which releases the
                        // connection.
                        if (response != null)
                            if (response.body() != null)
                                response.body().close();
                        if (blockList != null) {
                            try {
                                blockList.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Overwrites the cache file with one host per line, in the list's current order. Returns false
     * when writing failed.
     */
    private static boolean saveBlocklist(final Context context) {
        // Writes into the files directory of MainActivity.appContext, not of the given context. On
        // failure it posts the failed message and clears updating itself, which is why onResponse
        // just returns when this gives false.
        BufferedWriter listFile = null;
        try {
            File file = new File(MainActivity.appContext.getFilesDir(), "ibbjc.heaml");
            FileOutputStream fOut = new FileOutputStream(file);
            listFile = new BufferedWriter(new OutputStreamWriter(fOut));

            Iterator<String> iter = blockedHosts.iterator();
            while (iter.hasNext()) {
                listFile.write(iter.next());
                listFile.newLine();
            }

        } catch (Exception e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_failed));
                    statusToast.show();
                }
            });
            updating = false;
            return false;
        } finally {
            if (listFile != null) {
                try {
                    listFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public boolean isBlocked(String url){
        boolean blocked = false;
        String host = "";

        try {
            host = getHost(url);
        } catch (MalformedURLException e) {
            return blocked;
        }

        int result = Collections.binarySearch(blockedHosts, host.toLowerCase(locale));

        if(result >= 0){
            blocked = true;
        }

        return blocked;
    }

}
