/*
 * Lists the screen callbacks a member profile presenter uses to show data, report lookup results,
 * move to chat, call or meet screens, and show progress.
 */
package com.belrazo.binder.ui.profile;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface MemberProfileView extends MvpView {
    void showMemberProfile(UserObject user);

    /**
     * May receive null when the shared-binder fetch failed, as opposed to an empty list.
     */
    void showSharedBinders(List<UserBinder> binders);

    void onRemoveSuccess();

    /**
     * Gets the result of comparing the looked-up email status with one fixed value.
     */
    void onLookupEmailSuccess(boolean verified);

    void onLookupEmailFailed(int errorCode);

    void navigateToChat(InviteesVO invitees, UserObject userObject);

    void navigateToCall(UserObject userObject);

    void navigateToMeet();

    void navigateToPBXCall(UserObject userObject, String phoneNumber);

    void showCallFailedAlert();

    void showUnits(String units);

    void showAudioCallProgress();

    void showStartMeetProgress();
}
