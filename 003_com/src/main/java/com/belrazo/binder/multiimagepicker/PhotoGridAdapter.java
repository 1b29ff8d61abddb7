/*
 * Binds each image row of a MediaStore cursor to a grid cell. Each cell gets a square Picasso
 * thumbnail, and selected cells get a tick and half transparency. Selection lives in a public map
 * from cursor position to file path, and the activity edits that map. As a scroll listener, the
 * adapter stops reading paths while the grid moves and rebinds every cell once scrolling stops, so
 * real thumbnails are requested only for cells that come to rest.
 */
package com.belrazo.binder.multiimagepicker;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.belrazo.binder.R;
import com.belrazo.binder.image.FileType;
import com.belrazo.binder.util.ViewRecycler;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoGridAdapter extends CursorAdapter implements AbsListView.OnScrollListener  {

    public static final String TAG = PhotoGridAdapter.class.getSimpleName();

    /**
     * Static, and overwritten by each new adapter; newView uses whichever inflater was set last.
     */
    private static LayoutInflater inflater = null;

    public static class ViewHolder {
        public ImageView thumb;
        public ImageView tick;
    }

    /**
     * Fixed at construction; it is -1 if the cursor lacks the DATA column.
     */
    private final int dataColumn;
    // Thumbnail paths are only read while the grid is not scrolling
    private boolean loadThumbs = true;
    private final DisplayMetrics displayMetrics;

    private final int thumbSize;
    public HashMap<Integer, String> selectedPositions;

    public PhotoGridAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        selectedPositions = new HashMap<Integer, String>();
        displayMetrics = activity.getResources().getDisplayMetrics();

        // 110 dp converted to pixels; at density 2.0 this gives 220, used for both sides of the
        // resize.
        thumbSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 110, activity.getResources().getDisplayMetrics());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // While scrolling, the path stays empty; the cell is rebound with its real path when
        // scrolling goes idle.
        String thumb = "";
        if (loadThumbs) {
            thumb = cursor.getString(dataColumn);
        }

        holder.thumb.setTag(thumb);
        // The tick's tag records the row position the cell was last bound to.
        holder.tick.setTag(cursor.getPosition());

        Picasso.with(context)
            .load(FileType.FILE.wrap(thumb))
            .error(R.drawable.placeholder)
            .placeholder(R.drawable.placeholder)
            .resize(thumbSize, thumbSize)
            .centerCrop()
            .into(holder.thumb);

        // Selection is checked by position, so it matches the right image only while the cursor's
        // row order is unchanged.
        if (selectedPositions.containsKey(cursor.getPosition())) {
            holder.thumb.setAlpha(0.5f);
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            holder.thumb.setAlpha(1.0f);
            holder.tick.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.adapter_select_photos, null);
        ViewHolder holder = new ViewHolder();
        holder.thumb = (ImageView) view.findViewById(R.id.imageViewThumb);
        holder.tick = (ImageView) view.findViewById(R.id.imageViewTick);
        view.setTag(holder);

        // Registration lets the activity release every created cell in onDestroy.
        ViewRecycler.registerView(this, view);
        return view;
    }

    public String getPath(int position) {
        Cursor cursor = getCursor();
        // Moves the shared cursor. CursorAdapter repositions it before each bind, so this move
        // does not upset binding.
        cursor.moveToPosition(position);
        return cursor.getString(dataColumn);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // When idle, path loading is turned back on and every visible cell is rebound, so each
            // fetches its real thumbnail.
            case OnScrollListener.SCROLL_STATE_IDLE:
                loadThumbs = true;
                notifyDataSetChanged();
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                // fall through
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                loadThumbs = false;
                break;
        }
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> selectedPaths = new ArrayList<String>();
        // The order follows HashMap iteration, not tap order or grid order.
        for (String path : selectedPositions.values()) {
            selectedPaths.add(path);
        }
        return selectedPaths;
    }

    public boolean hasSelection() {
        return selectedPositions.size() > 0;
    }

    @Override
    public Object getItem(int position) {
        return getPath(position);
    }
}
