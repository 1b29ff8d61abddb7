/*
 * Row of dot images that follows a horizontal RecyclerView. init attaches a scroll listener and
 * builds one dot per adapter item, and each scroll looks up the first fully visible item and marks
 * that dot selected. savedPos holds the last selected index and prevents repeated repaints and
 * listener calls for the same position. updateData rebuilds the dots for a new item count.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class HorizontalPagingIndicator extends LinearLayout {

    private static final String TAG = "HorizontalPagingIndicator";

    /**
     * Receives the index of the newly selected dot before the dots are repainted.
     */
    public interface PagingIndicatorListener {
        void onActive(int pos);
    }

    @Nullable
    private LinearLayoutManager layoutManager;
    @Nullable
    private PagingIndicatorListener listener;

    /**
     * -1 means no position is selected yet.
     */
    private int savedPos;
    private int selectedDrawable;
    private int backgroundDrawable;

    public HorizontalPagingIndicator(@NonNull Context context) {
        super(context);
        setup(null);
    }

    public HorizontalPagingIndicator(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public HorizontalPagingIndicator(@NonNull Context context, @Nullable AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        savedPos = -1;

        loadDrawableRes(attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        // With no children yet, this only records position 0 and calls the listener, which is
        // still null during construction.
        updateDots(0);
    }

    private void loadDrawableRes(AttributeSet attrs) {
        if (attrs == null) {
            // Without XML attributes, the accent and grey dot drawables are used.
            selectedDrawable = R.drawable.dot_accent;
            backgroundDrawable = R.drawable.dot_grey;
        } else {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                    R.styleable.pagingindicator, 0, 0);
            selectedDrawable = a.getResourceId(R.styleable.pagingindicator_drawableSelected,
                    R.drawable.dot_accent);
            backgroundDrawable = a.getResourceId(R.styleable.pagingindicator_drawableBackground,
                    R.drawable.dot_grey);
            a.recycle();
        }
    }

    private void setDots(int itemCount) {
        Log.d(TAG, "setDots: itemCount={}", itemCount);
        // A count of zero or less returns before removeAllViews, so any existing dots stay in
        // place.
        if (itemCount <= 0)
            return;

        removeAllViews();

        int margin = (int) getContext().getResources().getDimension(R.dimen.dot_photo_list_margin);

        // One LayoutParams instance is shared by every dot. Each dot gets the selected drawable
        // here, and updateDots repaints them afterwards.
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, margin, 0, margin);

        for (int i = 0; i < itemCount; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(selectedDrawable);
            dot.setLayoutParams(lp);

            addView(dot);
        }
    }

    private void updateDots(int pos) {
        Log.d(TAG, "updateDots: mSavedPos={}, pos={}", savedPos, pos);
        // The same position as last time causes no repaint and no listener call.
        if (savedPos == pos)
            return;

        notifyActive(pos);
        savedPos = pos;

        for (int i = 0; i < getChildCount(); i++) {
            ImageView dot = (ImageView) getChildAt(i);

            dot.setImageResource((i == pos) ? selectedDrawable : backgroundDrawable);
        }
    }

    private void notifyActive(int pos) {
        if (listener != null)
            listener.onActive(pos);
    }

    public void init(RecyclerView rvPager) {
        // Any other layout manager leaves the indicator unattached, with no dots and no scroll
        // tracking.
        if (!(rvPager.getLayoutManager() instanceof LinearLayoutManager)) {
            Log.e(TAG, "only linear layout manager supported");
            return;
        }

        rvPager.addOnScrollListener(new ScrollListener());
        layoutManager = (LinearLayoutManager) rvPager.getLayoutManager();

        if (rvPager.getAdapter() != null)
            updateData(rvPager.getAdapter().getItemCount(), 0);
    }


    public void updateData(int size, int pos) {
        setDots(size);
        // Resetting savedPos forces updateDots to run even when pos equals the previous selection,
        // so the new dots get painted.
        savedPos = -1;
        updateDots(pos);
    }

    public void setListener(PagingIndicatorListener listener) {
        this.listener = listener;
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (layoutManager != null) {
                // This returns -1 when no item is fully visible, and -1 passes the check below, so
                // every dot is painted unselected.
                int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

                Log.d(TAG, "onScrolled: pos={}", pos);

                // Positions at or beyond the number of dots are ignored.
                if (pos < getChildCount())
                    updateDots(pos);
            }
        }
    }
}
