/*
 * Turns a list of bookmarks into list rows that show each bookmark's title, URL and favicon. Each
 * row is tagged with its Bookmark, so click handlers can read it back. The list starts as the
 * current folder's bookmarks from BookmarksActivity's shared store, and setBookmarks replaces it;
 * the new list shows only after the list view is told to refresh.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.roku.bookmark.Bookmark;

import java.util.List;

public class BookmarkAdapter extends BaseAdapter {

    /**
     * Read when the adapter is constructed, so the store and its current folder must already exist
     * by then.
     */
    List<Bookmark> bookmarks = BookmarksActivity.bookmarkStore.current.getBookmarks();

    public BookmarkAdapter() {

    }

    public void setBookmarks(List<Bookmark> b) {
        bookmarks = b;
    }

    public boolean hasIcon(Bookmark b) {
        if (b.getFavicon() != null)
            return true;
        return false;
    }

    public int getCount() {
        return bookmarks.size();
    }

    /**
     * getItem and getItemId return placeholders. Callers get the bookmark from the row tag set in
     * getView instead.
     */
    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * A new row is inflated on every call and the recycled view is ignored, so each row starts
     * with the layout's default icon and colours.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = MainActivity.inflater.inflate(R.layout.bookmark_item, null);

        // First, check if theme is dark.
        // Change title color to white if true
        if(BrowserState.Theme.dark) {
            TextView tvTitle = (TextView) v.findViewById(R.id.bookmark_title);
            tvTitle.setTextColor(Color.WHITE);
            TextView tvUrl = (TextView) v.findViewById(R.id.bookmark_url_title);
            tvUrl.setTextColor(Color.WHITE);
        }

        Bookmark b = bookmarks.get(i);

        String title = b.getTitle();
        String url = b.getUrl();
        boolean hasIcon = hasIcon(b);

        ((TextView) v.findViewById(R.id.bookmark_title)).setText(title);
        ((TextView) v.findViewById(R.id.bookmark_url_title)).setText(url);

        // The tint is cleared before the decoded favicon is shown. Decoding errors are ignored,
        // and a favicon that cannot be decoded leaves the layout's icon.
        if (hasIcon) {
            try {
                Bitmap favicon = BitmapFactory.decodeFile(b.getFavicon());
                if (favicon != null) {
                    ((ImageView) v.findViewById(R.id.bookmark_icon)).setColorFilter(null);
                    ((ImageView) v.findViewById(R.id.bookmark_icon)).setImageBitmap(favicon);
                }
            } catch (Exception e) {
                //ignore
            }
        }else{
            // Without a favicon, the list icon is set only in the light theme. In the dark theme
            // the layout's own icon stays.
            if(!BrowserState.Theme.dark)
                ((ImageView) v.findViewById(R.id.bookmark_icon)).setImageResource(R.drawable.ic_collections_view_as_list);
        }
        v.setTag(b);
        return v;
        }
                }
