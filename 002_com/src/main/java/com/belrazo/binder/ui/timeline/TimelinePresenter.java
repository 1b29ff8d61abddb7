package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Timeline presenter: acts on the binders of the timeline list.
 */
public interface TimelinePresenter extends MvpPresenter<TimelineView, Void> {

    void onItemClick(UserBinder item);

    void onMenuSettings(UserBinder userBinder);

    void markAsFavorite(UserBinder timeline, boolean favorite);

    void markAsRead(UserBinder timeline);

    void mute(UserBinder binder, boolean mute);

    void acceptBinder(UserBinder binder);

    void declineBinder(UserBinder binder);

    void onFilterButtonClick();

    boolean hasSubscriptions();

    SubscriptionsUserBinder getSubscriptionsUserBinder();
}
