/*
 * Dialog that collects a link URL and an optional title and hands them to the editor fragment's
 * insertLink. The Insert button is enabled only while the URL field holds non-blank text. Both
 * buttons lead to onClick, which normalizes the URL, inserts only for the Insert button, and
 * always dismisses.
 */
package com.belrazo.binder.ui.webnote;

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

import com.belrazo.common.framework.R;

public class WELinkDialogFragment extends DialogFragment implements View.OnClickListener {

    private EditText urlEditText;
    private EditText titleEditText;
    private WEditorFragment editorFragment;

    public static WELinkDialogFragment newInstance(WEditorFragment editorFragment) {
        WELinkDialogFragment dialogFragment = new WELinkDialogFragment();
        // Set only here and not stored in the fragment arguments, so a copy recreated by the
        // framework has it null and the check in onClick skips the insert.
        dialogFragment.editorFragment = editorFragment;
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.insert_link));
        View layout = inflater.inflate(R.layout.fragment_we_link_dialog, container);
        urlEditText = ((EditText)layout.findViewById(R.id.cw_et_link_url));
        urlEditText.setHint(getString(R.string.URL) + "(" + getString(R.string.Required) + ")");
        titleEditText = ((EditText)layout.findViewById(R.id.cw_et_link_title));
        Button cancel = ((Button)layout.findViewById(R.id.cw_btn_cancel));
        final Button insert = ((Button)layout.findViewById(R.id.cw_btn_insert));
        // Starts disabled because the URL field starts empty.
        insert.setEnabled(false);

        cancel.setOnClickListener(this);
        insert.setOnClickListener(this);

        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes a URL of only spaces count as empty. For example, "  " keeps
                // Insert disabled, while " a" enables it.
                if (TextUtils.isEmpty(s) || s.toString().trim().length() <= 0) {
                    insert.setEnabled(false);
                } else {
                    insert.setEnabled(true);
                }
            }
        });

        return layout;
    }

    @Override
    public void onClick(View v) {
        String linkUrl = urlEditText.getText().toString();
        if (!linkUrl.trim().toLowerCase().startsWith("http")) {
            linkUrl = "http://" + linkUrl.trim();
        }

        String title = titleEditText.getText().toString();
        // Cancel runs the same preparation but only dismisses.
        if (v.getId() == R.id.cw_btn_insert && editorFragment != null) {
            // Only the title is HTML-encoded; the URL is passed as built above.
            editorFragment.insertLink(linkUrl, TextUtils.htmlEncode(title));
        }
        dismiss();
    }
}
