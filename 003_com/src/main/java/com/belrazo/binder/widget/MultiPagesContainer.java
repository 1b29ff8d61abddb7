package com.belrazo.binder.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;

/**
 * The pages of one file (FilesFragment's pages mode): a title bar with the file's name on the
 * file's colour, above a grid of the pages. The caller sets the grid's adapter through
 * getRecyclerView(). The layout gives no children, so both views are made here.
 */
public class MultiPagesContainer extends LinearLayout {
    private TextView titleView;
    private RecyclerView recyclerView;

    public MultiPagesContainer(Context context) {
        super(context);
        init();
    }

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        titleView = new TextView(getContext());
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        recyclerView = new RecyclerView(getContext());
        // The column count comes from resources, as for the page thumbnails elsewhere.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                getContext().getResources().getInteger(R.integer.pages_thumb_grid_columns)));
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitlebarColor(int color) {
        titleView.setBackgroundColor(color);
    }
}
