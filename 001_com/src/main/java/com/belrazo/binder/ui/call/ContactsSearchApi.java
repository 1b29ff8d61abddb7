/*
 * Gives the process one shared front over the contact, team and business group interactors for
 * contact search and lookup. initialize must run first: it creates the three interactors and
 * starts subscriptions for contacts and teams that only log how they end. Until then every search
 * and lookup does nothing or returns null. Search and lookup both try the user's contacts first
 * and turn to teams only when contacts yield nothing. cleanup releases only the contacts
 * interactor.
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

    /**
     * Volatile so that the double-checked locking in getInstance hands every thread a fully built
     * object.
     */
    private static volatile ContactsSearchApi instance;

    private UserContactsInteractor userContactsInteractor;
    private UserTeamsInteractor userTeamsInteractor;
    private BizGroupInteractor bizGroupInteractor;

    /**
     * Create a new instance of ContactsSearchApi.
     */
    private ContactsSearchApi() {
    }

    /**
     * The unlocked check skips the lock once the instance exists; the second check inside the lock
     * stops two racing threads from each creating one.
     */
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
     * Each call builds new interactors and replaces the fields. The contacts interactor is bound
     * to the SDK and to this object as its contact-change callback, whose three handlers here do
     * nothing.
     */
    public void initialize() {
        // create ucInteractor instance.
        userContactsInteractor = new UserContactsInteractorImpl();
        // call init before using.
        userContactsInteractor.init(SdkFactory.getBinderSdk(), this);
        // start retrieve contacts.
        userContactsInteractor.subscribe(new Interactor.Callback<Collection<UserContact>>() {
            public void handleContacts(Collection<UserContact> response) {
                Log.i(TAG, "retrieveContacts(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "retrieveContacts(), errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onCompleted(Collection<UserContact> response) {
                handleContacts(response);
            }
        });
        // Unlike the contacts interactor it gets no init call; searchOnline needs only a non-null
        // reference.
        bizGroupInteractor = new BizGroupInteractorImpl();

        // Create UserTeamsInteractor instance.
        userTeamsInteractor = new UserTeamsInteractorImpl();
        userTeamsInteractor.subscribe(new Interactor.Callback<Collection<UserTeam>>() {
            public void handleTeams(Collection<UserTeam> response) {
                Log.i(TAG, "retrieveTeams: completed");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "retrieveTeams(), errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onCompleted(Collection<UserTeam> response) {
                handleTeams(response);
            }
        });
    }

    /**
     * Only the contacts interactor is released and cleared. Afterwards search and
     * addContactWithUserId do nothing, lookups still consult teams, and searchOnline still runs.
     */
    public void cleanup() {
        if (userContactsInteractor != null) {
            userContactsInteractor.cleanup();
            userContactsInteractor = null;
        }
    }

    /**
     * Without a contacts interactor, before initialize or after cleanup, the request is dropped
     * and the callback never fires.
     */
    public void addContactWithUserId(String userId, Interactor.Callback<UserContact> callback) {
        if (userContactsInteractor != null) {
            userContactsInteractor.addContactWithUserId(userId, callback);
        }
    }

    /**
     * Synchronized only while the request is issued; results arrive later through callbacks, and a
     * null callback simply receives nothing.
     */
    public synchronized void search(final String keyword,
                                    final Interactor.Callback<List<UserContactSearchItem>> callback) {
        if (userContactsInteractor != null) {
            userContactsInteractor.search(keyword, new Interactor.Callback<List<UserContactSearchItem>>() {
                public void handleResults(final List<UserContactSearchItem> response) {
                    // Example: a keyword matching two contacts returns those two and teams are
                    // never asked; a keyword matching none, or a null result, is run again against
                    // teams. With no teams interactor the callback never fires.
                    if (response == null || response.isEmpty()) {
                        if (userTeamsInteractor != null) {
                            userTeamsInteractor.search(keyword, new Interactor.Callback<List<UserContactSearchItem>>() {
                                // Team results go to the caller as they are, even when empty, with
                                // no further fallback.
                                public void handleResults(final List<UserContactSearchItem> response) {
                                    if (callback != null) {
                                        callback.onCompleted(response);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    if (callback != null) {
                                        callback.onError(errorCode, message);
                                    }
                                }

                                @Override
                                public void onCompleted(List<UserContactSearchItem> response) {
                                    handleResults(response);
                                }
                            });
                        }
                    } else {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                }

                // A contact search error reaches the caller directly; teams are not tried.
                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }

                @Override
                public void onCompleted(List<UserContactSearchItem> response) {
                    handleResults(response);
                }
            });
        }
    }

    /**
     * The caller's callback goes straight to the business group interactor, so results and errors
     * arrive unchanged; without that interactor nothing is called back.
     */
    public void searchOnline(final String keyWord,
                             final Interactor.Callback<List<BizGroupMember>> callback) {
        if (bizGroupInteractor != null) {
            bizGroupInteractor.searchGroupMembers(null, keyWord, 0, 100, callback);
        }
    }

    /**
     * Contacts win: teams are asked only when the contacts interactor is absent or finds no match,
     * and null means neither found one.
     */
    public UserObject getContactByPhoneNum(String phoneNum) {
        UserObject contact = null;
        if (userContactsInteractor != null) {
            contact = userContactsInteractor.getContactByPhoneNum(phoneNum);
        }
        if (contact == null && userTeamsInteractor != null) {
            contact = userTeamsInteractor.getContactByPhoneNum(phoneNum);
        }
        return contact;
    }

    /**
     * Same order as getContactByPhoneNum, keyed by user id.
     */
    public UserObject getContactByUserId(String userId) {
        UserObject contact = null;
        if (userContactsInteractor != null) {
            contact = userContactsInteractor.getContactByUserId(userId);
        }
        if (contact == null && userTeamsInteractor != null) {
            contact = userTeamsInteractor.getContactByUserId(userId);
        }
        return contact;
    }

    /**
     * Contact-change notifications registered in initialize are ignored; nothing is cached here to
     * refresh.
     */
    @Override
    public void onContactsCreated(List<UserContact> contacts) {

    }

    @Override
    public void onContactsUpdated(List<UserContact> contacts) {

    }

    @Override
    public void onContactsDeleted(List<UserContact> contacts) {

    }
}
