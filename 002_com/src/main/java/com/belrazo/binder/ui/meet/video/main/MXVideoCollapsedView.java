/*
 * Shows a collapsed video tile whose outer and inner sizes switch between a portrait set and a
 * landscape set of the base item's dimensions. setRoster passes the roster's video dimensions to
 * onVideoSizeChanged, which rebuilds the subviews only when the orientation flips, and refreshes
 * the name either way. initSubViews can safely run again: each child is created once and added
 * once, and later runs only replace its layout params. Taps on the video go to the listener only
 * when it implements OnCollapsedViewListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.meet.video.MXVideoRoster;

public class MXVideoCollapsedView extends MXVideoThumbItem {

    /**
     * Adds a video-tap callback to the base item listener.
     */
    public interface OnCollapsedViewListener extends OnVideoThumbItemListener {
        void onVideoClicked(MXVideoThumbItem item);
    }
    public MXVideoCollapsedView(Context context) {
        super(context);
    }

    private int videoWidth;
    private int videoHeight;

    /**
     * Square and unknown (0x0) sizes count as landscape.
     */
    private boolean isPortrait() {
        return videoWidth < videoHeight;
    }

    @Override
    protected void initSubViews() {

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        // Creation and adding are guarded so that re-running after an orientation flip only
        // resizes the existing children.
        if(mThumbVideoFrame == null) {
            mThumbVideoFrame = new FrameLayout(getContext());
        }
        // The outer frame takes the whole item size, while the video frame inside uses the
        // separate video-frame size.
        int width = getExpectedWidth();
        int height = getExpectedHeight();
        final LayoutParams rootLp = new LayoutParams(width, height);
        if(indexOfChild(mThumbVideoFrame) == -1) {
            addView(mThumbVideoFrame);
        }
        mThumbVideoFrame.setLayoutParams(rootLp);

        width = getExpectedVideoFrameWidth();
        height = getExpectedVideoFrameHeight();

        if(mThumbVideo == null) {
            mThumbVideo = new MXVideoFrameView(getContext(), this);
            mThumbVideo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w("MXVideoCollapsedView", "onClick");
                    // A null listener, or a base listener without onVideoClicked, fails the
                    // instanceof check, so the tap is only logged.
                    if(mOnListener instanceof OnCollapsedViewListener) {
                        ((OnCollapsedViewListener)mOnListener).onVideoClicked(MXVideoCollapsedView.this);
                    }
                }
            });
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        // The video is anchored bottom-centre inside the outer frame.
        lp.gravity= Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        if(mThumbVideoFrame.indexOfChild(mThumbVideo) == -1) {
            mThumbVideoFrame.addView(mThumbVideo);
        }
        mThumbVideo.setLayoutParams(lp);

        initRightAsMinimizedIcon();

        initLeftAsExpandIcon();

        if(mNameView == null) {
            mNameView = new MXRosterNameView(getContext());
        }
        final FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if(mThumbVideoFrame.indexOfChild(mNameView) == -1) {
            mThumbVideoFrame.addView(mNameView);
        }
        nameLp.gravity = Gravity.LEFT|Gravity.BOTTOM;
        // The name is inset by the item padding plus nameMargin on the left and by nameMargin from
        // the bottom.
        nameLp.setMargins(itemPadding+nameMargin, 0, 0, nameMargin);
        mNameView.setLayoutParams(nameLp);
    }

    @Override
    public void setRoster(MXVideoRoster roster) {
        // A null roster is ignored, and a roster that is trueEquals to the current one skips the
        // whole setup.
        if(roster == null) {
            return;
        }

        if(roster.trueEquals(mRoster)) {
            return;
        }

        super.setRoster(roster);

        // Without a dimension the previous size, and so the previous orientation, stays in effect.
        if(roster.getVideoDimension() != null) {
            onVideoSizeChanged(roster.getVideoDimension().width, roster.getVideoDimension().height);
        }
    }

    /**
     * The four size getters choose the 1-on-1 size set for portrait video and the normal set
     * otherwise.
     */
    public int getExpectedWidth() {
        if(isPortrait()) {
            return getItemViewWidth1On1();
        } else {
            return getItemViewWidth();
        }
    }

    public int getExpectedHeight() {
        if(isPortrait()) {
            return getItemViewHeight1On1();
        } else {
            return getItemViewHeight();
        }
    }

    public int getExpectedVideoFrameWidth() {
        if(isPortrait()) {
            return getVideoFrameWidth1On1();
        } else {
            return getVideoFrameWidth();
        }
    }
    public int getExpectedVideoFrameHeight() {
        if(isPortrait()) {
            return getVideoFrameHeight1On1();
        } else {
            return getVideoFrameHeight();
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The name is refreshed after each layout pass.
        updateRosterName();
    }

    public void onVideoSizeChanged(int width,int height) {
        // Orientation must be taken before the fields are overwritten; e.g. 640x360 to 360x640
        // flips it and rebuilds, while 640x360 to 1280x720 only refreshes the name.
        boolean bLastPortrait = videoWidth < videoHeight;
        boolean bCurPortrait = width < height;
        videoWidth = width;
        videoHeight = height;

        if(bCurPortrait != bLastPortrait) {
            initSubViews();
        }
        updateRosterName();
    }
}
