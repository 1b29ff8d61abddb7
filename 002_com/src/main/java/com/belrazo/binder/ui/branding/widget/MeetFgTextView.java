/*
 * Brandable text view whose text color and color filter both come from the meet foreground color,
 * read from OrgBranding on each call; it is the foreground counterpart of MeetTextView.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;

public class MeetFgTextView extends BrandableTextView {

    public MeetFgTextView(Context context) {
        super(context);
    }

    public MeetFgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetFgTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getNormalTextColor() {
        return OrgBranding.getInstance().getMeetForegroundColor();
    }

    /**
     * Same meet foreground setting as the text color, in filter form, so the two track each other
     * after a branding change.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getMeetForegroundColorFilter();
    }

}
