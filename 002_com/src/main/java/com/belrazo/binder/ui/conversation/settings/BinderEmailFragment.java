package com.belrazo.binder.ui.conversation.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * The email address of a conversation (the "binder_email" argument): mail sent to it is posted
 * in the conversation. It can be copied or added to the device's contacts.
 */
public class BinderEmailFragment extends MXFragment implements SimpleBarConfigurationFactory, View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.binder_email_address, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_binder_email)).setText(getEmail());
        view.findViewById(R.id.btn_add_to_contacts).setOnClickListener(this);
        view.findViewById(R.id.btn_copy_to_clipboard).setOnClickListener(this);
    }

    private String getEmail() {
        return getArguments() == null ? "" : getArguments().getString("binder_email", "");
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Email);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_add_to_contacts) {
            addToContacts();
        } else if (id == R.id.btn_copy_to_clipboard) {
            ClipboardUtil.copyToClipboard(ApplicationDelegate.getContext(), getEmail());
            UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
        } else if (id == R.id.btn_left_text || id == R.id.btn_left_image) {
            UIDevice.popFragment(getActivity());
        }
    }

    private void addToContacts() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/contact");
        String email = getEmail();
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
            intent.putExtra("email_type", 2);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed);
        }
    }
}
