/*
 * Base fragment for a paged viewer: it turns the board model's pages into a list, shows that list
 * in a ViewPager with a thumbnail strip, and sends toolbar, menu, annotation and comment actions
 * to the current PageFragment or to the board model. Data moves from sdkModel through loadPages
 * into the shared pages list, which both adapters receive, so pager positions and list indexes
 * match. Board callbacks reload that list and reselect a page, and event-bus messages and activity
 * results feed the same paths. Actions that create or copy a file record its key in
 * selectedPageId, so the later boardPageCreated callback can jump to the new page. Subclasses
 * supply the current, default and initial pages, the folder to load and the adapters; setSdkModel
 * must run before any model-backed action, and onDestroy undoes the listener and event-bus
 * registrations.
 */
package com.belrazo.binder.pageview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.activity.RootStackActivity;
import com.belrazo.binder.annot.ShapeType;
import com.belrazo.binder.annot.StyleChangeTracker;
import com.belrazo.binder.annot.UndoManager;
import com.belrazo.binder.ae.dropbox.DropboxFragment;
import com.belrazo.binder.ae.dropbox.DropboxSessionManager;
import com.belrazo.binder.ae.storage.CloudFileFragment;
import com.belrazo.binder.ae.storage.CloudStorageManager;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardInfo;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListener;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.EditorModel;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser.FileBrowserState;
import com.belrazo.binder.browser2.ImportFragment;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.browser.BoardActionManager;
import com.belrazo.binder.ui.transfer.DesktopFileListFragment;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.media.MediaProcessTask.MediaInfo;
import com.belrazo.binder.media.MediaProcessTask.PhotoInfo;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.page.DrawSettings;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.service.AudioPlayerController;
import com.belrazo.binder.share2.PageShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.webclip.ClipFragment;
import com.belrazo.binder.webnote.WEditorFragment;
import com.belrazo.binder.widget.CountdownHud;
import com.belrazo.binder.widget.ItemViewCallback;
import com.belrazo.binder.widget.PageDetailCallback;
import com.belrazo.binder.widget.ProgressHud;

import it.sephiroth.android.library.widget.AdapterView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.londatiga.android.ActionItem;

/**
 * Implements the board listener, the pager's page-change listener and several panel callbacks in
 * one class, so most callbacks are empty and only the ones with bodies take part in the viewer's
 * flow.
 */
public abstract class PageViewFragment extends QueuedFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, CommentsFragment.CommentActions, BoardListener, PageFragment.PageEventListener,
        PageSourceHelper.PageSourceCallback, ItemViewCallback, PageDetailCallback, AdapterView.OnItemClickListener {
    /**
     * Host-side callbacks: onPageDisplayed comes from onPageSelected and setSelectedPage,
     * onAnnotationToggled(false) comes from setSelectedPage for whiteboard pages, onPageFocused
     * comes from boardPageCreated, and onNoPages comes from boardPageDeleted when the reloaded
     * list is empty.
     */
    public interface PageCallback {
        void onPageDisplayed(PageItem page, boolean whiteboard, boolean byuser);

        void onPagesReset();

        void onAnnotationToggled(boolean displayed);

        void onPageFocused(PageItem page);

        void onNoPages();
    }

    /**
     * Toolbar callbacks; onCountdownStarted is called by onCountdownClicked after the permission
     * check and before the countdown HUD is built.
     */
    public interface ToolbarListener {
        void onToolbarShown();

        /**
         * Called before the countdown HUD is displayed.
         */
        void onCountdownStarted();

    }

    private static final String TAG = PageViewFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance in the process: setBackgroundColorRes overwrites
     * it with any non-zero resource, and later viewers read the last value set.
     */
    protected static int bgColorRes = R.color.darker_gray_36;

    protected PageCallback pageCallback;

    protected ToolbarListener toolbarListener;

    /**
     * Board model behind the viewer. setSdkModel registers this fragment as its listener and
     * clearSdkModel removes it, and most actions return early while it is null.
     */
    protected BoardBase sdkModel;

    protected ProgressBar loadingBar;

    /**
     * Mirrors setAnnotating: it becomes true when a tool is chosen through removeItemAt or
     * setViewEnabled(true), and false after onListRefresh.
     */
    protected boolean annotating;

    /**
     * Set by openDocument when the page store has no text content yet. Event 216 consumes it by
     * opening the primary fragment's page model as a web note and then clearing it.
     */
    private boolean pendingEdit = false;

    /**
     * List built by loadPages and handed to both adapters, so an index here is also a pager
     * position. It is null until the first load, which hasPages, getPageAt and indexOfPage all
     * allow for.
     */
    protected List<PageItem> pages;

    protected PagesViewPager pager;
    protected PageThumbnailAdapter thumbnailAdapter;
    protected PagesPagerAdapter pagerAdapter;
    protected CommentsFragment commentController;
    protected View commentsLayout;
    /**
     * Static handler used only to post the page-name toast 300 ms after a page is selected.
     */
    private static Handler uiHandler = new Handler();

    protected int selectedIndex = -1;

    protected PageItem initialPage;

    /**
     * One Toast is reused, and its text is replaced, so quick page flips update a single message
     * instead of queueing several.
     */
    private Toast toast;
    /**
     * Key of a file or page the user just created, copied or opened. isSelectedPage compares it
     * with the group key for files and with the local path for other pages, and setSelectedPage
     * resets it to null.
     */
    private String selectedPageId;
    /**
     * File created by event 206. While it is set, upload progress for that page shows an empty HUD
     * and the end of the upload shares it; clearPendingClip and onDestroy reset it.
     */
    private PageGroupItem pendingClip;

    /**
     * Group keys the viewer is waiting for. The first created file whose key is listed is
     * selected, and then the whole list is cleared and the HUD dismissed.
     */
    private List<String> pendingFileNames = new ArrayList<String>();

    /**
     * File handed to the copy flow. onBoardFileCopyRequestSuccess replays it through
     * boardPageCreated and then clears it; the failure callback only clears it.
     */
    private PageGroupItem copiedFile;

    /**
     * True after the desktop upload screen (request 103) returns OK, and kept across recreation
     * through the saved state. The next created page that resolves to a page in this list is
     * selected, and that resets it.
     */
    private boolean uploadingFromDesktops;

    public void setPageCallback(PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    public void setToolbarListener(ToolbarListener toolbarListener) {
        this.toolbarListener = toolbarListener;
    }

    /**
     * The model must be non-null because it is used at once. This fragment is added as its
     * listener, so board callbacks start right away.
     */
    public void setSdkModel(BoardBase sdkModel) {
        this.sdkModel = sdkModel;
        this.sdkModel.addBoardListener(this);
        Logger.debug(TAG, "setSdkModel mSdkModel.id=" + this.sdkModel.getBoardId());
    }

    public boolean isAnnotating() {
        return annotating;
    }

    /**
     * Target of most menu and toolbar actions; many callers treat a null result as "nothing to act
     * on".
     */
    protected abstract PageItem getCurrentPage();
    /**
     * @param page: page to be displayed
     */
    protected abstract void showPage(PageItem page);

    /**
     * Second choice in selectInitialPage when getCurrentPage returns null.
     */
    protected abstract PageItem getDefaultPage();

    /**
     * Casts whatever the adapter reports as its current fragment, so pagerAdapter must be set, and
     * the result is null when the adapter has no current fragment.
     */
    public PageFragment getPrimaryFragment() {
        return (PageFragment) pagerAdapter.getCurrentFragment();
    }

    /**
     * Restores the desktop-upload flag saved by onSaveInstanceState and subscribes to the event
     * bus; onDestroy unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "PageViewFragment onCreate");
        if (savedInstanceState != null) {
            this.uploadingFromDesktops = savedInstanceState.getBoolean("uploading_from_desktops", false);
        }
        EventBus.getInstance().register(this);
    }

    /**
     * Tears down in this order: drops pending copy and clip state, empties the pager, detaches
     * from the model, leaves the event bus, and resets the shared DrawSettings so tool, colour and
     * width choices do not carry over to the next viewer.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy start");
        super.onDestroy();
        copiedFile = null;
        clearPendingClip();
        if (pager != null) {
            pager.removeAllViews();
        }
        clearSdkModel();
        EventBus.getInstance().unregister(this);
        DrawSettings.getInstance().resetDefaults();
    }

    /**
     * The listener is removed before the field is nulled, so the model stops calling back into a
     * destroyed fragment; a null model is allowed.
     */
    protected void clearSdkModel() {
        if (sdkModel != null) {
            sdkModel.removeBoardListener(this);
        }
        sdkModel = null;
    }

    public void setInitialPage(PageItem pageItem) {
        this.initialPage = pageItem;
    }

    /**
     * Picks the first available page from the current page, the default page and then position 0.
     * The index is found with isSamePage, so an equal but distinct instance still matches.
     * onPageSelected is called directly because ViewPager does not fire it when the position does
     * not change. For example, with an empty list the page is null, the index -1 becomes 0, and
     * onPageSelected(0) runs with a null page.
     */
    protected void selectInitialPage() {
        PageItem pageItem = getCurrentPage();
        if (pageItem == null) {
            pageItem = getDefaultPage();
        }
        if (pageItem == null && hasPages()) {
            pageItem = getPageAt(0);
        }
        int index = findPageIndex(pageItem);
        // Falls back to position 0 when the chosen page is not in the list, or is null.
        if (index == -1)
            index = 0;
        if (pager != null)
            pager.setCurrentItem(index, true);
        onPageSelected(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "PageViewFragment onCreateView");
        rootView = inflater.inflate(R.layout.older_fragment_page_view, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        Logger.debug(TAG, "onViewCreated ");
        super.onViewCreated(root, savedInstanceState);
        initViews(root);

        loadingBar = (ProgressBar) root.findViewById(R.id.pb_binder_loading);
        commentsLayout = root.findViewById(R.id.layout_comments_holder);
        pager = (PagesViewPager) root.findViewById(R.id.pager);
        // ViewPager raises any limit below 1 to 1, so this keeps one page on each side of the
        // current one.
        pager.setOffscreenPageLimit(0);

        pager.setOnPageChangeListener(this);
        // Hands over whatever pagerAdapter holds at this point, so subclasses must create it,
        // through initAdapter, before the view is created if the pager is to show pages.
        pager.setAdapter(pagerAdapter);
        // Resets the shared static colour to the default each time a view is built.
        setBackgroundColorRes(R.color.darker_gray_36);

        // Reopens the comments panel if it was open when the state was saved under
        // "comments_view_opened".
        if (savedInstanceState != null && savedInstanceState.getBoolean("comments_view_opened", false)) {
            this.showCommentsLayout();
        }
    }

    protected void initViews(View view) {

    }

    protected abstract void initAdapter();

    /**
     * The keys written here are the ones read back in onCreate and onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("comments_view_opened", isCommentsVisible());
        outState.putBoolean("uploading_from_desktops", uploadingFromDesktops);
    }

    /**
     * Only shows the editing indicator; it does nothing when the current fragment is not a
     * PageFragment.
     */
    private void startPrimaryEditing() {
        if (pagerAdapter == null)
            return;
        Fragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment instanceof PageFragment) {
            PageFragment pf = (PageFragment) fragment;
            pf.showIndicator();
        }
    }

    /**
     * Stops editing on the current page fragment, if there is one; it is called from
     * setViewEnabled(false) after onListRefresh.
     */
    private void stopPrimaryEditing() {
        if (pagerAdapter == null)
            return;
        Fragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment instanceof PageFragment) {
            PageFragment pf = (PageFragment) fragment;
            pf.stopEditing();
        }
    }

    /**
     * Files and pages are keyed differently: a PageGroupItem matches through its group key and any
     * other page through its local path. With selectedPageId "k", a file whose group key is "k"
     * matches, but a plain page whose local path is "k" also matches.
     */
    private boolean isSelectedPage(PageItem page) {
        if (page == null) {
            return false;
        }
        if (page instanceof PageGroupItem) {
            return TextUtils.equals(selectedPageId, ((PageGroupItem) page).getPageGroupKey());
        } else {
            return TextUtils.equals(selectedPageId, page.getLocalPath());
        }
    }

    /**
     * Set selected page id.
     * 
     * @param selectedPageId
     */
    private void setSelectedPageId(String selectedPageId) {
        this.selectedPageId = selectedPageId;
    }

    /**
     * 
     * @param bgColor: background view with the color.
     */
    public void setBackgroundColorRes(int bgColor) {
        // getView() must be non-null, so this is only valid once the view exists.
        View view = getView().findViewById(R.id.fl_page_background);

        // A value of 0 leaves the shared static as it is, but it is still passed to
        // setBackgroundResource below, which removes the background.
        if (bgColor != 0)
            bgColorRes = bgColor;

        if (view != null)
            view.setBackgroundResource(bgColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For a cancelled or failed result only request 103 does anything, by clearing the
        // desktop-upload flag; PageSourceHelper sees no non-OK results.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 103) {
                this.uploadingFromDesktops = false;
            }
            return;
        }
        // Every OK result goes to PageSourceHelper first, whatever the request code; the specific
        // codes are then handled below.
        PageSourceHelper.onActivityResult(getActivity(), this, requestCode, resultCode, data);
        // 101 is the invite screen started from event 234 or 235; the returned option list goes to
        // the share helper.
        if (requestCode == 101 && data != null) {
            ArrayList<String> options = data.getStringArrayListExtra("intent");
            PageShareHelper.getInstance().shareWithOptions(options);
        } else if (requestCode == 102) { // launch notepad
            Uri uri = data.getData();
            if (uri == null)
                return;
            File f = new File(uri.getPath());
            String action = data.getAction();
            if ("com.belrazo.action.CREATE_WEB_NOTE".equals(action)) {
                if (sdkModel != null) {
                    // Creates the file from the returned path with zero width and height in the
                    // EditorModel's target, then marks its key so that boardPageCreated selects it
                    // when it arrives.
                    PageGroupItem item = sdkModel.createFileWithSize(f.getAbsolutePath(), f.getName(), 0, 0, null,
                            EditorModel.getInstance().getTarget());
                    if (item != null) {
                        setSelectedPageId(item.getPageGroupKey());
                    }
                    // The EditorModel is reset after a create or an update so the next editor
                    // launch starts from a clean target.
                    EditorModel.getInstance().reset();
                }
            } else if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                EditorModel.getInstance().reset();
            }
        } else if (requestCode == 103) {
            this.uploadingFromDesktops = true;
        }
    }

    @Override
    public void onPostExecute(Message message) {
        switch (message.what) {
            case 2: {
                if (message.getData() == null) {
                    return;
                }
                if (message.arg1 == 4) {
                    onPickVideos((MediaInfo) message.obj);
                } else if (message.arg1 == 5) {
                    onTakeVideo((MediaInfo) message.obj);

                } else if (message.arg1 == 1) {
                    onTakePhoto((PhotoInfo) message.obj);

                } else if (message.arg1 == 2) {
                    onPickPhotos((List<PhotoInfo>) message.obj);
                } else if (message.arg1 == 1) {
                    onTakePhoto((PhotoInfo) message.obj);
                } else if (message.arg1 == 7) {
                    onInsertPicture2((PhotoInfo) message.obj);
                }
                break;
            }
        }
    }

    /**
     * Shows the scaled image path on the current page fragment as status text; nothing is created
     * in the board here.
     */
    private void onInsertPicture2(PhotoInfo photoInfo) {
        if (photoInfo == null) {
            Logger.error(TAG, "onInsertPicture(), info = null");
            return;
        }
        Logger.debug(TAG, "onInsertPicture() - succeed");
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.setStatusText(photoInfo.scaledPath);
        }
    }

    /**
     * Creates a video file from the picked media and records its key, so the page is selected once
     * boardPageCreated reports it.
     */
    private void onPickVideos(MediaInfo info) {
        if (info == null || sdkModel == null) {
            return;
        }
        Logger.debug(TAG, "onPickVideos() - succeed");
        PageGroupItem item = PageUtils.createVideo2(info, sdkModel, null);
        if (item != null) {
            setSelectedPageId(item.getPageGroupKey());
        }
    }

    /**
     * Handled in the same way as picked videos; only the log text differs.
     */
    private void onTakeVideo(MediaInfo info) {
        if (info == null || sdkModel == null) {
            return;
        }
        Logger.debug(TAG, "onTakeVideo() succeed");
        PageGroupItem item = PageUtils.createVideo2(info, sdkModel, null);
        if (item != null) {
            setSelectedPageId(item.getPageGroupKey());
        }
    }

    /**
     * After the null checks, this releases the orientation lock that takePhoto set, then creates
     * an image file and records its key for later selection.
     */
    private void onTakePhoto(PhotoInfo info) {
        Log.d(TAG, "onTakePhoto() this=" + this);
        if (info == null || sdkModel == null) {
            return;
        }
        AndroidUtils.lockOrientation(false, getActivity());
        PageGroupItem item = PageUtils.createImage2(info, sdkModel, null);
        if (item != null) {
            setSelectedPageId(item.getPageGroupKey());
        }
    }

    /**
     * All picked photos go into one image group file, and that one file's key is recorded for
     * selection.
     */
    private void onPickPhotos(List<PhotoInfo> infos) {
        Log.d(TAG, "onPickPhotos()");
        if (infos == null || sdkModel == null) {
            return;
        }
        PageGroupItem item = PageUtils.createImageGroup(infos, sdkModel, null);
        if (item != null) {
            setSelectedPageId(item.getPageGroupKey());
        }
    }

    /**
     * The MediaInfo travels in the event's replyTo. Its note must be non-empty, because the code
     * treats it as the file name. The result is returned so event 206 can keep it as the pending
     * clip, while event 153 ignores it.
     */
    private PageGroupItem createClipFile(com.belrazo.binder.event.Message event) {
        if (event == null || sdkModel == null) {
            return null;
        }
        MediaInfo info = (MediaInfo) event.getReplyTo();
        if (info == null) {
            return null;
        }
        if (TextUtils.isEmpty(info.note)) {
            Logger.error(TAG, "The file name cannot be empty");
            return null;
        }
        Logger.debug(TAG, "createExamplecoClipFile(), note length=" + info.duration);
        // Passes the media path, width, height, background and thumbnail paths, the note and the
        // duration to the model, which returns the new file or null.
        PageGroupItem item = sdkModel.createFileFromStream(info.filePath, info.width, info.height,
                info.backgroundPath, info.thumbnailPath, info.note, info.duration, null);
        if (item != null) {
            setSelectedPageId(item.getPageGroupKey());
        }
        return item;
    }

    /**
     * Process an event, i.e, for not implementing every of method when registering for the event.
     * 
     * @param event the event
     */
    @com.squareup.otto.Subscribe
    public void processEvent(com.belrazo.binder.event.Message event) {
        // Subscribed through Otto after the register call in onCreate; each case is picked by the
        // message's what value.
        int msgType = event.getWhat();
        switch (msgType) {
            case 111: {
                closeComments();
            }
                break;
            case 112: {
                Bundle data = event.getBundle();
                if (data != null) {
                    // The bundle's "count" value is passed on as the page index hook's argument,
                    // with 0 when it is missing.
                    int currentIndex = data.getInt("count", 0);
                    onPageIndexChanged(currentIndex);
                }
                break;
            }
            case 121:
            case 238: {
                // The HUD is shown only when the event's object is this fragment's own model,
                // compared by identity, so copies started elsewhere are ignored. The copy success
                // and failure callbacks dismiss it.
                if (!this.isDetached() && event.getObj() == sdkModel) {
                    ProgressHud.show(this.getActivity(), ApplicationDelegate.getString(R.string.Copying));
                }
                break;
            }
            case 153: {
                createClipFile(event);
                break;
            }
            // Reads "textInput" from the bundle and passes non-empty text to addTodo; the same
            // value, 193, is the id used by onAddTodoClicked's input dialog.
            case 193: {
                Bundle data = event.getBundle();
                String text = data.getString("textInput");
                if (!TextUtils.isEmpty(text)) {
                    addTodo(text);
                }
                break;
            }
            case 206: {
                // Unlike 153, the created file is kept as pendingClip so that upload progress and
                // upload completion can react to it.
                pendingClip = createClipFile(event);
                break;
            }
            case 214: {
                String text = (String) event.getReplyTo();
                handleTextEvent(text);
                break;
            }
            case 215:
            case 224: {
                // The file in replyTo becomes the selected key; a null file leaves the current key
                // in place.
                PageGroupItem file = (PageGroupItem) event.getReplyTo();
                if (file != null) {
                    setSelectedPageId(file.getPageGroupKey());
                }
            }
                break;
            case 216: {
                // Acts only after openDocument deferred an edit. The primary fragment must exist,
                // because it is used without a check.
                if (pendingEdit) {
                    pendingEdit = false;
                    PageFragment fragment = getPrimaryFragment();
                    openWebNoteFile(fragment.getPageModel());
                }
                break;
            }
            case 217: {
                // replyTo must be a Boolean; it is unboxed and passed to the subclass hook.
                boolean editing = ((Boolean) event.getReplyTo()).booleanValue();
                onEditingChanged(editing);
                break;
            }
            case 218: {
                onSelectionSaved();
                break;
            }
            case 220: {
                // The tracker travels in the event's arg1 field and goes to onAnnotationAdded,
                // which calls insertTemplate on the primary fragment; event 221 routes the same
                // kind of object to applyInsertRequest.
                StyleChangeTracker tracker = (StyleChangeTracker) event.arg1;
                onAnnotationAdded(tracker);
                break;
            }
            case 221: {
                StyleChangeTracker tracker = (StyleChangeTracker) event.arg1;
                onAnnotationRemoved(tracker);
                break;
            }
            case 223: {
                onSelectionCleared();
                break;
            }
            case 234:
            case 235: {
                // Opens the invite screen in type 9 with the public link from replyTo. The message
                // type itself is stored too, so 234 and 235 reach the screen as different
                // requests.
                Bundle data = new Bundle();
                data.putInt("invite_type", 9);
                data.putString("public_link", (String) event.getReplyTo());
                data.putInt("email_public_link_type", msgType);
                // Started for result 101, so an OK result with options reaches
                // PageShareHelper.shareWithOptions in onActivityResult.
                AppUtils.startStackActivityForResult(this.getActivity(), this, 101, MXInviteActivity.class, null, data);
                break;
            }
        }
    }

    private void handleTextEvent(String text) {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.setNoteText(text);
        }
    }

    private void onAnnotationRemoved(StyleChangeTracker tracker) {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.applyInsertRequest(tracker);
        }
    }

    public void onAnnotationAdded(StyleChangeTracker tracker) {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.insertTemplate(tracker);
        }
    }

    private void onSelectionCleared() {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.onPageResumed();
        }
    }

    private void onSelectionSaved() {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.onPagePaused();
        }
    }

    /**
     * Called when the notes is on editing or not
     * 
     * @param editing
     */
    protected abstract void onEditingChanged(boolean editing);

    /**
     * Hook method for sub class to close an opened comment view.
     */
    protected void closeComments() {
        this.hideCommentsLayout();
    }

    /**
     * Override this in a sub class to implement the behavior of the notify to the index of the current page.
     * 
     * @param currentIndex: current page index indicating the page index count in the file.
     */
    protected void onPageIndexChanged(int currentIndex) {

    }

    /**
     * Hook method. SubClass of PageViewFragment should override this method.
     * 
     * @param closeComment
     */
    public boolean onBackHandled(boolean closeComment) {
        return false;
    }

    /**
     * Treats the text as a lookup key for an existing board item, opens its detail session and
     * attaches the current page. Nothing happens if the lookup or the session returns null.
     */
    private void addTodo(String content) {
        PageItem currentPage = getCurrentPage();
        if (sdkModel != null && currentPage != null) {
            BoardItem board = sdkModel.getTodoById(content);
            if (board != null) {
                SessionController controller = sdkModel.openTodoDetail(board, null);
                if (controller != null) {
                    controller.addPages(Arrays.asList(currentPage));
                    AppUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
                }
            }
        }
    }

    /**
     * Delete current page
     */
    private void deleteCurrentPage() {
        // Without a model the delete is only logged.
        if (sdkModel == null) {
            Logger.error(TAG, "deleteCurrentPage(), failed");
            return;
        }
        PageItem page = getCurrentPage();
        // Only status 10000 removes the pager item; any other status leaves the pager as it is and
        // shows the retry alert.
        if (sdkModel.deletePages(Arrays.asList(page)) == 10000) {
            if (pager != null) {
                pager.removeCurrentItem();
            }
        } else {
            String msg = ApplicationDelegate.getString(R.string.Failed_to_delete_the_current_page_Please_try_again);
            super.showAlert3(msg);
        }
    }

    /**
     * Needs both the panel and the pager adapter; either one missing makes the call a no-op.
     */
    private void showCommentsLayout() {
        if (commentsLayout == null || pagerAdapter == null) {
            return;
        }

        this.commentsLayout.setVisibility(View.VISIBLE);
    }

    protected void hideCommentsLayout() {
        if (commentsLayout != null) {
            commentsLayout.setVisibility(View.GONE);
            // The keyboard is hidden and the comments are cleared, so a reopened panel does not
            // show the previous page's comments.
            AndroidUtils.hideKeyboard(getActivity(), commentsLayout);
            if (commentController != null) {
                commentController.clearComments();
            }
        }
    }

    /**
     * False when there is no panel, which is also what onSaveInstanceState stores in that case.
     */
    public boolean isCommentsVisible() {
        if (commentsLayout == null) {
            return false;
        }

        return commentsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * A thumbnail tap jumps straight to the same position in the pager without animation; the
     * strip and the pager share one list.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (pager != null) {
            pager.setCurrentItem(position, false);
        }
    }

    /**
     * ViewPager.OnPageChangeListener implementation
     */
    @Override
    public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Logger.debug(TAG, "onPageSelected position=" + position);
        // Any audio that is playing is stopped before the new page is shown.
        if (AudioPlayerController.getInstance().isPlaying()) {
            AudioPlayerController.getInstance().stop(ApplicationDelegate.getContext(), null);
        }
        // Out-of-range positions give a null page, which is still passed to showPage, the
        // callbacks and the hooks.
        PageItem page = getPageAt(position);
        // Neighbours are read directly from the list. At position 0 of three pages the previous
        // page is null and the next is pages[1].
        if (pages != null) {
            int preIndex = position - 1;
            PageItem previousPage = null;
            if (preIndex >= 0 && preIndex < pages.size()) {
                previousPage = pages.get(preIndex);
            }
            int nextIndex = position + 1;
            PageItem nextPage = null;
            if (nextIndex < pages.size()) {
                nextPage = pages.get(nextIndex);
            }
            this.showPageNameToast(previousPage, page, nextPage);
        }
        showPage(page);
        notifyPageIndex(page);
        if (pageCallback != null && pager != null) {
            // byuser is true unless the pager reports that the change came from code, such as the
            // setCurrentItem calls in this class.
            pageCallback.onPageDisplayed(page, false, !pager.isItemChangedByCode());
        }
        onSetupHeader(page);
        onPageSelectedHook(page);
    }

    /**
     * Shows the file name only when the current page is not the one getCurrentPage reports, and it
     * shares its local path with the previous or next page.
     */
    private void showPageNameToast(PageItem previousPage, PageItem currentItem, PageItem nextPage) {

        if (currentItem == null || sdkModel == null) {
            return;
        }
        final String currentName = currentItem.getLocalPath();
        String selectedName = null;
        PageItem selectedItem = getCurrentPage();
        if (selectedItem != null) {
            selectedName = selectedItem.getLocalPath();
        }
        // Pages without a local path get no toast. When the page already matches the selected
        // page, a showing toast is cancelled so an old name does not stay on screen.
        if (TextUtils.isEmpty(currentName) || TextUtils.equals(currentName, selectedName)) {
            if (selectedName != null && TextUtils.equals(selectedName, currentName) && toast != null) {
                toast.cancel();
            }
            return;
        }

        // Matching is by local path. For example, if pages 1 and 2 both have path p and the user
        // moves to page 2, page 1 matches, and the name the model gives for p is shown.
        if (previousPage != null && TextUtils.equals(previousPage.getLocalPath(), currentName) || nextPage != null
                && TextUtils.equals(nextPage.getLocalPath(), currentName)) {
            final String name = sdkModel.getFileName(currentName);
            if (TextUtils.isEmpty(name)) {
                return;
            }
            // Posted 300 ms later; the Runnable reuses or creates the toast with the application
            // context, so the fragment's lifecycle does not limit it.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toast == null) {
                        toast = Toast.makeText(ApplicationDelegate.getContext(), name, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    } else {
                        toast.setText(name);
                    }
                    toast.show();
                }
            }, 300);
        }
    }

    /**
     * Override this in a sub class to implement a hook. This method will be called after the
     * onPageSelected method is executed.
     * 
     * @param currentPage: The current page.
     */
    protected void onPageSelectedHook(PageItem currentPage) {

    }

    /**
     * Reports the page's visible item count, not its position, to onPageIndexChanged; a null page
     * reports 0.
     */
    protected void notifyPageIndex(PageItem page) {
        int currentIndex = 0;
        if (page != null) {
            currentIndex = page.countVisibleItems();
        }
        onPageIndexChanged(currentIndex);
    }

    /**
     * BoardPageListener implementation
     */

    @Override
    public void boardUpdated() {
    }

    /**
     * Reloads the list and refreshes both adapters before any selection, so indexOfPage in
     * setSelectedPage can find the new page.
     */
    @Override
    public void boardPageCreated(PageItem page) {
        Logger.debug(TAG, "boardPageCreated(), begin");
        if (sdkModel == null || page == null) {
            return;
        }
        pages = loadPages();
        if (pagerAdapter != null) {
            pagerAdapter.setPages(pages);
        }
        if (thumbnailAdapter != null) {
            thumbnailAdapter.reload2(pages);
        }
        // For a file, this resolves the page that shows it; it returns null for plain pages.
        PageItem fileWhiteboard = findPageForFile(page);
        if (page instanceof PageGroupItem) {
            PageGroupItem pgItem = (PageGroupItem) page;
            String groupItemId = pgItem.getPageGroupKey();
            // Only a listed key triggers selection; the whole list is then cleared, so any other
            // keys still waiting are dropped.
            if (pendingFileNames != null) {
                if (pendingFileNames.contains(groupItemId)) {
                    this.setSelectedPageId(groupItemId);
                    pendingFileNames.clear();
                    if (!this.isDetached()) ProgressHud.dismiss2();
                }
            }
        }

        // Selects the resolved page when the created file is the one just marked, or when a
        // desktop upload is in progress. For example, after a video is picked, its group key
        // matches selectedPageId, so the pager jumps to it and the host gets onPageFocused.
        if ((isSelectedPage(page) || uploadingFromDesktops) && fileWhiteboard != null) {
            uploadingFromDesktops = false;
            setSelectedPage(fileWhiteboard);
            if (pageCallback != null)
                pageCallback.onPageFocused(fileWhiteboard);
        }
        Logger.debug(TAG, "boardPageCreated(), end");
    }

    /**
     * Only a PageGroupItem is looked up, by its page key; sdkModel must be non-null, which
     * boardPageCreated checks.
     */
    protected PageItem findPageForFile(PageItem page) {
        PageItem pageItem = null;
        if (page instanceof PageGroupItem) {
            pageItem = sdkModel.findPageById(page.getPageKey());
        }
        return pageItem;
    }

    /**
     * Compared with isSamePage, so a different instance of the same page still counts as the
     * pending clip.
     */
    public boolean isClipPending(PageItem page) {
        if (page == null) {
            return false;
        }
        return (pendingClip != null && pendingClip.isSamePage(page));
    }

    public void clearPendingClip() {
        pendingClip = null;
    }

    /**
     * The thumbnail strip always redraws; the header is rebuilt only when the updated page is the
     * current one.
     */
    @Override
    public void boardPageUpdated(PageItem page) {
        Logger.debug(TAG, "boardPageUpdated(), page=" + page.getPageTitle());
        if (thumbnailAdapter != null) {
            thumbnailAdapter.notifyDataSetChanged();
        }
        final PageItem currentPage = getCurrentPage();
        if (currentPage != null && currentPage.isSamePage(page)) {
            onSetupHeader(page);
        }
    }

    /**
     * Only pages in the current list trigger a reload, and contains uses equals.
     */
    @Override
    public void boardPageDeleted(PageItem page) {
        Logger.debug(TAG, "boardPageDeleted()");
        if (page == null) {
            return;
        }
        if (pages != null && pages.contains(page)) {
            pages = loadPages();
            if (pagerAdapter != null) {
                pagerAdapter.setPages(pages);
            }
            if (thumbnailAdapter != null) {
                thumbnailAdapter.reload2(pages);
            }
            if (pageCallback != null && pages != null && pages.isEmpty()) {
                pageCallback.onNoPages();
            }
            int currentPosition = pager.getCurrentItem();
            Logger.debug(TAG, "boardPageDeleted(), currentPosition = " + currentPosition);
            // After the reload, the page now at the pager's current position is reported again, so
            // the header, callbacks and hooks follow the page that moved into the deleted page's
            // place. pager must be set here.
            this.onPageSelected(currentPosition);
        }

    }

    /**
     * If the old page is in the list, this is handled as an update of the new page; otherwise,
     * once the list has loaded and the new page is non-null, the old page goes through the
     * creation path.
     */
    @Override
    public void boardPageUpdated(PageItem oldPage, PageGroupItem page) {
        if (pages != null && pages.contains(oldPage)) {
            this.boardPageUpdated(page);
        } else if (pages != null && page != null) {
            this.boardPageCreated(oldPage);
        }
    }

    /**
     * Skipped while detached; otherwise the list is reloaded and both adapters are refreshed
     * without changing the selection.
     */
    @Override
    public void boardPageOrderUpdated() {
        Logger.debug(TAG, "boardPageOrderUpdated() begin");
        if (this.isDetached()) {
            return;
        }
        pages = loadPages();
        if (pagerAdapter != null) {
            pagerAdapter.setPages(pages); // Refresh viewpager
        }
        if (thumbnailAdapter != null) {
            thumbnailAdapter.reload2(pages); // Refresh gallery
        }
        Logger.debug(TAG, "boardPageOrderUpdated() end");
    }

    protected void setSelectedPage(PageItem page) {
        // Uses indexOf, so an equals match is needed here, unlike findPageIndex, which uses
        // isSamePage; -1 leaves the pager where it is.
        int position = indexOfPage(page);
        if (position != -1) {
            if (pager != null) {
                pager.setCurrentItem(position, false);
            }
            if (pageCallback != null) {
                // Whiteboard pages are reported as annotation pages; the back hook then runs with
                // closeComment true, and the host is told that annotation is off.
                boolean isAnnotation = page.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD ? true : false;
                pageCallback.onPageDisplayed(page, isAnnotation, !pager.isItemChangedByCode());
                if (isAnnotation) {
                    onBackHandled(true);
                    pageCallback.onAnnotationToggled(false);
                }
            }
        }

        // The selected key is cleared whether or not the page was found, so a later created page
        // is not selected by mistake.
        setSelectedPageId((String) null); // Reset the selected page id.
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void boardUserCreated(UserProfile user) {

    }

    @Override
    public void boardUserUpdated(UserProfile user) {

    }

    @Override
    public void boardUserDeleted(UserProfile user) {

    }

    @Override
    public void onBoardRequestSuccess() {
        Logger.debug(TAG, "onBoardRequestSuccess ");
    }

    /**
     * Failures are only shown when the code is 403, through showPermissionError.
     */
    @Override
    public void onBoardRequestFailed(int errorCode, String errorMessage) {
        Logger.debug(TAG, "code=" + errorCode + " message=" + errorMessage);
        showPermissionError(errorCode);
    }

    /**
     * Dismisses the HUD that events 121 and 238 showed when the copy started.
     */
    @Override
    public void onBoardPageCopyRequestSuccess() {
        if (!this.isDetached()) {
            // copying media finished
            ProgressHud.dismiss2();
            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
        }
    }

    @Override
    public void onBoardPageCopyRequestFailed(int errorCode, String message) {
        if (!this.isDetached()) {
            // copying media finished
            ProgressHud.dismiss2();

            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
        }
    }

    @Override
    public void onBoardPageMoveRequestSuccess() {

    }

    @Override
    public void onBoardPageMoveRequestFailed(int errorCode, String message) {

    }

    @Override
    public void onBoardMemberRequestSuccess() {

    }

    @Override
    public void onBoardMemberRequestFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> comments, List<PageItem> whiteboards, List<BoardItem> todos,
            BoardItem3 binder, String keyword) {

    }

    @Override
    public void onBoardSearchRequestFailed(int errorCode, String errorMessage, BoardItem3 binder, String keyword) {

    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String url, String embedCode, String scaleRatio) {
        Logger.debug(TAG, "onBoardRequestPublicViewUrlSuccess()");
        if (!this.isDetached()) {
            ProgressHud.dismiss2();
        }
        // An SDK-level share callback, if one is set, takes the URL instead of the built-in share
        // dialog; the dialog also needs a non-empty URL.
        ShareResourceCallback callback = SDKFeatureConfig.getInstance().getShareResourceCallback();
        if (callback != null) {
            callback.shareResource(url, scaleRatio);
        } else if (!TextUtils.isEmpty(url)) {
            PageShareHelper.getInstance().showShareDialog(url);
        }
    }

    /**
     * The HUD from shareFile is dismissed even on failure; the error goes to the SDK callback when
     * set, otherwise to showPermissionError.
     */
    @Override
    public void onBoardRequestPublicViewUrlFailed(int errCode, String message) {
        Logger.debug(TAG, "onBoardRequestPublicViewUrlFailed(), code = " + errCode + ", message = " + message);
        if (!this.isDetached()) {
            ProgressHud.dismiss2();
        }
        ShareResourceCallback callback = SDKFeatureConfig.getInstance().getShareResourceCallback();
        if (callback != null) {
            callback.shareResourceFailed(errCode, message);
        } else {
            showPermissionError(errCode);
        }
    }

    @Override
    public void onConvertUploadProgress(long bytes, long totalBytes, Object tag) {

    }

    @Override
    public void onConvertUploadComplete(Object tag) {

    }

    @Override
    public void onConvertUploadFailed(Object tag) {

    }

    @Override
    public void onConvertProgress(long bytes, long totalBytes, Object tag) {

    }

    @Override
    public void onConvertSuccess(Object tag) {

    }

    @Override
    public void onConvertFailed(Object tag) {

    }

    @Override
    public void onBoardCommentCreate(PageComment comment) {
    }

    @Override
    public void onBoardCommentUpdate(PageComment comment) {

    }

    @Override
    public void onBoardCommentDelete(PageComment comment) {

    }

    @Override
    public void boardFeedCreated(FeedItem feed) {

    }

    @Override
    public void boardFeedUdpated(FeedItem feed) {

    }

    @Override
    public void boardFeedDeleted(FeedItem feed) {

    }

    @Override
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem feed, double progress) {

    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem feed) {

    }

    @Override
    public void feedResourceReady(FeedItem feed) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String url, String ratio, PageComment comment) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int errCode, String message, PageComment comment) {

    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String url, String ratio, String embedCode, FeedItem item) {

    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem item, long cur, long total) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int errCode, String message, FeedItem item) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String url, String ratio, String embedCode, FeedItem item) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errCode, String message, FeedItem item) {

    }

    @Override
    public void onCopyBoardResourceSuccess() {

    }

    @Override
    public void onCopyBoardResourceFailed(int errCode, String message) {

    }

    @Override
    public void onUserPresenceChanged(UserProfile userProfile) {

    }

    @Override
    public void onBoardThumbnailUpdated() {

    }

    /**
     * Progress is passed on as event 140 on the event bus, with the page as payload and the
     * downloaded and total sizes in first and second.
     */
    @Override
    public void onResourceDownloadProgress(PageItem page, long downloadSize, long totalSize) {
        PairEvent event = new PairEvent(140, null);
        event.setPayload(page);
        event.first = downloadSize;
        event.second = totalSize;
        EventBus.getInstance().post(event);
    }

    @Override
    public void onResourceUploadProgress(PageItem page, long cur, long total) {
        if (page == null) {
            return;
        }
        // Only the pending clip's upload shows a HUD; it is shown again at each progress report
        // while the fragment is attached.
        if (this.isClipPending(page) && !this.isDetached()) {
            ProgressHud.showEmpty(this.getActivity());
        }
    }

    @Override
    public void onResourceUploaded(PageItem page) {
        if (page == null) {
            return;
        }
        // When the pending clip finishes uploading, the HUD is dismissed and the page is shared
        // through sharePage.
        if (this.isClipPending(page) && !this.isDetached()) {
            ProgressHud.dismiss2();
            sharePage(page);
        }
    }

    @Override
    public void onBoardLoadSuccess(boolean synced) {
        Logger.debug(TAG, "onBoardLoadSuccess");
        if (loadingBar != null) {
            // INVISIBLE hides the bar but keeps its layout space.
            loadingBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }

    @Override
    public void onBoardUpToDate() {

    }

    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feed, int total, int pushed) {

    }

    /**
     * Shown only while the fragment has an activity, since the message dialog needs one.
     */
    @Override
    public void onResourceUploadExceedMonthlyLimitation() {
        if (this.getActivity() != null) {
            String msg = getString(R.string.Upload_limitation);
            MXAlertDialog.showSimpleMessage(this.getActivity(), msg, null);
        }
    }

    /**
     * Show error based on error code.
     * 
     * @param errCode: error code of the items.
     */
    protected void showPermissionError(int errCode) {
        // Does nothing without a model, because the message needs the board name; only code 403
        // produces a message, and other codes pass silently.
        if (sdkModel == null)
            return;
        if (errCode == 403) {
            String msg = getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder,
                    sdkModel.getBoardName());
            MXAlertDialog.showSimpleMessage(this.getActivity(), msg, null);
        }
    }

    /**
     * Comment link results are passed to the comments controller, if one is set.
     */
    @Override
    public void onCommentUrlReady(PageComment comment, String url, String embedCode) {
        if (commentController != null) {
            commentController.onPublicViewUrlSuccess(url, embedCode, comment);
        }
    }

    @Override
    public void onCommentUrlFailed(PageComment comment, String errMsg, int error) {
        if (commentController != null) {
            commentController.onPublicViewUrlFailed(error, errMsg, comment);
        }
    }

    @Override
    public void onBoardLoadFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int errCode, String message) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String downloadUrl) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int errCode, String message, PageItem pageItem) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String downloadUrl, PageItem pageItem) {

    }

    @Override
    public void onMeetInfoUpdated() {

    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String token) {

    }

    @Override
    public void onPageScrollStateChanged(int pageChangedCode) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment comment) {

    }

    @Override
    public void onBoardTodoCreated(BoardItem todo) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem todo) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem todo) {

    }

    /**
     * Used for file shares from shareFile. Unlike the board-level variant, it does not consult the
     * SDK share callback; it goes straight to the share dialog.
     */
    @Override
    public void onResourcePublicViewUrlRequestSuccess(String url, String ratio, String embedCode,
            BoardResource boardResource) {
        Logger.debug(TAG,
                String.format("onResourcePublicViewUrlRequestSuccess(), url = %s, downloadUrl = %s", url, embedCode));
        if (!this.isDetached()) {
            ProgressHud.dismiss2();
            PageShareHelper.getInstance().showShareDialog(url);
        }

    }

    /**
     * The retry toast uses the application context, so it appears even when the fragment is
     * detached.
     */
    @Override
    public void onResourcePublicViewUrlRequestFailed(int errCode, String message, BoardResource boardResource) {
        Logger.debug(TAG, String.format("onResourcePublicViewUrlRequestFailed(), code = %d, message = %s", errCode,
                message));
        AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource boardResource, long currentSize, long totalSize) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource boardResource) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int errorCode, String message) {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int errCode, String message) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String url) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errCode, String message) {

    }

    @Override
    public void onRecordingUploadComplete(Object tag) {

    }

    @Override
    public void onRecordingUploadFailed(Object tag) {

    }

    @Override
    public void onRecordingUploadProgress(long bytes, long totalBytes, Object tag) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String token) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int errorCode, String message) {

    }

    @Override
    public void boardFolderCreated(BoardNode folder) {

    }

    @Override
    public void boardFolderUpdated(BoardNode folder) {

    }

    @Override
    public void boardFolderDeleted(BoardNode folder) {

    }

    @Override
    public void onBoardFolderCreatedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderCreatedFailed(int errorCode, String message) {

    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode folder, int errorCode, String message) {

    }

    @Override
    public void boardFileCreated(PageGroupItem file) {

    }

    @Override
    public void boardFileUpdated(PageGroupItem file) {
        Logger.debug(TAG, "boardFileUpdated fileName=" + file.getPageGroupName());
    }

    @Override
    public void boardFileDeleted(PageGroupItem file) {

    }

    @Override
    public void boardFileOrderUpdated(BoardNode folder) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String url, String embedCode) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int errCode, String message) {

    }

    @Override
    public void onBoardFileCopyRequestSuccess() {
        if (copiedFile != null) {
            // Replays the copied file as a created page. copyFile set selectedPageId to this
            // file's key, so boardPageCreated selects the page that shows it.
            boardPageCreated(copiedFile);
            copiedFile = null;
        }
        if (!this.isDetached()) {
            ProgressHud.dismiss2();
            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
        }
    }

    /**
     * Failure only clears the remembered file and dismisses the HUD.
     */
    @Override
    public void onBoardFileCopyRequestFailed(int errorCode, String message) {
        copiedFile = null;
        if (!this.isDetached()) {
            ProgressHud.dismiss2();

            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
        }
    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode folder, String message, int errorCode) {

    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem file) {

    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem file, String message, int errorCode) {

    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 board) {

    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 board, String message, int errorCode) {

    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {

    }

    @Override
    public void onBoardFileDeleteRequestFailed(int errorCode, String message) {

    }

    /**
     * Requests a public view link for the given file and prepares the share helper for it.
     * 
     * @param file the file to be shared
     */
    private void shareFile(PageGroupItem file) {
        // clear out the share status
        PageShareHelper.getInstance().release();
        // The share helper is released first, then the permission gate and the null checks may
        // stop the share. A file is shared through its content-view resource, and the URL comes
        // back later in onResourcePublicViewUrlRequestSuccess or Failed.
        if (!ErrorHandler.isAllowed(getActivity()))
            return;
        if (file == null || sdkModel == null) {
            return;
        }
        BoardResource resource = file.createContentView();
        if (resource != null) {
            int statusCode = sdkModel.requestResourcePublicViewUrl(resource);
            // Codes 10103 and 10002 mean the link cannot be requested now, and an alert is shown;
            // any other code shows a loading HUD that the URL callback dismisses.
            if (!isShareReady(this.getActivity(), statusCode)) {
                super.showAlert2(R.string.Request_Failed,
                        this.getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
            } else {
                ProgressHud.show(this.getActivity(), this.getString(R.string.Loading));
            }
            // The helper is given the file, the activity and the model after the request,
            // including when the request was refused.
            PageShareHelper.getInstance().setPage(file);
            PageShareHelper.getInstance().setActivity(getActivity());
            PageShareHelper.getInstance().setRenderer(sdkModel);
        }
    }

    /**
     * Unlike shareFile, the helper is set up before the request, and a single page is linked by
     * passing it in a one-item list.
     */
    private void sharePage(PageItem item) {
        // clear out the share status
        PageShareHelper.getInstance().release();
        if (!ErrorHandler.isAllowed(getActivity()))
            return;
        if (item == null || sdkModel == null) {
            return;
        }
        List<PageItem> items = new ArrayList<>();
        items.add(item);
        PageShareHelper.getInstance().setPage(item);
        PageShareHelper.getInstance().setActivity(getActivity());
        PageShareHelper.getInstance().setRenderer(sdkModel);
        int statusCode = sdkModel.linkPagesToFiles(null, items);
        if (!isShareReady(this.getActivity(), statusCode)) {
            super.showAlert2(R.string.Request_Failed,
                    this.getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
        } else {
            ProgressHud.show(this.getActivity(), this.getString(R.string.Loading));
        }
    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    /**
     * The comments panel refreshes first; if the comment belongs to the current page, the index
     * hook runs again with the page's new visible item count.
     */
    @Override
    public void onCommentCreated(BinderStore2 fileStore, PageComment comment) {
        if (commentController != null) {
            commentController.onCommentsChanged(fileStore);
        }

        PageItem currentPage = getCurrentPage();
        if (fileStore != null && fileStore.isSamePage(currentPage)) {
            this.notifyPageIndex(currentPage);
        }
    }

    /**
     * Updates call onCommentsLoaded rather than onCommentsChanged and do not recount the page's
     * items.
     */
    @Override
    public void onCommentUpdated(BinderStore2 fileStore, PageComment comment) {
        if (commentController != null) {
            commentController.onCommentsLoaded(fileStore);
        }
    }

    @Override
    public void onCommentDeleted(BinderStore2 fileStore, PageComment comment) {
        if (commentController != null) {
            commentController.onCommentsChanged(fileStore);
        }

        PageItem currentPage = getCurrentPage();
        if (fileStore != null && fileStore.isSamePage(currentPage)) {
            this.notifyPageIndex(currentPage);
        }
    }

    private boolean isShareReady(Activity activity, int code) {
        // Only the two listed codes count as not ready; every other status, including failures not
        // listed, shows the loading HUD.
        switch (code) {
            case 10103: {
                return false;
            }
            case 10002: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    @Override
    public void onClick(View button) {

    }

    /**
     * Menu actions
     */
    protected String getRequestSource() {
        // Sent as "REQUEST_FROM" by importDocuments and importFromDropbox; subclasses override it
        // to identify themselves.
        return "PAGE_VIEW";
    }

    /**
     * Sent as "flattened" to the Dropbox import; the base viewer reports false.
     */
    protected boolean isFlattened() {
        return false;
    }

    /**
     * Creates a whiteboard file with the localized "Whiteboard" name and records its key, so
     * boardPageCreated selects it.
     */
    protected void openWhiteboard() {
        if (sdkModel == null)
            return;
        PageGroupItem item = PageUtils.createWhiteboard(sdkModel, null,
                ApplicationDelegate.getString(R.string.Whiteboard));
        if (item != null) {
            setSelectedPageId(item.getPageGroupKey());
        }
    }

    /**
     * Closes the whole host activity, not just this fragment.
     */
    public void onCloseClicked(View button) {
        getActivity().finish();
    }

    public void onBackClicked(View button) {
    }

    public void onCommentsClicked(View button) {
        showCommentsLayout();
    }

    public void onCountdownClicked(View anchor) {
        if (sdkModel == null) {
            return;
        }
        // The board's access level and name are checked first, and the countdown does not start
        // without permission.
        if (!ErrorHandler.checkBinderPermission(getActivity(), sdkModel.getSortOrder(), sdkModel.getBoardName())) {
            return;
        }
        if (toolbarListener != null) {
            toolbarListener.onCountdownStarted();
        }

        // Orientation stays locked while the countdown runs.
        AndroidUtils.lockOrientation(true, getActivity());
        // The HUD is created with 4000L and 1000L; its onFinish runs the subclass hook before the
        // HUD's own finish.
        CountdownHud hud = new CountdownHud(getActivity(), 4000L, 1000L) {

            @Override
            public void onFinish() {
                onCountdownFinished();
                super.onFinish();
            }
        };
        hud.start();
    }

    protected void onCountdownFinished() {
    }

    /**
     * Only the picture id does anything, by asking the primary fragment to pick an image; the
     * fragment must exist.
     */
    @Override
    public void insertItemAt(int id) {
        if (id == R.id.annotation_picture) {
            PageFragment fragment = this.getPrimaryFragment();
            fragment.pickImage();
        }
    }

    /**
     * Maps a toolbar id to a drawing tool in the shared DrawSettings; an unknown id keeps the
     * previous tool, but annotation mode is still switched on.
     */
    @Override
    public void removeItemAt(int id) {
        if (id == R.id.annotation_highlight) {
            DrawSettings.getInstance().setTool(ShapeType.Highlight);
        } else if (id == R.id.annotation_bubble) {
            DrawSettings.getInstance().setTool(ShapeType.AudioBubble);
        } else if (id == R.id.annotation_signature) {
            DrawSettings.getInstance().setTool(ShapeType.Signature);
        } else if (id == R.id.annotation_picture) {
            DrawSettings.getInstance().setTool(ShapeType.Image);
        } else if (id == R.id.annotation_arrow) {
            DrawSettings.getInstance().setTool(ShapeType.ArrowLine);
        } else if (id == R.id.annotation_line) {
            DrawSettings.getInstance().setTool(ShapeType.Line);
        } else if (id == R.id.annotation_oval) {
            DrawSettings.getInstance().setTool(ShapeType.Ellipse);
        } else if (id == R.id.annotation_rectangle) {
            DrawSettings.getInstance().setTool(ShapeType.Rect);
        } else if (id == R.id.annotation_selecttool) {
            DrawSettings.getInstance().setTool(ShapeType.Select);
        } else if (id == R.id.annotation_eraser) {
            DrawSettings.getInstance().setTool(ShapeType.Eraser);
        } else if (id == R.id.annotation_text) {
            DrawSettings.getInstance().setTool(ShapeType.Text);
        } else if (id == R.id.annotation_draw) {
            DrawSettings.getInstance().setTool(ShapeType.Points);
        } else if (id == R.id.page_detail_laser_point) {
            DrawSettings.getInstance().setTool(ShapeType.LaserPointer);
        }

        setAnnotating(true);
    }

    /**
     * Turns annotation off. When the viewer was opened with "caller_annotation_sdk", it also posts
     * event 208 and finishes the activity.
     */
    @Override
    public void onListRefresh() {
        DrawSettings.getInstance().setTool(ShapeType.None);
        setAnnotating(false);
        boolean isAnnotation = hasCallerAnnotation();
        if (isAnnotation) {
            // send detail page exit event
            EventBus.getInstance().post(new com.belrazo.binder.event.Message(208));
            this.getActivity().finish();
        }
    }

    /**
     * End the current annotation item selection.
     */
    @Override
    public void showOverlay(View button) {
        // Resumes the current page fragment; it assumes the current fragment is a PageFragment.
        if (pagerAdapter == null) {
            return;
        }
        PageFragment fragment = (PageFragment) pagerAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onPageResumed();
        }
    }

    /**
     * Opens the current document only when the current page is a web page, as reported by
     * hasSelection.
     */
    @Override
    public void onSelectionChanged() {
        if (this.hasSelection()) {
            openCurrentDocument((View) null);
        }
    }

    /**
     * True only when the current fragment shows a page of web type; a missing adapter or fragment
     * is logged and gives false.
     */
    @Override
    public boolean hasSelection() {
        if (pagerAdapter == null) {
            Logger.error(TAG, "isPageWebNote(), mPagesViewPagerAdapter is null");
            return false;
        }
        PageFragment fragment = (PageFragment) pagerAdapter.getCurrentFragment();
        if (fragment == null) {
            Logger.error(TAG, "isPageWebNote(), the primary fragment is null");
            return false;
        }
        PageItem page = fragment.getBoardPage();
        return page != null && page.getPageType() == BinderTypes.PageType.PAGE_TYPE_WEB;
    }

    /**
     * A selected button sets its tool and shows the editing indicator; an unselected one resets
     * the tool, leaves annotation mode and stops editing.
     */
    @Override
    public void setViewEnabled(View button, boolean selected) {
        if (selected) {
            removeItemAt(button.getId());
            startPrimaryEditing();
        } else {
            onListRefresh();
            stopPrimaryEditing();
        }
    }

    /**
     * Only the alpha is stored; the index is not used.
     */
    public void onOpacityChanged(int index, int alpha) {
        DrawSettings.getInstance().setOpacity(alpha);
    }

    /**
     * Opens an input dialog with id 193, the same value processEvent handles by reading
     * "textInput" and calling addTodo.
     */
    public void onAddTodoClicked(View anchor) {
        super.showInput2(ApplicationDelegate.getString(R.string.Add_a_To_Do_item), null, 193, R.string.Done, null);
    }

    /**
     * Deletes only after the user confirms; Cancel does nothing.
     */
    public void onDeletePageClicked(View anchor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.Do_you_want_to_delete_the_current_page);
        builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrentPage();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void clearSelection() {

    }

    /**
     * The panel's stroke size control reports the selected tool and its new size.
     */
    @Override
    public void onRangeChanged(int toolResId, int width) {
        // Only the width is applied, to the shared DrawSettings.
        DrawSettings.getInstance().setStrokeWidth(width);
    }

    /**
     * The panel's colour buttons report the picked colour here.
     */
    @Override
    public void scrollToPosition(int color) {
        // The value is taken as a colour and stored in the shared DrawSettings.
        DrawSettings.getInstance().setColor(color);
    }

    public void onRenameClicked(View anchor) {
        rename();
    }

    /**
     * Called with false before a menu or choice sheet opens and with true when it is dismissed.
     */
    protected void onEditStateChanged(boolean open) {
    }

    /**
     * Show action sheet for more operations.
     */
    public void onMoreClicked(View anchor) {
        // Edit state is turned off while the menu is open; the dismiss listeners below turn it
        // back on.
        onEditStateChanged(false);
        final PageItem currentPage = getCurrentPage();
        if (currentPage == null) {
            return;
        }
        final List<ActionItem> actions = new ArrayList<ActionItem>();

        // The ids match onActionSelected. For an editor on a plain media page that is also a
        // whiteboard document page, the list reads 0, 1, 3, 2, then 8 for image pages, then 9, 5
        // and 4. A read-only user gets 1, plus 8 on image pages.
        boolean canEdit = canEdit();
        if (canEdit) {
            actions.add(new ActionItem(0, R.string.Share));
        }
        actions.add(new ActionItem(1, R.string.Copy_to));

        // Save to album and rotate are offered only for plain pages, not for files.
        boolean isFile = currentPage instanceof PageGroupItem;

        if (canEdit) {
            if (!isFile) {
                if (PageUtils.isMediaPage(currentPage)) {
                    actions.add(new ActionItem(3, R.string.Save_to_Album));
                }
                if (BinderDisplayUtils.isWhiteboardDocumentPage(currentPage)) {
                    actions.add(new ActionItem(2, R.string.Rotate_Page));
                }
            }

            PageFragment pageFragment = this.getPrimaryFragment();
            if (pageFragment != null && pageFragment.isImagePage()) {
                actions.add(new ActionItem(8,
                        R.string.View_Original_Image));
            }
            actions.add(new ActionItem(9, R.string.Add_a_To_Do));
            actions.add(new ActionItem(5, R.string.Rename_File));
            actions.add(new ActionItem(4, R.string.Delete_File));
        } else {
            PageFragment pageFragment = this.getPrimaryFragment();
            if (pageFragment != null && pageFragment.isImagePage()) {
                actions.add(new ActionItem(8,
                        R.string.View_Original_Image));
            }
        }

        // Tablets get an anchored PopupMenu; other devices get a bottom action sheet. Both report
        // the same action ids.
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {

            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem item = actions.get(i);
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitleResId());
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onActionSelected(item.getItemId());
                    // Returning false leaves the menu to its default handling after the action has
                    // run.
                    return false;
                }
            });
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    onEditStateChanged(true);
                }
            });
            popup.show();
        } else {
            com.actionsheet.widget.ActionSheetFragment.Builder sheet = com.actionsheet.widget.ActionSheetFragment.createBuilder(this.getActivity(), this.getFragmentManager());
            sheet.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            sheet.setCancelableOnTouchOutside(true);
            sheet.setListener(new com.actionsheet.widget.ActionSheetFragment.ActionSheetListener() {
                @Override
                public void onDismiss(com.actionsheet.widget.ActionSheetFragment actionSheet, boolean canceled) {
                    onEditStateChanged(true);
                }

                @Override
                public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment actionSheet, int actionId) {
                    onActionSelected(actionId);
                }

            });
            sheet.setActionItems(actions);
            sheet.show();
        }

    }

    /**
     * Runs the action chosen in onMoreClicked, by id.
     */
    private void onActionSelected(int actionId) {
        boolean isFile;
        switch (actionId) {
            case 0: {
                shareCurrent();
                break;
            }
            // A plain page inside a file with more than one page asks whether to copy the page or
            // the whole file; a file, or a page whose file has one page or none, goes straight to
            // copyPages.
            case 1:
                final PageItem currentPage = getCurrentPage();
                isFile = currentPage instanceof PageGroupItem;
                if (!isFile && sdkModel != null) {
                    PageGroupItem file = sdkModel.getFileOfPage(currentPage);
                    if (file != null) {
                        List<PageItem> list = sdkModel.getChildPages(file);
                        if (list != null && list.size() > 1) {
                            // choose between pages or file
                            showCopyChoice();
                            break;
                        }
                    }
                }
                copyPages();
                break;
            case 2:
                rotateCurrentPage();
                break;
            case 3:
                saveToAlbum();
                break;
            case 4: {
                confirmDeleteFile();
                break;
            }
            case 5:
                rename();
                break;
            // View original image is handled by the fragment's checkRotation.
            case 8: {
                PageFragment fragment = this.getPrimaryFragment();
                if (fragment != null) {
                    fragment.checkRotation();
                }
                break;
            }
            case 9: {
                addTodoDialog();
                break;
            }
        }
    }

    /**
     * The current page is captured when the dialog opens, so the to-do is attached to that page
     * even if the pager moves before Done is pressed.
     */
    private void addTodoDialog() {
        final PageItem currentPage = this.getCurrentPage();
        if (currentPage == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.Add_a_To_Do_item);
        LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.dialog_with_edit, null);
        final EditText editText = (EditText) layout.findViewById(R.id.editText);

        builder.setView(layout);
        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.hideSoftKeyboard(getActivity(), editText);
                String todo = editText.getText().toString();

                // The file check comes first because a PageGroupItem is also a PageItem and would
                // otherwise take the page branch.
                if (currentPage instanceof PageGroupItem) {
                    PageGroupItem groupItem = (PageGroupItem) currentPage;
                    createTodoForFile(groupItem, todo);
                } else if (currentPage instanceof PageItem) {
                    createTodoForPage(currentPage, todo);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.hideSoftKeyboard(getActivity(), editText);
            }
        });
        Dialog dialog = builder.create();
        // Shows the soft keyboard together with the dialog so the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Empty text is ignored. The text is used to look up an existing board item, whose detail
     * session then gets the file attached.
     */
    private void createTodoForFile(PageGroupItem file, String content) {
        if (sdkModel == null || file == null || TextUtils.isEmpty(content)) {
            return;
        }

        BoardItem board = sdkModel.getTodoById(content);
        if (board != null) {
            SessionController controller = sdkModel.openTodoDetail(board, null);
            if (controller != null) {
                controller.addPages(Arrays.asList(new PageItem[]{file}));
                AppUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
            }
        }
    }

    /**
     * The same flow as for files, but the single page is attached.
     */
    private void createTodoForPage(PageItem currentPage, String content) {
        if (sdkModel == null || currentPage == null || TextUtils.isEmpty(content)) {
            return;
        }
        BoardItem board = sdkModel.getTodoById(content);
        if (board != null) {
            SessionController controller = sdkModel.openTodoDetail(board, null);
            if (controller != null) {
                controller.addPages(Arrays.asList(currentPage));
                AppUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
            }
        }
    }

    /**
     * Ask user to choose to copy current page or all pages inside a note.
     */
    private void showCopyChoice() {
        // Offers 6 (current page) and 7 (whole file); the result goes to onCopyChoice.
        onEditStateChanged(false);

        List<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(new ActionItem(6, R.string.Current_Page));
        actions.add(new ActionItem(7, R.string.Whole_File));

        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(R.string.Copy_to);
            // The map keys are the action ids, and the click handler reads the id back through
            // adapter.getItemId, so the adapter must report each key as its item id.
            SparseIntArray map = new SparseIntArray();
            map.put(6, R.string.Current_Page);
            map.put(7, R.string.Whole_File);
            final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(this.getActivity(), map);

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int actionId = (int) adapter.getItemId(which);
                    onCopyChoice(actionId);
                }
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDlg = builder.show();

            // The dismiss listener is attached after show(), and restores edit state however the
            // dialog closes.
            alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onEditStateChanged(true);
                }
            });
        } else {
            com.actionsheet.widget.ActionSheetFragment.Builder sheet = com.actionsheet.widget.ActionSheetFragment.createBuilder(this.getActivity(), this.getFragmentManager());
            sheet.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            sheet.setCancelableOnTouchOutside(true);
            sheet.setListener(new com.actionsheet.widget.ActionSheetFragment.ActionSheetListener() {
                @Override
                public void onDismiss(com.actionsheet.widget.ActionSheetFragment actionSheet, boolean canceled) {
                    onEditStateChanged(true);
                }

                @Override
                public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment actionSheet, int actionId) {
                    onCopyChoice(actionId);
                }

            });
            sheet.setActionItems(actions);
            sheet.show();
        }
    }

    /**
     * 6 copies the current page; 7 copies the file that holds the current page, and a page with no
     * file is ignored by copyFile.
     */
    private void onCopyChoice(int actionId) {
        PageItem page;
        switch (actionId) {
            case 6:
                copyPages();
                break;
            case 7: {
                page = getCurrentPage();
                if (sdkModel != null && page != null) {
                    PageGroupItem file = sdkModel.getFileOfPage(page);
                    copyFile(file);
                }
                break;
            }

        }
    }

    /**
     * Locks orientation for the camera; onTakePhoto releases the lock when the photo result
     * arrives with a model present.
     */
    public void takePhoto() {
        AndroidUtils.lockOrientation(true, getActivity());
        CameraUtils.takePhoto(this, 3);

    }

    /**
     * Records with request code 6 and locks orientation first.
     */
    public void takeVideo() {
        AndroidUtils.lockOrientation(true, getActivity());
        CameraUtils.recordVideo(getActivity(), this, 6);
    }

    /**
     * Multi-image picker with request code 7; its results arrive through onPostExecute.
     */
    public void pickPhotos() {
        MediaUtil.startMultiImagePicker(getActivity(), this, 7);
    }

    public void pickVideo() {
        MediaUtil.startVideoPicker(this, 5);
    }

    /**
     * Opens the web-note editor for request 102; onActivityResult creates the file when the result
     * action is CREATE_WEB_NOTE.
     */
    public void createWebNote() {
        WEditorFragment.launchCreate(this.getActivity(), this, 102, null);
    }

    /**
     * Stores the current board as the upload target before opening the desktop file list for
     * request 103.
     */
    public void uploadFromDesktop() {
        if (sdkModel == null)
            return;
        BoardItem3 board = sdkModel.getSession();
        if (board == null) {
            return;
        }
        BoardActionManager.setUploadTarget(board);
        AppUtils.startStackActivityForResult(this.getActivity(), this, 103, RootStackActivity.class,
                DesktopFileListFragment.class.getName(), null);
    }

    /**
     * Opens the import screen and tells it which viewer asked, through "REQUEST_FROM".
     */
    public void importDocuments() {
        Bundle args = new Bundle();
        args.putString("REQUEST_FROM", this.getRequestSource());
        AppUtils.startStackActivity(this.getActivity(), MXStackActivity.class, ImportFragment.class.getName(), args);
    }

    /**
     * Passes the data path as the download folder, the request source and the flattened flag.
     */
    public void importFromDropbox() {
        Bundle args = new Bundle();
        String path = ApplicationDelegate.getDataPath();
        args.putString("downloads", path);
        args.putString("REQUEST_FROM", this.getRequestSource());
        args.putBoolean("flattened", this.isFlattened());
        // Dropbox is set as the active cloud provider before either screen opens.
        CloudStorageManager.getInstance().setProvider(DropboxSessionManager.getInstance());
        // A logged-in session goes straight to the cloud file list; otherwise the Dropbox sign-in
        // screen opens with the same arguments.
        if (DropboxSessionManager.getInstance().isLoggedIn()) {
            AppUtils.startStackActivity(this.getActivity(), RootStackActivity.class, CloudFileFragment.class.getName(),
                    args);
        } else {
            AppUtils.startStackActivity(this.getActivity(), RootStackActivity.class, DropboxFragment.class.getName(),
                    args);
        }
    }

    /**
     * Passes the model as it is, including null, to the clip launcher.
     */
    public void createWebClip() {
        ClipFragment.launch(sdkModel, null);
    }

    public void importFromOtherSource() {

    }

    public void attachFromRemote() {

    }

    /**
     * The current board becomes the destination folder and any earlier move target is cleared
     * before the picker opens for request 104.
     */
    public void openBinderPicker() {
        if (sdkModel == null) {
            return;
        }
        if (sdkModel != null) {
            // setup the destination Binder first
            FileBrowserState.getInstance().setDestFolder(sdkModel.getSession());
        }
        // clear out the last move item.
        FileBrowserState.getInstance().setMoveTarget((BoardNode) null);

        Bundle args = new Bundle();
        args.putString("sourceBoardId", sdkModel.getBoardId());
        // Tells the picker which kind of viewer called it; files are shown, and creating a binder
        // or listing the current binder is turned off.
        args.putString("@pageview_activity@", "AbsPageViewActivity");
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        AppUtils.startStackActivityForResult(this.getActivity(), this, 104,
                MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    /**
     * Keeps four things in step: the annotating flag, the orientation lock, DrawSettings' enabled
     * state and the current page fragment's indicator.
     */
    private void setAnnotating(boolean enabled) {
        annotating = enabled;

        if (enabled) {
            AndroidUtils.lockOrientation(true, getActivity());
        } else {
            AndroidUtils.lockOrientation(false, getActivity());
        }

        DrawSettings.getInstance().setEnabled(enabled);

        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment instanceof PageFragment) {
                ((PageFragment) fragment).onIndicatorVisibilityChanged(enabled);
            }
        }

    }

    /**
     * Falls back from the file name, to the page title, to the model's name for the local path, to
     * a formatted "Page n" label. For example, a page with no file, title or path at index 2
     * becomes "Page" formatted with 3; an unknown index leaves null.
     */
    protected String getPageTitle(PageItem pageItem) {
        String title = null;
        if (pageItem == null || sdkModel == null)
            return title;

        // A file uses its own group name and skips the fallbacks.
        if (pageItem instanceof PageGroupItem) {
            title = ((PageGroupItem) pageItem).getPageGroupName();
        } else {
            PageGroupItem item = sdkModel.getFileOfPage(pageItem);
            if (item != null)
                title = item.getPageGroupName();
            if (TextUtils.isEmpty(title))
                title = pageItem.getPageTitle();
            if (TextUtils.isEmpty(title)) {
                String localPath = pageItem.getLocalPath();
                if (!TextUtils.isEmpty(localPath))
                    title = sdkModel.getFileName(localPath);
                else {
                    int position = sdkModel.getPageIndex(pageItem);
                    if (position != -1) {
                        title = ApplicationDelegate.getFormattedString(R.string.Page,
                                new Object[]{Integer.valueOf(position + 1)});
                    }
                }
            }
        }
        return title;
    }

    protected void onSetupHeader(PageItem pageItem) {

    }

    public void onCommentsPanelClicked(View anchor) {

    }

    public void onSettingsClicked(View anchor) {

    }

    /**
     * Starting a drag undoes the last change through the shared UndoManager.
     */
    @Override
    public void onViewDragStart(View anchor) {
        UndoManager.getInstance().undo();
    }

    /**
     * Ending a drag redoes through the shared UndoManager.
     */
    @Override
    public void onViewDragEnd(View anchor) {
        UndoManager.getInstance().redo();
    }

    @Override
    public void bindFooter(View anchor) {

    }

    /**
     * Check if the Binder can be edited or not.
     * 
     * @return editable or not
     */
    protected boolean canEdit() {
        // Only read-write and owner access allow edits; a missing model means no edits.
        if (sdkModel == null)
            return false;
        boolean canEdit = true;
        BinderTypes.BoardAccess access = sdkModel.getSortOrder();
        if (access != BinderTypes.BoardAccess.BOARD_READ_WRITE && access != BinderTypes.BoardAccess.BOARD_OWNER) {
            canEdit = false;
        }
        return canEdit;
    }

    /**
     * Empty text is ignored, and so is text equal to the comment's current value as returned by
     * getFileName; otherwise the current page's store updates it.
     */
    @Override
    public void modifyComment(PageComment comment, String commentText) {
        if (comment == null || TextUtils.isEmpty(commentText))
            return;
        if (TextUtils.equals(comment.getFileName(), commentText)) {
            return;
        }
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            BinderStore2 store = fragment.getPageModel();
            if (store != null) {
                store.updateComment(comment, commentText);
            }
        }
    }

    /**
     * The new comment goes to the store of the page currently shown, with a null second argument
     * and 0L.
     */
    @Override
    public void postComment(String commentText) {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            BinderStore2 store = fragment.getPageModel();
            if (store != null) {
                store.createComment(commentText, null, 0L);
            }
        }
    }

    @Override
    public void onCommentsClosed() {
        closeComments();
    }

    /**
     * Deletes through the current page's store; nothing happens without a fragment or store.
     */
    @Override
    public void deleteComment(PageComment comment) {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            BinderStore2 store = fragment.getPageModel();
            if (store != null) {
                store.deleteComment(comment);
            }
        }
    }

    /**
     * Comment editing follows the board's edit permission.
     */
    @Override
    public boolean canEditComments() {
        return canEdit();
    }

    /**
     * start EditorActivity to open the current selected web note
     */
    private void openWebNoteFile(BinderStore2 fileStore) {
        // Needs a source file and a local vector file, which is read as UTF-8 text.
        if (fileStore == null || !PageUtils.hasSourceFile(fileStore) || fileStore.getLocalVector() == null)
            return;

        StringBuilder builder = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileStore.getLocalVector()), "UTF-8"));
            // readLine drops line endings, and the lines are joined without separators, so the
            // editor gets the content as one run of text.
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            // The editor opens with request 102, and its result goes through onActivityResult's
            // UPDATE branch; an IOException is only logged.
            reader.close();

            WEditorFragment.launchUpdate(this.getActivity(), this, 102,
                    builder.toString(), getPageTitle(getCurrentPage()), fileStore);

        } catch (IOException e) {
            Logger.debug(TAG, "onWebPageEditStarted", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Names ending in .eml or .html are not opened. A store with text content opens now; otherwise
     * the edit is deferred until event 216. fileStore must be non-null.
     */
    public void openDocument(BinderStore2 fileStore) {
        String displayName = fileStore.getPageTitle();
        if (displayName != null && (displayName.endsWith(".eml") || displayName.endsWith(".html"))) {
            return;
        }

        if (PageUtils.hasTextContent(fileStore)) {
            // open webNote
            openWebNoteFile(fileStore);
        } else {
            pendingEdit = true;
        }
    }

    /**
     * Opens the current fragment's page model, if there is a fragment and a model.
     */
    public void openCurrentDocument(View anchor) {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            BinderStore2 fileStore = fragment.getPageModel();
            if (fileStore != null) {
                openDocument(fileStore);
            }
        }
    }

    public void onSearchModeChanged(boolean searchMode) {
    }

    /**
     * Reads the "caller_annotation_sdk" argument; without arguments this is false.
     */
    protected boolean hasCallerAnnotation() {
        Bundle data = super.getArguments();
        if (data == null)
            return false;

        return data.getBoolean("caller_annotation_sdk");
    }

    /**
     * Passes rotation to the current page fragment, if there is one.
     */
    private void rotateCurrentPage() {
        if (pagerAdapter == null) {
            return;
        }
        PageFragment fragment = (PageFragment) pagerAdapter.getCurrentFragment();
        if (fragment == null) {
            return;
        }
        fragment.onRotateClicked();
    }

    /**
     * Copy pages.
     * */
    private void copyPages() {
        // A file is copied as a whole. A plain page is handed to the binder picker through the
        // shared BoardActionManager state, with the "action_copy_pages" action type, and only
        // folders are shown.
        final PageItem currentPage = getCurrentPage();
        if (sdkModel == null || currentPage == null) {
            return;
        }

        if (currentPage instanceof PageGroupItem) {
            this.copyFile((PageGroupItem) currentPage);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("sourceBoardId", sdkModel.getBoardId());
            bundle.putBoolean("only_show_folders", true);

            // store the current page to be copied
            List<PageItem> copiedPages = Arrays.asList(currentPage);
            // The page, the target board from the meet session state and the model are stored in
            // the shared manager rather than in the bundle.
            BoardActionManager copyState = BoardActionManager.getInstance();
            copyState.setSelectedPages(copiedPages);
            // set the action type
            bundle.putString("action_type", "action_copy_pages");
            copyState.setTargetBoard(MeetSessionState.getInstance().getBoard());
            copyState.setBoardController(sdkModel);

            AppUtils.startStackActivity(this.getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(),
                    bundle);
        }
    }

    /**
     * Copy a specific file.
     * 
     * @param file the file to be copied
     */
    private void copyFile(PageGroupItem file) {
        if (file == null)
            return;
        // Remembered so that copy success can replay it, and marked as selected so that the replay
        // selects the page that shows it.
        copiedFile = file;
        Bundle bundle = new Bundle();
        // sdkModel is used without a check, so callers must have verified it.
        bundle.putString("sourceBoardId", sdkModel.getBoardId());
        bundle.putBoolean("only_show_folders", true);
        setSelectedPageId(file.getPageGroupKey());
        // store the current file to be copied
        List<PageGroupItem> fileList = Arrays.asList(file);
        BoardActionManager copyState = BoardActionManager.getInstance();
        copyState.setFilesToCopy(fileList);
        // set the action type
        bundle.putString("action_type", "action_copy");
        copyState.setTargetBoard(MeetSessionState.getInstance().getBoard());
        copyState.setBoardController(sdkModel);

        AppUtils.startStackActivity(this.getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(),
                bundle);
    }

    /**
     * Show share operation.
     */
    public void shareCurrent() {
        // Files are shared through their content view and plain pages by linking; a null page
        // reaches sharePage, which returns.
        final PageItem currentPage = getCurrentPage();
        if (currentPage instanceof PageGroupItem) {
            PageGroupItem groupItem = (PageGroupItem) currentPage;
            shareFile(groupItem);
        } else {
            sharePage(currentPage);
        }
    }

    /**
     * The shared helper is released and reconfigured with the model, the activity and the current
     * page before share() runs.
     */
    private void saveToAlbum() {
        // clear out the share status
        PageShareHelper.getInstance().release();
        PageShareHelper.getInstance().setRenderer(sdkModel);
        PageShareHelper.getInstance().setActivity(getActivity());
        PageShareHelper.getInstance().setPage(getCurrentPage());
        PageShareHelper.getInstance().share();
    }

    /**
     * A utility method to rename a page
     */
    private void rename() {
        // The dialog title is the file's path plus its name; for a page inside a file it is the
        // path plus the page's title.
        if (sdkModel == null) {
            return;
        }
        PageItem page = getCurrentPage();
        if (page == null) {
            return;
        }

        final PageItem currentPage = page;
        final PageGroupItem pgItem;
        boolean isFile = page instanceof PageGroupItem;
        if (isFile) {
            pgItem = (PageGroupItem) page;
        } else {
            // A plain page is renamed through its file when it has one, so renaming a page inside
            // a file renames the file.
            pgItem = sdkModel.getFileOfPage(page);
        }
        String title = null;
        if (pgItem != null) {
            String path = sdkModel.getFilePath(pgItem);
            if (isFile) {
                title = path + pgItem.getPageGroupName();
            } else {
                title = path + page.getPageTitle();
            }
        }

        LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.dialog_with_edit, null);

        final EditText editText = (EditText) layout.findViewById(R.id.editText);
        // The field is prefilled with the display title from getPageTitle, not with the dialog
        // title built above.
        editText.setText(this.getPageTitle(page));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Without a file, or with an empty path and name, the title falls back to "Rename File" or
        // "Title".
        if (TextUtils.isEmpty(title)) {
            title = (isFile) ? ApplicationDelegate.getString(R.string.Rename_File) : ApplicationDelegate
                    .getString(R.string.Title);
        }
        builder.setTitle(title);

        builder.setView(layout);
        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.hideSoftKeyboard(getActivity(), editText);
                String title = editText.getText().toString();
                // Empty input is ignored; otherwise the file is renamed, or the page title is set
                // when there is no file.
                if (!TextUtils.isEmpty(title)) {
                    if (pgItem != null) {
                        sdkModel.renameFile(pgItem, title);
                    } else {
                        // the currentPage of type PageItem will only have name property.
                        sdkModel.setPageTitle(currentPage, title);
                    }
                    // The title on the pager's primary fragment is refreshed after a rename and
                    // also on cancel.
                    pager.getPrimaryFragment().refreshTitle();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.hideSoftKeyboard(getActivity(), editText);
                pager.getPrimaryFragment().refreshTitle();
            }
        });
        final Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Null-safe; the getters below rely on it before they touch the list.
     */
    public boolean hasPages() {
        return pages != null && !pages.isEmpty();
    }

    /**
     * Out-of-range positions give null. For example, with three pages, position 3 and position -1
     * both return null.
     */
    public PageItem getPageAt(int position) {
        if (!hasPages()) {
            return null;
        }
        if (position >= 0 && position < pages.size()) {
            return pages.get(position);
        }
        return null;
    }

    /**
     * Matches by equals; -1 when the list is missing, empty or has no equal page.
     */
    public int indexOfPage(PageItem page) {
        if (!hasPages()) {
            return -1;
        }
        return pages.indexOf(page);
    }

    /**
     * An utility method to find the index of the given page. NOTE: This method doesn't depend on
     * the {@link PageItem#equals(Object)}. It uses {@link PageItem#isSamePage(PageItem)} to test
     * whether the two pages are the same instead.
     * 
     * @param page the page to find, {@code null} is considered as "not found".
     * @return The index of the given page. Return -1 if no such page found.
     */
    public int findPageIndex(PageItem page) {
        if (!hasPages()) {
            return -1;
        }
        for (int i = 0; i < pages.size(); i++) {
            PageItem pi = pages.get(i);
            // Test the pointer first.
            if (pi == page) {
                return i;
            }
            // Then compare with isSamePage.
            if (pi != null && pi.isSamePage(page)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fill the pages list from SDK
     */
    protected List<PageItem> loadPages() {
        // Returns an empty list, not null, when there is no model; nulls from the model are
        // skipped.
        if (sdkModel == null) {
            return new ArrayList<PageItem>();
        }
        BoardNode folder = getPrimaryFolder();
        List<PageItem> items = sdkModel.getPagesInFolder(folder);
        List<PageItem> pageItems = new ArrayList<PageItem>();
        if (items != null) {
            for (PageItem item : items) {
                if (item == null)
                    continue;
                // A file that has a page is replaced by the page found under its page key, and is
                // dropped if that lookup fails; a file with no page stays in the list as the file
                // itself.
                if (item instanceof PageGroupItem) {
                    PageGroupItem pgItem = (PageGroupItem) item;
                    if (pgItem.getPage() != null) {
                        PageItem cvtItem = sdkModel.findPageById(pgItem.getPageKey());
                        if (cvtItem != null) {
                            pageItems.add(cvtItem);
                        }
                    } else {
                        pageItems.add(pgItem);
                    }
                } else {
                    pageItems.add(item);
                }
            }
        }
        return pageItems;
    }

    /**
     * Folder whose pages loadPages shows.
     */
    protected abstract BoardNode getPrimaryFolder();

    /**
     * Lets subclasses drop waiting keys, for example after a cancelled import.
     */
    protected void clearPendingFileNames() {
        if (pendingFileNames != null)
            pendingFileNames.clear();
    }

    /**
     * Ignores empty names and duplicates, so each key is waited for once.
     */
    protected void addPendingFileName(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return;
        if (pendingFileNames != null && !pendingFileNames.contains(fileName)) {
            pendingFileNames.add(fileName);
        }
    }

    /**
     * The file is resolved when Delete is pressed, not when the dialog opens, so it follows the
     * page shown at that moment.
     */
    private void confirmDeleteFile() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.Confirm);
        builder.setMessage(R.string.Do_you_want_to_delete_the_file);
        builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (sdkModel != null) {
                    // A file is deleted directly; a plain page deletes the file that holds it, and
                    // a page with no file deletes nothing.
                    PageItem currentPage = getCurrentPage();
                    PageGroupItem groupItem = null;
                    if (currentPage instanceof PageGroupItem) {
                        groupItem = (PageGroupItem) currentPage;
                    } else if (currentPage != null) {
                        groupItem = sdkModel.getFileOfPage(currentPage);
                    }
                    if (groupItem != null) {
                        List<PageGroupItem> list = Arrays.asList(groupItem);
                        sdkModel.deleteFiles(list);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void boardTagCreated(BoardInfo tagInfo) {
    }

    @Override
    public void boardTagDeleted(BoardInfo tagInfo) {
    }

    @Override
    public void boardTagUpdated(BoardInfo tagInfo) {
    }

    @Override
    public void onBoardTagCreateRequestSuccess() {
    }

    @Override
    public void onBoardTagCreateRequestFailed(int errorCode, String message) {
    }

    /**
     * The action panel's selected-tool and selected-colour buttons and the list slots of
     * ItemViewCallback, and the panel's own state reports (PageDetailCallback): the panel itself
     * reopens the tool picker or palette and the page view keeps its layout, so nothing more is done
     * here; the live share and the touch handler use them as they are.
     */
    @Override
    public void onViewMoved(View view) {
    }

    @Override
    public void onViewLongPressed(View view) {
    }

    @Override
    public void bindHeader(View header) {
    }

    @Override
    public void hideOverlay(View view) {
    }

    @Override
    public void onViewSelected(View view) {
    }

    @Override
    public void onViewDeselected(View view) {
    }

    @Override
    public void onViewExpanded(View view) {
    }

    @Override
    public void onViewCollapsed(View view) {
    }

    @Override
    public void onViewDismissed(View view) {
    }

    @Override
    public void onViewShown(View view) {
    }

    @Override
    public void onAnnotationBarChanged(boolean state) {
    }

    @Override
    public void onPanelHiddenChanged(boolean state) {
    }

    @Override
    public void onPanelVisibilityChanged(boolean state) {
    }
}
