/*
 * Composite call button variant that finds an icon, label and background child in onFinishInflate
 * and forwards text, text color and icon resources to them. Its setEnabled propagates the state to
 * the children instead of tinting them.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class MeetBgCallButton extends FrameLayout {
    private ImageView iconView;
    private TextView textView;
    private View backgroundView;

    public MeetBgCallButton(Context context) {
        super(context);
    }

    public MeetBgCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetBgCallButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        int disabledColor = getContext().getResources().getColor(R.color.tel_meet_disabled_color);

        iconView = (ImageView)super.findViewById(R.id.image1);
        textView = (TextView)super.findViewById(R.id.text1);
        backgroundView = super.findViewById(R.id.background);
    }

    public void setText(@StringRes int resid) {
        textView.setText(resid);
    }

    public void setTextColor(@ColorInt int textColor) {
        textView.setTextColor(textColor);
    }

    public void setIcon(@DrawableRes int resid) {
        iconView.setImageResource(resid);
    }

    /**
     * No color filter is applied here; background, icon and label just receive the enabled state,
     * so any visual change comes from how those views render it.
     */
    @Override
    public void setEnabled(boolean enabled) {

        backgroundView.setEnabled(enabled);
        iconView.setEnabled(enabled);

        textView.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
