/*
 * Hosts one board page in a fragment. onCreate reads the page uuid from the arguments, looks up
 * the Page through the injected BinderFileSource, and creates a BasePageHolder that this fragment
 * then observes. onCreateView builds either a web container or nested vertical and horizontal
 * scroll views holding a type-specific ZoomableFrameLayout. Holder callbacks for element changes,
 * page updates, media comments and download progress are passed to that view, to the
 * PageEventListener, or posted on the event bus. The primary and primaryPending flags decide
 * whether a newly inflated view is activated. setPageManager must be called before onCreate, or
 * neither page nor holder exists.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BasePageHolder;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BoardEventListener;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.PageTypes.PageType;
import com.belrazo.binder.event.BoardEvent;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.overlay.Overlay;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.widget.MXHScrollView;
import com.belrazo.binder.widget.MXScrollView;

/** A fragment of a board page. */
public class PageFragment extends BaseFragment
        implements BoardEventListener,
                PageBaseView.OnPageViewEventListener,
                ZoomableFrameLayout.OnHotSpotListener,
                MXHScrollView.OnHScrollListener,
                MXScrollView.OnVScrollListener {

    private static String logTag = PageFragment.class.getSimpleName();

    /**
     * True from activatePage until deactivatePage; read by inflateView, by the WebPageView
     * constructor and by download progress.
     */
    private boolean primary;
    /**
     * Set true by activatePage when a view already existed and was activated then; inflateView
     * activates a fresh view only when primary is set and this is false.
     */
    private boolean primaryPending;

    /**
     * Key returned by the holder's loadPageKey in onPageUpdated, compared by hasPageChanged.
     */
    protected String lastPageKey;

    /** A page view */
    protected PageBaseView pageView;

    /**
     * The type-specific view, and the same object as pageView when it is a PageBaseView;
     * releaseView does not clear it.
     */
    protected ZoomableFrameLayout contentView;

    private MXScrollView scrollView;
    private MXHScrollView hScrollView;

    /**
     * Source of Page entries and holders; needed before onCreate and dropped in onDestroy.
     */
    protected BinderFileSource pageManager;

    protected BasePageHolder pageViewModel;
    protected PageEventListener listener;
    protected String pageUuid;
    protected Page boardPage;

    /** set a page manager. */
    public void setPageManager(BinderFileSource pageManager) {
        this.pageManager = pageManager;
    }

    /** set a page event listener. */
    public void setPageEventListener(PageEventListener listener) {
        this.listener = listener;
    }

    public Page getBoardPage() {
        return boardPage;
    }

    public BasePageHolder getPageViewModel() {
        return pageViewModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.debug(logTag, "onCreate start this=" + this);

        super.onCreate(savedInstanceState);

        // onCreate expects the bundle built by newInstance, holding the pageUuid key.
        Bundle args = super.getArguments();
        pageUuid = args.getString("pageUuid");
        Logger.debug(logTag, "onCreate() - page uuid: " + pageUuid);
        // Without a page manager, boardPage and pageViewModel stay null, and the methods that
        // check them do nothing.
        if (null != pageManager) {
            // get the page instance by the instance id.
            boardPage = pageManager.findEntryByName(pageUuid);
            pageViewModel = pageManager.createEntry(boardPage, this);
            if (pageViewModel != null) {
                // Registers this fragment for the BoardEventListener callbacks further down.
                pageViewModel.addObserver(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Reached only when a content view was built; releaseView deactivates and empties
        // pageView.
        if (contentView != null) {
            releaseView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        Logger.debug(logTag, "onDestroy() this=" + this);

        super.onDestroy();

        // Called again in case onDestroyView skipped it; once pageView is null, releaseView does
        // nothing.
        releaseView();

        // The holder is released and removed only when both it and the manager exist; clearing the
        // reference stops a repeat.
        if (null != pageViewModel && pageManager != null) {
            pageViewModel.release();
            pageManager.removeEntry(pageViewModel);
            pageViewModel = null;
        }

        pageManager = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateView can yield null when no page was found in onCreate, and the base fragment
        // then supplies the view.
        rootView = inflateView(inflater, container);
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }
        return rootView;
    }

    /**
     * Inflates the view for the type of the page.
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {

        View ret = null;

        // scrollView is still null on a first inflation, so this returns null.
        if (boardPage == null) {
            Logger.error(logTag, "onInflateViewByPageType mBoardPage is null");
            return scrollView;
        }

        // Web and URL pages, judged by the holder's type, get a plain FrameLayout container
        // instead of scroll views, so onHotSpot and the scroll listeners do nothing for them.
        if (isWebPage()) {
            View root = inflater.inflate(R.layout.layout_webpage_container, container, false);
            FrameLayout layout = (FrameLayout) root.findViewById(R.id.fl_container);
            contentView = new WebPageView(root.getContext(), primary);
            if (contentView instanceof PageBaseView) {
                pageView = (PageBaseView) contentView;
                pageView.setPageViewModel(pageViewModel);
                layout.addView(pageView);
                pageView.setOnPageViewEventListener(this);

                // Activates only when this page became primary before any view was activated; if
                // activatePage already activated an earlier view, primaryPending is true and this
                // step is skipped.
                if (!primaryPending && primary) {
                    pageView.activate();
                }
            }

            ret = root;

        } else {
            // The layout nests a horizontal scroll view inside the vertical one, and the content
            // view goes into the horizontal one.
            scrollView = (MXScrollView) inflater.inflate(R.layout.layout_page_container, container, false);
            hScrollView = (MXHScrollView) scrollView.findViewById(R.id.page_hscroll_view);

            // Null for a page type that createPageView does not handle; the scroll views then stay
            // empty but still get their listeners.
            contentView = createPageView(hScrollView.getContext());

            if (contentView != null) {
                // Hot-spot events from the content view come back to onHotSpot.
                contentView.setListener(this);

                if (contentView instanceof PageBaseView) {
                    pageView = (PageBaseView) contentView;
                    pageView.setPageViewModel(pageViewModel);
                    pageView.setOnPageViewEventListener(this);

                    if (!primaryPending && primary) {
                        pageView.activate();
                    }
                }

                hScrollView.addView(contentView);
            }

            hScrollView.setOnHScrollListener(this);
            scrollView.setOnVScrollListener(this);

            ret = scrollView;
        }

        return ret;
    }

    /**
     * Chooses the view from the Page's own type and needs boardPage to be non-null. PDF uses an
     * ImagePageView subclass, video, audio and note share MediaPageView, and any other type yields
     * null.
     */
    protected ZoomableFrameLayout createPageView(Context context) {
        PageType pageType = boardPage.getPageType();

        if (pageType == PageType.PAGE_TYPE_IMAGE) {
            return new ImagePageView(context);
        } else if (pageType == PageType.PAGE_TYPE_PDF) {
            return new PdfPageView(context);
        } else if (pageType == PageType.PAGE_TYPE_WHITEBOARD) {
            return new BitmapPageView(context);
        } else if (pageType == PageType.PAGE_TYPE_VIDEO
                || pageType == PageType.PAGE_TYPE_AUDIO
                || pageType == PageType.PAGE_TYPE_NOTE) {
            return new MediaPageView(context);
        } else if (pageType == PageType.PAGE_TYPE_URL || pageType == PageType.PAGE_TYPE_WEB) {
            return new WebPageView(context, primary);
        }

        return null;
    }

    public void showOverlayText(String message) {
        if (null != pageView) {
            pageView.showOverlayText(message);
        }
    }

    public void hideOverlayText(String message) {
        if (null != pageView) {
            pageView.hideOverlayText(message);
        }
    }

    public void stopPageView() {
        if (null != pageView) {
            pageView.stop();
        }
    }

    /**
     * show a overlay.
     */
    public void showOverlay(Overlay overlay) {

        if (null != pageView) {
            pageView.showOverlay(overlay);
        }
    }

    /**
     * hide a overlay.
     */
    public void hideOverlay(Overlay overlay) {

        if (null != pageView) {
            pageView.hideOverlay(overlay);
        }
    }

    /** refresh PageView. */
    public void refreshPageView() {

        if (null != pageView) {
            pageView.refresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so pageView already exists when load is called.
        notifyPageCreated();
    }

    /** notify the page is created. */
    protected void notifyPageCreated() {

        Logger.debug(logTag, "onPageCreated");

        // A visible page loads its view at once; a hidden page only asks the holder for its page
        // key.
        boolean visible = PageFragment.this.getUserVisibleHint();

        if (visible) {
            if (null != pageView) {
                pageView.load();
            }
        } else {
            preloadPage();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        int w = getView().getWidth();
        Logger.debug(logTag, "onViewStateRestored view width=" + w);
    }

    /** reset PageView */
    public void resetPageView() {

        if (null != pageView) {
            pageView.reset();
        }
    }

    /** rotate page */
    public void rotatePage() {

        // Pages that BoardTitleFormatter reports as not rotatable are left unchanged.
        if (!BoardTitleFormatter.isRotatable(boardPage)) {
            return;
        }

        if (null != pageViewModel) {
            // degree is only logged as the expected new angle (for example, 270 gives 360); rotate
            // itself receives the 90-degree step, not the total.
            long degree = pageViewModel.getRotation() + 90L;
            Logger.debug(logTag, "rotatePage degree=" + degree);
            pageViewModel.rotate(90L);
        }
    }

    /**
     * check whether the page is ready.
     *
     * @return <code>true</code> if page is ready, <code>false</code> otherwise.
     */
    public boolean isPageReady() {
        // Without a view the page counts as not ready.
        if (null != pageView) {
            return pageView.isReady();
        } else {
            return false;
        }
    }

    /**
     * Check whether the page is a webpage.
     */
    public boolean isWebPage() {

        if (pageViewModel == null) {
            return false;
        }

        // Both web and URL types count here, matching createPageView, which treats them alike.
        return pageViewModel.getPageType() == PageType.PAGE_TYPE_WEB
                || pageViewModel.getPageType() == PageType.PAGE_TYPE_URL;
    }

    public void pausePageView() {

        if (null != pageView) {
            pageView.pause();
        }
    }

    /**
     * scroll to x, y.
     */
    public void scrollPageView(int x, int y) {

        if (null != pageView) {
            pageView.scrollPageTo(x, y);
        }
    }

    /** preload page. */
    private void preloadPage() {
        Logger.debug(logTag, "preloadPage this=" + this);
        if (pageViewModel != null) {
            // The returned key is ignored here, unlike in onPageUpdated, which stores it.
            pageViewModel.loadPageKey();
        }
    }

    /**
     * Deactivates, removes child views and clears pageView, so the delegating methods above become
     * no-ops; contentView is kept.
     */
    private void releaseView() {
        if (null != pageView) {
            pageView.deactivate();
            pageView.removeAllViews();
            pageView = null;
        }
    }

    /**
     * With a live view, the view is activated now and primaryPending is set so a later inflateView
     * does not activate again. Without a view, primaryPending is cleared so the next inflateView
     * activates the new view, because primary is true.
     */
    public void activatePage() {
        if (pageView != null) {
            primaryPending = true;
            pageView.activate();
        } else {
            primaryPending = false;
        }

        primary = true;
    }

    /**
     * Only clears primary; primaryPending keeps its value.
     */
    public void deactivatePage() {
        if (pageView != null) {
            pageView.deactivate();
        }

        primary = false;
    }

    /**
     * Hides the page content when the page is no longer visible.
     */
    public void setUserVisible(boolean visible) {

        // Only hiding is handled; becoming visible again needs an explicit showPageContent.
        final boolean hide = !visible;
        if (hide) {
            hidePageContent();
        }
    }

    public void showPageContent() {
        if (pageView != null) {
            pageView.setContentVisible(true);
        }
    }

    public void hidePageContent() {
        if (pageView != null) {
            pageView.setContentVisible(false);
        }
    }

    /**
     * Check if page has been changed or not.
     */
    protected boolean hasPageChanged(Page page) {
        // True when exactly one key is null, or when both are non-null and differ. Two null keys
        // count as unchanged. For example, a null last key and a non-null new key give true.
        String newPageKey = page.getPageKey();
        if ((newPageKey == null) && (lastPageKey != null)) {
            return true;
        }
        if ((lastPageKey == null) && (newPageKey != null)) {
            return true;
        }
        if ((newPageKey != null) && (lastPageKey != null)) {
            if (!newPageKey.equals(lastPageKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onHotSpot(Point point) {
        // Centres the tapped point in the viewport and clamps at the top-left. For a 1000x800 view
        // and point (700, 300), x = 700 - 500 = 200 and y = 300 - 400 = -100, which is clamped to
        // 0.
        if (scrollView != null) {
            int width = scrollView.getWidth();
            int height = scrollView.getHeight();
            int x = point.x - width / 2;
            if (x <= 0) {
                x = 0;
            }
            int y = point.y - height / 2;
            if (y <= 0) {
                y = 0;
            }

            // Both views get the same target; the nested HorizontalScrollView is looked up by id
            // rather than through hScrollView.
            scrollView.scrollTo(x, y);
            ((HorizontalScrollView) scrollView.findViewById(R.id.page_hscroll_view)).scrollTo(x, y);
        }
    }

    /**
     * Notified when board page updated.
     */
    @Override
    public void onPageUpdated() {

        Logger.debug(logTag, "pageUpdated");

        // No holder means no page was created in onCreate.
        if (pageViewModel == null) {
            Logger.debug(logTag, "pageUpdated, page doesn't updated");
            return;
        }

        // Stores the key so that hasPageChanged can compare against it.
        lastPageKey = pageViewModel.loadPageKey();

        if (contentView != null && contentView instanceof PageBaseView) {
            ((PageBaseView) contentView).updatePage();
        }

        // Only PAGE_TYPE_WEB posts this event; URL pages do not.
        if (pageViewModel.getPageType() == PageType.PAGE_TYPE_WEB) {
            BoardEvent e = new BoardEvent(216);
            EventBusHolder.getBus().post(e);
        }
    }

    @Override
    public void onPageIndexChanged(int pageIndex) {}

    @Override
    public void onPageAdded(PageElement element) {

        // Element changes that arrive before the view is built are dropped, and no
        // PAGE_ELEMENTS_CHANGED event is posted.
        if (contentView == null) {
            return;
        }

        if (contentView instanceof PageBaseView) {
            ((PageBaseView) contentView).addElement(element);
        }
        // Posted even when the content view is not a PageBaseView.
        EventBusHolder.getBus().post(BoardEvent.PAGE_ELEMENTS_CHANGED);
    }

    @Override
    public void onPageRemoved(PageElement element) {

        if (contentView == null) {
            return;
        }

        if (contentView instanceof PageBaseView) {
            ((PageBaseView) contentView).removeElement(element);
        }
        EventBusHolder.getBus().post(BoardEvent.PAGE_ELEMENTS_CHANGED);
    }

    @Override
    public void onPageChanged(PageElement element) {

        if (contentView == null) {
            return;
        }

        if (contentView instanceof PageBaseView) {
            ((PageBaseView) contentView).updateElement(element);
        }
        EventBusHolder.getBus().post(BoardEvent.PAGE_ELEMENTS_CHANGED);
    }

    @Override
    public void onMediaCommentAdded(Comment comment) {
        // Media comment events are passed on with this page's holder, and dropped when no listener
        // is set.
        if (listener != null) {
            listener.onPageMediaAdded(pageViewModel, comment);
        }
    }

    @Override
    public void onMediaCommentRemoved(Comment comment) {
        if (listener != null) {
            listener.onPageMediaRemoved(pageViewModel, comment);
        }
    }

    @Override
    public void onMediaCommentUpdated(Comment comment) {
        if (listener != null) {
            listener.onPageMediaChanged(pageViewModel, comment);
        }
    }

    @Override
    public void onMediaCommentsLoaded() {}

    @Override
    public void onMediaCommentPublicViewUrlReady(String url, String sessionKey, Comment comment) {
        Logger.debug(logTag, "onMediaCommentPublicViewUrlRequestSuccess url=" + url);
        if (listener != null) {
            listener.onMediaCommentUrlReady(comment, url, sessionKey);
        }
    }

    @Override
    public void onMediaCommentPublicViewUrlFailed(int errorCode, String errorMessage, Comment comment) {
        Logger.debug(logTag, "onMediaCommentPublicViewUrlRequestFailed message=" + errorMessage);
        if (listener != null) {
            listener.onMediaCommentUrlFailed(comment, errorMessage, errorCode);
        }
    }

    @Override
    public void onResourceError(int errorCode, String errorMsg) {}

    @Override
    public void onResourceUploadProgress(Page page, long progressBytes, long totalBytes) {
        Logger.debug(logTag, "onResourceUploadProgress bytes=" + progressBytes + " totalBytes=" + totalBytes);
    }

    /**
     * Called when the download resource file is in progress.
     *
     * @param uniqueId The id of the downloaded resource.
     * @param progressBytes The downloaded bytes
     * @param totalBytes The total bytes
     */
    @Override
    public void onResourceDownloadProgress(Object uniqueId, long progressBytes, long totalBytes) {
        Logger.debug(logTag, "onResourceDownloadProgress progressBytes=" + progressBytes + " totalBytes=" + totalBytes);
        // Progress is shown only on the primary page. The view receives the total first and the
        // progress second, each cast to int.
        if (pageView != null) {
            Logger.debug(logTag, "onResourceDownloadProgress mPageView=" + pageView + " isPrimary=" + primary);
            if (primary) {
                pageView.updateProgress((int) totalBytes, (int) progressBytes);
            }
        }
    }

    @Override
    public void onPageHidden() {}

    @Override
    public void onPageLoaded() {}

    @Override
    public void onResourceFailed(int errorCode, String message) {}

    /**
     * onCreate reads the uuid back, and getPageIndex reads the index; a page manager must still be
     * set on the returned fragment before it is created.
     */
    public static PageFragment newInstance(String pageUuid, int pageIndex) {
        Logger.debug(logTag, "newInstance pageUuid=" + pageUuid);
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString("pageUuid", pageUuid);
        args.putInt("page_index", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public int getPageIndex() {
        Bundle args = getArguments();
        // Returns -1 when there are no arguments or no index was stored.
        return args == null ? -1 : args.getInt("page_index", -1);
    }

    @Override
    public void onViewAttached() {}

    /**
     * Receives the media comment events that this fragment passes on from the holder.
     */
    public interface PageEventListener {

        /**
         * A callback when adding a media comment to a page.
         */
        void onPageMediaAdded(BasePageHolder svc, Comment mediaComment);

        /**
         * A callback when removing a media comment from a page.
         */
        void onPageMediaRemoved(BasePageHolder svc, Comment mediaComment);

        /**
         * A callback when updating a media comment in a page.
         */
        void onPageMediaChanged(BasePageHolder svc, Comment mediaComment);

        /**
         * A callback when the media comment url is ready.
         */
        void onMediaCommentUrlReady(Comment comment, String url, String sessionKey);

        /**
         * A callback when getting media comment url fails.
         */
        void onMediaCommentUrlFailed(Comment comment, String errorMessage, int errorCode);
    }

    @Override
    public boolean canScrollHorizontal(MXHScrollView scrollView) {

        // While the shared ScrollLock is locked, horizontal scrolling of the page is refused.
        ScrollLock scrollLock = ScrollLock.getInstance();
        if (scrollLock.isLocked()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean canScrollVertical(MXScrollView scrollView) {

        // Same lock check as canScrollHorizontal, applied to vertical scrolling.
        ScrollLock scrollLock = ScrollLock.getInstance();
        if (scrollLock.isLocked()) {
            return false;
        }

        return true;
    }

    @Override
    public void onScrollPositionChanged(int l, int t) {}

    public boolean handlePageTouch(int x, int y) {

        // With no view, the touch is reported as handled.
        if (pageView != null) {
            return pageView.handleTouch(x, y);
        }

        return true;
    }
}
