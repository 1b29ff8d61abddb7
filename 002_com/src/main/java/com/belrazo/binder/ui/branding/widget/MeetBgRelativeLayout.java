/*
 * Relative layout whose background is tinted with the meet color while enabled and with the
 * branding disabled color while disabled. drawableStateChanged runs on each change of the view's
 * drawable state, such as enabling or pressing, so the tint is reapplied every time and follows
 * the current enabled flag.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;

public class MeetBgRelativeLayout extends RelativeLayout {

    public MeetBgRelativeLayout(Context context) {
        super(context);
    }

    public MeetBgRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetBgRelativeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isEnabled()) {
            AndroidUtils.tint(getBackground(), OrgBranding.getInstance().getMeetColor());
        } else{
            AndroidUtils.tint(getBackground(), OrgBranding.getInstance().getDisabledColor());
        }
    }
}
