/*
 * Shows a dialog with URL and title fields whose Insert button passes both, HTML-escaped, to the
 * editor fragment that created it. Insert stays disabled until the URL field has text, and either
 * button dismisses the dialog.
 */
package com.belrazo.binder.webnote;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.R;

public class LinkDialogFragment extends DialogFragment implements View.OnClickListener {
    private WEditorFragment editor;
    private EditText urlField;
    private EditText titleField;

    /**
     * The editor is held only in this field, so an instance created without this method has a null
     * editor, and Insert then only dismisses.
     */
    public static LinkDialogFragment newInstance(WEditorFragment editor) {
        LinkDialogFragment linkDialog = new LinkDialogFragment();
        linkDialog.editor = editor;
        return linkDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.insert_link));
        View rootView = inflater.inflate(R.layout.fragment_we_link_dialog, container);

        urlField = (EditText) rootView.findViewById(R.id.cw_et_link_url);
        titleField = (EditText) rootView.findViewById(R.id.cw_et_link_title);
        Button cancel = (Button) rootView.findViewById(R.id.cw_btn_cancel);
        final Button insert = (Button) rootView.findViewById(R.id.cw_btn_insert);
        // Starts disabled because the URL field starts empty; the watcher below is the only code
        // that enables it.
        insert.setEnabled(false);

        cancel.setOnClickListener(this);
        insert.setOnClickListener(this);

        urlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any character counts, so a URL of only spaces enables Insert.
                if (s.length() > 0) {
                    insert.setEnabled(true);
                } else {
                    insert.setEnabled(false);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Both fields go through htmlEncode, so quotes and angle brackets reach insertLink as
        // entities; Cancel, or Insert with no editor, falls through to dismiss.
        if (v.getId() == R.id.cw_btn_insert && editor != null) {
            editor.insertLink(
                    TextUtils.htmlEncode(urlField.getText().toString()),
                    TextUtils.htmlEncode(titleField.getText().toString()));
        }
        dismiss();
    }
}
