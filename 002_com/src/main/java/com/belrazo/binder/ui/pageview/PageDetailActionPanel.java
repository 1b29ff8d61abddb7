/*
 * Drives the page-detail toolbar: each button click is routed by view id to
 * mOnActionPanelEventListener, and the panel shows or hides buttons as the host reports page,
 * sign, recording and camera state. The main toolbar is a ViewFlipper whose child 0 holds the
 * normal page buttons and child 1 the clip-recording controls; the outer recording callbacks flip
 * between them and then hand off to the inner ClipActionPanel. ClipActionPanel keeps the clip and
 * camera flags, updates them on each host event and rebuilds every clip button's visibility, icon
 * and listener from them in one place. The sign panel and the fullscreen camera view are both
 * inflated from ViewStubs on first use. onFinishInflate must run before any other method, because
 * it creates clipPanel and looks up the views the rest of the class dereferences.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.pageview.widget.PaginationView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.Chronometer;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

/**
 * Concrete toolbar for a single page: it adds page, comment, bookmark, sign and clip controls to
 * the inherited action panel, and overrides shouldShowMainToolbar so the toolbar appears only when
 * one of its buttons is enabled.
 */
public class PageDetailActionPanel extends AbsActionPanel {

    private static final String TAG = PageDetailActionPanel.class.getSimpleName();

    /**
     * Inner, non-static class that shares the outer panel's listener, laser-point button,
     * record-status listener and fullscreen camera container. Each host event sets one or more
     * flags and then calls updateClipButtons, so the buttons always reflect the latest combination
     * of recording, camera and file state. It implements OnClickListener only for the minimize
     * button of the fullscreen camera.
     */
    private class ClipActionPanel implements View.OnClickListener {

        private final ImageButton closeButton;
        private final ImageButton annotationButton;
        private final ImageButton cameraSwitcherButton;
        private final Button doneButton;
        private final ViewStub cameraViewStub;
        private final ImageButton fileSelectorButton;
        private final ImageButton videoToggleButton;

        /*
         * Fullscreen camera view, inflated on first use.
         */
        private CameraView cameraView;
        private final TextView durationText;
        private final Chronometer chronometer;
        /**
         * Holds base minus now at the moment of pausing, a value of zero or less; resume adds it
         * back to the new now so the chronometer continues from the paused gap.
         */
        private long pausedElapsed;

        private final View toggleView;
        private final ImageView toggleInnerImage;

        private boolean videoClipEnabled;
        private boolean floatingCameraEnabled;

        /**
         * Set from the single argument of onCameraClipPrepared; when true the file selector is
         * offered and the video toggle is hidden, and the close button reports a page close
         * instead of cancelling the session.
         */
        private boolean clipPrepared;

        /**
         * True after a clip was prepared with single false, or after onClipFileOpened; it allows
         * the floating camera and the fullscreen minimize button.
         */
        private boolean clipFileOpened;

        /**
         * Tracks whether any camera, fullscreen or floating, is running; set only by
         * onCameraStarted and onCameraStopped.
         */
        private boolean cameraOpened;

        /**
         * Preferred camera facing; starts true, and startCameraListener and switchCameraListener
         * flip it when the facing they use changes.
         */
        private boolean frontFacing;

        /*
         * If true, then camera view is shown full screen.
         */
        private boolean fullscreenActive;

        private boolean annotationEnabled;
        private boolean laserPointEnabled;
        /**
         * Set in onViewPaused when a camera had to be stopped, and consumed once in onViewResumed
         * to restart it.
         */
        private boolean pendingStartCamera;
        /**
         * Set in onViewPaused when an active recording was paused by the view pause, so
         * onViewResumed resumes only recordings it paused itself.
         */
        private boolean pendingResumeRec;

        /**
         * The two animations swing the toggle's inner image between half and full opacity; with
         * the listener below they chain into a continuous pulse.
         */
        private final Animation fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
        private final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);

        private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The chain continues only while a recording exists and is paused, so resuming or
                // stopping ends the pulse after the running animation.
                if (isRecStarted() && isRecPause()) {
                    toggleInnerImage.startAnimation(animation == fadeInAnimation ? fadeOutAnimation : fadeInAnimation);
                }
            }
        };

        /**
         * Start-or-resume action for the toggle: onPreResumeRec gates both cases; an existing
         * recording is resumed, otherwise a new page recording is requested.
         */
        private final OnClickListener recToggleListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mOnActionPanelEventListener.onPreResumeRec()) {
                    if (isRecStarted()) {
                        mOnActionPanelEventListener.onResumeRec();
                    } else {
                        mOnActionPanelEventListener.onPageRecordClick(view);
                    }
                }
            }
        };

        private final OnClickListener pauseRecListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                mOnActionPanelEventListener.onPauseRec();
            }
        };

        /**
         * Picks the camera id for the preferred facing and falls back to the other facing,
         * flipping frontFacing to match; for example frontFacing true with no front camera uses
         * the back id and leaves frontFacing false. An id of -1 from both lookups means no camera,
         * and nothing is started.
         */
        private final OnClickListener startCameraListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                int facing = frontFacing ? MXCamerasUtil.getFrontCameraId() : MXCamerasUtil.getBackCameraId();
                if (facing == -1) {
                    facing = frontFacing ? MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
                    frontFacing = !frontFacing;
                }
                if (facing == -1) {
                    Log.i(TAG, "startPreview failed, camera is unavailable");
                    return;
                }
                // An attached fullscreen view only changes facing; otherwise a floating camera is
                // requested when a clip file is open and floating is allowed, and a fullscreen
                // camera in every other case.
                if (isCameraAttached()) {
                    cameraView.setFacing(facing);
                } else if (clipFileOpened && floatingCameraEnabled) {
                    // The camera id is used as an index into VideoCaptureSource.values(), so it
                    // must match one of that enum's ordinals.
                    mOnActionPanelEventListener.onStartCamera(CameraCapture.VideoCaptureSource.values()[facing]);
                } else {
                    mOnActionPanelEventListener.onStartFullScreenCamera(CameraCapture.VideoCaptureSource.values()[facing]);
                }
            }
        };

        private final OnClickListener stopCameraListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                mOnActionPanelEventListener.onStopCamera();
            }
        };

        /**
         * Looks up the camera opposite to the current facing and flips frontFacing only when one
         * exists. An attached fullscreen view switches directly; every other case, such as a
         * floating camera, is passed to the listener.
         */
        private final OnClickListener switchCameraListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                int facing = frontFacing ? MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
                if (facing == -1) {
                    Log.d(TAG, "ClipActionPanel: switch camera failed: no alternative camera");
                    return;
                }

                frontFacing = !frontFacing;
                if (fullscreenActive && isCameraAttached()) {
                    cameraView.setFacing(facing);
                } else {
                    mOnActionPanelEventListener.onSwitchCamera(CameraCapture.VideoCaptureSource.values()[facing]);
                }
            }
        };

        private final Chronometer.OnChronometerTickListener chronometerTickListener = new Chronometer.OnChronometerTickListener() {

            @Override
            public void onChronometerTick(long hr, long min, long sec) {
                if(durationText != null) {
                    durationText.setText(AndroidUtils.formatClipTime(hr, min, sec));
                }
                if (recordStatusListener != null) {
                    recordStatusListener.onRecordTimeTick((int) (hr * 3600 + min * 60 + sec));
                }
            }
        };

        /**
         * v must contain every view looked up here except the camera stub's content, which
         * startFullscreenCamera inflates later. The casts and setOnClickListener calls fail on a
         * missing view.
         */
        ClipActionPanel(View v) {
            closeButton = (ImageButton) v.findViewById(R.id.btn_close_clip);
            closeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Before a single clip is prepared, closing means ending the clip session, not
                    // closing the page.
                    if (clipPrepared) {
                        mOnActionPanelEventListener.onPageCloseClick(view);
                    } else {
                        // to stop clip session
                        mOnActionPanelEventListener.onCancelRec();
                    }
                }
            });

            cameraSwitcherButton = (ImageButton) v.findViewById(R.id.clip_camera_switcher);
            cameraSwitcherButton.setOnClickListener(switchCameraListener);

            annotationButton = (ImageButton) v.findViewById(R.id.clip_annotation);
            // Hidden until updateClipButtons shows it during active recording, when annotation is
            // enabled and no fullscreen camera covers the page.
            annotationButton.setVisibility(View.GONE);
            annotationButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View aView) {
                    annotationButtonPressed();
                }
            });

            toggleView = v.findViewById(R.id.clip_toggle);
            toggleInnerImage = (ImageView) v.findViewById(R.id.clip_toggle_inner_image);
            // Two seconds per direction gives a four-second full pulse while recording is paused.
            fadeInAnimation.setDuration(2000);
            fadeInAnimation.setAnimationListener(animationListener);
            fadeOutAnimation.setDuration(2000);
            fadeOutAnimation.setAnimationListener(animationListener);

            videoToggleButton = (ImageButton) v.findViewById(R.id.clip_video_toggle);

            fileSelectorButton = (ImageButton) v.findViewById(R.id.clip_file_selector);
            fileSelectorButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    mOnActionPanelEventListener.onClipFileSelectorClick();
                }
            });

            doneButton = (Button) v.findViewById(R.id.clip_done);
            doneButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    mOnActionPanelEventListener.onStopRec(view);
                }
            });

            // Initial state for a fresh panel: no clip, no camera, front camera preferred, no
            // pending work after a view pause.
            videoClipEnabled = false;
            clipPrepared = false;
            clipFileOpened = false;
            cameraOpened = false;
            frontFacing = true;
            fullscreenActive = false;
            annotationEnabled = false;
            laserPointEnabled = false;
            pendingStartCamera = false;
            pendingResumeRec = false;
            // Floating camera is allowed unless setFloatingCameraEnabled turns it off.
            floatingCameraEnabled = true;

            cameraViewStub = (ViewStub) v.findViewById(R.id.stub_camera_view);

            durationText = (TextView) v.findViewById(R.id.tv_clip_duration);
            // The tick listener keeps durationText and recordStatusListener in step with the
            // running clock.
            chronometer = Chronometer.createInstance();
            chronometer.setOnChronometerTickListener(chronometerTickListener);
        }

        @Override
        public void onClick(View v) {
            // cameraView is not null here, because btn_min_camera gets this listener only in
            // startFullscreenCamera after the view is inflated.
            if (v.getId() == R.id.btn_min_camera && clipFileOpened) {
                // Passes the fullscreen view's current facing with the click, so the host knows
                // which camera was in use when minimizing.
                mOnActionPanelEventListener.onCameraMinimized(v, cameraView.getFacing());
            }
        }

        /**
         * Rebuilds all clip buttons from the flags. The first branch covers active recording, the
         * second both "not started" and "started but paused", which differ through the
         * isRecStarted checks inside it.
         */
        private void updateClipButtons() {
            // Skipped while the flipper shows the normal toolbar; showClipActionPanel and
            // onRecStarted flip to child 1 before their refresh so it is not lost.
            if (!isClipActionPanelShown()) return;

            if (isRecStarted() && !isRecPause()) {
                // clip is recording
                annotationButton.setVisibility(annotationEnabled && (!cameraOpened || !fullscreenActive)
                        ? View.VISIBLE : View.GONE);
                mBtnLaserPoint.setVisibility(laserPointEnabled && (!cameraOpened || !fullscreenActive)
                             ? View.VISIBLE : View.GONE);
                // The laser point is unchecked on every refresh, so a state change always turns it
                // off.
                mBtnLaserPoint.setChecked(false);
                cameraSwitcherButton.setVisibility(cameraOpened && fullscreenActive && hasMultipleCameras()
                        ? View.VISIBLE : View.GONE);

                // update the toggle view
                toggleView.setOnClickListener(pauseRecListener);
                toggleView.setVisibility(View.VISIBLE);
                toggleInnerImage.clearAnimation();
                toggleInnerImage.setImageResource(R.drawable.clip_toggle_inner_pause);

                fileSelectorButton.setVisibility(clipPrepared ? View.VISIBLE : View.GONE);
                // The video toggle appears only when video clips are enabled and no single clip is
                // prepared; its icon and click action follow cameraOpened, so one button both
                // starts and stops the camera.
                videoToggleButton.setVisibility(videoClipEnabled && !clipPrepared
                        ? View.VISIBLE : View.GONE);
                // change icons
                videoToggleButton.setImageResource(cameraOpened
                        ? R.drawable.page_clip_video_on : R.drawable.page_clip_video_off);
                // update video toggle button listener
                videoToggleButton.setOnClickListener(cameraOpened
                        ? stopCameraListener : startCameraListener);

                doneButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
            } else {
                // clip not started, or started and paused
                annotationButton.setVisibility(View.GONE);
                mBtnLaserPoint.setVisibility(View.GONE);
                mBtnLaserPoint.setChecked(false);
                // The switcher shows only before recording starts, with a fullscreen camera and
                // more than one camera; once a recording exists but is paused it stays hidden.
                cameraSwitcherButton.setVisibility(!isRecStarted() && cameraOpened && fullscreenActive && hasMultipleCameras()
                        ? View.VISIBLE : View.GONE);

                // update the toggle view
                toggleView.setOnClickListener(recToggleListener);
                toggleView.setVisibility(View.VISIBLE);
                toggleInnerImage.clearAnimation();
                toggleInnerImage.setImageResource(R.drawable.clip_toggle_inner_start);
                // A paused recording starts the pulse with the fade-out; the animation listener
                // alternates from there.
                if (isRecStarted()) {
                    toggleInnerImage.startAnimation(fadeOutAnimation);
                }

                // file selector button: hide it if clip started
                fileSelectorButton.setVisibility(isRecStarted() || !clipPrepared
                        ? View.GONE : View.VISIBLE);
                // video toggle button: this button can be toggled only if no recording in progress
                videoToggleButton.setVisibility(!isRecStarted() && videoClipEnabled && !clipPrepared
                        ? View.VISIBLE : View.GONE);
                // change icons
                videoToggleButton.setImageResource(!isRecStarted() && cameraOpened
                        ? R.drawable.page_clip_video_on : R.drawable.page_clip_video_off);
                // update video toggle button listener
                videoToggleButton.setOnClickListener(!isRecStarted() && cameraOpened
                        ? stopCameraListener : startCameraListener);

                // Done is offered only for a started, paused recording, since active recording
                // hides it in the other branch.
                doneButton.setVisibility(isRecStarted() ? View.VISIBLE : View.GONE);
                // This branch only ever shows the close button; it is hidden by the recording
                // branch and by onClipStopped.
                if (clipFileOpened || (cameraOpened && fullscreenActive)) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The view is kept after stopFullscreenCamera removes it from its container, so a non-null
         * view alone does not mean it is on screen.
         */
        private boolean isCameraAttached() {
            return cameraView != null && cameraView.getParent() != null;
        }

        /**
         * Replays what onViewPaused undid: a camera is restarted, floating when it was not
         * fullscreen and floating is allowed, fullscreen otherwise, and a recording paused by the
         * view pause is resumed if the gate allows and it still exists. Both pending flags are
         * cleared either way, so each pause is replayed at most once.
         */
        void onViewResumed() {
            Log.d(TAG, "onViewResumed...");
            updateClipButtons();

            if (pendingStartCamera) {
                if (!cameraOpened) {
                    // Uses the stored facing directly; the fallback to the other camera happens
                    // only in startCameraListener.
                    int facing = frontFacing ? MXCamerasUtil.getFrontCameraId() : MXCamerasUtil.getBackCameraId();
                    if (!fullscreenActive && floatingCameraEnabled) {
                        mOnActionPanelEventListener.onStartCamera(CameraCapture.VideoCaptureSource.values()[facing]);
                    } else {
                        mOnActionPanelEventListener.onStartFullScreenCamera(CameraCapture.VideoCaptureSource.values()[facing]);
                    }
                }
                pendingStartCamera = false;
            }
            if (pendingResumeRec) {
                if (mOnActionPanelEventListener.onPreResumeRec() && isRecStarted()) {
                    mOnActionPanelEventListener.onResumeRec();
                }
                pendingResumeRec = false;
            }
        }

        /**
         * A running camera is stopped and remembered; only an actively running recording is paused
         * and remembered, so a recording the user paused stays paused after resume.
         */
        void onViewPaused() {
            Log.d(TAG, "onViewPaused...");
            if (cameraOpened) {
                mOnActionPanelEventListener.onStopCamera();
                pendingStartCamera = true;
            } else {
                pendingStartCamera = false;
            }
            if (isRecStarted() && !isRecPause()) {
                mOnActionPanelEventListener.onPauseRec();
                pendingResumeRec = true;
            } else {
                pendingResumeRec = false;
            }
        }

        /**
         * single true gives clipPrepared true and clipFileOpened false; single false gives the
         * reverse. Then the buttons are refreshed, the title panel and a zeroed duration are shown
         * and the action panel is brought up.
         */
        void onCameraClipPrepared(boolean single) {
            Log.d(TAG, "onClipPrepared");
            clipPrepared = single;
            clipFileOpened = !clipPrepared;
            updateClipButtons();
            if (videoClipEnabled) {
                // Runs whichever listener the refresh just attached; with no camera open it is
                // startCameraListener, so a camera starts automatically when video clips are
                // enabled.
                videoToggleButton.performClick();
            }
            showTitlePanel(true, false);
            durationText.setVisibility(View.VISIBLE);
            durationText.setText(AndroidUtils.formatClipTime(0, 0 ,0));
            showActionPanel();
        }

        void onClipStarted() {
            Log.d(TAG, "onClipStarted");
            updateClipButtons();
            // Setting the base to now makes the clock count from zero for the new clip.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            durationText.setVisibility(View.VISIBLE);
        }

        void onClipStopped() {
            Log.d(TAG, "onClipStopped");
            // No button refresh here: the outer onRecStopped has already flipped to the normal
            // toolbar, which would make updateClipButtons return early.
            closeButton.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
            // Clearing the clock and pausedElapsed keeps a later clip from inheriting this clip's
            // time.
            chronometer.reset();
            pausedElapsed = 0;

            showTitlePanel(false, true);
        }

        void onClipPaused() {
            Log.d(TAG, "onClipPaused");
            updateClipButtons();
            // Example: base 10000 and now 25000 store -15000; the Paused text replaces the
            // duration while ticks are stopped.
            pausedElapsed = chronometer.getBase() - SystemClock.elapsedRealtime();
            chronometer.stop();
            durationText.setText(R.string.Paused);
        }

        void onClipResumed() {
            Log.d(TAG, "onClipResumed");
            updateClipButtons();
            // Example: resuming at now 40000 with -15000 sets base 25000, giving the same 15000
            // gap as at the pause.
            chronometer.setBase(SystemClock.elapsedRealtime() + pausedElapsed);
            chronometer.start();
        }

        void setVideoClipEnabled(boolean enabled) {
            videoClipEnabled = enabled;
            updateClipButtons();
        }

        void setFloatingCameraEnabled(boolean enabled) {
            // Not refreshed here; the flag is read the next time a camera is started.
            floatingCameraEnabled = enabled;
        }

        private boolean hasMultipleCameras() {
            final int num = MXCamerasUtil.getCameraCount();
            return num > 1;
        }

        /**
         * Shows the fullscreen camera view with the given facing and starts the camera.
         */
        void startFullscreenCamera(int index) {
            Log.i(TAG, "startFullscreenCamera: facing={}", index);
            if (cameraView == null) {
                Log.i(TAG, "startFullscreenCamera: initialize camera view.");
                // A ViewStub can be inflated only once, which is why this runs only while
                // cameraView is null.
                fullscreenCameraContainer = (ViewGroup) cameraViewStub.inflate();
                cameraView = (CameraView) fullscreenCameraContainer.findViewById(R.id.camera);
                // minimize button
                minCameraButton = (ImageButton) fullscreenCameraContainer.findViewById(R.id.btn_min_camera);
                minCameraButton.setOnClickListener(this);
            }
            if (cameraView.getParent() == null) {
                Log.i(TAG, "startFullscreenCamera: show camera view");
                fullscreenCameraContainer.addView(cameraView);
                fullscreenCameraContainer.addView(minCameraButton);
                fullscreenCameraContainer.setVisibility(View.VISIBLE);
            }
            // Minimizing is offered only when a clip file is open, matching the clipFileOpened
            // check in onClick.
            minCameraButton.setVisibility(clipFileOpened ? View.VISIBLE : View.GONE);
            cameraView.setFacing(index);
            if (!cameraView.isCameraOpened()) {
                cameraView.start();
            }
            onCameraStarted(true);
        }

        /**
         * Stop camera if there is one opened.
         */
        void stopFullscreenCamera(boolean shutdown) {
            if (cameraView != null) {
                cameraView.stop();
                if (isCameraAttached()) {
                    Log.i(TAG, "stopFullscreenCamera: hide camera view");
                    fullscreenCameraContainer.removeView(cameraView);
                    fullscreenCameraContainer.removeView(minCameraButton);
                    fullscreenCameraContainer.setVisibility(View.GONE);
                }
            }
            onCameraStopped(true);
        }

        void onCameraStarted(boolean fullscreen) {
            Log.d(TAG, "onCameraStarted, isFullscreen={}", fullscreen);
            cameraOpened = true;
            fullscreenActive = fullscreen;
            updateClipButtons();
        }

        /**
         * fullscreenActive is left as it was, so it keeps describing the last camera mode.
         */
        void onCameraStopped(boolean fullscreen) {
            Log.d(TAG, "onCameraStopped, isFullscreen={}", fullscreen);
            cameraOpened = false;
            updateClipButtons();
        }

        /**
         * Clearing fullscreenActive makes the page the main surface again: annotation and laser
         * can appear, the switcher hides, and a camera pending after a view pause restarts
         * floating when allowed.
         */
        void onClipFileOpened() {
            Log.d(TAG, "onClipFileOpened");
            clipFileOpened = true;

            if (fullscreenActive) {
                fullscreenActive = false;
            }

            updateClipButtons();
        }

        /**
         * The flags are always stored, but applied at once only during active recording; in other
         * states the next updateClipButtons uses them. The laser button's checked state is left
         * alone here.
         */
        void updateAnnotationButtons(boolean anno, boolean laser) {
            annotationEnabled = anno;
            laserPointEnabled = laser;

            if (isRecStarted() && !isRecPause()) {
                annotationButton.setVisibility(annotationEnabled && (!cameraOpened || !fullscreenActive)
                        ? View.VISIBLE : View.GONE);
                mBtnLaserPoint.setVisibility(laserPointEnabled && (!cameraOpened || !fullscreenActive)
                        ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Message code for the inherited mIdleHandler; enableIdleHandler posts it with a 2000 ms
     * delay, and disabling or a record click removes it.
     */
    private static final int MSG_FADE_OUT_DELAY = 1;

    private TextView commentsCountText;
    private View commentsContainer;

    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    private PaginationView paginationView;
    private Button prevSignButton;
    private Button nextSignButton;
    private View signPanel;
    /**
     * Optional; when set it receives the clip time in whole seconds on every chronometer tick.
     */
    private OnRecordStatusListener recordStatusListener;

    /**
     * Both fields are assigned by ClipActionPanel.startFullscreenCamera and stay null until the
     * first fullscreen camera.
     */
    private ViewGroup fullscreenCameraContainer;
    private ImageButton minCameraButton;

    /**
     * Becomes true once the sign panel is inflated, because signActionBar is assigned only in
     * inflateSignPanel and the code never sets it back to null.
     */
    @Override
    protected boolean isSignMode() {
        return signActionBar != null;
    }

    private SignActionBarView signActionBar;
    private ViewStub signPanelStub;

    private ImageView signButton;

    private BrandingStateImageView pageRecordButton;
    private BrandingStateImageView cropButton;
    private BrandingStateImageView bookmarkButton;
    private ImageButton moreButton;
    private ImageView commentsButton;
    private ClipActionPanel clipPanel;

    public PageDetailActionPanel(Context context) {
        super(context);
    }

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageDetailActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void handleDeleteClick(View view) {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onPageDeleteClick(view);
        }
    }

    private void handleTodoClick(View view) {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onPageTodoClick(view);
        }
    }

    private void handleMoreClick(View view) {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onPageMoreClick(view);
        }
    }

    /**
     * The thumbnail list is reset before the listener handles the comments click.
     */
    private void handleCommentsClick(View view) {
        resetThumbnailListView();
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onPageCommentsClick(view);
        }
    }

    private void handleRecordClick(View view) {
        // Cancels a pending fade-out so the toolbar stays visible while a clip is being started.
        mIdleHandler.removeMessages(MSG_FADE_OUT_DELAY);
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onClipClick();
        }
    }

    private void handleSignClick() {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onSignButtonPressed();
        }
    }

    /**
     * Wires the fixed buttons; comments views are optional in the layout, while the record, crop,
     * bookmark, more, sign and pagination views are required. The record button is enabled only on
     * API 21 or later with a front camera and, when an ACL manager exists, the clip permission;
     * with no ACL manager clipping is allowed.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pageRecordButton = (BrandingStateImageView) findViewById(R.id.page_record);
        pageRecordButton.setOnClickListener(this);

        boolean canClip = true;
        if (MEPCoreManager.getInstance().getACLManager() != null)
            canClip = MEPCoreManager.getInstance().getACLManager().canCreateClip();

        // clip is not supported if:
        // - Android API < 21
        // - no front camera
        final boolean hasCamera = Build.VERSION.SDK_INT < 21 ? false
                : MXCamerasUtil.getFrontCameraId() != -1;

        pageRecordButton.setEnabled(hasCamera && canClip);
        // Clip views are looked up under this panel, so they must be part of its layout.
        clipPanel = new ClipActionPanel(this);

        commentsButton = (ImageView) findViewById(R.id.page_comments);
        if(commentsButton != null) commentsButton.setOnClickListener(this);
        commentsCountText = (TextView) findViewById(R.id.tv_comments_count);
        if(commentsCountText != null) {
            // Tints the count badge background with the organization's branding filter; the badge
            // needs a background drawable.
            commentsCountText.getBackground().setColorFilter(
                OrgBranding.getInstance().getBrandingColorFilter());
        }
        commentsContainer = findViewById(R.id.comments_container);

        cropButton = (BrandingStateImageView) findViewById(R.id.page_crop);
        cropButton.setOnClickListener(this);

        bookmarkButton = (BrandingStateImageView) findViewById(R.id.iv_flow_book_mark);
        bookmarkButton.setOnClickListener(this);

        moreButton = (ImageButton)findViewById(R.id.page_more);
        moreButton.setOnClickListener(this);

        signButton = (ImageView) findViewById(R.id.page_sign);
        signButton.setVisibility(View.GONE);
        signButton.setOnClickListener(this);

        signPanelStub = (ViewStub) findViewById(R.id.stub_sign_panel);
        paginationView = (PaginationView) findViewById(R.id.pagination_view);
        paginationView.setVisibility(View.VISIBLE);
        paginationView.setOnClickListener(this);
    }

    @Override
    protected void onMainToolbarVisibilityChanged() {
        super.onMainToolbarVisibilityChanged();

        // Runs only when pagination is enabled; once the sign panel exists, pagination stays
        // visible regardless of the toolbar.
        if ((paginationView != null) && (mOnActionPanelEventListener != null)
                && mOnActionPanelEventListener.isPaginationEnabled()) {
            // Sync up the visibility of paginationView with main tool bar under non-sign mode.
            paginationView.setVisibility(signPanel != null ? View.VISIBLE : mMainToolbar.getVisibility());
        }
    }

    /**
     * Dispatches by view id; ids not handled here go to the inherited handler. Each branch checks
     * the listener for null.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.page_comments) {
            handleCommentsClick(view);
        } else if (id == R.id.page_record) {
            handleRecordClick(view);
        } else if (id == R.id.page_more || id == R.id.btn_right_image) {
            handleMoreClick(view);
        } else if (id == R.id.more_todo) {
            handleTodoClick(view);
        } else if (id == R.id.more_delete) {
            handleDeleteClick(view);
        } else if (id == R.id.page_sign) {
            handleSignClick();
        } else if (id == R.id.btn_left_text) {
            // The sign bar's left button means a different cancel per sign stage: stages 1 and 4
            // cancel field assignment, 2 cancels signing, 3 asks before closing. Other stages do
            // nothing.
            switch (AnnotationDataMgr.getInstance().getSignStage()) {
                case 1:
                case 4:
                    if (mOnActionPanelEventListener != null) {
                        mOnActionPanelEventListener.onAssignFieldCancel();
                    }
                    break;
                case 2:
                    if (mOnActionPanelEventListener != null) {
                        mOnActionPanelEventListener.onSignCancel();
                    }
                    break;
                case 3:
                    if (mOnActionPanelEventListener != null) {
                        mOnActionPanelEventListener.onBeforeSignClose();
                    }
                    break;
                default:
                    break;
            }
        } else if (id == R.id.btn_right_text) {
            // The right button per stage: 1 finishes field assignment, 2 and 4 confirm the
            // signature, 3 asks before confirming. Other stages do nothing.
            switch (AnnotationDataMgr.getInstance().getSignStage()) {
                case 1:
                    if (mOnActionPanelEventListener != null) {
                        mOnActionPanelEventListener.onAssignFieldDone();
                    }
                    break;
                case 2:
                case 4:
                    if (mOnActionPanelEventListener != null) {
                        mOnActionPanelEventListener.onSignConfirm();
                    }
                    break;
                case 3:
                    if (mOnActionPanelEventListener != null) {
                        mOnActionPanelEventListener.onBeforeSignConfirm();
                    }
                    break;
                default:
                    break;
            }
        } else if (id == R.id.iv_prev_page) {
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onPrevPage();
            }
        } else if (id == R.id.iv_next_page) {
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onNextPage();
            }
        } else if (id == R.id.btn_prev_sign) {
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onPrevSign();
            }
        } else if (id == R.id.btn_next_sign) {
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onNextSign();
            }
        } else if (id == R.id.pagination_view) {
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onPageGroupOpen();
            }
        } else if (id == R.id.iv_flow_book_mark) {
            // The state is flipped before notifying, so the listener receives the new value; an
            // inactive bookmark becomes activated and reports true.
            view.setActivated(!view.isActivated());
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onBookmark(view.isActivated());
            }
        } else if(id == R.id.tv_signed_title) {
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onTitleBarClick(view);
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Forwarded only while the clip toolbar is showing, since that is the only time a camera or
     * clip can be running.
     */
    public void onPause() {
        if (isClipActionPanelShown()) {
            clipPanel.onViewPaused();
        }
    }

    public void onResume() {
        if (isClipActionPanelShown()) {
            clipPanel.onViewResumed();
        }
    }

    @Override
    public void onRecStarted() {
        super.onRecStarted();
        if(commentsContainer != null)
            commentsContainer.setVisibility(View.GONE);
        if (mMainToolbar != null) {
            ((ViewFlipper) mMainToolbar).setDisplayedChild(1);
            mMainToolbar.setVisibility(View.VISIBLE);
        }
        if (moreButton != null)
            moreButton.setVisibility(View.GONE);
        clipPanel.onClipStarted();
    }

    @Override
    public void onRecStopped() {
        super.onRecStopped();

        if(commentsContainer != null)
            commentsContainer.setVisibility(View.VISIBLE);
        if (mMainToolbar != null)
            ((ViewFlipper) mMainToolbar).setDisplayedChild(0);
        if (moreButton != null) {
            moreButton.setVisibility(View.VISIBLE);
        }
        clipPanel.onClipStopped();
    }

    @Override
    public void onRecPaused() {
        super.onRecPaused();
        clipPanel.onClipPaused();
    }

    @Override
    public void onRecResumed() {
        super.onRecResumed();
        clipPanel.onClipResumed();
    }

    /**
     * Zero clears and hides the badge, above 99 shows an ellipsis; for example 42 shows "42" and
     * 150 shows "...".
     */
    public void setCommentsCount(int size) {
        if (commentsCountText != null) {
            if(size == 0) {
                commentsCountText.setText("");
                commentsCountText.setVisibility(View.GONE);
            } else {
                commentsCountText.setVisibility(View.VISIBLE);
                if(size > 99)
                    commentsCountText.setText("...");
                else
                    commentsCountText.setText(String.valueOf(size));
            }
        }
    }

    public void showPageRecButtonEnabled(boolean enabled) {
        // Below API 21 the button is left untouched; otherwise the request is still limited by the
        // clip permission when an ACL manager exists.
        if (Build.VERSION.SDK_INT < 21) {
            Log.i(TAG, "showPageRecButton: clip disabled for 4.x!");
            return;
        }
        boolean canClip = true;
        if (MEPCoreManager.getInstance().getACLManager() != null)
            canClip = MEPCoreManager.getInstance().getACLManager().canCreateClip();
        if (pageRecordButton != null)
            pageRecordButton.setEnabled(enabled && canClip);
    }

    public void showCropButton(boolean show) {
        if (cropButton != null) {
            cropButton.setVisibility(show ? View.VISIBLE : View.GONE);
            // The crop button is enabled only while shown, and shouldShowMainToolbar counts only
            // enabled buttons.
            cropButton.setEnabled(show);
        }
        // Showing crop also hides the inherited page annotation button.
        if (show) {
            hidePageAnnotationButton();
        }
    }

    public void showPageCommentsButtonEnabled(boolean enabled) {
        if(commentsContainer != null) {
            // The container is always made visible; commentsButton must exist whenever the
            // container does.
            commentsContainer.setVisibility(View.VISIBLE);
            commentsButton.setEnabled(enabled);
        }
    }

    /**
     * Updates both the sign bar's bookmark and the toolbar's bookmark, so the two stay in step.
     */
    public void showBookmarkButton(boolean show) {
        if (signActionBar != null) {
            signActionBar.showBookmarkButton(show);
        }
        if (bookmarkButton != null) {
            bookmarkButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void setBookmarkActivated(boolean activated) {
        if (signActionBar != null) {
            signActionBar.setBookmarkActivated(activated);
        }
        if (bookmarkButton != null) {
            bookmarkButton.setActivated(activated);
        }
    }

    @Override
    public void showPageAnnotationButtonEnabled(boolean anno, boolean laser) {
        Log.d(TAG, "showPageAnnotationButton, {}, {}", anno, laser);
        super.showPageAnnotationButtonEnabled(anno, laser);

        // Annotation in the clip panel is suppressed for web notes while laser passes through;
        // this needs the listener to be set.
        clipPanel.updateAnnotationButtons(anno && !mOnActionPanelEventListener.isWebNote(), laser);
    }

    /**
     * The sign button is enabled only if requested and, when an ACL manager exists, sign creation
     * is permitted.
     */
    public void showSignBtnEnabled(boolean enabled) {
        boolean canSign = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            canSign = MEPCoreManager.getInstance().getACLManager().canCreateSign();
        }
        if (signButton != null) {
            signButton.setEnabled(enabled && canSign);
        }
    }

    /**
     * Inflates the sign panel if needed, hides the first secondary panel and sets the bar's button
     * labels for the current sign stage. Only stage 1 shows the sign navigation buttons; other
     * stages leave them as they were. Stages 1 to 4 all turn annotation mode off.
     */
    public void showSignPanel(boolean show) {
        inflateSignPanel();

        signPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (mSecondaryPanel1 != null) {
            mSecondaryPanel1.setVisibility(View.GONE);
        }

        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            signActionBar.showLeftButtonAsNormal(R.string.Cancel);
            signActionBar.showRightButtonAsBold(R.string.Send);
            prevSignButton.setVisibility(View.VISIBLE);
            nextSignButton.setVisibility(View.VISIBLE);
            applyAnnotationMode(false);
            showBookmarkButton(false);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            signActionBar.showLeftButtonAsNormal(R.string.Close);
            signActionBar.showRightButtonAsNormal(R.string.SIGN);

            signActionBar.showSignContainer(false);
            applyAnnotationMode(false);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 2
                || AnnotationDataMgr.getInstance().getSignStage() == 4) {
            signActionBar.showLeftButtonAsNormal(R.string.Cancel);
            signActionBar.showRightButtonAsBold(R.string.Finish);
            signActionBar.showSignContainer(false);

            if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                applyAnnotationMode(false);
            } else {
                applyAnnotationMode(false);
            }
            showBookmarkButton(false);
        }
    }

    public boolean hasSignPanel() {
        return signPanel != null;
    }

    public void showPaginationView(boolean show) {
        // With the main toolbar hidden and sign stage 0 the request is ignored, so pagination is
        // not shown without its toolbar.
        if(mMainToolbar.getVisibility() != View.VISIBLE &&
                AnnotationDataMgr.getInstance().getSignStage() == 0) {
            Log.w(TAG, "showPaginationView: main toolbar is not visible");
            return;
        }
        if (paginationView != null) {
            paginationView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void updatePaginationBar(final String text, boolean isGroupLabel, int bottomMargin) {
        if (paginationView != null) {
            // The layout params must be MarginLayoutParams; only the bottom margin is set and the
            // rest are zeroed.
            final MarginLayoutParams lp = (MarginLayoutParams) paginationView.getLayoutParams();
            lp.setMargins(0, 0, 0, bottomMargin);
            paginationView.setText(text);
            paginationView.showGroupIndicator(isGroupLabel);
        }
    }

    /**
     * Example with 3 pages: index 0 hides prev and shows next, index 2 shows prev and hides next.
     * The buttons exist only after the sign panel is inflated.
     */
    public void updatePaginationButtons(int pageIndex, int totalPageCount) {
        if (prevPageButton != null)
            prevPageButton.setVisibility(pageIndex > 0 ? View.VISIBLE : View.GONE);
        if (nextPageButton != null)
            nextPageButton.setVisibility(pageIndex < (totalPageCount - 1) ? View.VISIBLE : View.GONE);
    }

    public void hideActionPanel() {
        if (isActionPanelShown()) {
            toggleActionPanelState(false);
        }
    }

    public void setTitle(String title) {
        if (signActionBar != null) {
            signActionBar.setTitle(title);
        }
    }

    public void setSignTitle(String title) {
        if(signActionBar != null) {
            // Clears the plain title first so only the sign title is shown.
            signActionBar.setTitle("");
            signActionBar.setSignTitle(title);
        }
    }

    public void setSignTitleClickListener(OnClickListener listener) {
        if (signActionBar != null) {
            signActionBar.setSignTitleOnClickListener(listener);
        }
    }

    /**
     * The enabled state is applied only when showing; hiding ignores isRight.
     */
    public void showActionBarRightButton(boolean showRightBtn, boolean isRight) {
        if (showRightBtn) {
            if (signActionBar != null) {
                signActionBar.showRightButton();
                signActionBar.enableRightButton(isRight);
            }
        } else {
            if (signActionBar != null) {
                signActionBar.hideRightButton();
            }
        }
    }

    public void showActionBarRightButton(boolean showRightBtn) {
        showActionBarRightButton(showRightBtn, true);
    }

    /**
     * In both branches the bookmark follows the enable_bookmark feature flag, so switching the
     * right button does not change its rule.
     */
    public void showActionBarRightImageButton(boolean isShow) {
        if(signActionBar == null) return;
        if(isShow) {
            signActionBar.showRightButtonAsImage(R.drawable.ic_more);
            showBookmarkButton(Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
        } else {
            signActionBar.hideRightButton();
            showBookmarkButton(Flaggr.getInstance().isEnabled(R.bool.enable_bookmark));
        }
    }

    public void setNextSignButtonText(int strId) {
        if (nextSignButton != null) {
            nextSignButton.setText(strId);
        }
    }

    /**
     * Returns null before the sign panel is inflated.
     */
    public String getNextSignButtonText() {
        if (nextSignButton != null) {
            return nextSignButton.getText().toString();
        }
        return null;
    }

    /**
     * Runs once, guarded by signPanel, since the stub can be inflated only once. This panel
     * becomes the click listener for the sign bar and the page and sign navigation buttons, so
     * their ids reach onClick.
     */
    private void inflateSignPanel() {
        if (signPanel == null) {
            signPanel = signPanelStub.inflate();
            signActionBar = (SignActionBarView) signPanel.findViewById(R.id.actionbar_view);
            signActionBar.setOnClickListener(this);
            signActionBar.showLeftButtonAsNormal(R.string.Cancel);
            signActionBar.showRightButtonAsNormal(R.string.Done);

            prevPageButton = (ImageButton) signPanel.findViewById(R.id.iv_prev_page);
            nextPageButton = (ImageButton) signPanel.findViewById(R.id.iv_next_page);
            prevSignButton = (Button) signPanel.findViewById(R.id.btn_prev_sign);
            nextSignButton = (Button) signPanel.findViewById(R.id.btn_next_sign);

            prevPageButton.setOnClickListener(this);
            nextPageButton.setOnClickListener(this);
            prevSignButton.setOnClickListener(this);
            nextSignButton.setOnClickListener(this);
        }
    }

    public View getSignButton() {
        return signButton;
    }

    private void showSignNavigation(boolean anno) {
        // This needs the sign panel to be inflated first (inflateSignPanel).
        prevSignButton.setVisibility(anno ? View.VISIBLE : View.GONE);
        nextSignButton.setVisibility(anno ? View.VISIBLE : View.GONE);
    }

    public void startFullscreenCamera(int facing) {
        clipPanel.startFullscreenCamera(facing);
    }

    public void stopCamera(boolean shutdown) {
        clipPanel.stopFullscreenCamera(shutdown);
    }

    /**
     * Null until the first fullscreen camera start inflates the view.
     */
    public CameraView getCameraView() {
        return clipPanel.cameraView;
    }

    public void setOnRecordStatusListener(OnRecordStatusListener listener) {
        recordStatusListener = listener;
    }

    public void setVideoClipEnabled(boolean enabled) {
        clipPanel.setVideoClipEnabled(enabled);
    }

    public void setFloatingCameraEnabled(boolean enabled) {
        clipPanel.setFloatingCameraEnabled(enabled);
    }

    public void onClipFileOpened() {
        clipPanel.onClipFileOpened();
    }

    /**
     * Flips to the clip toolbar before onCameraClipPrepared so that its refresh is not skipped;
     * opening becomes the single flag, so true marks a prepared single clip.
     */
    public void showClipActionPanel(boolean opening) {
        Log.d(TAG, "showClipActionPanel...");
        if(commentsContainer != null)
            commentsContainer.setVisibility(View.GONE);
        if (mMainToolbar != null) {
            ((ViewFlipper) mMainToolbar).setDisplayedChild(1);
            mMainToolbar.setVisibility(View.VISIBLE);
        }
        if (moreButton != null)
            moreButton.setVisibility(View.GONE);
        clipPanel.onCameraClipPrepared(opening);
    }

    /**
     * Floating-camera callbacks pass false, which clears fullscreenActive on start.
     */
    public void onFloatingCameraStarted() {
        clipPanel.onCameraStarted(false);
    }

    public void onFloatingCameraStopped() {
        clipPanel.onCameraStopped(false);
    }

    /**
     * Needs mMainToolbar to be a ViewFlipper; child 1 is the clip toolbar.
     */
    public boolean isClipActionPanelShown() {
        return ((ViewFlipper) mMainToolbar).getDisplayedChild() == 1;
    }

    @Override
    public void enableIdleHandler(boolean enable) {
        super.enableIdleHandler(enable);
        if (!enable) {
            if (mIdleHandler != null) {
                mIdleHandler.removeMessages(MSG_FADE_OUT_DELAY);
            }
        } else {
            if (mIdleHandler != null) {
                mIdleHandler.sendEmptyMessageDelayed(MSG_FADE_OUT_DELAY, 2000);
            }
        }
    }

    public void updateMainToolbar() {
        if(shouldShowMainToolbar()) {
            showActionPanel();
        } else {
            hideActionPanel();
        }
    }

    /**
     * True if any of the comments, crop, page annotation, sign or record buttons is enabled; for
     * example with only crop enabled the toolbar is still shown.
     */
    @Override
    protected boolean shouldShowMainToolbar() {
        if (commentsButton != null && commentsButton.isEnabled()) {
            return true;
        }
        if (cropButton != null && cropButton.isEnabled()) {
            return true;
        }
        if (mBtnPageAnnotation != null && mBtnPageAnnotation.isEnabled()) {
            return true;
        }
        if (signButton != null && signButton.isEnabled()) {
            return true;
        }
        return pageRecordButton != null && pageRecordButton.isEnabled();
    }
}
