/*
 * Holds one saved page (its address, title, key, owning folder and favicon path) as a Serializable
 * value, so that BookmarkStore can write the whole tree in one pass. The two-argument constructor
 * takes its key from BookmarkStore's static bookmark counter and then advances that counter. toUrl
 * parses the stored address on each call.
 */
package de.zallarex.video.tv.cast.browser.roku.bookmark;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class Bookmark implements Serializable {

    private String url;
    private String title;
    private String key;
    private BookmarkFolder folder;
    private String favicon;

    public Bookmark() {
    }

    public String getFavicon() {
        return favicon;
    }

    public void setFolder(BookmarkFolder folder) {
        this.folder = folder;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Builds a fresh URL from the stored string on every call; a malformed address prints the
     * stack trace and returns null, so callers must check for null.
     */
    public URL toUrl() {
        URL myURL = null;
        try {
            myURL = new URL(url);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return myURL;
    }

    public void setTitle(String title) { this.title = title; }

    public String getUrl() {
        return url;
    }

    public void setKey(String key) { this.key = key; }

    public String getTitle() {
        return title;
    }

    public BookmarkFolder getFolder() {
        return folder;
    }

    public String getKey() {
        return key;
    }

    public Bookmark(String url, String title) {
        setUrl(url);
        setTitle(title);
        // With bookmarkCount at 3, the key becomes "bookmark_3" and the counter moves to 4, so the
        // next bookmark gets "bookmark_4".
        setKey("bookmark_" + BookmarkStore.bookmarkCount);
        BookmarkStore.bookmarkCount += 1;
    }

    @Override
    public String toString() {
        return String.format("Bookmark - Title: %s, URL: %s, Favicon-Path: %s", getTitle(), getUrl(), getFavicon());
    }
}
