package com.belrazo.binder.ui.conversation.meetoption;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * View of the meet options of a conversation: what its presenter asks of it.
 */
public interface MeetOptionView extends MvpView {

    void updateMeetTopic(String topic);

    void showEditorView(boolean edit);

    void setListItems(List<BinderMember> members);

    void notifyItemsAdded(List<BinderMember> members);

    void notifyItemsUpdated(List<BinderMember> members);

    void notifyItemsDeleted(List<BinderMember> members);

    void onInviteDone(List<ContactInfo<?>> contacts);

    void navigateToMeet(String sessionKey);
}
