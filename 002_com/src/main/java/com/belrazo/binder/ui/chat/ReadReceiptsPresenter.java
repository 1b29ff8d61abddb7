package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * What ReadReceiptsDetailFragment ask of ReadReceiptsPresenterImpl.
 */
public interface ReadReceiptsPresenter extends MvpPresenter<ReadReceiptsView, BinderObject> {

    void fetchReadReceipts(BinderFeed feed);
}
