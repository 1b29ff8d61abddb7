/*
 * Builds a two-button alert dialog from the Bundle passed to newInstance, where "title" and
 * "message" hold string resource ids. The positive button dismisses and opens the upgrade_url
 * resource with an ACTION_VIEW intent; the negative button only dismisses.
 */
package com.belrazo.binder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.AlertDialogBuilder;

public class UpgradeDialogFragment extends DialogFragment{
    public static DialogFragment newInstance(Bundle data) {
    	UpgradeDialogFragment dialogFragment = new UpgradeDialogFragment();
        dialogFragment.setArguments(data);
        return dialogFragment;
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		// Without arguments this returns null instead of a dialog.
    		if (getArguments() == null) {
            return null;
        }

    		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());

        // getInt yields 0 for a missing key, so 0 means no title; the message gets no such check.
        int title = getArguments().getInt("title");
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(getArguments().getInt("message"));

		builder.setPositiveButton(R.string.Upgrade, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String url=AppContext.getString(R.string.upgrade_url);
				// An empty url makes the button only dismiss.
				if(!StringUtils.isEmpty(url)){
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    startActivity(intent);
				}
			}
		});

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

        return builder.create();
	}
}
