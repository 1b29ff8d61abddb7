/*
 * Presenter contract for the meet screen, bound to MeetJoinView and initialized with the invitees
 * passed in as arguments. It adds start and join operations, a join check by meet key and meet URL
 * creation.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.List;

public interface MeetJoinPresenter extends MvpPresenter<MeetJoinView, List<EntityVO>> {
    /**
     * originalBinder may be null. Participants are invited only after the meet has started.
     */
    void startMeet(String topic, UserBinder originalBinder, String agenda, boolean enablePersonalRoom, CallModel.CallConfig config, List<ContactInfo<?>> participants);

    void checkJoin(String meetKey);

    void joinMeet(String strMeetId, CallModel.CallConfig config);

    void createMeetUrl(String topic);
}
