package com.belrazo.binder.ui.search.binder;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * Receives search results for one binder, split into feeds, pages, files and to-dos.
 */
public interface ResultView extends MvpView {

    void onBinderSearchRequestSuccess(final List<BinderFeed> feeds, final List<BinderPage> pages, final List<BinderFile> files, final List<BinderTodo> todos, final BinderObject binder, final String keyword, boolean isSyncToServer);

    /**
     * The binder and keyword identify which search failed.
     */
    void onBinderSearchRequestFailed(int errorCode, String errorMessage, BinderObject binder, String keyword);
}
