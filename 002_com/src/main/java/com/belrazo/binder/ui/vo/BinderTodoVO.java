/*
 * Value object for a BinderTodo that Parceler serialises as a bean. It carries objectId unchanged
 * and maps the entity's id onto itemId in both conversion directions.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderTodo;

import org.parceler.Parcel;

/**
 * a VO class of BinderTodo
 */
@Parcel(Parcel.Serialization.BEAN)
public class BinderTodoVO extends EntityVO {
    public static final String KEY = "BinderTodoVO";

    public BinderTodoVO() {
    }

    /**
     * The entity's getId value is stored as itemId, and objectId is copied under its own name.
     */
    public void copyFrom(BinderTodo binderTodo) {
        setObjectId(binderTodo.getObjectId());
        setItemId(binderTodo.getId());
    }

    public BinderTodo toBinderTodo() {
        BinderTodo binderTodo = new BinderTodo();
        binderTodo.setObjectId(getObjectId());
        binderTodo.setId(getItemId());
        return binderTodo;
    }
}
