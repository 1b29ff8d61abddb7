/*
 * Contract the directory presenter drives: it receives the top page with a root-level flag, is
 * told of invitee changes, and is asked to show call or meet progress, navigate, or leave.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.BizPageInfo;
import com.belrazo.binder.ui.vo.ContactInfo;

public interface BizDirectoryView extends MvpView {

    void updateUI(BizPageInfo pageInfo, boolean isRootLevel);

    void onInviteeStateChanged(ContactInfo contact);

    void navigateToCall(UserObject userObject);

    void showAudioCallProgress();

    void showCallFailedAlert();

    void showStartMeetProgress();

    void navigateToMeet();

    void popFragment();

}
