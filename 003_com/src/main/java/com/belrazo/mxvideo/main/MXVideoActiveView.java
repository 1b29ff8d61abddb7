/*
 * Shows one roster's video as large as it fits, centred, with that roster's name bar across its
 * lower edge. A MXVideoFrameView holds the surface container, and this view listens to that
 * container: a reported video size is stored and used to re-fit the frame to that aspect ratio, a
 * render view attaching turns the frame white and shows the progress bar, and a detach restores
 * the 320x180 default size. Layout is done by hand in layoutVideoView rather than by FrameLayout's
 * gravity pass. setActivRoster moves the roster's active-user flag from the previous roster to the
 * new one.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.render.MXVideoSurfaceContainerView;
import com.belrazo.mxvideo.render.MXVideoSurfaceRenderView;

public class MXVideoActiveView extends FrameLayout implements  MXVideoSurfaceContainerView.OnSurfaceContainerViewListener{
    private static final String TAG = MXVideoActiveView.class.getSimpleName();
    private MXVideoFrameView mVideoFrameView;
    private MXRosterNameView mNameView;
    private MXVideoRoster mActiveRoster;
    private int mVideoWidth;
    private int mVideoHeight;
    final int ACTIVE_VIDEO_FRAME_SIZE = 1;

    public MXVideoActiveView(Context context) {
        super(context);
        initSubViews();
    }

    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSubViews();
    }

    public MXVideoActiveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSubViews();
    }

	/**
	 * Called from each constructor, so the frame view and name view exist before any other method
	 * runs; the frame is created with this view as its listener so size and attach callbacks come
	 * back here.
	 */
	protected void initSubViews() {
        resetVideoSize();
	    mVideoFrameView = new MXVideoFrameView(getContext(), this);
        addView(mVideoFrameView);
        // These params do not set the frame's final bounds, because onLayout does not call super
        // and layoutVideoView places the frame itself.
        FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(100,200, Gravity.CENTER);
        mVideoFrameView.setLayoutParams(lparam);
        mVideoFrameView.setSurfaceFrameColor(Color.DKGRAY);
        
        mNameView = new MXRosterNameView(getContext());
        addView(mNameView);
    }

    /**
     * Default 320x180 aspect used until the container reports a real size, and again after a
     * roster change or a detach.
     */
    private void resetVideoSize() {
        mVideoWidth = 320;
        mVideoHeight = 180;
    }
    /**
     * Every layout pass recomputes the fit from the current size, ignoring the bounds passed in.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b){
        layoutVideoView();
    }
    public void showProgressingBar (boolean bShow) {
        if (mVideoFrameView != null) {
            if (mVideoFrameView.getSurfaceContainer() != null)
                mVideoFrameView.getSurfaceContainer().showProgressingBar(bShow);
        }
    }
    
    /**
     * Two null rosters count as the same; a null current roster against a non-null one does not.
     */
    public boolean isSameRoster (MXVideoRoster roster) {
        if (mActiveRoster == null && roster == null) {
            return true;
        }
        if (mActiveRoster == null) {
            return false;
        }
        return mActiveRoster.equals(roster);
    }
	/**
	 * Clears the active flag on the old roster before setting it on the new one, so only the
	 * roster shown here carries it.
	 */
	public void setActivRoster(MXVideoRoster roster) {
        if (mActiveRoster != null)
            mActiveRoster.setActiveUser(false); 
        mActiveRoster = roster;
        if (mActiveRoster != null)
            mActiveRoster.setActiveUser(true); 
        resetVideoSize();
	    if (mVideoFrameView != null) {
            mVideoFrameView.setSurfaceFrameColor(Color.DKGRAY);
	    }
	    // A null roster leaves the previous name on screen.
	    if (mNameView != null && mActiveRoster != null)
	        mNameView.setName(mActiveRoster.getName(), 
	                mActiveRoster.isHost() || mActiveRoster.isPresenter());
	}
	public MXVideoRoster getActiveRoster() {
	    return mActiveRoster;
	}

    /**
     * No null check is needed because the frame view is created in every constructor.
     */
    public MXVideoSurfaceContainerView getSurfaceContainer () {
        return mVideoFrameView.getSurfaceContainer();
    }
	private void layoutVideoView() {
        // Skips layout when either dimension is zero, which would otherwise divide by zero below;
        // the previous bounds stay.
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        int totalWidth = getWidth();
        int totalHeight = getHeight();
        
        // The smaller of the two scales keeps the whole video inside the view: in a 640x720 view a
        // 320x180 video gives scales 2 and 4, so scale 2 and a 640x360 frame.
        float scaleWidth = 1*(totalWidth*1.0f)/mVideoWidth;
        float scaleHeiht = 1*(totalHeight*1.0f)/mVideoHeight;
        float scale = scaleWidth;
        if (scaleWidth > scaleHeiht) {
            scale = scaleHeiht;
        }
        int videoFrameWidth = (int) (mVideoWidth*scale); 
        int videoFrameHeight = (int) (mVideoHeight*scale);
        // Centres the frame; in the example above l is 0 and t is (720-360)/2 = 180.
        int l = (totalWidth - videoFrameWidth) / 2;
        int t = (totalHeight - videoFrameHeight) / 2;
        mVideoFrameView.layout(l, t, l + videoFrameWidth, t + videoFrameHeight);
        // Pins the name bar inside the frame's bottom edge, 400 px wide from the frame's left.
        mNameView.layout(l, t + videoFrameHeight -MXRosterNameView.getNameHeight(), l + 400, t + videoFrameHeight);
	}
	@Override
	public void onVideoSizeChanged(int width, int height) {
        // Stores the size before laying out so layoutVideoView fits the new aspect ratio at once.
        mVideoWidth = width;
        mVideoHeight = height;
        layoutVideoView();
	}
	@Override
	public void onRenderViewAttached(MXVideoSurfaceRenderView render) {
        Log.d(TAG, "onRenderViewAttached");
        mVideoFrameView.setSurfaceFrameColor(Color.WHITE);
        showProgressingBar(true);
	}
    /**
     * Going back to the default size and requesting layout re-fits the frame to 320x180 once the
     * video is gone.
     */
    @Override
    public void onRenderViewDeattched() {
        Log.d(TAG, "onRenderViewDeattched");
        resetVideoSize();
        showProgressingBar(false);
        requestLayout();
    }
}
