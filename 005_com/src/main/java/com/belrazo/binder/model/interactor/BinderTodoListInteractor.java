package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface BinderTodoListInteractor extends Interactor {

    /**
     * Sets the binder and the change listener. Later calls act on this binder, and cleanup()
     * releases it.
     */
    void init(BinderObject binder, OnBinderTodoCallback cb);

    void subscribe(Callback<List<AbsTodo>> cb);

    /**
     * retrieve all todo list
     */
    void retrieveAllTodoList(Callback<List<AbsTodo>> cb);

    /**
     * retrieve open todo list
     */
    void retrieveOpenedTodoList(Callback<List<AbsTodo>> cb);

    /**
     * retrieve completed todo list
     */
    void retrieveCompletedTodoList(Callback<List<AbsTodo>> cb);

    /**
     * create todo in binder
     *
     * @param name
     * @param message
     * @param assignees
     * @param cb
     */
    @Deprecated
    void createTodo(String name, String message, List<String> assignees, Callback<BinderTodo> cb);

    /**
     * create todo in binder
     *
     * @param name
     * @param message
     * @param assignees
     * @param priority
     * @param category
     * @param cb
     */
    void createTodo(String name, String message, List<String> assignees, int priority, int category, Callback<BinderTodo> cb);

    /**
     * move todo to the position of the target todo
     *
     * @param source
     * @param target
     * @param cb
     */
    void moveTodo(AbsTodo source, AbsTodo target, Callback<Void> cb);

    /**
     * move todo to other binder
     *
     * @param todo
     * @param targetBinder
     * @param cb
     */
    void moveTodo(BinderTodo todo, UserBinder targetBinder, Callback<Void> cb);

    /**
     * Releases what init and subscribe set up.
     */
    void cleanup();

    /**
     * Base interface for binder todo callback
     */
    interface OnBinderTodoCallback {
        void onTodoListCreated(List<AbsTodo> objects);

        void onTodoListUpdated(List<AbsTodo> objects);

        void onTodoListDeleted(List<AbsTodo> objects);
    }

}
