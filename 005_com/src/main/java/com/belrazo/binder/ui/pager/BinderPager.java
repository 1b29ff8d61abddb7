/*
 * Hosts a swiping pager of binder pages and files, deciding when a touch should turn the page and
 * keeping the shown page after the list changes. A presenter created in init is started from the
 * view tag on attach and torn down on detach. Its reload results come back through a callback that
 * flattens files into their pages, hands the list to the CorePagerAdapter and restores the current
 * page. Bus events received while attached are forwarded to the container listener, and the
 * pageChangedByCode flag lets listeners tell code-driven page changes from user swipes.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BinderPager extends ViewPager implements CorePagerView {

    private static final String logTag = BinderPager.class.getSimpleName();
    /**
     * True after each setCurrentItem call from code and cleared on each touch-down seen by
     * onInterceptTouchEvent; it starts true, so the first page shown counts as set by code.
     */
    private boolean pageChangedByCode = true;
    /**
     * Position of the last ACTION_DOWN, used to measure horizontal drag distance on ACTION_MOVE;
     * zeroed on ACTION_UP.
     */
    private Point touchStartPoint = new Point();
    private boolean pageSwitchEnabled = true;
    /**
     * Holds 25 in dp until init converts it to pixels; a touch-down closer than this to the left
     * edge starts a page swipe at once.
     */
    private int edgeWidth = 25;
    /**
     * Pixel x beyond which a touch-down counts as on the right edge; computed once in init from
     * the screen width rather than the view width, and onSizeChanged does not recompute it.
     */
    private int rightEdgeLimit = 0;

    /**
     * Set by initPresenter and cleared on detach; each method here that uses it checks for null
     * first, so after a detach loadData, reload and disableAutoReload do nothing.
     */
    protected CorePagerPresenter mPresenter;
    private OnCorePagerListener corePagerListener;
    private OnPageContainerListener pageContainerListener;

    public BinderPager(Context context) {
        super(context);
        init(context);
    }

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * If current page is an web page.
     *
     * @return true or false
     */
    private boolean isCurrentPageWeb() {
        // False when there is no adapter or no page at the current position, for example while the
        // list is empty.
        CorePagerAdapter adapter = (CorePagerAdapter) super.getAdapter();
        int position = super.getCurrentItem();
        if (adapter != null) {
            EntityBase page = adapter.getPage(position);
            if (page != null && isWebPage(page)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses return true to keep notifyItemsCreated from reloading the list.
     */
    protected boolean isStaticFileList() {
        return false;
    }

    /**
     * set OnCorePagerListener
     *
     * @param listener
     */
    public void setOnCorePagerListener(OnCorePagerListener listener) {
        this.corePagerListener = listener;
    }

    /**
     * set OnPageContainerListener
     *
     * @param l
     */
    public void setOnPageContainerListener(OnPageContainerListener l) {
        this.pageContainerListener = l;
    }

    /**
     * register event bus
     */
    protected void registerCoreBusEvent() {
        // Registered only between attach and detach, so bus events posted while the view is
        // detached are not received.
        EventBus.getDefault().register(this);
    }

    /**
     * unregister event bus
     */
    protected void unregisterCoreBusEvent() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadData();
        registerCoreBusEvent();
    }

    /**
     * Starts the presenter with the CorePagerVO held in the view tag, if any, then attaches this
     * view; a tag of another type skips initialize, but onViewCreate still runs.
     */
    public void loadData() {
        if (mPresenter != null) {
            Object obj = getTag();
            if (obj instanceof CorePagerVO) {
                mPresenter.initialize((CorePagerVO) obj);
            }
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleanup runs before onViewDestroy, and the presenter is then dropped, so a later attach
        // finds nothing to start.
        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter.onViewDestroy();
            mPresenter = null;
        }
        unregisterCoreBusEvent();
        super.onDetachedFromWindow();
    }

    /**
     * handle CoreEvent
     *
     * @param event
     */
    @Subscribe
    public void onSubscribeEvent(CoreEvent event) {
        // Each id expects its own payload in event.obj: 502 a map with url and fileName keys, 503
        // a String, 501 and 504 a MotionEvent; other ids are ignored, and every event is dropped
        // when no container listener is set.
        switch (event.getId()) {
            case 502: {
                if (pageContainerListener != null) {
                    Map<String, String> map = (Map<String, String>) event.obj;
                    pageContainerListener.onPlayVideo(map.get("url"), map.get("fileName"));
                }
                break;
            }
            case 503: {
                if (pageContainerListener != null) {
                    pageContainerListener.onPlayAudio((String) event.obj);
                }
                break;
            }
            case 501: {
                if (pageContainerListener != null) {
                    pageContainerListener.onSingleTapConfirmed((MotionEvent) event.obj);
                }
                break;
            }
            case 504: {
                if (pageContainerListener != null) {
                    pageContainerListener.onLongTapConfirmed((MotionEvent) event.obj);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * true if the page is changed by in code
     */
    public boolean isPageChangedByCode() {
        return pageChangedByCode;
    }

    /**
     * reset the flag to false
     */
    public void resetPageChangedByCodeFlag() {
        // Called on each touch-down seen by onInterceptTouchEvent, so a later swipe counts as
        // user-driven until code sets the page again.
        pageChangedByCode = false;
    }

    /**
     * set page switch enabled or not
     */
    public void setPageSwitchEnabled(boolean switchEnabled) {
        pageSwitchEnabled = switchEnabled;
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void setListItems(List<EntityBase> pageList) {
        Log.d(logTag, "setListItems pages=" + pageList);
        // sortFiles gets the list before the adapter copies it, so any in-place reordering it
        // makes decides the page positions.
        if (corePagerListener != null) {
            corePagerListener.sortFiles(pageList);
        }
        CorePagerAdapter pagerAdapter = (CorePagerAdapter) super.getAdapter();
        if (pagerAdapter != null) {
            pagerAdapter.reload(pageList);
        }
    }

    @Override
    public void jumpTo(EntityBase item) {
        Log.d(logTag, "jumpTo page=" + item);
        CorePagerAdapter adapter = (CorePagerAdapter) super.getAdapter();
        if (adapter != null) {
            // An item not in the list falls back to the first page; the overridden
            // setCurrentItem(index, true) marks the change as made by code.
            int index = adapter.getPagePosition(item);
            if (index == -1) {
                index = 0;
            }
            setCurrentItem(index, true);

            // the first page is reported to the listener explicitly
            if (index == 0 && corePagerListener != null) {
                corePagerListener.notifyPageSelected(index);
            }
        }
    }

    @Override
    public <T> void notifyItemsDeleted(List<T> items) {
        // Deletion reloads with isDeleted true, so the reload callback checks whether the shown
        // page or file survived.
        reload(true);
    }

    @Override
    public <T> void notifyItemsCreated(List<T> items) {
        if (!isStaticFileList()) {
            reload(false);
        }
    }

    @Override
    public <T> void notifyItemsUpdated(List<T> items) {
        // Only the first updated item is passed on, and only when it is a BinderFile; pages, empty
        // lists and null are ignored.
        if (items != null && !items.isEmpty()) {
            T item = items.get(0);
            if (corePagerListener != null && item instanceof BinderFile) {
                corePagerListener.notifyFileUpdated((BinderFile) item);
            }
        }
    }

    @Override
    public void notifyItemsOrderUpdated() {
        reload(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from ViewPager is printed, and the event is reported as
        // handled instead of being thrown.
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no primary fragment, with switching disabled, or while the fragment is being edited
        // or is zoomed, the pager never intercepts, leaving every touch to the page content.
        if (getPrimaryFragment() == null) {
            return false;
        }
        if (!pageSwitchEnabled || getPrimaryFragment().isEditing() || getPrimaryFragment().isScaled()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Any new touch marks the coming page change as user-driven.
            resetPageChangedByCodeFlag();
            touchStartPoint.x = (int) event.getX();
            touchStartPoint.y = (int) event.getY();

            // A touch-down inside either edge strip takes the gesture at once, unless the current
            // page is a web page, which keeps its touches.
            if (touchStartPoint.x < edgeWidth || touchStartPoint.x > rightEdgeLimit) {
                return !isCurrentPageWeb();
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchStartPoint.x = 0;
            touchStartPoint.y = 0;
        }

        // On a one-finger move over a swipable page, the pager takes the gesture once the
        // horizontal distance from the touch-down reaches the system touch slop; vertical movement
        // is not checked. With a slop of 24 px, a move from x 100 to x 130 gives 30 and
        // intercepts, while one to x 110 gives 10 and does not.
        if (event.getAction() == MotionEvent.ACTION_MOVE && isSwipable() && event.getPointerCount() == 1) {
            ViewConfiguration config = ViewConfiguration.get(super.getContext());
            int minDistance = config.getScaledTouchSlop();
            Point currentPoint = new Point();
            currentPoint.x = (int) event.getX();
            currentPoint.y = (int) event.getY();

            int offsetX = Math.abs(currentPoint.x - touchStartPoint.x);
            //more horizontal movement
            if (offsetX >= minDistance) {
                return true;
            }
            return false;
        } else {
            // Every other event, including a touch-down away from the edges, goes to ViewPager so
            // its own drag tracking stays in step; an IllegalArgumentException or
            // ArrayIndexOutOfBoundsException from it is printed and treated as not intercepting.
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Web pages, map pages and a zoomed primary fragment block swiping; with no adapter or no
     * primary fragment the pager counts as swipable.
     */
    protected boolean isSwipable() {
        CorePagerAdapter adapter = (CorePagerAdapter) super.getAdapter();
        int position = super.getCurrentItem();
        if (adapter != null) {
            EntityBase page = adapter.getPage(position);
            if (isWebPage(page)) {
                return false;
            }

            if (isMapPage(page)) {
                return false;
            }

            PageFragment item = (PageFragment) adapter.getPrimaryItem();
            if (item != null) {
                return !item.isScaled();
            }
        }
        return true;
    }

    /**
     * Returns null when there is no adapter or the adapter has not yet set a primary item.
     */
    protected PageFragment getPrimaryFragment() {
        Log.d(logTag, "getPrimaryFragment ");
        CorePagerAdapter adapter = (CorePagerAdapter) super.getAdapter();
        if (adapter != null) {
            return (PageFragment) adapter.getPrimaryItem();
        }
        return null;
    }

    /**
     * False when there is no primary fragment; otherwise the fragment decides from the touch
     * coordinates.
     */
    protected boolean isTouchPageCenter(MotionEvent event) {
        CorePagerAdapter adapter = (CorePagerAdapter) super.getAdapter();
        if (adapter != null) {
            PageFragment item = (PageFragment) adapter.getPrimaryItem();
            if (item != null) {
                return item.isInCenter((int) event.getX(), (int) event.getY());
            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int position) {
        Log.d(logTag, "setCurrentItem position=" + position);
        // The flag is set after super returns, so page-change callbacks run during the call still
        // see the previous value.
        super.setCurrentItem(position);
        pageChangedByCode = true;
    }

    public void setCurrentItemImmediately(int position) {
        Log.d(logTag, "setCurrentItem position=" + position);
        // Jumps without a scroll animation and marks the change as made by code.
        super.setCurrentItem(position, false);
        pageChangedByCode = true;
    }

    public void notifyDataSetInvalid() {
        reload(false);
    }

    /**
     * setCurrentItem with flag
     *
     * @param position
     * @param flag
     */
    @Override
    public void setCurrentItem(int position, boolean flag) {
        // The boolean is stored as pageChangedByCode, not used as a smooth-scroll choice. The flag
        // is set before the call, and ViewPager's one-argument setCurrentItem does not re-enter
        // these overrides, so the flag is not overwritten.
        Log.d(logTag, "setCurrentItem position=" + position + " changedByCode=" + flag);
        this.pageChangedByCode = flag;
        super.setCurrentItem(position);
    }

    /**
     * init context and Presenter
     *
     * @param context
     */
    protected void init(Context context) {
        Log.d(logTag, "init(context) ");
        // The screen width is taken to dp and back to pixels, and edgeWidth goes from 25 dp to
        // pixels. For 1080 px at 480 dpi and density 3.0, this gives 360 dp, then 1080 px, with
        // edges of 75 px and a right limit of 1005 px.
        int width = getScreenWidthInDp(context);
        edgeWidth = dip2px(context, edgeWidth);
        width = dip2px(context, width);
        rightEdgeLimit = width - edgeWidth;

        initPresenter();
    }

    protected void initPresenter() {
        mPresenter = new CorePagerPresenterImpl();
    }

    protected int getScreenWidthInDp(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int screenDensity = getScreenDensity(context);
        // densityDpi divided by 160 is the dp scale, so 1080 px at 480 dpi gives 360 dp.
        return (int) (width / (screenDensity / 160f));
    }

    protected int getScreenDensity(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    protected int dip2px(Context context, float dipVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; 25 dp at density 2.625 gives
        // 65.625 + 0.5, so 66 px.
        return (int) (dipVal * scale + 0.5f);
    }

    protected boolean isWebPage(EntityBase page) {
        if (page instanceof BinderPage) {
            int type = ((BinderPage) page).getType();
            // Both the web and the URL page types count as web pages; an entity that is not a
            // BinderPage never does.
            return type == Constants.BinderPageType.PAGE_TYPE_WEB || type == Constants.BinderPageType.PAGE_TYPE_URL;
        }
        return false;
    }

    protected boolean isMapPage(EntityBase page) {
        if (page instanceof BinderPage) {
            int type = ((BinderPage) page).getType();
            return type == Constants.BinderPageType.PAGE_TYPE_GEO;
        }
        return false;
    }

    protected boolean isUnknownPage(EntityBase page) {
        // After reload flattens the list, a BinderFile entry is left only when its page list was
        // null or empty.
        return page instanceof BinderFile;
    }

    protected void reload(final boolean isDeleted) {
        if (mPresenter == null) {
            return;
        }

        // The page on screen is captured before the asynchronous reload so the callback can
        // restore it; this needs an adapter to be set.
        final EntityBase currentPage = ((CorePagerAdapter) super.getAdapter()).getPage(super.getCurrentItem());
        Interactor.Callback<List<EntityBase>> callback = new Interactor.Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> pages) {
                // Each file with pages is replaced by those pages in order, while files without
                // pages and plain pages stay as they are; [fileA with p1 and p2, fileB with none,
                // pageC] becomes [p1, p2, fileB, pageC].
                List<EntityBase> pageList = new ArrayList<>();
                for (EntityBase item : pages) {
                    if (item instanceof BinderFile) {
                        Log.d(logTag, "reload is file : " + item);
                        List<BinderPage> filePages = ((BinderFile) item).getPages();
                        if (filePages != null && !filePages.isEmpty()) {
                            Log.d(logTag, "reload is file : pages = " + filePages);
                            pageList.addAll(((BinderFile) item).getPages());
                        } else {
                            pageList.add(item);
                        }
                    } else {
                        Log.d(logTag, "reload is page : " + item);
                        pageList.add(item);
                    }
                }
                Log.d(logTag, "reload 1 is page size : " + pageList.size());
                setListItems(pageList);

                // Starts true for a delete reload, so when no page was shown it stays true, which
                // skips restoring a position and skips the empty-list notice below.
                boolean currentPageRemoved = isDeleted;
                //File deleted... whether current file is removed
                if (isDeleted && currentPage != null) {
                    if (currentPage instanceof BinderPage) {
                        currentPageRemoved = true;
                        for (int i = 0; i < pageList.size(); i++) {
                            EntityBase item = pageList.get(i);
                            if (item instanceof BinderPage) {
                                if (item == currentPage || item.getId().equals(currentPage.getId())) {
                                    currentPageRemoved = false;
                                    break;
                                }
                            } else if (item instanceof BinderFile) {
                                BinderFile file = ((BinderPage) currentPage).getFile();
                                if (file != null) {
                                    if (item == file || item.getId().equals(file.getId())) {
                                        currentPageRemoved = false;
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (currentPage instanceof BinderFile) {
                        currentPageRemoved = true;
                        for (int i = 0; i < pageList.size(); i++) {
                            EntityBase item = pageList.get(i);
                            if (item instanceof BinderFile) {
                                if (item == currentPage || item.getId().equals(currentPage.getId())) {
                                    currentPageRemoved = false;
                                    break;
                                }
                            } else if (item instanceof BinderPage) {
                                BinderFile file = ((BinderPage) item).getFile();
                                if (file != null && (currentPage == file || currentPage.getId().equals(file.getId()))) {
                                    currentPageRemoved = false;
                                    break;
                                }
                            }
                        }
                    }
                    // If the listener shows a delete dialog, the callback stops here without
                    // reselecting or notifying; otherwise the flag is cleared and the normal
                    // restore path runs.
                    if (currentPageRemoved) {
                        if (corePagerListener != null && corePagerListener.showFileDeleteDialog()) {
                            return;
                        }
                        currentPageRemoved = false;
                    }
                }

                if (currentPage != null && !currentPageRemoved) {
                    CorePagerAdapter adapter = ((CorePagerAdapter) BinderPager.super.getAdapter());
                    // Matches by equals(); a file that was replaced by its pages is found through
                    // its first page, and when nothing matches the pager stays where the adapter
                    // reload left it.
                    int index = adapter.getPagePosition(currentPage);
                    if (index == -1 && currentPage instanceof BinderFile) {
                        BinderPage page = ((BinderFile) currentPage).getFirstPage();
                        if (page != null) {
                            index = adapter.getPagePosition(page);
                        }
                    }

                    if (index != -1) {
                        // Calls ViewPager directly, past the overrides above, so it jumps without
                        // animation and leaves pageChangedByCode untouched.
                        BinderPager.super.setCurrentItem(index, false);
                    }
                }

                // A non-empty list reports the current position; an empty list reports emptiness,
                // except after a delete reload that began with no page shown.
                if (corePagerListener != null) {
                    if (!pageList.isEmpty()) {
                        corePagerListener.notifyPageSelected(BinderPager.super.getCurrentItem());
                    } else if (!currentPageRemoved) {
                        corePagerListener.notifyPagerEmpty();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Only an invalid-request error with exactly the message "item object not found"
                // opens the delete dialog; every error is logged.
                if (corePagerListener != null && errorCode == SdkErrors.SDK_ERROR_INVALID_REQUEST && "item object not found".equals(message)) {
                    corePagerListener.showFileDeleteDialog();
                }
                Log.e(logTag, "reload(), errorCode={}, message={}", errorCode, message);
            }
        };
        // The presenter runs the reload and answers through the callback with the new list or an
        // error.
        mPresenter.reload(callback);
    }

    public void dimBackground(boolean dim) {
        // Needs a primary fragment to exist.
        getPrimaryFragment().dimBackground(dim);
    }

    public void disableAutoReload() {
        if (mPresenter != null) {
            mPresenter.disableAutoReload();
        }
    }

    /**
     * Receives the bus events forwarded by onSubscribeEvent.
     */
    public interface OnPageContainerListener {
        void onSingleTapConfirmed(MotionEvent event);

        void onLongTapConfirmed(MotionEvent event);

        void onPlayVideo(String url, String fileName);

        void onPlayAudio(String url);
    }
}
