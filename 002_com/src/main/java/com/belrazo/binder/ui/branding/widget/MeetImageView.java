/*
 * Brandable image view that takes its color filter from the meet color. Unlike the other meet
 * widgets here, it also sets that filter on the image itself at the end of every constructor.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageView;

public class MeetImageView extends BrandableImageView {

    public MeetImageView(Context context) {
        super(context);
        applyColorFilter();
    }

    public MeetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorFilter();
    }

    public MeetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColorFilter();
    }

    /**
     * Applies the meet color filter to the image right away.
     */
    private void applyColorFilter(){
        // ImageView.setColorFilter tints the image content, not the background.
        setColorFilter(getNormalColorFilter());
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getMeetColorFilter();
    }

}
