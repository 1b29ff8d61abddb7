/*
 * Badge text view that, on every attach to a window, sets white text and recolors its background.
 * It uses the organization branding color when the enable_chat_bubble_branding flag is on, or the
 * default primary color otherwise.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.common.framework.R;

public class ChatBadgeTextView extends AppCompatTextView {

    public ChatBadgeTextView(Context context) {
        super(context);
    }

    public ChatBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setTextColor(Color.WHITE);
        // The background must already be a GradientDrawable: any other type throws
        // ClassCastException here, and a missing background fails at setColor below.
        GradientDrawable dw = (GradientDrawable) this.getBackground();
        int color;
        if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_bubble_branding)) {
            color = OrgBranding.getInstance().getBrandingColor();
        } else {
            color = ApplicationDelegate.getColor(R.color.def_primary_color);
        }

        dw.setColor(color);
    }

}
