/*
 * Adds an optional extra button to the library's date picker. When the fragment arguments set
 * "showCustomButton", onCreateView puts a branded button into the bar that holds the done button
 * and routes its clicks through onClick. A click on it dismisses the dialog and reports the
 * dialog's tag to the registered listener.
 */
package com.belrazo.binder.ui.flow.todo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.wdullaer.materialdatetimepicker.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

/**
 * Extend the DatePickerDialog to add a Custom button
 */
public class TodoDatePickerDialog extends DatePickerDialog {
    public interface OnCustomButtonListener {
        void onCustomButtonClick(String tag, View view);
    }

    /**
     * Optional. When it is null, the custom button still dismisses the dialog, but no one is
     * notified.
     */
    private OnCustomButtonListener customButtonListener;

    public void setOnCustomButtonListener(OnCustomButtonListener listener) {
        this.customButtonListener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup doneParentView = (ViewGroup) view.findViewById(R.id.done_background);

        // Without the done bar there is nowhere to put the button, so the dialog is shown
        // unchanged.
        if (null != doneParentView && shouldShowCustomButton()) {
            Button customButton = (Button) inflater.inflate(com.belrazo.common.framework.R.layout.datepicker_custom_button, null, false);
            customButton.setOnClickListener(this);
            customButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            customButton.setText(com.belrazo.common.framework.R.string.Remove);
            doneParentView.addView(customButton, 1); // put custom button at the second position of the button bar
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks with any other id, including the library's own buttons, go to the parent handler.
        if (v.getId() == com.belrazo.common.framework.R.id.custom) {
            handleCustomButtonClick(v);
        } else {
            super.onClick(v);
        }
    }

    private void handleCustomButtonClick(View v) {
        // Dismissal is requested before the callback runs.
        super.dismiss();
        if (customButtonListener != null) {
            customButtonListener.onCustomButtonClick(getTag(), v);
        }
    }

    private boolean shouldShowCustomButton() {
        // No arguments or no flag means the plain picker is shown.
        if (super.getArguments() == null)
            return false;

        return getArguments().getBoolean("showCustomButton", false);
    }

}
