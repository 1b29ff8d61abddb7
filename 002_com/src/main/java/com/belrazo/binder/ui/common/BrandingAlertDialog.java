package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * An alert dialog whose buttons take the organization's branding color.
 */
public class BrandingAlertDialog {

    /**
     * Builds an {@link AlertDialog} that colors its buttons when it is shown.
     */
    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public AlertDialog create() {
            final AlertDialog dialog = super.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    int color = OrgBranding.getInstance().getBrandingColor();
                    int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
                    for (int which : buttons) {
                        Button button = dialog.getButton(which);
                        if (button != null) {
                            button.setTextColor(color);
                        }
                    }
                }
            });
            return dialog;
        }
    }
}
