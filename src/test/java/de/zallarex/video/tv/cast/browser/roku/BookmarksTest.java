/*
 * Drives the bookmarks screen from MainActivity and checks that BookmarkStore persists the tree.
 * The first test bookmarks a titled page and opens it from the list. It then makes a folder, moves
 * the bookmark into it and deletes another entry. Finally it compares a text rendering of
 * BookmarksActivity.bookmarkStore with one of BookmarkStore.load(). The second test resets the
 * static key counters as a restart would, then checks that keys made after a load don't collide
 * with loaded ones. browse loads a typed address and describe flattens a folder tree into one line
 * for comparison.
 */
package de.zallarex.video.tv.cast.browser.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import de.zallarex.video.tv.cast.browser.roku.bookmark.Bookmark;
import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkFolder;
import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Test
    public void addOpenFolderMoveDeleteAndTheTreeIsThereAfterSaveAndLoad() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.start();
        WebView webView = VideoFinderTest.webView(main);
        String page = "http://example.com/videos.html";
        browse(main, page);
        // Calling the chrome client directly gives the page the title Videos, which the bookmark
        // takes, as the tree string below shows.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Videos");

        BookmarksActivity screen = ScreensTest.open(main, R.id.browser_open_bookmarks, BookmarksActivity.class);
        // The add button bookmarks the page loaded at that moment, so it must follow the browse
        // and the title above.
        screen.findViewById(R.id.bookmarks_add).performClick();
        screen.finish();
        // Moving to another page first lets the later click prove that the bookmark's own url
        // loads, not the current one.
        browse(main, "http://example.org/");
        screen = ScreensTest.open(main, R.id.browser_open_bookmarks, BookmarksActivity.class);
        ListView bookmarks = (ListView) screen.findViewById(R.id.bookmarks_list);
        // The new bookmark is the row at position 2; the move and delete below take the count from
        // 3 to 2 to 1.
        assertEquals(3, bookmarks.getAdapter().getCount());
        // Clicking the row puts its url into the address field, loads it in the WebView and
        // finishes the screen.
        bookmarks.performItemClick(null, 2, 2);
        assertEquals(page, MainActivity.urlField.getText().toString());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertTrue(screen.isFinishing());

        screen = ScreensTest.open(main, R.id.browser_open_bookmarks, BookmarksActivity.class);
        bookmarks = (ListView) screen.findViewById(R.id.bookmarks_list);
        screen.findViewById(R.id.bookmarks_new_folder).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Music");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the folder list is counted.
        AppHost.idle();
        assertEquals(1, ((ListView) screen.findViewById(R.id.bookmarks_folders)).getAdapter().getCount());

        // The long press gives an options list; item 0 opens BookmarkMoveDialog and item 1, used
        // further down, deletes.
        bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        BookmarkMoveDialog move = (BookmarkMoveDialog) ShadowDialog.getLatestDialog();
        ((ListView) move.findViewById(R.id.bookmarksfolder_list)).performItemClick(null, 0, 0);
        move.findViewById(R.id.btn_move_here).performClick();
        assertEquals(2, bookmarks.getAdapter().getCount());

        bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, bookmarks.getAdapter().getCount());

        // Root renders as '/' with Vevo left as its only bookmark, then Music holding the moved
        // page.
        String tree = "/ [Vevo http://www.vevo.com] {Music [Videos " + page + "]}";
        assertEquals(tree, describe(BookmarksActivity.bookmarkStore.root));
        // Matching load() against the in-memory tree shows each change was saved without an
        // explicit save call in the test.
        assertEquals(tree, describe(BookmarkStore.load().root));
        host.stop();
    }

    @Test
    public void keysStayUniqueAfterAReloadSoDeleteByKeyTakesTheNewBookmark() {
        // Set by hand because this test builds no MainActivity.
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        // Counters as a new process starts them, for the first run and for the run after it.
        BookmarkStore.bookmarkCount = 0;
        BookmarkStore.folderCount = 0;
        BookmarkStore store = new BookmarkStore();
        store.root.addSubFolder(new BookmarkFolder("Old"));
        store.root.addBookmark(new Bookmark("http://old.example/", "Old"));
        store.save();
        BookmarkStore.bookmarkCount = 0;
        BookmarkStore.folderCount = 0;

        // load() must move the counters past the keys it reads; otherwise the new bookmark and
        // folder would reuse the old ones' keys.
        BookmarkStore loaded = BookmarkStore.load();
        Bookmark added = new Bookmark("http://new.example/", "New");
        loaded.root.addBookmark(added);
        loaded.root.addSubFolder(new BookmarkFolder("New"));
        // The set has size 3 only when root, Old and New all have different keys.
        Set<String> folderKeys = new HashSet<>(Arrays.asList(loaded.root.getKey(),
                loaded.root.getSubFolder(0).getKey(), loaded.root.getSubFolder(1).getKey()));
        assertEquals(3, folderKeys.size());
        // Removing by key must take only the new bookmark; the tree string then shows the old
        // bookmark still there.
        assertTrue(loaded.root.removeBookmark(added.getKey()));
        assertEquals("/ [Old http://old.example/] {Old} {New}", describe(loaded.root));
    }

    private static void browse(MainActivity main, String url) {
        // The url goes through the address field so loadUrlFromInput treats it as typed text; idle
        // then runs the load's posted work.
        MainActivity.urlField.setText(url);
        main.loadUrlFromInput(false, false, false);
        AppHost.idle();
    }

    /** The folder's name, its bookmarks (title and url) in brackets, then its subfolders in braces. */
    private static String describe(BookmarkFolder folder) {
        StringBuilder text = new StringBuilder(folder.getName());
        for (Bookmark bookmark : folder.getBookmarks()) {
            text.append(" [").append(bookmark.getTitle()).append(' ').append(bookmark.getUrl()).append(']');
        }
        for (BookmarkFolder subFolder : folder.getSubFolders()) {
            // Each subfolder's own rendering is nested in braces, so folder depth shows as nested
            // braces.
            text.append(" {").append(describe(subFolder)).append('}');
        }
        return text.toString();
    }
}
