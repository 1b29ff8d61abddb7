/*
 * Keeps the list of contacts picked on an invitation screen and turns that list into actions:
 * creating a team, adding members to a team, building a payload for a new binder, or posting bus
 * events for meetings, calls, links, org and team invites. Contacts arrive as events 102 and 103
 * on the shared Otto bus, so initialize must run first to register this presenter, and cleanup
 * unregisters it and drops the interactors. The view is attached by onViewCreate and detached by
 * onViewDestroy. Existing members are kept apart and merged into the invitees only by getInvitees,
 * when a binder payload is built.
 */
package com.belrazo.binder.ui.invitation;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TeamProfileInteractor;
import com.belrazo.binder.model.interactor.TeamProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractor;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link InvitationPresenter}
 */
public class InvitationPresenterImpl implements InvitationPresenter {

    private static final String logTag = InvitationPresenterImpl.class.getSimpleName();

    private InvitationView view;
    /**
     * Contacts chosen so far, in the order they were added; the invite methods below hand this
     * same list object to the ActionEvents they post.
     */
    private List<ContactInfo<?>> invitees = new ArrayList<>();
    /**
     * Members already present, such as binder members other than the user; adding one here does
     * not show it as an invitee until getInvitees merges it.
     */
    private List<ContactInfo<?>> existingMembers = new ArrayList<>();
    private UserTeamsInteractor teamsInteractor;
    private MyProfileInteractor profileInteractor;
    /**
     * Wrapped current user, set in initialize; collectInviteeObjects and
     * convertToInviteesVO(false) read it, so both need initialize to have run.
     */
    private ContactInfo currentUserContact;

    private String pendingMessage;

    @Override
    public void initialize(Void data) {
        teamsInteractor = new UserTeamsInteractorImpl();
        profileInteractor = getMyProfileInteractor();
        // profileInteractor must already be set here because the current user is read through it.
        currentUserContact = ContactInfo.wrap(profileInteractor.getCurrentUser());
        // Registering makes onSubscribeEvent receive bus events; cleanup must undo it.
        BusProvider.getInstance().register(this);
    }

    /**
     * Package-private hook that returns the shared singleton; a subclass in this package can
     * override it to supply another profile interactor.
     */
    MyProfileInteractor getMyProfileInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void cleanup() {
        // Unregistering first stops bus events from arriving while the interactors are released.
        BusProvider.getInstance().unregister(this);
        if (teamsInteractor != null) {
            teamsInteractor.cleanup();
            // Nulling the field turns later createTeam calls into no-ops through its null check.
            teamsInteractor = null;
        }
        profileInteractor = null;
    }

    @Override
    public void onViewCreate(InvitationView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        switch (id) {
            // Event 102 adds a contact unless an equal one is already listed: entities compare
            // with equals, local and Google contacts by email, and contacts of different kinds
            // never count as duplicates. For example, a LocalContact whose email matches a listed
            // GoogleContact is added as a second entry.
            case 102: {
                ContactInfo invitee = (ContactInfo) event.getSource();
                //Check if existing
                Object inviteeObject = invitee.getUserObject();
                for (int i = 0; i < this.invitees.size(); i++) {
                    Object object = this.invitees.get(i).getUserObject();
                    if (inviteeObject instanceof EntityBase && object instanceof EntityBase) {
                        if (inviteeObject.equals(object)) {
                            // A duplicate returns at once, so the view is not notified and the
                            // Next button is left unchanged.
                            return;
                        }
                    } else if (inviteeObject instanceof LocalContact && object instanceof LocalContact) {
                        if (((LocalContact) inviteeObject).getEmail().equals(((LocalContact) object).getEmail())) {
                            return;
                        }
                    } else if (inviteeObject instanceof GoogleContact && object instanceof GoogleContact) {
                        if (((GoogleContact) inviteeObject).getEmail().equals(((GoogleContact) object).getEmail())) {
                            return;
                        }
                    }
                }

                if (invitee != null) {
                    this.invitees.add(invitee);
                }

                // The Next button is shown only while at least one invitee is selected.
                if (view != null) {
                    view.onInviteeAdded(invitee);
                    view.showNextButton(!invitees.isEmpty());
                }
                break;
            }

            // Event 103 goes through removeInvitee, which already updates the button; the view is
            // then also told about the contact carried by the event.
            case 103: {
                ContactInfo invitee = (ContactInfo) event.getSource();
                removeInvitee(invitee);

                if (view != null) {
                    view.onInviteeRemoved(invitee);
                    view.showNextButton(!invitees.isEmpty());
                }
                break;
            }
            // Event 164 carries a String, which is stored as the pending message.
            case 164: {
                String message = (String) event.getSource();
                pendingMessage = message;
                break;
            }
        }
    }

    /**
     * Tries list equality first and falls back to a scan that matches entities by id and local or
     * Google contacts by email, telling the view about each matched entry before removing it. Any
     * non-null contact is then unchecked and announced with ACTION_INVITEE_STATE_CHANGED, so other
     * screens can clear its check mark.
     */
    @Override
    public void removeInvitee(ContactInfo c) {
        if (c != null) {
            if (!this.invitees.remove(c)) {
                //Try the second way of removal
                Object object = c.getUserObject();
                for (int i = 0; i < this.invitees.size(); i++) {
                    Object object2 = this.invitees.get(i).getUserObject();
                    if (object instanceof EntityBase && object2 instanceof EntityBase) {
                        // Entities match on getId here, while the duplicate check for event 102
                        // uses equals.
                        if (((EntityBase) object).getId().equals(((EntityBase) object2).getId())) {
                            if (view != null) {
                                view.onInviteeRemoved(this.invitees.get(i));
                            }
                            this.invitees.remove(i);
                        }
                    } else if (object instanceof LocalContact && object2 instanceof LocalContact) {
                        if (((LocalContact) object).getEmail().equals(((LocalContact) object2).getEmail())) {
                            if (view != null) {
                                view.onInviteeRemoved(this.invitees.get(i));
                            }
                            this.invitees.remove(i);
                        }
                    } else if (object instanceof GoogleContact && object2 instanceof GoogleContact) {
                        if (((GoogleContact) object).getEmail().equals(((GoogleContact) object2).getEmail())) {
                            if (view != null) {
                                view.onInviteeRemoved(this.invitees.get(i));
                            }
                            this.invitees.remove(i);
                        }
                    }
                }
            }

            //Notify that the contact is unchecked
            ActionEvent event = new ActionEvent(c, ActionEvent.ACTION_INVITEE_STATE_CHANGED);
            // The flag is cleared before posting so that subscribers already see the contact as
            // unchecked.
            c.setChecked(false);
            BusProvider.getInstance().post(event);
        }

        // This also runs for a null contact, so the button always matches the current list.
        if (view != null) {
            view.showNextButton(!this.invitees.isEmpty());
        }
    }

    /**
     * Does nothing once cleanup has nulled teamsInteractor. On success the progress indicator is
     * hidden, the new team goes to the view, and event 143 is posted whether or not a view is
     * attached.
     */
    @Override
    public void createTeam(String teamName) {
        if (null != teamsInteractor) {
            if (view != null) {
                view.showProgress();
            }

            teamsInteractor.createTeam(teamName, new Interactor.Callback<UserTeam>() {
                public void onTeamCreated(UserTeam items) {
                    if (view != null) {
                        view.hideProgress();
                        view.onTeamCreateSuccess(items);
                    }

                    ActionEvent event = new ActionEvent(143);
                    BusProvider.getInstance().post(event);
                }

                @Override
                public void onCompleted(UserTeam object) {
                    onTeamCreated(object);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.onTeamCreateFailed(errCode);
                    }
                }
            });
        }
    }

    /**
     * Sends only this.invitees, without merging existingMembers. Each contact gives its email when
     * one is set, otherwise its user id when its user object is a UserObject, and any other
     * contact is skipped. Example: A with an email, B a UserObject without one, C a team without
     * an email give emails [A] and userIds [B].
     */
    @Override
    public void inviteMembers(UserTeam team) {
        if (!this.invitees.isEmpty()) {
            TeamProfileInteractor interactor = new TeamProfileInteractorImpl();
            // A new interactor is made for each call and bound to the given team.
            interactor.init(team, null);

            InviteesVO value = new InviteesVO();
            List<String> emails = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            value.setEmails(emails);
            value.setUserIds(userIds);
            for (ContactInfo c : this.invitees) {
                if (!StringUtils.isEmpty(c.getEmail())) {
                    emails.add(c.getEmail());
                } else {
                    Object user = c.getUserObject();
                    if (user instanceof UserObject) {
                        userIds.add(((UserObject) user).getUserId());
                    }
                }
            }

            if (view != null) {
                view.showProgress();
            }

            interactor.addMembers(value, new Interactor.Callback<Void>() {
                public void onMembersAdded(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        view.onAddTeamMemberSuccess();
                    }
                }

                @Override
                public void onCompleted(Void object) {
                    onMembersAdded(object);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.onAddTeamMemberFailed(errCode);
                    }
                }
            });
        } else {
            // An empty list is reported as success, so the view moves on without any server call.
            Log.w(logTag, "inviteMembers(), no invitees");
            if (view != null) {
                view.onAddTeamMemberSuccess();
            }
        }
    }

    /**
     * Puts the current user first, then each invitee, including merged existing members, converted
     * with toObject. A BizGroupMember flagged as myself is skipped so that the user is not listed
     * twice.
     */
    private ArrayList<Object> collectInviteeObjects() {
        ArrayList<Object> invitees = new ArrayList<>();
        List<ContactInfo<?>> inviteeList = getInvitees();

        //Add currentUser
        invitees.add(currentUserContact.toObject());

        for (ContactInfo contactInfo : inviteeList) {
            if (!(contactInfo.getUserObject() instanceof BizGroupMember) || !((BizGroupMember) contactInfo.getUserObject()).isMyself()) {
                invitees.add(contactInfo.toObject());
            }
        }

        return invitees;
    }

    @Override
    public InviteesVO convertToInviteesVO(boolean bInvite) {
        InviteesVO inviteesVO = new InviteesVO();

        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        List<String> uniqueIds = new ArrayList<>();
        inviteesVO.setEmails(emails);
        inviteesVO.setUserIds(userIds);
        inviteesVO.setTeamIds(teamIds);
        inviteesVO.setUniqueIds(uniqueIds);

        // This call also merges existing members into invitees for good.
        List<ContactInfo<?>> inviteeList = getInvitees();

        if (!bInvite) {
            // TextUtils and StringUtils both treat null and "" as empty, so both branches use the
            // same test.
            if (!TextUtils.isEmpty(currentUserContact.getEmail())) {
                emails.add(currentUserContact.getEmail());
            } else {
                userIds.add(currentUserContact.getUserId());
            }
        }

        for (ContactInfo contactInfo : inviteeList) {
            if (!StringUtils.isEmpty(contactInfo.getEmail())) {
                emails.add(contactInfo.getEmail());
            } else {
                Object user = contactInfo.getUserObject();
                if (user instanceof UserObject) {
                    userIds.add(((UserObject) user).getUserId());
                }
                if (user instanceof UserTeam) {
                    teamIds.add(((UserTeam) user).getTeamId());
                }
            }
        }
        return inviteesVO;
    }

    @Override
    public void createNewBinder() {
        // Java evaluates the arguments left to right, so collectInviteeObjects merges existing
        // members before the VO is built from the same list. The view must be attached here, since
        // this line does not check it.
        view.navToCreateNewBinder(collectInviteeObjects(), convertToInviteesVO(false));
    }


    @Override
    public void onScheduleMeet() {
        // Posts the current invitees unchanged; existing members are included only if an earlier
        // getInvitees call merged them.
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBER_TO_SCHEDULE_MEET);
        BusProvider.getInstance().post(actionEvent);
    }

    @Override
    public void inviteToStartMeet() {
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBER_TO_START_MEET);
        BusProvider.getInstance().post(actionEvent);
    }


    @Override
    public void inviteToUCMeet() {
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBER_TO_UC_MEET);
        BusProvider.getInstance().post(actionEvent);
    }

    @Override
    public void inviteToAudioCall() {
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBER_TO_CALL);
        BusProvider.getInstance().post(actionEvent);
    }

    @Override
    public void onMailLink(Bundle args) {
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBER_TO_SHARE_PUBLIC_LINK);
        // The caller's Bundle travels with the event so that subscribers can read the link
        // options.
        actionEvent.setArguments(args);
        BusProvider.getInstance().post(actionEvent);
    }

    /**
     * Add existing members
     *
     * @param contact The existing member
     */
    public void addExistingMember(ContactInfo<?> contact) {
        // A null contact is ignored; duplicates are not filtered here but later in getInvitees, by
        // indexOf.
        if (contact == null)
            return;

        if (existingMembers != null) {
            existingMembers.add(contact);
        }
    }

    @Override
    public void addExistingMember(BinderObject binderObject) {
        List<BinderMember> members = binderObject.getMembers();
        for (BinderMember member : members) {
            if (member != null && !member.isMyself()) {
                addExistingMember(new ContactInfo(member));
            }
        }
    }

    @Override
    public void startAdhocMeet() {
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBER_TO_CREATE_ADHOC_MEET);
        BusProvider.getInstance().post(actionEvent);
    }

    @Override
    public void inviteToLiveMeet() {
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBER_TO_LIVE_MEET);
        // This event goes to MxMeetBusProvider, not to the shared BusProvider used by the other
        // invite methods.
        MxMeetBusProvider.post(actionEvent);
    }

    @Override
    public void inviteToAssignField() {
        // do nothing on default
    }

    @Override
    public void inviteToOrg() {
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBERS_TO_ORG);
        BusProvider.getInstance().post(actionEvent);
    }

    @Override
    public void inviteToTeam() {
        ActionEvent actionEvent = new ActionEvent(this.invitees, ActionEvent.ACTION_INVITEE_MEMBERS_TO_TEAM);
        BusProvider.getInstance().post(actionEvent);
    }


    /**
     * Appends each existing member that indexOf, and so equals, does not find, and changes
     * invitees permanently. Example: invitees [A] and existing [A, B] become [A, B], and B then
     * also appears in events posted later.
     */
    private List<ContactInfo<?>> getInvitees() {
        if (existingMembers != null) {
            for (ContactInfo c : existingMembers) {
                if (this.invitees.indexOf(c) == -1) {
                    this.invitees.add(c);
                }
            }
        }
        return this.invitees;
    }

    @Override
    public void addExistingInviteMember(List<Object> inviteList) {
        for (Object invitee : inviteList) {
            if (invitee instanceof EntityVO) {
                UserObject userObject = new UserObject();
                userObject.setObjectId(((EntityVO) invitee).getObjectId());
                userObject.setId(((EntityVO) invitee).getItemId());
                ContactInfo contact = ContactInfo.wrap(userObject);
                invitees.add(contact);
                if (view != null) {
                    // The view is told about each contact, but the Next button is not updated
                    // here.
                    view.onInviteeAdded(contact);
                }
            } else if (invitee instanceof LocalContact) {
                ContactInfo contact = ContactInfo.wrap((LocalContact) invitee);
                invitees.add(contact);
                if (view != null) {
                    view.onInviteeAdded(contact);
                }
            } else if (invitee instanceof GoogleContact) {
                ContactInfo contact = ContactInfo.wrap((GoogleContact) invitee);
                invitees.add(contact);
                if (view != null) {
                    view.onInviteeAdded(contact);
                }
            }
        }
    }
}
