/*
 * Checkbox that shows the organization's selected drawable when checked and the member_check_off
 * image when unchecked. updateDrawable runs on attach and after every setChecked. It swaps the
 * left compound drawable if one is present, and the button drawable otherwise.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

public class SelectCheckBox extends AppCompatCheckBox {

    public SelectCheckBox(Context context) {
        super(context);
    }

    public SelectCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateDrawable() {
        // Index 0 is the left drawable; both compound branches pass null or 0 for top, right and
        // bottom, which clears any drawables set there.
        if (getCompoundDrawables()[0] != null) {
            if (isChecked()) {
                setCompoundDrawablesWithIntrinsicBounds(OrgBranding.getInstance().getSelectedDrawable(), null, null,
                        null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_check_off, 0, 0, 0);
            }
        } else {
            if (isChecked()) {
                setButtonDrawable(OrgBranding.getInstance().getSelectedDrawable());
            } else {
                setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.member_check_off));
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateDrawable();
    }

    @Override
    public void setChecked(boolean checked) {
        // super runs first, so isChecked already reports the new state when updateDrawable reads
        // it.
        super.setChecked(checked);
        updateDrawable();
    }

}
