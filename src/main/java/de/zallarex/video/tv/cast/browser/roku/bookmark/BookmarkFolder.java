/*
 * A node in the bookmark tree that holds its own bookmarks and child folders in linked lists.
 * addBookmark and addSubFolder also set the back links: the bookmark's folder and the child's
 * parent. The constructor draws the folder's key from BookmarkStore's static folder counter.
 * Lookups by key or URL are linear scans, and findKeyByUrl and getAllBookmarks look at direct
 * subfolders only, never at deeper levels.
 */
package de.zallarex.video.tv.cast.browser.roku.bookmark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BookmarkFolder implements Serializable {

    private String name;
    private String key;
    private List<Bookmark> bookmarks = new LinkedList<Bookmark>();
    /**
     * Set by addSubFolder; BookmarkStore makes the root folder its own parent.
     */
    public BookmarkFolder parent;
    private List<BookmarkFolder> subFolders = new LinkedList<BookmarkFolder>();
    /**
     * Only the BookmarkStore constructor sets this to true, for the "/" folder.
     */
    public boolean root = false;

    public Bookmark getBookmark(int index) {
        return bookmarks.get(index);
    }

    public void setName(String name) {
        this.name = name;
    }

    public BookmarkFolder getSubFolder(int index) {
        return subFolders.get(index);
    }

    public void setKey(String key) { this.key = key; }

    public String getName() { return name; }

    public String getKey() {
        return key;
    }

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public boolean removeBookmark(int index) {
        // List.remove(int) throws IndexOutOfBoundsException for an index outside 0..size-1, and
        // the result is true whenever the removed element was non-null.
        return bookmarks.remove(index) != null;
    }

    /**
     * Removes only the first bookmark whose key matches and returns false if none matches; every
     * bookmark in the list must have a non-null key.
     */
    public boolean removeBookmark(String key) {
        boolean removed = false;

        for (Bookmark tempBookmark : bookmarks) {
            if(tempBookmark.getKey().equals(key)) {
                removed = bookmarks.remove(tempBookmark);
                // Breaking right after the removal stops the for-each iterator from advancing over
                // the changed list, which would otherwise throw ConcurrentModificationException.
                break;
            }
        }

        return removed;
    }

    /**
     * Checks this folder's bookmarks first and then each direct subfolder's bookmarks in list
     * order, and returns the key of the first exact URL match or null.
     */
    public String findKeyByUrl(String url) {
        String result = null;

        for (Bookmark tempBookmark : bookmarks) {
            if(tempBookmark.getUrl().equals(url)) {
                result = tempBookmark.getKey();
                break;
            }
        }

        if (result == null) {
            for (BookmarkFolder tempSubFolder : subFolders) {
                for (Bookmark tempBookmark : tempSubFolder.bookmarks) {
                    if(tempBookmark.getUrl().equals(url)) {
                        result = tempBookmark.getKey();
                        return result;
                    }
                }
            }
        }

        return result;
    }

    public List<BookmarkFolder> getSubFolders() {
        return subFolders;
    }

    public void addBookmark(Bookmark bookmark) {
        bookmark.setFolder(this);
        bookmarks.add(bookmark);
    }

    public void addSubFolder(BookmarkFolder folder) {
        folder.parent = this;
        subFolders.add(folder);
    }

    public boolean removeSubFolder(int index) {
        return subFolders.remove(index) != null;
    }

    /**
     * Returns a new list with this folder's bookmarks first, then each direct subfolder's
     * bookmarks; bookmarks in grandchild folders are not included.
     */
    public ArrayList<Bookmark> getAllBookmarks() {

        ArrayList<Bookmark> result = new ArrayList<>();
        for (Bookmark tempBookmark : bookmarks)
            result.add(tempBookmark);
        for (BookmarkFolder tempBookmarkFolder : subFolders)
            for (Bookmark tempBookmark : tempBookmarkFolder.bookmarks)
                result.add(tempBookmark);
        return result;
    }

    public boolean removeSubFolder(String name) {
        boolean removed = false;

        for (BookmarkFolder tempFolder : subFolders) {
            // The parameter is compared with folder keys such as "folder_2", not with folder
            // names.
            if(tempFolder.getKey().equals(name)) {
                removed = subFolders.remove(tempFolder);
                break;
            }
        }

        return removed;
    }

    public BookmarkFolder(String name) {
        setName(name);
        // With folderCount at 5, this folder gets key "folder_5" and the counter becomes 6.
        setKey("folder_" + BookmarkStore.folderCount);
        BookmarkStore.folderCount += 1;
    }

    @Override
    public String toString() {
        return String.format("BookmarkFolder - Title: %s", getName());
    }
}
