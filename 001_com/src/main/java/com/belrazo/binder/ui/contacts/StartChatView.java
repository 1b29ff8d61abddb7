package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the start chat screen: what its presenter asks of it.
 */
public interface StartChatView extends MvpView {

    void initViews(UserObject user);

    void startConversation(InviteesVO invitees, UserObject user);
}
