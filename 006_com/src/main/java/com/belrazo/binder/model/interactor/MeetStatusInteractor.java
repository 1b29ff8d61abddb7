/*
 * Contract for watching who joins and leaves a meet: init supplies the meet binder and listener,
 * subscribe starts delivery and unsubscribe stops it, with results arriving through
 * OnMeetStatusCallback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;

public interface MeetStatusInteractor extends Interactor {
    void init(UserBinder binder, OnMeetStatusCallback callback);

    void subscribe();

    void unsubscribe();

    interface OnMeetStatusCallback {
        void onUserNotJoin();

        void onUserRosterEnter(SessionRoster roster);

        void onUserRosterLeft(SessionRoster roster);

        void onMeetEnded();

        void onSubscribeMeetFailed(int errCode, String errDesc);

    }

}
