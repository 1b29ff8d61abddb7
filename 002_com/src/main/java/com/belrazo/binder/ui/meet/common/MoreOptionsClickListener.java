/*
 * Handles a tap on the more-options control by showing a list dialog built by the fragment. The
 * chosen entry is passed back to the fragment by its item id, and the dialog is kept on the
 * fragment.
 */
package com.belrazo.binder.ui.meet.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import com.belrazo.common.framework.R;

class MoreOptionsClickListener implements View.OnClickListener {
    final AbsMeetFragment fragment;

    MoreOptionsClickListener(AbsMeetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(),
                R.style.MXAlertDialog);
        // The fragment creates the adapter for the tapped view and also receives the builder
        // before the dialog is created.
        final ArrayAdapter adapter = fragment.createMoreOptions(view, builder);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The option is identified by the adapter's long item id, not by the list
                // position, and is narrowed to int.
                int item_id = (int) adapter.getItemId(which);
                fragment.onMoreOptionSelected(item_id);
            }
        });
        // Stored on the fragment, replacing any earlier reference, so the fragment can reach the
        // shown dialog.
        fragment.mMeetDialog = builder.create();
        fragment.mMeetDialog.show();
    }
}
