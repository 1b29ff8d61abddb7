package com.belrazo.binder.ui.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The picker grid: one thumbnail per media store image; a chosen one is dimmed and ticked.
 */
class PhotoGridAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final int dataColumn;
    private final int thumbSize;
    private final Map<Integer, String> selectedPositions = new LinkedHashMap<>();

    PhotoGridAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        inflater = LayoutInflater.from(context);
        dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_select_photos, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView thumb = (ImageView) view.findViewById(R.id.imageViewThumb);
        ImageView tick = (ImageView) view.findViewById(R.id.imageViewTick);
        Picasso.with(context)
                .load(new File(cursor.getString(dataColumn)))
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .resize(thumbSize, thumbSize)
                .centerCrop()
                .into(thumb);
        boolean selected = selectedPositions.containsKey(cursor.getPosition());
        thumb.setAlpha(selected ? 0.5f : 1.0f);
        tick.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    void toggle(int position) {
        if (selectedPositions.containsKey(position)) {
            selectedPositions.remove(position);
        } else {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            selectedPositions.put(position, cursor.getString(dataColumn));
        }
        notifyDataSetChanged();
    }

    boolean hasSelection() {
        return !selectedPositions.isEmpty();
    }

    ArrayList<String> getSelectedPaths() {
        return new ArrayList<>(selectedPositions.values());
    }
}
