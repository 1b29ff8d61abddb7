package com.belrazo.binder.ui.search.binder;

import com.belrazo.binder.ui.base.MvpView;

/**
 * Presenter callbacks; the counts label the result tabs and the mentions tag.
 */
public interface BinderSearchView extends MvpView {
    void showMentionsCount(int count);

    void showMessagesResultCount(int count);

    void showPagesResultCount(int count);

    void showTodoResultCount(int count);

    void showTodoTab(boolean visible);
}
