/*
 * Declares an asynchronous keyword search scoped to one entity, whose outcome comes back through a
 * callback as either four typed result lists or an error code with a description.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface BinderSearchInteractor extends Interactor {

    public interface OnSearchCallback {
        /**
         * Results arrive grouped by kind, with the searched keyword passed alongside.
         */
        public void onSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, String keyword);
        public void onSearchRequestFailed(int errorCode, String errorDescription);
    }

    public <T extends EntityBase> void search(String keyword, T binder, OnSearchCallback listener);

    /**
     * Variant taking a start index and a result count.
     */
    public <T extends EntityBase> void search(String keyword, T binder, int fromIndex, int size, OnSearchCallback listener);

}
