/*
 * Runs the invite screen for one invite type, which is read from the launching intent's
 * "primary_fragment_args" bundle. onCreate clears that type's shared InviteContactsModel on a
 * fresh launch, inflates the invitee view, makes the view an observer of the model and registers
 * with the event bus; onDestroy undoes both registrations. prepareAlertDialog pushes the invite
 * fragment on a fresh launch and finds it again by tag after recreation. When the user adds or
 * removes an invitee in the view, the action bar is recomputed through MemberActionHandler from
 * whether the model still holds any contacts.
 */
package com.belrazo.binder.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.contacts.ContactListHelper;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.InvitedMembersView;
import com.belrazo.binder.contacts.InviteMembersFragment;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.board.InviteContactsModel;

/**
 * Hosts the invite fragment and a view of chosen invitees, and keeps that view in sync with the
 * shared InviteContactsModel for this activity's invite type.
 */
public class MXInviteActivity extends MXStackActivity implements InvitedMembersView.OnInviteeListener {
    /**
     * Inflated once in onCreate; this same instance is added as a model observer there and removed
     * in onDestroy.
     */
    private InvitedMembersView inviteesView;
    private InviteMembersFragment inviteFragment;
    /**
     * Key for ContactListHelper.getDataForType; stays at the int default 0 when the intent has no
     * argument bundle, and becomes 2 when the bundle lacks "invite_type".
     */
    private int inviteType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set on the stub before it is inflated further down.
        viewStub.setLayoutResource(R.layout.invited_members_view);

        // The invite type is read from the intent on every create, including after recreation.
        final Intent startIntent = super.getIntent();
        final Bundle startArgs = startIntent != null ? startIntent.getBundleExtra("primary_fragment_args") : null;

        if (startArgs != null) {
            inviteType = startArgs.getInt("invite_type", 2);
        }

        // The lists are cleared only on a fresh launch with arguments, so invitees chosen before a
        // configuration change survive recreation.
        if (savedInstanceState == null && startArgs != null) {
            final InviteContactsModel inviteeList = ContactListHelper.getDataForType(inviteType);

            if (inviteeList != null) {
                inviteeList.resetLists();
            }
        }

        inviteesView = (InvitedMembersView) viewStub.inflate();
        inviteesView.setOnInviteeListener(this);

        // Looked up again because the earlier lookup happens only on a fresh launch; if no model
        // exists for the type, the view receives no model updates.
        final InviteContactsModel inviteeList = ContactListHelper.getDataForType(inviteType);

        if (inviteeList != null) {
            inviteeList.addObserver(inviteesView);
        }

        // Paired with unregister in onDestroy; bus events arrive through the @Subscribe method
        // below.
        EventBus.getInstance().register(this);
    }

    /**
     * Only code 5 is handled: its payload is a ContactItem whose avatar the invitee view redraws;
     * all other codes are ignored.
     */
    @Subscribe
    public void onUserContactEvent(UserEvent event) {
        switch (event.getCode()) {
            case 5:
                final ContactItem contact = (ContactItem) event.getPayload();
                inviteesView.refreshAvatar(contact);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 10 the activity closes only when the child returned RESULT_OK; a cancelled
        // or failed result leaves the invite screen open.
        switch (requestCode) {
            case 10:
                if (resultCode != RESULT_OK) {
                    return;
                }

                super.finish(); // Just finish the activity
                break;
        }
    }

    @Override
    protected void prepareAlertDialog(Bundle savedInstanceState) {
        // On a fresh launch the fragment is built from the same argument bundle that supplies the
        // invite type and is pushed under "invite_fragment"; after recreation it is looked up by
        // that tag rather than pushed a second time.
        if (savedInstanceState == null) {
            Bundle args = null;
            final Intent intent = super.getIntent();

            if (intent != null) {
                args = intent.getBundleExtra("primary_fragment_args");
            }

            inviteFragment = (InviteMembersFragment) Fragment.instantiate(this,
                    InviteMembersFragment.class.getName(), args);
            super.push(inviteFragment, "invite_fragment");
        } else {
            inviteFragment = (InviteMembersFragment) super.findFragmentByTag("invite_fragment");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The model is fetched by the same invite type used in onCreate so the observer that was
        // added there is the one removed.
        final InviteContactsModel cList = ContactListHelper.getDataForType(inviteType);

        if (cList != null) {
            cList.deleteObserver(inviteesView);
        }

        EventBus.getInstance().unregister(this);
    }

    /**
     * True when the model exists and holds at least one contact; a missing model counts as no
     * pending changes.
     */
    private boolean hasPendingChanges() {
        final InviteContactsModel cList = ContactListHelper.getDataForType(inviteType);

        if (cList != null) {
            return !cList.isEmpty();
        }

        return false;
    }

    @Override
    public void onInviteeAdded(ContactItem c) {
        // Nothing is written to the model here; only the action bar is recomputed from the model's
        // current contents.
        MemberActionHandler.getInstance().updateActionBar(actionBarView, inviteType, hasPendingChanges());
    }

    @Override
    public void onInviteeRemoved(ContactItem c) {
        // The removal goes into the model first so that hasPendingChanges reflects the shorter
        // list when the action bar is updated.
        final InviteContactsModel cList = ContactListHelper.getDataForType(inviteType);

        if (cList != null) {
            cList.removeContact(c);
        }

        MemberActionHandler.getInstance()
                .updateActionBar(actionBarView, inviteType, hasPendingChanges());
    }
}
