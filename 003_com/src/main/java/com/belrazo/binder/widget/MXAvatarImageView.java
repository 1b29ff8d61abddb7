/*
 * Shows a user avatar as three stacked children added in order: a rounded image, a text view of
 * initials inflated from a layout, and a presence indicator pinned bottom-right and hidden by
 * default. onMeasure fits the image to the square of the shorter side and rounds it by shapeType.
 * It then calls layoutIndicator to size the indicator and place it on the circle's lower-right
 * edge. The setAvatar family goes through applyAvatar, which picks one of a loaded image, the
 * initials or a default drawable and hides the other view.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.image.FileType;
import com.belrazo.binder.util.ImageLoader;

public class MXAvatarImageView extends FrameLayout {
    private int shapeType = 0; // 0: circle, 1: rounded rectangle

    private RoundedImageView avatarView;
    private TextView initialView;
    protected ImageView indicatorView;

    public MXAvatarImageView(Context context) {
        super(context);

        initViews(context);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    /**
     * Children are added through super.addView in z-order, so the initials draw over the image and
     * the indicator over both. The white border of width 2 is the default that setBorder and
     * setBorderWidth replace.
     */
    private void initViews(Context context) {
        avatarView = new RoundedImageView(context);
        LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        super.addView(avatarView, params);
        avatarView.setBorderColor(0xFFFFFFFF);
        avatarView.setBorderWidth(2);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent so it can be given FrameLayout params here.
        initialView = (TextView) inflater.inflate(R.layout.avatar_initial, null);
        LayoutParams lp = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        super.addView(initialView, lp);

        indicatorView = new ImageView(context);
        indicatorView.setVisibility(GONE);
        setIndicatorImageResource(R.drawable.presence_indicator_online);
        LayoutParams params1 = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
        super.addView(indicatorView, params1);
    }

    /**
     * Runs the normal pass first, then re-measures the image to iBaseSize, the shorter side, in
     * circle mode. Example: 100 by 80 gives iBaseSize 80, an exact 80 by 80 image and corner
     * radius 40. Mode 1 keeps the image's normal size with radius 6; other values leave the radius
     * unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int iInnerWidth = getMeasuredWidth();
        int iInnerHeight = getMeasuredHeight();
        int iBaseSize = Math.min(iInnerWidth, iInnerHeight);

        if (avatarView != null) {
            switch (shapeType) {
            case 0:
                avatarView.measure(
                        MeasureSpec.makeMeasureSpec(iBaseSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(iBaseSize, MeasureSpec.EXACTLY));
                avatarView.setCornerRadius(iBaseSize / 2);
                break;
            case 1:
                avatarView.setCornerRadius(6);
                break;
            }
        }

        layoutIndicator();

        if (initialView != null) {
            // The initials square is written into the layout params after the children were
            // measured, so it takes effect on the next measure pass.
            LayoutParams layoutParams = (LayoutParams) initialView.getLayoutParams();
            layoutParams.width = iBaseSize;
            layoutParams.height = iBaseSize;
        }
    }

    /**
     * Centres the indicator on the circle at its 45-degree lower-right point. With bottom-right
     * gravity, each margin is the gap from the corner to that point, r - r·cos45, minus half the
     * indicator's measured width. Example: iBaseSize 100 gives iSize (int)(50 - 28.28) = 21, and
     * with a measured width of 21 the margins are 15 - 10 = 5.
     */
    protected void layoutIndicator() {
        int iInnerWidth = super.getMeasuredWidth();
        int iBaseSize = Math.min(iInnerWidth, super.getMeasuredHeight());

        if (indicatorView != null) {
            int iRadius = iBaseSize / 2;

            LayoutParams layoutParams = (LayoutParams) indicatorView.getLayoutParams();
            int iSize = (int) (0.5f * iBaseSize - 0.4f * iBaseSize
                    * Math.sin(Math.PI / 4));
            layoutParams.width = iSize;
            layoutParams.height = iSize;
            int iExdend = indicatorView.getMeasuredWidth() / 2;
            layoutParams.setMargins(0,
                    0,
                    iRadius - (int) (iRadius * Math.cos(Math.PI / 4)) - iExdend,
                    iRadius - (int) (iRadius * Math.sin(Math.PI / 4)) - iExdend);
        }
    }

    /**
     * Re-measures at the current measured size only when the type changes, so onMeasure reapplies
     * the radius. Before the first layout that size is 0 by 0.
     */
    public void setShapeType(int sType) {
        boolean bChanged = false;
        if (shapeType != sType) {
            bChanged = true;
        }

        shapeType = sType;

        if (bChanged) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    public RoundedImageView getAvatarView() {
        return avatarView;
    }

    public void setIndicatorImageResource(int resId) {
        indicatorView.setImageResource(resId);
    }

    /**
     * Falls back to the user_default_avatar drawable.
     */
    public void setAvatar(String avatarId, String text) {
        setAvatarWithDefault(avatarId, text, false);

    }

    public void setAvatarWithDefault(String avatarId, String text, boolean asDefault) {
        applyAvatar(avatarId, text, R.drawable.user_default_avatar, asDefault);
    }

    /**
     * Same as setAvatar but falls back to user_default_avatar2.
     */
    public void setAlternateAvatar(String avatarId, String text) {
        setAlternateAvatarWithDefault(avatarId, text, false);
    }

    public void setAlternateAvatarWithDefault(String avatarId, String text, boolean asDefault) {
        applyAvatar(avatarId, text, R.drawable.user_default_avatar2, asDefault);
    }

    public void setAvatarPictureResource(int resid) {

        setAvatarImage(resid, null);

    }

    /**
     * Sets the image and initials independently: resId 0 hides the image and empty text hides the
     * initials, so both can show at once.
     */
    public void setAvatarImage(int resId, String text) {
        if (avatarView != null) {
            avatarView.setImageResource(resId);
            avatarView.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
        }
        if (TextUtils.isEmpty(text)) {
            if (initialView != null) {
                initialView.setVisibility(View.GONE);
            }
        } else {
            if (initialView != null) {
                initialView.setVisibility(View.VISIBLE);
                initialView.setText(text);
            }
        }

    }

    /**
     * A non-empty avatarId wins and loads the picture through ImageLoader. Otherwise non-empty
     * text shows the initials with the image cleared, and with both empty the defResId drawable
     * shows. Example: (null, "AB") shows "AB" only.
     */
    private void applyAvatar(String avatarId, String text, int defResId, boolean asDefault) {
        if (TextUtils.isEmpty(avatarId)) {
            if (TextUtils.isEmpty(text)) {
                if (avatarView != null) {
                    avatarView.setImageResource(defResId);
                    avatarView.setVisibility(View.VISIBLE);
                }
                if (initialView != null) {
                    initialView.setVisibility(View.GONE);
                }
            } else {
                if (avatarView != null) {
                    avatarView.setImageResource(0);
                    avatarView.setVisibility(View.GONE);
                }
                if (initialView != null) {
                    initialView.setVisibility(View.VISIBLE);
                    initialView.setText(text);
                }
            }
        } else {
            if (avatarView != null) {
                avatarView.setVisibility(View.VISIBLE);
                ImageLoader.loadUserAvatar(avatarView,
                        FileType.FILE.getPath(avatarId));
            }
            if (initialView != null) {
                initialView.setVisibility(View.GONE);
            }
        }
    }

    public void setIndicatorVisible(boolean bVisible) {
        if (indicatorView != null) {
            indicatorView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Widths of 0 or less leave both width and colour unchanged.
     */
    public void setBorder(int width, int color) {
        if (width > 0) {
            avatarView.setBorderWidth(width);
            avatarView.setBorderColor(color);
        }
    }

    public void setBorderWidth(int width) {
        if (avatarView != null) {
            avatarView.setBorderWidth(width);
        }
    }

    public void setCornerRadius(int radius) {
        if (avatarView != null) {
            avatarView.setCornerRadius(radius);
        }
    }
}
