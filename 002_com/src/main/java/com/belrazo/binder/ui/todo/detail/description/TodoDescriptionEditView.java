package com.belrazo.binder.ui.todo.detail.description;

import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the todo description edit screen: what its presenter asks of it.
 */
public interface TodoDescriptionEditView extends MvpView {

    void closeView();
}
