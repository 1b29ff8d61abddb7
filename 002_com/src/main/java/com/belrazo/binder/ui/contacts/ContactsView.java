/*
 * Declares what the contacts presenter asks of its screen: whole-list replacement and incremental
 * item changes, add-contact results, invitee and org updates, navigation to chat, call or meet,
 * the bot list, and progress and alert display.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface ContactsView extends MvpView {
    /**
     * Replaces the whole list; the three notify methods apply the created, updated and deleted
     * deltas.
     */
    void setListItems(List<EntityBase> items);

    void notifyItemsAdded(List<EntityBase> items);

    void notifyItemsUpdated(List<EntityBase> items);

    void notifyItemsDeleted(List<EntityBase> items);

    void onAddContactSuccess(UserContact value);

    void onAddContactFailed(int errorCode);

    void onInviteeStateChanged(ContactInfo inviteeItem);

    /**
     * The presenter passes true for bus event 102 and false for 103.
     */
    void updateExistingList(boolean added, ContactInfo<?> invitee);

    void onUserOrgUpdated(boolean isOrgMember, String currentOrgName);

    void navigateToChat(InviteesVO invitees, UserObject contact);

    void navigateToCall(UserObject contact);

    void setBots(List<BizGroupMember> bots);

    void showCallFailedAlert();

    void showAudioCallProgress();

    void showStartMeetProgress();

    void navigateToMeet();
}
