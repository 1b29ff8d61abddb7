/*
 * Shows a default avatar image, centred and scaled, until a video render view is added, and
 * overlays an optional loading bar. The first addRenderView creates an inner white frame that
 * holds the render views. The avatar bitmap is cleared while the frame is shown and restored when
 * the attached view is removed. The render view calls back into this container when it attaches,
 * detaches, changes video size and draws its first frame. Those events go out through the optional
 * listener, and the first drawn frame hides the loading bar.
 */
package com.belrazo.mxvideo.render;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belrazo.mxvideo.res.MXVideoResMgr;

public class MXVideoSurfaceContainerView extends FrameLayout {
    private final static String TAG = MXVideoSurfaceContainerView.class.getSimpleName();

    /**
     * Only stored and returned here; nothing in this class reads it otherwise.
     */
    private int mRenderHandle;

    private ImageView mIvAvatar = null;
    private ProgressBar mLoadingBar = null;
    private FrameLayout mVideoFrame = null;
    private View mRenderView = null;

    private boolean mHFlip;

    /**
     * Each callback is invoked synchronously from addRenderView, removeRenderView or the
     * size-update methods, on whatever thread called them.
     */
    public interface OnSurfaceContainerViewListener {
        void onRenderViewAttached(MXVideoSurfaceRenderView renderView);
        void onVideoSizeChanged(int width, int height);
        void onRenderViewDeattched();
    }

    private OnSurfaceContainerViewListener mListener;

    public void setOnSurfaceContainerViewListener(
            OnSurfaceContainerViewListener listener) {
        mListener = listener;
    }

    public MXVideoSurfaceContainerView(Context context) {
        super(context);
        initSubViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: for a 400x300 container and a 100x100 default avatar, 100 <= 200, so the avatar
        // is doubled to 200x200 and placed at (100,50)-(300,250).
        int width = right - left;
        int height = bottom - top;

        Log.d(TAG, "onLayout myWidth=" + width);

        // While the video frame exists, the frame and only its first child are sized to the whole
        // container, and the avatar keeps whatever bounds it last had.
        if (mVideoFrame != null) {
            mVideoFrame.layout(0, 0, width, height);
            if (mVideoFrame.getChildCount() > 0) {
                mVideoFrame.getChildAt(0).layout(0, 0, width, height);
            }
        } else {
            int defaultAvatarWidth = MXVideoResMgr.getDefaultAvatar().getWidth();
            int defaultAvatarHeight = MXVideoResMgr.getDefaultAvatar().getHeight();
            // Small avatars are shown at double size, centered; large ones fill the view
            if (defaultAvatarWidth <= width / 2) {
                defaultAvatarWidth <<= 1;
                defaultAvatarHeight <<= 1;
                int x = (width - defaultAvatarWidth) / 2;
                int y = (height - defaultAvatarHeight) / 2;

                mIvAvatar.layout(x, y, x + defaultAvatarWidth, y + defaultAvatarHeight);
            } else {
                mIvAvatar.layout(0, 0, width, height);
            }
        }

        // The bar is a square a quarter of the height, centred. For 400x300 the side is 75, placed
        // at (162,112)-(237,187).
        int progressBarSize = height / 4;
        int x = (width - progressBarSize) / 2;
        int y = (height - progressBarSize) / 2;
        mLoadingBar.layout(x, y, x + progressBarSize, y + progressBarSize);
    }

    private void initSubViews() {
        mIvAvatar = new ImageView(getContext());
        // -1 is MATCH_PARENT and -2 below is WRAP_CONTENT.
        LayoutParams params = new LayoutParams(-1, -1);
        params.gravity = Gravity.CENTER;
        this.addView(mIvAvatar);
        mIvAvatar.setLayoutParams(params);
        mIvAvatar.setScaleType(ImageView.ScaleType.FIT_XY);
        mIvAvatar.setImageBitmap(MXVideoResMgr.getDefaultAvatar());

        mLoadingBar = new ProgressBar(getContext());
        mLoadingBar.setMinimumHeight(30);
        this.addView(mLoadingBar);
        LayoutParams paramsBar = new LayoutParams(-2, -2);
        paramsBar.gravity = Gravity.CENTER;
        mLoadingBar.setLayoutParams(paramsBar);
        mLoadingBar.setIndeterminate(false);
        // The bar starts hidden and becomes visible only through showProgressingBar(true).
        mLoadingBar.setVisibility(View.GONE);
    }

    public void setZOrderOnTop(boolean bTop) {
        Log.d(TAG, "bTop=" + bTop + " childs=" + this.getChildCount());
        // Does nothing before a render view is added. Otherwise both z-order flags are set on
        // every render-view child of the frame.
        if (mVideoFrame == null)
            return;
        if (mVideoFrame.getChildCount() > 0) {
            for (int i = 0; i < mVideoFrame.getChildCount(); i++) {
                View child = mVideoFrame.getChildAt(i);
                if (child instanceof MXVideoSurfaceRenderView) {
                    MXVideoSurfaceRenderView v = (MXVideoSurfaceRenderView)child;
                    v.setZOrderOnTop(bTop);
                    v.setZOrderMediaOverlay(bTop);
                }
            }
        } else
            return;
    }

    public void showProgressingBar(boolean bShow) {
        Log.d(TAG, "showProgressingBar bShow=" + bShow);
        if (mLoadingBar != null) {
            if (bShow) {
                // Re-add so the bar is drawn above the other children
                this.removeView(mLoadingBar);
                this.addView(mLoadingBar);
                mLoadingBar.setVisibility(View.VISIBLE);
            }
            else
                mLoadingBar.setVisibility(View.GONE);
        }
    }

    public void updateRenderVideoSize(int width, int height) {
        if (mListener != null)
            mListener.onVideoSizeChanged(width, height);
    }

    public void addRenderView(View view) {
        Log.d(TAG, "addRenderView mVideoFrame=" + mVideoFrame);
        // The frame is built lazily on the first render view and added after the avatar, so it
        // draws above it. It is laid out at once to the container's current size, which is 0x0 if
        // the container has not been laid out yet.
        if (mVideoFrame == null) {
            mVideoFrame = new FrameLayout(this.getContext());
            LayoutParams params = new LayoutParams(-1, -1);
            addView(mVideoFrame);
            params.gravity = Gravity.CENTER;
            mVideoFrame.setLayoutParams(params);
            mVideoFrame.layout(0, 0, this.getWidth(), this.getHeight());
            mVideoFrame.setBackgroundColor(Color.WHITE);
        }
        mVideoFrame.addView(view);
        mRenderView = view;
        view.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        view.layout(0, 0, mVideoFrame.getWidth(), mVideoFrame.getHeight());
        mIvAvatar.setImageBitmap(null);
        // With a listener set, the view passed in must be a MXVideoSurfaceRenderView, or this cast
        // throws ClassCastException.
        if (mListener != null)
            mListener.onRenderViewAttached((MXVideoSurfaceRenderView)view);

        Log.d(TAG, "addRenderView childCnt=" + mVideoFrame.getChildCount());
    }

    public void removeRenderView(View view) {
        if (mVideoFrame == null)
            return;
        Log.d(TAG, "removeRenderView childs=" + mVideoFrame.getChildCount());
        // A view that is not in the frame is skipped here, but the steps below still run.
        if (mVideoFrame.indexOfChild(view) != -1)
            mVideoFrame.removeView(view);
        // Removing the last child drops the frame and nulls it. onLayout then returns to the
        // avatar branch, and the next addRenderView builds a fresh frame.
        if (mVideoFrame.getChildCount() == 0) {
            Log.d(TAG, "removeRenderView remove videoFrame");
            removeView(mVideoFrame);
            mVideoFrame = null;
        }
        if (mRenderView == view) {
            mRenderView = null;
            mIvAvatar.setImageBitmap(MXVideoResMgr.getDefaultAvatar());
        }
        // Once a frame existed, the listener hears about every call, even for a view that was
        // never attached.
        if (mListener != null)
            mListener.onRenderViewDeattched();
    }

    public void onVideoSizeChanged(int video_width, int video_height) {
        if (mListener != null)
            mListener.onVideoSizeChanged(video_width, video_height);
    }

    public void onVideoRenderStarted() {
        showProgressingBar(false);
    }

    public int getRenderHandle() {
        return mRenderHandle;
    }

    public void setRenderHandle(int renderHandle) {
        this.mRenderHandle = renderHandle;
    }

    public void setHorizontalFlip(boolean b)
    {
        mHFlip = b;
        if (mHFlip) {
            Log.d(TAG, "enable horizontal flip");
        }
    }

}
