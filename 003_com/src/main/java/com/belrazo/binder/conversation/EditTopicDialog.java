/*
 * Shows a one-field dialog for editing a topic, pre-filled from the topic argument that
 * newInstance stores. On Done it reports the text to the TopicListener set through setListener.
 * Both buttons hide the soft keyboard, and Cancel reports nothing.
 */
package com.belrazo.binder.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AppUtils;

public class EditTopicDialog extends DialogFragment {
    /**
     * Held only in a field, so after the system re-creates the dialog it stays null until
     * setListener is called again, and Done then only hides the keyboard.
     */
    private TopicListener    listener;

    public interface TopicListener {
        void onTopicChanged(String newTopic);
    }

    public static EditTopicDialog newInstance(String topic) {
        EditTopicDialog f = new EditTopicDialog();

        Bundle args = new Bundle();
        args.putString("topic", topic);
        f.setArguments(args);

        return f;
    }

    public void setListener(TopicListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Topic);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The inflated layout's root is the EditText itself, which becomes the dialog's view
        // directly.
        final EditText editText = (EditText) inflater.inflate(R.layout.edit_meet_topic, null);
        Bundle args = getArguments();
        // A missing arguments bundle or an empty topic leaves the field blank instead of failing.
        if (args != null) {
            String topic = args.getString("topic");
            if (!TextUtils.isEmpty(topic)) {
                editText.setText(topic);
            }
        }
        builder.setView(editText);

        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int whichButton) {
                if (listener != null) {
                    // Reports the text as typed, including an empty string, with no trimming or
                    // validation.
                    listener.onTopicChanged(editText.getText().toString());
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
}
