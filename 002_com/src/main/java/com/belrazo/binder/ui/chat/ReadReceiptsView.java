package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the read receipts screen: what its presenter asks of it.
 */
public interface ReadReceiptsView extends MvpView {

    void onUserEnterBinder(BinderInteractor.ReadStatus readStatus);

    void setReadStatus(List<BinderInteractor.ReadStatus> items);
}
