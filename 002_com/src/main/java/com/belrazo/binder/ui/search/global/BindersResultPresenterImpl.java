/*
 * Drives the binder search results screen. search() first shows cached binders whose display title
 * contains the keyword, then pages through server results with the global search interactor, first
 * over recent data and then over old data. searchCallback counts the server results loaded in the
 * current phase and moves to the old-data phase when a page comes back short. searchInBinder loads
 * one binder and then searches inside it through InBinderLoadCallback and
 * BinderSearchResultCallback, which read this presenter's view, keyword and
 * binderSearchInteractor. initialize() must run before any search, and cleanup() releases the
 * interactors and unregisters from the event bus.
 */
package com.belrazo.binder.ui.search.global;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSearchInteractor;
import com.belrazo.binder.model.interactor.BinderSearchInteractorImpl;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.eventbus.GlobalSearchEvent;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BindersResultPresenterImpl implements BindersResultPresenter {
    private final static String TAG = "BindersResultPresenterImpl";

    private GlobalSearchInteractor globalSearchInteractor;
    private UserBindersInteractor userBindersInteractor;
    /**
     * Package-private because InBinderLoadCallback uses it to start the in-binder search once a
     * binder has loaded.
     */
    BinderSearchInteractor binderSearchInteractor;

    private static final int PAGE_SIZE = 20;

    /**
     * view and keyword are package-private so the in-binder callbacks can report to the view and
     * search with the current keyword.
     */
    BindersResultView view;
    String keyword;
    /**
     * Offset of the next server page within the current phase. search() sets it to 0, and it is
     * reset to 0 again when switching from recent to old data.
     */
    private int loadedCount;
    /**
     * False while paging recent data and true once recent data is used up. It is passed to the
     * interactor to choose which data set to search.
     */
    private boolean oldDataSearched = false;
    private List<BinderInteractor> binderInteractors;

    private final Interactor.Callback<List<UserBinder>> searchCallback = new Interactor.Callback<List<UserBinder>>() {
        @Override
        public void onCompleted(List<UserBinder> binders) {
            if (view != null) {
                view.hideProgress();
                view.onSearchRequestSuccess(binders, keyword, true);
            }
            // Each page advances loadedCount, so the next searchMore asks for the following
            // offset.
            int size = binders.size();
            loadedCount += size;
            Log.d(TAG, "Total {} UserBinder searched by server from " + (oldDataSearched ? " old data." : "recent data"), loadedCount);

            // Example with PAGE_SIZE 20: a recent page of 7 ends the recent phase, so loadedCount
            // becomes 0 and oldDataSearched becomes true. The next searchMore then asks for old
            // data from offset 0. A short old-data page hides the search-more control.
            if (size < PAGE_SIZE) {
                if (oldDataSearched) {
                    Log.d(TAG, "All UserBinder searched by server from old data.");
                    if (view != null) {
                        view.hideSearchMore();
                    }
                } else {
                    // It's done with recent data, try to search older data.
                    Log.d(TAG, "All recent UserBinder searched by server from recent data.");
                    loadedCount = 0;
                    oldDataSearched = true;
                    if (view != null) {
                        view.showSearchMore();
                    }
                }
            } else {
                // A full page means more results may exist in the same phase.
                if (view != null) {
                    view.showSearchMore();
                }
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (view != null) {
                view.hideProgress();
                view.onSearchRequestFailed(errorCode, errorMessage, keyword);
            }
        }
    };

    /**
     * Collects cached binders whose display title contains the keyword, sorted by
     * binderComparator. The list is sorted and returned right after retrieveBinders returns, so it
     * holds only matches delivered to onCompleted before then. An error or a missing interactor
     * yields an empty list.
     */
    private List<UserBinder> getLocalMatchedBinders(final String keyword) {
        final List<UserBinder> binders = new ArrayList<UserBinder>();
        if (userBindersInteractor != null) {
            userBindersInteractor.retrieveBinders(true, new Interactor.Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> localBinders) {
                    for (UserBinder binder : localBinders) {
                        String title = BinderUtil.getDisplayTitle(binder);
                        if (containsIgnoreCase(title, keyword)) {
                            binders.add(binder);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
        Collections.sort(binders, binderComparator);
        Log.d(TAG, "getLocalMatchedBinders(), total number={}", binders.size());
        return binders;
    }

    /**
     * Sorts higher status first. Within equal status, the newest sort timestamp comes first. For
     * example, status 2 sorts before status 1, and with equal status a timestamp of 500 sorts
     * before 300.
     */
    private final Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        private long getSortTimestamp(UserBinder binder) {
            long lastFeedTimestamp = binder.getLastFeedTimestamp();
            // A last feed timestamp of zero or less counts as absent, so the inner binder's
            // updated time is used instead.
            if (lastFeedTimestamp <= 0)
                lastFeedTimestamp = binder.getInnerBinder().getUpdatedTime();
            return lastFeedTimestamp;
        }

        @Override
        public int compare(UserBinder b1, UserBinder b2) {
            // sent the binder status to be the primary search order field.
            int s1 = b1.getStatus();
            int s2 = b2.getStatus();
            if (s1 != s2)
                return s2 - s1;
            long t1 = getSortTimestamp(b1);
            long t2 = getSortTimestamp(b2);
            // Timestamps are compared rather than subtracted, which avoids overflow when
            // converting a long difference to int. The sign is then flipped so that later times
            // come first.
            int result = (t1 < t2 ? -1 : (t1 == t2 ? 0 : 1));
            if (result < 0)
                return 1;
            else if (result > 0)
                return -1;
            else
                return 0;
        }
    };


    /**
     * Detect whether the given text contain sub-text (case-insensitive).
     *
     * @param text     the text to probe
     * @param subtext  the sub-text to detect
     * @return true if the sub text is detected, false otherwise.
     */
    private boolean containsIgnoreCase(String text, String subtext) {
        // An empty title or keyword never matches, so an empty keyword shows no local results.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(subtext))
            return false;

        // Both sides are lowercased with the default locale before the substring check.
        return text.toLowerCase().indexOf(subtext.toLowerCase()) != -1;
    }

    /**
     * Local matches are shown first with fromServer false. The progress indicator is then shown
     * while the first page of recent server data is requested from offset 0.
     */
    @Override
    public void search(String keyword) {
        this.keyword = keyword;
        loadedCount = 0;
        if (view != null) {
            view.onSearchRequestSuccess(getLocalMatchedBinders(keyword), keyword, false);
            view.showProgress();
        }
        // The phase is reset before the request so that the callback treats its first page as
        // recent data.
        oldDataSearched = false;
        globalSearchInteractor.searchBinders(keyword, loadedCount, PAGE_SIZE, false, searchCallback);
    }

    /**
     * Continues with the stored keyword, offset and phase. The offset only advances in
     * searchCallback, when a page arrives.
     */
    @Override
    public void searchMore() {
        if (view != null) {
            view.showProgress();
        }
        globalSearchInteractor.searchBinders(keyword, loadedCount, PAGE_SIZE, oldDataSearched, searchCallback);
    }

    /**
     * Each call creates its own binder interactor and keeps it in binderInteractors, so cleanup()
     * can release it. Requires initialize() to have run.
     */
    @Override
    public void searchInBinder(final UserBinder binder) {
        BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(new InBinderLoadCallback(this, binder));
        binderInteractor.load(binder, null);
        binderInteractors.add(binderInteractor);
    }

    @Override
    public void initialize(Void arg) {
        globalSearchInteractor = new GlobalSearchInteractorImpl();
        userBindersInteractor = new UserBindersInteractorImpl();
        binderSearchInteractor = new BinderSearchInteractorImpl();
        binderInteractors = new ArrayList<BinderInteractor>();
        // Registering on the Otto bus lets each posted GlobalSearchEvent reach onSubscribeEvent.
        BusProvider.getInstance().register(this);
    }

    /**
     * The in-binder interactors and userBindersInteractor are cleaned up. The global and binder
     * search interactors are only dropped. Calling search or searchInBinder afterwards needs
     * initialize() again.
     */
    @Override
    public void cleanup() {
        keyword = null;
        BusProvider.getInstance().unregister(this);

        if (binderInteractors != null) {
            for (BinderInteractor binderInteractor : binderInteractors) {
                binderInteractor.cleanup();
            }
            binderInteractors.clear();
        }

        if (globalSearchInteractor != null) {
            globalSearchInteractor = null;
        }

        if (binderSearchInteractor != null) {
            binderSearchInteractor = null;
        }

        if (userBindersInteractor != null) {
            userBindersInteractor.cleanup();
            userBindersInteractor = null;
        }
    }

    @Override
    public void onViewCreate(BindersResultView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Subscribe
    public void onSubscribeEvent(GlobalSearchEvent event) {
        // Reruns the full local and server search for the event's keyword.
        search(event.getKeyword());
    }

    @Override
    public void startConversation(String id, String cell_no) {
        if (view != null) view.startConversation(id, cell_no);
    }
}
