/*
 * Thumbnail tile for one roster's video, with the video frame aligned to the bottom centre of a
 * FrameLayout. It also holds a minimize icon at top left, an expand or collapse icon at top right,
 * and a name bar along the bottom. Static helpers give the fixed tile and frame sizes for the
 * landscape and 1-on-1 layouts. setRoster keeps the previous roster in mLastRoster and syncs the
 * name, selection and progress bar. Taps on the icons go to an OnVideoThumbItemListener that can
 * be set at any time, because it is read only when a tap happens.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.render.MXVideoSurfaceContainerView;
import com.belrazo.mxvideo.render.MXVideoSurfaceRenderView;
import com.belrazo.mxvideo.res.MXVideoResMgr;

public class MXVideoThumbItem extends LinearLayout implements
        MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {
    private static final String TAG = MXVideoThumbItem.class.getSimpleName();
    /**
     * Landscape and 1-on-1 video sizes; the 1-on-1 pair swaps orientation to portrait.
     */
    static final int VIDEO_WIDTH = 320;
    static final int VIDEO_HEIGHT = 160;
    static final int VIDEO_WIDTH1On1 = 180;
    static final int VIDEO_HEIGHT1On1 = 320;
    protected MXVideoFrameView mThumbVideo;
    protected FrameLayout mThumbVideoFrame;
    protected ImageView mIvLeft;
    protected ImageView mIvRight;
    protected MXVideoRoster mRoster;
    protected MXVideoRoster mLastRoster;
    protected MXRosterNameView mNameView;
    
    static final int MARGIN_HRIZONTAL = 40;
    static final int ACTIVE_VIDEO_FRAME_SIZE = 2;

    public interface OnVideoThumbItemListener {
        void onExpandClicked ();
        void onCollapseClicked ();
        void onMinmizeClicked();
    };
    /**
     * 326 + 2*40 = 406 px: the frame plus a 40 px side margin on each side.
     */
    public static int getItemViewWidth () {
        return getVideoFrameWidth()+2 * MARGIN_HRIZONTAL;
    }

    /**
     * 160 + 2*2 = 164 px plus half the collapse icon's height, which leaves room above the
     * bottom-aligned frame for the top icons.
     */
    public static int getItemViewHeight () {
        return VIDEO_HEIGHT + 2*ACTIVE_VIDEO_FRAME_SIZE 
                + MXVideoResMgr.getCollapseIconHeight()/2;
    }
    public static int getItemViewWidth1On1 () {
        return getVideoFrameWidth1On1() + 2 * MARGIN_HRIZONTAL;
    }

    public static int getItemViewHeight1On1 () {
        return VIDEO_HEIGHT1On1 + 4 
                + MXVideoResMgr.getCollapseIconHeight()/2;
    }

    /**
     * Fixed sizes for the frame view, used by the layout params and by the item width helpers.
     */
    public static int getVideoFrameWidth () {
        return 326;
    }

    public static int getVideoFrameHeight () {
        return 166;
    }

    public static int getVideoFrameWidth1On1 () {
        return 186;
    }

    public static int getVideoFrameHeight1On1 () {
        return 326;
    }

	/**
	 * May be called after construction; the click handlers read mOnListener only when a tap
	 * happens.
	 */
	public void setOnVideoThumbItemListener (OnVideoThumbItemListener l) {
		mOnListener = l;
	}
	protected OnVideoThumbItemListener mOnListener;
	public MXVideoThumbItem(Context context) {
		super(context);
		initSubViews();
	}

	/**
	 * Subclasses override this; the constructor calls it, so an override runs before that
	 * subclass's field initialisers.
	 */
	protected void initSubViews() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        mThumbVideoFrame = new FrameLayout(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getItemViewWidth(), getItemViewHeight());
        addView(mThumbVideoFrame);
        mThumbVideoFrame.setLayoutParams(params);
        

        mThumbVideo = new MXVideoFrameView(getContext(), this);
        
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(getVideoFrameWidth(), getVideoFrameHeight());
        // Bottom gravity leaves the spare height at the top of the tile, where the icons sit.
        params1.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        mThumbVideoFrame.addView(mThumbVideo);
        mThumbVideo.setLayoutParams(params1);
        
        initLeftAsMinimizedIcon();
        initRightAsExpandIcon();
        
        mNameView = new MXRosterNameView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, MXRosterNameView.getNameHeight());
        mThumbVideoFrame.addView(mNameView);
        layoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
        // Insets the name bar 45 px on the left and 40 + 2 = 42 px on the right.
        layoutParams.setMargins(45, 0, MARGIN_HRIZONTAL + ACTIVE_VIDEO_FRAME_SIZE, 0);
        mNameView.setLayoutParams(layoutParams);
	}

    /**
     * Safe to call again: the icon is created once, added only if absent, then reset to invisible
     * with a fresh click handler.
     */
    protected void initRightAsExpandIcon() {
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if(mIvRight == null)
            mIvRight = new ImageView(getContext());
        mIvRight.setImageBitmap(MXVideoResMgr.getExpandIcon());
        if (mThumbVideoFrame.indexOfChild(mIvRight) == -1)
            mThumbVideoFrame.addView(mIvRight);

        param.gravity = Gravity.RIGHT|Gravity.TOP;
        mIvRight.setLayoutParams(param);
        mIvRight.setVisibility(View.INVISIBLE);
        mIvRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnListener != null) {
                    mOnListener.onExpandClicked();
                }
            }
        });
    }
    
    protected void initLeftAsMinimizedIcon() {
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.TOP|Gravity.LEFT;
        if(mIvLeft == null) {
            mIvLeft = new ImageView(getContext());
        }
        mIvLeft.setImageBitmap(MXVideoResMgr.getMinimizeIcon());
        if (mThumbVideoFrame.indexOfChild(mIvLeft) == -1)
            mThumbVideoFrame.addView(mIvLeft);
        
        mIvLeft.setLayoutParams(param);
        mIvLeft.setVisibility(View.INVISIBLE);
        mIvLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnListener != null) {
                    mOnListener.onMinmizeClicked();
                }
            }
        });
    }
	/**
	 * Hosts and presenters are both flagged to the name view; a null roster leaves the name
	 * unchanged.
	 */
	protected void updateRosterName() {
	    if (mRoster == null)
	        return;
	    mNameView.setName(mRoster.getName(), 
	            mRoster.isHost() || mRoster.isPresenter());
	}
    /**
     * Consumes a touch only when it falls inside a visible icon's bounds, otherwise returns false
     * so the touch is not claimed; invisible icons never consume.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        Rect rect = new Rect();
        if (mIvLeft.getVisibility() == View.VISIBLE) {
            rect.set(mIvLeft.getLeft(), mIvLeft.getTop(), mIvLeft.getRight(), mIvLeft.getBottom());
            if (rect.contains((int)event.getX(), (int)event.getY())) {
                return true;
            }
        }
        if (mIvRight.getVisibility() == View.VISIBLE) {
            rect.set(mIvRight.getLeft(), mIvRight.getTop(), mIvRight.getRight(), mIvRight.getBottom());
            if (rect.contains((int)event.getX(), (int)event.getY())) {
                return true;
            }
        }
        return false;
    }
    public void showRightIconAsExpand () {
        Log.d (TAG, "showLeftIconAsExpand mIvLeft="+mIvLeft);
        if (mIvRight != null) {
            mIvRight.setImageBitmap(MXVideoResMgr.getExpandIcon());
            mIvRight.setVisibility(View.VISIBLE);
        }
    }
    public void showRightIconAsCollapse() {
        Log.d (TAG, "showLeftIconAsCollapse mIvLeft="+mIvLeft);
        if (mIvRight != null) {
            mIvRight.setImageBitmap(MXVideoResMgr.getCollapseIcon());
            mIvRight.setVisibility(View.VISIBLE);
        }
    }
    public void hideRightIcon() {
        if (mIvRight != null) {
            mIvRight.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * INVISIBLE rather than GONE keeps the icon's space in the layout.
     */
    public void showLeftIcon (boolean bShow) {
        Log.d (TAG, "showRightIcon bShow="+bShow);        
        if (mIvLeft == null)
            return;

        if (bShow) {
            mIvLeft.setVisibility(View.VISIBLE);
        } else {
            mIvLeft.setVisibility(View.INVISIBLE);
        }
    }

    public void hideBothLeftAndRightIcon () {
        hideRightIcon();
        showLeftIcon(false);
    }
    
    /**
     * True when no roster is set yet, whatever is passed. Also true when the argument is null and
     * the current id is empty. Otherwise a null argument gives false, else the ids are compared.
     */
    public boolean isSameRoster (MXVideoRoster roster) {
        if (mRoster == null || (roster == null && mRoster.getRosterId().isEmpty()))
            return true;
        if (roster == null)
            return false;
        return roster.getRosterId().equals(mRoster.getRosterId());
    }
	public void setTabletMode (boolean bEnabled) {
	}
	/**
	 * A null roster is ignored. The previous roster is kept for getLastRoster, selection follows
	 * the active-user flag, and the progress bar shows while video is blocked.
	 */
	public void setRoster (MXVideoRoster roster) {
        if(roster == null)
            return;
        mLastRoster = mRoster;
        mRoster = roster;
        updateRosterName();
        setSelected(mRoster.isActiveUser());
        showProgressingBar(mRoster.isVideoBlocked());
	}
    /**
     * Unlike setRoster, this leaves mLastRoster, selection and the progress bar as they are.
     */
    public void updateRoster (MXVideoRoster roster) {
        mRoster = roster;
        updateRosterName();
    }
	public MXVideoRoster getRoster () {
	    return mRoster;
	}
    public MXVideoRoster getLastRoster () {
        return mLastRoster;
    }
    /**
     * After this, getLastRoster returns null until the next setRoster.
     */
    public void resetLastRoster () {
        mLastRoster = null;
    }
    /**
     * Returns null only if the frame view was never created.
     */
    public MXVideoSurfaceContainerView getSurfaceContainer () {
        if (mThumbVideo != null) {
            return mThumbVideo.getSurfaceContainer();
        }
        return null;
    }
    public void showProgressingBar (boolean bShow) {
        Log.d (TAG, "showProgressingBar bShow="+bShow);        
        if (mThumbVideo != null) {
            if (mThumbVideo.getSurfaceContainer() != null)
                mThumbVideo.getSurfaceContainer().showProgressingBar(bShow);
        }
    }
    /**
     * The plain pixel count is read as a MeasureSpec, so the width spec has mode UNSPECIFIED and
     * size 406.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(getItemViewWidth(), heightMeasureSpec);
    }
    /**
     * The base tile keeps its fixed sizes; the collapsed variant overrides this to switch
     * orientation.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    /**
     * When a render view attaches, calls setZOrderOnTop(true) on the container.
     */
    @Override
    public void onRenderViewAttached(MXVideoSurfaceRenderView render) {
        if (mThumbVideo != null) {
            if (mThumbVideo.getSurfaceContainer() != null) {
                //set z order on top
                mThumbVideo.getSurfaceContainer().setZOrderOnTop(true);
            }
        }
    }
    
    @Override
    public void onRenderViewDeattched() {
    }
}
