/*
 * Presenter for the topic step with no state of its own: initialize ignores its input, and onPrev
 * and onNext log the event and delegate to the view's back and showPreview.
 */
package com.belrazo.binder.ui.timeline.create;

import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

public class CreateBinderPresenterImpl extends MvpPresenterBase<CreateBinderView, Void>
        implements CreateBinderPresenter {

    private static final String logTag = CreateBinderPresenterImpl.class.getSimpleName();

    @Override
    public void initialize(Void data) {

    }

    @Override
    public void onViewCreate(CreateBinderView view) {
        super.onViewCreate(view);

    }

    @Override
    public void onPrev() {
        Log.i(logTag, "onPrev");
        mView.back();
    }

    @Override
    public void onNext() {
        Log.i(logTag, "onNext");
        mView.showPreview();
    }
}
