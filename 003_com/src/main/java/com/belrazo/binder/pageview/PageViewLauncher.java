/*
 * Hosts the page viewer and starts it. Each static open method stores the board and starting page
 * in the PageViewManager singleton, then starts PageViewActivity with boolean extras that pick the
 * opening mode. onCreate builds a BoardBase model before the activity's own setup, then places a
 * PageViewFragment in the content container, reusing one left from a re-created activity.
 * refreshBoardModel loads the board once per intent, guarded by modelInited, and onNewIntent
 * resets that guard and rebuilds the fragment. The activity also handles event-bus messages for
 * importing pages and queuing local files, hides a web-page indicator after a delay, and frees
 * shared state when finishing.
 */
package com.belrazo.binder.pageview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardListenerAdapter;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.navigation.BackPressHandler;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.service.AudioPlayerController;
import com.belrazo.binder.share2.PageShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.widget.ProgressHud;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Launch the {@link PageViewActivity}.
 */
public abstract class PageViewLauncher extends MediaPickerActivity implements
        PageViewFragment.ToolbarListener,
        PageViewFragment.PageCallback
{

    private static final String LOG_TAG = "PageView";

    /**
     * Must be set before a launch creates a fragment, because createContentFragment calls
     * getName() on it.
     */
    private static Class<? extends PageViewFragment> fragmentClass;

    public static void setFragmentClass(Class<? extends PageViewFragment> fragmentClass) {
        PageViewLauncher.fragmentClass = fragmentClass;
    }

    /**
     * Opens with no mode extras; a group item is only logged, not rejected.
     */
    public static void openPageViewAtPage(Context context, BoardItem3 board,
            PageItem startedPage) {
        if (startedPage instanceof PageGroupItem)
            Log.w(LOG_TAG, "openPageViewAtPage(), the started page is a file");
        PageViewManager.getInstance().setPageSource(board);
        PageViewManager.getInstance().setPrimaryPage(startedPage);
        Intent intent = new Intent(context, PageViewActivity.class);
        context.startActivity(intent);
    }

    /**
     * The annotation extra is acted on once in handleIntentExtras; an SDK caller also gets no
     * transition animation.
     */
    public static void openPageViewWithAnnotation(Context context, BoardItem3 board,
            PageItem startedPage, boolean callerAnnotationSdk) {
        PageViewManager.getInstance().setPageSource(board);
        PageViewManager.getInstance().setPrimaryPage(startedPage);
        Intent intent = new Intent(context, PageViewActivity.class);
        intent.putExtra("autoEnableAnno", true);
        intent.putExtra("caller_annotation_sdk", callerAnnotationSdk);
        if (callerAnnotationSdk)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * The web document is opened in handleIntentExtras once the activity resumes.
     */
    public static void openWebDocumentEditor(Context context, BoardItem3 board,
            PageItem startedPage,  boolean callerAnnotationSdk) {
        PageViewManager.getInstance().setPageSource(board);
        PageViewManager.getInstance().setPrimaryPage(startedPage);
        Intent intent = new Intent(context, PageViewActivity.class);
        intent.putExtra("autoEditWebDoc", true);
        context.startActivity(intent);
    }

    /**
     * The extra is not read here; it reaches the fragment only through the intent extras handed to
     * it in setupContent.
     */
    public static void startRecordingOnOpen(Context context, BoardItem3 board,
            PageItem startedPage) {
        PageViewManager.getInstance().setPageSource(board);
        PageViewManager.getInstance().setPrimaryPage(startedPage);
        Intent intent = new Intent(context, PageViewActivity.class);
        intent.putExtra("startRecording", true);
        context.startActivity(intent);
    }

    /**
     * Unlike openPageViewAtPage, a group item throws here, and the page fetcher is stored as well.
     */
    public static void openPageViewWithComment(Context context, BoardItem3 board,
            BoardNode pageFetcher, PageItem startedPage) {
        if (startedPage instanceof PageGroupItem)
            throw new IllegalArgumentException(
                    "The value of <startedPage> parameter cannot be a file object.");
        PageViewManager.getInstance().setPageSource(board);
        PageViewManager.getInstance().setPrimaryPage(startedPage);
        PageViewManager.getInstance().setPageFetcher(pageFetcher);
        Intent intent = new Intent(context, PageViewActivity.class);
        intent.putExtra("autoEnableComment", true);
        context.startActivity(intent);
    }

    private ImageView webIndicator;
    /**
     * False until the board is refreshed for the current intent; onNewIntent sets it back to
     * false.
     */
    protected boolean modelInited;
    /**
     * Created once in initSdkViewModel and set to null in onDestroy after cleanup.
     */
    protected BoardBase sdkModel;
    protected PageViewFragment contentFragment;

    /**
     * Back is offered in order to the open comments panel, then the fragment, then the global
     * BackPressHandler, and only then to the default behavior.
     */
    @Override
    public void onBackPressed() {
        if (this.contentFragment != null) {
            if (this.contentFragment.isCommentsVisible()) {
                this.contentFragment.hideCommentsLayout();
                return;
            }
            if (this.contentFragment.onBackHandled(false)) {
                return;
            }
        }
        if (!BackPressHandler.getInstance().handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        // The model must exist before super.onCreate, because that call re-attaches fragments from
        // a saved state and onAttachFragment hands them sdkModel.
        this.initSdkViewModel();

        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_page_detail);
        webIndicator = (ImageView) findViewById(R.id.iv_web_indicator);
        webIndicator.setVisibility(View.GONE);

        // setupContent calls initSdkViewModel again, which does nothing now that sdkModel is set.
        this.setupContent();

        EventBus.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but each extra is removed once read, so each mode starts only once
        // per intent.
        handleIntentExtras();
    }

    /**
     * False for a null board; otherwise compares against the board stored by the open methods.
     */
    boolean isCurrentBoard(BoardItem3 board) {
        if (board == null)
            return false;
        BoardItem3 inputBinder = PageViewManager.getInstance().getPageSource();
        return board.isSameBoard(inputBinder);
    }

    @Override
    public void onNoPages() {
        // Here we finish this PageViewActivity if no page can be shown to user.
        super.finish();
    }

    /**
     * The first PageViewFragment attached becomes contentFragment and triggers the one board
     * refresh. Page fragments get the model and, once the content fragment is known, use it as
     * their listener.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.d(LOG_TAG, "onAttachFragment fragment=" + fragment);
        super.onAttachFragment(fragment);
        if (fragment instanceof PageViewFragment) {
            ((PageViewFragment) fragment).setSdkModel(this.sdkModel);
            if (this.contentFragment == null) {
                this.contentFragment = (PageViewFragment) fragment;
                // Refresh SDK viewModel after the PageViewFragment attached.
                this.refreshBoardModel();
            }
        }
        if (fragment instanceof PageFragment) {
            ((PageFragment) fragment).setPageManager(this.sdkModel);
            if (this.contentFragment != null)
                ((PageFragment) fragment).setListener(contentFragment);
        }
        Log.d(LOG_TAG, "onAttachFragment end fragment=" + fragment);
    }

    @Override
    public void selectPicture() {
        // The picker result comes back to the content fragment with request code 8.
        MediaUtil.startImagePicker(contentFragment, 8);
    }

    /**
     * Prepare the SDK model of board view.
     */
    protected void initSdkViewModel() {
        Log.d(LOG_TAG, "onInitSdkViewModel start mSdkModel=" + this.sdkModel);
        // After re-creation a fragment already sits in the container, so the board is refreshed
        // right away for that restored fragment.
        if (this.sdkModel == null) {
            // Restore the SDK model
            this.sdkModel = ApplicationDelegate.getClient().createBoardBase();
            if (this.restoreContentFragment()) {
                // Will be a new PageViewFragment if reach here as the activity was re-created.
                this.refreshBoardModel();
            }
        }

        Log.d(LOG_TAG, "onInitSdkViewModel end mSdkModel.id=" + this.sdkModel.getBoardId());
    }

    private void handleIntentExtras() {
        Intent intent = super.getIntent();
        if (intent != null) {
            // Each extra is removed before it is acted on, so a later onResume finds it gone.
            if (intent.hasExtra("autoEnableComment")) {
                boolean autoEnableComment = intent.getBooleanExtra("autoEnableComment", false);
                intent.removeExtra("autoEnableComment");
                if (autoEnableComment && this.contentFragment != null) {
                    // Open page comment layout.
                    this.contentFragment.onCommentsClicked(null);
                }
            }
            if (intent.hasExtra("autoEnableAnno")) {
                boolean autoEnableAnno = intent.getBooleanExtra("autoEnableAnno", false);
                intent.removeExtra("autoEnableAnno");
                if (autoEnableAnno && this.contentFragment != null) {
                    // Passing true starts annotation mode here, where the back handler gets false.
                    this.contentFragment.onBackHandled(true);
                }
            }
            if (intent.hasExtra("autoEditWebDoc")) {
                intent.removeExtra("autoEditWebDoc");
                PageItem pageItem = PageViewManager.getInstance().getPrimaryPage();
                // Builds a page view for the stored primary page and shows it in the content
                // fragment.
                com.belrazo.binder.board.BinderStore2 pView = this.sdkModel.createPageView(pageItem, null);
                this.contentFragment.showPage(pView);
            }
        }
    }

    /**
     * Prepare the SDK model of board view and interactive view component.
     */
    protected void setupContent() {
        this.initSdkViewModel();

        // A new fragment gets the model and starting page before it is added, then the board is
        // refreshed; a restored fragment only gets the current model.
        if (this.restoreContentFragment() == false ) {
            // Create the PageViewFragment or sub-class of it with passing the SDK viewModel.
            this.contentFragment = this.createContentFragment();
            contentFragment.setSdkModel(this.sdkModel);
            PageItem startedPage = PageViewManager.getInstance().getPrimaryPage();
            contentFragment.setInitialPage(startedPage);

            // Add the PageViewFragment with the extras of this activity's Intent.
            Intent intent = super.getIntent();
            FragmentUtils.addFragment(getSupportFragmentManager(), contentFragment, intent.getExtras());
            // Refresh SDK viewModel after the PageViewFragment attached.
            this.refreshBoardModel();
        } else {
            // The PageViewFragment is shown, so only refresh the fragment.
            contentFragment.setSdkModel(this.sdkModel);
        }

        // Both callbacks are set on either path, so a restored fragment reports back to this
        // activity too.
        if (contentFragment != null)
            this.contentFragment.setPageCallback(PageViewLauncher.this);

        if (this.contentFragment != null) {
            this.contentFragment.setToolbarListener(this);
        }
    }

    // Restore the previously created fragment, if any.
    protected boolean restoreContentFragment() {
        FragmentManager fragmentManager = super.getSupportFragmentManager();
        // A fragment found in the container means the activity was re-created, and that fragment
        // is reused as the content.
        if (fragmentManager.findFragmentById(R.id.layout_content_container) != null) {
            // Reach here as the Activity is re-created.
            this.contentFragment = (PageViewFragment) fragmentManager
                    .findFragmentById(R.id.layout_content_container);
            return true;
        }
        return false;
    }

    // Refresh the board SDK viewModel
    protected void refreshBoardModel() {
        BoardItem3 inputBinder = PageViewManager.getInstance().getPageSource();

        Log.i(LOG_TAG, "onInitSdkViewModel inputBinder=" + inputBinder
                + ", mIsModelInited=" + this.modelInited);
        // The board is refreshed at most once per launch intent, whichever of
        // initSdkViewModel, onAttachFragment or setupContent gets here first.
        if (!this.modelInited) {
            // Loads the stored board into the model with the content fragment as the receiver; the
            // flag then stops the other two callers from loading it again.
            this.sdkModel.refreshBoard(contentFragment, inputBinder, true, false);
            this.modelInited = true;
        }
    }

    protected PageViewFragment createContentFragment() {
        // Instantiated by class name with no arguments, so the class set through setFragmentClass
        // must be a PageViewFragment.
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName());
        return (PageViewFragment) fragment;
    }

    /**
     * This will be called when the PageViewActivity is re-launched and re-used.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets onResume read the new extras. Clearing modelInited makes the new board
        // load, and the old fragment is removed so setupContent builds a fresh one.
        super.setIntent(intent);
        this.modelInited = false;

        if (this.contentFragment != null) {
            FragmentUtils.removeFragment(getSupportFragmentManager(),
                    R.id.layout_content_container);
            this.contentFragment = null;
        }
        // Refresh the page-view by new new intent extras.
        this.setupContent();
    }

    @Override
    public void onPageDisplayed(PageItem pageItem, boolean bShowAnnot, boolean bShowUnreadDialog) {
        Log.d(LOG_TAG, "onPageSwitched bShowAnnot=" + bShowAnnot);
        // Web and URL pages show the indicator, and message 1 hides it 1000 ms later; other page
        // types hide it at once.
        if (pageItem != null && webIndicator != null) {
            BinderTypes.PageType pageType = pageItem.getPageType();
            if (pageType == BinderTypes.PageType.PAGE_TYPE_WEB
                    || pageType == BinderTypes.PageType.PAGE_TYPE_URL) {
                // Show the web page indicator
                webIndicator.setVisibility(View.VISIBLE);
                // Hide the indicator after 1 second
                handler.sendEmptyMessageDelayed(1, 1000);
            } else {
                webIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPagesReset() {

    }

    @Override
    public void onPageFocused(PageItem pageItem) {

    }

    @Override
    public void onAnnotationToggled(boolean isAnnotating) {

    }

    protected BoardItem3 getCurrentBoard() {
        // Reads the board from sdkModel, so callers must make sure the model is not null.
        return this.sdkModel.getSession();
    }

    /**
     * True when the binder is the one shown here. Returns false when either binder is null, so two
     * unknown binders never count as the same.
     */
    protected boolean shouldFinishFor(BoardItem3 binder) {
        // The model is checked first because onDestroy sets it to null.
        BoardItem3 current = this.sdkModel != null ? getCurrentBoard() : null;
        if (current != null && binder != null) {
            return binder.isSameBoard(current);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(LOG_TAG, "onPause");
        // If pausing because the activity is being finished....
        if (super.isFinishing()) {
            // Clear the page cache.
            PageFragment.getPageCache().clear();
            // clear the inputBinder
            PageViewManager.getInstance().clear();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        // Unregisters from the bus before the model is cleaned up, so no event reaches a
        // cleaned-up model.
        EventBus.getInstance().unregister(this);

        PageShareHelper.getInstance().release();

        if (this.sdkModel != null) {
            this.sdkModel.cleanup();
            this.sdkModel = null;
        }

        // Stop the audio if it's running.
        if (super.isFinishing() && AudioPlayerController.getInstance().isPlaying()) {
            AudioPlayerController.getInstance().stop(this, null);
        }

        super.onDestroy();
    }

    /**
     * Message 164 copies pages into the shown board when the bundle's sourceBoardId matches its
     * key. Message 166 queues local files when the request came from "PAGE_VIEW".
     */
    protected void processEvent(com.belrazo.binder.event.Message event) {
        switch (event.getWhat()) {
            case 164: {
                Bundle bundle = event.getBundle();
                if (bundle != null) {
                    String srcBinderId = bundle.getString("sourceBoardId");
                    if (this.getCurrentBoard() != null
                            && TextUtils.equals(this.getCurrentBoard().getBoardKey(), srcBinderId)) {
                        ProgressHud.show(this, ApplicationDelegate.getString(R.string.Import));
                        // A second model is opened on the current board for the copy, and both
                        // callbacks clean it up and close the progress display.
                        final BoardBase mSdkModel = ApplicationDelegate.getClient().createBoardBase();
                        mSdkModel.openBoardDefault(new BoardListenerAdapter() {
                            @Override
                            public void onBoardPageCopyRequestSuccess() {
                                mSdkModel.cleanup();
                                ProgressHud.dismiss2();
                            }

                            @Override
                            public void onBoardPageCopyRequestFailed(int errorCode,
                                    String errorMsg) {
                                mSdkModel.cleanup();
                                ProgressHud.dismiss2();
                            }
                        }, this.getCurrentBoard());
                        // Snapshots come from the object, file names from arg3 and the source
                        // board from arg1, and they are attached only when arg1 is a board.
                        if (event.arg1 instanceof BoardItem3) {
                            List snapshots = (List) event.getObj();
                            List fileNames = (List) event.arg3;
                            BoardItem3 srcBinder = (BoardItem3) event.arg1;
                            mSdkModel.attachFilesToPages(snapshots, fileNames, srcBinder, null, false);
                        }
                    }
                }
                break;
            }
            case 166: {
                if ("PAGE_VIEW".equals(event.getBundle().getString("REQUEST_FROM"))) {
                    // The reply-to slot carries the list of local file URLs for this message.
                    List<String> localUrls = (List<String>) event.getReplyTo();
                    queueFiles(localUrls);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each entry is {localUrl, randomUUID}; the UUID is passed to createFileWithSize as its latestPage.
     */
    private Queue<String[]> pendingFiles = null;
    /**
     * Set while the queue drains, so a nested queueFiles call only adds entries, and the outer
     * loop inserts them in order.
     */
    private boolean draining = false;

    /**
     * Each URL gets its own random UUID when queued, and the result is always true. For example,
     * two URLs queued while idle become two createFileWithSize calls in the order given.
     */
    public boolean queueFiles(List<String> localUrls) {
        if (pendingFiles == null) {
            pendingFiles = new LinkedList<String[]>();
        }
        for (int i = 0; i < localUrls.size(); i++) {
            pendingFiles.offer(new String[]{ localUrls.get(i), UUID.randomUUID().toString() });
        }
        if (draining) {
            return true;
        }
        draining = true;
        while (!pendingFiles.isEmpty()) {
            String[] p = pendingFiles.poll();
            if (p == null) {
                continue;
            }
            insertPendingFile(p);
        }
        draining = false;
        return true;
    }

    private void insertPendingFile(String[] p) {
        BoardItem3 curBoard = getCurrentBoard();
        // With no board or model, the polled entry is dropped, not re-queued.
        if (curBoard == null || sdkModel == null) return;
        sdkModel.createFileWithSize(p[0], null, 0, 0, p[1], null);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The menu key (PageViewActivity.onCreateOptionsMenu) opens the page's more-actions menu,
     * anchored on the page view.
     */
    protected void setupMenu() {
        // The more-actions menu needs the fragment's view as its anchor, so nothing happens before
        // that view exists.
        if (this.contentFragment != null && this.contentFragment.getView() != null) {
            this.contentFragment.onMoreClicked(this.contentFragment.getView());
        }
    }

    @Override
    public void onToolbarShown() {
        AndroidUtils.lockOrientation(false, this);
    }

    @Override
    public void onCountdownStarted() {

    }

    /////////////////////////////////////////////////////////////////////

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Hide the webIndicator
                    if (webIndicator != null) {
                        webIndicator.setVisibility(View.GONE);
                        super.removeMessages(1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 100 finishes the activity; every result is still passed on
        // to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: {
                    super.finish();
                    break;
                }
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
