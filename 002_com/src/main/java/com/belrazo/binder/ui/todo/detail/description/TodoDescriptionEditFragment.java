/*
 * Shows a to-do's note either as an editable field or as read-only text, and saves a changed note
 * through the presenter when the right text button is clicked. onCreate builds and initializes the
 * presenter with the fragment's to-do, and onViewCreated chooses the ViewSwitcher child from write
 * permission and completion state before attaching itself as the presenter's view. The left
 * button, a read-only note and an unchanged note all close without saving, while after a save the
 * presenter calls closeView once it succeeds.
 */
package com.belrazo.binder.ui.todo.detail.description;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.todo.detail.TodoDetailSubFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

/**
 * The Fragment for adding description(Notes)
 */
public class TodoDescriptionEditFragment extends TodoDetailSubFragment<TodoDescriptionEditPresenter>
        implements TodoDescriptionEditView, SimpleBarConfigurationFactory, View.OnClickListener {

    private EditText noteEdit;
    private TextView noteView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is created here, before any view exists, so it is ready when onViewCreated
        // calls onViewCreate.
        mPresenter = new TodoDescriptionEditPresenterImpl();
        // Initialize the presenter with the to-do.
        mPresenter.initialize(mBinderTodo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewCreated casts this root to a ViewSwitcher, whose child 1 holds the editor and
        // child 0 the read-only text.
        mRootView = inflater.inflate(R.layout.fragment_task_comment_edit, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        noteEdit = (EditText) view.findViewById(R.id.et_comment);
        noteView = (TextView) view.findViewById(R.id.tv_comment);

        // Editing needs write permission and an incomplete to-do; onClick checks the same
        // condition before reading the editor.
        if (mCanWrite && !mBinderTodo.isCompleted()) {
            if (noteEdit != null) {
                String note = mBinderTodo.getNote();
                if (TextUtils.isEmpty(note)) {
                    noteEdit.requestFocus();
                } else {
                    noteEdit.setText(note);
                    // Puts the cursor at the end of the existing note.
                    noteEdit.setSelection(note.length());
                    mRootView.requestFocus();
                    noteEdit.requestFocus();
                }
            }
            ((ViewSwitcher)view).setDisplayedChild(1);
        } else {
            noteView.setText(mBinderTodo.getNote());
            ((ViewSwitcher)view).setDisplayedChild(0);
        }

        // The presenter gets the view only after its content is set.
        mPresenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLandscape) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Add_description);
                actionBar.showLeftButtonAsNormal(R.string.Close);
                actionBar.showRightButtonAsBold(R.string.Done);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // In read-only mode noteEdit is never read, since it was never filled.
            if (!mCanWrite || mBinderTodo.isCompleted()) {
                closeView();
            } else {
                // The text is trimmed before comparing, so stored "milk" and typed " milk " count
                // as unchanged; TextUtils.equals treats null and "" as different, so a null note
                // with an empty field still calls updateNote("").
                final String note = noteEdit.getText().toString().trim();
                if (!TextUtils.equals(note, mBinderTodo.getNote())) {
                    // The view stays open here; the presenter closes it after a successful save.
                    mPresenter.updateNote(note);
                } else {
                    closeView();
                }
            }
        } else if (id == R.id.btn_left_text) {
            closeView();
        }
    }

    @Override
    public void closeView() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }
}
