/*
 * Runs the page detail screen. It shows a pager of pages with a horizontal thumbnail strip kept in
 * step with it, a child comments fragment, and an action panel of annotation tools. The primary
 * (default) page, the secondary (current) page and the folder pages load from all live in the
 * PageViewManager singleton. onBoardLoadSuccess settles them before it builds the adapters,
 * selects the first page and loads comments. Annotating drives the NoteRecorder singleton: the
 * countdown starts it, and dismissal or the record panel stops it. Frames are captured when
 * scrolling settles and on some bus events, and a saved recording has its metadata read before it
 * goes to a share screen.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.media.NoteRecorder;
import com.belrazo.binder.page.DrawSettings;
import com.belrazo.binder.share.ShareFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.DateUtils2;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.widget.PageDetailActionPanel;
import com.belrazo.binder.widget.PageDetailView;
import com.belrazo.binder.widget.RecordPanel;
import com.belrazo.binder.widget.ProgressHud;

import it.sephiroth.android.library.widget.HListView;
import it.sephiroth.android.library.widget.AdapterView;

import java.io.FileInputStream;
import java.io.IOException;

public abstract class PageDetailFragment extends PageViewFragment implements NoteRecorder.RecorderListener, RecordPanel.RecordPanelListener {
    private static final String TAG = "PageDetail";
    /**
     * Declared as PageDetailView, but initViews only ever assigns a PageDetailActionPanel, so the
     * later casts to that type are guarded by instanceof. It is null until initViews runs, which
     * is why many methods check it first.
     */
    private PageDetailView actionPanel;

    @Override
    protected void initAdapter() {
        // Both adapters are filled from one freshly loaded list, so pager positions and thumbnail
        // positions match index for index.
        pages = loadPages();
        pagerAdapter.setPages(pages);
        thumbnailAdapter.reload2(pages);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters are created before any view exists so that view setup can attach them. The
        // pager adapter gets sdkModel as the page provider for every page fragment it builds.
        thumbnailAdapter = new PageThumbnailAdapter(ApplicationDelegate.getContext());
        pagerAdapter = new PagesPagerAdapter(getChildFragmentManager(), this.sdkModel);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation the comments fragment is added, and executePendingTransactions makes
        // it exist before the listener wiring below. After a restore the fragment manager has
        // already re-created it, so it is looked up by its container id instead.
        if (savedInstanceState == null) {
            commentController = new CommentsFragment();
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.layout_comments_holder, commentController);
            ft.commit();
            fm.executePendingTransactions();
        } else {
            // Try to find the fragment by ID
            FragmentManager fm = getChildFragmentManager();
            commentController = (CommentsFragment) fm.findFragmentById(R.id.layout_comments_holder);
        }

        // The lookup after a restore can return null, and in that case the wiring is skipped.
        if (null != commentController) {
            commentController.setListener(this);
            commentController.setCommentSource(this.sdkModel);
        }

        HListView listView = actionPanel.getPageThumbListView();
        listView.setAdapter(thumbnailAdapter);
        listView.setOnItemClickListener(this);

        // Restores the thumbnail highlight to match the pager when the view is rebuilt; a position
        // of -1 is treated as no selection.
        if (pager != null) {
            int position = pager.getCurrentItem();
            if (position != -1) {
                listView.setItemChecked(position, true);
                listView.setSelection(position);
            }
        }

    }

    /**
     * Gives the comments fragment the view state of the current page, and creates that page view
     * on sdkModel (with a null second argument) when none exists yet. It does nothing when there
     * is no comments fragment, model or current page.
     */
    private void startPrimaryEditing() {
        if (commentController == null) {
            return;
        }

        PageItem page = getCurrentPage();
        if (sdkModel != null && page != null) {
            BinderStore2 pageView = sdkModel.getPageView(page);
            if (pageView == null) {
                pageView = sdkModel.createPageView(page, null);
            }

            commentController.onCommentsLoaded(pageView);
        }
    }

    @Override
    protected void onEditStateChanged(boolean active) {
        if (actionPanel != null) {
            actionPanel.setAutoHideEnabled(active);
        }
    }

    /**
     * Keeps the checked thumbnail in step with swipes. The adapter check avoids selecting in the
     * list before onViewCreated has attached its adapter.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        startPrimaryEditing();

        HListView listView = actionPanel.getPageThumbListView();
        if (listView != null && listView.getAdapter() != null) {
            listView.setItemChecked(position, true);
            listView.setSelection(position);
        }
    }

    /**
     * After the superclass has handled the tap, the tapped thumbnail is marked as checked.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        super.onItemClick(l, v, position, id);

        HListView listView = actionPanel.getPageThumbListView();
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
    }

    /**
     * Also reached from onIndicatorClick, after the floating record panel's recording flag has
     * been cleared.
     */
    @Override
    protected void closeComments() {
        super.closeComments();

        if (this.pageCallback != null) {
            this.pageCallback.onPagesReset();
        }

        if (actionPanel != null) {
            actionPanel.hideControls();
        }
    }

    /**
     * Consumes the back press when force is set or the annotation group is visible, and switches
     * the panel to its annotation tools. processEvent passes force=true for code 240.
     */
    @Override
    public boolean onBackHandled(boolean force) {
        if (actionPanel == null) {
            return false;
        }

        if (force || actionPanel.isAnnotationGroupVisible()) {
            actionPanel.showAnnotationTools();
            return true;
        }

        return false;
    }

    /**
     * Pages load from the folder stored in PageViewManager, which onBoardLoadSuccess may replace
     * with the source of a loaded group.
     */
    @Override
    protected BoardNode getPrimaryFolder() {
        return PageViewManager.getInstance().getPageFetcher();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected void initViews(View root) {
        // The panel is inflated from a ViewStub with a fixed layout. The cast expects that layout
        // to hold a PageDetailActionPanel with this id.
        ViewStub vs = (ViewStub) root.findViewById(R.id.MX_ActionPanel_Stub);
        vs.setLayoutResource(R.layout.older_page_detail_action_panel);
        PageDetailActionPanel actionPanel = (PageDetailActionPanel) vs.inflate().findViewById(R.id.MX_PageDetail_ActionPanel);
        // Without edit rights, the tool buttons are hidden and annotation mode is turned off
        // before the panel is stored.
        if (!canEdit()) {
            actionPanel.setToolButtonsVisible(false, false);
            actionPanel.setAnnotationMode(false);
            actionPanel.tryEnterAnnotationMode(false);
        }
        this.actionPanel = actionPanel;
        this.actionPanel.setOnPageDetailControlPanelListener(this);
        this.actionPanel.setCallback(this);
        // Default pen, highlight and arrow styles. Colours are indexes into
        // DrawSettings.PRESET_COLORS, so that array needs at least seven entries (index 6).
        this.actionPanel.setDefaultPenSize(4);
        this.actionPanel.setDefaultPenColor(DrawSettings.PRESET_COLORS[3]);
        this.actionPanel.setDefaultHighlightSize(9);
        this.actionPanel.setDefaultHighlightColor(DrawSettings.PRESET_COLORS[6]);
        this.actionPanel.setDefaultArrowSize(9);
        this.actionPanel.setDefaultArrowColor(DrawSettings.PRESET_COLORS[6]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Registers this fragment for the recorder callbacks, onRecordingStarted and
        // onRecordingSaved.
        NoteRecorder.getInstance().setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the one-shot startRecording argument; see stopPrimaryEditing.
        stopPrimaryEditing();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An active recording is stopped with true only when the activity is finishing; an
        // ordinary pause leaves it running.
        if (getActivity().isFinishing()) {
            if (NoteRecorder.getInstance().isRecording()) {
                NoteRecorder.getInstance().stop(true);
            }
        }
    }

    public void setDrawingMode(boolean enable) {
        if (this.actionPanel instanceof PageDetailActionPanel) {
            ((PageDetailActionPanel) this.actionPanel).setDrawingMode(enable);
        }
    }

    /**
     * When the countdown ends, the panel is suspended and annotating starts.
     */
    @Override
    protected void onCountdownFinished() {
        if (this.actionPanel != null) {
            this.actionPanel.suspendPanel();
        }
        setAnnotating(true);
    }

    /**
     * Reverses onCountdownFinished: it resumes the panel, reapplies the tool state for the current
     * page, then stops annotating.
     */
    @Override
    public void onViewDismissed(View view) {
        if (this.actionPanel != null) {
            this.actionPanel.resumePanel();
        }
        onPageSelectedHook(getCurrentPage());
        setAnnotating(false);

    }

    /**
     * The current page is the secondary page in PageViewManager, and showPage writes that same
     * slot. The default page is the primary one.
     */
    @Override
    protected PageItem getCurrentPage() {
        return PageViewManager.getInstance().getSecondaryPage();
    }

    @Override
    protected void showPage(PageItem page) {
        PageViewManager.getInstance().setSecondaryPage(page);
    }

    @Override
    protected PageItem getDefaultPage() {
        return PageViewManager.getInstance().getPrimaryPage();
    }

    /**
     * Starting needs NoteRecorder.prepareAudio to succeed; if it fails, a toast is shown and
     * neither the recorder nor the model changes. Stopping shows a progress HUD, clears the model
     * flag, captures a last frame of the pager and then stops the recorder with false.
     * onRecordingSaved later dismisses the HUD.
     */
    private void setAnnotating(boolean annotating) {
        if (annotating && !NoteRecorder.getInstance().prepareAudio()) {
            AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
            return;
        }

        if (annotating) {
            NoteRecorder.getInstance().start();
            if (this.sdkModel != null) {
                this.sdkModel.setAnnotating(true);
            }
        } else {
            Logger.error(TAG, "onStopRec lock screen");
            ProgressHud.showNoMessage(getActivity(), false);
            if (this.sdkModel != null) {
                this.sdkModel.setAnnotating(false);
            }

            NoteRecorder.getInstance().captureWatermarkedFrame(pager);

            NoteRecorder.getInstance().stop(false);
        }
    }

    /**
     * Uses the startRecording argument only once. It is removed before the countdown starts, so a
     * later onResume does not start a second countdown. The clicked view is passed as null.
     */
    private void stopPrimaryEditing() {
        Bundle args = this.getArguments();
        if (args != null && args.containsKey("startRecording") && args.getBoolean("startRecording")) {
            args.remove("startRecording");
            super.onCountdownClicked(null);
        }

    }

    /**
     * Captures a frame only while recording, so scroll and event triggers do nothing at other
     * times.
     */
    private void updateRecordingView(View v) {
        if (NoteRecorder.getInstance().isRecording()) {
            NoteRecorder.getInstance().captureFrame(v);
        }
    }

    @Override
    @Subscribe
    public void processEvent(Message message) {
        // Codes 114 and 116 capture a recording frame. Code 240 carries an Integer tool id, where
        // 0 keeps the current tool, and then forces back handling so the annotation tools show.
        // Any other code goes to the superclass.
        int what = message.getWhat();
        switch (what) {
            case 114:
            case 116:
                updateRecordingView(pager);
                break;

            case 240:
                int annotationTool = ((Integer) message.getObj()).intValue();
                if (annotationTool != 0) {
                    actionPanel.selectAnnotationTool(annotationTool);
                }
                this.onBackHandled(true);
                break;
            default:
                super.processEvent(message);
                break;
        }
    }

    @Override
    public void onRecordingStarted() {
        // The first frame capture is skipped once the fragment is detached.
        if (PageDetailFragment.super.isDetached()) {
            return;
        }

        // Recorder start callback.
        NoteRecorder.getInstance().captureFrame(pager);

    }

    @Override
    public void onRecordingSaved(String recordPath, long startTime) {
        // Dismisses the HUD that setAnnotating(false) showed.
        ProgressHud.dismiss2();
        if (getActivity() == null) {
            Logger.error(TAG, "onRecordStopped activity is NULL");
        }

        // An empty path skips the share step, but the toolbar is still shown.
        if (!TextUtils.isEmpty(recordPath)) {
            // Each value stays 0 when its metadata is missing or cannot be parsed. A
            // NumberFormatException keeps whatever was parsed before it: a valid duration with a
            // bad width gives a set duration, with width and height both 0.
            long duration = 0;
            int width = 0;
            int height = 0;
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            FileInputStream input = null;
            try {
                // Close stream under try...finally.
                input = new FileInputStream(recordPath);
                mediaMetadataRetriever.setDataSource(input.getFD());
                String durStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String widthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    duration = Long.parseLong(durStr);
                    width = Integer.parseInt(widthStr);
                    height = Integer.parseInt(heightStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } catch (Throwable e) {
                Logger.error(TAG, "onRecordStopped() - ", e);
                AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
                return;
            } finally {
                if (null != input) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try { mediaMetadataRetriever.release(); } catch (IOException ignored) { }
            }

            // Arguments for ShareFragment. recordName is the localised Clip string formatted with
            // today's date as MM-dd-yyyy.
            Bundle bundle = new Bundle();
            bundle.putLong("startTime", startTime);
            bundle.putLong("duration", duration);
            bundle.putString("recordName", ApplicationDelegate.getFormattedString(R.string.Clip, new Object[]{DateUtils2.format(System.currentTimeMillis(), "MM-dd-yyyy")}));
            bundle.putString("path", recordPath);
            bundle.putInt("video_width", width);
            bundle.putInt("video_height", height);

            // Falls back to the application context when the activity is gone, so the share screen
            // still opens.
            Context ctx = getActivity();
            if (ctx == null) {
                ctx = ApplicationDelegate.getContext();
                Logger.debug(TAG, "onRecordStopped activity is destroyed!");
            }
            AppUtils.startStackActivityWithFragment(ctx, MXStackActivity.class, ShareFragment.class, bundle);

        }

        if (toolbarListener != null) {
            toolbarListener.onToolbarShown();
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Frames are captured only once a scroll settles, so the recording gets the settled page
        // rather than positions in between.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            updateRecordingView(this.pager);
        }
    }

    @Override
    protected void onSetupHeader(PageItem page) {
        String title = super.getPageTitle(page);
        if (actionPanel != null) {
            // A null or empty title is shown as an empty string.
            if (!TextUtils.isEmpty(title)) {
                actionPanel.setPageTitle(title);
            } else {
                actionPanel.setPageTitle("");
            }
        }

    }

    @Override
    public void boardFileUpdated(PageGroupItem page) {
        Logger.debug(TAG, "boardFileUpdated fileName=" + page.getPageGroupName());
        PageItem currentPage = getCurrentPage();
        if (currentPage == null) {
            return;
        }

        PageGroupItem mypage = this.sdkModel.getFileOfPage(currentPage);
        // Refreshes only when the updated file holds the current page; the file itself is passed
        // to onSetupHeader.
        if (mypage != null && mypage.isSamePageGroup(page)) {
            onSetupHeader(page);
        }
    }

    @Override
    protected void onPageSelectedHook(PageItem page) {
        if (page != null && this.actionPanel != null) {
            // The tool buttons show only when the page allows annotation and the user can edit.
            boolean canAnnotate = BinderDisplayUtils.canAnnotate(page) && canEdit();
            this.actionPanel.setToolButtonsVisible(canAnnotate, canAnnotate);
            // The mode is switched only while not annotating, so a page change in the middle of
            // annotating keeps the current tools. Page groups try to enter with false, and single
            // pages with true.
            if (!this.actionPanel.isAnnotating() && this.actionPanel instanceof PageDetailActionPanel) {
                if (page instanceof PageGroupItem) {
                    ((PageDetailActionPanel) this.actionPanel).tryEnterAnnotationMode(false);
                } else {
                    ((PageDetailActionPanel) this.actionPanel).tryEnterAnnotationMode(true);
                }
                ((PageDetailActionPanel) this.actionPanel).setAnnotationMode(canEdit());
            }
            // Pages that cannot be annotated leave the annotation tools while editing.
            if (!BinderDisplayUtils.canAnnotate(page) && annotating) {
                this.actionPanel.exitAnnotationMode();
            }
        }
    }

    @Override
    protected void onPageIndexChanged(int count) {
        // Forwards the count to the panel as its comments count.
        if (this.actionPanel instanceof PageDetailActionPanel) {
            ((PageDetailActionPanel) this.actionPanel).setCommentsCount(count);
        }
    }

    @Override
    public void onRecordStart() {

    }

    @Override
    public void onRecordStop() {
        // Re-initialises the floating record panel views, then follows the same steps as
        // onViewDismissed.
        FloatingRecordPanel.getInstance(ApplicationDelegate.getContext()).initViews();
        if (this.actionPanel != null) {
            this.actionPanel.resumePanel();
        }
        onPageSelectedHook(getCurrentPage());
        setAnnotating(false);
    }

    @Override
    public void onIndicatorClick() {
        FloatingRecordPanel.getInstance(ApplicationDelegate.getContext()).setRecording(false);
        closeComments();
    }

    @Override
    public void onIndicatorTouch(MotionEvent event) {

    }

    @Override
    protected void onEditingChanged(boolean canEdit) {
        if (this.actionPanel != null) {
            this.actionPanel.updateFontMenu(canEdit);
        }
    }

    @Override
    public void onBoardLoadSuccess(boolean succ) {
        super.onBoardLoadSuccess(succ);

        // Switch primary page from page group to page item.
        if (sdkModel != null) {
            // The primary page is resolved before the adapters are built, so the page list and the
            // initial selection use it. A group becomes its page found by key, or stays the group
            // if none is found; a loaded group's folder becomes the folder the pages load from.
            PageItem primaryPage = PageViewManager.getInstance().getPrimaryPage();
            if (primaryPage instanceof PageGroupItem) {
                PageItem newPrimaryPage;
                PageGroupItem pageGroup = (PageGroupItem) primaryPage;
                newPrimaryPage = this.sdkModel.findPageById(pageGroup.getPageKey());

                // If not found, keep use the page group.
                if (newPrimaryPage == null) {
                    newPrimaryPage = pageGroup;
                }
                PageViewManager.getInstance().setPrimaryPage(newPrimaryPage);
                if (pageGroup.isLoaded()) {
                    PageViewManager.getInstance().setPageFetcher(pageGroup.getSource());
                }
            } else {
                PageGroupItem pageGroup = this.sdkModel.getFileOfPage(primaryPage);
                if (pageGroup != null && pageGroup.isLoaded()) {
                    PageViewManager.getInstance().setPageFetcher(pageGroup.getSource());
                }
            }
        }

        // Adapters need the settled page list, and the initial selection needs filled adapters.
        // startPrimaryEditing reads the current page, so it runs after the selection.
        initAdapter();
        selectInitialPage();
        startPrimaryEditing();
    }

}
