/*
 * Runs the camera screen that adds document pages to the shared DocScanViewModel, either by a
 * shutter press or by an auto-scan loop. In auto-scan, one preview frame at a time is requested
 * and passed to scanPreview. The result returns in onScanned, which draws the detected outline
 * with a hint and then either asks for the next frame or, when readyToScan, stops the camera and
 * starts the shutter animation. Manual shots go from onPictureTaken to addPage. Both paths
 * re-enable the shutter in their callback, then either restart the camera or, when told to stop,
 * go back up the navigation stack. The camera is started in onResume and stopped in onPause.
 */
package com.belrazo.binder.ui.scan;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Point;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.ui.anim.AnimationFactory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanDocFragment extends MXFragment {

    private static final String TAG = ScanDocFragment.class.getSimpleName();

    private DocScanViewModel mViewModel;
    private DocScanFlashView mFlashView;
    private CameraView mCameraView;
    private ImageButton mShutterButton;
    private ImageButton mCloseButton;
    private TextView mPagesTextView;
    private TextView mAutoScanView;
    private DocDetectView mDocDetectView;
    private ShutterAnimation mAnimation;
    /**
     * The page count is read once in onCreate and decides whether the pages link is shown and what
     * it says.
     */
    private int mCount = 0;

    private final View.OnClickListener mShutterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The shutter stays disabled until onSuccess or onAutoTakePicture re-enables it, so a
            // second capture cannot start while one is pending.
            mCameraView.takePicture();
            mAnimation.start();
            mShutterButton.setEnabled(false);
        }
    };

    private final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mViewModel.cancel();
        }
    };

    private void returnManageView() {
        // This pops back up the navigation stack rather than navigating to a fixed destination.
        Navigation.findNavController(mPagesTextView).navigateUp();
    }

    private final View.OnClickListener mPagesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            returnManageView();
        }
    };

    private final View.OnClickListener mAutoScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turning auto-scan on starts the frame loop. Turning it off hides the outline, and
            // the loop ends because onScanned no longer requests frames once the flag is off.
            updateAutoScanView(!mViewModel.isAutoScan());
            if (mViewModel.isAutoScan()) {
                nextPreviewFrame();
            } else {
                mDocDetectView.hide();
            }
        }
    };

    private final DocScanViewModel.ScanCallback mScanCallback = new DocScanViewModel.ScanCallback() {
        @Override
        public void onScanned(int state, Point[] boundaries, boolean readyToScan) {
            // The getString calls below need an attached fragment. A result that arrives after
            // detach is dropped.
            if (getContext() == null) {
                return;
            }

            if (!mViewModel.isAutoScan()) {
                mDocDetectView.hide();
            } else {
                // state 0: no document detected
                if (state == 0) {
                    boundaries = null;
                }

                // State 4 draws in green and every other state in white. For state 0 the
                // boundaries are cleared before being passed to show.
                int color = (4 == state) ?
                        R.color.mxGreen : R.color.color_white;
                int stringId = state2StringId(state);
                Log.d(TAG, "onScanned: points={}, text={}", boundaries, getString(stringId));
                mDocDetectView.show(boundaries, color, getString(stringId));

                // The capture is not triggered here. The camera is stopped and the shutter stays
                // disabled until onAutoTakePicture re-enables it.
                if (readyToScan) {
                    mCameraView.stop();
                    mAnimation.start();
                    mShutterButton.setEnabled(false);
                } else {
                    nextPreviewFrame();
                }
            }
        }

        @Override
        public void onAutoTakePicture(boolean stop) {
            if (stop) {
                // When stopping, the animation keeps running for 1000 ms before it is cleared and
                // the screen returns up.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAnimation.stop();
                        returnManageView();
                    }
                }, 1000);
            } else {
                mAnimation.stop();
                mCameraView.start();
            }
            mShutterButton.setEnabled(true);
        }

        // Only states 2, 3 and 4 have their own hint. Any other value, including 0 and 1, shows
        // Scanning.
        @StringRes
        private int state2StringId(int state) {
            switch (state) {
                case 2:
                    return R.string.Move_closer;

                case 3:
                    return R.string.Fix_perspective;

                case 4:
                    return R.string.Do_not_move;

            }

            return R.string.Scanning;
        }

    };

    private final CameraView.PreviewCallback mPreviewCallback = new CameraView.PreviewCallback() {
        @Override
        public void onDataAvailable(byte[] data, int cameraType, int width, int height,
                int displayOrientation) {
            // Rejected frames return without calling scanPreview, so no onScanned follows and the
            // loop waits until nextPreviewFrame is called again, for example when auto-scan is
            // turned back on or the camera reopens.
            if (data == null) {
                Log.w(TAG, "onDataAvailable, data is null!");
                return;
            }

            if (cameraType != 1) {
                Log.w(TAG, "onDataAvailable, unsupported camera type: {}", cameraType);
                return;
            }

            // Both the frame size and the on-screen CameraView size are passed along with the
            // display orientation.
            android.util.Size imageSize = new android.util.Size(width, height);
            android.util.Size viewSize = new android.util.Size(mCameraView.getWidth(), mCameraView.getHeight());
            Log.d(TAG, "onDataAvailable, imageSize={}, viewSize={}, displayOrientation={}", imageSize, viewSize, displayOrientation);
            mViewModel.scanPreview(data, imageSize, viewSize, displayOrientation, mScanCallback);
        }
    };

    private final DocScanViewModel.Callback mAddPageCallback = new DocScanViewModel.Callback() {
        @Override
        public void onSuccess(boolean stop) {
            // With stop set, the screen returns up. Otherwise the animation is cleared and the
            // camera restarts for the next page.
            if (stop) {
                returnManageView();
            } else {
                mAnimation.stop();
                mCameraView.start();
            }
            mShutterButton.setEnabled(true);
        }
    };

    private final CameraView.Callback mCallback = new CameraView.Callback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d(TAG, "onCameraOpened");
            // The manual preview callback is set on each open and cleared on close, so frames are
            // only delivered while the camera is open.
            mCameraView.setManualPreviewCallback(mPreviewCallback);
            // Each time the camera opens with auto scan on, the detect loop starts again.
            if (mViewModel.isAutoScan()) {
                nextPreviewFrame();
            }
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            mCameraView.setManualPreviewCallback(null);
        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data) {
            Log.d(TAG, "onPictureTaken");
            // The page bytes go to the view model first. stop is posted so that it runs after this
            // callback returns, not from inside it.
            mViewModel.addPage(data, mAddPageCallback);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraView.stop();
                }
            });
        }
    };

    private final DocScanFlashView.OnFlashModeChangedListener mOnFlashModeChangedListener =
            new DocScanFlashView.OnFlashModeChangedListener() {
                @Override
                public void onFlashModeSelected(int mode) {
                    // The mode is kept in the view model, so onResume can restore the flash
                    // control from it.
                    mViewModel.setFlashMode(mode);
                    mCameraView.setFlash(mode);
                }
            };

    /**
     * The view model flag is stored and the toggle is restyled: a white background with black text
     * when on, a black background with grey text when off. The changed flag is only logged.
     */
    private void updateAutoScanView(boolean enabled) {
        boolean changed = mViewModel.isAutoScan() != enabled;
        mViewModel.setAutoScan(enabled);
        mAutoScanView.setBackgroundResource(
                enabled ? R.drawable.doc_scan_white_bg : R.drawable.doc_scan_black_bg);
        int color = getResources().getColor(
                enabled ? R.color.color_black : R.color.mxGrey60);
        mAutoScanView.setTextColor(color);
        Log.d(TAG, "changed={}, auto={}, open={}", changed, enabled,
                mCameraView.isCameraOpened());
    }

    private final Handler mHandler = new Handler();

    /**
     * Nothing is requested while the camera is closed. The request is posted, so it runs on the
     * handler's looper after the current callback returns.
     */
    private void nextPreviewFrame() {
        if (mCameraView.isCameraOpened()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraView.nextPreviewFrame();
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
        if (getActivity() != null) {
            mViewModel = ViewModelProviders.of(getActivity()).get(DocScanViewModel.class);
            // The view model is scoped to the activity, so this sees the pages already collected
            // by the manage screen.
            mCount = mViewModel.getPages().size();
        }

        Log.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_scan_doc, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        mFlashView = (DocScanFlashView) view.findViewById(R.id.scan_doc_flash);
        mFlashView.setOnFlashModeChangedListener(mOnFlashModeChangedListener);

        mAutoScanView = (TextView) view.findViewById(R.id.scan_doc_auto);
        mAutoScanView.setOnClickListener(mAutoScanClickListener);

        mCameraView = (CameraView) view.findViewById(R.id.scan_doc_body);

        mDocDetectView = (DocDetectView) view.findViewById(R.id.scan_doc_detect);
        mDocDetectView.setTextView((TextView) view.findViewById(R.id.scan_doc_detect_text));

        mShutterButton = (ImageButton) view.findViewById(R.id.scan_doc_shutter);
        mShutterButton.setOnClickListener(mShutterClickListener);

        mCloseButton = (ImageButton) view.findViewById(R.id.scan_doc_close);
        mCloseButton.setOnClickListener(mCloseClickListener);

        mCameraView.addCallback(mCallback);

        mPagesTextView = (TextView) view.findViewById(R.id.scan_doc_pages);
        mPagesTextView.setOnClickListener(mPagesClickListener);
        // The pages link is shown only when pages exist, using the plural form for mCount.
        if (mCount > 0) {
            mPagesTextView.setVisibility(View.VISIBLE);
            mPagesTextView.setText(
                    ApplicationDelegate.getQuantityString(R.plurals.x_pages, mCount, mCount));
        }else{
            mPagesTextView.setVisibility(View.GONE);
        }

        mAnimation = new ShutterAnimation(view.findViewById(R.id.scan_doc_overlay),
                view.findViewById(R.id.scan_doc_shutter_taking));

        // This only restores the toggle's look from the saved flag. The frame loop itself starts
        // in onCameraOpened once the camera is open.
        updateAutoScanView(mViewModel.isAutoScan());
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        mFlashView.setFlashMode(mViewModel.getFlashMode());

        // If the camera fails to open, the whole scan flow is cancelled through the view model.
        if (!mCameraView.isCameraOpened()) {
            try {
                mCameraView.start();
            } catch (Exception e) {
                Log.w(TAG, "Open Camera failed!", e);
                mViewModel.cancel();
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();

        // The camera is released while paused and started again in onResume.
        mCameraView.stop();
    }

    /**
     * Shutter feedback: start plays the shutter sound, fades the overlay in and out, and spins the
     * progress view; stop clears both animations and hides both views.
     */
    private class ShutterAnimation {

        private View mOverlayView;
        private View mProgressView;

        ShutterAnimation(View overlayView, View progressView) {
            mOverlayView = overlayView;
            mProgressView = progressView;
        }

        void start() {
            MediaActionSound shutter = new MediaActionSound();
            shutter.play(MediaActionSound.SHUTTER_CLICK);

            AnimationFactory.fadeInThenOut(mOverlayView, 0);

            mProgressView.setVisibility(View.VISIBLE);
            Animation shutterRotation = AnimationUtils.loadAnimation(
                    ScanDocFragment.this.getActivity(), R.anim.scan_doc_shutter_progress);
            mProgressView.startAnimation(shutterRotation);
        }

        void stop() {
            mOverlayView.clearAnimation();
            mProgressView.clearAnimation();

            mOverlayView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
        }

    }

}
