/*
 * Presenter contract for the global binder search results view: keyword search, paging with
 * searchMore, searching inside one binder, and starting a conversation with a member by email and
 * user id.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface BindersResultPresenter extends MvpPresenter<BindersResultView, Void> {

    void search(String keyWord);

    void searchMore();

    void searchInBinder(UserBinder binder);

    void startConversation(String email, String userId);
}
