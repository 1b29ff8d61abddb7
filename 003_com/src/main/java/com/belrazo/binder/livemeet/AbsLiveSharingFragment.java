/*
 * Shows a live meeting's pages in a pager and keeps the shown page in MeetStateHolder. The
 * presenter's swipes switch the session page. Session page switches move the pager, and
 * laser-pointer events drive the visible page fragment. onCreate must run first: it takes the
 * session's board model and builds the pager adapter that initAdapter fills with visible,
 * non-group pages. startPrimaryEditing runs on view creation, page selection and roster events to
 * set tool visibility, editability and page switching by role. App messages and board channel
 * events are routed to save, rename, import, photo upload and conversion handlers that show or
 * dismiss a progress HUD. A presenting video frame is kept in step with the session's video state.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.browser.BoardActionManager;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.page.DrawSettings;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.pageview.PageViewFragment;
import com.belrazo.binder.ui.meet.MXVideoFrame;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.MimeUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.widget.PageDetailActionPanel;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.mxvideo.IAVProvider;

import it.sephiroth.android.library.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AbsLiveSharingFragment extends PageViewFragment {
    private static String logTag = AbsLiveSharingFragment.class.getSimpleName();
    private Handler handler = new Handler();
    private PageDetailActionPanel actionPanel;
    private ToggleButton speakerToggle;
    private MXVideoFrame videoFrame;
    /**
     * Remembers the last setAnnotating request so onViewCreated can apply it once videoFrame
     * exists; before that updateVideoWindow returns early.
     */
    private boolean pendingVideoVisible = false;
    /**
     * First page created since the last clear; onActivityResult uses it for request 104 to select
     * the matching page.
     */
    private PageItem pendingPage;

    public void setAnnotating(boolean annotating) {
        pendingVideoVisible = annotating;
        updateVideoWindow(annotating);
    }

    /**
     * Does nothing without a frame or session. With an active video session, it shows or hides the
     * frame and moves the session into presenting mode (visible) or normal mode (hidden). If only
     * another participant's video has started, it starts a session in the frame and switches to
     * presenting mode whatever visible is. Otherwise the frame is hidden.
     */
    public void updateVideoWindow(final boolean visible) {
        if (videoFrame == null) {
            return;
        }
        if (MeetManager.getMeetSession() != null) {
            if (MeetManager.getMeetSession().isVideoSessionActive()) {
                if (videoFrame != null)
                    videoFrame.setVisibility((visible) ? View.VISIBLE : View.GONE);

                if (visible) {
                    if (videoFrame != null) {
                        MeetManager.getMeetSession().updateVideoContainer(videoFrame);
                    }
                    MeetManager.getMeetSession().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting);
                } else {
                    MeetManager.getMeetSession().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal);
                }
            } else if (MeetManager.getMeetSession().isOtherVideoStarted()) {
                if (videoFrame != null) {
                    MeetManager.getMeetSession().startVideoSession(videoFrame, false);
                    videoFrame.setVisibility((visible) ? View.VISIBLE : View.GONE);
                    MeetManager.getMeetSession().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting);
                }
            } else {
                videoFrame.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "PageViewFragment onCreateView");
        rootView = inflater.inflate(R.layout.fragment_liveshare_view, container, false);
        return rootView;
    }

    /**
     * Seeds MeetStateHolder's current page from the session first, so getDefaultPage returns the
     * session's page from here on.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LiveMeetPresenter model = MeetManager.getMeetSession();
        if (model != null) {
            MeetStateHolder.getInstance().setCurrentPage(model.getCurrentPage());
        }

        super.onViewCreated(view, savedInstanceState);
        initAdapter();
        selectInitialPage();
        loadingBar.setVisibility(View.GONE);

        // videoFrame is looked up only after the base view setup, so a pending visibility request
        // is replayed right below.
        videoFrame = (MXVideoFrame) view.findViewById(R.id.video_container_presenting);
        videoFrame.disableClickListener();

        if (pendingVideoVisible) {
            updateVideoWindow(true);
        }

        startPrimaryEditing();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For 104, the remembered pendingPage is matched to a page and focused only on RESULT_OK.
        // pendingPage is cleared whatever the result, so a later result cannot reuse it.
        switch (requestCode) {
            case 104:
                if (resultCode == Activity.RESULT_OK && pendingPage != null) {
                    final PageItem page = findPageForFile(pendingPage);
                    if (page != null) {
                        setSelectedPage(page);
                        if (pageCallback != null) {
                            pageCallback.onPageFocused(page);
                        }
                    }
                }
                pendingPage = null;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void clearPendingFileNames() {
        pendingPage = null;
        super.clearPendingFileNames();
    }

    /**
     * Inflates the annotation action panel from its stub and sets default tool sizes and preset
     * color indices for pen, highlighter and arrow.
     */
    @Override
    protected void initViews(View view) {
        ViewStub actionStub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        actionStub.setLayoutResource(R.layout.older_page_detail_action_panel);
        View inflated = actionStub.inflate();
        actionPanel = (PageDetailActionPanel) inflated.findViewById(R.id.MX_PageDetail_ActionPanel);
        actionPanel.setOnPageDetailControlPanelListener(this);
        actionPanel.setCallback(this);

        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(DrawSettings.PRESET_COLORS[3]);

        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(DrawSettings.PRESET_COLORS[0]);

        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(DrawSettings.PRESET_COLORS[6]);

        speakerToggle = (ToggleButton) view.findViewById(R.id.toggle_speaker);
        speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn2());
        // The speaker toggle shows only with connected meeting audio on a device with telephony;
        // INVISIBLE keeps its layout space.
        if (MeetManager.getMeetSession().isAudioConnectedFlag() && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(View.VISIBLE);
        } else {
            speakerToggle.setVisibility(View.INVISIBLE);
        }
        speakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AndroidUtils.setSpeakerphone(isChecked);
            }
        });
    }

    /**
     * Prepares a snapshot of the current page and opens a binder picker that lists folders and
     * offers creating a binder but hides the current one. A desktop-share page hands
     * BoardActionManager a saved copy of the monitor bitmap; any other page hands it the page and
     * the session model.
     */
    @Override
    public void onViewShown(View view) {
        if (sdkModel == null) {
            Log.e(logTag, "onPageSnapClick(), mSdkModel is null");
            return;
        }

        PageItem page = getCurrentPage();
        if (page == null) {
            Log.e(logTag, "onPageSnapClick(), cannot get current page");
            return;
        }

        boolean snapScreen = (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);

        Bundle args = new Bundle();
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", true);
        args.putBoolean("show_current_binder", false);

        args.putString("action_type", snapScreen ? "action_snap_screen" : "action_snap_page");
        if (snapScreen) {
            // A null or recycled monitor bitmap leaves the file name and type unset, but the
            // picker still opens.
            Bitmap bitmap = MeetManager.getMeetSession().getMonitorBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                String filePath = ImageUtil.saveScaledCopy(ApplicationDelegate.getDomain(), bitmap);
                String type = ImageUtil.saveFromPath(ApplicationDelegate.getDomain(), filePath);
                BoardActionManager.getInstance().setFileName(filePath);
                BoardActionManager.getInstance().setFileType(type);
            }
        } else {
            List<PageItem> selectedPages = new ArrayList<>();
            selectedPages.add(page);
            BoardActionManager.getInstance().setSelectedPages(selectedPages);
            BoardActionManager.getInstance().setBoardController(sdkModel);
        }
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    /**
     * Never returns null: without a session model the list is empty. Null, hidden and group
     * entries from the base list are dropped, so a group with two pages contributes only its
     * pages.
     */
    @Override
    protected List<PageItem> loadPages() {
        List<PageItem> pages = new ArrayList<>();
        if (sdkModel == null) {
            return pages;
        }
        List<PageItem> _pages = super.loadPages();
        if (_pages != null) {
            for (PageItem p : _pages) {
                if (p != null && !p.isHidden() && !(p instanceof PageGroupItem)) {
                    pages.add(p);
                }
            }
        }
        return pages;
    }

    /**
     * In this fragment the "current" page is MeetStateHolder's pending page, which showPage sets;
     * the default page is the holder's current page, seeded in onViewCreated.
     */
    @Override
    protected PageItem getCurrentPage() {
        return MeetStateHolder.getInstance().getPendingPage();
    }

    @Override
    protected void showPage(PageItem page) {
        MeetStateHolder.getInstance().setPendingPage(page);
    }

    @Override
    protected PageItem getDefaultPage() {
        return MeetStateHolder.getInstance().getCurrentPage();
    }

    @Override
    protected BoardNode getPrimaryFolder() {
        return null;
    }

    /**
     * Depends on pagerAdapter from onCreate, so it must not run before onCreate.
     */
    @Override
    protected void initAdapter() {
        pages = loadPages();
        pagerAdapter.setPages(pages);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(logTag, "onSaveInstanceState");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a meeting session the hosting activity is finished and no adapter or bus
        // registration happens.
        LiveMeetPresenter model = MeetManager.getMeetSession();
        if (model == null) {
            Log.e(logTag, "onCreate should not come here, becauseOf null meetModel");
            getActivity().finish();
            return;
        }
        sdkModel = model.getLiveSession();
        // Registration here is paired with unregister in onDestroy.
        MeetEventBus.register(this);
        pagerAdapter = new MeetPagerAdapter(getFragmentManager(), sdkModel);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The session's video container is detached only when the frame actually holds video
        // views.
        if (videoFrame != null && videoFrame.getChildCount() != 0) {
            MeetManager.getMeetSession().updateVideoContainer((FrameLayout) null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        sdkModel = null;
        MeetEventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
    }

    /**
     * Only a change the pager does not report as made by code is pushed to the session through
     * shareResource. The flag is cleared afterwards so it covers a single change. Role-based
     * editing is refreshed for every non-null page.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d(logTag, "onPageSelected(), position = " + position);
        super.onPageSelected(position);

        PageItem page = super.getPageAt(position);
        if (page != null) {
            if (pager != null) {
                if (!pager.isItemChangedByCode()) {
                    shareResource(page);
                }
                pager.clearChangedByCode();
            }
            startPrimaryEditing();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Ignores page; x and y are narrowed to int and applied only when the primary page fragment is
     * visible to the user.
     */
    private void moveLaserPointer(PageItem page, long x, long y) {
        Log.d(logTag, "onLaserPointerMoved ");
        PageFragment frame = super.getPrimaryFragment();
        if (frame != null && frame.getUserVisibleHint()) {
            frame.setTextWindowPosition((int) x, (int) y);
        }
    }

    /**
     * Calls onPageShown on the visible primary page fragment, as the way this class removes the
     * pointer.
     */
    private void clearLaserPointer() {
        Log.d(logTag, "onLaserPointerClear ");
        PageFragment frame = super.getPrimaryFragment();
        if (frame != null && frame.getUserVisibleHint()) {
            frame.onPageShown();
        }
    }


    private void onRosterUpdate() {
        startPrimaryEditing();
    }

    @Override
    public void processEvent(Message msg) {
        switch (msg.getWhat()) {
            // The Saving HUD appears only when attached and the message concerns this fragment's
            // own session model.
            case 121: {
                if (!isDetached() && msg.getObj() == sdkModel) {
                    ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Saving));
                }
                break;
            }
            // Files from another board are attached to the live session's pages only when the
            // bundle's sourceBoardId equals the share target's board key and arg1 is a BoardItem3.
            // obj and arg3 carry the two lists passed to attachFilesToPages. An error code of
            // 10001 dismisses the HUD and shows a save failure.
            case 164: {
                Bundle bnStartUpload = msg.getBundle();
                if (bnStartUpload != null) {
                    String sourceBoardId = bnStartUpload.getString("sourceBoardId");
                    if (getShareTarget() != null && TextUtils.equals(getShareTarget().getBoardKey(), sourceBoardId)) {
                        BoardBase destController = MeetManager.getMeetSession().getLiveSession();
                        if (msg.arg1 instanceof BoardItem3) {
                            ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Import));
                            int error = destController.attachFilesToPages((List) msg.getObj(), (List) msg.arg3, (BoardItem3) msg.arg1, null, false);
                            if (error == 10001) {
                                ProgressHud.dismiss2();
                                AppUtils.showToast(getActivity(), getString(R.string.Failed_to_save));
                            }
                        }
                    }
                }
                break;
            }
            // Handles only picks requested with REQUEST_FROM LIVE_SHARE; replyTo carries the list
            // of picked file paths.
            case 166: {
                if ("LIVE_SHARE".equals(msg.getBundle().getString("REQUEST_FROM"))) {
                    List<String> paths = (List<String>) msg.getReplyTo();
                    onPhotosPicked(paths);
                }
                break;
            }
            // Consumed here so the base class never sees it.
            case 186: {
                break;
            }
            // replyTo carries the destination board for copying the current page.
            case 191: {
                saveToBoard((BoardItem3) msg.getReplyTo());
                break;
            }
            // A message without a bundle is ignored; otherwise the bundle's textInput becomes the
            // new page title.
            case 192: {
                if (msg.getBundle() == null) {
                    break;
                }
                setSelectedPageId(msg.getBundle().getString("textInput"));
                break;
            }
            // A zero view id selects no tool. Back handling is then forced, so the panel gets
            // tryEnterAnnotationMode(false) either way.
            case 240: {
                int viewId = (Integer) msg.getObj();
                if (viewId != 0) {
                    actionPanel.selectAnnotationTool(viewId);
                }
                onBackHandled(true);
                break;
            }
            default: {
                super.processEvent(msg);
                break;
            }
        }
    }

    /**
     * Empty titles and a missing current page are ignored. Only a non-desktop-share page with a
     * session model gets a rename request, sent as a one-page list.
     */
    private void setSelectedPageId(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        PageItem page = getCurrentPage();
        if (page == null) {
            return;
        }

        ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Saving));
        if (page.getPageType() != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE && sdkModel != null) {
            List<PageItem> pages = new ArrayList<>();
            pages.add(page);
            sdkModel.renamePages(pages, title, false);
        }
    }

    /**
     * Copies the current page into the chosen board as a one-page list; desktop-share pages and a
     * missing session model send no request.
     */
    private void saveToBoard(BoardItem3 boardItem3) {
        if (boardItem3 == null) {
            return;
        }

        PageItem page = getCurrentPage();
        if (page == null) {
            return;
        }
        ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Saving));
        if (page.getPageType() != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE && sdkModel != null) {
            List<PageItem> pages = new ArrayList<>();
            pages.add(page);
            sdkModel.copyPagesTo(pages, boardItem3, false);
        }
    }

    /**
     * Moves the pager, animated, to the page the session switched to. A page not in the loaded
     * list (index below zero) leaves the pager as it is.
     */
    private void isSelectedPage(PageItem page) {
        Log.d(logTag, "onModelPageSwitched() begin");

        if (page == null)
            return;

        int position = super.indexOfPage(page);

        Log.d(logTag, "onModelPageSwitched(), position = " + position);
        if (position >= 0) {
            pager.setCurrentItem(position, true);
        }

        Log.d(logTag, "onModelPageSwitched() end");
    }

    /**
     * The board item of the live session; message 164 compares its board key with the upload's
     * source board.
     */
    private BoardItem3 getShareTarget() {
        return MeetManager.getMeetSession().getLiveSession().getSession();
    }

    /**
     * Session share events carry the page in first and, for 515, the pointer's x and y as Long in
     * second and third.
     */
    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event) {
        switch (event.getType()) {
            case 514:
                isSelectedPage((PageItem) event.first);
                break;
            case 515:
                moveLaserPointer((PageItem) event.first, (Long) event.second, (Long) event.third);
                break;
            case 516:
                clearLaserPointer();
                break;
            default:
                break;
        }
    }


    /**
     * Both roster event types only re-run the role-based editing setup.
     */
    public void onProcessRosterEvent(MeetEventBus.RosterEvent event) {
        switch (event.getType()) {
            case 1026:
                startPrimaryEditing();
                break;
            case 1028:
                onRosterUpdate();
                break;
            default:
                break;
        }
    }


    /**
     * Presenters keep the action panel from auto-hiding; everyone else gets auto-hide and hidden
     * thumbnails. Both tool-button flags follow whether the current page can be annotated.
     */
    private void startPrimaryEditing() {
        LiveMeetPresenter model = MeetManager.getMeetSession();
        if (model == null) {
            return;
        }

        if (actionPanel != null) {
            if (model.isPresenter()) {
                actionPanel.setAutoHideEnabled(false);
            } else {
                actionPanel.setAutoHideEnabled(true);
                actionPanel.setThumbnailsVisible(false);
            }
            PageItem page = getCurrentPage();
            actionPanel.setToolButtonsVisible(BinderDisplayUtils.canAnnotate(page), BinderDisplayUtils.canAnnotate(page));
        }

        // isAttendee and isPresenter are checked separately: only attendees lose editing, while
        // only presenters may switch pages.
        if (actionPanel != null) {
            if (model.isAttendee()) {
                actionPanel.setEditable(false);
            } else {
                actionPanel.setEditable(true);
            }
        }

        if (model.isPresenter()) {
            pager.setPageSwitchEnabled(true);
        } else {
            pager.setPageSwitchEnabled(false);
        }
    }

    /**
     * Maps channel event types to board callbacks; left and right carry each type's payload, such
     * as a page and group for 787 or an error code and message for 774 and 776.
     */
    protected void onBoardViewEvent(MeetEventBus.ChannelEvent event) {
        Log.d(logTag, "onBoardViewEvent id =" + event.getType());
        switch (event.getType()) {
            case 769: // add a page
                boardPageCreated((PageItem) event.left);
                break;
            case 770:
                super.boardPageUpdated((PageItem) event.left);
                break;
            case 771:
                super.boardPageDeleted((PageItem) event.left);
                break;
            case 772:
                boardPageOrderUpdated();
                break;
            case 773:
                super.onBoardRequestSuccess();
                break;
            case 774:
                super.onBoardRequestFailed((Integer) event.left, (String) event.right);
                break;
            case 775:
                onBoardPageCopyRequestSuccess();
                break;
            case 776:
                onBoardPageCopyRequestFailed((Integer) event.left, (String) event.right);
                break;
            case 777:
                super.onResourceUploadExceedMonthlyLimitation();
                break;
            case 781:
                onConvertUploadFailed(event.left);
                break;
            case 782:
                onConvertSuccess(event.left);
                break;
            case 783:
                onConvertFailed(event.left);
                break;
            case 785:
                onConvertUploadComplete(event.left);
                break;
            case 786:
                // Progress counts arrive boxed as Long in left and right and are unboxed here.
                onConvertProgress((long) event.left, (long) event.right, null);
                break;
            case 787:
                super.boardPageUpdated((PageItem) event.left, (PageGroupItem) event.right);
                break;
            default:
                break;
        }
    }

    @Override
    protected void openWhiteboard() {
        MeetManager.logMeet("AbsLiveSharingFragment::addBlankPage()");
        super.openWhiteboard();
    }

    /**
     * Only the presenter pushes a page switch to the session; other roles just see the local
     * change.
     */
    private void shareResource(PageItem page) {
        Log.d(logTag, "onPageSelected() begin");

        if (MeetManager.getMeetSession().isPresenter()) {
            MeetManager.getMeetSession().switchToPage2(page);
        }

        Log.d(logTag, "onPageSelected() end");
    }

    /**
     * Pending file names are cleared before validation. Returns false for a null or empty list or
     * a missing session model; otherwise true even when every file was rejected.
     */
    private boolean onPhotosPicked(List<String> files) {
        super.clearPendingFileNames();
        // start import
        if (files == null || files.isEmpty()) {
            return false;
        }

        if (sdkModel == null)
            return false;

        ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Import_));

        int errorCode;
        int validCount = 0;
        BoardItem3 target = sdkModel.getSession();
        // Each file with a supported MIME type is uploaded to the session's board; unsupported
        // ones are logged and skipped. With three files and one unsupported, validCount ends at 2
        // and the Importing HUD stays up.
        for (int i = 0; i < files.size(); ++i) {
            final String mimeType = MimeUtils.getMimeType(files.get(i));
            if (!MimeUtils.isSupported(mimeType)) {
                Log.e(logTag, "uploadResource The format isn't support in meet");

            } else {
                ++validCount;
                final String reqId = UUID.randomUUID().toString();
                errorCode = sdkModel.uploadFile(files.get(i), null, 0L, target);
                if (!ResultChecker.isRecoverableError(errorCode)) {
                    super.addPendingFileName(reqId);
                }
            }
        }

        // The HUD is dismissed here only when no file qualified, since no upload will finish to
        // dismiss it.
        if (validCount == 0) {
            ProgressHud.dismiss2();
            AppUtils.showToast(getActivity(), getString(R.string.This_file_format_is_not_currently_supported));
        }
        return true;
    }

    @Override
    public void boardPageCreated(PageItem page) {// add a page
        MeetManager.logMeet("AbsLiveSharingFragment::boardPageCreated()");
        // Only the first created page is remembered for the 104 result, until that result or
        // clearPendingFileNames clears it.
        if (pendingPage == null)
            pendingPage = page;

        // The adapter count is read before the base class adds the page. When the pager was empty
        // and now has pages, page 0 is selected so it is shared and the editing setup runs.
        boolean one = (pagerAdapter != null && pagerAdapter.getCount() == 0);
        super.boardPageCreated(page);
        if (hasPages()) {
            if (one) onPageSelected(0);
        }
    }

    @Override
    public void onBoardPageCopyRequestSuccess() {
        MeetManager.logMeet("AbsLiveSharingFragment::onBoardPageCopyRequestSuccess()");

        // The application context is used for the toast, so it shows even if the fragment has been
        // detached.
        ProgressHud.dismiss2();
        AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Saved_successfully);
    }

    @Override
    public void onBoardPageCopyRequestFailed(int error, String msg) {
        MeetManager.logMeet("AbsLiveSharingFragment::onBoardPageCopyRequestFailed(), code = " + error + ", message = " + msg);

        ProgressHud.dismiss2();
        AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_save);
    }

    @Override
    public void onConvertUploadComplete(Object tag) {
        MeetManager.logMeet("AbsLiveSharingFragment::onConvertUploadComplete(), tag = " + tag);

        // Upload done but conversion still pending, so the HUD switches to Loading rather than
        // closing.
        ProgressHud.show(getActivity(), getString(R.string.Loading));
    }

    @Override
    public void onConvertUploadFailed(Object tag) {
        MeetManager.logMeet("AbsLiveSharingFragment::onConvertUploadFailed(), tag = " + tag);

        ProgressHud.dismiss2();
    }

    @Override
    public void onConvertProgress(long completedPages, long totalPages, Object tag) {
        Log.d(logTag, "onConvertProgress completedPages=" + completedPages);
    }

    @Override
    public void onConvertSuccess(Object tag) {
        MeetManager.logMeet("AbsLiveSharingFragment::onConvertSuccess(), tag = " + tag);
        super.onConvertSuccess(tag);
    }

    @Override
    public void onConvertFailed(Object tag) {
        MeetManager.logMeet("AbsLiveSharingFragment::onConvertFailed(), tag = " + tag);

        super.onConvertFailed(tag);
    }

    @Override
    public void boardTodoOrderUpdate() {
    }

    @Override
    public void onListRefresh() {
        // Reports annotation as active to the page callback after every list refresh.
        super.onListRefresh();
        if (pageCallback != null) {
            pageCallback.onAnnotationToggled(true);
        }
    }

    @Override
    public void onSelectionChanged() {
        // Annotation is reported off only once no selection remains, and before the base class
        // handles the change.
        if (pageCallback != null && !hasSelection()) {
            pageCallback.onAnnotationToggled(false);
        }
        super.onSelectionChanged();
    }

    @Override
    public void closeComments() {
        super.closeComments();
        // After hiding the panel's controls, the page callback is reset only if the panel is no
        // longer visible.
        if (actionPanel != null) {
            actionPanel.hideControls();
            if (pageCallback != null && !actionPanel.isPanelVisible()) {
                pageCallback.onPagesReset();
            }
        }
    }

    @Override
    public boolean onBackHandled(boolean force) {
        if (actionPanel == null)
            return false;
        // An open tool menu closes into the annotation tools; force reports the back press as
        // handled even when no menu is open.
        if (force || actionPanel.isAnnotationGroupVisible()) {
            actionPanel.tryEnterAnnotationMode(false);
            return true;
        }

        return false;
    }


    @Override
    protected void onEditingChanged(boolean enabled) {
    }

    /**
     * Only the bottom margin is replaced, so the video frame sits above the action panel; it
     * expects FrameLayout layout params.
     */
    public void onActionSelected(int marginBottom) {
        if (videoFrame != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            params.setMargins(params.leftMargin,
                    params.topMargin,
                    params.rightMargin,
                    marginBottom);
            videoFrame.setLayoutParams(params);
        }

    }

    public void dismissActionPanel() {
        if (actionPanel != null) {
            if (actionPanel.isPanelVisible()) {
                actionPanel.hideControls();
            }
        }
    }
}
