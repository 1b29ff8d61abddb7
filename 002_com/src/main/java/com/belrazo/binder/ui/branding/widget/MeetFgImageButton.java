/*
 * Brandable image button whose only override supplies the meet foreground color filter, read from
 * OrgBranding on every call; MeetImageButton supplies the plain meet color filter instead.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageButton;

public class MeetFgImageButton extends BrandableImageButton {

    public MeetFgImageButton(Context context) {
        super(context);
    }

    public MeetFgImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetFgImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * There is no text color override, since an image button shows no text.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getMeetForegroundColorFilter();
    }

}
