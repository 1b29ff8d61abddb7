/*
 * Shows the pages of a live meeting and keeps them in step with the meeting model held by
 * LiveMeetManager. It follows the presenter's page switches and laser pointer, and it limits page
 * switching, the page list and editing to match the user's role. onCreate takes the meeting's file
 * source as sdkModel and registers with LiveMeetEvents, setupViews inflates the action panel,
 * onViewCreated binds the thumbnail strip, and onDestroy reverses the registration. Board, share,
 * roster and board-view events come in through processEvent, onProcessMeetShareEvent,
 * onProcessRosterEvent and onBoardViewEvent, and each is sent to a local handler or to the base
 * class. Imports and uploads mark the shared pageState as pending, so onItemAdded can claim the
 * page that results.
 */
package com.belrazo.binder.livemeet;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.board.Binder;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderListenerAdapter;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.CategoryCallback;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageTypes.PageType;
import com.belrazo.binder.event.BoardEvent;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.page.PenColors;
import com.belrazo.binder.pageview.PageViewFragment;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.MimeUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.LiveSharingActionPanel;
import com.belrazo.binder.widget.ProgressDialogs;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AbsLiveSharingFragment extends PageViewFragment {
    private static String TAG = AbsLiveSharingFragment.class.getSimpleName();
    /**
     * Inflated from a ViewStub in setupViews and null before that, which is why most handlers test
     * it first.
     */
    private LiveSharingActionPanel actionPanel;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so the delayed
     * dismiss in savePageImage runs there.
     */
    private Handler handler = new Handler();
    private ToggleButton speakerToggle;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LiveMeetPresenter meet = LiveMeetManager.getMeetModel();
        if (meet != null) {
            // Set before the base onViewCreated runs, so the meeting's current page index is
            // already in place during base setup. With no meeting model, the inherited value
            // stays.
            currentPosition = meet.getCurrentPageIndex();
        }
        super.onViewCreated(view, savedInstanceState);

        loadingProgress.setVisibility(View.GONE);
        // The panel's thumbnail strip uses the base class's thumbnailAdapter, and its clicks come
        // back to this fragment's onItemClick.
        actionPanel.getPageThumbListView().setAdapter(thumbnailAdapter);
        actionPanel.getPageThumbListView().setOnItemClickListener(this);

        updatePanelState();
        return;
    }

    @Override
    protected void setupViews(View view) {
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        // The stub's layout is replaced before inflating, and the panel is then looked up inside
        // the inflated view.
        viewStub.setLayoutResource(R.layout.live_sharing_action_panel);
        actionPanel = (LiveSharingActionPanel) viewStub.inflate().findViewById(R.id.MX_PageDetail_ActionPanel);
        actionPanel.setOnPageDetailControlPanelListener(this);
        actionPanel.setCallback(this);
        // The pen uses size 4 with palette entry 3 and the highlighter uses size 9 with entry 0.
        // These indices must stay within PenColors.colors.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(PenColors.colors[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(PenColors.colors[0]);

        speakerToggle = (ToggleButton) view.findViewById(R.id.toggle_speaker);
        speakerToggle.setChecked(DeviceUtils.isSpeakerOn());
        // The toggle starts from the device's current speaker state. It is visible only while in a
        // conference with no headset plugged in, and INVISIBLE keeps its layout space.
        if (LiveMeetManager.getMeetModel().isInConf() && !DeviceUtils.isHeadsetPlugged()) {
            speakerToggle.setVisibility(View.VISIBLE);
        } else {
            speakerToggle.setVisibility(View.INVISIBLE);
        }
        speakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceUtils.setSpeakerOn(isChecked);
            }
        });
    }

    @Override
    protected void createPagesAdapter() {
        // The adapter is built even when sdkModel is null, but it only gets pages when a source
        // exists.
        pagesAdapter = new MeetPagerAdapter(getFragmentManager(), sdkModel);
        if (sdkModel != null) {
            pagesAdapter.setPages(sdkModel.getPages());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LiveMeetPresenter meetModel = LiveMeetManager.getMeetModel();
        // Without a meeting model the activity is finished before any registration, so no events
        // reach this fragment.
        if (meetModel == null) {
            Log.e(TAG, "onCreate should not come here, becauseOf null meetModel");
            getActivity().finish();
            return;
        }
        sdkModel = meetModel.getFileSource();
        LiveMeetEvents.register(this);
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
    };

    @Override
    public void onDestroy() {
        // sdkModel is dropped before unregistering, and the thumbnail adapter's views are handed
        // to ViewRecycler.
        sdkModel = null;
        LiveMeetEvents.unregister(this);
        if (thumbnailAdapter != null) {
            ViewRecycler.recycle(thumbnailAdapter);
        }
        super.onDestroy();
    }

    @Override
    protected void clearPageSelection() {
        // Do nothing
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // After the base handling, the same position is checked in the action panel strip so its
        // highlight matches the click.
        super.onItemClick(parent, view, position, id);
        HListView actionPanelListView = actionPanel.getPageThumbListView();
        if (actionPanelListView != null) {
            actionPanelListView.setItemChecked(position, true);
        }
    }

    @Override
    protected void onPageSelectedAt(int position) {
        super.onPageSelectedAt(position);
        HListView actionPanelListView = actionPanel.getPageThumbListView();
        if (actionPanelListView != null) {
            // Reads currentPosition rather than the argument, so the caller must update it first;
            // switchPage does this before calling.
            actionPanelListView.setItemChecked(currentPosition, true);
            actionPanelListView.setSelection(currentPosition);
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected(), position = " + position);
        super.onPageSelected(position);
        if (pagesViewPager != null) {
            // When the pager reports isSwitchingByModel, the selection is not sent to the meeting;
            // only other selections reach logAndSelectPage. The flag is reset after each
            // selection, so it covers a single switch.
            if (!pagesViewPager.isSwitchingByModel()) {
                logAndSelectPage(position);
            }
            pagesViewPager.resetSwitchingByModel();
        }

        if (pagesAdapter != null) {
            Page page = pagesAdapter.getPage(position);
            if (page != null) {
                // Drawing is disabled on desktop-share pages and enabled on every other page type.
                // A position the adapter can't resolve to a page leaves the panel unchanged.
                boolean isComment = page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE;
                if (actionPanel != null) {
                    actionPanel.setDrawingEnabled(!isComment);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void moveLaserPointer(Page page, long x, long y) {
        Log.d(TAG, "onLaserPointerMoved ");
        // Draws on the current page fragment only while it is visible to the user; the long
        // coordinates are narrowed to int.
        PageFragment fragment = super.getCurrentFragment();
        if (null != fragment && fragment.getUserVisibleHint()) {
            fragment.showLaserPointer((int) x, (int) y);
        }
    }

    private void clearLaserPointer() {
        Log.d(TAG, "onLaserPointerClear ");
        // The pointer is cleared by pausing the visible current page view.
        PageFragment fragment = super.getCurrentFragment();
        if (null != fragment && fragment.getUserVisibleHint()) {
            fragment.pausePageView();
        }
    }

    private void refreshRoster() {
        updatePanelState();
        return;
    }

    @Override
    public void processEvent(BoardEvent event) {
        // Ids 164, 191, 192, 166 and 186 are handled here, and every other id goes to the base
        // class.
        switch (event.getId()) {
            case 164:
                final Bundle bundle = event.getBundle();
                if (null != bundle) {
                    String sourceBoardId = bundle.getString("sourceBoardId");
                    // The import is acted on only when the bundle's sourceBoardId matches the
                    // meeting board and the target is a BoardItem.
                    if (null != getCurrentBoard() && TextUtils.equals(getCurrentBoard().getBoardId(), sourceBoardId)) {
                        BinderFileSource source = LiveMeetManager.getMeetModel().getFileSource();
                        if (event.target instanceof BoardItem) {
                            ProgressDialogs.show(getActivity(), AppContext.getString(R.string.Import));
                            final List entriesCopy = (List) event.getEntries();
                            final List entriesImport = (List) event.importEntries;
                            // The entries are moved into the target item ahead of the meeting's
                            // next page. A result of 10001 starts pageState with action type 5, so
                            // onItemAdded will claim the new page. The progress dialog shown above
                            // is not dismissed in this method.
                            int ret = source.moveEntries(entriesCopy, entriesImport, (BoardItem) event.target, LiveMeetManager.getMeetModel().getNextPage(), false);
                            if (ret == 10001) {
                                pageState.begin();
                                pageState.setActionType(5);
                            }
                        }
                    }
                }
                break;
            case 191:
                final BoardItem binderSource = (BoardItem) event.getObject();
                saveResource(binderSource);
                break;
            case 192:
                // A missing bundle returns without reaching the base class.
                if (event.getBundle() == null) {
                    return;
                }

                final String textInput = event.getBundle().getString("textInput");
                applyNoteText(textInput);
                break;
            case 166:
                Bundle params = event.getBundle();
                // params is read without a null check, so events with this id must carry a bundle.
                // Only requests tagged LIVE_SHARE are handled, and the payload must be a list of
                // paths.
                if ("LIVE_SHARE".equals(params.getString("REQUEST_FROM"))) {
                    List<String> path = (List<String>) event.getObject();
                    onPhotosPicked(path);
                }
                break;
            case 186:
                // pageState is reset before beginning, so any earlier pending action is replaced
                // by type 6.
                pageState.clear();
                pageState.setActionType(6);
                pageState.begin();
                break;
            default:
                super.processEvent(event);
                break;
        }
    }

    /**
     * Apply shared note text to current page for live meet.
     *
     * @param text shared note text to apply
     */
    private void applyNoteText(String text) {
        // Empty or null text, or no current page, returns before the progress dialog is shown.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Page currentPage = getCurrentPage();
        if (currentPage == null) {
            return;
        }
        ProgressDialogs.show(getActivity(), AppContext.getString(R.string.Saving));

        // On a desktop-share page, the text becomes a new note through the app Binder. Its
        // callback dismisses the dialog and cleans up the binder in both outcomes, and only on
        // success goes on to save. Other page types get the text added to this one page through
        // sdkModel.
        if (currentPage.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
            final Binder board = AppContext.getInstance().getBinder();
            // The callback must be set before createNote runs below, so the result has somewhere
            // to go.
            board.setCallback(new CategoryCallback() {
                @Override
                public void onSuccess(BoardItem resource) {
                    ProgressDialogs.dismiss();
                    if (board != null) {
                        board.cleanup();
                    }

                    // Passing true means the monitor image is saved only after the file source
                    // reports onToggled.
                    saveWithCallback(true, resource);
                }

                @Override
                public void onError(int code, String message) {
                    ProgressDialogs.dismiss();
                    UiUtils.showError(AppContext.getContext(), R.string.Failed_to_save);
                    if (board != null) {
                        board.cleanup();
                    }
                }
            });
            board.createNote(text);
        } else if (sdkModel != null) {
            List<Page> pages = new ArrayList<Page>();
            pages.add(currentPage);
            sdkModel.addTextToPages(pages, text, false);
        }
    }

    private void saveResource(BoardItem binderSource) {
        // This follows the same split as applyNoteText. On a desktop-share page the item is saved
        // with the monitor image at once; on other pages the resource is added to the current page
        // through sdkModel.
        if (binderSource == null) {
            return;
        }

        Page currentPage = getCurrentPage();
        if (currentPage == null) {
            return;
        }
        ProgressDialogs.show(getActivity(), AppContext.getString(R.string.Saving));
        if (currentPage.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
            saveWithCallback(false, binderSource);
        } else if (sdkModel != null) {
            List<Page> pages = new ArrayList<Page>();
            pages.add(currentPage);
            sdkModel.addResourceToPages(pages, binderSource, false);
        }
    }

    private void saveWithCallback(boolean useCallback, BoardItem binderSource) {
        // Uses the app-wide file source rather than sdkModel. Without one nothing is loaded or
        // saved, and the progress dialog stays open.
        final BinderFileSource fileSource = AppContext.getInstance().getFileSource();
        if (fileSource != null) {
            // With useCallback, load gets a listener: onToggled saves the page image, and onReset
            // cleans up, dismisses the dialog and reports failure. Without it, load gets null and
            // the image is saved right after load returns.
            BinderListenerAdapter callback = useCallback ? new BinderListenerAdapter() {
                @Override
                public void onToggled(boolean toggled) {
                    AbsLiveSharingFragment.this.savePageImage(fileSource);
                }

                @Override
                public void onReset() {
                    fileSource.cleanup();
                    ProgressDialogs.dismiss();
                    UiUtils.showError(AppContext.getContext(), R.string.Failed_to_save);
                }
            } : null;
            fileSource.load(callback, binderSource);
            if (!useCallback) {
                savePageImage(fileSource);
            }
        }
    }

    private void savePageImage(BinderFileSource fileSource) {
        if (fileSource == null) {
            return;
        }
        // Writes the meeting's monitor bitmap to the work directory and makes a thumbnail from
        // that file.
        String fullPath = ImageUtil.saveBitmap(AppContext.getWorkDir(), LiveMeetManager.getMeetModel().getMonitorBitmap());
        String thumbPath = ImageUtil.createThumbnail(AppContext.getWorkDir(), fullPath);
        // Only a non-empty path adds the image page with its measured width and height and cleans
        // up the source. Otherwise the dialog is not dismissed here.
        if (!TextUtils.isEmpty(fullPath)) {
            Pair<Integer, Integer> ps = ImageUtil.getImageSize(fullPath);
            fileSource.addImagePage(fullPath, ps.first, ps.second, thumbPath, null);
            fileSource.cleanup();
            // The dialog is dismissed and success is shown 1000 ms later on handler's thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogs.dismiss();
                    UiUtils.showSuccess(AppContext.getContext(), R.string.Saved_successfully);
                }
            }, 1000);
        }
    }

    private void switchPage(Page newPage, int position) {
        Log.e(TAG, "onModelPageSwitched page=" + newPage);
        // A missing pager or page, or a negative position, changes nothing.
        if (null == pagesViewPager || newPage == null) {
            return;
        }
        if (position >= 0) {
            // currentPosition is set first so onPageSelectedAt checks the right thumbnail, then
            // the pager scrolls to it with animation.
            this.currentPosition = position;
            onPageSelectedAt(position);
            pagesViewPager.setCurrentItem(position, true);
        }

        Log.d(TAG, "onPageSwitched select page postion=" + position);
        return;

    }

    private BoardItem getCurrentBoard() {
        // Reads through the meeting model and its file source without null checks, so both must
        // exist.
        return LiveMeetManager.getMeetModel().getFileSource().getBoard();
    }

    public void onProcessMeetShareEvent(LiveMeetEvents.MeetShareEvent meetEvent) {
        // 514 switches to the page in first at the index in second, 515 moves the laser pointer to
        // (second, third), and 516 clears it. Other ids are ignored. The payloads are cast without
        // checks, so their types must match.
        switch (meetEvent.getId()) {
            case 514:
                Page newPage = (Page) meetEvent.first;
                int newPosition = (Integer) meetEvent.second;
                switchPage(newPage, newPosition);
                break;
            case 515:
                Page page = (Page) meetEvent.first;
                long left = (Long) meetEvent.second;
                long top = (Long) meetEvent.third;
                moveLaserPointer(page, left, top);
                break;
            case 516:
                clearLaserPointer();
                break;
        }
        return;
    }

    public void onProcessRosterEvent(LiveMeetEvents.RosterEvent rosterEvent) {
        // Ids 1026 and 1028 both end in updatePanelState, and other ids are ignored.
        switch (rosterEvent.getId()) {
            case 1026:
                updatePanelState();
                break;

            case 1028:
                refreshRoster();
                break;
        }
        return;
    }

    private void updatePanelState() {
        LiveMeetPresenter meetModel = LiveMeetManager.getMeetModel();
        if (actionPanel != null) {
            // Only the presenter gets an editable panel, the page list and add-page; everyone
            // else, including the case with no meeting model, is view-only.
            if (meetModel != null && meetModel.isPresenter()) {
                actionPanel.setViewOnlyMode(false);
                actionPanel.setPageListEnabled(true);
                actionPanel.setAddPageEnabled(true);
            } else {
                actionPanel.setViewOnlyMode(true);
                actionPanel.setPageListEnabled(false);
                actionPanel.setAddPageEnabled(false);
            }
        }
        if (meetModel != null && meetModel.isPresenter()) {
            hideAddPageBar();
        }

        if (actionPanel != null) {
            // Editing is turned off only for attendees. A user who is neither presenter nor
            // attendee is view-only but keeps editing enabled.
            if (meetModel != null && meetModel.isAttendee()) {
                actionPanel.setEditEnabled(false);
            } else {
                actionPanel.setEditEnabled(true);
            }
        }

        if (meetModel != null && meetModel.isPresenter()) {
            // pagesViewPager is used without a null check, so this method must only run once the
            // pager exists.
            pagesViewPager.setPageSwitchEnabled(true);
        } else {
            pagesViewPager.setPageSwitchEnabled(false);
        }
        return;
    }

    protected void onBoardViewEvent(LiveMeetEvents.BoardViewEvent event) {
        Log.d(TAG, "onBoardViewEvent id =" + event.getId());
        // Ids 769 to 786 map onto page and upload callbacks, and unknown ids are ignored. Calls
        // made through this reach the overrides here or in a subclass, while super calls go
        // straight to PageViewFragment. Casts assume first and second hold the listed types.
        switch (event.getId()) {
            case 769:
                this.onItemAdded((Page) event.first);
                break;
            case 770:
                super.onItemRemoved((Page) event.first);
                break;
            case 771:
                super.onItemUpdated((Page) event.first);
                break;
            case 772:
                this.onLoadFinished();
                break;
            case 773:
                super.onSyncFinished();
                break;
            case 774:
                super.onLoadFailed((Integer) event.first, (String) event.second);
                break;
            case 775:
                this.onCancelled();
                break;
            case 776:
                this.onFailed((Integer) event.first, (String) event.second);
                break;
            case 777:
                super.onBoardIdle();
                break;
            case 781:
                this.onCompleted(event.first);
                break;
            case 782:
                this.onRetry(event.first);
                break;
            case 783:
                this.onReject(event.first);
                break;
            case 785:
                this.onSuccess(event.first);
                break;
            case 786:
                this.onUploadProgress((Long) event.first, (Long) event.second, null);
                break;
            default:
                break;
        }

    }

    @Override
    protected void insertNewPage() {
        LiveMeetManager.log("AbsLiveSharingFragment::addBlankPage()");
        super.insertNewPage();
        if (pageState != null) {
            // Action type 0 matches neither case in onItemAdded, so a page added afterwards is
            // claimed only if pageState.isTargetPage matches it.
            pageState.setActionType(0);
        }
    }

    @Override
    protected Page getAnchorPage() {
        // New pages are anchored at the meeting's next page, the same anchor that imports use.
        return LiveMeetManager.getMeetModel().getNextPage();
    }

    private void logAndSelectPage(int position) {
        Log.e(TAG, "onPageSelected(), position = " + position);
        // Only the presenter's selection is sent to the meeting; other users change only their
        // local view.
        if (LiveMeetManager.getMeetModel().isPresenter()) {
            LiveMeetManager.getMeetModel().switchToPage2(position);
        }
    }

    public boolean onPhotosPicked(List<String> path) {
        // Returns false only for an empty list or a missing source. Otherwise it returns true,
        // even when every file was rejected.
        if (path.size() == 0) {
            return false;
        }
        if (sdkModel == null) {
            return false;
        }

        boolean isSuccess = false;

        BoardItem current = sdkModel.getBoard();
        for (int i = 0; i < path.size(); ++i) {
            // Each path whose MIME type the meeting supports is uploaded into the source's board
            // with a fresh random UUID string, and unsupported paths are skipped with a log line.
            String mimeType = MimeUtils.getMimeType(path.get(i));

            if (!MimeUtils.isSupportedInMeet(mimeType)) {
                Log.e(TAG, "uploadResource The format isn't support in meet");
                continue;
            }
            // isSuccess is set when a file is accepted, before the upload result is known. So the
            // unsupported-format message appears only when no path was accepted. For example, two
            // paths with one supported uploads one file and shows no message.
            isSuccess = true;
            int ret = sdkModel.uploadFile(path.get(i), current, null, UUID.randomUUID().toString());
            if (ret == 10001) {
                // A 10001 result begins action type 6 only if nothing is pending yet, so later
                // uploads in the same batch don't restart it.
                if (!pageState.isPending()) {
                    pageState.begin();
                    pageState.setActionType(6);
                }
            }
        }
        if (!isSuccess) {
            UiUtils.showMessage(getActivity(), getString(R.string.This_file_format_is_not_currently_supported));
        }
        return true;
    }

    @Override
    public void onItemAdded(Page newPage) {
        super.onItemAdded(newPage);
        LiveMeetManager.log("AbsLiveSharingFragment::boardPageCreated()");
        // Nothing happens unless an action is pending. Types 5 and 6 claim whichever page arrives
        // next as their target and record its meeting index. Other types claim the page only when
        // pageState.isTargetPage already matches it.
        if (pageState.isPending()) {
            int position = LiveMeetManager.getMeetModel().getPageIndex(newPage);
            int actionType = pageState.getActionType();
            boolean isConsumed = pageState.isTargetPage(newPage);
            switch (actionType) {
                case 5:
                case 6:
                    pageState.setTargetPage(newPage);
                    pageState.setTargetPosition(position);
                    isConsumed = true;
                    break;
                default:
                    break;
            }
            if (isConsumed) {
                // A claimed page is first checked for pending selection and then restored, in that
                // order.
                checkPendingPageSelection(newPage, position);
                restorePendingPage();
            }
        }
        return;
    }

    @Override
    public void onCancelled() {
        LiveMeetManager.log("AbsLiveSharingFragment::onBoardPageCopyRequestSuccess()");
        // This dismisses the dialog only and leaves pageState pending.
        ProgressDialogs.dismiss();
    }

    @Override
    public void onFailed(int code, String message) {
        LiveMeetManager.log("AbsLiveSharingFragment::onBoardPageCopyRequestFailed(), code = " + code
                + ", message = " + message);
        ProgressDialogs.dismiss();
        // A failure dismisses the dialog and clears the pending action, so later added pages are
        // not claimed.
        pageState.clear();
    }

    @Override
    public void onSuccess(Object object) {
        LiveMeetManager.log("AbsLiveSharingFragment::onConvertUploadComplete(), tag = " + object);
        // Restarts a pending action of type 6 and shows a loading dialog, so the next page that
        // arrives is claimed by onItemAdded.
        pageState.clear();
        pageState.begin();
        pageState.setActionType(6);
        ProgressDialogs.show(getActivity(), getString(R.string.Loading));
    }

    @Override
    public void onCompleted(Object object) {
        LiveMeetManager.log("AbsLiveSharingFragment::onConvertUploadFailed(), tag = " + object);
        ProgressDialogs.dismiss();
        // This dismisses the dialog and drops the pending action.
        pageState.clear();
    }

    @Override
    public void onUploadProgress(long donePage, long totalPage, Object object) {
        Log.d(TAG, "onConvertProgress completedPages=" + donePage);
    }

    @Override
    public void onRetry(Object object) {
        LiveMeetManager.log("AbsLiveSharingFragment::onConvertSuccess(), tag = " + object);
        // This dismisses the dialog without touching pageState.
        ProgressDialogs.dismiss();
    }

    @Override
    public void onReject(Object tag) {
        LiveMeetManager.log("AbsLiveSharingFragment::onConvertFailed(), tag = " + tag);
        ProgressDialogs.dismiss();
        // This dismisses the dialog and clears pageState.
        pageState.clear();
    }

    @Override
    public void onIdle() {

    }

    @Override
    public void enterSelectionMode() {
        super.enterSelectionMode();

        if (pageSelectionListener != null) {
            // The listener is notified after the base enters selection mode, while
            // exitSelectionMode notifies it before the base leaves.
            pageSelectionListener.onSelectionModeChanged(true);
        }
    }

    @Override
    public void exitSelectionMode() {
        if (pageSelectionListener != null) {
            pageSelectionListener.onSelectionModeChanged(false);
        }
        super.exitSelectionMode();
    }

    @Override
    public void dismissCommentsPanel() {
        super.dismissCommentsPanel();
        if (actionPanel != null) {
            // The action panel is collapsed too. The listener hears that selection mode ended only
            // if the panel reports it is no longer expanded.
            actionPanel.collapse();
            if (pageSelectionListener != null) {
                if (!actionPanel.isExpanded()) {
                    pageSelectionListener.onSelectionModeChanged(false);
                }
            }
        }
        return;
    }

    @Override
    public void showAddPageBar() {
        LiveMeetManager.log("AbsLiveSharingFragment::openAddPageView()");
        super.showAddPageBar();
        // Opening the add-page bar also closes the comments panel and collapses the action panel.
        dismissCommentsPanel();
    }

    @Override
    public boolean onBackHandled(boolean backKey) {
        if (actionPanel == null) {
            return false;
        }
        // The back key always consumes the event here, even when no popup is showing; other calls
        // consume it only when a popup is open.
        if (backKey || actionPanel.isPopupShowing()) {
            actionPanel.closePopup();
            return true;
        }
        return false;
    }

    @Override
    protected void onShowAllPagesChanged(boolean showAllPages) {

    }

}
