package com.belrazo.binder.ui.invitation;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * Presenter of the invite screen: keeps the chosen invitees and hands them on to the flow that
 * opened the screen.
 */
public interface InvitationPresenter extends MvpPresenter<InvitationView, Void> {

    void removeInvitee(ContactInfo c);

    void createTeam(String teamName);

    void inviteMembers(UserTeam team);

    InviteesVO convertToInviteesVO(boolean bInvite);

    void createNewBinder();

    void onScheduleMeet();

    void inviteToStartMeet();

    void inviteToUCMeet();

    void inviteToAudioCall();

    void onMailLink(Bundle args);

    void addExistingMember(BinderObject binderObject);

    void startAdhocMeet();

    void inviteToLiveMeet();

    void inviteToAssignField();

    void inviteToOrg();

    void inviteToTeam();

    void addExistingInviteMember(List<Object> inviteList);
}
