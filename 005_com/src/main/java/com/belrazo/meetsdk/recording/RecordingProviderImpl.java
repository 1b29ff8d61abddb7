/*
 * Turns recording commands into requests to the binder SDK. Each of the four public recording
 * calls logs and then goes through sendRecordingState. That method builds a SET_RECORDING_STATE
 * request for the live session's binder and reports the outcome to the caller's callback. Both
 * collaborators come from the constructor and are cleared by cleanup. After cleanup,
 * getRecordingStatus answers STOPPED, and sending a state needs both fields to still be set.
 */
package com.belrazo.meetsdk.recording;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.RecordingProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;

import java.util.UUID;

public class RecordingProviderImpl implements RecordingProvider {
    private static final String logTag = RecordingProviderImpl.class.getSimpleName();
    private MxBinderSdk binderSdk;
    private LiveSessionInteractor liveSessionInteractor;

    public RecordingProviderImpl(MxBinderSdk sdk, LiveSessionInteractor interactor) {
        binderSdk = sdk;
        liveSessionInteractor = interactor;
    }

    public void init() {
    }

    /**
     * Drops both references. After this, getRecordingStatus falls back to STOPPED, and recording
     * calls must not be made because sendRecordingState dereferences both fields.
     */
    public void cleanup() {
        binderSdk = null;
        liveSessionInteractor = null;
    }

    @Override
    public void startRecording(final ApiCallback<Void> callback) {
        Log.w(logTag, "startRecording callback=" + callback);
        sendRecordingState(RecordingStatus.STARTED, callback);
    }

    @Override
    public void pauseRecording(final ApiCallback<Void> callback) {
        Log.w(logTag, "pauseRecording callback=" + callback);
        sendRecordingState(RecordingStatus.PAUSED, callback);
    }

    @Override
    public void stopRecording(ApiCallback<Void> callback) {
        Log.w(logTag, "stopRecording callback=" + callback);
        sendRecordingState(RecordingStatus.STOPPED, callback);
    }

    @Override
    public void resumeRecording(ApiCallback<Void> callback) {
        Log.w(logTag, "resumeRecording callback=" + callback);
        sendRecordingState(RecordingStatus.RESUMED, callback);

    }

    @Override
    public RecordingStatus getRecordingStatus() {
        // Without an interactor, for example after cleanup, the status reads as STOPPED instead of
        // failing.
        if (liveSessionInteractor == null) {
            return RecordingStatus.STOPPED;
        } else {
            return RecordingStatus.valueOf(liveSessionInteractor.getRecordingState());
        }
    }

    /**
     * Each call gets a fresh random UUID as its request id. The object id ties the request to the
     * current session's binder, and the status is sent as its value() under the key state.
     */
    private void sendRecordingState(RecordingStatus state, final ApiCallback<Void> callback) {
        JsonRequest jsonRequest = new JsonRequest("SET_RECORDING_STATE");
        jsonRequest.setObjectId(liveSessionInteractor.getBinderId());
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.addDataItem("state", state.value());
        binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                // Success calls onCompleted with null because the result type is Void. A request
                // that is done but unsuccessful goes to onFailed, or is only logged when no
                // callback was given. A response that is neither successful nor done is ignored,
                // and errorMsg is not read.
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (response.isRequestDone()) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response));
                    } else {
                        Log.e(logTag, "setRecordingState failed. response=" + response);
                    }
                }
            }
        });
    }


}
