package com.belrazo.binder.ui.timeline.create;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the create binder screen: what CreateBinderFragment asks of it.
 */
public interface CreateBinderPresenter extends MvpPresenter<CreateBinderView, Void> {

    void onPrev();

    void onNext();
}
