package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the timeline list.
 */
public interface TimelineView extends MvpView {

    void setListItems(List<UserBinder> userBinders);

    void notifyItemsAdded(List<UserBinder> addedItems);

    void notifyItemsUpdated(List<UserBinder> updatedItems);

    void notifyItemsDeleted(List<UserBinder> deletedItems);

    void notifySubscriptionsUpdated();

    void openBinder(UserBinder binder);

    void openMeetInfo(UserBinder meet);

    void openSubscriptionList();

    void showBinderSettings(UserBinder binder);

    void onDeclineBinderSuccess(InviteesVO inviteesVO);

    void showFilters(List<UserCategory> categories);

    void updateConnectionStatus(int status);

    void startRing(UserBinder binder);
}
