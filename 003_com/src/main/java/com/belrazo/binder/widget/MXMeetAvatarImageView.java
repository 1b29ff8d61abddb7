/*
 * Avatar variant that changes only the indicator: layoutIndicator keeps the parent's margin
 * formula but makes the indicator far larger.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MXMeetAvatarImageView extends MXAvatarImageView {

    public MXMeetAvatarImageView(Context context) {
        super(context);
    }

    public MXMeetAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void layoutIndicator() {
        int iInnerWidth = super.getMeasuredWidth();
        int iBaseSize = Math.min(iInnerWidth, super.getMeasuredHeight());

        if (indicatorView != null) {
            int iRadius = iBaseSize / 2;

            LayoutParams layoutParams = (LayoutParams) indicatorView.getLayoutParams();
            // About 0.86 of the base size instead of about 0.22: iBaseSize 100 gives (int)(100 -
            // 14.14) = 85.
            int iSize = (int) (iBaseSize - 0.2f * iBaseSize
                    * Math.sin(Math.PI / 4));
            layoutParams.width = iSize;
            layoutParams.height = iSize;
            int iExdend = indicatorView.getMeasuredWidth() / 2;
            // Margins centre the indicator on the circle's 45-degree lower-right point, as in the
            // superclass, using the width measured before this new size is applied.
            layoutParams.setMargins(0,
                    0,
                    iRadius - (int) (iRadius * Math.cos(Math.PI / 4)) - iExdend,
                    iRadius - (int) (iRadius * Math.sin(Math.PI / 4)) - iExdend);
        }
    }

}
