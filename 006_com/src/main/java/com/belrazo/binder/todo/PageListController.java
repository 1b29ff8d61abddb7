/*
 * Contract for loading a binder folder's file list into a LoadCallback and pushing later changes
 * to the ObjectChangeListener given to bind; stop ends the updates.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.entity.Entity;
import com.belrazo.binder.sdk.entity.FolderEntity;
import com.belrazo.binder.entity.GenericEntity;
import com.belrazo.binder.todo.FolderSubscriber.ObjectChangeListener;

import java.util.List;

public interface PageListController extends ResourceLoader {
    void bind(GenericEntity element, ObjectChangeListener callback);
    void loadPages(FolderEntity parent, ResourceLoader.LoadCallback<List<Entity>> callback);
    void stop();

}
