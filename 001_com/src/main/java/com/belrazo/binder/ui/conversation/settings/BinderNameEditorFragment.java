/*
 * Edits a binder's name in a single text field, seeded from the ARG_NAME argument. On Done, it
 * hands a non-empty name to its target BinderInfoEditFragment through updateBinderName, hides the
 * keyboard and pops itself. Back pops without saving. The target fragment must be a
 * BinderInfoEditFragment before submitting, because submitName casts to it.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

public class BinderNameEditorFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory {
    public static final String TAG = "BinderNameEditorFragment";

    /**
     * Argument key under which BinderInfoEditFragment passes the current name.
     */
    public static final String ARG_NAME = "binder_name";

    private EditText nameInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_binder_name_edit, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameInput = (EditText) view.findViewById(R.id.et_name);
        nameInput.setText(getInitialName());
    }

    private String getInitialName() {
        // A missing or null name shows as an empty field. getArguments must be non-null here.
        String content = super.getArguments().getString(ARG_NAME, "");
        if (content == null) {
            content = "";
        }

        return content;
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.showDefaultBackButton(R.string.Back);
                // Done is shown as the right button, whose id btn_right_text onClick treats as
                // submit.
                actionbar.showRightButtonAsNormal(R.string.Done);
                actionbar.setTitle(BinderNameEditorFragment.this.getString(R.string.Topic));
            }
        };
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.btn_right_text) {
            submitName();
        } else if (R.id.btn_left_text == viewId) {
            onClose();
        }
    }

    private void submitName() {
        String newName = nameInput.getText().toString();

        // Empty input is ignored and the screen stays open, so an empty name is never sent from
        // here.
        if (TextUtils.isEmpty(newName)) {
            return;
        }

        ((BinderInfoEditFragment) getTargetFragment()).updateBinderName(newName);
        UIDevice.hideSoftKeyboard(getActivity(), nameInput);

        onClose();
    }

    protected void onClose() {
        UIDevice.popFragment(getActivity());
    }
}
