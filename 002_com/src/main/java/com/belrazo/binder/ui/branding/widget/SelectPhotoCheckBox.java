/*
 * Photo-selection checkbox that works like SelectCheckBox but shows member_photo_check_off when
 * unchecked; when checked it shows the organization's selected drawable. updateDrawable runs on
 * attach and after each setChecked.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

public class SelectPhotoCheckBox extends AppCompatCheckBox {

    public SelectPhotoCheckBox(Context context) {
        super(context);
    }

    public SelectPhotoCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectPhotoCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateDrawable() {
        // A left compound drawable at index 0 selects compound mode, where that drawable is
        // replaced and top, right and bottom are cleared; without one, the button drawable is
        // swapped.
        if (getCompoundDrawables()[0] != null) {
            if (isChecked()) {
                setCompoundDrawablesWithIntrinsicBounds(OrgBranding.getInstance().getSelectedDrawable(), null, null,
                        null);
            } else {
                // Resource id 0 means no drawable for that side.
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_photo_check_off, 0, 0, 0);
            }
        } else {
            if (isChecked()) {
                setButtonDrawable(OrgBranding.getInstance().getSelectedDrawable());
            } else {
                setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.member_photo_check_off));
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
        // Calling super first means isChecked reports the new value inside updateDrawable.
        super.setChecked(checked);
        updateDrawable();
    }

}
