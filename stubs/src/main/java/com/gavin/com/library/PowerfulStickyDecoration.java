// Stand-in for StickyDecoration (com.gavin.com.library), which no registry serves: a list item
// decoration that puts each group's header view above its first item and keeps the current
// group's header at the top.
package com.gavin.com.library;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.gavin.com.library.listener.PowerGroupListener;

public class PowerfulStickyDecoration extends RecyclerView.ItemDecoration {
    private final PowerGroupListener listener;
    private final int groupHeight;

    private PowerfulStickyDecoration(PowerGroupListener listener, int groupHeight) {
        this.listener = listener;
        this.groupHeight = groupHeight;
    }

    private boolean isFirstInGroup(int position) {
        String name = listener.getGroupName(position);
        if (name == null) {
            return false;
        }
        return position == 0 || !TextUtils.equals(name, listener.getGroupName(position - 1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && isFirstInGroup(position)) {
            outRect.top = groupHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || listener.getGroupName(position) == null) {
                continue;
            }
            int top;
            if (i == 0) {
                top = Math.max(0, child.getTop() - groupHeight);
                int next = position + 1;
                if (next < state.getItemCount() && isFirstInGroup(next) && child.getBottom() < groupHeight) {
                    top = child.getBottom() - groupHeight;
                }
            } else if (isFirstInGroup(position)) {
                top = child.getTop() - groupHeight;
            } else {
                continue;
            }
            drawHeader(canvas, listener.getGroupView(position), left, right, top);
        }
    }

    private void drawHeader(Canvas canvas, View header, int left, int right, int top) {
        if (header == null) {
            return;
        }
        header.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(groupHeight, View.MeasureSpec.EXACTLY));
        header.layout(left, 0, right, groupHeight);
        canvas.save();
        canvas.translate(left, top);
        header.draw(canvas);
        canvas.restore();
    }

    public static class Builder {
        private final PowerGroupListener listener;
        private int groupHeight;

        private Builder(PowerGroupListener listener) {
            this.listener = listener;
        }

        public static Builder init(PowerGroupListener listener) {
            return new Builder(listener);
        }

        public Builder setGroupHeight(int groupHeight) {
            this.groupHeight = groupHeight;
            return this;
        }

        public PowerfulStickyDecoration build() {
            return new PowerfulStickyDecoration(listener, groupHeight);
        }
    }
}
