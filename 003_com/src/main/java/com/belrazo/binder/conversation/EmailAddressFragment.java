/*
 * Shows a binder's email address, taken from the binder_email argument, with buttons to add it to
 * the device contacts or copy it to the clipboard. The fragment handles the clicks itself. Through
 * ActionBarProvider it supplies an action bar titled Email, with a Back button when the bar has
 * none. Adding to contacts opens the system insert-or-edit contact screen and shows a failure
 * toast when no app handles it.
 */
package com.belrazo.binder.conversation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class EmailAddressFragment extends BaseFragment implements View.OnClickListener, ActionBarProvider {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in rootView, a field inherited from BaseFragment.
        rootView = inflater.inflate(R.layout.binder_email_address, container, false);
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // email address
        TextView emailAddress = (TextView) view.findViewById(R.id.tv_binder_email);
        emailAddress.setText(getEmailAddress());

        // add to contacts and copy buttons
        Button add2contacts = (Button) view.findViewById(R.id.btn_add_to_contacts);
        add2contacts.setOnClickListener(this);
        Button copy2clipboard = (Button) view.findViewById(R.id.btn_copy_to_clipboard);
        copy2clipboard.setOnClickListener(this);
    }

    /**
     * Returns the empty string when there are no arguments or no binder_email entry, so callers
     * never get null.
     */
    private String getEmailAddress() {
        if (getArguments() == null) {
            return "";
        }
        Bundle bundle = getArguments();
        return bundle.getString("binder_email", "");
    }

    @Override
    public ActionBarConfig getActionBarConfig(final boolean actionBarHasBackBtn) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Email);

                if (!actionBarHasBackBtn) {
                    actionBar.showLeftButtonAsNormal(R.string.Back);
                }

                actionBar.requestLayout();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_add_to_contacts) {
            addToContacts();
        } else if (viewId == R.id.btn_copy_to_clipboard) {
            // Copies the address even when it is empty, then confirms with a toast.
            Context context = ApplicationDelegate.getContext();
            ClipboardUtils.copyText(context, getEmailAddress());
            AppUtils.showLongToast(context, R.string.Copy_successfully);
        } else if (viewId == R.id.btn_left_text) {
            // Pops the current fragment through AppUtils for the hosting activity.
            AppUtils.popFragment(getActivity());
        }
    }

    /**
     * ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact or
     * create one. The email is attached, typed as work, only when it is not empty.
     */
    private void addToContacts() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        String emailAddress = getEmailAddress();
        if (!TextUtils.isEmpty(emailAddress)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailAddress);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Context context = ApplicationDelegate.getContext();
            AppUtils.showLongToast(context, R.string.Failed);
        }
    }
}
