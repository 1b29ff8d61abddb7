package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * A specific presenter entity for {@link TodoCreationFragment}.
 */
public interface TodoCreationPresenter extends MvpPresenter<TodoCreationView, UserBinder> {
    /**
     * Whether to-dos may be added. The implementation returns false once cleaned up.
     */
    boolean canWrite();
}
