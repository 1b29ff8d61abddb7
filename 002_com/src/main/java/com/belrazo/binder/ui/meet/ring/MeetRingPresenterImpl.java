/*
 * Drives the incoming-meet ring screen. initialize stores the meet binder and starts two
 * subscriptions, meet status and user binders, whose callbacks stop the ring or dismiss the view.
 * onViewCreate attaches the view and arms a 30-second auto-dismiss, and onViewDestroy detaches it.
 * checkJoin either joins directly or, for a personal room, subscribes the meet room and then its
 * users through RoomUsersCallback and CreateRoomUserCallback, which read this presenter's
 * package-private view and binderInteractor. Every view call is null-checked because the view is
 * cleared on detach, and cleanup releases all subscriptions and the handler.
 */
package com.belrazo.binder.ui.meet.ring;

import android.os.Handler;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MeetStatusInteractor;
import com.belrazo.binder.model.interactor.MeetStatusInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.List;

public class MeetRingPresenterImpl implements MeetRingPresenter, MeetStatusInteractor.OnMeetStatusCallback,
        UserBindersInteractor.OnUserBinderCallback {
    static final String TAG = MeetRingPresenterImpl.class.getSimpleName();
    private Handler handler = new Handler();
    /**
     * Package-private so CreateRoomUserCallback can reach the view; null before onViewCreate and
     * after onViewDestroy.
     */
    MeetRingView view;
    private MeetStatusInteractor statusInteractor;
    private UserBindersInteractor userBindersInteractor;
    private UserBinder meetBinder;
    /**
     * Keeps the pending auto-dismiss so cleanup can cancel exactly that runnable.
     */
    private Runnable dismissRunnable = null;
    /**
     * Set by subscribeRoomUsers and read by RoomUsersCallback to create the room user, so it must
     * be assigned before that callback runs.
     */
    BinderInteractorImpl binderInteractor;

    private void subscribeRoomUsers(BinderObject object, String meetId) {
        // Each call replaces any earlier interactor; the callback gets this presenter so it can
        // carry the join flow on.
        binderInteractor = new BinderInteractorImpl(object);
        binderInteractor.subscribeRoomUsers(new RoomUsersCallback(this, object, meetId));
    }

    @Override
    public void initialize(UserBinder meetBinder) {
        this.meetBinder = meetBinder;

        // Status events for the meet's session key arrive on this presenter through the status
        // callbacks below.
        statusInteractor = new MeetStatusInteractorImpl();
        statusInteractor.init(meetBinder.getSessionKey(), this);
        statusInteractor.subscribe();

        userBindersInteractor = new UserBindersInteractorImpl();
        userBindersInteractor.setOnUserBinderCallback(this);
        // Only deletions matter here; the created and updated handlers do nothing.
        userBindersInteractor.subscribe(false, null);
    }

    @Override
    public void onUserBindersCreated(List<UserBinder> binders) {

    }

    @Override
    public void onUserBindersUpdated(List<UserBinder> binders) {

    }

    @Override
    public void onUserBindersDeleted(List<UserBinder> binders) {
        if (binders == null) {
            return;
        }
        for (UserBinder binder : binders) {
            Log.i(TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", binder, meetBinder);
            // The ring is dismissed only when the meet binder itself is deleted; break stops after
            // the first match so dismiss runs once.
            if (view != null && binder != null && binder.equals(meetBinder)) {
                view.dismiss();
                break;
            }
        }
    }

    @Override
    public void cleanup() {
        // Each resource is released and then nulled, so a second cleanup call finds everything
        // null and does nothing.
        if (statusInteractor != null) {
            statusInteractor.unsubscribe();
            statusInteractor = null;
        }

        if (userBindersInteractor != null) {
            userBindersInteractor.cleanup();
            userBindersInteractor = null;
        }

        if (handler != null) {
            // Removes the pending auto-dismiss before dropping the handler so it cannot fire on a
            // cleaned-up presenter.
            handler.removeCallbacks(dismissRunnable);
            handler = null;
            dismissRunnable = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(MeetRingView view) {
        this.view = view;
        // 30 * 1000 ms is 30 seconds; the ring closes by itself unless onViewDestroy or cleanup
        // removes this runnable first, and the runnable rechecks the view before dismissing.
        handler.postDelayed(dismissRunnable = new Runnable() {
            @Override
            public void run() {
                if (MeetRingPresenterImpl.this.view != null) {
                    MeetRingPresenterImpl.this.view.dismiss();
                }
            }
        }, 30 * 1000);
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
        // A null token removes every pending callback and message on this handler, including the
        // auto-dismiss.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void joinMeet() {
        // Joining is delegated to LiveMeetManager; only success navigates, while a failure is just
        // logged and the ring screen stays up.
        LiveMeetManager.getInst().joinScheduledMeet(meetBinder, new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetId) {
                Log.i(TAG, "onMeetJoined: meetId={}", meetId);
                if (view != null) {
                    view.navigateToMeet();
                }
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "onMeetJoinFailed: errCode={}, errMsg={}", errCode, errMsg);
            }
        });
    }

    @Override
    public void onSubscribeMeetFailed(int error, String errorMsg) {
        Log.e(TAG, "onSubscribeMeetFailed(), code={}, message={}", error, errorMsg);
    }

    @Override
    public void onUserJoined() {
        Log.i(TAG, "onUserJoined()");
        if (view != null) {
            // Stops the ring sound without dismissing the screen.
            view.stopRing();
        }
    }

    public void onUserRosterLeft(SessionRoster roster) {
        Log.i(TAG, "onUserRosterLeft()");
    }

    @Override
    public void onUserNotJoin(int leaveCount, long milliesLeft) {
        Log.i(TAG, "onUserNotJoin()");
    }

    @Override
    public void onMeetEnded() {
        Log.i(TAG, "onMeetEnded()");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    @Override
    public void onUserDeclined() {
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onRSVPStatusChanged(int rsvpStatus) {
    }

    @Override
    public void checkJoin(String meetId) {
        // Personal rooms need a lock and room-user check before joining; any other meet, or a null
        // binder, joins straight away.
        if (meetBinder != null && meetBinder.getInnerBinder().isPersonalRoom()) {
            // Status updates are stopped before the room flow so status callbacks no longer act on
            // this ring.
            statusInteractor.unsubscribe();
            MyProfileInteractorImpl.getInstance().subscribeMeetRoom(
                    meetId, new Interactor.Callback<BinderObject>() {
                        @Override
                        public void onCompleted(BinderObject object) {
                            if (object != null) {
                                // A locked room shows the not-available view instead of joining,
                                // and an unlocked one goes on to the room-user check; a null
                                // object does nothing.
                                if (object.isMeetLocked()) {
                                    if (view != null) {
                                        view.showNotAvailable(object);
                                    }
                                } else {
                                    subscribeRoomUsers(object, meetId);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}",
                                    errorCode, message);
                        }
                    });
        } else {
            joinMeet();
        }
    }

    @Override
    public void dismiss() {
        // UC meets are also declined through a fresh interactor; the view is dismissed right after
        // the request is sent, whatever its result.
        if (meetBinder != null && meetBinder.isUCMeet()) {
            UserBindersInteractor interactor = new UserBindersInteractorImpl();
            interactor.declineBinder(meetBinder, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "declineBinder: completed");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "declineBinder: errorCode={}, message={}", errorCode, message);
                }
            });
        }
        if (this.view != null) {
            this.view.dismiss();
        }
    }
}
