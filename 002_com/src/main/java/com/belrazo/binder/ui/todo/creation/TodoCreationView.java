package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.ui.base.MvpView;

/**
 * A specific view entity for {@link TodoCreationFragment}.
 */
public interface TodoCreationView extends MvpView {
    /**
     * Called on member or binder updates. The fragment recomputes the add button's visibility.
     */
    void updateViewsAfterRoleChange();
    void updateViews();
}
