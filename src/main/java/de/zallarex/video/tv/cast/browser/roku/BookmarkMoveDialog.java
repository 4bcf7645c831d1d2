/*
 * Shows a dialog for browsing the bookmark folder tree, starting at the root, and moving a chosen
 * bookmark or folder into the folder currently shown. Tapping a row goes down into that subfolder,
 * and the back control goes up to the parent. The move button detaches the selection from its old
 * folder, attaches it to the current one and refreshes BookmarksActivity's list. Callers set the
 * selection with setSelectedBookmark or setSelectedFolder after construction and before the user
 * presses move.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.roku.bookmark.Bookmark;
import de.zallarex.video.tv.cast.browser.roku.bookmark.BookmarkFolder;

public class BookmarkMoveDialog extends Dialog {
    RelativeLayout layout;
    /**
     * The folder being browsed. It starts at the store's root whichever folder BookmarksActivity
     * is showing.
     */
    BookmarkFolder currentFolder = BookmarksActivity.bookmarkStore.root;
    Bookmark selectedBookmark;
    BookmarkFolder selectedFolder;
    Context context;
    FolderAdapter folderAdapter;

    public BookmarkMoveDialog(Context context) {
        super(context);
        this.context = context;
        layout = (RelativeLayout) ((LayoutInflater) MainActivity.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.bookmarks_move_dialog, null);

        setContentView(layout);

        String title = MainActivity.instance.getResources().getString(R.string.bookmark_move) +
                "...";
        setTitle(title);

        ListView folderList = (ListView) findViewById(R.id.bookmarksfolder_list);
        folderList.setCacheColorHint(0);
        // The anonymous subclass turns titles and icons white only on API level HONEYCOMB or
        // lower. Newer levels keep FolderAdapter's styling.
        folderAdapter = new FolderAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                    TextView title = (TextView) v.findViewById(R.id.bookmark_title);
                    if(title != null)
                        title.setTextColor(Color.WHITE);

                    ImageView icon = (ImageView) v.findViewById(R.id.bookmark_icon);
                    if(icon != null)
                        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                return v;
            }
        };
        folderAdapter.setFolders(currentFolder.getSubFolders());
        folderList.setAdapter(folderAdapter);

        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes currentFolder's subfolder list, which matches the rows
                // because the adapter was given that same list.
                currentFolder = currentFolder.getSubFolder(position);
                folderAdapter.setFolders(currentFolder.getSubFolders());
                folderAdapter.notifyDataSetChanged();
                ((TextView) layout.findViewById(R.id.current_location)).setText(currentFolder.getName());
                // Once below the root, the back control is shown. The back handler hides it again
                // when it reaches the root.
                layout.findViewById(R.id.folder_back).setVisibility(RelativeLayout.VISIBLE);
            }
        });

        layout.findViewById(R.id.folder_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At the root the click does nothing, so parent is followed only from
                        // non-root folders.
                        if(!currentFolder.root) {
                            currentFolder = currentFolder.parent;
                            if(currentFolder.root)
                                layout.findViewById(R.id.folder_back).setVisibility(RelativeLayout.GONE);
                            folderAdapter.setFolders(currentFolder.getSubFolders());
                            folderAdapter.notifyDataSetChanged();
                            ((TextView) layout.findViewById(R.id.current_location)).setText(currentFolder.getName());
                        }
                    }
                });

        layout.findViewById(R.id.btn_move_here)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A folder and a bookmark selection are handled separately, each removed
                        // from its old parent by key and then added to the current folder. If
                        // neither is set, the button does nothing and the dialog stays open.
                        if(selectedFolder != null){
                            selectedFolder.parent.removeSubFolder(selectedFolder.getKey());
                            currentFolder.addSubFolder(selectedFolder);
                            BookmarksActivity.refreshList();
                            dismiss();
                        }
                        if(selectedBookmark != null){
                            System.out.println(selectedBookmark.getFolder().getName());
                            selectedBookmark.getFolder().removeBookmark(selectedBookmark.getKey());
                            currentFolder.addBookmark(selectedBookmark);
                            BookmarksActivity.refreshList();
                            dismiss();
                        }
                    }
                });
    }

    public void setSelectedBookmark(Bookmark bookmark) {
        this.selectedBookmark = bookmark;
    }

    /**
     * The folder is also handed to the adapter, which then draws that folder's row with the empty
     * layout.
     */
    public void setSelectedFolder(BookmarkFolder folder) {
        this.selectedFolder = folder;
        folderAdapter.setSelectedFolder(folder);
    }
}
