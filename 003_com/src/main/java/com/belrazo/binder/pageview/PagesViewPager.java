/*
 * A ViewPager for pages that decides when a drag should turn the page and when the touch belongs
 * to the page's own content. onInterceptTouchEvent blocks paging while page switching is disabled,
 * in drawing mode, or when the current PageFragment can take the gesture, and otherwise starts a
 * page turn once horizontal movement reaches the touch slop. itemChangedByCode records whether the
 * last page change came from setCurrentItem or from a touch, so callers can tell the two apart.
 * removeCurrentItem rebuilds the adapter's page list without the page being shown.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.page.DrawSettings;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PagesViewPager extends ViewPager {

    private static final String logTag = PagesViewPager.class.getSimpleName();

    /**
     * Starts true, is set to true by setCurrentItem(int), takes the caller's value in the
     * two-argument form, and is cleared on every touch down.
     */
    private boolean itemChangedByCode = true;

    public boolean isItemChangedByCode() {
        return itemChangedByCode;
    }


    public void clearChangedByCode() {
        itemChangedByCode = false;
    }

    /**
     * Holds the last touch-down position. Only its x is used, to measure horizontal travel; it is
     * reset to 0,0 on touch up.
     */
    private Point touchDownPoint = new Point();

    private boolean pageSwitchEnabled = true;

    public void setPageSwitchEnabled(boolean enable) {
        pageSwitchEnabled = enable;
    }


    /**
     * Drops the shown page from the adapter after it was deleted (PageViewFragment's delete);
     * the next page takes its place.
     */
    public void removeCurrentItem() {
        PagesPagerAdapter pagerAdapter = (PagesPagerAdapter) this.getAdapter();
        if (pagerAdapter != null) {
            List<PageItem> pages = new ArrayList<PageItem>();
            // Copies every page except the current index; with a single page the adapter ends up
            // empty.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                if (i != getCurrentItem())
                    pages.add(pagerAdapter.getPage(i));
            }
            pagerAdapter.setPages(pages);
        }
    }

    public PagesViewPager(Context context) {
        super(context);
    }

    public PagesViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The adapter must be set before touches arrive, since getAdapter() is used without a null
        // check. A touch down on an empty pager posts Message(111).
        if (this.getAdapter().getCount() == 0 && ev.getAction() == MotionEvent.ACTION_DOWN) {
            Message event = new Message(111);
            EventBus.getInstance().post(event);
        }
        // An IllegalArgumentException from the base pager is printed and the event is reported as
        // consumed instead of propagating.
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Any touch marks the next page change as user-driven.
            clearChangedByCode();
            touchDownPoint.x = (int) ev.getX();
            touchDownPoint.y = (int) ev.getY();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchDownPoint.x = 0;
            touchDownPoint.y = 0;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!pageSwitchEnabled) {
                return false;
            }
            // In drawing mode, a ready page keeps the gesture. A page that is not ready yields the
            // gesture to the pager only when the page's scroll check rejects the point.
            if (DrawSettings.getInstance().isEnabled()) {
                if (getPrimaryFragment() != null && getPrimaryFragment().isPageReady()) {
                    return false;
                } else {
                    return !isTouchInPrimaryView(ev);
                }
            } else if (canPageSwipe() && ev.getPointerCount() == 1) {
                ViewConfiguration vc = ViewConfiguration.get(getContext());
                int mSlop = vc.getScaledTouchSlop();
                Point p = new Point((int) ev.getX(), (int) ev.getY());
                if (Math.abs(p.x - touchDownPoint.x) >= mSlop) {
                    return true;
                }
                return false;
            }
        }
        // Other actions, multi-finger moves, and moves while the page cannot swipe go to the base
        // pager's own interception.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * A web page never allows swiping. Any other page allows it only while it is not ready. With
     * no adapter or fragment, swiping is allowed.
     */
    protected boolean canPageSwipe() {
        PagesPagerAdapter pagerAdapter = (PagesPagerAdapter) this.getAdapter();
        if (pagerAdapter != null) {
            PageFragment pf = (PageFragment) pagerAdapter.getCurrentFragment();
            if (pf != null && pf.isWebPage()) {
                return false;
            }
            if (pf != null) {
                return !pf.isPageReady();
            }
        }
        return true;
    }

    protected PageFragment getPrimaryFragment() {
        PagesPagerAdapter pagerAdapter = (PagesPagerAdapter) this.getAdapter();
        if (pagerAdapter != null) {
            return (PageFragment) pagerAdapter.getCurrentFragment();
        }
        return null;
    }


    /**
     * Asks the current page whether the point is in an area it scrolls itself; false when there is
     * no adapter or fragment.
     */
    protected boolean isTouchInPrimaryView(MotionEvent event) {
        PagesPagerAdapter pagerAdapter = (PagesPagerAdapter) this.getAdapter();
        if (pagerAdapter != null) {
            PageFragment pf = (PageFragment) pagerAdapter.getCurrentFragment();
            if (pf != null) {
                return pf.onPageScrollCheck((int) event.getX(), (int) event.getY());
            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        Logger.debug(logTag, "setCurrentItem position=" + item);
        super.setCurrentItem(item);
        // The flag is set after the base call, so any page-change callback the base class fires
        // during the call still sees the old value.
        itemChangedByCode = true;

    }

    // The second argument marks whether the change was made by code; it does not control scrolling.
    @Override
    public void setCurrentItem(int item, boolean changedByCode) {
        Logger.debug(logTag, "setCurrentItem position=" + item + " changedByCode=" + changedByCode);
        // Set before the base call, so callbacks fired during the change already see the new
        // value.
        itemChangedByCode = changedByCode;
        super.setCurrentItem(item);
    }

}
