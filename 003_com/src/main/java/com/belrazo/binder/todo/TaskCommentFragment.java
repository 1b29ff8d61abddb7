/*
 * Edits the name of the shared sComment on a screen with Close and Done actions. The editor is
 * filled from sComment.getName in onViewCreated and is enabled only when readWritePrivilege is
 * true. That flag comes from the fragment arguments on first creation and from saved state after
 * recreation. Done hands changed text to sComment and finishes the activity; Close finishes
 * without saving.
 */
package com.belrazo.binder.todo;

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
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class TaskCommentFragment extends BaseFragment implements View.OnClickListener, ActionBarProvider {
    private EditText commentEditText = null;
    /**
     * Shared with the caller and cleared in onDestroy, unless the screen is being recreated for a
     * configuration change. While it is null the editor stays empty and Done saves nothing.
     */
    public static SessionController sComment = null;

	private boolean readWritePrivilege;

	/**
	 * A null bundle leaves the current value unchanged, which is false at the start.
	 */
	private void restoreReadWrite(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		readWritePrivilege = savedInstanceState
				.getBoolean("@ReadWritePrivilege@");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read only on first creation; after recreation the saved value is used.
		if (savedInstanceState == null) {
			restoreReadWrite(getArguments());
		} else {
			restoreReadWrite(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("@ReadWritePrivilege@", readWritePrivilege);
	}

	@Override
    public void onDestroy() {
        // The reference is also cleared when no activity is attached.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            sComment = null;
        }
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_comment_edit, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commentEditText = (EditText)view.findViewById(R.id.et_comment);
        if (commentEditText != null && sComment != null) {
			commentEditText.setEnabled(readWritePrivilege);
            String fileName = sComment.getName();
            // An empty name just focuses the editor. Otherwise the text is filled in and the
            // cursor placed at its end before focusing.
            if (TextUtils.isEmpty(fileName)) {
                commentEditText.requestFocus();
            } else {
                commentEditText.setText(fileName);
                commentEditText.setSelection(fileName.length());

                // Focus goes to the root view first and then back to the editor.
                rootView.requestFocus();
                commentEditText.requestFocus();
            }
        }
    }

    @Override
	public ActionBarConfig getActionBarConfig(boolean showUp) {
		return new ActionBarConfig() {
			@Override
			public void configure(ActionBarView abv) {
                abv.setTitle(R.string.Add_description);
				abv.showLeftButtonAsNormal(R.string.Close);
				abv.showRightButtonAsNormal(R.string.Done);
			}
		};
	}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            if (sComment != null && this.commentEditText != null) {
                String text = this.commentEditText.getText().toString();
                // Only text that differs from the current name is passed on, so Done without edits
                // saves nothing.
                if (!TextUtils.equals(text, sComment.getName())) {
                    sComment.indexOfUserById(text);
                }
            }

            // Done finishes the activity whether or not anything was passed on.
            AppUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_left_text) {

            AppUtils.finishActivity(getActivity());
        }
    }
}
