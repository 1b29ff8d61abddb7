/*
 * Shows the pages of one binder in a swipeable pager backed by a BinderFileSource (sdkModel). The
 * pager adapter and the thumbnail adapter are kept in the model's order as pages are added,
 * deleted and reordered through the BinderListener callbacks. New pages come from captured or
 * picked media, which arrive in onPostExecute, and from menu actions. Their ids are queued in
 * pageState so that restorePendingPage can jump to them once onLoadFinished reports the new order.
 * Bus events in processEvent drive delete, rename, to-do, overlay and web note actions on the
 * current PageFragment. Annotation toolbar callbacks set the tool on the shared AnnotationManager.
 */
package com.belrazo.binder.pageview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.ErrorDialogs;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.BackStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.annotation.AnnotationEvent;
import com.belrazo.binder.annotation.AnnotationType;
import com.belrazo.binder.annotation.UndoManager;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.board.AuthSessionHolder;
import com.belrazo.binder.board.BasePageHolder;
import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderListener;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.board.TodoItem;
import com.belrazo.binder.board.TodoListener;
import com.belrazo.binder.agent.DesktopShareFragment;
import com.belrazo.binder.agent.DesktopShareManager;
import com.belrazo.binder.cloud.dropbox.DropboxAccountManager;
import com.belrazo.binder.dropbox.ui.DropboxFragment;
import com.belrazo.binder.dropbox.ui.DropboxSessionHolder;
import com.belrazo.binder.event.BoardEvent;
import com.belrazo.binder.fragment.BaseFragment2;
import com.belrazo.binder.fragment.ChatButtonsFragment;
import com.belrazo.binder.fragment.LocalFilesFragment;
import com.belrazo.binder.livemeet.SavePageFragment;
import com.belrazo.binder.media.MediaItems;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.page.AnnotationManager;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.pagecopy.BasePageCopyFragment;
import com.belrazo.binder.service.ServiceManager;
import com.belrazo.binder.util.ActivityResultHelper;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.FilePicker;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.webnote.WebNoteActivity;
import com.belrazo.binder.webnote.WebNoteLauncher;
import com.belrazo.binder.widget.AddPageMenuListener;
import com.belrazo.binder.widget.AnnotationToolbarListener;
import com.belrazo.binder.widget.CountdownTimer;
import com.belrazo.binder.widget.ProgressDialogs;

import it.sephiroth.android.library.widget.e;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Abstract base: subclasses must supply setCommentsHolderVisible and attachAddPageFragment. They
 * can override hooks such as setupViews, createPagesAdapter, getTargetPage, onPageVisible,
 * onPageSelectedHook, onPageCountChanged and onCountdownFinished. Many of the listener callbacks
 * it implements are left empty here.
 */
public abstract class PageViewFragment extends BaseFragment2 implements
        ViewPager.OnPageChangeListener, View.OnClickListener,
        ChatButtonsFragment.ChatButtonsListener, BinderListener,
        WebNoteListener.Callback, PageFragment.PageEventListener, ActivityResultHelper.MessageCallback,
        AddPageMenuListener, AnnotationToolbarListener,
        e.c, Observer {

    private static final String TAG = PageViewFragment.class.getSimpleName();

    /**
     * Static, so one value is shared by every instance. setBackgroundColor overwrites it with any
     * nonzero id, and the last id set by any instance persists for the others.
     */
    protected static int backgroundColorRes = R.color.darker_gray_36;

    /**
     * Optional. doClickShare calls onShareStarted on it only when it is set.
     */
    protected PageViewCallback pageViewCallback;

    /**
     * onPageSelected returns early while this is null, so no selection changes, onPageVisible
     * calls or hooks happen before the host sets it.
     */
    protected PageSelectionListener pageSelectionListener;

    /**
     * Receives comments-hidden, media comment URL and page media notifications. Every use checks
     * it for null first.
     */
    protected WebNoteListener webNoteListener;

    private View addPageBarView;

    protected ChatButtonsFragment addPageFragment;

    private ImageButton addPageCloseButton;

    protected ProgressBar loadingProgress;

    /**
     * Built in onViewCreated by the overridable createPagesAdapter. Most methods treat null as "no
     * view yet" and return without acting.
     */
    protected PageViewPagerAdapter pagesAdapter;

    /**
     * Holds the same pages as pagesAdapter, at the same indices. Every insert and remove done on
     * pagesAdapter in this class is repeated here whenever this is non-null.
     */
    protected PageThumbnailAdapter thumbnailAdapter;

    protected PagesViewPager pagesViewPager;

    protected View commentsHolderView;

    /**
     * Written only by applyAnnotationMode, so it mirrors whether an annotation tool was last
     * turned on or off.
     */
    protected boolean annotationMode;

    /**
     * Created in onCreate with this fragment as its observer. onPageSelectedAt feeds it the
     * current and next page, and clearPageSelection feeds it nulls. onDestroy drops its observers
     * and nulls it, and every later use checks for null.
     */
    protected PageObservable pageObservable;

    /**
     * the page state hold the pending page id and type;
     */
    protected PageSelectionState pageState = new PageSelectionState();

    public void setPageSelectionListener(PageSelectionListener pageSelectionListener) {
        this.pageSelectionListener = pageSelectionListener;
    }

    public void setPageViewCallback(PageViewCallback callback) {
        this.pageViewCallback = callback;
    }

    /**
     * Source of the page list and of every create, rename, delete and share operation. setSdkModel
     * registers this fragment as its listener, which is how the onItem* and onLoadFinished
     * callbacks arrive.
     */
    protected BinderFileSource sdkModel;

    /**
     * A value of -1 means no start position was requested. onViewCreated applies it only while
     * currentPosition is still 0.
     */
    protected int initialPosition = -1;
    /**
     * Used once, on the first onPagesOrderUpdate that finds the adapter empty, to find the
     * starting index with indexOfPage.
     */
    protected Page initialPage;
    /**
     * Index of the page shown in the pager. It is saved under "extra_current_position" and
     * restored in onCreate. It can become -1 when initialPage is not found, and onItemAdded turns
     * that back to 0.
     */
    protected int currentPosition = 0;

    public void setSdkModel(BinderFileSource m) {
        sdkModel = m;
        // Registering here is what routes the model's page and board callbacks into this
        // fragment's BinderListener methods.
        sdkModel.addListener(this);
        Logger.d(TAG, "setSdkModel mSdkModel.id=" + sdkModel.getId());
    }

    public void setInitialPosition(int pos) {
        initialPosition = pos;
    }

    public Page getCurrentPage() {
        // Returns null when either the adapter or the model is missing. Otherwise it returns
        // whatever the adapter holds at currentPosition, which may itself be null.
        if (pagesAdapter == null || sdkModel == null) {
            return null;
        }
        return pagesAdapter.getPage(currentPosition);
    }

    public PageFragment getCurrentFragment() {
        // Casts the adapter's current fragment to PageFragment. Callers in this class null-check
        // the result before using it.
        return (PageFragment) pagesAdapter.getCurrentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "PageViewFragment onCreate");

        // Restores only the position. initialPosition is applied later in onViewCreated, and only
        // if this restored value is 0.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("extra_current_position");
        }

        pageObservable = new PageObservable();
        if (null != pageObservable) {
            // With this fragment as observer, PageObservable changes reach update(), which does
            // nothing here.
            pageObservable.addObserver(this);
        }
        // Registers for bus events, which are handled by processEvent. onDestroy unregisters.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy start");
        super.onDestroy();

        // Teardown order: adapter pages, pager child views, observers, model reference, bus
        // registration, then the shared AnnotationManager.
        if (pagesAdapter != null) {
            pagesAdapter.clearPages();
        }

        if (pagesViewPager != null) {
            pagesViewPager.removeAllViews();
        }
        if (null != pageObservable) {
            pageObservable.deleteObservers();
            pageObservable = null;
        }
        releaseSdkModel();
        EventBusHolder.getBus().unregister(this);
        AnnotationManager.getInstance().release();
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    /**
     * Overridable release step. The base version only clears the reference, so later
     * model-dependent calls return early.
     */
    protected void releaseSdkModel() {
        sdkModel = null;
    }

    public void setInitialPage(Page page) {
        initialPage = page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(TAG, "PageViewFragment onCreateView");
        // rootView is inherited from BaseFragment2.
        rootView = inflater.inflate(R.layout.fragment_page_view, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated ");
        super.onViewCreated(view, savedInstanceState);

        // On first creation a new ChatButtonsFragment is added to add_page_container. After a
        // restore, the fragment manager has already recreated it, so it is looked up by container
        // id instead of adding a second copy.
        if (savedInstanceState == null) {
            addPageFragment = new ChatButtonsFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.add_page_container, addPageFragment);
            ft.commit();
        } else {
            addPageFragment = (ChatButtonsFragment) getFragmentManager().findFragmentById(R.id.add_page_container);
        }
        if (addPageFragment != null) {
            // The buttons listener is not part of the restored fragment's saved state, so it is
            // set again on both paths.
            addPageFragment.setButtonsListener(this);
        }

        // Runs before the remaining view lookups and before the adapters exist. Subclass overrides
        // can use the inflated layout but not pagesAdapter or thumbnailAdapter yet.
        setupViews(view);
        addPageBarView = view.findViewById(R.id.MX_PageDetail_Add_Bar);
        // The add-page bar starts hidden. showAddPageBar and onCommentsOpened make it visible
        // again.
        addPageBarView.setVisibility(View.GONE);

        addPageCloseButton = (ImageButton) view.findViewById(R.id.add_page_close_button);
        addPageCloseButton.setOnClickListener(this);

        loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

        commentsHolderView = view.findViewById(R.id.layout_comments_holder);

        thumbnailAdapter = new PageThumbnailAdapter(AppContext.getContext());
        // If no model is set yet, the thumbnail list stays empty until updatePageAt adds pages to
        // it.
        if (sdkModel != null) {
            thumbnailAdapter.setPages(sdkModel.listEntries());
        }

        pagesViewPager = (PagesViewPager) view.findViewById(R.id.pager);
        // The standard ViewPager treats values below 1 as its default of 1, so neighbouring pages
        // are still kept alive.
        pagesViewPager.setOffscreenPageLimit(0);
        pagesViewPager.setOnPageChangeListener(this);

        // createPagesAdapter reads sdkModel, so the model must be set before this point for the
        // pager to show pages.
        createPagesAdapter();
        pagesViewPager.setAdapter(pagesAdapter);

        // Example: a restored position of 3 wins over an initialPosition of 5. A fresh start (0)
        // with initialPosition 5 opens at 5. A restored position of exactly 0 is also replaced by
        // initialPosition.
        if (currentPosition == 0 && initialPosition != -1) {
            currentPosition = initialPosition;
        }
        pagesViewPager.setCurrentItem(currentPosition, true);

        setBackgroundColor(R.color.darker_gray_36);
        // Notifies the visibility hook for the starting page directly. The page passed may be null
        // when the adapter has no pages yet.
        onPageVisible(pagesAdapter.getPage(currentPosition), currentPosition);
    }

    protected void setupViews(View view) {
    }

    protected void createPagesAdapter() {
        pagesAdapter = new PageViewPagerAdapter(getFragmentManager(), sdkModel);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key that onCreate reads back.
        outState.putInt("extra_current_position", currentPosition);
    }

    /**
     * Called from onToolbarToggled when a tool is turned on. It acts only when the adapter's
     * current fragment is a PageFragment.
     */
    private void pauseCurrentFragment() {
        if (pagesAdapter == null) {
            return;
        }
        Fragment fragment = pagesAdapter.getCurrentFragment();
        if (fragment instanceof PageFragment) {
            ((PageFragment) fragment).showPageContent();
        }
    }

    /**
     * Called from onToolbarToggled when the toolbar is turned off. Like pauseCurrentFragment, it
     * skips non-PageFragment pages.
     */
    private void resumeCurrentFragment() {
        if (pagesAdapter == null) {
            return;
        }
        Fragment fragment = pagesAdapter.getCurrentFragment();
        if (fragment instanceof PageFragment) {
            ((PageFragment) fragment).hidePageContent();
        }
    }

    public void queuePageUuid(final String pageClientUid) {
        // reset clears the earlier pending id and type, so only the most recent queued page is
        // restored. Callers that need a type must set it after this call, or the reset would wipe
        // it.
        pageState.reset();
        pageState.setPendingPageId(pageClientUid);
    }

    public void setBackgroundColor(int colorID) {
        // getView() is dereferenced at once, so this must only be called while the fragment has a
        // view.
        final View pageBackground = getView().findViewById(R.id.fl_page_background);

        // An id of 0 leaves backgroundColorRes unchanged but is still passed to
        // setBackgroundResource, which in Android removes the background.
        if (colorID != 0) {
            backgroundColorRes = colorID;
        }
        if (pageBackground != null) {
            pageBackground.setBackgroundResource(colorID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results stop here. For OK results, this fragment is passed as the
        // helper's MessageCallback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        ActivityResultHelper.handleResult(getActivity(), this, requestCode, resultCode, data);
    }

    @Override
    public void onPostExecute(Message msg) {
        // Handles only what == 2 with a non-null data bundle. arg1 picks the handler and obj is
        // cast to the type that handler expects: a list of images for arg1 == 2, and a single item
        // otherwise.
        switch (msg.what) {
            case 2:
                if (msg.getData() == null) {
                    break;
                }

                if (msg.arg1 == 4) {
                    onPickVideos((MediaItems.VideoItem) msg.obj);
                } else if (msg.arg1 == 5) {
                    onTakeVideo((MediaItems.VideoItem) msg.obj);
                } else if (msg.arg1 == 1) {
                    onTakePhoto((MediaItems.ImageItem) msg.obj);
                } else if (msg.arg1 == 2) {
                    onPickPhotos((List<MediaItems.ImageItem>) msg.obj);
                } else if (msg.arg1 == 1) {
                    onTakePhoto((MediaItems.ImageItem) msg.obj);
                } else if (msg.arg1 == 7) {
                    onPictureInserted((MediaItems.ImageItem) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the inserted image's path as overlay text on the current page fragment. A null item is
     * only logged.
     */
    private void onPictureInserted(MediaItems.ImageItem info) {
        if (info == null) {
            Logger.w(TAG, "onInsertPicture(), info = null");
            return;
        }
        Logger.d(TAG, "onInsertPicture() - succeed");
        PageFragment pf = getCurrentFragment();
        if (pf != null) {
            pf.showOverlayText(info.path);
        }
    }

    protected Page getTargetPage() {
        // The base returns null. Whatever an override returns is passed as the last argument to
        // every page-creation call in this class.
        return null;
    }

    private void onPickVideos(MediaItems.VideoItem info) {
        // The picked-video and taken-video paths differ only in the pending page type they record
        // (2 versus 4).
        if (info == null || sdkModel == null) {
            return;
        }

        Logger.d(TAG, "onPickVideos() - succeed");
        String pageClientUid = PageUtils.createVideoWithNextPage(info, sdkModel, getTargetPage());
        queuePageUuid(pageClientUid);
        // The type is set after queuePageUuid because that call resets pageState, which would
        // clear a type set earlier.
        pageState.setPendingPageType(2);
    }

    private void onTakeVideo(MediaItems.VideoItem info) {
        if (info == null || sdkModel == null) {
            return;
        }
        Logger.d(TAG, "onTakeVideo() succeed");
        String pageClientUid = PageUtils.createVideoWithNextPage(info, sdkModel, getTargetPage());
        queuePageUuid(pageClientUid);
        pageState.setPendingPageType(4);
    }

    private void onTakePhoto(MediaItems.ImageItem info) {
        // The page id for a photo arrives asynchronously through the listener, so the page is
        // queued there rather than right after the create call.
        Log.d(TAG, "onTakePhoto() this=" + this);
        if (info == null || sdkModel == null) {
            return;
        }

        // Releases the orientation lock that onAddMenuItem set before starting the camera.
        DeviceUtils.lockOrientation(false, getActivity());

        PageUtils.CreatedListener listener = new PageUtils.CreatedListener() {
            @Override
            public void onCreated(String pageId) {
                queuePageUuid(pageId);
                pageState.setPendingPageType(3);
            }
        };
        PageUtils.createImageWithListener(info, sdkModel, getTargetPage(), listener);
    }

    private void onPickPhotos(List<MediaItems.ImageItem> images) {
        Log.d(TAG, "onPickPhotos()");
        if (images == null || sdkModel == null) {
            return;
        }

        // Only the first image gets a listener, so only its page becomes the pending selection
        // (type 1). Example with 3 images: image 0 goes through createImageWithListener, then
        // images 1 and 2 go to createImageWithGroup. With 1 image the list is empty after removal,
        // and the group call is skipped.
        if (images.size() >= 1) {
            PageUtils.CreatedListener listener = new PageUtils.CreatedListener() {
                @Override
                public void onCreated(String pageid) {
                    Log.d(TAG, "onImageCreated pageClientUuid=" + pageid);
                    queuePageUuid(pageid);
                    pageState.setPendingPageType(1);
                }
            };
            PageUtils.createImageWithListener(images.get(0), sdkModel, getTargetPage(), listener);
            // This changes the caller's list. Whatever remains after the removal is handed to the
            // group call.
            images.remove(0);
        }

        if (images.size() > 0) {
            PageUtils.createImageWithGroup(images, sdkModel, getTargetPage());
        }
    }

    /**
     * Creates a file page from the VideoItem carried by the event and queues its uuid. It returns
     * that uuid, or null when the event, model, item or file name is missing.
     */
    private String createClipPage(BoardEvent event) {
        if (event == null || sdkModel == null) {
            return null;
        }

        MediaItems.VideoItem info = (MediaItems.VideoItem) event.getObject();
        if (info == null)
            return null;

        // make sure the file name is not empty
        if (TextUtils.isEmpty(info.fileName)) {
            Logger.w(TAG, "The file name cannot be empty");
            return null;
        }

        Logger.d(TAG, "createBelrazoClipPage note length=" + info.noteLength);
        String pageUuid = sdkModel.createFile(info.path, info.width, info.height,
                info.thumbnailPath, info.mimeType, info.fileName, info.noteLength, getTargetPage());
        queuePageUuid(pageUuid);
        return pageUuid;
    }

    /**
     * Bus subscriber registered in onCreate. Types 101, 176 and 193 are the same codes that
     * doClickDelete, doClickRename and doClickAddToDo pass to their dialogs, and these cases read
     * back the bundle or "textInput" those dialogs carry.
     */
    @com.d.a.k
    public void processEvent(BoardEvent event) {
        switch (event.getType()) {
            case 101:
                handleDeletePage(event.getBundle());
                break;
            case 111:
                dismissCommentsPanel();
                break;
            case 112:
                final Bundle b = event.getBundle();
                if (b != null) {
                    // A missing "count" key gives 0.
                    onPageCountChanged(b.getInt("count", 0));
                }
                break;
            case 153:
                createClipPage(event);
                break;
            case 170:
                Page page = (Page) event.getObject();
                if (page != null) {
                    // Queues the page without setting a pending type.
                    queuePageUuid(page.getUuid());
                }
                break;
            case 176:
                // This case expects the event to carry a bundle with the entered title. An empty
                // title is ignored in renamePage.
                renamePage(event.getBundle().getString("textInput"));
                break;
            case 193:
                String text = event.getBundle().getString("textInput");
                if (!TextUtils.isEmpty(text)) {
                    addToDoFromText(text);
                }
                break;
            case 206:
                // Unlike type 153, this also remembers the new uuid, so onItemAdded shares the
                // page as soon as the model reports it.
                pendingPageUuid = createClipPage(event);
                break;
            case 214:
                applyNoteText((String) event.getObject());
                break;
            case 215:
                String pageUid = (String) event.getObject();
                if (pageUid != null) {
                    queuePageUuid(pageUid);
                }
                break;
            case 216:
                // the web note content has been loaded, continue the pending edit
                if (pendingWebNoteEdit) {
                    pendingWebNoteEdit = false;
                    loadWebNoteFile(getCurrentFragment().getPageViewModel());
                }
                break;
            case 217:
                // The event object is unboxed directly, so it must be a non-null Boolean.
                boolean visible = (Boolean) event.getObject();
                setCommentsHolderVisible(visible);
                break;
            case 218:
                onFragmentRefresh();
                break;
            case 220:
                forwardShareEvent((AnnotationEvent) event.annotationEvent);
                break;
            case 221:
                forwardUnshareEvent((AnnotationEvent) event.annotationEvent);
                break;
            case 223:
                onFragmentCommit();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the text from event 214 to the current page fragment's hideOverlayText.
     */
    private void applyNoteText(String text) {
        PageFragment f = getCurrentFragment();
        if (f != null) {
            f.hideOverlayText(text);
        }
    }

    /**
     * Set only by event 206 and cleared only by clearPendingPageUuid. While it matches an added
     * page's uuid, onItemAdded shares that page.
     */
    private String pendingPageUuid;

    /**
     * Unshare and share events are forwarded to the current page as hideOverlay and showOverlay.
     * They are dropped when there is no current fragment.
     */
    private void forwardUnshareEvent(AnnotationEvent event) {
        PageFragment f = getCurrentFragment();
        if (f != null) {
            f.hideOverlay(event);
        }
    }

    public void forwardShareEvent(AnnotationEvent event) {
        PageFragment f = getCurrentFragment();
        if (f != null) {
            f.showOverlay(event);
        }
    }

    private void onFragmentCommit() {
        PageFragment f = getCurrentFragment();
        if (f != null) {
            f.refreshPageView();
        }
    }

    /**
     * Subclasses decide how the comments area is shown or hidden in response to event 217.
     */
    protected abstract void setCommentsHolderVisible(boolean show);

    private void onFragmentRefresh() {
        PageFragment f = getCurrentFragment();
        if (f != null) {
            f.stopPageView();
        }
    }

    protected void dismissCommentsPanel() {
        // The base behaviour is hiding the comments holder. Subclasses can add more.
        hideCommentsHolder();
    }

    /**
     * Hook fed either with the current page's item count by updateCurrentPageMenu or with the
     * "count" from event 112. The base does nothing.
     */
    protected void onPageCountChanged(int count) {

    }

    /**
     * The base never consumes back. restorePendingPage calls this with true for whiteboard pages,
     * so an override decides what that means.
     */
    public boolean onBackHandled(boolean onBackPressed) {
        return false;
    }

    private void addToDoFromText(String text) {
        Page p = getCurrentPage();
        if (sdkModel == null || p == null) {
            return;
        }

        TodoItem todo = sdkModel.getFolder(text);
        if (todo != null) {
            BaseTodoManager m = sdkModel.openFolder(todo, (TodoListener) null);
            if (m != null) {
                m.addItems(Arrays.asList(p));
                UiUtils.showToast(getActivity(), R.string.New_To_Do_added);
            }
        }
    }

    private void renamePage(final String input) {
        final Page page = getCurrentPage();
        // An empty or null input is ignored. The page passed is the current page at the moment of
        // the call.
        if (!TextUtils.isEmpty(input) && sdkModel != null) {
            sdkModel.renameEntry(page, input);
        }
    }

    private void handleDeletePage(Bundle b) {
        if (b == null || sdkModel == null) {
            Logger.w(TAG, "onDeletePage no parameters!");
            return;
        }
        // The index is read from the key that doClickDelete writes. Example with 4 pages: index 3
        // is deleted, while 4 or -1 only logs a warning. The adapters are updated later by
        // onItemDeleted, not here.
        int pagePosition = b.getInt("@pageview_page_delete_index@");
        List<Page> pages = sdkModel.listEntries();
        if (pages != null && pages.size() > pagePosition && pagePosition >= 0) {
            Page page = pages.get(pagePosition);
            int ret = sdkModel.deleteEntry(page);
            if (ret == 10000 && !pages.contains(pagePosition)) {
            }
        } else {
            Logger.w(TAG, "onDeletePage page is already deleted!");
        }
    }

    protected boolean isPagesEmpty() {
        // Also true when the adapter does not exist yet, so callers treat "no view" like "no
        // pages".
        return pagesAdapter == null || pagesAdapter.getCount() == 0;
    }

    private void showCommentsHolder() {
        // Does nothing before the adapter exists. It is reached from onDoneClick.
        if (commentsHolderView == null || pagesAdapter == null) {
            return;
        }
        commentsHolderView.setVisibility(View.VISIBLE);
    }

    protected void hideCommentsHolder() {
        if (commentsHolderView != null) {
            commentsHolderView.setVisibility(View.GONE);
            // Also hides the soft keyboard that the comments area may have opened, then tells
            // webNoteListener that comments were hidden.
            DeviceUtils.hideKeyboard(getActivity(), commentsHolderView);
            if (webNoteListener != null) {
                webNoteListener.onCommentsHidden();
            }
        }
    }

    @Override
    public void a(e<?> parent, View view, int position, long id) {
        if (pagesViewPager != null) {
            pagesViewPager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Logger.d(TAG, "onPageSelected position=" + position);

        // Without a selection listener, everything below is skipped, including updating
        // currentPosition.
        if (pageSelectionListener == null || pagesViewPager == null || pagesAdapter == null) {
            return;
        }
        if (ServiceManager.getInstance().isRunning()) {
            // The running service is told that a page was selected. The second argument passed is
            // null.
            ServiceManager.getInstance().sendPageSelected(AppContext.getContext(), null);
        }

        // This must run before the listener call so currentPosition is already updated. It may
        // also clamp the value, so the listener receives currentPosition rather than the raw
        // position.
        onPageSelectedAt(position);
        Page p = pagesAdapter.getPage(position);
        if (p == null) {
            return;
        }
        pageSelectionListener.onPageSelectionChanged(
                p, currentPosition, false, !pagesViewPager.isLocked());
        onPageVisible(p, position);
        onPageSelectedHook(p);
    }

    protected void onPageSelectedHook(Page p) {

    }

    /**
     * A negative position, or no adapter, clears the observable's pages. An empty adapter returns
     * without touching currentPosition. A position past the end is clamped to the last page: with
     * 5 pages, position 7 becomes 4.
     */
    protected void onPageSelectedAt(int position) {
        Logger.d(TAG, "onPageSelected(), position = " + position);
        if (pagesAdapter == null || position < 0) {
            updateCurrentPageMenu(position);
            clearPageSelection();
            return;
        }
        if (pagesAdapter == null || pagesAdapter.getCount() == 0) {
            return;
        }
        if (position >= pagesAdapter.getCount()) {
            position = pagesAdapter.getCount() - 1;
            if (position < 0) {
                position = 0;
            }
        }

        currentPosition = position;
        Page page = pagesAdapter.getPage(currentPosition);
        // The next page is passed to the observable together with the current one, so observers
        // see both.
        Page nextPage = pagesAdapter.getNextPage(currentPosition);
        if (null != pageObservable) {
            pageObservable.setCurrentPages(page, nextPage);
        }
        updateCurrentPageMenu(currentPosition);
    }

    protected void clearPageSelection() {
        if (null != pageObservable) {
            pageObservable.setCurrentPages(null, null);
        }
    }

    protected void updateCurrentPageMenu(int position) {
        // Reports the page's item count, or 0 when the position is negative or has no page. With
        // no adapter it reports nothing.
        int cnt = 0;
        if (pagesAdapter == null) {
            return;
        }
        if (position >= 0) {
            Page p = pagesAdapter.getPage(position);
            if (p != null) {
                cnt = p.getItemCount();
            }
        }
        onPageCountChanged(cnt);
    }

    @Override
    public void onItemsReset() {

    }

    @Override
    public void onItemAdded(Page item) {
        Logger.d(TAG, "boardPageCreated");
        if (pagesAdapter == null || sdkModel == null) {
            return;
        }

        // The model's order decides where the page goes. A page the model does not list is
        // ignored.
        int newPosition = sdkModel.listEntries().indexOf(item);
        if (newPosition == -1) {
            return;
        }
        updatePageAt(newPosition, item);

        pagesAdapter.notifyDataSetChanged();

        if (thumbnailAdapter != null) {
            thumbnailAdapter.notifyDataSetChanged();
        }

        // Only a page whose uuid matches the one remembered from event 206 is shared
        // automatically.
        if (isPendingPage(item)) {
            sharePage(item);
        }

        // Recovers from the -1 left by onPagesOrderUpdate when initialPage was not found.
        if (currentPosition == -1) {
            currentPosition = 0;
        }
        Logger.d(TAG, "boardPageCreated1");
    }

    public boolean isPendingPage(Page page) {
        if (page == null) {
            return false;
        }

        // TextUtils.equals treats two nulls as equal, so a page with a null uuid matches while
        // nothing is pending.
        return TextUtils.equals(pendingPageUuid, page.getUuid());
    }

    public void clearPendingPageUuid() {
        this.pendingPageUuid = null;
    }

    protected void checkPendingPageSelection(Page page, int index) {
        // Records the page and its index only when its uuid equals the queued id.
        // restorePendingPage later uses both to move the pager.
        if (pageState.getPendingPageId() == null) {
            return;
        }
        if (pageState.getPendingPageId().equals(page.getUuid())) {
            pageState.setPendingPage(page);
            pageState.setPendingPageIndex(index);
        }
    }

    @Override
    public void onItemChanged(Page item) {
        Logger.d(TAG, "boardPageUpdated page=" + item.getName());
        // Thumbnails refresh on any page change. The visibility hook runs only for the current
        // page, compared by uuid, and only when a selection listener is set.
        if (thumbnailAdapter != null) {
            thumbnailAdapter.notifyDataSetChanged();
        }

        Page currentPage = getCurrentPage();
        if (item != null && currentPage != null && TextUtils.equals(item.getUuid(), currentPage.getUuid())) {
            if (pageSelectionListener != null) {
                onPageVisible(item, currentPosition);
            }
        }
    }

    @Override
    public void onItemDeleted(Page item) {
        Logger.d(TAG, "boardPageDeleted");
        if (pagesAdapter == null || item == null) {
            return;
        }
        // The page is removed at the same index from both adapters so they stay aligned.
        int position = pagesAdapter.indexOfPage(item);
        if (position != -1) {
            pagesAdapter.removePage(position);
            pagesAdapter.notifyDataSetChanged();
            if (thumbnailAdapter != null) {
                thumbnailAdapter.removePage(position);
            }
        }

        // Re-running selection clamps currentPosition when it now points past the end. Example: 3
        // pages at position 2, one deleted, count becomes 2 and the position becomes 1. This is
        // skipped if no selection listener is set.
        onPageSelected(currentPosition);

        if (pageSelectionListener != null && pagesAdapter != null
                && pagesAdapter.getCount() == 0) {
            pageSelectionListener.onPagesEmpty();
        }
    }

    @Override
    public void onLoadFinished() {
        Logger.d(TAG, "boardPageOrderUpdated");
        // Positions are synced first, so the pending index recorded by updatePageAt is valid
        // before restorePendingPage uses it.
        onPagesOrderUpdate();
        restorePendingPage();
    }

    protected void onPagesOrderUpdate() {
        boolean changed = false;
        Logger.d(TAG, "pagesOrderUpdate");
        if (pagesAdapter == null || sdkModel == null) {
            return;
        }

        List<Page> pages = sdkModel.listEntries();
        if (pages == null) {
            return;
        }
        // First load: all pages are set at once, and the start index comes from initialPage. If
        // indexOfPage does not find it, currentPosition becomes -1 and onPageSelectedAt clears the
        // selection.
        if (pagesAdapter.getCount() == 0) {
            pagesAdapter.setPages(pages);
            if (initialPage != null) {
                currentPosition = pagesAdapter.indexOfPage(initialPage);
            }
            pagesViewPager.setCurrentItem(currentPosition);

            onPageSelectedAt(currentPosition);
            return;
        }
        Logger.d(TAG, "pagesOrderUpdate1");
        // Moves each page to its model index in turn. Example: adapter [A,B,C], model [B,A,C]. At
        // i=0, B is removed from index 1 and inserted at 0, giving [B,A,C]. A and C are then
        // already in place, and changed is true.
        for (int i = 0; i < pages.size(); i++) {
            if (updatePageAt(i, pages.get(i))) {
                changed = true;
            }
        }
        Logger.d(TAG, "pagesOrderUpdate2");
        if (changed) {
            // The adapters have already been reordered at this point. Only the data-set-changed
            // notifications wait until the fragment is resumed.
            if (!isResumed()) {
                return;
            }
            pagesAdapter.notifyDataSetChanged();
            if (thumbnailAdapter != null) {
                thumbnailAdapter.notifyDataSetChanged();
            }
        }

        Logger.d(TAG, "pagesOrderUpdate3");
    }

    private boolean updatePageAt(int newPosition, Page item) {
        // Checked before the position test, so a pending page is recorded even when it is already
        // at the right index.
        if (pageState.matchesPage(item)) {
            checkPendingPageSelection(item, newPosition);
        }

        // Returns true only when the page was moved or newly placed. A page not yet in the adapter
        // has index -1 and skips the removal.
        int currPosition = pagesAdapter.indexOfPage(item);
        if (currPosition == newPosition) {
            return false;
        }

        if (currPosition != -1) {
            pagesAdapter.removePage(currPosition);
            if (thumbnailAdapter != null) {
                thumbnailAdapter.removePage(currPosition);
            }
        }
        // An index at or beyond the count appends; anything smaller inserts. The thumbnail adapter
        // takes the arguments in the order (item, index).
        if (newPosition >= pagesAdapter.getCount()) {
            pagesAdapter.addPage(item);
            if (thumbnailAdapter != null) {
                thumbnailAdapter.addPage(item);
            }
        } else {
            pagesAdapter.insertPage(newPosition, item);
            if (thumbnailAdapter != null) {
                thumbnailAdapter.insertPage(item, newPosition);
            }
        }

        return true;
    }

    protected void restorePendingPage() {
        // Needs a matched pending page whose index lies within the adapter. Otherwise the pending
        // state is kept for a later load.
        if (pageState.getPendingPage() == null
                || pageState.getPendingPageIndex() <= -1
                || pageState.getPendingPageIndex() >= pagesAdapter.getCount()) {
            return;
        }
        onPageSelectedAt(pageState.getPendingPageIndex());

        if (pagesViewPager != null) {
            pagesViewPager.setCurrentItem(pageState.getPendingPageIndex(), false);
            if (pageSelectionListener != null) {
                // Whiteboard pages are reported with isWorkspace true and then trigger
                // onBackHandled(true). Other page types are reported with false.
                boolean isWBorVP = pageState.getPendingPage().getType() == PageTypes.PageType.PAGE_TYPE_WHITEBOARD;
                pageSelectionListener.onPageSelectionChanged(pageState.getPendingPage(), currentPosition,
                        isWBorVP, !pagesViewPager.isLocked());
                if (isWBorVP) {
                    onBackHandled(true);
                }
            }
        }

        // Cleared after use, so the pending page is jumped to at most once.
        pageState.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onMemberAdded(BoardMember item) {

    }

    @Override
    public void onMemberChanged(BoardMember item) {

    }

    @Override
    public void onMemberDeleted(BoardMember item) {

    }

    @Override
    public void onSyncFinished() {
        Logger.d(TAG, "onBoardRequestSuccess ");
    }

    @Override
    public void onError(int errcode, String errmsg) {
        Logger.d(TAG, "code=" + errcode + " message=" + errmsg);
        // handleSdkError shows a message only for code 403.
        handleSdkError(errcode);
    }

    @Override
    public void onCancelled() {
        // Cancel and failure both close any progress dialog, such as the one sharePage opens.
        ProgressDialogs.dismiss();
    }

    @Override
    public void onFailed(int i, String s) {
        ProgressDialogs.dismiss();
    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onTimeout(int i, String s) {

    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onDenied(int i, String s) {

    }

    @Override
    public void onItemsListed(List<Page> list, String s) {

    }

    @Override
    public void onFailedWithReason(int i, String s, String s1) {

    }

    @Override
    public void onResult(String link, String token) {
        // The link is handled only when both the model and a selection listener are present. An
        // empty link just dismisses the dialog.
        if (sdkModel == null || pageSelectionListener == null) {
            return;
        }
        Logger.d(TAG, "onBoardRequestPublicViewUrlSuccess()");
        ProgressDialogs.dismiss();

        if (!TextUtils.isEmpty(link)) {
            UiUtils.shareLink(AppContext.getContext(), "", link);
        }
    }

    @Override
    public void onUnauthorized(int code, String msg) {
        Logger.d(TAG, "onBoardRequestPublicViewUrlFailed()");
        Logger.d(TAG, "code=" + code + " message=" + msg);
        ProgressDialogs.dismiss();
        // Shares the error handling of onError after closing the progress dialog.
        handleSdkError(code);
    }

    @Override
    public void onProgress(long l, long l1, Object o) {

    }

    @Override
    public void onSuccess(Object o) {

    }

    @Override
    public void onCompleted(Object o) {

    }

    @Override
    public void onUploadProgress(long l, long l1, Object o) {

    }

    @Override
    public void onRetry(Object o) {

    }

    @Override
    public void onReject(Object o) {

    }

    @Override
    public void onFileAdded(Comment item) {

    }

    @Override
    public void onFileChanged(Comment item) {

    }

    @Override
    public void onFileDeleted(Comment item) {

    }

    @Override
    public void onPageAdded(FeedItem item) {

    }

    @Override
    public void onPageChanged(FeedItem item) {

    }

    @Override
    public void onPageDeleted(FeedItem item) {

    }

    @Override
    public void onPageScaled(FeedItem item, double v) {

    }

    @Override
    public void onPageSelected2(FeedItem item) {

    }

    @Override
    public void onPageLoaded(FeedItem item) {

    }

    @Override
    public void onFileFailed(String s, String s1, Comment item) {

    }

    @Override
    public void onFileFailedWithCode(int i, String s, Comment item) {

    }

    @Override
    public void onPageFailed(String s, String s1, FeedItem item) {

    }

    @Override
    public void onPageProgress(FeedItem feedItem, long l, long l1) {

    }

    @Override
    public void onPageFailedWithCode(int i, String s, FeedItem item) {

    }

    @Override
    public void onPageUpdateFailed(String s, String s1, FeedItem item) {

    }

    @Override
    public void onPageUpdateFailedWithCode(int i, String s, FeedItem item) {

    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onWarning(int i, String s) {

    }

    @Override
    public void onMemberRevoked(BoardMember item) {

    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onItemProgress(Page item, long l, long l1) {

    }

    @Override
    public void onItemUploadProgress(Page item, long l, long l1) {

    }

    @Override
    public void onToggled(boolean isSync) {
        Logger.d(TAG, "onBoardLoadSuccess");
        // The sync flag is ignored; the loading bar is hidden in either case.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoadStopped() {

    }

    @Override
    public void onPageSizeChanged(FeedItem item, int i, int i1) {

    }

    public void showUploadLimitReached() {
        // Nothing is shown while detached, because there is no activity to show the message in.
        if (getActivity() == null) {
            return;
        }

        String msg = getString(R.string.Upload_limitation);
        UiUtils.showMessage(getActivity(), msg);
    }

    protected void handleSdkError(int code) {
        if (sdkModel == null) {
            return;
        }

        // Only this code produces a message, formatted with the model's path. Other codes are
        // ignored.
        if (code == 403) {
            String msg = getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, sdkModel.getPath());
            UiUtils.showMessage(getActivity(), msg);
        }
    }

    @Override
    public void onMediaCommentUrlReady(Comment item, String url, String name) {
        // Media comment URL results are passed on to webNoteListener with the arguments reordered.
        // They are dropped when no listener is set.
        if (webNoteListener != null) {
            webNoteListener.onMediaCommentUrlReady(url, name, item);
        }
    }

    @Override
    public void onMediaCommentUrlFailed(Comment item, String path, int errorCode) {
        if (webNoteListener != null) {
            webNoteListener.onMediaCommentUrlFailed(errorCode, path, item);
        }
    }

    @Override
    public void onRequestSucceeded() {

    }

    @Override
    public void onRequestFailed(int i, String s) {

    }

    @Override
    public void onRequestResult(String s) {

    }

    @Override
    public void onPageRequestFailed(int i, String s, Page page) {

    }

    @Override
    public void onPageRequestSucceeded(String s, Page page) {

    }

    @Override
    public void onOperationSucceeded() {

    }

    @Override
    public void onOperationFailed(int i, String s) {

    }

    @Override
    public void onOperationResult(String s) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onFileLoaded(Comment item) {

    }

    @Override
    public void onTodoAdded(TodoItem item) {

    }

    @Override
    public void onTodoChanged(TodoItem item) {

    }

    @Override
    public void onTodoDeleted(TodoItem item) {

    }

    @Override
    public void onAttachmentFailed(String s, String s1, Attachment item) {

    }

    @Override
    public void onAttachmentFailedWithCode(int i, String s, Attachment item) {

    }

    @Override
    public void onAttachmentProgress(Attachment item, long l, long l1) {

    }

    @Override
    public void onAttachmentAdded(Attachment item) {

    }

    @Override
    public void onAttachmentDeleted(Attachment item) {

    }

    @Override
    public void onUpdateSucceeded() {

    }

    @Override
    public void onUpdateFailed(int i, String s) {

    }

    @Override
    public void onDeleteSucceeded() {

    }

    @Override
    public void onDeleteFailed(int i, String s) {

    }

    @Override
    public void onLinkCreated(String s) {

    }

    @Override
    public void onLinkFailed(int i, String s) {

    }

    @Override
    public void onDownloadSucceeded(Object o) {

    }

    @Override
    public void onDownloadFailed(Object o) {

    }

    @Override
    public void onDownloadProgress(long bytesReceived, long totalBytesExpectedToReceive, Object data) {

    }

    @Override
    public void onExportSucceeded(String s) {

    }

    @Override
    public void onExportFailed(int i, String s) {

    }

    public void sharePage(Page page) {
        // The permission check comes first and may stop the share on its own.
        if (!ErrorDialogs.isAllowed(getActivity())) {
            return;
        }

        if (page == null || sdkModel == null || isPagesEmpty() || sdkModel.listEntries() == null) {
            Logger.w(TAG, "sharePage invalid Page mPosition=" + currentPosition +
                    " mSdkMode=" + sdkModel);
            return;
        }
        List<Page> pages = new ArrayList<>();
        pages.add(page);
        // The page is wrapped in a one-item list for addEntries. The returned code picks the
        // outcome: 10103 or 10002 show the failure dialog, and any other code shows a loading
        // dialog that the result callbacks dismiss.
        int errcode = sdkModel.addEntries(pages);
        if (!shouldShowError(getActivity(), errcode)) {
            super.showMessageDialog(R.string.Request_Failed,
                    getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
        } else {
            ProgressDialogs.show(getActivity(), getString(R.string.Loading));
        }
    }

    @Override
    public void onMediaReady() {

    }

    @Override
    public void onPageMediaAdded(BasePageHolder holder, Comment page) {
        if (webNoteListener != null) {
            // Added and changed media both notify webNoteListener and refresh the reported item
            // count. Removal only notifies.
            webNoteListener.onPageMediaUpdated(holder);
        }
        updateCurrentPageMenu(currentPosition);
    }

    @Override
    public void onPageMediaRemoved(BasePageHolder holder, Comment item) {
        if (webNoteListener != null) {
            webNoteListener.onPageMediaRemoved(holder);
        }
    }

    @Override
    public void onPageMediaChanged(BasePageHolder holder, Comment item) {
        if (webNoteListener != null) {
            webNoteListener.onPageMediaUpdated(holder);
        }
        updateCurrentPageMenu(currentPosition);
    }

    // set when an edit was requested before the web note content was loaded
    private boolean pendingWebNoteEdit = false;

    public void startWebNoteEdit(BasePageHolder holder) {
        String fileName = holder.getFileName();
        // && binds tighter than ||, so this reads: null name, or a name ending in neither ".eml"
        // nor ".html". Such pages open now if the web note is loaded. Otherwise the edit waits for
        // event 216.
        if (fileName == null || !fileName.endsWith(".eml") && !fileName.endsWith(".html")) {
            if (PageUtils.isWebNoteLoaded(holder)) {
                loadWebNoteFile(holder);
            } else {
                pendingWebNoteEdit = true;
            }
        }
    }

    private boolean shouldShowError(Activity activity, int error) {
        // Returns false for 10103 and 10002 and true for every other code. sharePage shows its
        // failure dialog on false.
        if (error == 10103) {
            return false;
        }
        if (error == 10002) {
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Closing the bar also dismisses comments and tells the selection listener that selection
        // closed.
        if (vId == R.id.add_page_close_button) {
            if (addPageBarView != null) {
                addPageBarView.setVisibility(View.GONE);
            }

            dismissCommentsPanel();
            if (pageSelectionListener != null) {
                pageSelectionListener.onCloseSelection();
            }
        }
    }

    /**
     * Returns true when the bar was visible and was closed by simulating a click on its close
     * button. It returns false otherwise, so callers can fall back to other back handling.
     */
    public boolean closeAddPageBar() {
        if (addPageBarView != null && addPageBarView.getVisibility() == View.VISIBLE
                && addPageCloseButton != null) {
            addPageCloseButton.performClick();
            return true;
        }

        return false;
    }

    @Override
    public void onAddMenuItem(int id, View rootView) {
        // The bar is hidden whichever menu item was chosen.
        if (addPageBarView != null) {
            addPageBarView.setVisibility(View.GONE);
        }

        if (R.string.Binder_Page == id) {
            openSelectBinder();
        } else if (R.string.Take_Photo == id) {
            // Orientation is locked before the camera opens. onTakePhoto releases the lock when a
            // photo comes back.
            DeviceUtils.lockOrientation(true, getActivity());
            CameraUtils.takePhoto3(this, 3);
        } else if (R.string.Take_Video == id) {
            DeviceUtils.lockOrientation(true, getActivity());
            CameraUtils.recordVideo(getActivity(), this, 6);
        } else if (R.string.Choose_Photo == id) {
            FilePicker.pickPhotos(getActivity(), this, 7);
        } else if (R.string.Choose_Video == id) {
            FilePicker.pickVideos(this, 5);
        } else if (R.string.New_Page == id) {
            insertNewPage();
        } else if (R.string.Note == id) {
            WebNoteLauncher.launch(sdkModel);
        } else if (R.string.Desktop == id) {
            // The desktop option needs both a model and a current board, and does nothing without
            // them.
            if (sdkModel == null) {
                return;
            }
            BoardItem currentBoard = sdkModel.getCurrentBoard();
            if (currentBoard == null) {
                return;
            }
            DesktopShareManager.setBoard(currentBoard);
            UiUtils.startStackFragment(getActivity(), BackStackActivity.class,
                    DesktopShareFragment.class.getName(), null);

        } else if (R.string.Dropbox == id) {
            Bundle args = new Bundle();
            // Dropbox gets the app data folder and the request source, and the shared session
            // client is set before its fragment starts.
            args.putString("com.belrazo.binder.app_data_folder", AppContext.getDataFolder());
            args.putString("REQUEST_FROM", getRequestSource());
            DropboxSessionHolder.getInstance().setClient(DropboxAccountManager.getInstance());
            UiUtils.startStackFragment(getActivity(), BackStackActivity.class,
                    DropboxFragment.class.getName(), args);
        } else if (R.string.Local == id) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", getRequestSource());
            UiUtils.startStackFragment(getActivity(), MXStackActivity.class,
                    LocalFilesFragment.class.getName(), args);
        }
    }

    protected String getRequestSource() {
        // Overridable value passed as "REQUEST_FROM" to the Dropbox and local file screens.
        return "PAGE_VIEW";
    }

    protected void insertNewPage() {
        if (sdkModel == null) {
            return;
        }
        // Queues the new whiteboard's uuid without setting a pending page type.
        queuePageUuid(PageUtils.createWhiteboard2(sdkModel, getTargetPage()));
    }

    @Override
    public void onCloseClick(View v) {
        getActivity().finish();
    }

    @Override
    public void onDoneClick(View v) {
        showCommentsHolder();
    }

    @Override
    public void onShareClick(View v) {
        Page page = getCurrentPage();
        if (page != null) {
            sharePage(page);
        }
    }

    @Override
    public void doClickShare(View v) {
        if (sdkModel == null) {
            return;
        }

        // Sharing needs both the model and permission for its role and path, and stops silently
        // otherwise.
        if (!ErrorDialogs.isAllowed(getActivity(),
                sdkModel.getSortOrder(),
                sdkModel.getPath())) {
            return;
        }
        if (pageViewCallback != null) {
            pageViewCallback.onShareStarted();
        }
        DeviceUtils.lockOrientation(true, getActivity());
        // Runs a 4000 ms countdown that ticks every 1000 ms, with orientation locked. When it
        // finishes, the onCountdownFinished hook runs.
        new CountdownTimer(getActivity(), 4000L, 1000L) {
            @Override
            public void onFinish() {
                PageViewFragment.this.onCountdownFinished();
                super.onFinish();
            }
        }.start();
    }

    protected void onCountdownFinished() {
    }

    @Override
    public void onAnnotationToolSelected(int id) {
        // Maps the toolbar button id to an AnnotationType. An unknown id leaves the tool
        // unchanged, but annotation mode is still turned on below.
        if (id == R.id.annotation_highlight) {
            AnnotationManager.getInstance().setTool(AnnotationType.Highlight);
        } else if (id == R.id.annotation_bubble) {
            AnnotationManager.getInstance().setTool(AnnotationType.AudioBubble);
        } else if (id == R.id.annotation_signature) {
            AnnotationManager.getInstance().setTool(AnnotationType.Signature);
        } else if (id == R.id.annotation_picture) {
            AnnotationManager.getInstance().setTool(AnnotationType.Image);
        } else if (id == R.id.annotation_arrow) {
            AnnotationManager.getInstance().setTool(AnnotationType.ArrowLine);
        } else if (id == R.id.annotation_line) {
            AnnotationManager.getInstance().setTool(AnnotationType.Line);
        } else if (id == R.id.annotation_oval) {
            AnnotationManager.getInstance().setTool(AnnotationType.Ellipse);
        } else if (id == R.id.annotation_rectangle) {
            AnnotationManager.getInstance().setTool(AnnotationType.Rect);
        } else if (id == R.id.annotation_selecttool) {
            AnnotationManager.getInstance().setTool(AnnotationType.Select);
        } else if (id == R.id.annotation_eraser) {
            AnnotationManager.getInstance().setTool(AnnotationType.Eraser);
        } else if (id == R.id.annotation_text) {
            AnnotationManager.getInstance().setTool(AnnotationType.Text);
        } else if (id == R.id.annotation_draw) {
            AnnotationManager.getInstance().setTool(AnnotationType.Points);
        } else if (id == R.id.page_detail_laser_point) {
            AnnotationManager.getInstance().setTool(AnnotationType.LaserPointer);
        }
        applyAnnotationMode(true);
    }

    @Override
    public void onAnnotationClosed() {
        AnnotationManager.getInstance().setTool(AnnotationType.None);
        applyAnnotationMode(false);
        // When opened with "caller_annotation_sdk", closing annotation also posts BoardEvent 208
        // and finishes the activity.
        if (T()) {
            EventBusHolder.getBus().post(new BoardEvent(208));
            getActivity().finish();
        }
    }

    /**
     * Reads the "caller_annotation_sdk" argument, and returns false when the fragment has no
     * arguments.
     */
    protected boolean T() {
        Bundle args = super.getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean("caller_annotation_sdk");
    }

    /**
     * Reads the "caller_note_sdk" argument, and returns false when the fragment has no arguments.
     */
    protected boolean U() {
        Bundle args = super.getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean("caller_note_sdk");
    }

    @Override
    public void doClickComments(View v) {
        if (pagesAdapter == null) {
            return;
        }
        PageFragment pageFragment = (PageFragment) pagesAdapter.getCurrentFragment();
        if (pageFragment != null) {
            pageFragment.resetPageView();
        }
    }

    @Override
    public void onWebNoteEditClicked() {
        // Starts web note editing only when the current page is a web page.
        PageFragment pageFragment = (PageFragment) pagesAdapter.getCurrentFragment();
        if (pageFragment != null && pageFragment.getBoardPage() != null &&
                pageFragment.getBoardPage().getType() == PageTypes.PageType.PAGE_TYPE_WEB) {
            onWebNoteEditRequested((View) null);
        }
    }

    @Override
    public boolean isWebPageShown() {
        PageFragment pageFragment = (PageFragment) pagesAdapter.getCurrentFragment();
        return pageFragment != null && pageFragment.getBoardPage() != null &&
                pageFragment.getBoardPage().getType() == PageTypes.PageType.PAGE_TYPE_WEB;
    }

    @Override
    public void onToolbarToggled(View v, boolean on) {
        // Turning on selects the tool from the toggled view's id before pausing the page. Turning
        // off closes annotation before resuming.
        if (on) {
            onAnnotationToolSelected(v.getId());
            pauseCurrentFragment();
        } else {
            onAnnotationClosed();
            resumeCurrentFragment();
        }
    }

    @Override
    public void onAnnotationColorChanged(int color, int theme) {
        AnnotationManager.getInstance().setColor(color);
    }

    @Override
    public void doClickAddToDo(View v) {
        // Code 193 brings the entered text back to processEvent, which creates the to-do.
        super.showInputDialog(AppContext.getString(R.string.Add_a_To_Do_item),
                null, 193, R.string.Done, null);
    }

    @Override
    public void doClickClear(View v) {
        if (pagesAdapter == null) {
            return;
        }
        PageFragment pagefragment = (PageFragment) pagesAdapter.getCurrentFragment();
        if (pagefragment != null) {
            pagefragment.rotatePage();
        }
    }

    @Override
    public void doClickDelete(View v) {
        // The current index is stored under the key handleDeletePage reads. Code 101 routes the
        // confirmation to processEvent.
        if (!isPagesEmpty()) {
            Bundle b = new Bundle();
            b.putInt("@pageview_page_delete_index@", currentPosition);
            showConfirmDialog(R.string.Confirm,
                    getString(R.string.Do_you_want_to_delete_the_current_page),
                    R.string.Delete, 101, b);
        } else {
            Logger.w(TAG, "doClickDelete binder doesn't have page!!!");
        }
    }

    @Override
    public void doClickCopy(View v) {
        Bundle arg = new Bundle();
        // The copy screen receives the board id and a list holding the current page's uuid, or an
        // empty list when there is no current page.
        arg.putBoolean("copy", true);
        arg.putString("board", sdkModel.getId());
        ArrayList<String> list = new ArrayList<String>();
        if (getCurrentPage() != null) {
            list.add(getCurrentPage().getUuid());
        }
        arg.putStringArrayList("pages", list);
        UiUtils.startStackFragment(getActivity(), MXStackActivity.class,
                BasePageCopyFragment.class, arg);
    }

    @Override
    public void onCommentsOpened(View v) {
        if (pageSelectionListener != null) {
            // Opening comments disables page selection first. The add-page bar stays hidden while
            // InviteManager has a dismiss listener.
            pageSelectionListener.setSelectionEnabled(false);
        }

        if (InviteManager.getInstance().getDismissListener() != null) {
            return;
        }

        if (addPageBarView != null) {
            addPageBarView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBoardHidden() {
    }

    @Override
    public void onAnnotationWidthChanged(int width) {
        AnnotationManager.getInstance().setWidth(width);
    }

    @Override
    public void doClickRename(View view) {
        if (sdkModel == null) {
            return;
        }
        // Renaming needs edit rights. A TextView's current text is passed as "textInput" to
        // prefill the dialog.
        if (!canEdit()) {
            return;
        }
        Bundle arg = null;
        if (view instanceof TextView) {
            arg = new Bundle();
            arg.putString("textInput", ((TextView) view).getText().toString());
        }

        super.showInputDialog(AppContext.getString(R.string.Title),
                null, 176, R.string.Rename, arg);
    }

    private void openSelectBinder() {
        if (sdkModel == null) {
            return;
        }
        BoardItem currentBoard = sdkModel.getCurrentBoard();
        if (currentBoard == null) {
            return;
        }
        Bundle arg = new Bundle();
        // The select-binder screen receives the source board id and a fixed caller name under
        // "@pageview_activity@".
        arg.putString("sourceBoardId", currentBoard.getBoardId());
        arg.putString("@pageview_activity@", "AbsPageViewActivity");
        UiUtils.startStackFragment(getActivity(), MXStackActivity.class,
                SelectBinderFragment.class.getName(), arg);
    }

    private void applyAnnotationMode(boolean enabled) {
        // Records the mode, switches the shared AnnotationManager, and passes the flag to the
        // current PageFragment's setUserVisible.
        annotationMode = enabled;
        AnnotationManager.getInstance().setEnabled(enabled);
        if (pagesAdapter != null) {
            Fragment f = pagesAdapter.getCurrentFragment();
            if (f instanceof PageFragment) {
                ((PageFragment) f).setUserVisible(enabled);
            }
        }
    }


    /**
     * Hook called with the page now shown, from onViewCreated, onPageSelected and onItemChanged.
     * The base does nothing.
     */
    protected void onPageVisible(Page page, int position) {

    }


    public interface PageSelectionListener {
        /**
         * isWorkspace is true only from restorePendingPage for whiteboard pages. isSwipe is true
         * when the pager is not locked.
         */
        void onPageSelectionChanged(Page page, int position, boolean isWorkspace, boolean isSwipe);

        void setSelectionEnabled(boolean enabled);

        void onCloseSelection();

        void onPagesEmpty();
    }

    public interface PageViewCallback {
        void onPageViewReady();

        void onShareStarted();
    }

    /**
     * Called by showAddPageBar before the buttons are made visible, so the subclass can place the
     * fragment first.
     */
    protected abstract void attachAddPageFragment(ChatButtonsFragment fragment);

    public void showAddPageBar() {
        // While InviteManager has a dismiss listener, the add-page bar is not shown.
        if (InviteManager.getInstance().getDismissListener() != null) {
            return;
        }
        if (null != addPageBarView && addPageBarView.getVisibility() != View.VISIBLE) {
            addPageBarView.setVisibility(View.VISIBLE);
        }
        if (null != addPageFragment) {
            attachAddPageFragment(addPageFragment);
            addPageFragment.setButtonsVisible(true);
        }
    }

    protected void hideAddPageBar() {
        if (null != addPageBarView && addPageBarView.getVisibility() != View.GONE) {
            addPageBarView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBrushClick(View v) {

    }

    @Override
    public void onColorClick(View v) {

    }

    @Override
    public void onUndoClick(View v) {
        // Undo and redo act on the shared UndoManager, not on a specific page.
        UndoManager.getInstance().undo();
    }

    @Override
    public void onRedoClick(View v) {
        UndoManager.getInstance().redo();
    }

    @Override
    public boolean canShowAnnotationTools() {
        // Annotation tools need edit rights and a current page that BoardTitleFormatter allows
        // annotating. With no adapter or fragment, the answer is false.
        if (!canEdit()) {
            return false;
        }

        if (pagesAdapter != null) {
            PageFragment f = (PageFragment) pagesAdapter.getCurrentFragment();
            if (f != null) {
                return BoardTitleFormatter.canAnnotate(f.getBoardPage());
            }

        }
        return false;
    }

    @Override
    public boolean canAddComments() {
        return true;
    }

    @Override
    public boolean canShowEditTools() {
        return canEdit();
    }

    @Override
    public boolean canShowNotes() {
        // Notes and to-dos also depend on the branding flags, on top of edit rights.
        return canEdit() && BrandingConfig.getInstance().isShowAddFile();
    }

    @Override
    public boolean canShowTodos() {
        return canEdit() && BrandingConfig.getInstance().isShowTodo();
    }

    @Override
    public void onNoteClick(View v) {
        UiUtils.startStackFragment(getActivity(), MXStackActivity.class,
                SavePageFragment.class.getName(), null);
    }

    protected boolean canEdit() {
        if (sdkModel == null) {
            return false;
        }
        // The board role comes from getSortOrder. Only BOARD_READ_WRITE and BOARD_OWNER allow
        // editing, and no model means no editing.
        PageTypes.BoardRole role = sdkModel.getSortOrder();
        if (role == PageTypes.BoardRole.BOARD_READ_WRITE || role == PageTypes.BoardRole.BOARD_OWNER) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCommentRenamed(Comment comment, String name) {
        // Null comments, empty names and names equal to the current text are ignored, so no rename
        // call is made.
        if (null == comment || TextUtils.isEmpty(name)) {
            return;
        }
        if (TextUtils.equals(comment.getText(), name)) {
            return;
        }
        PageFragment pageFragment = getCurrentFragment();
        if (null != pageFragment) {
            BasePageHolder holder = pageFragment.getPageViewModel();
            if (null != holder) {
                holder.renameComment(comment, name);
            }
        }
    }

    @Override
    public void onNoteSaved(String text) {
        PageFragment pageFragment = getCurrentFragment();
        if (null != pageFragment) {
            BasePageHolder holder = pageFragment.getPageViewModel();
            if (null != holder) {
                // Adds the saved note to the current page's holder, with null and 0L as the other
                // two arguments.
                holder.addNote(text, null, 0L);
            }
        }
    }

    @Override
    public void onBackToNotes() {
        dismissCommentsPanel();
    }

    @Override
    public void onCommentRemoved(Comment item) {
        PageFragment pageFragment = getCurrentFragment();
        if (pageFragment != null) {
            BasePageHolder holder = pageFragment.getPageViewModel();
            if (holder != null) {
                holder.removeComment(item);
            }
        }
    }

    private void loadWebNoteFile(BasePageHolder holder) {
        // Reads the local web note file as UTF-8, line by line. readLine drops line terminators,
        // so the joined text has no newlines.
        if (holder.isWebNoteFile() && holder.getLocalFile() != null) {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(holder.getLocalFile()), "UTF-8"));
                String line = reader.readLine();
                while (line != null) {
                    builder.append(line);
                    line = reader.readLine();
                }
                reader.close();
                // After a successful read, the holder is marked loaded and the text and holder URL
                // are stored in AuthSessionHolder before the editor starts. An IOException is only
                // logged, and no editor is launched.
                holder.markLoaded();
                AuthSessionHolder.getInstance().setAccessToken(builder.toString());
                AuthSessionHolder.getInstance().setAppKey(holder.getUrl());
                AuthSessionHolder.getInstance().setConnectionListener(holder);
                Bundle b = new Bundle();
                UiUtils.startStackFragment(getActivity(), WebNoteActivity.class, WebNoteLauncher.class.getName(), b);
            } catch (IOException ex) {
                Logger.d(TAG, "onWebPageEditStarted", ex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public void onWebNoteEditRequested(View v) {
        // Entry point for editing the current page as a web note. It does nothing without a
        // current fragment or page holder.
        PageFragment pageFragment = getCurrentFragment();
        if (null != pageFragment) {
            BasePageHolder holder = pageFragment.getPageViewModel();
            if (null != holder) {
                startWebNoteEdit(holder);
            }
        }
    }

    /**
     * called when the 'UNDO' status is changed
     */
    @Override
    public void onUndoEnabledChanged(boolean enabled) {
        // The undo state is stored in the UndoRedoState instance obtained with the application
        // context.
        UndoRedoState.getInstance(AppContext.getContext()).setUndoEnabled(enabled);
    }

    /**
     * called when the 'REDO' status is changed
     */
    @Override
    public void onRedoEnabledChanged(boolean enabled) {
        UndoRedoState.getInstance(AppContext.getContext()).setRedoEnabled(enabled);
    }

}
