/*
 * Shows a square avatar with an optional presence badge pinned to its bottom-right corner, as two
 * children of this FrameLayout. The avatar image comes from MXImageLoader, or from Glide when raw
 * bytes are given, and the default-avatar drawable stands in when no data is supplied. Each
 * measure pass sizes the avatar to a square from the available space and then calls setOnlineType,
 * which sizes and offsets the badge from that same measured size. Subclasses reach the badge
 * through mIndicatorView and can override setOnlineType to place it differently.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.common.framework.R;

/*
 * MXAvatarImageView
 * 
 * 
 * notes: call setAvatarPicture to update the avatar, call other three methods to
 * updatge border/corner/presence
 */
public class MXAvatarImageView extends FrameLayout {

    public final static int AVATAR_BORDER_COLOR_WHITE = 0xffffffff;
    public final static int AVATAR_BORDER_COLOR_GRAY = 0xffdddddd;
    public final static int SHAPE_CIRCLE = 0;
    public final static int SHAPE_ROUNDED_RECT = 1;

    private AvatarView avatarView;
    protected ImageView mIndicatorView;
    private int shapeType = SHAPE_CIRCLE;

    public MXAvatarImageView(Context context) {
        this(context, null);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * The avatar is added first and the badge second, so the badge draws on top of the avatar. The
     * badge starts hidden with the online drawable already set, so showPresence(true) is enough to
     * show it.
     */
    private void initViews(Context context, AttributeSet attrs) {
        avatarView = new AvatarView(context, attrs);
        LayoutParams lpAvatar = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        super.addView(avatarView, lpAvatar);

        mIndicatorView = new ImageView(context);
        mIndicatorView.setVisibility(GONE);
        setIndicatorImageResource(R.drawable.presence_indicator_online);
        LayoutParams lpImage = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpImage.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        super.addView(mIndicatorView, lpImage);
    }

    /**
     * A null or empty avatarData is passed on as null, so the loader falls back to
     * resDefaultAvatar. The avatar is made visible in both cases.
     */
    private void loadAvatarPicture(String avatarData, String avatarPath, int resDefaultAvatar, final boolean force) {

        if (TextUtils.isEmpty(avatarData)) {
            MXImageLoader.loadAvatar(avatarView, resDefaultAvatar, null);
        } else {
            MXImageLoader.loadAvatar(avatarView, resDefaultAvatar, avatarData);
        }
        avatarView.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Left padding is doubled, so left and right padding are treated as equal; top padding is
        // doubled the same way. For example, 100x100 with 10 padding gives 80, and the avatar is
        // measured at exactly 80x80.
        int viewWidth = getMeasuredWidth() - getPaddingLeft() * 2;
        int viewHeigth = getMeasuredHeight() - getPaddingTop() * 2;
        int size = Math.min(viewWidth, viewHeigth);

        // If the height measures as zero, the width alone sets the size instead of a zero-sized
        // avatar.
        if (viewHeigth == 0) {
            size = viewWidth;
        }

        avatarView.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        // The badge is laid out here so that it follows every size change.
        setOnlineType();
    }

    protected void setOnlineType() {
        int w = Math.min(super.getMeasuredWidth(), super.getMeasuredHeight());
        if (mIndicatorView != null) {
            int radio = w / 2;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIndicatorView.getLayoutParams();
            // The badge side is half the width minus 0.4·w·sin45°. For w = 100 that is 50 − 28.28,
            // truncated to 21.
            lp.height = lp.width = (int) (w * 0.5f - w * 0.4f * Math.sin(Math.PI / 4));
            // This reads the badge width from the last measure pass, so on the first pass it may
            // still be 0.
            int indicatorRaduis = mIndicatorView.getMeasuredWidth() / 2;
            // place the indicator's center on the circle at the bottom-right 45 degree point
            lp.setMargins(0, 0, radio - (int) (radio * Math.cos(Math.PI / 4)) - indicatorRaduis, radio - (int) (radio * Math.sin(Math.PI / 4)) - indicatorRaduis);
        }
    }

    /**
     * A remeasure at the current measured size is forced only when the type actually changes.
     */
    public void setShapeType(int type) {
        boolean changed = shapeType != type;
        shapeType = type;
        if (changed) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    public void setIndicatorImageResource(int resId) {
        mIndicatorView.setImageResource(resId);
    }

    public void setIndicatorColorFilter(ColorFilter filter) {
        mIndicatorView.setColorFilter(filter);
    }

    public void setAvatarPicture(String avatarData, String avatarPath) {
        setAvatarPicture(avatarData, avatarPath, false);
    }

    public void setAvatarPicture(String avatarData, String avatarPath, boolean force) {
        loadAvatarPicture(avatarData, avatarPath, R.drawable.user_default_avatar, force);
    }

    public void setAvatarPicture2x(String avatarData, String avatarPath) {
        setAvatarPicture2x(avatarData, avatarPath, false);
    }

    public void setAvatarPicture2x(String avatarData, String avatarPath, boolean force) {
        loadAvatarPicture(avatarData, avatarPath, R.drawable.user_default_avatar, force);
    }

    public void setAvatarPictureResource(int resId) {
        setAvatarPictureResource(resId, null);
    }

    public void setAvatarPictureResource(int resId, String token) {
        MXImageLoader.loadAvatar(avatarView, null, resId);
        avatarView.setVisibility(VISIBLE);
    }

    /**
     * Unlike the other overloads, an empty string leaves the current image in place rather than
     * loading the default, but the avatar is still made visible.
     */
    public void setAvatarPicture(String avatar) {
        if (!TextUtils.isEmpty(avatar) && avatarView != null) {
            MXImageLoader.loadAvatar(avatarView, null, avatar);
        }
        avatarView.setVisibility(VISIBLE);
    }

    public void showPresence(boolean show) {
        if (mIndicatorView != null) {
            mIndicatorView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Only the color is forwarded to the avatar view.
     */
    public void setBorder(int width, int color) {
        avatarView.setBorderColor(color);
    }

    public void setCornerRadius(int radius) {
    }

    public void setBorderWidth(int width) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (avatarView != null) {
            avatarView.setEnabled(enabled);
            avatarView.setAlpha(enabled ? 1.0f : 0.5f);
        }
        if (mIndicatorView != null) {
            mIndicatorView.setEnabled(enabled);
        }
    }

    /**
     * Glide decodes the bytes into a 360x360 target, skips the disk cache, and shows the default
     * avatar until decoding finishes.
     */
    public void setImageByte(byte[] bytes, String url) {
        if (avatarView != null) {
            Glide.with(avatarView.getContext()).load(bytes)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).override(360, 360).placeholder(R.drawable.user_default_avatar))
                    .into(avatarView);
        }
    }

}
