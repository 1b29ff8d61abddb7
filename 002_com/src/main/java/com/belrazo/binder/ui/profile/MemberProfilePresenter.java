/*
 * Declares the actions a member profile screen can request, typed to MemberProfileView and
 * UserObject through MvpPresenter.
 */
package com.belrazo.binder.ui.profile;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface MemberProfilePresenter extends MvpPresenter<MemberProfileView, UserObject> {
    void startChat();
    void startMeet(boolean bAudioCall);
    void removeContact();

    /**
     * Unlike the other actions, this one takes its peer and number as arguments.
     */
    void startPBXCall(UserObject peer, String peerNumber);

}
