/*
 * Contract for watching the status of a single meet, identified by the id passed to init, with
 * results delivered through OnMeetStatusCallback. subscribe and unsubscribe take no arguments, so
 * the id and callback come from init.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

public interface MeetStatusInteractor extends Interactor {

    interface OnMeetStatusCallback {
        void onSubscribeMeetFailed(int errorCode, String message);

        void onUserJoined();

        /**
         * Carries a leave count and the milliseconds remaining.
         */
        void onUserNotJoin(int leaveCount, long milliesLeft);

        void onMeetEnded();

        @Deprecated
        void onUserDeclined();

        void onRSVPStatusChanged(int rsvpStatus);
    }

    void init(@NonNull String id, OnMeetStatusCallback callback);

    void subscribe();

    void unsubscribe();

    void cleanup();
}
