package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the mention me screen: what MentionMeFragment asks of it.
 */
public interface MentionMePresenter extends MvpPresenter<MentionMeView, Void> {

    void reload();

    void preOpenFlow(BinderFeed feed);

    void removeMention(BinderFeed feed);

    void preOpenBinder(BinderFeed feed);

    void cleanupBinderInteractor();
}
