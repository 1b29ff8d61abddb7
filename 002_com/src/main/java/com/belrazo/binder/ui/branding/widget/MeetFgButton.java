/*
 * Brandable button that uses the meet foreground color rather than the meet color, reading both
 * its text color and its color filter from OrgBranding on every call.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableButton;

public class MeetFgButton extends BrandableButton {

    public MeetFgButton(Context context) {
        super(context);
    }

    public MeetFgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetFgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getNormalTextColor() {
        return OrgBranding.getInstance().getMeetForegroundColor();
    }

    /**
     * The filter and the text color come from the same meet foreground setting, so the two stay in
     * step when the branding changes.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getMeetForegroundColorFilter();
    }

}
