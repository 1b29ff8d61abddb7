package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

/**
 * Presenter of the member requests screen: what MemberRequestsFragment asks of it.
 */
public interface MemberRequestsPresenter extends MvpPresenter<MemberRequestsView, UserBinderVO> {

    BinderObject getBinder();

    void denyAllRequests(List<BinderFeed> feeds);

    void approveAllRequests(List<BinderFeed> feeds);

    void denyInviteRequest(BinderFeed feed);

    void approveInviteRequest(BinderFeed feed);
}
