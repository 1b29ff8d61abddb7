/*
 * Adds load-more paging to a SwipeRefreshLayout around a ListView, and setChildView must be called
 * before touches arrive. A finger lift at the list bottom after an upward pull of at least the
 * touch slop, or a tap on the footer text, calls OnLoadListener.onLoad and shows the footer
 * progress bar. The loading flag blocks further loads until setLoading(false) is called.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.common.framework.R;

/**
 * SwipeRefreshLayout that adds a "load more" footer to its ListView
 * and triggers loading when the list is pulled up at its bottom.
 */
public class RefreshLayout extends SwipeRefreshLayout {

    private Context context;

    private ListView listView;

    private View footerView;
    private TextView moreTextView;
    private android.widget.ProgressBar loadProgressBar;

    private OnLoadListener loadListener;

    /**
     * System touch slop in pixels; the smallest upward pull that counts as a load gesture.
     */
    private final int touchSlop;
    /**
     * Raw screen Y of the last ACTION_DOWN and ACTION_UP, compared by isPullUpEnough.
     */
    private float downY;
    private float upY;

    private boolean touchEnabled = true;
    private boolean loading = false;
    /**
     * Tracks whether footerView is in the list so setLoadMoreEnable does not add it twice.
     */
    private  boolean footerAdded=false;
    private boolean loadMoreEnabled=true;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        initFooterView();
    }

    private void initFooterView() {
        footerView = LayoutInflater.from(context).inflate(R.layout.layout_refresh_listview_footer, null);

        moreTextView = (TextView) footerView.findViewById(R.id.text_more);
        loadProgressBar = (android.widget.ProgressBar) footerView.findViewById(R.id.load_progress_bar);

        moreTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadListener == null) {
                    return;
                }
                // The footer-tap path sets loading and calls onLoad directly, without stopping the
                // refresh spinner or scrolling as setLoading(true) does.
                loading = true;
                if (moreTextView != null) {
                    moreTextView.setVisibility(GONE);
                }
                if (loadProgressBar != null) {
                    loadProgressBar.setVisibility(VISIBLE);
                }
                loadListener.onLoad();
            }
        });

    }

    private boolean canLoadMore() {

        return isListAtBottom() && !loading && isPullUpEnough() && loadMoreEnabled;

    }

    private boolean isListAtBottom() {
        if (listView.getCount() > 0
                && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) {
            // The last child must be fully inside the list
            final View lastVisibleChild = listView.getChildAt(listView.getChildCount() - 1);
            // The last row counts only when its bottom edge is within the list height, so a partly
            // hidden last row does not trigger a load.
            if (lastVisibleChild.getBottom() <= listView.getHeight()) {
                return true;
            }
        }

        return false;
    }

    private boolean isPullUpEnough() {
        // Raw Y grows downward, so an upward pull gives a positive difference: down at 800 and up
        // at 770 with a slop of 24 gives 30, which passes.
        return (downY - upY) >= touchSlop;
    }

    private void triggerLoad() {
        // setLoading(true) calls onLoad, so a load is started only when a listener is set.
        if (loadListener != null) {
            setLoading(true);
        }
    }

    public void setFooterView(View footerView) {
        // Only the stored reference changes; moreTextView and loadProgressBar still point into the
        // inflated footer, and a footer already added by setChildView stays in the list.
        this.footerView = footerView;
    }

    public void setIsTouchEnable(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setChildView(ListView laListView) {
        this.listView = laListView;
        listView.addFooterView(footerView);
        footerAdded = true;
    }

    /**
     * Records the pull distance and calls triggerLoad when the finger is lifted
     * while the list is at its bottom.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                upY = ev.getRawY();
                if (canLoadMore() && touchEnabled) {
                    triggerLoad();
                }
                break;

            default:
                break;
        }

        // The event always reaches the superclass; load detection only observes it.
        return super.dispatchTouchEvent(ev);
    }

    public void setLoading(boolean loading) {
        if (listView == null) {
            return;
        }

        this.loading = loading;

        if (loading) {
            if (super.isRefreshing()) {
                super.setRefreshing(false);
            }

            // Selects the last adapter row so the list stays at its end while loading.
            listView.setSelection(listView.getAdapter().getCount() - 1);
            loadListener.onLoad();

            if (moreTextView != null) {
                moreTextView.setVisibility(GONE);
            }

            if (loadProgressBar != null) {
                loadProgressBar.setVisibility(VISIBLE);
            }
        } else {
            // Clearing the pull distance means the next load needs a fresh DOWN and UP pair.
            downY = 0;
            upY = 0;

            if (moreTextView != null) {
                moreTextView.setVisibility(VISIBLE);
            }

            if (loadProgressBar != null) {
                loadProgressBar.setVisibility(GONE);
            }
        }
    }

    public void setLoadMoreEnable(boolean bLoadMoreEnabled) {

        // Repeated calls with the same value do nothing, keeping footerAdded in step with the
        // list.
        if (bLoadMoreEnabled == loadMoreEnabled) return;

        this.loadMoreEnabled = bLoadMoreEnabled;

        if (this.loadMoreEnabled) {
            this.footerView.setVisibility(View.VISIBLE);
            if (!footerAdded) {
                listView.addFooterView(footerView);
            }
            footerAdded = true;
        } else {
            this.footerView.setVisibility(View.GONE);
            // Disabling also removes the footer from the list, and canLoadMore refuses loads while
            // disabled.
            listView.removeFooterView(footerView);
            footerAdded = false;
        }
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.loadListener = listener;
    }

    public interface OnLoadListener {
        public void onLoad();
    }

}
