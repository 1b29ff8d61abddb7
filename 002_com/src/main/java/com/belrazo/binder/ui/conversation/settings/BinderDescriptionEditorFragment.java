package com.belrazo.binder.ui.conversation.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.chat.ChatPresenter;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Edits the description of a conversation, from the "description" argument. Shown as a dialog
 * from the chat, it saves through the chat presenter; pushed in a stack from the conversation
 * info, it hands the text to its target BinderInfoEditFragment.
 */
public class BinderDescriptionEditorFragment extends DialogFragment implements SimpleBarConfigurationFactory,
        View.OnClickListener {

    private ChatPresenter chatPresenter;
    private EditText descriptionEditor;

    public static BinderDescriptionEditorFragment newInstance(String description) {
        BinderDescriptionEditorFragment fragment = new BinderDescriptionEditorFragment();
        Bundle args = new Bundle();
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    public void setChatPresenter(ChatPresenter presenter) {
        chatPresenter = presenter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        descriptionEditor = createEditor(getActivity().getLayoutInflater(), null);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Edit)
                .setView(descriptionEditor)
                .setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        descriptionEditor = createEditor(inflater, container);
        return descriptionEditor;
    }

    private EditText createEditor(LayoutInflater inflater, ViewGroup container) {
        EditText editor = (EditText) inflater.inflate(R.layout.binder_description_editor, container, false);
        editor.setText(getArguments() == null ? "" : getArguments().getString("description", ""));
        return editor;
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Edit);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            save();
            UIDevice.popFragment(getActivity());
        } else if (id == R.id.btn_left_text || id == R.id.btn_left_image) {
            UIDevice.popFragment(getActivity());
        }
    }

    private void save() {
        String description = descriptionEditor.getText().toString();
        UIDevice.hideSoftKeyboard(getActivity(), descriptionEditor);
        if (chatPresenter != null) {
            chatPresenter.updateDescription(description);
        } else if (getTargetFragment() instanceof BinderInfoEditFragment) {
            ((BinderInfoEditFragment) getTargetFragment()).updateDescription(description);
        }
    }
}
