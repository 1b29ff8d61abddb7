/*
 * Shows an alert dialog with a text field of at least six lines, pre-filled from the description
 * argument. Done passes the field's text to the BoardBase set through setListener, and both Done
 * and Cancel hide the soft keyboard. Create it with newInstance, which stores the description in
 * the arguments that onCreateDialog reads.
 */
package com.belrazo.binder.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.util.AppUtils;

public class EditDescriptionDialog extends DialogFragment {

    /**
     * Kept only in a field, so a dialog the system rebuilds from saved state has no listener until
     * setListener runs again.
     */
    private BoardBase listener;

    public static EditDescriptionDialog newInstance(String description) {
        EditDescriptionDialog f = new EditDescriptionDialog();
        Bundle args = new Bundle();
        args.putString("description", description);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Edit);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_with_edit, null);
        final EditText editText = (EditText) layout.findViewById(R.id.editText);
        editText.setMinLines(6);

        // Needs the arguments set by newInstance; a missing or null description becomes the empty
        // string.
        String description = super.getArguments().getString("description", "");
        editText.setText(description);
        // Places the cursor after the last character, e.g. at index 3 for "abc".
        if (!TextUtils.isEmpty(description)) {
            editText.setSelection(description.length());
        }

        builder.setView(layout);

        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int whichButton) {
                if (listener != null) {
                    listener.deleteFile(editText.getText().toString());
                }
                AppUtils.hideSoftKeyboard(getActivity(), editText);
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int whichButton) {
                AppUtils.hideSoftKeyboard(getActivity(), editText);
            }
        });

        return builder.create();
    }

    public void setListener(BoardBase listener) {
        this.listener = listener;
    }
}
