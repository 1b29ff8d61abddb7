package com.belrazo.binder.ui.todo.detail.description;

import com.belrazo.binder.ui.base.MvpView;

/**
 * What TodoDescriptionEditPresenterImpl asks of its view.
 */
public interface TodoDescriptionEditView extends MvpView {

    void closeView();
}
