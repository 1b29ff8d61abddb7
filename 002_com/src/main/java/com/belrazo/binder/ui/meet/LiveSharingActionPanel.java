/*
 * Adapts the generic AbsActionPanel toolbar to live-meet sharing and passes its events on to a
 * meet-specific listener. At inflation it registers the private actionPanelListener with the base
 * panel through setOnActionPanelEventListener, then wires the snap and delete buttons. The adapter
 * forwards annotation, colour, stroke, undo and redo, snap, delete, done, tool, laser, more and
 * web-edit events to the OnMeetActionPanelEventListener given to setOnActionEventListener. It
 * ignores recording, camera, signing, clip and page-navigation events. The adapter reads that
 * listener at each event, so it can be set before or after inflation, and while it is null the
 * forwarded events are dropped.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.pageview.AbsActionPanel;
import com.belrazo.binder.ui.pageview.OnActionPanelListener;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.CameraCapture;

/**
 * A action panel of live meet.
 */
public class LiveSharingActionPanel extends AbsActionPanel {

    /**
     * Meet-level receiver of forwarded events. Every forwarding method in actionPanelListener
     * checks it for null, and the web-note and URL-page queries answer false while it is unset.
     */
    private OnMeetActionPanelEventListener actionEventListener;
    /**
     * Both buttons are found in onFinishInflate and stay null before that, which is why the show
     * methods below test them.
     */
    private ImageView pageSnapButton;
    private ImageView pageDeleteButton;

    public LiveSharingActionPanel(Context context) {
        super(context);
    }

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveSharingActionPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stores the reference, so a later call replaces the receiver at once and null stops
     * forwarding.
     */
    public void setOnActionEventListener(
            OnMeetActionPanelEventListener eventListener) {

        this.actionEventListener = eventListener;
    }

    /**
     * Answers the base panel's auto-hide query with false every time.
     */
    @Override
    protected boolean isAutoHidden() {
        return false;
    }

    /**
     * The adapter is registered before super.onFinishInflate runs, so it is already in place
     * during the base class's own inflation work. The two buttons are looked up only after that
     * call.
     */
    @Override
    protected void onFinishInflate() {
        setOnActionPanelEventListener(actionPanelListener);

        findViewById(R.id.MX_PageDetail_Secondary1);
        super.onFinishInflate();

        // The lookups are cast to ImageView without a check, so the layout must hold page_snap and
        // detail_page_delete as ImageViews or inflation throws.
        pageSnapButton = (ImageView) super.findViewById(R.id.page_snap);
        pageSnapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap goes to the base listener field as onPageSnapClick. In
                // actionPanelListener that call becomes onSnapButtonClicked on the meet listener.
                if (mOnActionPanelEventListener != null) {
                    // Callback to listener.
                    mOnActionPanelEventListener.onPageSnapClick(v);
                }
            }
        });
        pageDeleteButton = (ImageView) super.findViewById(R.id.detail_page_delete);
        pageDeleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete taps follow the same route through onPageDeleteClick, which
                // actionPanelListener turns into onDeleteButtonClicked.
                mOnActionPanelEventListener.onPageDeleteClick(v);
            }
        });
    }

    @Override
    protected void onActionPanelShown() {
        super.onActionPanelShown();
    }

    /**
     * Shows or hides the 'Snap' button.
     */
    public void showPageSnapButton(boolean show) {
        // GONE rather than INVISIBLE lets the layout reclaim the button's space. A call before
        // inflation does nothing and is not remembered for later.
        if (pageSnapButton != null) {
            pageSnapButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same rule as showPageSnapButton, applied to the delete button.
     */
    public void showPageDeleteButton(boolean show) {
        if (pageDeleteButton != null) {
            pageDeleteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showPageAnnotationButtonEnabled(boolean annotEnabled, boolean laserEnabled) {
        // The icon is reset to meet_annotation only when a base listener is registered, but
        // visibility is updated either way.
        if (mBtnPageAnnotation != null) {
            if (mOnActionPanelEventListener != null) {
                mBtnPageAnnotation.setImageResource(R.drawable.meet_annotation);
            }

            // Enabling stops any annotation already running before it shows the button. Disabling
            // only hides the button and leaves a running session alone.
            if (annotEnabled) {
                if (isAnnotationStarted()) {
                    // Set annotation mode OFF.
                    stopAnnotation();
                }
                mBtnPageAnnotation.setVisibility(View.VISIBLE);
            } else {
                mBtnPageAnnotation.setVisibility(View.GONE);
            }
        }

        // The laser button shows only if laser is enabled and isRecPause is false, and it is
        // unchecked only when laser is disabled. For example, laserEnabled true with a paused
        // recording hides the button but keeps its checked state.
        if (mBtnLaserPoint != null) {
            mBtnLaserPoint.setVisibility((laserEnabled && !isRecPause()) ? View.VISIBLE : View.GONE);
            if (!laserEnabled) {
                mBtnLaserPoint.setChecked(false);
            }
        }
    }

    /**
     * Implemented by the meet screen. Besides the event callbacks, it answers two page-type
     * queries, isWebNotePage and isUrlPage, which the panel asks through the adapter.
     */
    public interface OnMeetActionPanelEventListener {

        void onAnnotationToolsShow(boolean show);

        void onDoneButtonClicked(View v);

        void onColorSelectButtonClicked(View v);

        void onAnnotationStarted(int toolType);

        void onAnnotationToolSelected(int toolType);

        void onAnnotationStopped();

        void onStrokeSizeChanged(int width, int repeatCount);

        void onDeleteButtonClicked(View v);

        void onColorPicked(int color);

        void onUndoButtonClicked(View v);

        void onRedoButtonClicked(View v);

        void onSnapButtonClicked(View v);

        void onToolSelectedClicked(View v);

        void onStrokeSizeWindowClosed();

        void onAnnotationClicked();

        void onLaserPointerClicked(View v, boolean laserEnabled);

        void onWebPageEditStarted();

        boolean isWebNotePage();

        boolean isUrlPage();

        void onMoreButtonClicked(View v);
    }
    /**
     * Adapter from OnActionPanelListener to the meet listener. Events with a meet counterpart are
     * forwarded after a null check, several under new names: undo becomes onUndoButtonClicked,
     * onPageAnnotationClick becomes onAnnotationClicked, and onMoreToolsClick becomes
     * onMoreButtonClicked.
     */
    private OnActionPanelListener actionPanelListener = new OnActionPanelListener() {

        @Override
        public void onStopRec(View v) {
            // currently meet is not support this button.
        }

        @Override
        public void onAnnotationStopped() {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationStopped();
            }
        }

        @Override
        public void onStrokeSizeWindowClosed() {
            if (actionEventListener != null) {
                actionEventListener.onStrokeSizeWindowClosed();
            }
        }

        // The second value is forwarded unchanged into the meet listener's second parameter.
        @Override
        public void onStrokeSizeChanged(int width, int progress) {
            if (actionEventListener != null) {
                actionEventListener.onStrokeSizeChanged(width, progress);
            }
        }

        @Override
        public void onSignButtonPressed() {

        }

        @Override
        public void onSignConfirm() {

        }

        @Override
        public void onSignCancel() {

        }

        @Override
        public void onStartCamera(CameraCapture.VideoCaptureSource cameraFacing) {
            // currently meet is not support this button.
        }

        @Override
        public void onStartFullScreenCamera(CameraCapture.VideoCaptureSource cameraFacing) {
            // currently meet is not support this button.
        }

        @Override
        public void onSwitchCamera(CameraCapture.VideoCaptureSource cameraFacing) {
            // currently meet is not support this button.
        }

        @Override
        public void onStopCamera() {
            // currently meet is not support this button.
        }

        @Override
        public void onCameraMinimized(View view, int cameraId) {
            // currently meet is not support this button.
        }

        @Override
        public void undo(View v) {
            if (actionEventListener != null) {
                actionEventListener.onUndoButtonClicked(v);
            }
        }

        // Always answers false and takes no other action.
        @Override
        public boolean onPreResumeRec() {
            return false;
        }

        @Override
        public void onPauseRec() {
            // currently meet is not support this button.

        }

        @Override
        public void onResumeRec() {
            // currently meet is not support this button.
        }

        @Override
        public void onCancelRec() {
            // currently meet is not support this button.
        }

        // A tap on the annotation button arrives here and is passed on as onAnnotationClicked with
        // no tool type. onAnnotationStarted below carries the type.
        @Override
        public void onPageAnnotationClick() {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationClicked();
            }
        }

        @Override
        public void onLaserPointerClick(View v, boolean active) {
            if (actionEventListener != null) {
                actionEventListener.onLaserPointerClicked(v, active);
            }
        }

        @Override
        public void redo(View v) {
            if (actionEventListener != null) {
                actionEventListener.onRedoButtonClicked(v);
            }
        }

        @Override
        public void onPageCloseClick(View v) {
            // currently meet is not support this button.

        }

        @Override
        public void onPageMoreClick(View v) {
            // currently meet is not support this button.

        }

        @Override
        public void onPageSelectedColorClick(View v) {
            if (actionEventListener != null) {
                actionEventListener.onColorSelectButtonClicked(v);
            }
        }

        @Override
        public void onPageDoneClick(View v) {
            if (actionEventListener != null) {
                actionEventListener.onDoneButtonClicked(v);
            }
        }

        @Override
        public void onClipClick() {
            // currently meet is not support this button.
        }

        @Override
        public void onPageDeleteClick(View v) {
            if (actionEventListener != null) {
                actionEventListener.onDeleteButtonClicked(v);
            }
        }

        @Override
        public void onAnnotationStarted(int annotType) {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationStarted(annotType);
            }
        }

        @Override
        public void onColorPicked(int color) {
            if(actionEventListener != null) {
                actionEventListener.onColorPicked(color);
            }
        }

        @Override
        public void onPageTodoClick(View v) {
            // currently meet is not support this button.
        }

        @Override
        public void onTitleBarClick(View mView) {
            // currently meet is not support this button.
        }

        @Override
        public void onPageRecordClick(View v) {
            // currently meet is not support this button.
        }

        @Override
        public void onPageCommentsClick(View v) {
            // currently meet is not support this button.
        }

        @Override
        public void onPageSnapClick(View v) {
            if (actionEventListener != null) {
                actionEventListener.onSnapButtonClicked(v);
            }
        }

        @Override
        public void onAnnotationToolsShow(boolean show) {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationToolsShow(show);
            }
        }

        @Override
        public void onClipFileSelectorClick() {
            // currently meet is not support this button.
        }

        @Override
        public void onPageGroupOpen() {
            // currently meet is not support this button.
        }

        @Override
        public void onAnnotationToolSelected(int annotType) {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationToolSelected(annotType);
            }
        }

        @Override
        public void onPageSelectedToolClick(View v) {
            if (actionEventListener != null) {
                actionEventListener.onToolSelectedClicked(v);
            }
        }

        @Override
        public void onBeforeSignClose() {
        }

        @Override
        public void onBeforeSignConfirm() {
        }

        @Override
        public void onAssignFieldDone() {
        }

        @Override
        public void onAssignFieldCancel() {
        }

        @Override
        public void onPrevSign() {
        }

        @Override
        public void onNextSign() {
        }

        @Override
        public void onPrevPage() {

        }

        @Override
        public void onNextPage() {

        }

        @Override
        public void onWebPageEditStarted() {
            if (actionEventListener != null) {
                actionEventListener.onWebPageEditStarted();
            }
        }

        @Override
        public void onBookmark(boolean isBookmarked) {

        }

        @Override
        public void onMoreToolsClick(View v) {
            if (actionEventListener != null) {
                actionEventListener.onMoreButtonClicked(v);
            }
        }

        // Pagination is reported as off, and onPrevPage and onNextPage above have empty bodies, so
        // this adapter acts on no page moves.
        @Override
        public boolean isPaginationEnabled() {
            return false;
        }

        // With no meet listener set, a page counts as neither a web note here nor a URL page in
        // isUrlPage below.
        @Override
        public boolean isWebNote() {
            if (actionEventListener != null) {
                return actionEventListener.isWebNotePage();
            }

            return false;
        }

        @Override
        public boolean isUrlPage() {
            if (actionEventListener != null) {
                return actionEventListener.isUrlPage();
            }

            return false;
        }

        // A floating camera is always reported closed, and getFloatingCameraFacing below answers
        // -1 whatever the state.
        @Override
        public boolean isFloatingCameraOpened() {
            return false;
        }

        @Override
        public int getFloatingCameraFacing() {
            return -1;
        }
    };

    /**
     * True only while the laser button is visible and checked. It reads mBtnLaserPoint directly,
     * so it assumes the base class has already created that button.
     */
    boolean hideRecordAlert() {
        return (mBtnLaserPoint.getVisibility() == View.VISIBLE) && mBtnLaserPoint.isChecked();
    }
}
