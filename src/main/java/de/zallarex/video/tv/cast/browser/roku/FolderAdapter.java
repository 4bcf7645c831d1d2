/*
 * Turns a list of bookmark folders into rows that show each folder's name with a folder icon. The
 * list starts as the subfolders of the current folder in BookmarksActivity's shared store and can
 * be replaced with setFolders. A folder passed to setSelectedFolder is matched by key and drawn
 * with an empty layout instead.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkFolder;

import java.util.List;

public class FolderAdapter extends BaseAdapter {

    List<BookmarkFolder> folders = BookmarksActivity.bookmarkStore.current.getSubFolders();
    BookmarkFolder selectedFolder;

    public FolderAdapter() {

    }

    public void setSelectedFolder(BookmarkFolder folder) {
        selectedFolder = folder;
    }

    public void setFolders(List<BookmarkFolder> f) {
        folders = f;
    }

    public int getCount() {
        return folders.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * Rows are inflated fresh on every call. Only normal rows carry the folder key as their tag;
     * the empty row for the selected folder has no tag.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v;
        BookmarkFolder folder = folders.get(i);

        if (selectedFolder != null && selectedFolder.getKey().equals(folder.getKey())) {
            v = MainActivity.inflater.inflate(R.layout.null_item, null);
        } else {
            v = MainActivity.inflater.inflate(R.layout.bookmarkfolder_item, null);
            TextView title = (TextView) v.findViewById(R.id.bookmark_title);

            title.setText(folder.getName());
            v.setTag(folder.getKey());

            ((ImageView) v.findViewById(R.id.bookmark_icon)).setImageResource(R.drawable.ic_action_collection);
        }
        return v;
        }
                }
