package com.belrazo.binder.ui.call.uc.dialpad;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

/**
 * Presenter of the dialpad screen: what DialpadFragment asks of it.
 */
public interface DialpadPresenter extends MvpPresenter<DialpadMvpView, Void> {

    void search(String keyword, Interactor.Callback<List<UserContactSearchItem>> callback);

    void makeCall(String phoneNumber, Interactor.Callback<Void> callback);
}
