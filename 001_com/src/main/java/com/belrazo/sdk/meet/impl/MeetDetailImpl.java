/*
 * Edits a meet's topic or agenda in two asynchronous steps and reports the outcome as a fresh Meet
 * or an SDK error. Each update first loads the meet's binder through UserBinderUtils with
 * binderInteractor. Only when that load succeeds does it send updateMeet through
 * userMeetsInteractor with the UserBinder held by the MeetImpl. Both update methods cast the given
 * meet to MeetImpl to reach that UserBinder, so the meet passed to the constructor must be a
 * MeetImpl. The two interactors are created per instance and released together by cleanup.
 */
package com.belrazo.sdk.meet.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetDetail;
import com.belrazo.util.Log;

/**
 * The internal MeetDetail implementation class
 */
public class MeetDetailImpl implements MeetDetail {
    private static final String logTag = MeetDetailImpl.class.getSimpleName();

    /**
     * Used to load the binder before each update, and asked afterwards for the auto-recording flag
     * that is passed to updateMeet.
     */
    private final BinderInteractor binderInteractor;
    private final UserMeetsInteractor userMeetsInteractor;
    private final Meet meet;


    /**
     * Each instance gets its own pair of interactors from the factory singleton; cleanup is what
     * releases them.
     */
    public MeetDetailImpl(Meet meet) {
        this.meet = meet;
        this.userMeetsInteractor = InteractorFactory.getInstance().makeUserMeetsInteractor();
        this.binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
    }

    @Override
    public void updateMeetTopic(String newTopic, @NonNull final ApiCallback<Meet> apiCallback) {
        Log.i(logTag, "updateMeetTopic() called with: meetID = {}, new topic = {}, apiCallback = {}", meet.getID(), newTopic, apiCallback);
        // The update runs only inside the success branch of this load, so any failure to load the
        // binder ends the call in onError without updateMeet being sent.
        UserBinderUtils.loadBinder(binderInteractor, ((MeetImpl) meet).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject result) {
                Log.i(logTag, "updateMeetTopic() loadBinder() success!");
                if (userMeetsInteractor != null) {
                    // The new topic goes in the name slot, with null for the agenda and zeros for
                    // the two numeric arguments. The auto-recording value is read from
                    // binderInteractor after the load has completed.
                    userMeetsInteractor.updateMeet(((MeetImpl) meet).getUserBinder(), newTopic, 0, 0, null, binderInteractor.isMeetAutoRecordingEnabled(), null, new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            Log.i(logTag, "updateMeetTopic() success!");
                            // The result is a new MeetImpl built from the returned UserBinder. The
                            // original meet copied its topic into a final field when it was built,
                            // so only the returned object shows the new topic.
                            apiCallback.onCompleted(new MeetImpl(userBinder));
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(logTag, "updateMeetTopic() failed with errorCode = {}, error message = {}", errorCode, message);
                            // The interactor's code is mapped to an SDK code, and the message is
                            // rebuilt from that SDK code. The server's own message reaches only
                            // the log.
                            int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                            apiCallback.onError(errCode, errMsg);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "updateMeetTopic() loadBinder() failed, errorCode={}, message={}", errorCode, errorMsg);
                // A load failure is converted the same way as an update failure, so the caller
                // gets the same kind of error whichever step fails.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void updateMeetAgenda(String newAgenda, @NonNull final ApiCallback<Meet> apiCallback) {
        Log.i(logTag, "updateMeetAgenda() called with: meetID = {}, new agenda = {}, apiCallback = {}", meet.getID(), newAgenda, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((MeetImpl) meet).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject result) {
                Log.i(logTag, "updateMeetAgenda() loadBinder() success!");
                if (userMeetsInteractor != null) {
                    // This mirrors updateMeetTopic with the slots reversed: the topic is null and
                    // the new agenda fills the agenda argument.
                    userMeetsInteractor.updateMeet(((MeetImpl) meet).getUserBinder(), null, 0, 0, newAgenda, binderInteractor.isMeetAutoRecordingEnabled(), null, new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            Log.i(logTag, "updateMeetAgenda() success!");
                            apiCallback.onCompleted(new MeetImpl(userBinder));
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(logTag, "updateMeetAgenda() failed with errorCode = {}, error message = {}", errorCode, message);
                            int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                            apiCallback.onError(errCode, errMsg);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "updateMeetAgenda() loadBinder() failed, errorCode={}, message={}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Each interactor is checked for null and cleaned up independently, so one being absent does
     * not stop the other from being released.
     */
    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }
        if (userMeetsInteractor != null) {
            userMeetsInteractor.cleanup();
        }

    }
}
