/*
 * A thumbnail tile for one meeting participant. It is a vertical LinearLayout holding one
 * FrameLayout that stacks a video frame view, a top-left and a top-right icon, and a name label.
 * setRoster stores the new roster and keeps the one it replaces, then updates the label, the
 * selected state and the progress bar; needsRefresh compares the two rosters to decide whether the
 * tile must be redrawn. Icon taps go to an OnVideoThumbItemListener, and set1On1Status hides both
 * icons and stops the show methods from revealing them again.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.VideoTrack;

public class MXVideoThumbItem extends LinearLayout implements MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {
    private static final String logTag = MXVideoThumbItem.class.getSimpleName();

    public interface OnVideoThumbItemListener {

        void onExpandClicked();

        void onMinmizeClicked();

        void onCollapseClicked();
    }

    protected FrameLayout mThumbVideoFrame;
    protected MXVideoFrameView mThumbVideo;
    protected ImageView mIvRight, mIvLeft;
    protected MXRosterNameView mNameView;

    /**
     * Density comes from the system resources, not from this view's context. With density 2.0 the
     * normal frame is 320x180 px and the 1-on-1 frame is 192x300 px.
     */
    public static final float MX_DENSITY = Resources.getSystem().getDisplayMetrics().density;

    static final int videoFrameWidth = Math.round(160 * MX_DENSITY);
    static final int videoFrameHeight = Math.round(90 * MX_DENSITY);

    static final int videoFrameWidth1On1 = Math.round(96 * MX_DENSITY);
    static final int videoFrameHeight1On1 = Math.round(150 * MX_DENSITY);

    static final int borderWidth = Math.round(1 * MX_DENSITY);
    static final int itemPadding = Math.round(5 * MX_DENSITY);
    static final int nameMargin = ApplicationDelegate.getDimen(R.dimen.video_text_name_margin);

    /**
     * Frame width plus padding on both sides. At density 2.0 this is 320 + 10 * 2 = 340 px.
     */
    public static int getItemViewWidth() {
        return getVideoFrameWidth() + itemPadding * 2;
    }

    /**
     * Adds a border above and below the frame plus half the collapse icon's bitmap width. At
     * density 2.0 with a 40 px icon this is 180 + 2 * 2 + 20 = 204 px.
     */
    public static int getItemViewHeight() {
        int collapseIconSize = getCollapseIconSize();
        return getVideoFrameHeight() + borderWidth * 2 + collapseIconSize / 2;
    }

    public static int getItemViewWidth1On1() {
        return getVideoFrameWidth1On1() + itemPadding * 2;
    }

    public static int getItemViewHeight1On1() {
        int collapseIconSize = getCollapseIconSize();
        return getVideoFrameHeight1On1() + borderWidth * 2 + collapseIconSize / 2;
    }

    public static int getVideoFrameWidth() {
        return videoFrameWidth;
    }

    public static int getVideoFrameHeight() {
        return videoFrameHeight;
    }

    public static int getVideoFrameWidth1On1() {
        return videoFrameWidth1On1;
    }

    public static int getVideoFrameHeight1On1() {
        return videoFrameHeight1On1;
    }

    /**
     * Zero means the icon size has not been read yet, so a bitmap of zero width would be read
     * again on every call.
     */
    private static int collapseIconSize = 0;

    private static int getCollapseIconSize() {

        if (collapseIconSize == 0) {
            // The cast needs the collapse drawable to be a BitmapDrawable, otherwise a
            // ClassCastException is thrown.
            collapseIconSize = ((BitmapDrawable) ApplicationDelegate.getDrawable(R.drawable.video_thumbs_collapse)).getBitmap().getWidth();
        }
        return collapseIconSize;
    }

    public MXVideoThumbItem(Context context) {
        super(context);

        initSubViews();
    }

    protected MXVideoRoster mRoster;
    protected MXVideoRoster mLastRoster;
    protected OnVideoThumbItemListener mOnListener;

    public void setOnVideoThumbItemListener(OnVideoThumbItemListener onListener) {
        mOnListener = onListener;
    }

    /**
     * Children are added to the FrameLayout in drawing order: video first, then the right icon,
     * the left icon and the name label. Later children draw over earlier ones, so the icons and
     * name appear on top of the video.
     */
    protected void initSubViews() {
        LinearLayout layout = this;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0x00000000);

        mThumbVideoFrame = new FrameLayout(layout.getContext());
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(getItemViewWidth(), getItemViewHeight());
        layout.addView(mThumbVideoFrame);
        mThumbVideoFrame.setLayoutParams(lParams);

        mThumbVideo = new MXVideoFrameView(layout.getContext(), this);
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(getVideoFrameWidth(), getVideoFrameHeight());
        // The video is pinned to the bottom, so the extra height from the borders and half icon
        // stays above the video, where the top icons sit.
        fParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        mThumbVideoFrame.addView(mThumbVideo);
        mThumbVideo.setLayoutParams(fParams);

        initRightAsMinimizedIcon();
        initLeftAsExpandIcon();

        mNameView = new MXRosterNameView(layout.getContext());
        mNameView.setVisibility(View.INVISIBLE);
        fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mThumbVideoFrame.addView(mNameView);
        fParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        // The left margin adds itemPadding, so the name lines up with the video's left edge inside
        // the wider frame, not with the frame's edge.
        fParams.setMargins(itemPadding + nameMargin, 0, 0, nameMargin);
        mNameView.setLayoutParams(fParams);
    }

    protected void initLeftAsExpandIcon() {
        // Returns early if the icon already exists, so a second call does not add another view or
        // reset its state.
        if (mIvLeft != null) return;

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.LEFT | Gravity.TOP;

        if (mIvLeft == null) {
            mIvLeft = new ImageView(getContext());
            mIvLeft.setId(R.id.iv_video_expand);
        }
        mIvLeft.setImageResource(R.drawable.video_thumbs_expand);
        // indexOfChild guards against adding the same view to the frame twice.
        if (mThumbVideoFrame.indexOfChild(mIvLeft) == -1) {
            mThumbVideoFrame.addView(mIvLeft);
        }
        mIvLeft.setLayoutParams(lParams);
        // Starts hidden; only showLeftIconAsExpand or set1On1Status(false) make it visible.
        mIvLeft.setVisibility(View.INVISIBLE);

        mIvLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnListener != null)
                    mOnListener.onExpandClicked();
            }
        });
    }

    protected void initRightAsMinimizedIcon() {
        if (mIvRight != null) return;

        FrameLayout.LayoutParams bParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bParams.gravity = Gravity.RIGHT | Gravity.TOP;

        if (mIvRight == null) {
            mIvRight = new ImageView(getContext());
            mIvRight.setId(R.id.iv_video_minimize);
        }
        mIvRight.setImageResource(R.drawable.video_thumbs_minimize);
        if (mThumbVideoFrame.indexOfChild(mIvRight) == -1) {
            mThumbVideoFrame.addView(mIvRight);
        }
        mIvRight.setLayoutParams(bParams);
        // Starts hidden until showRightIcon(true) or set1On1Status(false).
        mIvRight.setVisibility(View.INVISIBLE);

        mIvRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnListener != null)
                    mOnListener.onMinmizeClicked();
            }
        });
    }

    /**
     * With no roster, nothing changes. When video is off, the surface container is switched to the
     * avatar state and the name is cleared and hidden.
     */
    protected void updateRosterName() {
        if (mRoster == null) {
            return;
        }

        if (mRoster.isVideoStarted()) {
            mNameView.setName(mRoster.getName(), mRoster.isPresenter());
            mNameView.setVisibility(View.VISIBLE);
        } else {
            mThumbVideo.getSurfaceContainer().setAvatarState(mRoster, false);
            mNameView.setName("", false);
            mNameView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Consumes the touch only when it lands inside a visible icon's bounds. Any other touch
     * returns false and goes to the parent. Icon bounds are in mThumbVideoFrame coordinates, which
     * match this view's because the frame is the first child at the top-left.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        Rect rect = new Rect();
        if (mIvRight.getVisibility() == View.VISIBLE) {
            rect.set(mIvRight.getLeft(), mIvRight.getTop(), mIvRight.getRight(), mIvRight.getBottom());
            if (rect.contains((int) event.getX(), (int) event.getY())) {
                result = true;
            }
        }
        if (!result && mIvLeft.getVisibility() == View.VISIBLE) {
            rect.set(mIvLeft.getLeft(), mIvLeft.getTop(), mIvLeft.getRight(), mIvLeft.getBottom());
            if (rect.contains((int) event.getX(), (int) event.getY())) {
                result = true;
            }
        }
        if (result) return true;
        return false;
    }


    /**
     * Does nothing while hideElements is set, so a 1-on-1 tile never shows the icon.
     */
    public void showLeftIconAsExpand() {
        Log.d(logTag, "showLeftIconAsExpand mIvLeft=" + mIvLeft);
        if (mIvLeft != null && !hideElements) {
            mIvLeft.setImageResource(R.drawable.video_thumbs_expand);
            mIvLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the show methods, this ignores hideElements.
     */
    public void hideLeftIcon() {
        if (mIvLeft != null) {
            mIvLeft.setVisibility(View.INVISIBLE);
        }
    }

    public void showRightIcon(boolean bShow) {
        Log.d(logTag, "showLeftIcon bShow=" + bShow);
        if (mIvRight != null && !hideElements) {
            if (bShow)
                mIvRight.setVisibility(View.VISIBLE);
            else
                mIvRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * && binds tighter than ||. The result is true when no roster is stored yet, or when the
     * argument is null and the stored roster's id is empty. Otherwise the ids are compared, and a
     * null argument gives false.
     */
    public boolean isSameRoster(MXVideoRoster roster) {
        boolean result = false;

        if (mRoster == null || roster == null && mRoster.getRosterId().isEmpty()) {
            result = true;
        } else {
            result = roster != null && roster.getRosterId().equals(mRoster.getRosterId());
        }

        return result;
    }

    public void setRoster(MXVideoRoster roster) {
        // A null roster is ignored, so the stored and last rosters stay as they were.
        if (roster == null) {
            return;
        }
        mLastRoster = mRoster;
        mRoster = roster;
        // Always update the name content.
        updateRosterName();
        // When both icons are visible the tile is always marked selected. Otherwise the selected
        // state follows roster.isActiveUser().
        if (mIvLeft != null && mIvLeft.getVisibility() == View.VISIBLE &&
                mIvRight != null && mIvRight.getVisibility() == View.VISIBLE)
            setSelected(true);
        else
            setSelected(roster.isActiveUser());
        // The progress bar shows while the roster's video is blocked and hides when it is not.
        showProgressingBar(roster.isVideoBlocked());
    }

    public MXVideoRoster getRoster() {
        return mRoster;
    }

    public MXVideoRoster getLastRoster() {
        return mLastRoster;
    }

    /**
     * After this, needsRefresh returns false until setRoster is called again, because it needs
     * both rosters.
     */
    public void resetLastRoster() {
        mLastRoster = null;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return mThumbVideo != null ? mThumbVideo.getSurfaceContainer() : null;
    }

    public void showProgressingBar(boolean bShow) {
        Log.d(logTag, "showProgressingBar bShow=" + bShow);
        // Nothing happens if the frame view or its surface container is absent.
        if (mThumbVideo != null && mThumbVideo.getSurfaceContainer() != null)
            mThumbVideo.getSurfaceContainer().showProgressingBar(bShow);
    }

    /* Measures with the item view width in place of the given width spec. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heighMeasureSpec) {
        int newWidthSpec = getItemViewWidth();
        super.onMeasure(newWidthSpec, heighMeasureSpec);
    }

    /**
     * Attach and detach callbacks from the surface container need no handling here.
     */
    @Override
    public void onRenderViewAttached(ViewGroup parent) {

    }

    @Override
    public void onRenderViewDeattched() {

    }

    /**
     * True while the tile is in 1-on-1 mode. It blocks showLeftIconAsExpand and showRightIcon.
     */
    protected boolean hideElements = false;

    public void set1On1Status(boolean is1On1) {
        // Returns early if the mode has not changed, so icon visibility is not reset.
        if (is1On1 == hideElements) return;
        hideElements = is1On1;

        // Leaving 1-on-1 mode makes both icons visible right away, whatever their state was
        // before.
        int visibility = (is1On1) ? View.INVISIBLE : View.VISIBLE;
        if (mIvLeft != null)
            mIvLeft.setVisibility(visibility);
        if (mIvRight != null)
            mIvRight.setVisibility(visibility);
    }

    /**
     * Returns false unless both rosters are set. Checks run in order: equality, video started,
     * video blocked, then dimensions. The first difference found returns true.
     */
    public boolean needsRefresh() {
        if (mLastRoster != null && mRoster != null) {
            if (!mLastRoster.equals(mRoster)) {
                return true;
            }
            if (mLastRoster.isVideoStarted() != mRoster.isVideoStarted()) {
                return true;
            }

            if (mLastRoster.isVideoBlocked() != mRoster.isVideoBlocked()) {
                return true;
            }

            VideoTrack.VideoDimension lastDimension = mLastRoster.getVideoDimension();
            VideoTrack.VideoDimension newDimension = mRoster.getVideoDimension();
            // Both dimensions null counts as unchanged. Exactly one null, tested with XOR, counts
            // as changed.
            if (lastDimension == null && newDimension == null) {
                return false;
            } else if (lastDimension == null ^ newDimension == null) {
                return true;
            }
            // Any change in width or height needs a refresh. For example, going from 640x360 to
            // 640x480 returns true.
            if (lastDimension.height != newDimension.height || lastDimension.width != newDimension.width)
                return true;
        }
        return false;
    }
}
