package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the anonymous sign welcome screen: what AnonymousSignWelcomeFragment asks of it.
 */
public interface AnonymousSignWelcomePresenter extends MvpPresenter<AnonymousSignWelcomeView, String> {

    void checkExistOneByOneBinder(BinderMember binderMember);

    void fetchAnonymousUser(String viewBinderId);

    void querySignatureFile(String viewBinderId);

    void copyFileToBinder(String viewBinderId, UserBinder userBinder);

    void createOneByOneBinder(String viewBinderId, InviteesVO inviteesVO);

    void acceptBinder(UserBinder userBinder);

    void logoutConfirmed();

    void unloadViewBinder(String viewBinderId);
}
