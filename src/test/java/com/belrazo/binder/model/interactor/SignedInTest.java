package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;

import com.belrazo.binder.model.vo.InviteesVO;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs' tests run the program's interactors on the stand-in of the native core (stubs/, set in
 * robolectric.properties); its server keeps its data for the whole run, so each user is new.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {

    static final String PASSWORD = "secret-1";

    /** Keeps what an interactor's callback was given. */
    static class Outcome<T> implements Interactor.Callback<T> {
        boolean completed;
        T value;
        int errorCode;
        String description;

        @Override
        public void onCompleted(T t) {
            completed = true;
            value = t;
        }

        @Override
        public void onError(int code, String description) {
            errorCode = code;
            this.description = description;
        }
    }

    final LoginInteractorImpl login = new LoginInteractorImpl();
    MxBinderSdk sdk;

    @Before
    public void startCore() {
        Context context = RuntimeEnvironment.getApplication();
        SdkFactory.setContext(context);
        sdk = SdkFactory.getBinderSdk();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = context.getCacheDir().getAbsolutePath();
        sdk.init(context, config);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the looper, its clock going on, until that holds (5 s at most), giving the program's own
     * threads real time.
     */
    static void idleUntil(BooleanSupplier holds) throws InterruptedException {
        for (int i = 0; i < 250 && !holds.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        idle();
    }

    /** Runs the looper and returns what the callback completed with (fails on an error). */
    static <T> T done(Outcome<T> outcome) {
        idle();
        assertTrue("failed: " + outcome.errorCode + " " + outcome.description, outcome.completed);
        return outcome.value;
    }

    /** Registers a new user, who stays logged in; returns the email. */
    String signUp(String firstName) {
        String email = firstName.toLowerCase() + "." + UUID.randomUUID() + "@example.com";
        Outcome<Void> registered = new Outcome<>();
        login.register(email, firstName, "Lee", PASSWORD, "UTC", registered);
        done(registered);
        return email;
    }

    void signOut() {
        Outcome<Void> loggedOut = new Outcome<>();
        MyProfileInteractorImpl.getInstance().logout(loggedOut);
        done(loggedOut);
    }

    void signIn(String email) {
        Outcome<Void> loggedIn = new Outcome<>();
        login.loginWithEmail(email, PASSWORD, loggedIn);
        done(loggedIn);
    }

    /** A new binder of the logged-in user, loaded. */
    BinderInteractorImpl newBinder(String name) {
        Outcome<UserBinder> created = new Outcome<>();
        new UserBindersInteractorImpl().createBinder(name, created);
        return open(done(created));
    }

    /** Invites a user to the binder with that access type (200 editor, 100 viewer), as a member at once. */
    static void invite(BinderInteractorImpl binder, String userId, int accessType) {
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList(userId));
        Outcome<Void> invited = new Outcome<>();
        binder.inviteMembers(invitees, accessType, null, true, true, invited);
        done(invited);
    }

    /** The logged-in user's first binder in the timeline. */
    static UserBinder firstBinder() {
        Outcome<Collection<UserBinder>> timeline = new Outcome<>();
        new UserBindersInteractorImpl().subscribe(false, timeline);
        return done(timeline).iterator().next();
    }

    static BinderInteractorImpl open(UserBinder userBinder) {
        BinderInteractorImpl binder = new BinderInteractorImpl();
        Outcome<Constants.BinderState> loaded = new Outcome<>();
        binder.load(userBinder, loaded);
        assertEquals(Constants.BinderState.UPTODATE, done(loaded));
        return binder;
    }

    /**
     * The binder's screen, started as the timeline starts it: BinderActivity with the binder's
     * UserBinderVO (the screens' SDK set up first, as the program's activities do, before signing up).
     */
    static Activity binderScreen(UserBinder userBinder) {
        Intent intent = BinderActivity.getStartIntent(RuntimeEnvironment.getApplication());
        intent.putExtra("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(userBinder)));
        Activity screen = Robolectric.buildActivity(BinderActivity.class, intent).setup().get();
        idle();
        shadowOf(screen).getNextStartedActivity(); // the storage permission request
        return screen;
    }
}
