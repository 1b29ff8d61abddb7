/*
 * Declares what a meet-editing presenter offers its MeetFlowEditView over a UserBinder: change
 * detection for meet info, saving info with added, removed and existing members, deleting the
 * meet, a write check and binder id setup.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import java.util.List;

public interface MeetFlowEditPresenter extends MvpPresenter<MeetFlowEditView, UserBinder> {

    boolean isMeetInfoChanged(MeetInfo meetInfo);
    void updateMeetInfo(MeetInfo meetInfo,  List<ContactInfo<?>> meetMembers, List<ContactInfo<?>> usersRemoved, List<BinderMember> existingMembers);

    void deleteMeet();

    boolean canWrite();

    void setOriginalBinderId(String binderId);
}
