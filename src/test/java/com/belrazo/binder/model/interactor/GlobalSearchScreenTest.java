package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.ui.search.global.GlobalSearchPresenterImpl;
import com.belrazo.binder.ui.search.global.GlobalSearchView;

import org.junit.Test;

/** Global search through its screen's presenter counts the contacts a word finds. */
public class GlobalSearchScreenTest extends SignedInTest {

    /** Records what the presenter shows. */
    static class Screen implements GlobalSearchView {
        int contactsCount = -1;

        @Override public void showMentionsCount(int count) { }
        @Override public void showStarredItemsCount(int count) { }
        @Override public void showContactsResultCount(int count) { contactsCount = count; }
        @Override public void showBindersResultCount(int count) { }
        @Override public void jumpToFeed(BinderFeed feed) { }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
        @Override public void showError(String message) { }
    }

    @Test
    public void aContactIsFoundByName() {
        signUp("Kim");
        String kimId = sdk.getUserId();
        signOut();
        signUp("Leo");
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.init(sdk, null);
        contacts.addContactWithUserId(kimId, new Outcome<UserContact>());
        idle();

        GlobalSearchPresenterImpl presenter = new GlobalSearchPresenterImpl();
        Screen screen = new Screen();
        presenter.initialize(null);
        presenter.onViewCreate(screen);
        try {
            presenter.search("kim");
            idle();
            assertEquals(1, screen.contactsCount);
            presenter.search("zed");
            idle();
            assertEquals(0, screen.contactsCount);
        } finally {
            presenter.cleanup();
        }
    }
}
