/*
 * Presents the screen for starting a chat with one member. initialize builds a UserObject from the
 * entity's object and item ids and binds a profile interactor to it. onViewCreate then hands that
 * user to the view. startChat builds the invitees and asks the view to start the conversation, so
 * it needs initialize first and throws once cleanup has released the interactor. The view can be
 * detached at any time, so every call on it checks for null.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MemberProfileInteractor;
import com.belrazo.binder.model.interactor.MemberProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;
import java.util.List;

public class StartChatPresenterImpl implements StartChatPresenter {
    private static final String tag = StartChatPresenterImpl.class.getSimpleName();

    private MemberProfileInteractor interactor;
    private StartChatView view;
    private UserObject user;

    @Override
    public void initialize(EntityVO data) {
        user = new UserObject(data.getObjectId(), data.getItemId());
        interactor = new MemberProfileInteractorImpl();
        interactor.init(SdkFactory.getBinderSdk(), user);
    }

    @Override
    public void onViewCreate(StartChatView view) {
        this.view = view;
        if (this.view != null) {
            this.view.initViews(user);
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void startChat() {
        // A null interactor means initialize has not run or cleanup already has.
        if (interactor == null)
            throw new IllegalStateException("mInteractor must not be null");

        if (view != null) {
            view.showProgress();
        }
        InviteesVO inviteesVO = new InviteesVO();

        List<String> emails = new ArrayList<>();
        String email = user.getEmail();
        // The email is used whenever it is present; the user id is used only when there is no
        // email, so the invitees never hold both. With an empty email and id "u1", the invitees
        // get userIds ["u1"]. If both are empty, an InviteesVO with nothing set is still passed to
        // the view.
        if (!StringUtils.isEmpty(email)) {
            emails.add(email);
            inviteesVO.setEmails(emails);
        }

        String userId = user.getUserId();
        if (emails.isEmpty() && !StringUtils.isEmpty(userId)) {
            List<String> userIds = new ArrayList<>();
            userIds.add(userId);
            inviteesVO.setUserIds(userIds);
        }

        if (view != null) {
            view.startConversation(inviteesVO, user);
        }
    }
}
