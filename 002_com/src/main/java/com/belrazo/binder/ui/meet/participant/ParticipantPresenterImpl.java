/*
 * Backs the meeting participant screen: it reads the current participants from LiveMeetManager
 * when the view is created, forwards meeting bus events to the view, and turns user actions (mute,
 * unmute, host and presenter changes, re-invites, expel, waiting-room approval) into
 * LiveMeetManager or BinderInteractorImpl calls. Callbacks that touch the view first check it for
 * null, because onViewDestroy clears it while requests may still be pending. initialize must run
 * before bus events can arrive, and cleanup unregisters and releases the interactor.
 * subscribeRoomUsers creates that interactor, so onApproved and onDenied send nothing until it has
 * been called. myRoster and hostRoster are captured once in onViewCreate and used later by
 * muteMyself, unmuteMyself and sameUserWithHost.
 */
package com.belrazo.binder.ui.meet.participant;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParticipantPresenterImpl implements ParticipantPresenter {
    private static final String LOG_TAG = "ParticipantPresenterImpl";
    /**
     * Set in onViewCreate and cleared in onViewDestroy, so it may be null whenever an asynchronous
     * callback runs.
     */
    private ParticipantView view;

    /**
     * Captured only in onViewCreate; stays null if no participant reports isMyself, which makes
     * sameUserWithHost return early.
     */
    private SessionRoster myRoster = null;
    /**
     * Captured only in onViewCreate, so a later host change is not reflected in
     * sameUserWithHost().
     */
    private SessionRoster hostRoster = null;
    /**
     * Room users seen with approved waiting status in onRoomUsersUpdated; onRemoveApproveRoster
     * searches it by user id. Entries are appended on every update, so the same user can appear
     * more than once.
     */
    private List<SessionRoster> approvedRosters = new ArrayList<>();
    /**
     * Created by subscribeRoomUsers and released by cleanup; while null, onApproved and onDenied
     * send nothing.
     */
    private BinderInteractorImpl binderInteractor;

    @Override
    public void initialize(Void aVoid) {
        // Registration lets the @Subscribe methods below receive events from the meeting bus;
        // cleanup must unregister to stop delivery.
        MxMeetBusProvider.register(this);
    }

    @Override
    public void cleanup() {
        MxMeetBusProvider.unregister(this);
        // Null when subscribeRoomUsers was never called.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(ParticipantView view) {
        this.view = view;
        // Each participant is cast to SessionRoster below, so a participant of any other type
        // throws ClassCastException here.
        List<Participant> participants = LiveMeetManager.getInst().getAllParticipants();
        this.view.setListItems(participants);
        for (Participant p : participants) {
            SessionRoster r = (SessionRoster) p;
            // If several participants report host or myself, the last one in list order wins.
            if (r.isHost()) {
                this.hostRoster = r;
            }
            if (p.isMyself()) {
                this.myRoster = r;
            }
        }
    }

    @Override
    public void onViewDestroy() {
        // Pending callbacks then skip their view updates instead of reaching a destroyed view.
        this.view = null;
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent event) {
        // Ids 1025, 1026 and 1027 go to roster enter, update and leave; 1028 and 1034 both lead to
        // onPresenterChanged; any other id is ignored.
        switch (event.getId()) {
            case 1025:
                if (view != null) view.onUserRosterEnter(event.roster);
                break;

            case 1026:
                if (view != null) view.onUserRosterUpdated(event.roster);
                break;

            case 1027:
                if (view != null) view.onUserRosterLeft(event.roster);
                break;

            case 1028:
                if (view != null) view.onPresenterChanged();
                break;

            case 1034:
                if (view != null) view.onPresenterChanged();
                break;
            default:
                break;
        }

    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetSelfEvent event) {
        // param1 is cast to Boolean and unboxed, so a null or non-Boolean value throws here.
        if (event.getId() == 267) {
            if (view != null) {
                view.canInviteMember(((Boolean) event.param1).booleanValue());
            }
        }
    }

    @Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent event) {
        if (event.getId() == 1797) {
            // The tag is cast unchecked and passed to the view as is.
            if (view != null) view.notifyAudioQualityUpdated((List<VoipProvider.VoipQualityData>) event.getTag());
        }
    }

    /**
     * Muting yourself goes through the VoIP provider when one exists; any other roster, or
     * yourself without a provider, goes through mutePeers as a one-element list. Both paths hide
     * the progress shown at the start, and only the mutePeers failure also shows an alert.
     */
    @Override
    public void mute(SessionRoster roster) {
        if (view != null) {
            view.showProgress();
        }
        if (roster.isMyself() && LiveMeetManager.getInst().getVoipProvider() != null) {
            Log.i(LOG_TAG, "mute: sent mute request to mms.");
            LiveMeetManager.getInst().getVoipProvider().muteSelf(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(final SessionError error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(LOG_TAG, "mute: sent mute request to biz.");
            List<Participant> rosters = new ArrayList<>();
            rosters.add(roster);
            LiveMeetManager.getInst().mutePeers(rosters, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(final SessionError error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showAlert(R.string.Audio_connection_failed_Please_try_again);
                    }
                }
            });
        }
    }

    /**
     * The VoIP path passes no callback and shows no progress, so it gets no completion feedback;
     * without a provider, myRoster is muted through mutePeers with progress and a failure alert.
     */
    @Override
    public void muteMyself() {
        if (LiveMeetManager.getInst().getVoipProvider() != null) {
            Log.i(LOG_TAG, "muteMyself: send mute request to mms.");
            LiveMeetManager.getInst().getVoipProvider().muteSelf(null);
        } else {
            Log.i(LOG_TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<Participant> rosters = new ArrayList<>();
            rosters.add(myRoster);
            LiveMeetManager.getInst().mutePeers(rosters, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(final SessionError error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showAlert(R.string.Audio_connection_failed_Please_try_again);
                    }
                }
            });
        }
    }

    /**
     * Same choice as muteMyself: the VoIP provider if present, otherwise unmutePeers with
     * myRoster; only the unmutePeers failure shows an alert.
     */
    @Override
    public void unmuteMyself() {
        if (view != null) {
            view.showProgress();
        }
        if (LiveMeetManager.getInst().getVoipProvider() != null) {
            Log.i(LOG_TAG, "unmuteMyself: send unmute request to mms.");
            LiveMeetManager.getInst().getVoipProvider().unmuteSelf(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(final SessionError error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(LOG_TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<Participant> rosters = new ArrayList<>();
            rosters.add(myRoster);
            LiveMeetManager.getInst().unmutePeers(rosters, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(final SessionError error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showAlert(R.string.Audio_connection_failed_Please_try_again);
                    }
                }
            });
        }
    }

    /**
     * Always uses unmutePeers, even for the current user; failure only hides the progress.
     */
    @Override
    public void unmute(SessionRoster roster) {
        List<Participant> rosters = new ArrayList<>();
        rosters.add(roster);
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInst().unmutePeers(rosters, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(final SessionError error) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Delegates with no callback, so this presenter learns nothing about the result.
     */
    @Override
    public void setHostTo(SessionRoster roster) {
        LiveMeetManager.getInst().setHostTo(roster);
    }

    @Override
    public void setPresenterTo(SessionRoster roster) {
        LiveMeetManager.getInst().setPresenterTo(roster);
    }

    @Override
    public void reInvite(SessionRoster roster) {
        if (roster == null) {
            Log.w(LOG_TAG, "reInvite(), <roster> cannot be null!");
            return;
        }

        String email = roster.getEmail();
        String participantId = roster.getParticipantId();
        String identifyId = roster.getIdentifyId();
        List<String> emails = new ArrayList<>();
        List<String> participantIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        List<String> identifyIds = new ArrayList<>();
        // A single user is invited by the first non-empty identifier in the order email, identify
        // id, participant id; for example, a roster with an empty email and identify id "x" goes
        // out only in identifyIds.
        if (!roster.isTeamRoster()) {
            if (!StringUtils.isEmpty(email)) {
                emails.add(email);
            } else if (!StringUtils.isEmpty(identifyId)) {
                identifyIds.add(identifyId);
            } else if (!StringUtils.isEmpty(participantId)) {
                participantIds.add(participantId);
            }
        } else {
            // Team rosters are invited by team id only; their email and other ids are not used.
            UserTeam team = roster.getTeam();
            if (team != null && !StringUtils.isEmpty(team.getTeamId())) {
                teamIds.add(team.getTeamId());
            }
        }
        // When no identifier was usable (all empty, or a team without an id), nothing is sent to
        // the server.
        if (emails.size() <= 0 && participantIds.size() <= 0 && teamIds.size() <= 0 && identifyIds.size() <= 0) {
            Log.w(LOG_TAG, "reInvite(), invalid parameters!");
            return;
        }
        LiveMeetManager.getInst().invite(emails, participantIds, identifyIds, teamIds, null, null,
                new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.showInviteSuccess();
                        }
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        // Failure is only logged; the view shows nothing.
                        Log.e(LOG_TAG, "invite(), errorCode={}, message={}",
                                error.getErrorCode(),
                                error.getErrorMessage());
                    }
                });
    }

    @Override
    public void reclaimHost() {
        LiveMeetManager.getInst().reclaimHost(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                //empty
            }

            @Override
            public void onFailed(SessionError sessionError) {
                ParticipantView view = ParticipantPresenterImpl.this.view;
            }
        });
    }

    @Override
    public void muteAll() {
        // Returns silently when no own roster exists, and sends nothing unless a meeting is in
        // progress.
        if (LiveMeetManager.getInst().getMyRoster() == null)
            return;
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInst().muteAll(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) view.showToastMessage(R.string.Muted_Successfully);
                }

                @Override
                public void onFailed(SessionError error) {
                    if (view != null) view.showAlert(R.string.Failed_to_Mute);
                }
            });
        }
    }

    /**
     * Progress is hidden on both outcomes; failure shows no alert.
     */
    @Override
    public void leaveVoip() {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInst().leaveAudio(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void sameUserWithHost() {
        sameUserWithHost(this.hostRoster);
    }

    @Override
    public void sameUserWithHost(SessionRoster roster) {
        // Without a host or own roster the footer is left unchanged.
        if (roster == null || myRoster == null) {
            return;
        }
        // When the given roster is the current user, the footer gets false without asking the
        // server.
        if (roster.isMyself()) {
            if (view != null) {
                view.updateFooterView(false);
            }
            return;
        }
        // Otherwise the footer gets true only when IsSameUser completes, and false when it fails.
        LiveMeetManager.getInst().IsSameUser(roster, myRoster, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.updateFooterView(true);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.updateFooterView(false);
                }
            }
        });
    }

    /**
     * Builds the interactor that onApproved and onDenied depend on, installs the room-user
     * callbacks, then subscribes; the initial list reaches the view through setRoomUsers.
     */
    @Override
    public void subscribeRoomUsers() {
        binderInteractor = new BinderInteractorImpl(LiveMeetManager.getInst().getBinderObject());
        binderInteractor.setOnRoomUserCallback(new BinderInteractor.OnRoomUserCallback() {
            public void onRoomUsersCreated(List<SessionRoster> roomUsers) {
                if (view != null) {
                    // The raw cast treats every participant as SessionRoster.
                    List<SessionRoster> rosters = (List) LiveMeetManager.getInst().getAllParticipants();
                    // createRosters is the same list object as roomUsers, so the removals below
                    // also shrink what the view receives.
                    List<SessionRoster> createRosters = roomUsers;
                    if (rosters != null && rosters.size() > 0) {
                        // Users already joined to the meet are approved right away
                        Iterator<SessionRoster> iterator = roomUsers.iterator();
                        while (iterator.hasNext()) {
                            SessionRoster current = iterator.next();
                            String userName = current.getUserId();
                            if (!StringUtils.isEmpty(userName)) {
                                for (SessionRoster participant : rosters) {
                                    String uN = participant.getUserId();
                                    SessionRoster.InviteState state = participant.getInvitedState();
                                    // A match needs equal user ids and the participant in JOINED
                                    // state; for example, room users A and B with A already joined
                                    // approves A and passes only B to the view.
                                    if (userName.equals(uN) &&  state == SessionRoster.InviteState.JOINED ) {
                                        iterator.remove();
                                        onApproved(current);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // If every room user was approved above, the view gets no call.
                    if (createRosters.size() > 0) {
                        view.onRoomUsersCreated(createRosters);
                    }
                }
            }

            public void onRoomUsersUpdated(List<SessionRoster> roomUsers) {
                // Approved users are recorded even when the view is null, and repeated updates add
                // the same user again.
                if (roomUsers != null && roomUsers.size() > 0) {
                    for (SessionRoster r : roomUsers) {
                        if (r.getWaitingStatus() == Constants.WaitingStatus.approved) {
                            approvedRosters.add(r);
                        }
                    }
                }
                if (view != null) {
                    view.onRoomUsersUpdate(roomUsers);
                }
            }

            public void onRoomUsersDeleted(List<SessionRoster> roomIds) {
                if (view != null) {
                    view.onRoomUsersDeleted(roomIds);
                }
            }
        });

        // A null initial list is not passed to the view; errors are only logged.
        binderInteractor.subscribeRoomUsers(new Interactor.Callback<List<SessionRoster>>() {
            @Override
            public void onCompleted(List<SessionRoster> meetRooms) {
                if (view != null && meetRooms != null) {
                    view.setRoomUsers(meetRooms);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "onError subscribeMeetRoom with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void onDenied(final SessionRoster roster) {
        if (binderInteractor != null) {
            // The result is ignored on both outcomes.
            binderInteractor.setRoomUserStatus(roster, Constants.WaitingStatus.denied, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void onApproved(final SessionRoster roster) {
        if (view != null) {
            view.showProgress();
        }
        if (binderInteractor != null) {
            // Progress is hidden on both outcomes, with no alert on error.
            binderInteractor.setRoomUserStatus(roster, Constants.WaitingStatus.approved, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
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
            });
        }
    }

    @Override
    public void onRemoveParticipant(SessionRoster roster) {
        // The outcome is only logged.
        LiveMeetManager.getInst().expelUser(roster, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(LOG_TAG, "onRemoveParticipant sucess");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "invonRemoveParticipantite(), errorCode={}, message={}",
                        errorCode,
                        message);
            }
        });
    }

    /**
     * Denies every approved entry whose user id equals that of the given roster and removes each
     * from approvedRosters; TextUtils.equals counts two null user ids as equal.
     */
    @Override
    public void onRemoveApproveRoster(SessionRoster rosterForDelete) {
        if (rosterForDelete == null) {
            return;
        }
        if (approvedRosters.size() <= 0) {
            return;
        }
        Iterator<SessionRoster> it = approvedRosters.iterator();
        while (it.hasNext()) {
            SessionRoster p = it.next();
            if (TextUtils.equals(rosterForDelete.getUserId(), p.getUserId())) {
                // The entry is removed even when onDenied sends nothing because the interactor is
                // null.
                onDenied(p);
                it.remove();
            }
        }
    }

    @Override
    public boolean isMeetLocked() {
        // Read from LiveMeetManager on each call; nothing is cached here.
        return LiveMeetManager.getInst().isMeetLocked();
    }
}
