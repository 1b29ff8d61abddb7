package com.belrazo.binder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.AlertBuilder;

/**
 * Dialog Fragment implementation for upgrading the app.
 */
public class UpgradeDialogFragment extends DialogFragment {

    /**
     * Create and return a new instance of DialogFragment. The returned fragment will be configured
     * to show and operate with the supplied parameters.
     * @param args Arguments for the dialog fragment.
     * @return New instance of dialog fragment.
     */
    public static DialogFragment newInstance(Bundle args) {
        UpgradeDialogFragment dialog = new UpgradeDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are required. Without them no dialog is built.
        if (getArguments() == null) {
            return null;
        }

        AlertBuilder alertBuilder = new AlertBuilder(getActivity());

        // A title id of 0, which is also the default when the key is absent, means the dialog has
        // no title.
        int titleId = getArguments().getInt("title", 0);
        if (titleId != 0) {
            alertBuilder.setTitleRes(titleId);
        }

        // "message" must hold a valid string resource id; the default when it is absent is 0.
        alertBuilder.setMessageRes(getArguments().getInt("message"));
        alertBuilder.setPositiveButton(R.string.Upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String url = ApplicationDelegate.getString(R.string.upgrade_url);
                // With an empty upgrade URL the button only dismisses the dialog.
                if (!StringUtils.isEmpty(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
        alertBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alertBuilder.getDialog();
    }
}
