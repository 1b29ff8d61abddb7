/*
 * Presenter contract for the participants screen: initialized with the meet, it also removes the
 * members the view identifies.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

public interface MeetParticipantsPresenter extends MvpPresenter<MeetParticipantsView, UserBinder> {


    void removeMembers(List<BinderMember> invitees);


}
