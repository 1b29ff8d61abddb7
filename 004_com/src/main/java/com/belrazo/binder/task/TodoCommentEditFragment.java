/*
 * Edits the name text of the SessionController placed in the static currentComment, on a screen
 * with Close and Done buttons in the action bar. onViewCreated copies getName into the EditText.
 * Done writes the edited text back through indexOfUserById and then finishes the activity, while
 * Close finishes without writing. The value lives in a static field, not in fragment arguments, so
 * the caller must assign it before the screen opens.
 */
package com.belrazo.binder.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class TodoCommentEditFragment extends BaseFragment implements View.OnClickListener,
ActionBarProvider {

    /**
     * Static, and must be set before this fragment is shown. onDestroy clears it unless the screen
     * is being recreated for a configuration change, so every new screen needs it set again.
     */
    public static SessionController currentComment = null;

    private EditText commentField = null;

    @Override
    public void onDestroy() {
        // With no activity attached there is no configuration change to survive, so the shared
        // value is cleared here too.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            currentComment = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_comment_edit, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commentField = (EditText) view.findViewById(R.id.et_comment);

        // Load the content
        if (commentField != null && currentComment != null) {
            String str = currentComment.getName();

            // An empty name only gets focus. Otherwise the text is filled in and the selection
            // collapses to its end, so typing appends; for example, a five-character name puts the
            // cursor at offset 5.
            if (TextUtils.isEmpty(str)) {
                commentField.requestFocus();
            } else {
                commentField.setText(str);
                commentField.setSelection(str.length());
                rootView.requestFocus();
                commentField.requestFocus();
            }
        }

    }


    // ActionBar Config
    @Override
    public ActionBarConfig getActionBarConfig(boolean forDialog) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionbar) {
                int titleRes = R.string.Add_description;
                actionbar.setTitle(titleRes);

                // Set the left text button
                int leftTextRes = R.string.Close;
                actionbar.showLeftButtonAsNormal(leftTextRes);

                // Set the right text button
                int rightTextRes = R.string.Done;
                actionbar.showRightButtonAsNormal(rightTextRes);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btn_right_text:
                // Sync the view content
                if (currentComment != null && commentField != null) {
                    // The text is written back only when it differs from getName, so Done on
                    // unchanged text makes no call. TextUtils.equals also treats two nulls as
                    // equal.
                    String str = commentField.getText().toString();
                    if (!TextUtils.equals(str, currentComment.getName())) {
                        currentComment.indexOfUserById(str);
                    }
                }

                AppUtils.finishActivity(getActivity());
                break;
            case R.id.btn_left_text:
                // Close finishes the activity without touching currentComment.
                AppUtils.finishActivity(getActivity());
                break;

        }
    }
}
