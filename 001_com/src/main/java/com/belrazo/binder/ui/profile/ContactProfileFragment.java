/*
 * Adds two argument-driven options to the member profile screen. One shows a remove-from-contacts
 * control that opens a confirmation dialog; the other picks the action bar layout. The dialog is
 * shown under a fixed tag, and onClickPositive acts only for that tag before asking the presenter
 * to remove the contact. When no arguments bundle is set, both options are off.
 */
package com.belrazo.binder.ui.profile;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.widget.ActionBarView;

public class ContactProfileFragment extends MemberProfileFragment {

    public static final String ARG_SHOW_REMOVE_FROM_CONTACTS = "show_remove_from_contacts";

    public static final String ARG_SHOW_ACTIONBAR_RIGHT_BUTTON_AS_NORMAL = "show_right_btn_as_normal";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the flag on each call, so the result follows the current arguments; it is false when
     * the bundle or the key is absent.
     */
    @Override
    protected boolean isRemoveFromContactsVisible() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean(ARG_SHOW_REMOVE_FROM_CONTACTS, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The control is made visible and given a click listener only when the flag is set;
        // otherwise its state is left as the superclass set it.
        if (isRemoveFromContactsVisible()) {
            setDeleteFromContantsVisibility(View.VISIBLE);
            setDeleteFromContactsClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveContactDialog();
                }
            });
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // This tag must match the one passed to showDialog in showRemoveContactDialog; changing
        // only one of them stops the removal from running.
        if ("remove_contact_confirm_dlg".equals(tag)) {
            // If no presenter is set, confirming the dialog removes nothing.
            if (mPresenter != null) {
                mPresenter.removeContact();
            }
        }
    }

    private void showRemoveContactDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.do_you_want_to_delete_the_contact);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "remove_contact_confirm_dlg");
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // With the right-button argument true, the bar shows the Profile title, a Close button on
        // the right and no left button; otherwise it shows a Back button on the left and hides the
        // right one.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                if (isRightButtonAsNormal()) {
                    actionbar.showRightButtonAsNormal(R.string.Close);
                    actionbar.hideLeftButton();
                } else {
                    actionbar.showDefaultBackButton(R.string.Back);
                    actionbar.hideRightButton();
                }
            }
        };
    }

    /**
     * Defaults to false, giving the Back-button layout, when there is no arguments bundle or the
     * key was never put.
     */
    private boolean isRightButtonAsNormal() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean(ARG_SHOW_ACTIONBAR_RIGHT_BUTTON_AS_NORMAL, false);
    }

}
