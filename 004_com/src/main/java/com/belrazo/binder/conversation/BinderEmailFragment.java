/*
 * Shows the email address passed in the binder_email argument and lets the user add it to contacts
 * or copy it to the clipboard. onViewCreated fills the text and wires both buttons to onClick,
 * which dispatches by view id.
 */
package com.belrazo.binder.conversation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseFragment;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class BinderEmailFragment extends BaseFragment implements View.OnClickListener, ActionBarProvider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container here, since the caller adds it; the result is kept in the
        // inherited rootView field.
        rootView = inflater.inflate(R.layout.binder_email_address,
                container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvBinderEmail = (TextView) view.findViewById(R.id.tv_binder_email);
        tvBinderEmail.setText(getEmail());
        ((Button) view.findViewById(R.id.btn_add_to_contacts)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_copy_to_clipboard)).setOnClickListener(this);
    }

    /**
     * Returns an empty string when there are no arguments or the key is absent, so callers never
     * get null.
     */
    private String getEmail() {
        if (getArguments() == null)
            return "";
        return getArguments().getString("binder_email", "");
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean changed) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView bar) {
                bar.setTitle(R.string.Email);
                bar.showLeftButtonAsNormal(R.string.Back);
                bar.showLeftButton();
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_add_to_contacts) {
            addToContacts();
        } else if (id == R.id.btn_copy_to_clipboard) {
            // Copies whatever getEmail returns, an empty string included, and always shows the
            // success toast.
            ClipboardUtils.copyText(ApplicationDelegate.getContext(), getEmail());
            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
        } else if (id == R.id.btn_left_text) {
            AppUtils.popFragment(getActivity());
        }
    }

    private void addToContacts() {
        // Opens the system insert-or-edit contact screen; email extras are added only for a
        // non-empty address, otherwise the screen opens without one.
        Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
        intent.setType("vnd.android.cursor.item/contact");
        String email = getEmail();
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
            intent.putExtra("email_type", 2);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed);
        }
    }
}
