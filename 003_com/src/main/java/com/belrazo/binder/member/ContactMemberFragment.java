/*
 * Shows the profile of the contact currently selected in the UserContactModel singleton, filling
 * the inherited MemberProfileFragment fields (avatar, name, status, email, phone, title and online
 * flag) from the ContactProfile held inside a ContactItem. The fragment observes the model from
 * onCreate to onDestroy and rebinds whenever the model notifies with a ContactItem. It also
 * listens on the Otto event bus for UserEvent codes 5 and 10 and updates the avatar or online
 * state, but only for the contact on screen. The last bound profile is kept in fields so that the
 * group-click handler and the event filter can refer to it.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.util.AppUtils;

import java.util.Observable;
import java.util.Observer;

public class ContactMemberFragment extends MemberProfileFragment implements Observer {

    /**
     * Holds the display name of the bound profile, set in bindContact; incoming events are matched
     * against it with TextUtils.equals, so while it is still null only a payload whose display
     * name is also null matches.
     */
    private String contactId;
    private ContactProfile selectedContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with deleteObserver in onDestroy; the model is a long-lived singleton, so without
        // the pairing it would keep notifying this fragment after it is destroyed.
        UserContactModel.getInstance().addObserver(this);

        // Lets the @Subscribe method receive UserEvents; paired with unregister in onDestroy.
        EventBus.getInstance().register(this);
    }

    @Override
    protected boolean showsContacts() {
        // Defaults to true both when there are no arguments and when the
        // "show_remove_from_contacts" key is absent.
        return getArguments() == null ? true : getArguments().getBoolean("show_remove_from_contacts", true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ExpandableListView) getListView()).setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only group 1 acts, and only once bindContact has stored a profile; the model
                // refreshes that contact and the activity closes. Returning false leaves the
                // list's default group-click handling in place.
                if (groupPosition == 1 && selectedContact != null) {
                    UserContactModel.getInstance().refreshContact(selectedContact);
                    AppUtils.finishActivity(getActivity());
                }
                return false;
            }
        });

        // Binds the model's current selection as soon as the views exist, so the fields are filled
        // before any observer notification arrives.
        startPrivateChat();
    }

    private void startPrivateChat() {
        ContactItem contact = UserContactModel.getInstance().getSelectedContact();
        if (contact != null) {
            bindContact(contact);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            AppUtils.finishActivity(getActivity());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        UserContactModel.getInstance().deleteObserver(this);

        EventBus.getInstance().unregister(this);
    }

    @Override
    @Subscribe
    public void onUserContactEvent(final UserEvent event) {
        // Code 5 carries a ContactItem and code 10 a ContactProfile; each updates the UI only when
        // the payload's display name equals contactId. The base handler still runs afterwards for
        // every code, including unmatched ones.
        switch (event.getCode()) {
            case 5: {
                ContactItem contact = (ContactItem) event.getPayload();
                ContactProfile det = getContactFromEvent(contact);
                if (det != null && TextUtils.equals(det.getDisplayName(), contactId)) {
                    setAvatarFromContact(det);
                }
                break;
            }
            case 10: {
                ContactProfile user = (ContactProfile) event.getPayload();
                if (user != null && TextUtils.equals(user.getDisplayName(), contactId)) {
                    setAvatarOnline(user.isAvailable());
                }
                break;
            }
        }
        super.onUserContactEvent(event);
    }

    /**
     * Returns null for a null item or for data of another type, so the caller needs only one null
     * check.
     */
    private ContactProfile getContactFromEvent(final ContactItem contact) {
        if (contact == null) {
            return null;
        }
        Object data = contact.getData();
        if (data instanceof ContactProfile) {
            return (ContactProfile) data;
        }
        return null;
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
        // The peer user id is taken from the item's secondary sort key.
        return contact.getSecondarySortKey();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Model notifications can arrive after the fragment is detached; binding is skipped then.
        if (isDetached()) {
            return;
        }

        if (data instanceof ContactItem) {
            bindContact((ContactItem) data);
        }
    }

    private void bindContact(final ContactItem contact) {
        // Items without ContactProfile data are ignored, leaving any earlier binding on screen.
        if (contact == null || !(contact.getData() instanceof ContactProfile)) {
            return;
        }

        ContactProfile cd = (ContactProfile) contact.getData();
        String name = ContactItem.nameOfContact(cd);
        contactId = cd.getDisplayName();
        selectedContact = cd;
        setAvatarFromContact(cd);
        setNameText(name);

        // Status text by priority: a profile not visible to the user gets the Not_Verified string
        // in parentheses, an org-group member gets title and subtitle, and any other profile gets
        // an empty status.
        if (!cd.isVisibleToMe()) {
            super.setStatusText(String.format("(%s)", ApplicationDelegate.getString(R.string.Not_Verified)));

        } else if (cd.isInOrgGroup()) {
            String prompt;

            // Example: title "Sales" and subtitle "East" give "(Sales/East)"; only "Sales" gives
            // "(Sales)"; both empty give the Business string in parentheses.
            if (!TextUtils.isEmpty(cd.getTitle()) && !TextUtils.isEmpty(cd.getSubtitle())) {
                prompt = String.format("(%s/%s)", cd.getTitle(), cd.getSubtitle());
            } else if (TextUtils.isEmpty(cd.getTitle()) && TextUtils.isEmpty(cd.getSubtitle())) {
                prompt = String.format("(%s)", ApplicationDelegate.getString(R.string.Business));
            } else {
                prompt = String.format("(%s)", TextUtils.isEmpty(cd.getTitle()) ? cd.getSubtitle() : cd.getTitle());
            }

            super.setStatusText(prompt);

        } else {
            super.setStatusText("");
        }

        setEmailText(contact.getLabel());
        setPhoneText(cd.getPhone());

        expandSearchResults(cd.getDisplayName());

        setAvatarOnline(cd.isAvailable());

        setSectionIcon(contact.getKind());

        setTitle(contact.getLabel());
    }
}
