package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A row of tool buttons. Checkable buttons act as one group: checking one unchecks the others.
 */
public class BelrazoToolbar extends LinearLayout implements CheckableImageButton.OnCheckedChangeListener {

    public BelrazoToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds a button at the end of the row. A resource id of 0 leaves that background or image
     * unset.
     *
     * @param backgroundResId the button's background
     * @param imageResId      the button's image
     * @param checkable       true for a tool that stays checked until another is checked
     * @return the button added
     */
    protected View addButton(int backgroundResId, int imageResId, boolean checkable) {
        ImageButton button;
        if (checkable) {
            CheckableImageButton checkableButton = new CheckableImageButton(getContext());
            checkableButton.setOnCheckedChangeListener(this);
            button = checkableButton;
        } else {
            button = new ImageButton(getContext());
        }
        if (backgroundResId != 0) {
            button.setBackgroundResource(backgroundResId);
        } else {
            button.setBackgroundDrawable(null);
        }
        if (imageResId != 0) {
            button.setImageResource(imageResId);
        }
        addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return button;
    }

    @Override
    public void onCheckedChanged(CheckableImageButton button, boolean isChecked) {
        if (!isChecked) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != button && child instanceof CheckableImageButton) {
                ((CheckableImageButton) child).setChecked(false);
            }
        }
    }
}
