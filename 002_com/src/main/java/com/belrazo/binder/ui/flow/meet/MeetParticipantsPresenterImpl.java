/*
 * Presents the participants of a meet binder: it loads the binder's members and shows them in the
 * view, removes members and sends invites. initialize must run before onViewCreate, which uses the
 * interactors and the binder that initialize sets. onViewCreate registers a binder callback and
 * starts the load; member creations, updates, deletions and a successful load all run loadMembers,
 * which hands the current member list to the view. Invites arrive as event-bus events while the
 * presenter is registered, from initialize until cleanup. The view may be detached at any time, so
 * every callback checks it for null.
 */
package com.belrazo.binder.ui.flow.meet;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MeetParticipantsPresenterImpl implements MeetParticipantsPresenter {
    private static final String TAG = MeetParticipantsPresenterImpl.class.getSimpleName();

    /**
     * Built through createUserMeetsInteractor in initialize; cleanup calls its cleanup and sets it
     * to null.
     */
    private UserMeetsInteractor userMeetsInteractor;
    private MyProfileInteractor myProfileInteractor;
    private BinderInteractor binderInteractor;

    /**
     * The binder given to initialize; it is loaded in onViewCreate and is the target of every
     * invite.
     */
    private UserBinder binder;

    /**
     * Set by onViewCreate and cleared by onViewDestroy; interactor results can arrive while it is
     * null.
     */
    private MeetParticipantsView view;

    @Override
    public void initialize(UserBinder data) {
        // Registering here lets onSubscribeEvent receive bus events until cleanup unregisters this
        // presenter.
        BusProvider.getInstance().register(this);
        userMeetsInteractor = createUserMeetsInteractor();
        myProfileInteractor = MyProfileInteractorImpl.getInstance();
        binder = data;
        binderInteractor = new BinderInteractorImpl();
    }

    /**
     * Package-private and non-final, so a subclass in this package can override it to supply a
     * different interactor.
     */
    UserMeetsInteractor createUserMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    @Override
    public void onViewCreate(MeetParticipantsView view) {
        this.view = view;
        // The callback is registered before the load starts, so the load's results reach it.
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String msg) {

            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {
                loadMembers();
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {
                loadMembers();
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {
                loadMembers();
            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpdated() {

            }

            // A deleted binder closes the screen if a view is still attached.
            @Override
            public void onBinderDeleted() {
                Log.d(TAG, "onBinderDeleted");
                if (MeetParticipantsPresenterImpl.this.view != null) {
                    MeetParticipantsPresenterImpl.this.view.onClose();
                }
            }

            @Override
            public void onBinderLoadSuccess(boolean hasMore) {
                loadMembers();
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String msg) {

            }

            @Override
            public void onBinderLoadError(int errorCode, String msg) {

            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long time) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        // The load is started only after init has registered the callback.
        binderInteractor.load(binder, null);
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void cleanup() {
        // Each interactor is checked for null, so a second call to cleanup does nothing more than
        // unregister.
        if (userMeetsInteractor != null) {
            userMeetsInteractor.cleanup();
            userMeetsInteractor = null;
        }

        if (myProfileInteractor != null) {
            myProfileInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        switch (id) {
            case 105:
                // Only events with id 105 are handled; their source is cast unchecked to a list of
                // contacts, and all other ids are ignored.
                final List<ContactInfo<?>> addParticipants = (List<ContactInfo<?>>) event.getSource();
                inviteMembers(addParticipants);
                break;
        }
    }

    @Override
    public void removeMembers(List<BinderMember> removeMembers) {
        // Sends one removeMember call per member; results are only logged and the list is not
        // reloaded here. After cleanup nothing is sent.
        for (BinderMember member : removeMembers) {
            if (binderInteractor != null) {
                binderInteractor.removeMember(member, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.d(TAG, "removeMember success");

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "removeMember errorCode{} message{}", errorCode, errorMessage);

                    }
                });
            }
        }
    }

    public void inviteMembers(final List<ContactInfo<?>> addInvitees) {
        // With no invitees or no binder, no request is made.
        if (addInvitees == null || binder == null) {
            return;
        }

        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teams = new ArrayList<>();

        // sort the invitees into teams, emails and user ids
        for (ContactInfo<?> contact : addInvitees) {
            if (contact == null) {
                continue;
            }
            // Teams come either as a UserTeam or as a BinderMember that is a team; both add their
            // team id and skip the email and user id checks.
            if (contact.getUserObject() instanceof UserTeam) {
                teams.add(((UserTeam)contact.getUserObject()).getTeamId());
                continue;
            } else if (contact.getUserObject() instanceof BinderMember) {
                if (((BinderMember) contact.getUserObject()).isTeam()) {
                    teams.add(((BinderMember) contact.getUserObject()).getTeam().getTeamId());
                    continue;
                }
            }

            final String email = contact.getEmail();
            final String userId = contact.getUserId();

            // An email wins over a user id: a contact with email "a@x" and user id "u1" goes only
            // into the email list, and one with neither is dropped.
            if (!TextUtils.isEmpty(email)) {
                emails.add(email);
            } else if (!TextUtils.isEmpty(userId)) {
                userIds.add(userId);
            }
        }

        // Empty lists are still set, so a request goes out even when every contact was skipped.
        InviteesVO inviteesVO = new InviteesVO();
        inviteesVO.setEmails(emails);
        inviteesVO.setUserIds(userIds);
        inviteesVO.setTeamIds(teams);

        userMeetsInteractor.inviteToMeet(binder, null, inviteesVO, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "inviteToMeet success");
                if (view != null) {
                    // The view receives the list as it was passed in, including any null or
                    // dropped contacts, not the sorted ids.
                    view.notifyAttendeeItemsAdded(addInvitees);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "inviteToMeet errorCode{} message{}", errorCode, errorMessage);

            }
        });
    }

    private void loadMembers() {
        if (binderInteractor != null) {
            // The member list is fetched anew on each trigger and sent to the view as it stands;
            // errors are ignored, leaving the view unchanged.
            binderInteractor.subscribeMembers(new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> results) {
                    if (view != null) {
                        view.showAttendeeList(results);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

}
