/*
 * Callbacks the presenter uses to update the binder results screen. They deliver binder lists from
 * the local cache (fromServer false) or from server pages (fromServer true), and in-binder matches
 * or failures tagged with the binder and keyword. They also show or hide the search-more control
 * as server paging continues or ends.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface BindersResultView extends MvpView {
    void onSearchRequestSuccess(List<UserBinder> binders, String keyword, boolean fromServer);

    void onSearchRequestFailed(int errorCode, String errorMessage, String keyword);

    void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos,
                                      UserBinder binder, String keyword);

    void onBinderSearchRequestFailed(int errorCode, String errorMessage, UserBinder binder, String keyword);

    void startConversation(String binderId, String name);

    void showSearchMore();

    void hideSearchMore();
}
