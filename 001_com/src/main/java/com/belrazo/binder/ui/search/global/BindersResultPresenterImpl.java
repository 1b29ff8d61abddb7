package com.belrazo.binder.ui.search.global;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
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
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.eventbus.GlobalSearchEvent;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BindersResultPresenterImpl implements BindersResultPresenter {

    private static final String TAG = BindersResultPresenterImpl.class.getSimpleName();

    private BindersResultView view;
    private GlobalSearchInteractor globalSearchInteractor;
    private BinderSearchInteractor binderSearchInteractor;
    private UserBindersInteractor userBindersInteractor;
    private List<BinderInteractor> binderInteractors;
    /**
     * The last searched keyword, which searchInBinder also reads, so an in-binder search uses the
     * keyword current when the binder finishes loading.
     */
    private String keyword;
    /**
     * Only ever set to 0, in search, before the server query.
     */
    private int offset;

    @Override
    public void search(final String keyword) {
        this.keyword = keyword;

        // First, always search local
        offset = 0;
        List<UserBinder> result = searchLocalBinders(keyword);
        // With no view, the local result is discarded and no server search starts.
        if (view != null) {
            view.onSearchRequestSuccess(result, keyword, false);

            // Then search on server
            view.showProgress();
            // Requests up to 200 binders from offset; the result goes to the view with
            // isSyncToServer true so it merges into the rows already shown.
            globalSearchInteractor.searchBinders(keyword, offset, 200, new Interactor.Callback<List<UserBinder>>() {
                @Override
                public void onCompleted(List<UserBinder> response) {
                    if (view != null) {
                        view.hideProgress();
                        view.onSearchRequestSuccess(response, keyword, true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                        view.onSearchRequestFailed(errorCode, message, keyword);
                    }
                }
            });
        }
    }

    // a single binder by user
    @Override
    public void searchInBinder(final UserBinder binder) {
        BinderInteractor interactor = new BinderInteractorImpl();
        // Of these callbacks only onBinderLoadSuccess acts; the search runs only once the binder
        // has loaded.
        interactor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {}

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {}

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {}

            @Override
            public void onBinderMemberTyping(BinderMember member, long timestamp) {}

            @Override
            public void onBinderUpdated() {}
            @Override
            public void onBinderDeleted() {}
            @Override
            public void onBinderLoadSuccess(boolean fullLoad) {
                // keyword here is the field, read when the load finishes, not when the row was
                // tapped.
                binderSearchInteractor.search(keyword, binder, new BinderSearchInteractor.OnSearchCallback() {
                    @Override
                    public void onSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, String keyword) {
                        if (view != null) {
                            view.onBinderSearchRequestSuccess(feeds, pages, files, todos, binder,keyword);
                        }
                    }

                    @Override
                    public void onSearchRequestFailed(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.onBinderSearchRequestFailed(errorCode, errorMessage, binder, keyword);
                        }
                    }
                });
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {}

            @Override
            public void onBinderUpToDate() {}

            @Override
            public void onBinderThumbnailUpdated() {}

            @Override
            public void onBinderLoadError(int code, String message) {}

            @Override
            public void onBinderUpToDateFailed(int code, String message) {}
        });
        interactor.load(binder, null);

        binderInteractors.add(interactor);
    }

    /**
     * MvpPresenter start --
     **/
    @Override
    public void initialize(Void data) {
        this.globalSearchInteractor = new GlobalSearchInteractorImpl();
        this.userBindersInteractor = new UserBindersInteractorImpl();
        // binderSearchInteractor is only released in cleanup(), its cleanup() is never called
        this.binderSearchInteractor = new BinderSearchInteractorImpl();

        // all binder interactors are kept here so that cleanup() can release them
        this.binderInteractors = new ArrayList<>();

        BusProvider.getInstance().register(this);
    }

    @Override
    public void cleanup() {
        this.keyword = null;

        // After unregistering, no further GlobalSearchEvent starts a search through this
        // presenter.
        BusProvider.getInstance().unregister(this);

        if (binderInteractors != null) {
            for (BinderInteractor interactor : binderInteractors) {
                // Each binder interactor started by searchInBinder is cleaned up, and then the
                // list is emptied.
                interactor.cleanup();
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
        this.view = null;
    }

    /**
     * Otto calls this for each GlobalSearchEvent posted while the presenter is registered.
     */
    @Subscribe
    public void onSubscribeEvent(GlobalSearchEvent event) {
        search(event.getKeyword());
    }

    /**
     * MvpPresenter stop --
     **/


    /**
     * private helper methods start--|
     */

    private List<UserBinder> searchLocalBinders(final String keyword) {
        // Matching binders are added by the callback and the list is returned as it stands once
        // retrieveBinders returns.
        final List<UserBinder> result = new ArrayList<>();
        if (userBindersInteractor != null) {
            userBindersInteractor.retrieveBinders(true, new Interactor.Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> response) {
                    for (UserBinder binder : response) {
                        if (containsKeyword(BinderUtil.getDisplayTitle(binder), keyword)) {
                            result.add(binder);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {}
            });
        }

        Log.d(TAG, "getLocalMatchedBinders(), total number={}", result.size());

        return result;
    }

    private boolean containsKeyword(String actual, String keyword) {
        // An empty or null title or keyword never matches, so an empty search finds no local
        // binders.
        if (TextUtils.isEmpty(actual) || TextUtils.isEmpty(keyword)) {
            return false;
        }
        String lowerCaseSrcString = actual.toLowerCase(); // lower-casing both sides makes the search case-insensitive
        // Example: title "Team Notes" with keyword "note" becomes "team notes", where "note" is
        // found at index 5, so it matches.
        return lowerCaseSrcString.indexOf(keyword.toLowerCase()) != -1;
    }

    /**
     * private helper methods stop| --
     */

    @Override
    public void startConversation(String email, String userId) {
        // Example: a member with no email and id u1 gives an empty email list plus the user-id
        // list [u1]; with an email, only the email list is filled.
        InviteesVO invitees = new InviteesVO();
        List<String> emails = new ArrayList<>();
        if (!TextUtils.isEmpty(email)) {
            emails.add(email);
        }
        invitees.setEmails(emails);
        // members without an email are invited by user id
        if (emails.isEmpty()) {
            List<String> userIds = new ArrayList<>();
            userIds.add(userId);
            invitees.setUserIds(userIds);
        }

        if (view != null) {
            view.startConversation(invitees);
        }
    }
}
