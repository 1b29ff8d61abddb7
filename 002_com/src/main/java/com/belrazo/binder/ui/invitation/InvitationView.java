package com.belrazo.binder.ui.invitation;

import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.ArrayList;

/**
 * View of the invite screen: what {@link InvitationPresenter} asks of it.
 */
public interface InvitationView extends MvpView {

    void onInviteeAdded(ContactInfo invitee);

    void onInviteeRemoved(ContactInfo invitee);

    void showNextButton(boolean show);

    void onTeamCreateSuccess(UserTeam team);

    void onTeamCreateFailed(int errorCode);

    void onAddTeamMemberSuccess();

    void onAddTeamMemberFailed(int errorCode);

    void navToCreateNewBinder(ArrayList<Object> invitees, InviteesVO inviteesVO);
}
