package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.List;

public interface MeetJoinPresenter extends MvpPresenter<MeetJoinView, List<EntityVO>> {
    /**
     * userBinder may be null. Invitees are invited only after the meet has started.
     */
    void startMeet(String topic, UserBinder userBinder, String agenda, boolean isAutoRecordOn, List<ContactInfo<?>> invitees);
}
