/*
 * Icon with a numeric badge, built from an inflated layout whose image and text views are looked
 * up once at construction. setIndication sets both at once. Enabled and selected state are passed
 * on to the icon rather than kept on the layout itself.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class Indicator extends RelativeLayout {

    private ImageView icon;
    private TextView  number;

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public Indicator(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The layout is inflated with no parent, so its root layout params are not applied; the
        // wrap_content params given here are used instead.
        addView(getIndicatorView(), rp);

        // findViewById searches the subtree that was just added, so these lookups must come after
        // addView.
        icon = (ImageView) findViewById(R.id.iv_indicator);
        number = (TextView) findViewById(R.id.tv_number);
    }

    private View getIndicatorView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.layout_indicator, null);
    }

    public void setIndication(int resId, int number) {
        setIndicatorIcon(resId);
        setNumber(number);
    }

    public void setIndicatorIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setNumber(int num) {
        number.setText(String.valueOf(num));
        // A count of zero hides the badge but still sets its text. Any other value is shown, so -1
        // appears as "-1".
        if (num == 0) {
            number.setVisibility(View.GONE);
        } else {
            number.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // While the icon exists, only the icon changes enabled state and the layout stays as it
        // was. The layout's own state is used only when icon is null.
        if (icon != null) {
            icon.setEnabled(enabled);
        } else {
            super.setEnabled(enabled);
        }
    }

    public void setTextColor(int color) {
        if (number != null) {
            number.setTextColor(color);
            // Every call also resets the badge background drawable.
            number.setBackgroundResource(R.drawable.badge_bg);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is stored on the icon only, and isSelected reads it back from there.
        icon.setSelected(selected);
    }

    @Override
    public boolean isSelected() {
        return icon.isSelected();
    }
}
