package com.belrazo.binder.ui.profile;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface MemberProfileView extends MvpView {

    /**
     * Show the member profile information
     */
    void showMemberProfile(UserObject userObject);

    /**
     * Show shared binder with the member
     */
    void showSharedBinders(List<UserBinder> list);

    /**
     * Called when the member was removed from the contact list
     */
    void onRemoveSuccess();

    /**
     * Called when the account type check succeeded
     */
    void onLookupEmailSuccess(boolean newAccount);

    /**
     * Called when the account type check failed
     */
    void onLookupEmailFailed(int errCode);

    /**
     * Jump to chat session
     */
    void navigateToChat(InviteesVO invitees, UserObject userObject);

    /**
     * userObject may be null. The video path passes null after the meet has started, while the
     * audio path passes the member.
     */
    void navigateToMeet(UserObject userObject);

    /**
     * Receives the member's units joined with ", ".
     */
    void showUnits(String units);
}
