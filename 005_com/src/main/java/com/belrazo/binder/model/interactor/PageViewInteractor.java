package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

public interface PageViewInteractor extends Interactor {
    /**
     * @brief Retrieves all pages from folder.
     */
    void subscribePages(BinderFolder folder, Interactor.Callback<List<EntityBase>> resultCallback);

    void subscribePages(SignatureFile doc, Interactor.Callback<List<BinderPage>> resultCallback);

    void init(BinderObject binder, BinderFileFolderInteractor.OnBinderFilePageCallback binderFileCallback);

    /**
     * Deprecated. Unlike the overload below, it takes no x and y position.
     */
    @Deprecated
    void createTodo(@NonNull String name, List<String> nameList, final Interactor.Callback<BinderTodo> resultCallback);

    void createTodo(@NonNull String name, List<String> nameList, int x, int y, final Callback<BinderTodo> resultCallback);

    void setLocalMode(boolean isLocalMode, Interactor.Callback<Void> resultCallback);

    void cleanup();
}
