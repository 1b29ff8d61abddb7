/*
 * Shows binder pages in a ViewPager whose adapter must be a PageAdapter, and decides for each
 * touch whether a horizontal gesture pages or stays with the current PageFragment. Attaching to a
 * window gives the PagerInitParams tag and this view to the presenter, then registers on the Otto
 * bus. Detaching detaches, reloads and drops the presenter, then unregisters. refresh, addItems
 * and removeItems all run loadPages, which records the current entity and hands a
 * PagerLoadCallback to the presenter; that callback later calls setPages and jumpToPosition. Bus
 * messages carrying a URL are forwarded to the EventCallback.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.message.BusProvider;
import com.belrazo.binder.ui.message.Message;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

/**
 * BinderPager extends Android ViewPager and renders the pages of a binder through its adapter, one PageFragment per
 * page.
 */
public class BinderPager extends ViewPager implements PagerView {
    /**
     * Package-visible so PagerLoadCallback logs under the same tag.
     */
    final static String LOG_TAG = BinderPager.class.getSimpleName();

    public interface EventCallback {
        void openUrl(String url);

        void openFile(String url, String mime_type);
    }

    protected PagePresenter presenter;

    /**
     * Read by PagerLoadCallback, which calls onCompleted after a load when this is non-null.
     */
    CompletionListener pageListener;

    // Touch-down positions left of edgeLeft or right of edgeRight start paging directly.
    private int edgeLeft = 25;
    /**
     * Replaced in initPager by the display width in pixels minus edgeLeft, after edgeLeft itself
     * has been turned from 25 dp into pixels.
     */
    private int edgeRight = 0;
    private boolean pagingEnabled = true;

    /**
     * Holds the ACTION_DOWN coordinates; ACTION_MOVE measures horizontal travel from it, and
     * ACTION_UP resets it to 0,0.
     */
    private Point touchDownPoint = new Point();

    private EventCallback eventCallback;

    public BinderPager(Context context) {
        super(context);
        initPager(context);
    }

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPager(context);
    }

    /**
     * While registered, the bus delivers posted Message objects to onSubscribeEvent;
     * onDetachedFromWindow undoes this.
     */
    protected void registerBus() {
        BusProvider.getInstance().register(BinderPager.this);
    }

    protected void unregisterBus() {
        BusProvider.getInstance().unregister(BinderPager.this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (presenter != null) {
            Object tagObj = getTag();
            // The tag is passed on only when it is a PagerInitParams, and before attachView, so
            // the presenter already has it when bound.
            if (tagObj instanceof PagerInitParams) {
                PagerInitParams pageTag = (PagerInitParams) tagObj;
                presenter.attachPageTag(pageTag);
            }
            presenter.attachView(this);
        }
        registerBus();
    }


    @Override
    protected void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.detach();
            presenter.reload();
            // After this, loadPages does nothing, because createPresenter runs only from the
            // constructors.
            presenter = null;
        }
        unregisterBus();
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onSubscribeEvent(Message msg) {
        // Only codes 502 and 503 reach the callback, and a null callback turns every case into a
        // no-op.
        switch (msg.getWhat()) {
            case 501:
                if (eventCallback == null) {
                    return;
                }
                break;
            case 502:
                if (eventCallback == null) {
                    return;
                }
                // The 502 payload must be a map; its "url" and "fileName" entries are passed to
                // openFile as url and mime_type.
                Map<String, String> param_map = (Map<String, String>) msg.obj;
                String file_url = param_map.get("url");
                String mime_type = param_map.get("fileName");
                eventCallback.openFile(file_url, mime_type);
                break;
            case 503:
                if (eventCallback != null) {
                    // The 503 payload must be a String, or the cast throws ClassCastException.
                    String url = (String) msg.obj;
                    eventCallback.openUrl(url);
                }
                break;
            case 504:
                if (eventCallback == null) {
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set the pager's page items
     *
     * @param newPages the new items to set
     */
    @Override
    public final void setPages(final List<Entity> newPages) {
        Log.d(LOG_TAG, "setListItems pages=" + newPages);
        // Throws ClassCastException if the adapter is not a PageAdapter; with no adapter set, the
        // pages are dropped.
        PageAdapter pagerAdapter = (PageAdapter) getAdapter();
        if (pagerAdapter != null) {
            pagerAdapter.setPages(newPages);
        }
    }

    /**
     * Jump to the specified page.
     *
     * @param page the specified page.
     */
    @Override
    public final void setCurrentPage(Entity page) {
        Log.d(LOG_TAG, "jumpTo page=" + page);
        PageAdapter pagerAdapter = (PageAdapter) getAdapter();
        if (pagerAdapter != null) {
            int position = pagerAdapter.getPagePosition(page);
            // A null page, or one not held by the adapter, gives -1, so the pager falls back to
            // the first page.
            if (position == -1) {
                position = 0;
            }
            this.setCurrentItem(position, true);
        }
    }

    @Override
    public final <T> void removeItems() {
        // Passing true tells PagerLoadCallback to check whether the previous page still exists in
        // the reloaded list.
        loadPages(true);
    }

    @Override
    public final <T> void addItems() {
        loadPages(false);
    }

    @Override
    public final <T> void updateItems(final List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        Object first = list.get(0);
    }

    /**
     * Reload the pager view with new items
     */
    @Override
    public final void refresh() {
        loadPages(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // An IllegalArgumentException thrown by ViewPager is printed, and the event is still
            // reported as consumed.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Without a PageFragment in front, touches are never intercepted and go to the children.
        if (this.getPrimaryFragment() == null) {
            return false;
        }
        PageFragment curFragment;
        // Paging is considered only when it is enabled and the current page is neither zoomed nor
        // editable; otherwise the page view keeps every gesture.
        if (pagingEnabled
                && !((curFragment = getPrimaryFragment()).pageView != null && curFragment.pageView.isZoomed())
                && !getPrimaryFragment().isEditable()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownPoint.x = (int) event.getX();
                touchDownPoint.y = (int) event.getY();
                // With edgeLeft 50 and edgeRight 1030, a down at x=20 or x=1050 is taken at once
                // unless the page is special, while a down at x=500 falls through to the later
                // checks.
                if (touchDownPoint.x < edgeLeft || touchDownPoint.x > edgeRight) {
                    PageAdapter fragmentAdapter = (PageAdapter) getAdapter();
                    int currentPosition = getCurrentItem();
                    // A missing adapter gives a null page, which is not special, so the touch is
                    // intercepted.
                    Entity page = fragmentAdapter != null ? fragmentAdapter.getPage(currentPosition) : null;
                    if (!isSpecialPage(page)) {
                        return true;
                    }
                    return false;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchDownPoint.x = 0;
                touchDownPoint.y = 0;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                PageAdapter fragmentAdapter = (PageAdapter) getAdapter();
                int currentPosition = getCurrentItem();
                // Stays true when there is no adapter. It is cleared for special pages, type 90
                // pages and editable fragments, so their moves are not intercepted.
                boolean isEditanleStates = true;
                if (fragmentAdapter != null) {
                    Entity page = fragmentAdapter.getPage(currentPosition);
                    boolean isNotSpecialPage = !isSpecialPage(page);
                    boolean isInkPage = page instanceof PageEntity ? ((PageEntity) page).getType() == 90 : false;
                    if (isNotSpecialPage && !isInkPage) {
                        Object fragment = fragmentAdapter.getCurrentFragment();
                        if (fragment instanceof PageFragment) {
                            isEditanleStates = !((PageFragment) fragment).isEditable();
                        }
                    } else {
                        isEditanleStates = false;
                    }
                }
                // Multi-touch moves skip this check and go to the ViewPager's own logic.
                if (isEditanleStates && event.getPointerCount() == 1) {

                    // With a slop of 16 px and a down at x=100, a move to x=110 gives a deltaX of
                    // 10 and is left to the page, while x=120 gives 20 and starts paging.
                    int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    Point mInterceptTouchDownPoint = new Point((int) event.getX(), (int) event.getY());
                    int deltaX = Math.abs(mInterceptTouchDownPoint.x - touchDownPoint.x);

                    if (deltaX >= mTouchSlop) {
                        // Horizontal movement within view scope
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            // These exceptions from ViewPager's pointer handling are printed, and the event is
            // then not intercepted.
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
            return false;
        }
        return false;
    }

    /**
     * Returns null when there is no adapter or the current item is a placeholder Fragment rather
     * than a PageFragment.
     */
    private PageFragment getPrimaryFragment() {
        Log.d(LOG_TAG, "getPrimaryFragment ");
        PageAdapter pagerAdapter = (PageAdapter) getAdapter();
        if (pagerAdapter != null) {
            Object currentFragment = pagerAdapter.getCurrentFragment();
            return currentFragment instanceof PageFragment ? (PageFragment) currentFragment : null;
        }
        return null;
    }


    @Override
    public void setCurrentItem(int item) {
        Log.d(LOG_TAG, "setCurrentItem position=" + item);
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        Log.d(LOG_TAG, "setCurrentItem position=" + position + " changedByCode=" + smoothScroll);
        // Only the position is passed on, through super.setCurrentItem(int).
        super.setCurrentItem(position);
    }

    // Moves to the given position without smooth scrolling and without the logging overrides above.
    void jumpToPosition(int position) {
        // PagerLoadCallback calls this to return to the previous page after a reload, without
        // animation.
        super.setCurrentItem(position, false);
    }

    private void initPager(final Context pageContext) {
        Log.d(LOG_TAG, "init(context) ");
        // Gives the width in dp as widthPixels divided by densityDpi/160. At 1080 px and 320 dpi
        // that is 540, which dpToPx maps back to 1080 px at density 2.0.
        int dmWidth = (int) (pageContext.getResources().getDisplayMetrics().widthPixels / (pageContext == null ? 0
                : pageContext.getResources().getDisplayMetrics().densityDpi / 160f));
        dmWidth = dpToPx(pageContext, dmWidth);

        edgeLeft = dpToPx(pageContext, edgeLeft);
        // Continuing the example, edgeLeft becomes 50 px and edgeRight 1030 px, leaving a 50 px
        // zone on each side.
        edgeRight = dmWidth - edgeLeft;

        // The edges are set first and the presenter is created last.
        createPresenter();
    }

    // Create presenter instance.
    protected void createPresenter() {
        // Runs from the superclass constructor, so a subclass override cannot yet see its own
        // initialized fields.
        this.presenter = new PagerPresenter();
    }

    private static int dpToPx(final Context c, float dp) {
        float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 25 dp at density 2.0 gives 50.5, truncated to
        // 50, and at density 1.5 it gives 38.
        return (int) (dp * scale + 0.5f);
    }

    private static boolean isSpecialPage(Entity page) {
        // Only PageEntity values of type 20 or 60 count; null and other entities do not.
        if (page instanceof PageEntity) {
            int type = ((PageEntity) page).getType();
            if (type == 20 || type == 60) {
                return true;
            }
        }
        return false;
    }

    private void loadPages(boolean isFromDeleted) {
        // The adapter cast assumes a PageAdapter is set. An empty list or an out-of-range item
        // gives a null current entity, which getPage allows.
        if (presenter != null) {
            // we need to get the current page before load the new pages for comparison.
            Entity current = ((PageAdapter) getAdapter()).getPage(getCurrentItem());
            PagerLoadCallback loadCallback = new PagerLoadCallback(this, current, isFromDeleted);
            // The presenter calls back into this view later through the callback.
            presenter.loadPages(loadCallback);
        }
    }
}
