/*
 * Keeps the bookmark tree and the folder currently being browsed, and stores both as one
 * serialized object in the app-private file "bookmarkData". load returns null when the file is
 * missing, empty, unreadable or holds another type, so callers fall back to a new store. The
 * static counters feed the keys that the Bookmark and BookmarkFolder constructors assign, and load
 * raises them past every key in the loaded tree.
 */
package de.zallarex.video.tv.cast.browser.roku.bookmark;

import android.content.Context;

import de.zallarex.video.tv.cast.browser.roku.MainActivity;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BookmarkStore implements Serializable {

    public BookmarkFolder root;
    /**
     * Serialized in the same stream as root, so after load it still points to a folder inside the
     * loaded tree rather than to a copy.
     */
    public BookmarkFolder current;

    /**
     * Shared by every store and by the two constructors that use them; each counter holds the next
     * number to hand out.
     */
    public static int folderCount = 0;
    public static int bookmarkCount = 0;

    public static BookmarkStore load() {
        BookmarkStore result = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(MainActivity.appContext.openFileInput("bookmarkData"));
            Object object = ois.readObject();

            if (object instanceof BookmarkStore) {
                result = (BookmarkStore) object;
                // The key counters are static and not saved, so they restart past the keys the
                // loaded tree already holds.
                seedCounters(result.root);
            }
        } catch (EOFException e1) {
            System.out.println("End of file reached.");
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        } catch (FileNotFoundException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Walks the tree depth-first. Every key must be its prefix followed by an integer. Example: a
     * tree holding folder_4 and bookmark_9 raises the counters to at least 5 and 10, and Math.max
     * keeps a counter that is already higher.
     */
    private static void seedCounters(BookmarkFolder folder) {
        folderCount = Math.max(folderCount, Integer.parseInt(folder.getKey().substring("folder_".length())) + 1);
        for (Bookmark bookmark : folder.getBookmarks()) {
            bookmarkCount = Math.max(bookmarkCount, Integer.parseInt(bookmark.getKey().substring("bookmark_".length())) + 1);
        }
        for (BookmarkFolder subFolder : folder.getSubFolders()) {
            seedCounters(subFolder);
        }
    }

    public BookmarkStore() {
        // The root is named "/" and its parent points to itself, so a walk up through parent links
        // stops at the root instead of reaching null.
        root = new BookmarkFolder("/");
        root.parent = root;
        root.root = true;
        current = root;
    }

    /**
     * MODE_PRIVATE replaces the file's contents on each save. The static counters are not written,
     * because Java serialization skips static fields. Errors are only printed, and the stream is
     * closed in finally on every path.
     */
    public void save() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = MainActivity.appContext.openFileOutput("bookmarkData", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the object stream also closes the file stream under it, so fos is closed
                // directly only when oos was never created.
                if (oos != null) oos.close(); else if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
