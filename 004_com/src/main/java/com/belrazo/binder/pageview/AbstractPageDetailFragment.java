/*
 * Runs a page-detail screen on top of PageViewFragment. It builds one of two action panels from a
 * ViewStub, depending on whether the screen was opened from an SDK entry, and hosts a comments
 * fragment. It keeps the thumbnail strip in step with the pager and runs a screen-recording flow
 * through PasscodeManager. Recording starts when a countdown finishes and shows a floating
 * RecordPanelWindow. While recording, the capture target follows the pager, and it ends through
 * the panel's stop button or when the activity finishes. A finished recording file is probed for
 * duration and size, and these are passed to a ClipPreviewFragment.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.event.BoardEvent;
import com.belrazo.binder.page.PenColors;
import com.belrazo.binder.pageselect.ClipPreviewFragment;
import com.belrazo.binder.passcode.PasscodeManager;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.DateUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.PageDetailActionPanel;
import com.belrazo.binder.widget.PageDetailControlPanel;
import com.belrazo.binder.widget.ProgressDialogs;
import com.belrazo.binder.widget.RecordPanel;
import com.belrazo.binder.widget.SDKPageDetailActionPanel;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Observable;

public abstract class AbstractPageDetailFragment extends PageViewFragment implements
        PasscodeManager.Listener, RecordPanel.OnRecordPanelListener {

    private static final String TAG = "PageDetail";

    /**
     * Holds either a PageDetailActionPanel or an SDKPageDetailActionPanel, set in
     * createActionPanel. onViewCreated, onItemClick and onPageSelectedAt use it without a null
     * check, so they expect createActionPanel to have run first.
     */
    private PageDetailControlPanel actionPanel;

    private Page currentPage;

    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof Page))
            return;
        // Only notifications whose payload is a Page update the cached page. The page is then read
        // from the observable, not from the payload, so the observable must be a PageObservable or
        // the cast fails.
        currentPage = ((PageObservable) observable).getPage();
    }

    @Override
    protected Page getObservedPage() {
        return currentPage;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation a new comments fragment is added with the current pager position.
        // After recreation the fragment manager has already restored it, so it is looked up by its
        // container id instead of being added a second time.
        if(savedInstanceState == null) {
            Bundle b = new Bundle();
            b.putInt("currentItemPosition", this.currentPosition);

            webNoteListener = new PageCommentsFragment();
            FragmentTransaction tr = getFragmentManager().beginTransaction();
            webNoteListener.setArguments(b);
            tr.add(R.id.layout_comments_holder, webNoteListener);
            tr.commit();
        } else {
            webNoteListener = (PageCommentsFragment) getFragmentManager().findFragmentById(R.id.layout_comments_holder);
        }
        // attach callback fragment for comments
        if (webNoteListener != null) {
            // This wiring runs in both branches because the callback, the SDK model and the
            // observer registration live in plain fields and must be set again on every view
            // creation.
            webNoteListener.setCallback(this);
            webNoteListener.setSdkModel(sdkModel);
            if (pageObservable != null) {
                pageObservable.addObserver(webNoteListener);
            }
        }

        // The thumbnail strip shares thumbnailAdapter with the base class and sends taps back to
        // this fragment's onItemClick.
        actionPanel.getPageThumbListView().setAdapter(thumbnailAdapter);
        actionPanel.getPageThumbListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view,  position,  id);
        HListView hListView = actionPanel.getPageThumbListView();
        if (hListView != null) {
            // Marks the tapped thumbnail as checked so the strip highlights it once the base class
            // has handled the selection.
            hListView.setItemChecked(position, true);
        }
    }

    /**
     * Dismiss comments panel.
     */
    @Override
    protected void dismissCommentsPanel() {
        super.dismissCommentsPanel();

        if (pageSelectionListener != null) {
            pageSelectionListener.setVisible(false);
        }

        if (actionPanel != null) {
            actionPanel.closeComments();
        }
    }

    @Override
    public boolean onBackHandled(boolean pressed) {
        if (actionPanel == null) {
            return false;
        }
        // A real back press always collapses the panel and is consumed. Otherwise the event is
        // consumed only if the panel was expanded. With no panel, false leaves the press to the
        // caller.
        if (pressed || actionPanel.isExpanded()) {
            actionPanel.collapse();
            return true;
        }
        return false;
    }

    @Override
    protected void onPageSelectedAt(int c) {
        super.onPageSelectedAt(c);
        HListView hListView = actionPanel.getPageThumbListView();
        if (hListView != null) {
            // Uses the field currentPosition, not the argument c, so the strip shows whatever
            // position the base call left in that field.
            hListView.setItemChecked(currentPosition, true);
            hListView.setSelection(currentPosition);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Creates the action panel.
     *
     * @param v
     *            the fragment's root view
     */
    @Override
    protected void createActionPanel(View v) {

        ViewStub actionpaneStub = (ViewStub) v.findViewById(R.id.MX_ActionPanel_Stub);
        // The full panel is used only when opened from neither SDK entry. Read-only boards get it
        // with annotate, share, clip and delete turned off.
        if(!isCalledFromAnnotationSdk() && !isCalledFromNoteSdk()) {
            actionpaneStub.setLayoutResource(R.layout.page_detail_action_panel);
            View actionpaneView = actionpaneStub.inflate();
            PageDetailActionPanel paneView = (PageDetailActionPanel)actionpaneView.findViewById(R.id.MX_PageDetail_ActionPanel);
            if(!isEditable()) {
                paneView.setAnnotationEnabled(false);
                paneView.setShareEnabled(false);
                paneView.setClipEnabled(false);
                paneView.setDeleteEnabled(false);
            }
            actionPanel = paneView;
        } else {
            // SDK callers get a reduced layout whose panel is cast to SDKPageDetailActionPanel.
            actionpaneStub.setLayoutResource(R.layout.page_detail_action_panel_for_sdk);
            View actionpaneView = actionpaneStub.inflate();
            actionPanel = (SDKPageDetailActionPanel)actionpaneView.findViewById(R.id.MX_PageDetail_ActionPanel);
        }
        actionPanel.setOnPageDetailControlPanelListener(this);
        actionPanel.setCallback(this);
        // Default tools are pen size 4 with palette entry 3, and highlighter and arrow size 9 with
        // palette entry 6. Reordering PenColors.COLORS changes these defaults.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(PenColors.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(PenColors.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(PenColors.COLORS[6]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment with PasscodeManager so its Listener callbacks, such as
        // onRecorderReady, reach it.
        PasscodeManager.getInstance().setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks the arguments for the one-shot startRecording flag handled in
        // pauseCurrentFragment.
        pauseCurrentFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An active recording is stopped, with true, only when the activity is finishing. An
        // ordinary pause leaves recording running.
        if(getActivity().isFinishing()) {
            if(PasscodeManager.getInstance().isRecording()) {
                PasscodeManager.getInstance().stopRecording(true);
            }
        }
    }

    @Override
    protected void onCountdownFinished() {
        // The order is: switch the panel into its recording state, show the floating record window
        // with this fragment as its listener, then ask PasscodeManager to start.
        if (actionPanel != null) {
            actionPanel.onRecordingStarted();
        }
        RecordPanelWindow.getInstance(AppContext.getContext()).setOnRecordPanelListener(this);
        RecordPanelWindow.getInstance(AppContext.getContext()).show(true);

        applyAnnotationMode(true);
    }

    /**
     * Toggles recording. true starts it if PasscodeManager allows, otherwise it shows a failure
     * toast and changes nothing. false shows a progress dialog, clears the SDK model's flag, stops
     * capturing the pager and stops recording with false. onRecordStopped2 dismisses that dialog.
     */
    private void applyAnnotationMode(boolean enabled) {
        if (enabled && !PasscodeManager.getInstance().canStartRecording()) {
            UiUtils.showToast(AppContext.getContext(), R.string.Recording_Belrazo_Clip_failed);
            return;
        }

        if (enabled) {
            PasscodeManager.getInstance().startRecording();
            if (sdkModel != null)
                sdkModel.setRecording(true);
        }
        else {
            Logger.error(TAG, "onStopRec lock screen");
            ProgressDialogs.show(getActivity(), false);

            if (sdkModel != null) {
                sdkModel.setRecording(false);
            }

            PasscodeManager.getInstance().stopCapture(pagesViewPager);
            PasscodeManager.getInstance().stopRecording(false);
        }
    }


    private void pauseCurrentFragment() {
        Bundle bunble = getArguments();
        if (bunble != null && bunble.containsKey("startRecording") && bunble.getBoolean("startRecording")) {
            // The flag is removed before acting so that later resumes, which reuse the same
            // arguments bundle, do not start the share flow again.
            bunble.remove("startRecording");
            super.doClickShare((View)null);
        }
    }

    private void updateRecordingTarget(View viewToCapture) {
        // Re-points capture only while a recording is running; otherwise this does nothing.
        if (PasscodeManager.getInstance().isRecording()) {
            PasscodeManager.getInstance().setRecordingTarget(viewToCapture);
        }
    }

    @Override
    @com.d.a.k
    public void processEvent(BoardEvent event) {
        // Event types 114 and 116 move the recording target back to the pager and are not passed
        // to the base handler. All other types go to super.processEvent.
        switch (event.getType()) {
            case 114: {
                updateRecordingTarget(pagesViewPager);
                break;
            }
            case 116: {
                updateRecordingTarget(pagesViewPager);
                break;
            }
            default:
                super.processEvent(event);
                break;
        }


    }

    @Override
    public void onRecorderReady() {
        // A detached fragment ignores the ready signal; otherwise capture is pointed at the pager.
        if (super.isDetached()) {
            return;
        }
        PasscodeManager.getInstance().setRecordingTarget(pagesViewPager);
    }

    /**
     * Opens the recorded clip for preview.
     *
     * @param path
     *            recorded video file path;
     *
     */
    @Override
    public void onRecordStopped2(final String path, final long recordStartTime) {
        // Closes the progress dialog shown by applyAnnotationMode(false).
        ProgressDialogs.dismiss();

        if (getActivity() == null) {
            Logger.error(TAG, "onRecordStopped activity is NULL");
        }

        // A null or empty path skips the preview but still reaches the pageViewCallback
        // notification below.
        if(!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever mr = new MediaMetadataRetriever();
            long duration = 0;
            int width_screen_record = 0;
            int height_screen_record = 0;
            // The file is opened as a stream and handed over by descriptor. The finally block
            // closes the stream and releases the retriever on success and on failure.
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(path);
                mr.setDataSource(inputStream.getFD());

                String duration_str = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width_screen_record_str = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height_screen_record_str = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // A missing or non-numeric value stops parsing at that point, leaving the later
                // fields at 0. For example, if the duration parses but the width is null, width
                // and height both stay 0.
                try {
                    duration = Long.parseLong(duration_str);
                    width_screen_record = Integer.parseInt(width_screen_record_str);
                    height_screen_record = Integer.parseInt(height_screen_record_str);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } catch (Throwable e) {
                Logger.error(TAG, "onRecordStopped() - ", e);
                UiUtils.showToast(AppContext.getContext(), R.string.Recording_Belrazo_Clip_failed);
                return;
            } finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mr.release();
            }
            Bundle params = new Bundle();
            params.putLong("startTime", recordStartTime);
            params.putLong("duration", duration);
            // The clip name is "Clip-" followed by the current date in MM-dd-yyyy form.
            params.putString("recordName", "Clip" + "-" + DateUtils.format(System.currentTimeMillis(), "MM-dd-yyyy"));
            params.putString("path", path);
            params.putInt("video_width", width_screen_record);
            params.putInt("video_height", height_screen_record);
            Context activity = getActivity();
            // If the activity is already gone, the application context is used so the preview
            // still opens.
            if (activity == null) {
                activity = AppContext.getContext();
                Logger.debug(TAG, "onRecordStopped activity is destroyed!");
            }
            UiUtils.startFragment(activity, MXStackActivity.class, ClipPreviewFragment.class, params);
        }

        if (pageViewCallback != null) {
            pageViewCallback.onRecordingFinished();
        }
    }


    @Override
    public void onRecordPanelTouched(MotionEvent event) {

    }

    @Override
    public void onRecordPaused() {

    }

    @Override
    public void onRecordStopClicked() {
        // The stop order is: hide the floating window, reset the panel's recording state, restore
        // per-page button state for the current page, then stop recording.
        RecordPanelWindow.getInstance(AppContext.getContext()).hide();
        if (actionPanel != null) {
            actionPanel.onRecordingStopped();
        }

        onPageSelectedHook(super.getCurrentPage());

        applyAnnotationMode(false);
    }

    @Override
    public void onRecordCancelClicked() {
        // Cancel dismisses the record window with false and closes the comments panel.
        RecordPanelWindow.getInstance(AppContext.getContext()).dismiss(false);
        dismissCommentsPanel();
    }


    @Override
    protected void onEditModeChanged(final boolean inEditMode) {

        if (actionPanel != null) {
            actionPanel.setEditMode(inEditMode);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once a swipe settles, capture moves back onto the pager.
        if (state ==  ViewPager.SCROLL_STATE_IDLE) {
            updateRecordingTarget(pagesViewPager);
        }

    }

    @Override
    protected void onPageVisible(Page page, int index) {
        if(page == null) {
            return;
        }
        String pageTitle = page.getName();
        if (TextUtils.isEmpty(pageTitle)) {
            // Unnamed pages get a 1-based title, so index 0 shows "Page 1".
            pageTitle = "Page " + String.valueOf(index + 1);
        }
        if(actionPanel != null) {
            actionPanel.setPageTitle(pageTitle);
        }
    }

    @Override
    protected void onPageSelectedHook(Page page) {
        if (page != null && actionPanel != null) {
            // Annotation needs both an annotatable page and an editable board.
            actionPanel.setAnnotationEnabled(BoardTitleFormatter.isAnnotatable(page) && isEditable());
            // Clip and share are reset only while not annotating, and only on the full panel type.
            if (!actionPanel.isAnnotating()) {
                if (actionPanel instanceof PageDetailActionPanel) {
                    ((PageDetailActionPanel) actionPanel).setClipEnabled(isEditable());
                    ((PageDetailActionPanel) actionPanel).setShareEnabled(isEditable());
                }
            }
            // Landing on a page that cannot be annotated forces annotation mode off.
            if (!BoardTitleFormatter.isAnnotatable(page)) {
                if(annotationMode)
                    actionPanel.exitAnnotationMode();
            }
            // On the SDK panel, the More control is hidden when the screen was opened from the
            // annotation SDK.
            if(actionPanel instanceof SDKPageDetailActionPanel) {
                ((SDKPageDetailActionPanel)actionPanel).setMoreVisible(!super.isCalledFromAnnotationSdk());
            }
        }
    }

    @Override
    protected void onPageCountChanged(int count){
        // Only the full panel shows a comments count; the SDK panel is not given one.
        if (actionPanel instanceof PageDetailActionPanel) {
            ((PageDetailActionPanel) actionPanel).setCommentsCount(count);
        }
    }

}
