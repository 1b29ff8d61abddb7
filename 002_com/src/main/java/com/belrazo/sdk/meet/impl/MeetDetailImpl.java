/*
 * Edits a meet's topic or agenda in two asynchronous steps. First the meet's binder is loaded
 * through the binder interactor. Only when that load succeeds is the user-meets interactor asked
 * to update the meet. Each step has its own static callback class, and the inner callback holds
 * the outer one so it can reach the caller's ApiCallback. On success the caller gets a new
 * MeetImpl built from the updated UserBinder; a failure in either step is turned into an SDK error
 * code and message before it is passed on. Both interactors come from InteractorFactory at
 * construction and are released by cleanup.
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

public class MeetDetailImpl implements MeetDetail {
    final static String TAG = "MeetDetailImpl";
    /**
     * The meet being edited. Both update methods cast it to MeetImpl to reach its UserBinder, so
     * it must be a MeetImpl instance.
     */
    final Meet meet;
    final UserMeetsInteractor userMeetsInteractor;
    final BinderInteractor binderInteractor;

    public MeetDetailImpl(Meet meet) {
        this.meet = meet;
        // Both interactors are made once per instance and shared by the topic and agenda flows
        // until cleanup releases them.
        this.userMeetsInteractor = InteractorFactory.getInstance().makeUserMeetsInteractor();
        this.binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();

    }

    @Override
    public void updateMeetTopic(String topic, @NonNull ApiCallback<Meet> apiCallback) {
        Log.i(TAG, "updateMeetTopic() called with: meetID = {}, new topic = {}, apiCallback = {}", meet.getID(), topic, apiCallback);
        // The update itself runs only from UpdateTopicBinderCallback.onCompleted, after the load
        // by binder ID succeeds. That callback keeps the new topic until then and also reads the
        // auto-recording flag from this same binderInteractor.
        UserBinderUtils.loadBinder(this.binderInteractor, ((MeetImpl)meet).getUserBinder().getBinderId(), new UpdateTopicBinderCallback(this, topic, apiCallback));
    }

    @Override
    public void updateMeetAgenda(String agenda, @NonNull ApiCallback<Meet> apiCallback) {
        Log.i(TAG, "updateMeetAgenda() called with: meetID = {}, new agenda = {}, apiCallback = {}", meet.getID(), agenda, apiCallback);
        // Same two-step flow as updateMeetTopic, with the agenda carried by
        // UpdateAgendaBinderCallback instead of a topic.
        UserBinderUtils.loadBinder(this.binderInteractor, ((MeetImpl)meet).getUserBinder().getBinderId(), new UpdateAgendaBinderCallback(this, agenda, apiCallback));

    }

    @Override
    public void cleanup() {
        // Each interactor is released only if it is present, so a null one does not stop the other
        // from being cleaned up.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }
        if (userMeetsInteractor != null) {
            userMeetsInteractor.cleanup();
        }
    }

    static class UpdateTopicBinderCallback implements ApiCallback<BinderObject> {
        final MeetDetailImpl meetDetail;
        final String topic;
        final ApiCallback callback;

        UpdateTopicBinderCallback(MeetDetailImpl meetDetail, String topic, ApiCallback callback) {
            this.meetDetail = meetDetail;
            this.topic = topic;
            this.callback = callback;
        }

        @Override
        public void onCompleted(BinderObject object) {
            Log.i(TAG, "updateMeetTopic() loadBinder() success!");
            if (meetDetail.userMeetsInteractor != null) {
                // Only the topic slot carries the new value: the times are passed as 0L and the
                // other text slots as null, the agenda included. The auto-recording flag is
                // re-sent from the binder interactor's current value. If userMeetsInteractor is
                // null, no update is made and the caller's callback receives no call.
                meetDetail.userMeetsInteractor.updateMeet(((MeetImpl)meetDetail.meet).getUserBinder(), topic, 0L, 0L, null, null,
                        meetDetail.binderInteractor.isMeetAutoRecordingEnabled(), null, null, null, new UpdateTopicMeetCallback(this));
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.e(TAG, "updateMeetTopic() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
            // The message is looked up from the converted code, so the text from loadBinder is
            // only logged and never reaches the caller.
            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
            errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
            callback.onError(errorCode, errorMessage);
        }

        static class UpdateTopicMeetCallback implements Interactor.Callback<UserBinder> {
            final UpdateTopicBinderCallback binderCallback;

            UpdateTopicMeetCallback(UpdateTopicBinderCallback binderCallback) {
                this.binderCallback = binderCallback;
            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.i(TAG, "updateMeetTopic() success!");
                // The caller gets a new MeetImpl over the returned UserBinder. The Meet this
                // detail was made from keeps its old topic, because MeetImpl copies its fields
                // once into final fields.
                binderCallback.callback.onCompleted(new MeetImpl(userBinder));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateMeetTopic() failed with errorCode = {}, error message = {}", errorCode, errorMessage);
                // Same conversion as the load step: the raw code is mapped to an SDK code, and
                // that SDK code alone chooses the message passed on.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                binderCallback.callback.onError(errorCode, errorMessage);
            }
        }
    }

    static class UpdateAgendaBinderCallback implements ApiCallback<BinderObject> {
        final MeetDetailImpl meetDetail;
        final String agenda;
        final ApiCallback callback;

        UpdateAgendaBinderCallback(MeetDetailImpl meetDetail, String agenda, ApiCallback callback) {
            this.meetDetail = meetDetail;
            this.agenda = agenda;
            this.callback = callback;
        }

        @Override
        public void onCompleted(BinderObject object) {
            Log.i(TAG, "updateMeetAgenda() loadBinder() success!");
            if (meetDetail.userMeetsInteractor != null) {
                // Differs from the topic flow only in which slots are set: the topic slot is null
                // and the agenda goes in the sixth argument, with the times, other text and
                // auto-recording handled the same way.
                meetDetail.userMeetsInteractor.updateMeet(((MeetImpl)meetDetail.meet).getUserBinder(), null, 0L, 0L, null, agenda,
                        meetDetail.binderInteractor.isMeetAutoRecordingEnabled(), null, null, null, new UpdateAgendaMeetCallback(this));
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.e(TAG, "updateMeetAgenda() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
            errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
            callback.onError(errorCode, errorMessage);
        }

        static class UpdateAgendaMeetCallback implements Interactor.Callback<UserBinder> {
            final UpdateAgendaBinderCallback binderCallback;

            UpdateAgendaMeetCallback(UpdateAgendaBinderCallback binderCallback) {
                this.binderCallback = binderCallback;
            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.i(TAG, "updateMeetAgenda() success!");
                // As in the topic flow, a new MeetImpl is returned; the Meet held by this detail
                // still shows the old agenda.
                binderCallback.callback.onCompleted(new MeetImpl(userBinder));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The updateMeet error is logged raw, then converted to an SDK code and message
                // before reaching the caller.
                Log.e(TAG, "updateMeetAgenda() failed with errorCode = {}, error message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                binderCallback.callback.onError(errorCode, errorMessage);
            }
        }
    }
}
