/*
 * Defines the presenter contract for binder settings, bound through MvpPresenter to
 * BinderSettingsView and UserBinderVO. It covers description and email actions, a two-step delete,
 * duplication, invites, and member role changes such as editor, viewer, delegate and owner. The
 * settings fragment calls deleteBinder only after the user confirms, and calls onBinderEmail for
 * the email row.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.UserBinderVO;

public interface BinderSettingsPresenter extends MvpPresenter<BinderSettingsView, UserBinderVO> {
    BinderMemberPrivileges getBinderMemberPrivileges();
    void onBinderEmail();
    void updateDescription(String des);

    void onDeleteBinder();

    void deleteBinder();

    void onBackStackChanged();

    void done();

    void reinvite(BinderMember mbr);

    void makeAsEditor(BinderMember mbr);

    void makeAsViewer(BinderMember mbr);

    void removeMember(BinderMember mbr);

    void duplicateBinder(String name);

    boolean handleInviteMembers();

    boolean handleClickOnProfile(BinderMember mbr);

    boolean hasSDKUserProfileCallback();

    void makeAsDelegate(BinderMember mbr, boolean delegate);

    void makeAsOwner(BinderMember mbr);

    void invite(InviteesVO inviteesVO, boolean isReinvite);

    void checkExistBots();
}
