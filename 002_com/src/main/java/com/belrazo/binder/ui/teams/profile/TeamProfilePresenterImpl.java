/*
 * Presents a team's profile screen. It registers on the event bus, builds a
 * TeamProfileInteractorImpl for the team ids it was given, sends user actions (rename, delete,
 * leave, invite, remove, change owner, call) to that interactor or to LiveMeetManager, and passes
 * each outcome to the attached view. Call initialize first, then onViewCreate, which asks the
 * interactor for the member list. Call cleanup at the end to undo the subscriptions. The view
 * reference is the only state shared with the asynchronous callbacks, and each callback that
 * touches it checks for null first, since onViewDestroy may clear it while a request is still
 * running.
 */
package com.belrazo.binder.ui.teams.profile;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TeamProfileInteractor;
import com.belrazo.binder.model.interactor.TeamProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts both as the presenter the view calls and as the interactor's callback: initialize passes
 * this object to interactor.init.
 */
public class TeamProfilePresenterImpl implements TeamProfileInteractor.OnTeamProfileCallback,
        TeamProfilePresenter {
    private final static String TAG = TeamProfilePresenterImpl.class.getSimpleName();

    /**
     * Set in onViewCreate and cleared in onViewDestroy, so it can be null whenever an asynchronous
     * result arrives.
     */
    private TeamProfileView view;

    /**
     * Null until initialize runs. Most actions quietly do nothing while it is null, but
     * inviteMembers uses it unchecked, so an invite event must not arrive before initialize.
     */
    private TeamProfileInteractor interactor;

    /**
     * initialize hands this same instance to the interactor, so any fields the interactor sets on
     * it are what deleteTeam and onViewResume later read.
     */
    private UserTeam team = new UserTeam();

    @Override
    public void initialize(EntityVO data) {
        // Registration lets onSubscribeEvent receive bus events. cleanup must unregister to
        // balance it.
        BusProvider.getInstance().register(this);
        team.setObjectId(data.getObjectId());
        team.setId(data.getItemId());

        interactor = new TeamProfileInteractorImpl();
        // The interactor gets the team and its callback before subscribe is called.
        interactor.init(team, this);
        interactor.subscribe();
    }

    @Override
    public void cleanup() {
        interactor.unsubscribe();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(TeamProfileView view) {
        this.view = view;
        if (this.view != null) {
            // The progress indicator stays up until the member list arrives or the request fails.
            this.view.showProgress();
        }

        if (interactor != null) {
            interactor.subscribeTeamMembers(new Interactor.Callback<List<TeamMember>>() {
                // Reached only through onCompleted. A null response leaves the progress indicator
                // showing, because hideProgress is skipped too.
                public void handleTeamMembers(List<TeamMember> response) {
                    // Reads the presenter's current view, not the one passed in, so a view
                    // destroyed in the meantime is not touched.
                    if (response != null && TeamProfilePresenterImpl.this.view != null) {
                        TeamProfilePresenterImpl.this.view.setListItems(response);
                        TeamProfilePresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (TeamProfilePresenterImpl.this.view != null) {
                        TeamProfilePresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(List<TeamMember> response) {
                    handleTeamMembers(response);
                }
            });
        }
    }

    @Override
    public void onViewResume() {
        if (view != null) {
            // Runs on every resume, so the action bar reflects the team object's state at that
            // moment.
            view.updateActionBar(team);
        }
    }

    @Override
    public void changeTeamName(String newName) {
        // Without an interactor the rename is dropped: no progress, no success and no failure is
        // shown.
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            interactor.updateTeamName(newName, new Interactor.Callback<UserTeam>() {
                public void handleTeamNameChanged(UserTeam response) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        // The view gets the team object returned by the interactor, not the
                        // presenter's own team field.
                        view.onChangeTeamNameSuccess(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.onChangeTeamNameFailed(errorCode);
                    }
                }

                @Override
                public void onCompleted(UserTeam response) {
                    handleTeamNameChanged(response);
                }
            });
        }
    }

    @Override
    public void deleteTeam() {
        // Deletion is allowed only for a team of at most one member. A count of 2 shows the
        // not-empty error, while 0 or 1 opens the confirmation. The server call happens only
        // later, in deleteTeamConfirmed.
        if (team.getMemberCount() > 1) {
            if (view != null) {
                view.showTeamNotEmptyError();
            }
            return;
        }
        if (view != null) {
            view.showDeleteTeamConfirm(team);
        }
    }

    @Override
    public void deleteTeamConfirmed() {
        // Called after the user accepts the dialog shown by deleteTeam. The member count is not
        // checked again here.
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            interactor.deleteTeam(new Interactor.Callback<UserTeam>() {
                public void handleTeamDeleted(UserTeam response) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.onDeleteTeamSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.onDeleteTeamFailed(errorCode);
                    }
                }

                @Override
                public void onCompleted(UserTeam response) {
                    handleTeamDeleted(response);
                }
            });
        }
    }

    @Override
    public void leaveTeam() {
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            // Leaving returns no data, so success only hides progress and notifies the view.
            interactor.leaveTeam(new Interactor.Callback<Void>() {
                public void handleTeamLeft(Void response) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.onLeaveTeamSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.onLeaveTeamFailed(errorCode);
                    }
                }

                @Override
                public void onCompleted(Void response) {
                    handleTeamLeft(response);
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        // Only the view reference is dropped. Interactor subscriptions stay active until cleanup,
        // and late results see a null view and update nothing.
        view = null;
    }

    /**
     * These three hooks pass member changes to the view as incremental list updates, after the
     * full list from onViewCreate.
     */
    public void onTeamMembersAdded(List<TeamMember> members) {
        Log.d(TAG, "onTeamMembersAdded");
        if (view != null) {
            view.notifyItemsAdded(members);
        }
    }

    public void onTeamMembersUpdated(List<TeamMember> members) {
        Log.d(TAG, "onTeamMembersUpdated");
        if (view != null) {
            view.notifyItemsUpdated(members);
        }
    }

    public void onTeamMembersRemoved(List<TeamMember> members) {
        Log.d(TAG, "onTeamMembersRemoved");
        if (view != null) {
            view.notifyItemsDeleted(members);
        }
    }

    /**
     * Owner and team changes are only logged. The view is not refreshed for them.
     */
    public void onTeamOwnerChanged(TeamMember owner) {
        Log.d(TAG, "onTeamOwnerChanged");
    }

    public void onTeamUpdated() {
        Log.d(TAG, "onTeamUpdated");
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        // Only action id 144 is handled. Its source is cast without a check, so it must be a list
        // of ContactInfo.
        if (id == 144) {
            List<ContactInfo<?>> invitees = (List<ContactInfo<?>>) event.getSource();
            inviteMembers(invitees);
        }
    }

    public void inviteMembers(List<ContactInfo<?>> invitees) {
        // A null or empty list only logs a warning and sends no request.
        if (invitees != null && !invitees.isEmpty()) {
            InviteesVO value = new InviteesVO();
            List<String> emails = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            // The two lists are attached before they are filled. The loop adds to them through
            // these same references.
            value.setEmails(emails);
            value.setUserIds(userIds);

            // Each contact goes into at most one list. A non-empty email wins; otherwise the id of
            // a UserObject is used; a contact with neither is dropped. Example: contact A has an
            // email, and contact B has none but holds a UserObject. The result is emails holding
            // A's address and userIds holding B's id.
            for (ContactInfo c : invitees) {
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
            // Success and error both only hide the progress indicator. No failure message reaches
            // the view.
            interactor.addMembers(value, new Interactor.Callback<Void>() {
                public void handleMembersAdded(Void response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(Void response) {
                    handleMembersAdded(response);
                }
            });
        } else {
            Log.w(TAG, "inviteMembers(), no invitees");
        }
    }

    @Override
    public void removeMember(TeamMember member) {
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            // As with invites, the result only hides progress. The view's list is not changed from
            // here.
            interactor.removeMember(member, new Interactor.Callback<TeamMember>() {
                public void handleMemberRemoved(TeamMember response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(TeamMember response) {
                    handleMemberRemoved(response);
                }
            });
        }
    }

    @Override
    public void setAsTeamOwner(TeamMember member) {
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            // Only hides progress when done, whichever way it ends. onTeamOwnerChanged does not
            // touch the view either.
            interactor.setAsTeamOwner(member, new Interactor.Callback<TeamMember>() {
                public void handleTeamOwnerSet(TeamMember response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(TeamMember response) {
                    handleTeamOwnerSet(response);
                }
            });
        }
    }

    @Override
    public void startAudioCall(final TeamMember member) {
        // A null member logs a warning and returns before any progress is shown.
        if (member == null) {
            Log.w(TAG, "startMeet: obj is null!");
            return;
        }
        // With VoIP available, a direct audio call is placed to the member. Otherwise a meet is
        // started and the member is invited into it.
        if (MXUIFeatureConfig.hasVOIP()) {
            if (view != null) {
                view.showAudioCallProgress();
            }
            LiveMeetManager.getInst().startAudioCall(null, new UserImpl(member), null, new ApiCallback<CallSession>() {
                public void handleCallSession(CallSession result) {
                    // The session is stored on the shared audio call manager before the view
                    // navigates to the call.
                    MXAudioCallManager.getInstance().setCallSession(result);
                    if (view != null) {
                        // The TeamMember is passed where a UserObject is expected.
                        view.navigateToCall(member);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        // Unlike a failed meet start, a failed call shows an alert before hiding
                        // progress.
                        view.showCallFailedAlert();
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(CallSession result) {
                    handleCallSession(result);
                }
            });
        } else {
            if (view != null) {
                view.showStartMeetProgress();
            }
            // The meet topic is the _Meet string resource formatted with the current user's name.
            String meetTopic = ApplicationDelegate.getString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            LiveMeetManager.getInst().startMeet(meetTopic, null, new LiveMeetManager.OnMeetStartCallback() {
                @Override
                public void onMeetStarted(String meetId) {
                    InviteesVO invitees = new InviteesVO();
                    List<String> emails = new ArrayList<String>();
                    // invite by email when known, otherwise by user id
                    if (!StringUtils.isEmpty(member.getEmail())) {
                        emails.add(member.getEmail());
                    }
                    // An email list, possibly empty, is always set. A user id list is set only
                    // when that email list is empty.
                    invitees.setEmails(emails);
                    if (emails.isEmpty()) {
                        List<String> userIds = new ArrayList<String>();
                        userIds.add(member.getUserId());
                        invitees.setUserIds(userIds);
                    }
                    // The invite is sent with null for its other two arguments, and the view
                    // navigates to the meet without waiting for a reply.
                    LiveMeetManager.getInst().invite(invitees, null, null);
                    if (view != null) {
                        view.navigateToMeet();
                        view.hideProgress();
                    }
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    // A failed meet start only hides progress. No alert is shown here.
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

}
