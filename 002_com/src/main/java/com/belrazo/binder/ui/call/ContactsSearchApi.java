/*
 * Process-wide singleton that owns a contacts interactor, a teams interactor and a group
 * interactor, and answers contact searches and lookups from them. initialize must run before use:
 * until then, and after cleanup for contacts and teams, the methods do nothing and lookups return
 * null. Searches and lookups check contacts first and only consult teams when contacts yield
 * nothing. Results reach the caller through Interactor.Callback instances, with SearchCallback
 * chaining the contacts search into a team search.
 */
package com.belrazo.binder.ui.call;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BizGroupInteractor;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserContactsInteractor;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractor;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

public class ContactsSearchApi implements UserContactsInteractor.OnUserContactCallback {
    private static final String TAG = ContactsSearchApi.class.getSimpleName();
    UserTeamsInteractor teamsInteractor;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static ContactsSearchApi instance;
    private UserContactsInteractor contactsInteractor;
    private BizGroupInteractor groupInteractor;


    private ContactsSearchApi() {
    }

    public static ContactsSearchApi getInstance() {
        if (instance == null) {
            synchronized (ContactsSearchApi.class) {
                if (instance == null) {
                    instance = new ContactsSearchApi();
                }
            }
        }
        return instance;
    }

    /**
     * Creates fresh interactors on each call; the subscribe callbacks only log completion or
     * errors and hand no data back.
     */
    public void initialize() {
        contactsInteractor = new UserContactsInteractorImpl();
        contactsInteractor.init(SdkFactory.getBinderSdk(), this);
        contactsInteractor.subscribe(new Interactor.Callback<Collection<UserContact>>() {
            @Override
            public void onCompleted(Collection<UserContact> userContacts) {
                Log.i(TAG, "retrieveContacts(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "retrieveContacts(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

        groupInteractor = new BizGroupInteractorImpl();

        teamsInteractor = new UserTeamsInteractorImpl();
        teamsInteractor.subscribe(new Interactor.Callback<Collection<UserTeam>>() {
            @Override
            public void onCompleted(Collection<UserTeam> userTeams) {
                Log.i(TAG, "retrieveTeams: completed");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "retrieveTeams(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Nulls the interactors it releases so later calls fall through the null checks as no-ops.
     */
    public void cleanup() {
        if (contactsInteractor != null) {
            contactsInteractor.cleanup();
            contactsInteractor = null;
        }
        if (teamsInteractor != null) {
            teamsInteractor.cleanup();
            teamsInteractor = null;
        }
    }

    public void addContactWithUserId(String moxieId, final Interactor.Callback<UserContact> callback) {
        if (contactsInteractor != null) {
            contactsInteractor.addContactWithUserId(moxieId, callback);
        }
    }

    /**
     * Wraps the caller's callback so an empty contacts result triggers a team search before
     * anything is reported.
     */
    public synchronized void search(String keyword, final Interactor.Callback<List<UserContactSearchItem>> cb) {
        if (contactsInteractor != null) {
            contactsInteractor.search(keyword, new SearchCallback(keyword, cb));
        }
    }

    /**
     * Searches group members online through the group interactor with fixed arguments; results go
     * straight to the caller's callback.
     */
    public void searchOnline(String keyword, final Interactor.Callback<List<BizGroupMember>> callback) {
        if (groupInteractor != null) {
            groupInteractor.searchGroupMembers(null, keyword, 0, 100, callback);
        }
    }

    /**
     * Contacts take priority: teams are queried only when contacts return null or are not
     * initialized.
     */
    public UserObject getContactByPhoneNum(String phoneNum) {
        UserObject c = null;
        if (contactsInteractor != null) {
            c = contactsInteractor.getContactByPhoneNum(phoneNum);
        }
        if (c == null && teamsInteractor != null) {
            c = teamsInteractor.getContactByPhoneNum(phoneNum);
        }
        return c;
    }

    public UserObject getContactByUserId(String userId) {
        UserObject c = null;
        if (contactsInteractor != null) {
            c = contactsInteractor.getContactByUserId(userId);
        }
        if (c == null && teamsInteractor != null) {
            c = teamsInteractor.getContactByUserId(userId);
        }
        return c;
    }

    /**
     * Contact change notifications are received but ignored.
     */
    @Override
    public void onContactsCreated(List<UserContact> userContacts) {

    }

    @Override
    public void onContactsUpdated(List<UserContact> userContacts) {

    }

    @Override
    public void onContactsDeleted(List<UserContact> userContacts) {

    }

    // Searches contacts first and falls back to teams when nothing was found.
    class SearchCallback implements Interactor.Callback<List<UserContactSearchItem>> {
        final String query;
        final Interactor.Callback callback;

        SearchCallback(String s, Interactor.Callback cb) {
            query = s;
            callback = cb;
        }

        @Override
        public void onCompleted(List<UserContactSearchItem> users) {
            // Null and empty results are treated alike; if the teams interactor is gone, the
            // caller's callback is never invoked.
            if (users == null || users.isEmpty()) {
                if (teamsInteractor != null) {
                    teamsInteractor.search(query, new TeamSearchCallback());
                }
            } else if (callback != null) {
                callback.onCompleted(users);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (callback != null) {
                callback.onError(errorCode, errorMsg);
            }
        }

        /**
         * Forwards the team search outcome unchanged, so an empty team result still reaches the
         * caller as completed.
         */
        class TeamSearchCallback implements Interactor.Callback<List<UserContactSearchItem>> {

            @Override
            public void onCompleted(List<UserContactSearchItem> users) {
                if (callback != null) {
                    callback.onCompleted(users);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        }
    }
}
