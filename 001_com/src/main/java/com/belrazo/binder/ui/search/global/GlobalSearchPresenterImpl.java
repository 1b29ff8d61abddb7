/*
 * Drives a global search screen by collecting counts from several sources and pushing them to an
 * attached view. initialize builds the mention, favorite and search interactors and registers on
 * the event bus, and cleanup releases them and unregisters. Mention and favorite callbacks keep
 * running totals, and bus ActionEvents relay binder and contact counts and feed clicks. search
 * runs contact and team queries, plus a business-contact query for organization members, and sums
 * distinct results into one shared total before posting the keyword on the bus. onViewCreate must
 * run before search, and onViewDestroy detaches the view.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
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

/**
 * Implementation of the global search presenter.
 */
public class GlobalSearchPresenterImpl implements
        FavoritesInteractor.OnFavoriteFeedCallback,
        MentionsInteractor.OnMentionFeedCallback,
        GlobalSearchPresenter {
    private final static String TAG = GlobalSearchPresenterImpl.class.getSimpleName();
    private GlobalSearchInteractor globalSearchInteractor;
    private MentionsInteractor mentionsInteractor;
    private FavoritesInteractor favoritesInteractor;
    private GlobalSearchView view;
    /**
     * Starts at zero and moves only by callback list sizes: created feeds add, deleted feeds
     * subtract, and updated feeds leave it unchanged.
     */
    private int starredItemsCount = 0;
    /**
     * Same rule as the starred count, driven by the mention callbacks.
     */
    private int mentionsCount = 0;
    private String keyword;

    @Override
    public void initialize(Void v) {
        mentionsInteractor = new UserMentionsInteractorImpl();
        favoritesInteractor = new UserFavoritesInteractorImpl();
        final MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        // With no profile instance, both interactors are still created but neither receives the
        // current user or this presenter as its listener through init.
        if (myProfileInteractor != null) {
            mentionsInteractor.init(myProfileInteractor.getCurrentUser(), this);
            favoritesInteractor.init(myProfileInteractor.getCurrentUser(), this);
        }
        globalSearchInteractor = new GlobalSearchInteractorImpl();
        // Registration lets onSubscribeEvent receive ActionEvents, and cleanup must undo it with
        // unregister.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void cleanup() {
        // Each interactor is cleaned up and nulled only if present, so cleanup tolerates a second
        // call or a missing initialize.
        if (mentionsInteractor != null) {
            mentionsInteractor.cleanup();
            mentionsInteractor = null;
        }
        if (favoritesInteractor != null) {
            favoritesInteractor.cleanup();
            favoritesInteractor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // The tag is cast according to the id: Integer for the two count actions and BinderFeed
        // for a click. A tag of another type throws ClassCastException, and other ids are ignored.
        switch (event.getId()) {
            case ActionEvent.ACTION_UPDATE_BINDERS_RESULT_COUNT:
                if (view != null) {
                    view.showBindersResultCount((Integer) event.getTag());
                }
                break;
            case ActionEvent.ACTION_UPDATE_CONTACTS_RESULT_COUNT:
                if (view != null) {
                    view.showContactsResultCount((Integer) event.getTag());
                }
                break;
            case ActionEvent.ACTION_GLS_CLICK_FEED:
                if (view != null) {
                    view.jumpToFeed((BinderFeed) event.getTag());
                }
                break;
        }
    }

    @Override
    public void onViewCreate(GlobalSearchView view) {
        this.view = view;
    }

    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            // Example: with 5 mentions, deleting a list of 2 leaves 3 and shows 3. A null list
            // leaves the count unchanged, but the view is still refreshed.
            mentionsCount -= binderFeeds.size();
        }
        if (view != null) {
            view.showMentionsCount(mentionsCount);
        }
    }

    /**
     * Updates don't change how many feeds exist, so the count stays as is.
     */
    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            mentionsCount += binderFeeds.size();
        }
        if (view != null) {
            view.showMentionsCount(mentionsCount);
        }
    }

    @Override
    public void onFavoriteFeedsCreated(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            starredItemsCount += binderFeeds.size();
        }
        if (view != null) {
            view.showStarredItemsCount(starredItemsCount);
        }
    }

    @Override
    public void onFavoriteFeedsUpdated(List<BinderFeed> binderFeeds) {

    }

    /**
     * Deletions subtract the list size, mirroring onFavoriteFeedsCreated.
     */
    @Override
    public void onFavoriteFeedsDeleted(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            starredItemsCount -= binderFeeds.size();
        }
        if (view != null) {
            view.showStarredItemsCount(starredItemsCount);
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void search(String keyword) {
        // search needs an attached view, because it calls showProgress without a null check.
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        this.keyword = keyword;

        // Shared by all the callbacks of this search call. AtomicInteger keeps additions from
        // being lost if callbacks run on different threads.
        final AtomicInteger total = new AtomicInteger(0);
        int callbacks = 2;
        final MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        // An organization member gets a third query for business contacts.
        boolean isOrgMember = myProfileInteractor != null && myProfileInteractor.isOrgMember();
        if (isOrgMember)
            callbacks += 1;
        // Holds contacts from both contact queries so a person returned twice is counted once.
        // Matching uses contains, so it depends on equals, and CopyOnWriteArrayList lets adds and
        // scans overlap.
        final List<UserObject> userContacts = new CopyOnWriteArrayList<>();
        globalSearchInteractor.searchContacts(keyword, new Interactor.Callback<List<UserContact>>() {

            private void handleContactsResult(List<UserContact> response) {
                if (response != null) {
                    int newAdded = 0;
                    for (UserContact userContact : response) {
                        // Example: contacts return A and B and business contacts return B and C,
                        // so the total grows by 2 and then by 1, giving 3 plus the team count.
                        if (userContacts.contains(userContact)) {
                            continue;
                        }
                        userContacts.add(userContact);
                        newAdded++;
                    }
                    total.getAndAdd(newAdded);
                }
                if (view != null) {
                    // Each callback reports the running total, so the view sees the number grow as
                    // each query finishes, in whatever order they complete.
                    view.showContactsResultCount(total.get());
                }
            }

            // A failed contact query adds nothing to the total and sends nothing to the view.
            @Override
            public void onError(int errorCode, String msg) {
            }

            @Override
            public void onCompleted(List<UserContact> response) {
                handleContactsResult(response);
            }
        });
        globalSearchInteractor.searchTeams(keyword, new Interactor.Callback<List<UserTeam>>() {
            private void handleTeamsResult(List<UserTeam> response) {
                if (response != null) {
                    // Teams are not deduplicated and are added by list size.
                    total.getAndAdd(response.size());
                }
                if (view != null) {
                    // Teams are shown under the contacts count, sharing the same total.
                    view.showContactsResultCount(total.get());
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
            }

            @Override
            public void onCompleted(List<UserTeam> response) {
                handleTeamsResult(response);
            }
        });
        if (isOrgMember) {
            // Progress is shown only for the business query and is hidden when that query
            // completes or fails.
            view.showProgress();
            globalSearchInteractor.searchBusinessContacts(keyword, new Interactor
                    .Callback<List<BizGroupMember>>() {

                private void handleBusinessContactsResult(List<BizGroupMember> response) {
                    if (response != null) {
                        if (response != null) {
                            int newAdded = 0;
                            for (BizGroupMember userContact : response) {
                                if (userContacts.contains(userContact)) {
                                    continue;
                                }
                                userContacts.add(userContact);
                                newAdded++;
                            }
                            total.getAndAdd(newAdded);
                        }
                    }
                    if (view != null) {
                        view.hideProgress();
                        // Hiding progress here tracks only the business query, so the contact or
                        // team counts may still change afterwards.
                        view.showContactsResultCount(total.get());
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(List<BizGroupMember> response) {
                    handleBusinessContactsResult(response);
                }
            });
        }
        // The keyword is posted after all the queries have been started, so bus subscribers
        // receive the same keyword.
        GlobalSearchEvent searchEvent = new GlobalSearchEvent(keyword);
        BusProvider.getInstance().post(searchEvent);
    }

}
