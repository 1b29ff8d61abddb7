package com.belrazo.sdk.meet.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The current user's meets through a UserMeetsInteractor; starting and joining go through
 * LiveMeetManager and end in the MeetSession of the live meet.
 */
public class MeetRepoImpl implements MeetRepo {
    private static final String logTag = MeetRepoImpl.class.getSimpleName();
    private UserMeetsInteractor userMeetsInteractor;

    public MeetRepoImpl() {
    }

    private static List<Meet> toMeets(Collection<UserBinder> userBinders) {
        List<Meet> meets = new ArrayList<>();
        if (userBinders != null) {
            for (UserBinder userBinder : userBinders) {
                meets.add(new MeetImpl(userBinder));
            }
        }
        return meets;
    }

    private static void reportError(ApiCallback<?> callback, int errorCode, String errorMessage) {
        if (callback != null) {
            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
            errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
            callback.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<Meet> listener) {
        Log.d(logTag, "setOnChangedListener() called with: OnRepoChangedListener = {}", listener);
        if (listener != null) {
            if (userMeetsInteractor == null) {
                userMeetsInteractor = InteractorFactory.getInstance().makeUserMeetsInteractor();
            }
            userMeetsInteractor.setOnUserMeetCallback(new UserMeetsInteractor.OnUserMeetCallback() {
                @Override
                public void onMeetsCreated(List<UserBinder> binders) {
                    List<Meet> created = toMeets(binders);
                    if (created.size() > 0)
                        listener.onCreated(created);
                }

                @Override
                public void onMeetsUpdated(List<UserBinder> binders) {
                    List<Meet> updated = toMeets(binders);
                    if (updated.size() > 0)
                        listener.onUpdated(updated);
                }

                @Override
                public void onMeetsDeleted(List<UserBinder> binders) {
                    List<Meet> deleted = toMeets(binders);
                    if (deleted.size() > 0)
                        listener.onDeleted(deleted);
                }
            });
            userMeetsInteractor.subscribeMeets(null);
        } else {
            if (userMeetsInteractor != null) {
                userMeetsInteractor.unsubscribe();
            }
        }
    }

    @Override
    public List<Meet> getList() {
        List<Meet> meets = new ArrayList<>();
        for (UserBinder userBinder : UserBinderUtils.getAllUserBinders()) {
            if (userBinder != null && userBinder.isMeet()) {
                meets.add(new MeetImpl(userBinder));
            }
        }
        return meets;
    }

    @Override
    public void cleanup() {
        if (userMeetsInteractor != null) {
            userMeetsInteractor.unsubscribe();
            userMeetsInteractor.cleanup();
            userMeetsInteractor = null;
        }
    }

    @Override
    public void fetchMeets(@NonNull final ApiCallback<List<Meet>> callback) {
        Log.d(logTag, "fetchMeets() called");
        final UserMeetsInteractor interactor = InteractorFactory.getInstance().makeUserMeetsInteractor();
        interactor.subscribeMeets(new Interactor.Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> userBinders) {
                interactor.unsubscribe();
                callback.onCompleted(toMeets(userBinders));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                interactor.unsubscribe();
                Log.e(logTag, "fetchMeets: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                reportError(callback, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void deleteMeet(Meet meet, final ApiCallback<Void> callback) {
        Log.d(logTag, "deleteMeet() called with: meet = {}", meet);
        UserBinder userBinder = ((MeetImpl) meet).getUserBinder();
        InteractorFactory.getInstance().makeUserMeetsInteractor().deleteMeet(userBinder, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "deleteMeet: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                reportError(callback, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void acceptMeet(String meetID, final ApiCallback<Meet> callback) {
        Log.d(logTag, "acceptMeet() called with: meetID = {}", meetID);
        UserBinderUtils.queryMeetByMeetId(meetID, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(final UserBinder userBinder) {
                InteractorFactory.getInstance().makeUserMeetsInteractor().acceptMeet(userBinder, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (callback != null) {
                            callback.onCompleted(new MeetImpl(userBinder));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "acceptMeet: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        reportError(callback, errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void declineMeet(String meetID, final ApiCallback<Void> callback) {
        Log.d(logTag, "declineMeet() called with: meetID = {}", meetID);
        UserBinderUtils.queryMeetByMeetId(meetID, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                InteractorFactory.getInstance().makeUserMeetsInteractor().declineMeet(userBinder, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "declineMeet: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        reportError(callback, errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Reports the session of the live meet with the id, once its binder is loaded.
     */
    private static void completeWithSession(String meetId, final String agenda, final ApiCallback<MeetSession> callback) {
        UserBinderUtils.queryMeetByMeetId(meetId, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                final MeetSession meetSession = new MeetSessionImpl(userBinder);
                if (TextUtils.isEmpty(agenda)) {
                    if (callback != null) {
                        callback.onCompleted(meetSession);
                    }
                    return;
                }
                meetSession.getMeet().getMeetDetail().updateMeetAgenda(agenda, new ApiCallback<Meet>() {
                    @Override
                    public void onCompleted(Meet meet) {
                        if (callback != null) {
                            callback.onCompleted(meetSession);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void joinMeet(String meetId, final ApiCallback<MeetSession> callback) {
        Log.d(logTag, "joinMeet() called with: meetId = {}", meetId);
        LiveMeetManager.getInst().joinMeet(meetId, new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String sessionKey) {
                completeWithSession(sessionKey, null, callback);
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {
                completeWithSession(LiveMeetManager.getInst().getMeetId(), null, callback);
            }

            @Override
            public void onMeetJoinFailed(int errorCode, String message) {
                Log.e(logTag, "joinMeet: onMeetJoinFailed() called with: errorCode = {}, message = {}", errorCode, message);
                reportError(callback, errorCode, message);
            }
        }, null);
    }

    @Override
    public void startMeetWithMeetID(String meetID, final ApiCallback<MeetSession> callback) {
        Log.d(logTag, "startMeetWithMeetID() called with: meetID = {}", meetID);
        UserBinderUtils.queryMeetByMeetId(meetID, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                LiveMeetManager.getInst().startScheduledMeet(userBinder, new MxSessionProvider.MxSessionConfig(),
                        startCallback(null, callback), null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void startMeetWithTopic(String topic, ApiCallback<MeetSession> callback) {
        startMeetWithTopic(topic, null, null, callback);
    }

    /**
     * The agenda is set on the meet once it has started. The meet message goes with invitations;
     * a meet started here invites no one, so it is not sent.
     */
    @Override
    public void startMeetWithTopic(String topic, String agenda, String meetMessage, ApiCallback<MeetSession> callback) {
        Log.d(logTag, "startMeetWithTopic() called with: topic = {}, agenda = {}", topic, agenda);
        LiveMeetManager.getInst().startMeet(topic, null, startCallback(agenda, callback));
    }

    private static LiveMeetManager.OnMeetStartCallback startCallback(final String agenda, final ApiCallback<MeetSession> callback) {
        return new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String sessionKey) {
                completeWithSession(sessionKey, agenda, callback);
            }

            @Override
            public void onMeetStartFailed(int errorCode, String message) {
                Log.e(logTag, "startMeet: onMeetStartFailed() called with: errorCode = {}, message = {}", errorCode, message);
                reportError(callback, errorCode, message);
            }
        };
    }
}
