/*
 * Declares the MVP pair for global search. The view is given full or appended result lists, the
 * keyword and an error signal. The presenter runs searches within a binder, filtered by type, chat
 * and date range.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface GlobalSearchContract {
    interface View extends MvpView {
        void setResults(List<GlobalSearchInteractor.Item> results);

        void addResults(List<GlobalSearchInteractor.Item> results);

        void setKeyWords(String key);

        void showError();
    }

    interface GlobalSearchPresenter extends MvpPresenter<View, Void> {
        void search(String key, String binderId, List<String> typeFilter, List<String> chatFilter,
                    GlobalSearchInteractor.DateRange dateFilter, boolean clean);
    }
}
