/*
 * Finishes the owner's join path that QueryMeetCallback starts after a binder load. Both outcomes
 * put an "auto_recording" item on the pending join request and pass that request and the caller's
 * callback to joinMeet on the live-session implementation held by QueryMeetCallback. They then
 * call cleanup on the temporary BinderInteractor. On success this happens only when the interactor
 * is non-null, and the flag then comes from the loaded binder. On error the join always goes
 * ahead, with the flag set to false.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Constants;
import com.belrazo.util.Log;

class BinderLoadCallback implements Interactor.Callback<Constants.BinderState> {
    final BinderInteractor interactor;
    final QueryMeetCallback queryMeetCallback;

    BinderLoadCallback(QueryMeetCallback queryMeetCallback, BinderInteractor interactor) {
        this.queryMeetCallback = queryMeetCallback;
        this.interactor = interactor;
    }

    @Override
    public void onCompleted(Constants.BinderState binderState) {
        Log.i(LiveSessionInteractorImpl.logTag , "load: completed");
        BinderInteractor binderInteractor = this.interactor;
        if (binderInteractor != null) {
            // The flag is read from the binder that has just loaded. If the interactor were null,
            // no join request would go out at all.
            this.queryMeetCallback.request.addDataItem("auto_recording" , Boolean.valueOf(binderInteractor.isMeetAutoRecordingEnabled()));
            QueryMeetCallback queryMeetCallback = this.queryMeetCallback;
            queryMeetCallback.impl.joinMeet(queryMeetCallback.request , queryMeetCallback.callback);
            // Cleanup comes after joinMeet, because isMeetAutoRecordingEnabled has to be read from
            // the loaded interactor first.
            this.interactor.cleanup();
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(LiveSessionInteractorImpl.logTag , "load: errorCode={}, message={}" , Integer.valueOf(errorCode) , errorMessage);
        // A failed load must not block the join, so the request goes out with auto recording off.
        this.queryMeetCallback.request.addDataItem("auto_recording" , Boolean.valueOf(false));
        QueryMeetCallback queryMeetCallback = this.queryMeetCallback;
        queryMeetCallback.impl.joinMeet(queryMeetCallback.request , queryMeetCallback.callback);
        BinderInteractor binderInteractor = this.interactor;
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }
    }
}
