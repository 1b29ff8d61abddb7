/*
 * Variant of the thumbnail tile that switches between landscape and portrait sizing according to
 * the last reported video size. When a size report flips the orientation, initSubViews runs again
 * to resize the frame, video view and name bar, reusing the children already created instead of
 * adding new ones. The name bar is hidden for portrait video and shown for landscape. Taps on the
 * video view are passed to the listener only if it implements OnCollapsedViewListener.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belrazo.mxvideo.MXVideoRoster;

public class MXVideoCollapsedView extends MXVideoThumbItem{
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Adds a video-tap callback to the base icon callbacks; the base setter takes the wider type,
     * so this one is detected with instanceof.
     */
    public interface OnCollapsedViewListener extends
            OnVideoThumbItemListener {
        void onVideoClicked (MXVideoThumbItem thumbItem);
    };

	public MXVideoCollapsedView(Context context) {
		super(context);
	}

	/**
	 * The superclass constructor calls this override before this class's fields are set, so
	 * mVideoWidth and mVideoHeight are still 0 then and the first build uses landscape sizes.
	 */
	@Override
	protected void initSubViews() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        if (mThumbVideoFrame == null) {
            mThumbVideoFrame = new FrameLayout(getContext());
        }
        int width = getExpectedWidth();
        int height = getExpectedHeight();
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        // Each child is added only if it is not already there, so this method can run again after
        // an orientation flip without duplicating views.
        if (indexOfChild(mThumbVideoFrame) == -1)
            addView(mThumbVideoFrame);

        mThumbVideoFrame.setLayoutParams(layoutParams);
        int videoWith = getExpectedVideoFrameWidth();
        int videoHeight = getExpectedVideoFrameHeight();
        if (mThumbVideo == null) {
            mThumbVideo = new MXVideoFrameView(getContext(), this);
            mThumbVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w ("MXVideoCollapsedView", "onClick");
                    // A listener that only implements the base interface gets no tap callback.
                    if (mOnListener instanceof OnCollapsedViewListener) {
                        ((OnCollapsedViewListener)mOnListener).onVideoClicked(MXVideoCollapsedView.this);
                    }
                }
            });
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(videoWith, videoHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        if (mThumbVideoFrame.indexOfChild(mThumbVideo) == -1)
            mThumbVideoFrame.addView(mThumbVideo);
        mThumbVideo.setLayoutParams(params);
        
        initLeftAsMinimizedIcon();
        initRightAsExpandIcon();
        
        if (mNameView == null ) {
            mNameView = new MXRosterNameView(getContext());
        }
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, MXRosterNameView.getNameHeight());
        if (mThumbVideoFrame.indexOfChild(mNameView) == -1)
            mThumbVideoFrame.addView(mNameView);

        // Insets the name bar 45 px on the left and 40 + 2 = 42 px on the right.
        layoutParams2.gravity = Gravity.BOTTOM|Gravity.LEFT;
        layoutParams2.setMargins(45, 
                0, MARGIN_HRIZONTAL + ACTIVE_VIDEO_FRAME_SIZE, 0);
        mNameView.setLayoutParams(layoutParams2);
	}
    /**
     * Strict comparison, so a square or 0x0 size counts as landscape.
     */
    private boolean isPortraitVideo() {
        if (mVideoWidth < mVideoHeight)
            return true;
        return false;
    }

    @Override
    public void setRoster (MXVideoRoster roster) {
        super.setRoster(roster);
        // Unlike the base method, a null roster still gets here and resets to the default 320x160,
        // a landscape size, as does a roster whose video has not started.
        if(roster == null || !roster.isVideoStarted()) {
            //Set the default size
           onVideoSizeChanged(VIDEO_WIDTH, VIDEO_HEIGHT);
        }
    }
    public void set1On1Mode(boolean bEnabled) {
        showRightIconAsExpand();
        showLeftIcon(true);
    }
    
    /**
     * Portrait gives 186 + 2*40 = 266 px wide, landscape 326 + 2*40 = 406 px.
     */
    public int getExpectedWidth () {
        if (isPortraitVideo())
            return getItemViewWidth1On1();
        return getItemViewWidth();
    }
    public int getExpectedHeight () {
        if (isPortraitVideo())
            return getItemViewHeight1On1();
        return getItemViewHeight();
    }
    public int getExpectedVideoFrameWidth () {
        if (isPortraitVideo())
            return getVideoFrameWidth1On1();
        return getVideoFrameWidth();
    }
    public int getExpectedVideoFrameHeight () {
        if (isPortraitVideo())
            return getVideoFrameHeight1On1();
        return getVideoFrameHeight();
    }

    /**
     * Applies name visibility on each layout too, after the base class positions the children.
     */
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
        if (isPortraitVideo()) {
            mNameView.setVisibility(View.GONE);
        } else {
            mNameView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onVideoSizeChanged(int width, int height) {
        boolean videoTypeChanged = false;
        // Rebuilds only when the orientation flips: 0x0 to 180x320 turns false into true and
        // rebuilds, while 320x180 to 640x360 stays landscape and does not.
        if ((mVideoWidth < mVideoHeight) != (width < height)) {
            videoTypeChanged = true;
        }
        mVideoWidth = width;
        mVideoHeight = height;
        // The fields must be updated first, because initSubViews reads them through the
        // getExpected methods.
        if (videoTypeChanged) {
            //update view now
            initSubViews();
        }
        if (isPortraitVideo()) {
            mNameView.setVisibility(View.GONE);
        } else {
            mNameView.setVisibility(View.VISIBLE);
        }
    }
}
