/*
 * Brandable text view whose text color and color filter both come from the organization's meet
 * color, fetched from OrgBranding on every call, so a branding change reaches the next value read.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;

public class MeetTextView extends BrandableTextView {

    public MeetTextView(Context context) {
        super(context);
    }

    public MeetTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getNormalTextColor() {
        return OrgBranding.getInstance().getMeetColor();
    }

    /**
     * Filter form of the same meet color used for the text.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getMeetColorFilter();
    }

}
