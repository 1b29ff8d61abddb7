/*
 * Drives the screen for starting or joining a meet: it gathers the initial attendees, then either
 * places a one-to-one audio call or starts a meet and invites the chosen contacts, and it joins
 * existing meets, including personal rooms that may route through a waiting room. It registers on
 * the event bus in initialize and unregisters in cleanup, so the two calls must be paired. The
 * view is held only between onViewCreate and onViewDestroy, and every callback that touches it
 * checks it for null first, so late results still do their non-UI work but leave the screen alone.
 * Interactors are created in initialize or on demand and released in cleanup.
 */
package com.belrazo.binder.ui.calendar;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.MockUserObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MeetJoinPresenterImpl implements MeetJoinPresenter {
    private static final String LOG_TAG = MeetJoinPresenterImpl.class.getSimpleName();

    /**
     * Created in initialize and released in cleanup; the agenda update after a meet starts is
     * skipped once this has been nulled.
     */
    private UserMeetsInteractor meetsInteractor;
    private MyProfileInteractor profileInteractor;
    /**
     * Only set when a personal room is subscribed in subscribeRoomAndJoin, so it stays null for
     * other flows and cleanup checks it before releasing.
     */
    private BinderInteractorImpl binderInteractor;
    private MeetJoinView view;
    /**
     * Filled once in initialize and handed to the view in onViewCreate, so initialize must run
     * before the view attaches for the list to be populated.
     */
    List<ContactInfo<?>> attendees = new ArrayList();

    @Override
    public void initialize(List<EntityVO> argInvitees) {
        // Registration lets onSubscribeEvent receive bus events; cleanup unregisters, so calling
        // initialize twice without cleanup in between would register twice.
        BusProvider.getInstance().register(this);
        meetsInteractor = createMeetsInteractor();
        profileInteractor = MyProfileInteractorImpl.getInstance();
        if (argInvitees != null) {
            // Only BinderMemberVO entries become attendees; any other EntityVO type in the
            // argument list is dropped silently.
            for (EntityVO vo : argInvitees) {
                if (vo instanceof BinderMemberVO) {
                    BinderMember member = ((BinderMemberVO)vo).toBinderMember();
                    // Skip myself
                    if (!member.isTeam() && member.isMyself()) {
                        continue;
                    }
                    attendees.add(ContactInfo.wrap(member));
                }
            }
        }
    }

    /**
     * Package-private factory so a subclass in the same package can supply a different meets
     * interactor; initialize calls it once.
     */
    UserMeetsInteractor createMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    @Override
    public void onViewCreate(MeetJoinView view) {
        this.view = view;
        if (this.view != null) {
            // Passes the shared attendees list itself, so later additions via
            // notifyAttendeeItemsAdded are reported separately rather than through this list.
            this.view.setAttendeeItems(attendees);
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (meetsInteractor != null) {
            meetsInteractor.cleanup();
            meetsInteractor = null;
        }

        if (profileInteractor != null) {
            // The profile interactor is a shared singleton, so it is only dropped here and not
            // cleaned up.
            profileInteractor = null;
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
            // The event source is cast unchecked to a contact list; events with any other id are
            // ignored.
            case 166:
                List<ContactInfo<?>> inviteeList = (List<ContactInfo<?>>) event.getSource();
                if (view != null) {
                    view.notifyAttendeeItemsAdded(inviteeList);
                }
        }
    }

    @Override
    public void startMeet(String topic, UserBinder originalBinder, String agenda, boolean enablePersonalRoom, final CallModel.CallConfig config, final List<ContactInfo<?>> participants) {
        // Reuses the original binder only when its members match the invitees. For example, a
        // binder with members A and B and participants A and B yields its id, while participants
        // A, B and C yield null and the meet starts without a binder. A null participant list is
        // compared as an empty list.
        final String binderId = null == originalBinder ? null
                : BinderUtil.isBinderMembersSameAsInvitees(originalBinder.getInnerBinder().getMembers(), null == participants ? new ArrayList<ContactInfo>() : new ArrayList<ContactInfo>(participants)) ? originalBinder.getBinderId() : null;
        boolean isAudioCall = false;
        if (null != participants) {
            // A call is treated as one-to-one audio only with exactly one participant that is a
            // single user or local contact; team entries, non-team BinderMember matches that reach
            // none of these types, and any other type keep it a meet.
            if (participants.size() == 1) {
                final ContactInfo<?> first = participants.get(0);
                Object obj = first.getUserObject();
                if (obj instanceof UserTeam) {
                    isAudioCall = false;
                }  else if (obj instanceof BinderMember && ((BinderMember) obj).isTeam()) {
                    isAudioCall = false;
                } else if (obj instanceof UserObject) {
                    isAudioCall = true;
                } else if(obj instanceof LocalContact) {
                    isAudioCall = true;
                }
            }
        }

        // Audio is also refused when a config explicitly turns audio off or VOIP is unavailable,
        // in which case the method falls through to a normal meet. Reaching this branch guarantees
        // participants has exactly one entry, so get(0) is valid.
        if (isAudioCall && (null == config || config.isAudioOn) && MXUIFeatureConfig.hasVOIP()) {
            final ContactInfo<?> first = participants.get(0);
            Object obj = first.getUserObject();

            // Keep the peer final so that the audio call callback can refer to it
            final UserObject peer;
            if (obj instanceof UserObject) {
                peer = (UserObject)obj;
            } else if (obj instanceof LocalContact) {
                final String email = ((LocalContact) obj).getEmail();
                final String name = ((LocalContact) obj).getName();

                // Local contacts have no account object, so their email and name are wrapped in a
                // MockUserObject to build the UserImpl the audio call needs.
                peer = new MockUserObject("", "", email, name,"");
            } else {
                // A null peer means no call is started and no progress is shown, so the method
                // ends without feedback.
                peer = null;
            }

            if (null != peer) {
                if (view != null) {
                    view.showAudioCallProgress();
                }

                if (config != null) {
                    // Carries the binder into the call config so the call screen can refer to it;
                    // with a null config the binder is not passed along.
                    config.originalBinder = originalBinder;
                }

                LiveMeetManager.getInst().startAudioCall(null, new UserImpl(peer), config, new ApiCallback() {
                    public void onSessionStarted(CallSession session) {
                        MXAudioCallManager.getInstance().setCallSession(session);
                        if (view != null) {
                            view.navigateToCall(peer);
                            view.hideProgress();
                            view.onClose();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onCompleted(Object result) {
                        // Completion is routed through onSessionStarted, so the result must be a
                        // CallSession or the cast fails.
                        onSessionStarted((CallSession) result);
                    }
                });
            }
        } else {
            // When the limitation check returns true for this participant count, the method
            // returns before any progress is shown or a meet is started; an empty list skips the
            // check.
            if (null != participants && participants.size() > 0 && UserCapUtil.checkSessionUsersLimitation(true, participants.size())) {
                return;
            }
            if (view != null) {
                view.showStartMeetProgress();
            }
            LiveMeetManager.getInst().startMeet(topic, null, binderId, enablePersonalRoom, new LiveMeetManager.OnMeetStartCallback() {
                @Override
                public void onMeetStarted(final String meetId) {
                    // Invitees are sent only after the meet exists, because invite works on the
                    // meet just started.
                    if (participants != null && participants.size() > 0) {
                        List<String> emails = new ArrayList<>();
                        List<String> userIds = new ArrayList<>();
                        List<String> teamIds = new ArrayList<>();
                        List<String> uniqueIds = new ArrayList<>();
                        // Each contact lands in at most one list: teams by team id, others by
                        // email first, then user id, then unique id. For example, a contact with
                        // both an email and a user id is invited only by email, and a contact with
                        // none of the three, or a team member whose team is null, is not invited.
                        for (ContactInfo<?> contact : participants) {
                            if (contact == null)
                                continue;

                            Object userObject = contact.getUserObject();
                            if (userObject instanceof UserTeam) {
                                teamIds.add(((UserTeam)userObject).getTeamId());
                            } else if (userObject instanceof BinderMember && ((BinderMember)userObject).isTeam()) {
                                UserTeam team = ((BinderMember)userObject).getTeam();
                                if (team != null) {
                                    teamIds.add(team.getTeamId());
                                }
                            } else {
                                String email = contact.getEmail();
                                String userId = contact.getUserId();
                                String uniqueId = contact.getUniqueId();
                                if (!TextUtils.isEmpty(email)) {
                                    emails.add(email);
                                } else if (!TextUtils.isEmpty(userId)) {
                                    userIds.add(userId);
                                } else if (!TextUtils.isEmpty(uniqueId)) {
                                    uniqueIds.add(uniqueId);
                                }
                            }
                        }
                        InviteesVO inviteesVO = new InviteesVO();
                        inviteesVO.setEmails(emails);
                        inviteesVO.setUserIds(userIds);
                        inviteesVO.setTeamIds(teamIds);
                        inviteesVO.setUniqueIds(uniqueIds);
                        LiveMeetManager.getInst().invite(inviteesVO, null, new com.belrazo.meetsdk.ApiCallback<Void>() {
                            public void onInvited(Void result) {
                                if (view != null) {
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onFailed(SessionError error) {
                                if (view != null) {
                                    view.hideProgress();
                                }
                                // Besides logging, the error code is handed to
                                // checkMeetLimitationErrorCode so limit-related failures can be
                                // reported.
                                Log.e(LOG_TAG, "onError called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                                UserCapUtil.checkMeetLimitationErrorCode(error.getErrorCode());
                            }

                            @Override
                            public void onCompleted(Void result) {
                                onInvited(result);
                            }
                        });
                    } else {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                    // Start recording if requested
                    boolean isRecordOn = (config != null && config.isRecordOn);
                    if (isRecordOn) {
                        LiveMeetManager.getInst().setRecordingStatus(MxSessionProvider.MxRecordingStatus.STARTED);
                    }
                    // Set the agenda for new created meet
                    if (!TextUtils.isEmpty(agenda)) {
                        // The new meet is queried by id to get a binder that updateMeet can
                        // change; a failed query is ignored, so the agenda is then silently not
                        // set.
                        new UserBindersInteractorImpl().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
                            public void onQueried(UserBinder binder) {
                                if (meetsInteractor != null) {
                                    if (!TextUtils.isEmpty(agenda)) {
                                        // Only the agenda and the recording flag are supplied; the
                                        // other arguments are null or zero. Update failures are
                                        // only logged.
                                        meetsInteractor.updateMeet(binder, null, 0L, 0L, null, agenda, isRecordOn, null, null, null, new Interactor.Callback<UserBinder>() {
                                            public void onUpdated(UserBinder data) {
                                            }

                                            @Override
                                            public void onError(int errorCode, String message) {
                                                Log.e(LOG_TAG, "onError updateMeet: errorCode = {}, message = {}", errorCode, message);
                                            }

                                            @Override
                                            public void onCompleted(UserBinder result) {
                                                onUpdated(result);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                            }

                            @Override
                            public void onCompleted(UserBinder result) {
                                onQueried(result);
                            }
                        });
                    }

                    // Navigation happens right away, without waiting for the invite, recording or
                    // agenda requests to finish, so those run while the meet screen opens.
                    if (view != null) {
                        view.navigateToMeet();
                        view.onClose();
                    }
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    // Error 409 is retried as a join of the user's personal room only when a
                    // personal room was requested; every other failure shows the alert.
                    if (errCode == 409 && enablePersonalRoom) {
                        joinPersonalRoomAndInvite(participants);
                    } else {
                        showMeetFailed();
                    }
                }


            });
        }
    }

    /**
     * Shows an alert when the profile has no personal room. Invites are sent only if a view is still
     * attached when the join completes. Join failures also show an alert.
     */
    private void joinPersonalRoomAndInvite(final List<ContactInfo<?>> participants) {
        // The personal room is read twice from the singleton; a null room goes straight to the
        // failure alert without attempting a join.
        if (MyProfileInteractorImpl.getInstance().getPersonalRoom() != null) {
            // Joins by the room's session key; the invite and navigation below run only from
            // onMeetJoined.
            LiveMeetManager.getInst().joinMeet(MyProfileInteractorImpl.getInstance().getPersonalRoom().getSessionKey(), true, new LiveMeetManager.OnMeetJoinCallback() {
                @Override
                public void onMeetJoined(String meetId) {
                    if (view != null) {
                        if (participants != null && participants.size() > 0) {
                            List<String> emails = new ArrayList<>();
                            List<String> userIds = new ArrayList<>();
                            List<String> teamIds = new ArrayList<>();
                            List<String> uniqueIds = new ArrayList<>();
                            // Same partition as in startMeet: teams by team id, others by email,
                            // then user id, then unique id, and contacts with none of them are
                            // skipped.
                            for (ContactInfo<?> contact : participants) {
                                if (contact == null)
                                    continue;

                                Object userObject = contact.getUserObject();
                                if (userObject instanceof UserTeam) {
                                    teamIds.add(((UserTeam)userObject).getTeamId());
                                } else if (userObject instanceof BinderMember && ((BinderMember)userObject).isTeam()) {
                                    UserTeam team = ((BinderMember)userObject).getTeam();
                                    if (team != null) {
                                        teamIds.add(team.getTeamId());
                                    }
                                } else {
                                    String email = contact.getEmail();
                                    String userId = contact.getUserId();
                                    String uniqueId = contact.getUniqueId();
                                    if (!TextUtils.isEmpty(email)) {
                                        emails.add(email);
                                    } else if (!TextUtils.isEmpty(userId)) {
                                        userIds.add(userId);
                                    } else if (!TextUtils.isEmpty(uniqueId)) {
                                        uniqueIds.add(uniqueId);
                                    }
                                }
                            }

                            InviteesVO inviteesVO = new InviteesVO();
                            inviteesVO.setEmails(emails);
                            inviteesVO.setUserIds(userIds);
                            inviteesVO.setTeamIds(teamIds);
                            inviteesVO.setUniqueIds(uniqueIds);
                            LiveMeetManager.getInst().invite(inviteesVO, null, new com.belrazo.meetsdk.ApiCallback<Void>() {
                                // Success needs no action here since the view is already being
                                // closed below.
                                public void onInvited(Void aVoid) {

                                }

                                @Override
                                public void onFailed(SessionError error) {
                                    Log.e(LOG_TAG, "onError called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                                    // Invite failures are only logged and checked for limit
                                    // errors; the join itself stays successful.
                                    UserCapUtil.checkMeetLimitationErrorCode(error.getErrorCode());
                                }

                                @Override
                                public void onCompleted(Void result) {
                                    onInvited(result);
                                }
                            });
                        }
                        view.navigateToMeet();
                        view.onClose();
                    }
                }

                @Override
                public void onPersonalRoomJoined(LiveMeetManager.RoomStatus status) {

                }

                @Override
                public void onMeetJoinFailed(int errCode, String errMsg) {
                    // Shares the failure path with a failed start, so both end in the same alert.
                    showMeetFailed();
                }
            }, null);
        } else {
            showMeetFailed();
        }
    }

    /** Dismisses the global HUD as well as the view's own progress, and shows the alert. */
    private void showMeetFailed() {
        MXProgressHUD.dismiss();
        if (view != null) {
            view.showAlert();
            view.hideProgress();
        }
    }

    @Override
    public void checkJoin(final String meetKey) {
        // Progress is shown before the room lookup; a null BinderObject in the result takes no
        // branch, so nothing further happens for it.
        if (view != null)
            view.showProgress();
        MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetKey, new Interactor.Callback<BinderObject>() {
            public void onSubscribed(BinderObject binderObject) {
                if (null != binderObject) {
                    // Personal rooms go through the room roster check, which may place the user in
                    // a waiting room, while other meets are joined directly.
                    if (binderObject.isPersonalRoom()) {
                        subscribeRoomAndJoin(binderObject, meetKey);
                    } else {
                        // joinMeet shows progress again, which is already visible at this point.
                        joinMeet(meetKey, null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, message);
                }
                Log.e(LOG_TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, message);
            }

            @Override
            public void onCompleted(BinderObject result) {
                onSubscribed(result);
            }
        });
    }

    private void subscribeRoomAndJoin(final BinderObject binderObject, final String meetKey) {
        // Stored in the field so cleanup can release it; a second call replaces the previous
        // interactor.
        binderInteractor = new BinderInteractorImpl(binderObject);
        // The roster callbacks only log changes and do not affect the join flow.
        binderInteractor.setOnRoomUserCallback(new BinderInteractor.OnRoomUserCallback() {
            public void onRoomUsersCreated(List<SessionRoster> members) {
                Log.i(LOG_TAG, "onRoomUsersCreated==" + members);
            }

            public void onRoomUsersUpdated(List<SessionRoster> members) {
                Log.i(LOG_TAG, "onRoomUsersUpdated==" + members);
            }

            public void onRoomUsersDeleted(List<SessionRoster> members) {
                Log.i(LOG_TAG, "onRoomUsersDeleted==" + members);
            }
        });
        binderInteractor.subscribeRoomUsers(new Interactor.Callback<List<SessionRoster>>() {
            public void onSubscribed(List<SessionRoster> members) {
                // A non-empty roster means the room already has users, so the meet is joined at
                // once. An empty or null roster creates a room user for this user and sends them
                // to the waiting room instead.
                if (members != null && members.size() > 0) {
                    joinMeet(meetKey, null);
                } else {
                    binderInteractor.createRoomUser(null, new Interactor.Callback<Void>() {
                        public void onCreated(Void aVoid) {
                            if (view != null) {
                                view.hideProgress();
                                // Progress is hidden before entering the waiting room, which takes
                                // over the joining from there.
                                view.enterWaitingRoom(binderObject, meetKey);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(LOG_TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
                            if (view != null) {
                                view.hideProgress();
                                view.showError(errorCode, message);
                            }
                        }

                        @Override
                        public void onCompleted(Void result) {
                            onCreated(result);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, message);
                }
            }

            @Override
            public void onCompleted(List<SessionRoster> result) {
                onSubscribed(result);
            }
        });
    }

    @Override
    public void joinMeet(String strMeetId, CallModel.CallConfig config) {
        if (view != null)
            view.showProgress();
        // The config argument is not forwarded; joinMeet is called with this callback and a null
        // final argument.
        LiveMeetManager.getInst().joinMeet(strMeetId, new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetId) {
                if (view != null) {
                    view.hideProgress();
                    // On success the view decides what follows; this presenter neither navigates
                    // nor closes here.
                    view.onMeetJoinSuccess();
                }
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus status) {

            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.onMeetJoinFailed(errCode, errMsg);
                }
            }
        }, null);
    }

    @Override
    public void createMeetUrl(String topic) {
        // Requests a personal room URL for the given topic; the view is updated only when both the
        // URL and the view are non-null.
        MyProfileInteractorImpl.getInstance().createPersonalRoom(new Interactor.Callback<String>() {
            public void onRoomUrlCreated(String url) {
                if (url != null && view != null) {
                    view.showMeetRoomUrl(url);
                }
            }

            // Errors are ignored, so a failed request leaves the view unchanged.
            @Override
            public void onError(int errorCode, String message) {

            }

            @Override
            public void onCompleted(String result) {
                onRoomUrlCreated(result);
            }
        }, topic);
    }
}
