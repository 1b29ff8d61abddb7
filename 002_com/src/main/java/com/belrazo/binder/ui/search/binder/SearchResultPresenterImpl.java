/*
 * Drives a single binder's search and reports the results to the attached ResultView. The binder
 * is fixed at construction, and initialize creates the search interactor and subscribes to the
 * bus. Each BinderSearchEvent from the bus starts a search for its keyword. The last keyword is
 * kept, so a view attached later through onViewCreate reruns that search. Callbacks check for a
 * detached view, because results arrive after the search call and onViewDestroy can null the view
 * in between.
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
    private ResultView resultView;

    private BinderSearchInteractor interactor;
    private final BinderObject binderObject;
    /**
     * Last searched text; it is cleared by cleanup and replayed by onViewCreate when not null.
     */
    private String keyword;

    public SearchResultPresenterImpl(BinderObject binderObject) {
        this.binderObject = binderObject;
    }

    private void searchKeyword(final String searchText) {
        this.keyword = searchText;
        if (resultView != null) {
            // Before the request, the view gets a success call with null lists and completed
            // false, marking the search as started, and then a progress indicator.
            resultView.onBinderSearchRequestSuccess(null, null, null, null, binderObject, searchText, false);
            resultView.showProgress();
        }
        // interactor is only set by initialize, so that must have run before any search.
        interactor.search(searchText, binderObject, new BinderSearchInteractor.OnSearchCallback() {

            @Override
            public void onSearchRequestSuccess(List<BinderFeed> feedItems, List<BinderPage> pageItems,
                    List<BinderFile> fileItems, List<BinderTodo> todoItems, String keyword) {
                // The view may have been detached while the request ran, so each result is dropped
                // when resultView is null.
                if (resultView != null) {
                    resultView.hideProgress();
                    resultView.onBinderSearchRequestSuccess(feedItems, pageItems, fileItems, todoItems, binderObject,
                            keyword, true);
                }
            }

            @Override
            public void onSearchRequestFailed(int errorCode, String errorMsg) {
                if (resultView != null) {
                    resultView.hideProgress();
                    // The failure reports the text captured when this search began, while success
                    // reports the keyword the interactor hands back.
                    resultView.onBinderSearchRequestFailed(errorCode, errorMsg, binderObject, searchText);
                }
            }

        });
    }

    @Override
    public void initialize(Void extras) {
        interactor = new BinderSearchInteractorImpl();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void cleanup() {
        keyword = null;
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(ResultView resultView) {
        this.resultView = resultView;
        // Replays the last search so a recreated view shows results again without a new event.
        if (keyword != null) {
            searchKeyword(keyword);
        }
    }

    @Override
    public void onViewDestroy() {
        this.resultView = null;
    }

    @Subscribe
    public void onSubscribeEvent(BinderSearchEvent e) {
        searchKeyword(e.getKeyword());
    }

}
