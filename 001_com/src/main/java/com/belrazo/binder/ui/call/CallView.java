/*
 * Declares the callbacks a call presenter uses to update its screen: peer name and avatar,
 * floating and meet modes, mute results, speaker state, call state, call creation, and join or
 * switch failures given as codes.
 */
package com.belrazo.binder.ui.call;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk2.meet.MeetActions;

import java.util.List;

public interface CallView extends MvpView {
    void showPeerName(String name);

    void showPeerAvatar(String avatarUrl);

    void switchToFloating();

    void onSelectInvitees(List<ContactInfo> selected);

    void switchToMeet(boolean isVideo);

    void onMuteSuccess();

    void onMuteFailed(int errorCode, String message);

    void setSpeakerButtonChecked(boolean checked);

    void onCallStateChanged(CallState callState);

    void onCallCreated(MeetActions meetInfo);

    void onJoinCallFailed(int reason);

    void showSwitchFailed(int reason);
}
