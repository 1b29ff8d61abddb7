/*
 * Callbacks the binders-result presenter uses to pass results to its screen: binder lists from the
 * local and server passes, contents found inside one binder, failures for each, and a request to
 * open a private chat with chosen invitees.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface BindersResultView extends MvpView {

    /**
     * isSyncToServer is false for the local pass and true for the server pass, which merges into
     * the rows already shown.
     */
    void onSearchRequestSuccess(List<UserBinder> binders, String keyword, boolean isSyncToServer);

    void onSearchRequestFailed(int code, String message, String keyword);

    void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, UserBinder binder, String keyword);

    void onBinderSearchRequestFailed(int code, String message, UserBinder binder, String keyword);

    void startConversation(InviteesVO inviteesVO);
}
