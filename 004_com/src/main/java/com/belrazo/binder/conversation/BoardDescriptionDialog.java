/*
 * Dialog that edits a binder description in a text field prefilled from the "description"
 * argument. newInstance stores that argument, setBoardViewModel must be called before Done for the
 * text to reach the view model, and both buttons hide the soft keyboard.
 */
package com.belrazo.binder.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.util.AppUtils;

public class BoardDescriptionDialog extends DialogFragment {
    /**
     * Not kept in the arguments, so after recreation it is null until set again.
     */
    private BoardBase boardViewModel;

    public static BoardDescriptionDialog newInstance(String description) {
        BoardDescriptionDialog dialog = new BoardDescriptionDialog();
        Bundle args = new Bundle();
        args.putString("description", description);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Edit);

        final EditText descriptionEditor = (EditText) getActivity().getLayoutInflater()
                .inflate(R.layout.binder_description_editor, null);
        // Falls back to empty text when the argument is missing.
        descriptionEditor.setText(getArguments().getString("description", ""));
        builder.setView(descriptionEditor);

        // Add action buttons
        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Without a view model set, Done only hides the keyboard and the edited text is
                // not passed on.
                if (boardViewModel != null)
                    boardViewModel.deleteFile(descriptionEditor.getText().toString());
                AppUtils.hideSoftKeyboard(getActivity(), descriptionEditor);
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppUtils.hideSoftKeyboard(getActivity(), descriptionEditor);
            }
        });
        return builder.create();
    }

    public void setBoardViewModel(BoardBase boardViewModel) {
        this.boardViewModel = boardViewModel;
    }
}
