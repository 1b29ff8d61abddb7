package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.calendar.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip of days. The selected day is the one at the start of the strip: scrolling to
 * a position selects it, and a drag ends on the day nearest the start.
 *
 * @param <T> the type of a day's item
 */
public class CalendarView<T> extends RecyclerView {

    public interface CalendarViewEventListener {
        /**
         * The day at the position was selected.
         */
        void onItemSelect(int position);

        /**
         * The user touched the strip.
         */
        void onTouch(View v, MotionEvent event);
    }

    public interface ViewHolderInterface {
        BaseViewHolder getViewHolder(ViewGroup parent, int viewType);
    }

    private final List<T> datas = new ArrayList<T>();
    private final LinearLayoutManager layoutManager;
    private final CalendarAdapter adapter = new CalendarAdapter();
    private ViewHolderInterface viewHolderInterface;
    private CalendarViewEventListener listener;
    private int selectedPosition = 0;
    private boolean dragged;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
    }

    public void setViewHolderInterface(ViewHolderInterface viewHolderInterface) {
        this.viewHolderInterface = viewHolderInterface;
    }

    public void setListener(CalendarViewEventListener listener) {
        this.listener = listener;
    }

    public void setDatas(List<T> items) {
        datas.clear();
        if (items != null) {
            datas.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public int getFirstItemPosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastItemPosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    public void scrollToPosition(int position) {
        select(position);
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        select(position);
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (listener != null) {
            listener.onTouch(this, e);
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            dragged = true;
        } else if (state == SCROLL_STATE_IDLE && dragged) {
            dragged = false;
            int first = layoutManager.findFirstVisibleItemPosition();
            if (first == NO_POSITION) {
                return;
            }
            View firstView = layoutManager.findViewByPosition(first);
            // A day scrolled more than half off the start gives way to the next one.
            if (firstView != null && firstView.getRight() < firstView.getWidth() / 2 && first + 1 < datas.size()) {
                first++;
            }
            smoothScrollToPosition(first);
        }
    }

    private void select(int position) {
        if (position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onItemSelect(position);
        }
    }

    private class CalendarAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewHolderInterface.getViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.onBindViewHolder(datas.get(position), position, selectedPosition);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }
}
