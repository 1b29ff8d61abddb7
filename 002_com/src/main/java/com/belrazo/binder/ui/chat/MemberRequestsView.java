package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the member requests screen: what its presenter asks of it.
 */
public interface MemberRequestsView extends MvpView {

    void close();

    void notifyItemsCreated(List<BinderFeed> items);

    void notifyItemsUpdated(List<BinderFeed> items);

    void setListItems(List<BinderFeed> items);
}
