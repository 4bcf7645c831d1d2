/*
 * Supplies the remote-control grid with one image per button, in the order of the icon array, so a
 * grid position maps straight to a button.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class RemoteButtonAdapter extends BaseAdapter {

    private Context context;

    // Icons für Button-Grid
    private Integer[] buttonIcons = {
            R.drawable.remote_return, R.drawable.remote_up, R.drawable.remote_homescreen,
            R.drawable.remote_left, R.drawable.remote_ok, R.drawable.remote_right,
            R.drawable.remote_re, R.drawable.remote_down, R.drawable.remote_starlet,
            R.drawable.remote_rewind, R.drawable.remote_playpause, R.drawable.remote_fastforward
    };

    public RemoteButtonAdapter(Context c) {
        context = c;
    }

    public int getCount() {
        return buttonIcons.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(context);
            // 50 density-independent pixels converted for this display and enlarged by half on
            // tablets. At a density of 2.0 that is 100 px, or 150 px on a tablet. The compound
            // assignment multiplies in floating point and truncates back to int. The padding below
            // is in raw pixels.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
            if (MainActivity.isTablet)
                size *= 1.5;
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            // A recycled view already has its size, scale type and padding, so only the image is
            // replaced below.
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(buttonIcons[position]);
        return imageView;
    }

}
