/*
 * Declares three presenter operations, one taking a meet key string, on an MvpPresenter typed with
 * MeetRingView and UserBinder.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface MeetRingPresenter extends MvpPresenter<MeetRingView, UserBinder> {
    void joinMeet();
    void checkJoin(String meetKey);
    void dismiss();
}
