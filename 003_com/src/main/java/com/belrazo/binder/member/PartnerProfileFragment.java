/*
 * Shows the profile of the selected contact when its data is a MemberItem rather than a
 * ContactProfile, using the same inherited setters as ContactMemberFragment. Binding happens once,
 * in onViewCreated, from UserContactModel's selected contact. Unlike the contact variant, this
 * class neither observes the model nor subscribes to the event bus, so later changes to the
 * selection are not shown until the view is created again.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.board.MemberItem;

public class PartnerProfileFragment extends MemberProfileFragment {
    private String userId;
    private MemberItem selectedMember;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startPrivateChat();
    }

    @Override
    protected String getPeerEmail() {
        ContactItem contact = UserContactModel.getInstance().getSelectedContact();
        if (contact == null) {
            return null;
        }
        return contact.getLabel();
    }

    @Override
    protected String getPeerUserId() {
        ContactItem contact = UserContactModel.getInstance().getSelectedContact();
        if (contact == null) {
            return null;
        }
        return contact.getSecondarySortKey();
    }

    private void startPrivateChat() {
        ContactItem contact = UserContactModel.getInstance().getSelectedContact();
        if (contact != null) {
            bindContact(contact);
        }

    }

    private void bindContact(final ContactItem contact) {
        // Items whose data is not a MemberItem are ignored.
        if (contact == null || !(contact.getData() instanceof MemberItem)) {
            return;
        }

        MemberItem cd = (MemberItem) contact.getData();
        String name = ContactItem.nameOfEntry(cd);
        userId = cd.getDisplayName();
        selectedMember = cd;
        setAvatarFromMember(cd);
        setNameText(name);

        // A member that is not notifiable is marked with the Not_Verified string in parentheses;
        // every other member gets an empty status.
        if (!cd.isNotifiable()) {
            super.setStatusText(String.format("(%s)", ApplicationDelegate.getString(R.string.Not_Verified)));

        } else {
            super.setStatusText("");
        }

        setEmailText(contact.getLabel());
        // The phone field is filled from the member's subtitle.
        setPhoneText(cd.getSubtitle());

        expandSearchResults(cd.getDisplayName());

        setAvatarOnline(cd.isOnline());

        setSectionIcon(contact.getKind());

        setTitle(contact.getLabel());
    }
}
