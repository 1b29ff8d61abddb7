/*
 * Dialog that edits a topic string: newInstance stores the starting topic in the arguments,
 * onCreateDialog prefills an input with it, and Done hands the typed text to the TopicListener.
 */
package com.belrazo.binder.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.util.UiUtils;

public class EditTopicDialog extends DialogFragment {

    public interface TopicListener {
        void onTopicChanged(String topic);
    }

    /**
     * Held only in this field, not in the arguments, so a dialog recreated by the system has no
     * listener and Done then only hides the keyboard.
     */
    private TopicListener listener;

    public static EditTopicDialog newInstance(String topic) {
        EditTopicDialog dialog = new EditTopicDialog();

        Bundle b = new Bundle();
        b.putString("topic", topic);
        dialog.setArguments(b);
        return dialog;
    }

    public void setListener(TopicListener l) {
        listener = l;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Topic);

        // The layout's root must be an EditText, since the inflated view is cast to it directly; a
        // null or empty topic leaves it blank.
        final EditText topicInput = (EditText) getActivity().getLayoutInflater().inflate(
                R.layout.edit_meet_topic, null);
        Bundle b = getArguments();
        if (b != null) {
            String topic = b.getString("topic");
            if (!TextUtils.isEmpty(topic)) {
                topicInput.setText(topic);
            }
        }

        builder.setView(topicInput);
        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    // Passes the text exactly as typed, empty or not, leaving any checks to the
                    // listener.
                    listener.onTopicChanged(topicInput.getText().toString());
                }
                UiUtils.hideKeyboard(getActivity(), topicInput);
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel reports nothing to the listener; it only hides the keyboard as the dialog
                // closes.
                UiUtils.hideKeyboard(getActivity(), topicInput);
            }
        });

        return builder.create();
    }

}
