/*
 * Presents the meeting waiting room: it joins meets through LiveMeetManager, watches the room's
 * user rosters through a BinderInteractorImpl, and sends the results to a WaitingRoomView.
 * onViewCreate attaches the view and registers on two event buses, and onViewDestroy unregisters
 * from them. Each view call is guarded by a null check. The current user's roster is kept in
 * myRoster, refreshed from subscription results and room-user callbacks, and once it is approved
 * the view is told to auto-join a single time. checkJoin and createRoomUser start callback chains
 * that live in the companion callback classes.
 */
package com.belrazo.binder.ui.meet.meetroom;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;

public class WaitingRoomPresenterImpl implements WaitingRoomPresenter, BinderInteractor.OnRoomUserCallback {

    /**
     * Also used by the companion callback classes for their error logs.
     */
    static final String TAG = WaitingRoomPresenterImpl.class.getSimpleName();
    /**
     * Package-visible so the callback classes can reach it; null until onViewCreate.
     */
    WaitingRoomView view;
    /**
     * Set by initialize or createRoomUser; cleanup releases it and sets it to null.
     */
    BinderInteractorImpl interactor;
    /**
     * The current user's roster entry; leaveMeetRoom needs it, and onRoomUsersDeleted clears it.
     */
    private SessionRoster myRoster;

    @Override
    public void checkHostExist(String sessionKey) {
    }

    @Override
    public void joinMeet(String sessionKey, String displayName) {
        if(view != null) {
            view.showProgress();
        }
        // Joins anonymously under the display name; both outcomes hide the progress shown above.
        LiveMeetManager.getInst().joinSessionAsAnonymousForApp(displayName, sessionKey, new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String sessionKey) {
                Log.i(TAG, "onMeetJoined(), meetId={}", sessionKey);
                if(view != null) {
                    view.hideProgress();
                    view.joinMeetSuccess();
                }
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus status) {

            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                if(view != null) {
                    view.hideProgress();
                    Log.w(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
                    // Only error codes 413 and 130 show the error with its code and message; every
                    // other code shows the limit error instead.
                    if(errCode == 413 || errCode == 130){
                        view.showJoinError(errCode, errMsg);
                    }else {
                        view.showJoinErrorLimit();
                    }
                }
            }
        });
    }

    @Override
    public void joinAudio() {

    }

    @Override
    public void initialize(BinderObject binder) {
        // A null binder leaves interactor unset, so onViewCreate then skips the roster
        // subscription and leaveMeetRoom sends nothing.
        if (binder != null) {
            interactor = new BinderInteractorImpl(binder);
            // Routes onRoomUsersCreated, onRoomUsersUpdated and onRoomUsersDeleted to this
            // presenter.
            interactor.setOnRoomUserCallback(this);
        }
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            // Nulled so that later calls such as leaveMeetRoom skip it.
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(WaitingRoomView waitingRoomView) {
        this.view = waitingRoomView;
        // Needed for the @Subscribe handlers below to receive events; onViewDestroy undoes both
        // registrations.
        BusProvider.getInstance().register(this);
        MxMeetBusProvider.register(this);

        // The roster subscription starts only if initialize ran before this with a non-null
        // binder.
        if (interactor != null) {
            interactor.subscribeRoomUsers(new Interactor.Callback<List<SessionRoster>>() {
                @Override
                public void onCompleted(List<SessionRoster> sessionRosters) {
                    Log.i(TAG, "subscribeRoomUsers==" + sessionRosters);
                    if (sessionRosters != null) {
                        for (SessionRoster roster : sessionRosters) {
                            // Each roster flagged as myself overwrites myRoster. If it is approved
                            // and no auto-join has happened yet, the view auto-joins, and
                            // autoJoined blocks repeats here and in onRoomUsersUpdated.
                            if (roster.isMyself()) {
                                myRoster = roster;

                                if (myRoster.getWaitingStatus() == Constants.WaitingStatus.approved) {
                                    if (!autoJoined) {
                                        if (view != null) {
                                            view.autoJoinMeet();
                                        }
                                        autoJoined = true;
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        BusProvider.getInstance().unregister(this);
        MxMeetBusProvider.unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent event) {
        // Only event id 1025 carrying a host roster lets the others join and reports success to
        // the view.
        if (event.getId() == 1025) {
            SessionRoster roster = event.roster;
            if (null != roster && roster.isHost()) {
                LiveMeetManager.getInst().joinOthersAfterHostJoined();
                if (view != null) {
                    view.joinMeetSuccess();
                }
            }
        }

    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Closing the limited-participant dialog takes the view out of the meeting room.
        if (event.getId() == ActionEvent.ACTION_EVENT_LIMITE_PARTICIPANT_DIALOG_DISMISS) {
            if (view != null) {
                view.leaveMeetingRoom();
            }
        }
    }

    @Override
    public void leaveMeetRoom() {
        // With no known own roster or no interactor, nothing is sent; the result is only logged.
        if (myRoster != null && interactor != null) {
            interactor.leaveWaitingRoom(myRoster, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "leaveMeetRoom");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void subscribeRoomUsers(BinderObject binder) {

    }

    @Override
    public void onRoomUsersCreated(List<SessionRoster> rosters) {
        Log.i(TAG, "onRoomUsersCreated==" + rosters);
        // Records the own roster without the approval check that onRoomUsersUpdated applies.
        if (rosters != null) {
            for (SessionRoster roster : rosters) {
                if (roster.isMyself()) {
                    myRoster = roster;
                }
            }
        }
    }

    @Override
    public void onRoomUsersUpdated(List<SessionRoster> rosters) {
        Log.i(TAG, "onRoomUsersUpdated==" + rosters);
        if (rosters != null) {
            // Updates are ignored until myRoster has been set by the subscription or by
            // onRoomUsersCreated.
            if (myRoster == null) {
                return;
            }
            for (SessionRoster roster : rosters) {
                if (roster.isMyself()) {
                    myRoster = roster;
                    // Approved auto-joins at most once, while denied shows the not-available state
                    // on every such update.
                    if (myRoster.getWaitingStatus() == Constants.WaitingStatus.approved) {
                        if (!autoJoined) {
                            if (view != null) {
                                view.autoJoinMeet();
                            }
                            autoJoined = true;
                        }
                    } else if (myRoster.getWaitingStatus() == Constants.WaitingStatus.denied) {
                        if (view != null) {
                            view.showNotAvailable();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRoomUsersDeleted(List<SessionRoster> rosters) {
        Log.i(TAG, "onRoomUsersDeleted==" + rosters);
        // Any deletion clears myRoster, whichever rosters were deleted, so later updates are
        // ignored and leaveMeetRoom sends nothing.
        myRoster = null;
    }

    /**
     * Only ever set to true, so one presenter instance tells the view to auto-join at most once.
     */
    private boolean autoJoined = false;

    @Override
    public void autoJoinMeet(String sessionKey) {
        if(view != null) {
            view.showProgress();
        }
        // Unlike joinMeet, every failure here shows the error with its code and message.
        LiveMeetManager.getInst().joinMeet(sessionKey, new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String sessionKey) {
                if(view != null) {
                    view.hideProgress();
                    view.joinMeetSuccess();
                }
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus status) {

            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                if(view != null) {
                    view.hideProgress();
                    view.showJoinError(errCode,errMsg);
                }
            }
        }, null);
    }

    @Override
    public void checkJoin(final String meetId) {
        // Starts the chain CheckJoinCallback, then SubscribeMeetRoomCallback.
        MyProfileInteractorImpl.getInstance().checkIsMeetRoom(meetId, new CheckJoinCallback(this, meetId));
    }

    @Override
    public void createRoomUser(final String meetId, final BinderObject binder, final String displayName) {
        if(view != null) {
            view.showProgress();
        }
        // Builds a new interactor for the given binder and registers this presenter before
        // subscribing, so both the room-user callbacks and SubscribeRoomUsersCallback work on it.
        interactor = new BinderInteractorImpl(binder);
        interactor.setOnRoomUserCallback(this);
        interactor.subscribeRoomUsers(new SubscribeRoomUsersCallback(this, meetId, displayName, binder));
    }
}
