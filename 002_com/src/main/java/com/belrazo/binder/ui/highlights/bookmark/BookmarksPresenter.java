package com.belrazo.binder.ui.highlights.bookmark;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the bookmarks screen: what BookmarksFragment asks of it.
 */
public interface BookmarksPresenter extends MvpPresenter<BookmarksView, Void> {

    void cleanupBinderInteractor();

    void reload();

    void preOpenFlow(BinderFeed feed);

    void removeBookmark(BinderFeed feed);

    void preOpenBinder(BinderFeed feed);
}
