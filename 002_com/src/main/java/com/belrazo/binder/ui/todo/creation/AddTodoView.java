package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View contract for adding a to-do.
 */
public interface AddTodoView extends MvpView {
    void updateViewsAfterRoleChange();
    void updateViews();
    /**
     * Receives the members and bots fetched after the binder loads.
     */
    void reloadBinderMembers(List<BinderMember> response);
    void reloadBots(List<Bot> response);
    /**
     * Mark as need close this view.
     */
    void onClose();
}
