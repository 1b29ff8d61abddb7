/*
 * A variant of the avatar view that places the presence badge by the badge drawable's own size and
 * leaves the badge's width and height to its layout params. Presence is still shown or hidden by
 * toggling visibility.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MXRosterAvatarView extends MXAvatarImageView {


    public MXRosterAvatarView(Context context) {
        super(context);
    }

    public MXRosterAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setOnlineType() {
        int w = Math.min(super.getMeasuredWidth(), super.getMeasuredHeight());
        if (mIndicatorView != null) {
            int radio = w / 2;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIndicatorView.getLayoutParams();
            Drawable drawable = mIndicatorView.getDrawable();
            int raduis;
            if (drawable != null) {
                // The drawable's intrinsic width is known before any measure pass, unlike the
                // measured width, which is 0 until the badge has been measured.
                raduis = drawable.getIntrinsicWidth()/2;
            } else {
                raduis = mIndicatorView.getMeasuredWidth() / 2;
            }

            // place the indicator's center on the circle at the bottom-right 45 degree point
            lp.setMargins(0, 0, radio - (int) (radio * Math.cos(Math.PI / 4)) - raduis, radio - (int) (radio * Math.sin(Math.PI / 4)) - raduis);
            // The params are set again so that the new margins request a layout.
            mIndicatorView.setLayoutParams(lp);
        }
    }

    @Override
    public void showPresence(boolean show) {
        if (mIndicatorView != null) {
            mIndicatorView.setVisibility(show ? VISIBLE : GONE);
        }
    }

}
