/*
 * Presenter for a global search screen that keeps running counts of mention and favorite feeds and
 * pushes each new total to the view whenever the mention or favorite interactor reports feeds
 * created or deleted. Each search call starts a contact search, a team search and, for
 * organization members only, a business contact search. Their callbacks add into one shared
 * counter and show the running total as contacts results. It also relays binder and contact count
 * events from the bus to the view. `initialize` must run before `search`, and a view must be
 * attached through `onViewCreate`. `cleanup` releases every interactor and unregisters from the
 * bus.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.FavoritesInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MentionsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserFavoritesInteractorImpl;
import com.belrazo.binder.model.interactor.UserMentionsInteractorImpl;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.eventbus.GlobalSearchEvent;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GlobalSearchPresenterImpl implements GlobalSearchPresenter,
        MentionsInteractor.OnMentionFeedCallback,
        FavoritesInteractor.OnFavoriteFeedCallback {

    /**
     * Set by onViewCreate and cleared by onViewDestroy; every callback checks it for null because
     * results can arrive after the view is gone.
     */
    private GlobalSearchView searchView;

    private MentionsInteractor mentionsInteractor;
    private FavoritesInteractor favoritesInteractor;
    private GlobalSearchInteractor globalSearchInteractor;

    /**
     * Running totals changed only by the created and deleted callbacks; they start at zero and
     * cleanup does not reset them.
     */
    private int mentionsCount;
    private int starredCount;

    @Override
    public void initialize(Void uiArg) {
        mentionsInteractor = new UserMentionsInteractorImpl();
        favoritesInteractor = new UserFavoritesInteractorImpl();

        MyProfileInteractor profileInteractor = MyProfileInteractorImpl.getInstance();
        // The presenter is handed to the mention and favorite interactors as their callback only
        // here, so with no profile interactor those counts are never reported.
        if (profileInteractor != null) {
            mentionsInteractor.init(profileInteractor.getCurrentUser(), this);
            favoritesInteractor.init(profileInteractor.getCurrentUser(), this);
        }
        globalSearchInteractor = new GlobalSearchInteractorImpl();
        // Registration lets onSubscribeEvent receive ActionEvents; cleanup undoes it.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void cleanup() {
        if (mentionsInteractor != null) {
            mentionsInteractor.cleanup();
            mentionsInteractor = null;
        }

        if (favoritesInteractor != null) {
            favoritesInteractor.cleanup();
            favoritesInteractor = null;
        }

        if (globalSearchInteractor != null) {
            globalSearchInteractor.cleanup();
            globalSearchInteractor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // The tag of both handled actions is cast to Integer, so any other tag type throws
        // ClassCastException.
        switch (event.getId()) {
            // binders result count updated
            case ActionEvent.ACTION_UPDATE_BINDERS_RESULT_COUNT:
                if (searchView != null) {
                    searchView.showBindersResultCount((Integer) event.getTag());
                }
                break;
            // contacts result count updated
            case ActionEvent.ACTION_UPDATE_CONTACTS_RESULT_COUNT:
                if (searchView != null) {
                    searchView.showContactsResultCount((Integer) event.getTag());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreate(GlobalSearchView view) {
        searchView = view;
    }

    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> binderFeeds) {
        // Subtracts the number of deleted feeds, e.g. 5 mentions with 2 deleted shows 3; a null
        // list leaves the count unchanged but still refreshes the view.
        if (binderFeeds != null) {
            mentionsCount -= binderFeeds.size();
        }
        if (searchView != null) {
            searchView.showMentionsCount(mentionsCount);
        }
    }

    /**
     * Updated feeds do not change how many exist, so the count is left alone.
     */
    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            mentionsCount += binderFeeds.size();
        }
        if (searchView != null) {
            searchView.showMentionsCount(mentionsCount);
        }
    }

    @Override
    public void onFavoriteFeedsCreated(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            starredCount += binderFeeds.size();
        }
        if (searchView != null) {
            searchView.showStarredItemsCount(starredCount);
        }

    }

    @Override
    public void onFavoriteFeedsUpdated(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onFavoriteFeedsDeleted(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            starredCount -= binderFeeds.size();
        }
        if (searchView != null) {
            searchView.showStarredItemsCount(starredCount);
        }
    }

    @Override
    public void onViewDestroy() {
        searchView = null;
    }

    @Override
    public void search(final String queryStr) {
        // Fails fast when no view is attached; globalSearchInteractor is also assumed non-null, so
        // initialize must have run.
        if (searchView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // Shared by all search callbacks of this query. The AtomicInteger keeps increments from
        // being lost if callbacks finish on different threads.
        final AtomicInteger count = new AtomicInteger(0);

        boolean isOrgMember = false;
        MyProfileInteractor profileInteractor = MyProfileInteractorImpl.getInstance();
        if (profileInteractor != null && profileInteractor.isOrgMember()) {
            isOrgMember = true;
        }
        // Holds contacts and business members so that an entry equal to one already found is
        // counted once. For example, contacts A and B followed by business members B and C add 2,
        // then 1.
        final CopyOnWriteArrayList<Object> results = new CopyOnWriteArrayList<>();
        globalSearchInteractor.searchContacts(queryStr, new Interactor.Callback<List<UserContact>>() {
            @Override
            public void onCompleted(List<UserContact> contactList) {
                if (contactList != null) {
                    int i = 0;
                    for (UserContact contact : contactList) {
                        if (results.contains(contact)) {
                            continue;
                        }
                        results.add(contact);
                        i++;
                    }
                    // Adds only the entries that were new to the results list.
                    count.getAndAdd(i);
                }
                if (searchView != null) {
                    // Each search shows the running total when it finishes, so the view shows
                    // partial sums and completion order does not matter.
                    searchView.showContactsResultCount(count.get());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });

        // Teams are counted by raw list size and never added to the results list, so they are not
        // deduplicated.
        globalSearchInteractor.searchTeams(queryStr, new Interactor.Callback<List<UserTeam>>() {
            @Override
            public void onCompleted(List<UserTeam> teamList) {
                if (teamList != null) {
                    count.getAndAdd(teamList.size());
                }
                if (searchView != null) {
                    searchView.showContactsResultCount(count.get());
                }
            }

            // Errors from the contact and team searches are ignored, so the total simply omits
            // them.
            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });

        // Progress is shown only around the business search and hidden on both its success and
        // error paths.
        if (isOrgMember) {
            searchView.showProgress();
            globalSearchInteractor.searchBusinessContacts(queryStr, new Interactor.Callback<List<BizGroupMember>>() {
                @Override
                public void onCompleted(List<BizGroupMember> biz) {
                    if (biz != null) {
                        if (biz != null) {
                            int i = 0;
                            for (BizGroupMember member : biz) {
                                if (results.contains(member)) {
                                    continue;
                                }
                                results.add(member);
                                i++;
                            }
                            count.getAndAdd(i);
                        }
                    }
                    if (searchView != null) {
                        searchView.hideProgress();
                        searchView.showContactsResultCount(count.get());
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (searchView != null) {
                        searchView.hideProgress();
                    }
                }
            });
        }

        // The event is posted right after the searches start, without waiting for any result.
        GlobalSearchEvent event = new GlobalSearchEvent(queryStr);
        BusProvider.getInstance().post(event);
    }
}
