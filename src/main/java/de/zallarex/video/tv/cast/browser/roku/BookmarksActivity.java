/*
 * Browses and edits the bookmark tree held in the static bookmarkStore. Every action changes
 * bookmarkStore.current or its contents and then calls refreshList, which rebinds both adapters
 * and saves. onCreate wires two lists, up, add and new-folder controls, and a long-tap menu
 * handled by showActions. Because the store and its current folder are static, the screen reopens
 * at the folder last shown rather than at the root. refreshList is static and reaches the views
 * through the instance field set in onCreate.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.roku.bookmark.Bookmark;
import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkFolder;
import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkStore;

/**
 * Shows the current bookmark folder: its subfolders, then its bookmarks. A tap opens a folder or
 * loads a bookmark in the browser; a long tap offers to move or delete it. The extras
 * currentWebpageUrl and currentWebpageTitle give the page that can be bookmarked; both may be
 * absent. MainActivity loads the store once per process; every change here saves it.
 */
public class BookmarksActivity extends Activity {

    /**
     * Shared across activity instances. Its current field is both the navigation position and the
     * folder every edit applies to, so it must point into the tree before any listener runs.
     */
    public static BookmarkStore bookmarkStore;
    /**
     * Set in onCreate so the static refreshList can reach this screen's adapters and views; while
     * it is null, refreshList only saves.
     */
    private static BookmarksActivity instance;

    private FolderAdapter folderAdapter;
    private BookmarkAdapter bookmarkAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        instance = this;
        folderAdapter = new FolderAdapter();
        bookmarkAdapter = new BookmarkAdapter();

        ListView folderList = (ListView) findViewById(R.id.bookmarks_folders);
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the list that refreshList gave the adapter from
                // getSubFolders, so it picks the same folder the row shows. Moving down also
                // triggers a save through refreshList.
                bookmarkStore.current = bookmarkStore.current.getSubFolder(position);
                refreshList();
            }
        });
        folderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(null, bookmarkStore.current.getSubFolder(position));
                return true;
            }
        });

        ListView bookmarkList = (ListView) findViewById(R.id.bookmarks_list);
        bookmarkList.setAdapter(bookmarkAdapter);
        bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the URL to the main screen through its static address field, lets
                // MainActivity load it from that input, and then closes this screen so the page is
                // in view.
                MainActivity.urlField.setText(bookmarkStore.current.getBookmark(position).getUrl());
                MainActivity.instance.loadUrlFromInput(false, false, false);
                finish();
            }
        });
        bookmarkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(bookmarkStore.current.getBookmark(position), null);
                return true;
            }
        });

        findViewById(R.id.bookmarks_up).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // refreshList hides the up button while current is the root, so this only follows
                // parent from a non-root folder.
                bookmarkStore.current = bookmarkStore.current.parent;
                refreshList();
            }
        });

        final String url = getIntent().getStringExtra("currentWebpageUrl");
        final String title = getIntent().getStringExtra("currentWebpageTitle");
        View add = findViewById(R.id.bookmarks_add);
        // Without a currentWebpageUrl extra there is no page to bookmark, so the add button stays
        // disabled. A missing title falls back to the URL in the listener below.
        add.setEnabled(url != null);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bookmarkStore.current.addBookmark(new Bookmark(url, title != null ? title : url));
                refreshList();
            }
        });

        findViewById(R.id.bookmarks_new_folder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new field is made for each dialog, and its text is read only when OK is
                // tapped; Cancel adds nothing.
                final EditText name = new EditText(BookmarksActivity.this);
                new AlertDialog.Builder(BookmarksActivity.this)
                        .setTitle(R.string.bookmarks_new_folder)
                        .setView(name)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                bookmarkStore.current.addSubFolder(new BookmarkFolder(name.getText().toString()));
                                refreshList();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        // The first bind shows the folder the store currently points at.
        refreshList();
    }

    /**
     * Offers to move or delete either a bookmark or a folder; the other argument is null.
     */
    private void showActions(final Bookmark bookmark, final BookmarkFolder folder) {
        // The array order decides the meaning of which in the listener: index 0 moves and index 1
        // deletes.
        String[] actions = {getString(R.string.bookmark_move), getString(R.string.bookmark_delete)};
        new AlertDialog.Builder(this)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Exactly one of bookmark and folder is non-null, and the move dialog
                            // gets that one.
                            BookmarkMoveDialog moveDialog = new BookmarkMoveDialog(BookmarksActivity.this);
                            if (bookmark != null) {
                                moveDialog.setSelectedBookmark(bookmark);
                            } else {
                                moveDialog.setSelectedFolder(folder);
                            }
                            moveDialog.show();
                        } else {
                            if (bookmark != null) {
                                // Removal goes through the current folder by key, because the
                                // long-tapped row was listed from current.
                                bookmarkStore.current.removeBookmark(bookmark.getKey());
                            } else {
                                bookmarkStore.current.removeSubFolder(folder.getKey());
                            }
                            refreshList();
                        }
                    }
                })
                .show();
    }

    /**
     * Binds both lists to the current folder and saves the store.
     */
    public static void refreshList() {
        // The folder is read anew on every call, so callers only need to change current before
        // calling.
        BookmarkFolder current = bookmarkStore.current;
        if (instance != null) {
            instance.folderAdapter.setFolders(current.getSubFolders());
            instance.folderAdapter.notifyDataSetChanged();
            instance.bookmarkAdapter.setBookmarks(current.getBookmarks());
            instance.bookmarkAdapter.notifyDataSetChanged();
            ((TextView) instance.findViewById(R.id.bookmarks_location)).setText(current.getName());
            // The up button is hidden at the root because a root folder has no parent to move to.
            instance.findViewById(R.id.bookmarks_up).setVisibility(current.root ? View.GONE : View.VISIBLE);
        }
        // The save runs even when no bookmark screen exists, so changes made elsewhere are
        // persisted too.
        bookmarkStore.save();
    }
}
