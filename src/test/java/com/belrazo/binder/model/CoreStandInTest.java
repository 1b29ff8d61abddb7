package com.belrazo.binder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;

import java.util.Collection;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's own interactors on the stand-in of the native core (stubs/, set in
 * robolectric.properties): register, log in, create a binder, post a message and read it back.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreStandInTest {

    /** Keeps what an interactor's callback was given. */
    static class Outcome<T> implements Interactor.Callback<T> {
        boolean completed;
        T value;
        int errorCode;

        @Override
        public void onCompleted(T t) {
            completed = true;
            value = t;
        }

        @Override
        public void onError(int code, String description) {
            errorCode = code;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredUserLogsInAndChatsInANewBinder() {
        Context context = RuntimeEnvironment.getApplication();
        SdkFactory.setContext(context);
        MxBinderSdk sdk = SdkFactory.getBinderSdk();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = context.getCacheDir().getAbsolutePath();
        sdk.init(context, config);

        String email = "ann." + UUID.randomUUID() + "@example.com";
        LoginInteractorImpl login = new LoginInteractorImpl();
        Outcome<Void> registered = new Outcome<>();
        login.register(email, "Ann", "Lee", "secret-1", "UTC", registered);
        idle();
        assertTrue(registered.completed);

        Outcome<Void> loggedOut = new Outcome<>();
        MyProfileInteractorImpl.getInstance().logout(loggedOut);
        idle();
        assertTrue(loggedOut.completed);
        assertFalse(login.isLoggedIn());

        Outcome<Void> refused = new Outcome<>();
        login.loginWithEmail(email, "wrong password", refused);
        idle();
        assertFalse(refused.completed);
        assertEquals(SdkErrors.SDK_ERROR_INVALID_TOKEN, refused.errorCode);
        assertFalse(login.isLoggedIn());

        Outcome<Void> loggedIn = new Outcome<>();
        login.loginWithEmail(email, "secret-1", loggedIn);
        idle();
        assertTrue(loggedIn.completed);
        assertTrue(login.isLoggedIn());
        assertEquals("Ann Lee", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());

        UserBindersInteractorImpl binders = new UserBindersInteractorImpl();
        Outcome<UserBinder> created = new Outcome<>();
        binders.createBinder("Project plans", created);
        idle();
        assertTrue(created.completed);
        UserBinder userBinder = created.value;
        assertEquals("Project plans", userBinder.getName());

        Outcome<Collection<UserBinder>> timeline = new Outcome<>();
        binders.subscribe(false, timeline);
        idle();
        assertTrue(timeline.value.contains(userBinder));

        BinderInteractorImpl binder = new BinderInteractorImpl();
        Outcome<Constants.BinderState> loaded = new Outcome<>();
        binder.load(userBinder, loaded);
        idle();
        assertEquals(Constants.BinderState.UPTODATE, loaded.value);

        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(binder.getBinder(), null);
        Outcome<BinderFeed> sent = new Outcome<>();
        feeds.sendTextMessage("Hello, team", null, null, null, sent);
        idle();
        assertTrue(sent.completed);

        Outcome<Collection<BinderFeed>> all = new Outcome<>();
        feeds.subscribeAllFeeds(all);
        idle();
        BinderFeed message = null;
        for (BinderFeed feed : all.value) {
            if (feed.getType() == Constants.BinderFeedType.FEED_BOARD_COMMENT) {
                message = feed;
            }
        }
        assertNotNull(message);
        assertEquals(sent.value.getId(), message.getId());
        assertEquals("Hello, team", message.getBinderComment().getText());
        assertTrue(message.isSentFromMyself());
        assertEquals("Ann Lee", message.getActor().getName());
    }
}
