/*
 * Operations the ring presenter drives on its screen: closing, stopping the ring, meet end, and
 * routing to the meet or waiting room.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpView;

public interface MeetRingView extends MvpView {
    void dismiss();

    void stopRing();

    void onMeetEnded();

    void navigateToMeet();

    void enterWaitingRoom(BinderObject binderObject, String chatId);

    void showNotAvailable(BinderObject object);
}
