package com.belrazo.binder.ui.conversation;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;

public interface ConversationModelDelegate extends TodoDetailFragment.OnOpenTodoListener {

    void openTodoActivities(BinderTodo todo);

    void addTeamMembers(BinderObject binderObject);

    void openTargetBinderAfterCopied(UserBinder userBinder);

    /**
     * Takes the same permission array and request code used by Android permission requests.
     */
    void requestPermission(@NonNull String permissions[], int requestCode);
    
}
