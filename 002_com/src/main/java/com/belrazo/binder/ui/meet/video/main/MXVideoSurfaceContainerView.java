/*
 * Holds either a render view group from the meeting SDK or an avatar fallback, plus a centred
 * progress spinner. addRenderView swaps a render view in, hides the avatar and reports the attach
 * to the listener; removeRenderView drops it, shows the avatar and reports the detach. onLayout
 * gives the whole area to whichever of the two is present and sizes the spinner as a square.
 * setZOrderOnTop reaches into the render view's SurfaceView children to change how they stack.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.RenderViewGroup;

public class MXVideoSurfaceContainerView extends FrameLayout {

    /**
     * Told when a render view is attached or removed; MXVideoActiveView uses the attach to
     * recolour its border.
     */
    public interface OnSurfaceContainerViewListener {
        void onRenderViewAttached(ViewGroup group);
        void onRenderViewDeattched();
    };
    private static final String logTag = MXVideoSurfaceContainerView.class.getSimpleName();
    private RenderViewGroup renderView;
    private ProgressBar progressBar;
    private MXAvatarImageView avatarView;
    private OnSurfaceContainerViewListener listener;

    private boolean horizontalFlip;

    public MXVideoSurfaceContainerView(Context context) {
        super(context);

        initViews();
    }

    /**
     * The avatar is added first so later children draw above it, and it starts hidden.
     */
    private void initViews(){
        this.avatarView = new MXAvatarImageView(getContext());
        final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        addView(this.avatarView);
        this.avatarView.setLayoutParams(lp);
        this.avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.avatarView.setImageResource(R.drawable.video_default_avatar);
        this.avatarView.setAdjustViewBounds(true);
        this.avatarView.setVisibility(GONE);

        this.progressBar = new ProgressBar(getContext());
        this.progressBar.setMinimumHeight(30);
        addView(this.progressBar);
        LayoutParams lpProgress = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpProgress.gravity = Gravity.CENTER;
        this.progressBar.setLayoutParams(lpProgress);
        this.progressBar.setIndeterminate(false);
        this.progressBar.setVisibility(GONE);
    }


    public void setOnSurfaceContainerViewListener(OnSurfaceContainerViewListener listener) {
        this.listener = listener;
    }
    /**
     * Both z-order flags get the same value on each direct SurfaceView child; with no render view,
     * or one with no children, nothing changes.
     */
    public void setZOrderOnTop(boolean bTop) {

        Log.d(logTag, "bTop=" + bTop + " childs=" + getChildCount());

        if(this.renderView == null) {
            return;
        }
        if(this.renderView.getChildCount() <= 0) {
            return;
        }
        for(int i = 0; i < this.renderView.getChildCount(); ++i) {
            View view = this.renderView.getChildAt(i);
            if(view instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView)view;
                sv.setZOrderOnTop(bTop);
                sv.setZOrderMediaOverlay(bTop);
            }
        }
    }



    public void showProgressingBar(boolean bShow) {
        Log.d(logTag, "showProgressingBar bShow=" + bShow);
        if(this.progressBar != null) {
            if(bShow) {
                // Removing and re-adding moves the spinner to the last child, so it draws above a
                // render view added after it.
                removeView(progressBar);
                addView(progressBar);
                progressBar.setVisibility(VISIBLE);
            } else {
                progressBar.setVisibility(GONE);
            }
        }
    }

    /**
     * Any earlier render view is removed first, so at most one is held; the listener is told after
     * the avatar is hidden.
     */
    public void addRenderView(RenderViewGroup view) {
        if(this.renderView != null) {
            removeView(this.renderView);
        }
        addView(view);
        this.renderView = view;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.renderView.setLayoutParams(lp);

        this.avatarView.setVisibility(GONE);

        if(listener != null) {
            listener.onRenderViewAttached(this.renderView);
        }

        Log.d(logTag, "addRenderView childCnt=" + this.renderView.getChildCount());

    }

    /**
     * With no render view this is a no-op, and the listener is not told.
     */
    public void removeRenderView() {
        if(this.renderView == null) {
            return;
        }

        Log.d(logTag, "removeRenderView childs=" + this.renderView.getChildCount());

        removeView(this.renderView);
        this.renderView = null;

        this.avatarView.setVisibility(VISIBLE);

        if(listener != null) {
            listener.onRenderViewDeattched();
        }

    }


    public RenderViewGroup getRenderView() {
        return renderView;
    }

    /**
     * Forces the render view to the container's current size without waiting for a layout pass.
     */
    public void reLayoutRenderView() {
        if(this.renderView != null) {
            renderView.layout(0,0,getWidth(), getHeight());
        }
    }

    /**
     * The first rendered video hides the spinner.
     */
    public void onVideoRenderStarted() {
        showProgressingBar(false);
    }

    public void setHorizontalFlip(boolean enabled) {
        horizontalFlip = enabled;
        if(horizontalFlip) {
            Log.d(logTag, "enable horizontal flip");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int myWidth = r - l;
        final int myHeight = b - t;

        Log.d(logTag, "onLayout myWidth="+myWidth);

        // The avatar is laid out only when no render view is present.
        if (this.renderView != null) {
            this.renderView.layout(0, 0, myWidth, myHeight);
        } else {
            this.avatarView.layout(0, 0, myWidth, myHeight);
        }

        // The spinner is a square, a quarter of the height but at most 120 px; e.g. a height of
        // 300 gives 75, and 800 gives 200, capped to 120, centred both ways.
        int phgWidth = myHeight/4;
        if(phgWidth > 120) {
            phgWidth = 120;
        }

        int phgLeft = (myWidth - phgWidth)/2;
        int phgTop = (myHeight - phgWidth)/2;

        this.progressBar.layout(phgLeft, phgTop, phgLeft+phgWidth, phgTop+phgWidth);
    }

    /**
     * The avatar always gets the roster but is only ever shown here, never hidden; it shows unless
     * video takes precedence for one's own roster while one's video is started or joining.
     */
    public void setAvatarState(MXVideoRoster roster, boolean bVideoPrecedence) {
        this.avatarView.setRoster(roster);
        if(!bVideoPrecedence || !roster.isMyRoster() ||
                (!LiveMeetManager.getInst().isMyVideoStarted() && !LiveMeetManager.getInst().isVideoSessionJoining())) {
            this.avatarView.setVisibility(VISIBLE);
        }
    }
}
