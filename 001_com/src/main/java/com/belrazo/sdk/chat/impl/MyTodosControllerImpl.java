/*
 * Builds the my-to-dos fragment for the current user and holds the listener that callers set for
 * opening a to-do. The constructor registers this controller in ActionListenerManager under
 * MyTodosController. cleanup clears the listener and removes that registration.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.todo.MyTodoFragment;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;

import org.parceler.Parcels;

public class MyTodosControllerImpl implements MyTodosController {
    private ActionListener<Todo> openTodoActionListener;

    public MyTodosControllerImpl() {
        ActionListenerManager.getInstance().putObject(null, "MyTodosController", this);
    }

    @Override
    public void cleanup() {
        // The listener is cleared before the registration is removed, so getOpenTodoActionListener
        // returns null after cleanup.
        setOpenTodoActionListener(null);
        ActionListenerManager.getInstance().removeObject(null, "MyTodosController");
    }

    @Override
    public Fragment createMyTodosFragment() {
        // A current user must exist; its id and object id are copied into a UserObjectVO, which is
        // wrapped with Parcels and stored under the key entity in the fragment's arguments.
        UserObject mEntity = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();
        UserObjectVO entity = new UserObjectVO();
        entity.setItemId(mEntity.getId());
        entity.setObjectId(mEntity.getObjectId());

        Bundle args = new Bundle();
        args.putParcelable("entity", Parcels.wrap(entity));
        MyTodoFragment fragment = new MyTodoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> actionListener) {
        openTodoActionListener = actionListener;
    }

    /**
     * Public getter outside the interface; returns the listener last set, or null.
     */
    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

}
