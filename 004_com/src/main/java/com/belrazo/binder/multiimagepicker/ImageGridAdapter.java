/*
 * Binds a cursor of image rows to a grid of square thumbnails and tracks which positions the user
 * has ticked. Each row's file path, taken from the DATA column, is loaded by Picasso at a fixed
 * square size. A row is shown dimmed and ticked when its position is in selectedPaths. The adapter
 * also acts as the grid's scroll listener: thumbnail paths are not read while the grid is being
 * dragged or flung, and the rows are rebound once it comes to rest. The hosting activity edits
 * selectedPaths directly and reads the result through getSelectedPaths and hasSelection.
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
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.util.ViewRecycler;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageGridAdapter extends CursorAdapter implements OnScrollListener {

    public static final String TAG = ImageGridAdapter.class.getSimpleName();

    /**
     * Maps a cursor position to the file path at that position. Because the key is the position,
     * the entries refer to rows of the cursor this adapter was built with.
     */
    public HashMap<Integer, String> selectedPaths;
    
    /**
     * Static, so every instance uses the inflater set by the most recently constructed adapter.
     */
    private static LayoutInflater inflater = null;
    
    private final DisplayMetrics displayMetrics;
    
    private final int thumbSize;
    private boolean thumbnailsEnabled = true;
    /**
     * Looked up once from the constructor's cursor, so any cursor used later must have the same
     * column layout.
     */
    private final int dataColumnIndex;

    public ImageGridAdapter(Activity mainActivity, Cursor cursor) {
        super(mainActivity, cursor);
        
        inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dataColumnIndex = cursor.getColumnIndex (MediaStore.Images.Media.DATA);

        selectedPaths = new HashMap<Integer, String>();
        displayMetrics = mainActivity.getResources().getDisplayMetrics();
        
        // thumb size 110 dp
        thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, mainActivity.getResources().getDisplayMetrics());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        String imagepath = "";
        
        // No path is read from the cursor while thumbnailsEnabled is false, which avoids reading
        // files during a drag or fling.
        if (thumbnailsEnabled)  {
            imagepath = cursor.getString (dataColumnIndex);
        }

        // The thumb view is tagged with the path and the tick view with the row position, so both
        // can be traced back to their row.
        holder.thumbView.setTag(imagepath);
        holder.tickView.setTag((Integer) cursor.getPosition());

        // load the thumbnail with a placeholder, at the thumbnail size
        Picasso.with(context).load(Scheme.FILE.wrap(imagepath))
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .resize(thumbSize, thumbSize)
                .centerCrop()
                .into(holder.thumbView);
        
        // show the tick?
        if (selectedPaths.containsKey(cursor.getPosition())) {
            // Both branches set alpha and visibility, because a recycled view still carries the
            // previous row's state.
            holder.thumbView.setAlpha(0.5f);
            holder.tickView.setVisibility(View.VISIBLE);
        }
        else {
            holder.thumbView.setAlpha(1f);
            holder.tickView.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent and tagged with a ViewHolder, so bindView avoids findViewById.
        // The view is registered with ViewRecycler together with this adapter.
        View view = inflater.inflate(R.layout.adapter_select_photos, null);

        ViewHolder holder = new ViewHolder();
        holder.thumbView = (ImageView) view.findViewById(R.id.imageViewThumb);
        holder.tickView = (ImageView) view.findViewById(R.id.imageViewTick);

        view.setTag(holder);
        
        ViewRecycler.registerView(this, view);
        
        return view;

    }

    static public class ViewHolder {
        public ImageView thumbView;
        public ImageView tickView;
    }

    /**
     * Moves the shared cursor and does not check the result, so pos must lie within the cursor's
     * row count.
     */
    public String getPathAt(int pos) {
        Cursor c = getCursor();
        c.moveToPosition(pos);
        return c.getString(dataColumnIndex);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * A drag or fling turns thumbnail loading off. Returning to idle turns it back on, and
     * notifyDataSetChanged rebinds the visible rows so they load their images.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        // If scrolling with the finger
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        case OnScrollListener.SCROLL_STATE_FLING:
            thumbnailsEnabled = false;
            break;
        case OnScrollListener.SCROLL_STATE_IDLE:
            thumbnailsEnabled = true;
            notifyDataSetChanged();
            break;
        }
    }

    /**
     * The order follows HashMap iteration, not the order of selection or the grid position.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (String p : selectedPaths.values()) {
            paths.add(p);
        }
        return paths;
    }

    public boolean hasSelection() {
        return selectedPaths.size() > 0;
    }

    /**
     * Returns the path string instead of the cursor, so the grid's getItemAtPosition yields a file
     * path.
     */
    @Override
    public Object getItem(int position){
        return getPathAt(position);
    }
}
