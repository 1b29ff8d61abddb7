package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Lists a binder's files and pages and acts on the binder as a whole. Changes pushed later go to
 * the OnBinderFilePageCallback passed to init.
 */
public interface PageViewInteractor extends Interactor {

    void init(BinderObject binderObject, BinderFileFolderInteractor.OnBinderFilePageCallback callback);

    /**
     * Retrieve pages of binder or folder
     *
     * @param binderFolder
     * @param callback
     */
    void retrievePages(BinderFolder binderFolder, Callback<List<EntityBase>> callback);

    /**
     * Create the new ToDo Item
     *
     * @param title
     * @param callback
     */
    void createTodo(@NonNull String title, Callback<BinderTodo> callback);

    /**
     * Set local mode
     *
     * @param enable
     * @param callback
     */
    void setLocalMode(boolean enable, Callback<Void> callback);

    /**
     * Cleanup
     */
    void cleanup();
}
