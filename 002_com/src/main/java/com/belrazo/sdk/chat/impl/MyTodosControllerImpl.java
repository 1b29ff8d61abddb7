/*
 * Builds the to-do list fragment for the signed-in user and holds the listener for opening a
 * to-do. The constructor registers the instance with ActionListenerManager under a null scope and
 * the name "MyTodosController". cleanup clears the listener and removes that entry, so each
 * construction needs a matching cleanup.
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
        setOpenTodoActionListener(null);
        ActionListenerManager.getInstance().removeObject(null, "MyTodosController");
    }

    @Override
    public Fragment createMyTodosFragment() {

        // Only the user's item id and object id go into the fragment arguments, wrapped with
        // Parcels under the key "entity".
        UserObject user = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();
        Bundle bundle = new Bundle();
        UserObjectVO userObjectVO = new UserObjectVO();
        userObjectVO.setItemId(user.getId());
        userObjectVO.setObjectId(user.getObjectId());
        bundle.putParcelable("entity", Parcels.wrap(userObjectVO));

        MyTodoFragment fragment = new MyTodoFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> todoActionListener) {
        this.openTodoActionListener = todoActionListener;
    }


    /**
     * Returns null before a listener is set and after cleanup.
     */
    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }
}
