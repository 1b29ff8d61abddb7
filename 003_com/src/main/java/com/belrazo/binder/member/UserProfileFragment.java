/*
 * Shows a UserProfile taken once from UserContactModel.getCurrentGroup in onCreate and bound to
 * the inherited profile fields in onViewCreated. The "invite_type" argument picks the action bar
 * buttons: 4 or 7 show Back on the left, and any other value shows Close on the right. The
 * fragment is registered on the event bus for its lifetime and passes UserEvents to the base
 * handler unchanged. The header is disabled when the profile is the user's own.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class UserProfileFragment extends MemberProfileFragment {
    private UserProfile contact;

    /**
     * Read once in onCreate; without arguments or the key it is 0, which falls into the default
     * Close layout.
     */
    private int inviteType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inviteType = startCall();

        EventBus.getInstance().register(this);

        // Captured once, so later changes to the model's current group do not rebind the fields,
        // although getPeerEmail re-reads the model on every call.
        contact = UserContactModel.getInstance().getCurrentGroup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindUser(contact);
    }

    @Override
    protected boolean isHeaderEnabled() {
        // A null profile keeps the header enabled; only a non-null profile with isSelf true
        // disables it.
        return !startPrivateChat();
    }

    private boolean startPrivateChat() {
        return contact != null && contact.isSelf();
    }

    private int startCall() {
        return getArguments() == null ? 0 : getArguments().getInt("invite_type", 0);
    }

    @Override
    protected String getPeerEmail() {
        UserProfile contact = UserContactModel.getInstance().getCurrentGroup();
        if (contact == null) {
            return null;
        }
        return contact.getUserLoginName();
    }

    @Override
    @Subscribe
    public void onUserContactEvent(final UserEvent event) {
        super.onUserContactEvent(event);
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean createIfNeeded) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Profile);

                // Only codes 4 and 7 show Back and hide the right button; every other value hides
                // the left button and shows Close.
                switch (inviteType) {
                    case 4:
                    case 7:
                        actionBar.showLeftButtonAsNormal(R.string.Back);

                        actionBar.hideRightButton();
                        break;

                    default:
                        actionBar.hideLeftButton();
                        actionBar.showRightButtonAsNormal(R.string.Close);
                        break;
                }
            }

        };
    }

    @Override
    public void onClick(View v) {
        // The left Back button closes the activity; the right Close button is handled by the base
        // class.
        if (v.getId() == R.id.btn_left_text) {
            AppUtils.finishActivity(getActivity());
        } else {
            super.onClick(v);
        }
    }


    private void bindUser(UserProfile contact) {
        // A null profile leaves every field untouched.
        if (contact == null) {
            return;
        }

        super.setAvatarFromUser(contact);
        super.setNameText(ContactItem.nameOfUser(contact));

        // Status by priority: a profile whose edit is not restricted gets Not_Verified, an org
        // member gets Business, and any other profile gets an empty status.
        if (!contact.isEditRestricted()) {
            super.setStatusText(String.format("(%s)", ApplicationDelegate.getString(R.string.Not_Verified)));

        } else if (contact.isOrgMember()) {
            super.setStatusText(String.format("(%s)", ApplicationDelegate.getString(R.string.Business)));

        } else {
            super.setStatusText("");
        }

        // The email field shows the login name and the phone field shows the user's email, and the
        // login name is also used as the title.
        super.setEmailText(contact.getUserLoginName());
        super.setPhoneText(contact.getUserEmail());

        super.expandSearchResults(contact.getUserId());

        super.setTitle(contact.getUserLoginName());

        super.setAvatarOnline(contact.isOnlineUser());
    }

}
