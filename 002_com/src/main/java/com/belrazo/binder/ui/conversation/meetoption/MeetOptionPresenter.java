package com.belrazo.binder.ui.conversation.meetoption;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * Presenter of the meet options of a conversation: starts a meet with the chosen members.
 */
public interface MeetOptionPresenter extends MvpPresenter<MeetOptionView, UserBinder> {

    void startMeet(String topic, List<ContactInfo<?>> participants, boolean selectAll);
}
