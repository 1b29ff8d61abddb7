/*
 * Runs searches inside one binder for a ResultView: it listens on the bus for search events, keeps
 * the last keyword and forwards interactor results to the view. initialize must be called before
 * any search, since it creates the interactor and registers for events; cleanup clears the keyword
 * and unregisters. A keyword received while no view is attached is searched again when
 * onViewCreate attaches one.
 */
package com.belrazo.binder.ui.search.binder;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.BinderSearchInteractor;
import com.belrazo.binder.model.interactor.BinderSearchInteractorImpl;
import com.belrazo.binder.ui.eventbus.BinderSearchEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.List;

public class SearchResultPresenterImpl implements SearchResultPresenter {
    private static final String TAG = SearchResultPresenterImpl.class.getSimpleName();
    /**
     * Fixed at construction and passed to every search and every view callback; it may be null
     * when the fragment had no binder argument.
     */
    private final BinderObject binder ;
    private BinderSearchInteractor searchInteractor;
    private ResultView view;
    private int pageIndex;
    /**
     * Last searched keyword; cleared by cleanup, and onViewCreate repeats the search when it is
     * non-null.
     */
    private String keyword;

    public SearchResultPresenterImpl(BinderObject binder) {
        this.binder = binder ;
    }

    @Override
    public void initialize(Void data) {
        searchInteractor = new BinderSearchInteractorImpl();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void cleanup() {
        keyword = null;
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(ResultView view) {
        this.view = view;

        if(keyword != null) {
            search(keyword);
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Subscribe
    public void onSubscribeEvent(BinderSearchEvent event) {
        // Each bus search event starts a fresh search with the event's keyword.
        search(event.getKeyword());
    }

    private void search(String keyword) {
        this.keyword = keyword;
        pageIndex = 0;
        if (view != null) {
            view.onBinderSearchRequestSuccess(null, null, null ,null, binder, keyword, false);
            view.showProgress();
        }

        searchInteractor.search(keyword, binder,  new BinderSearchInteractor.OnSearchCallback() {
            @Override
            public void onSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, String keyword) {
                // view is checked in each callback because onViewDestroy may have cleared it while
                // the request was running.
                if (view != null) {
                    view.hideProgress();
                    view.onBinderSearchRequestSuccess(feeds, pages, files, todos, binder, keyword, true);
                }
            }

            @Override
            public void onSearchRequestFailed(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    // Passes the keyword captured from search's argument, whereas the success path
                    // passes the keyword the interactor returns.
                    view.onBinderSearchRequestFailed(errorCode, errorMessage, binder, keyword);
                }
            }
        });
    }
}
