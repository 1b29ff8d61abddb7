package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the read receipts screen: what ReadReceiptsDetailFragment asks of it.
 */
public interface ReadReceiptsPresenter extends MvpPresenter<ReadReceiptsView, BinderObject> {

    void fetchReadReceipts(BinderFeed feed);
}
