package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;

import org.junit.Test;

/** The rules the binder jobs rest on: who may post and invite, and what mutes a binder. */
public class BinderRulesTest extends SignedInTest {

    /** Ann's new binder with a new user in it under that access type; the new user is left logged in. */
    private UserBinder joinAnnsBinderAs(int accessType) {
        String email = signUp("Ivy");
        String userId = sdk.getUserId();
        signOut();
        signUp("Ann");
        invite(newBinder("Plans"), userId, accessType);
        signOut();
        signIn(email);
        return firstBinder();
    }

    @Test
    public void viewerIsRefusedAMessage() {
        BinderInteractorImpl plans = open(joinAnnsBinderAs(100));
        assertFalse(plans.getBinder().getMyselfInBinder().isEditor());
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(plans.getBinder(), null);
        Outcome<BinderFeed> sent = new Outcome<>();
        feeds.sendTextMessage("Hello", null, null, null, sent);
        idle();
        assertFalse(sent.completed);
        assertEquals(SdkErrors.SDK_ERROR_PERMISSION, sent.errorCode);
    }

    @Test
    public void editorWhoIsNotTheOwnerInvitesAfterTheOwnerCapCheck() {
        signUp("Cy");
        String cyId = sdk.getUserId();
        signOut();
        BinderInteractorImpl plans = open(joinAnnsBinderAs(200));
        assertFalse(plans.getBinder().getMyselfInBinder().isOwner());
        invite(plans, cyId, 200);
        assertEquals(3, plans.getBinder().getMembers().size());
    }

    @Test
    public void onlyLevelTwentyMutesABinder() {
        signUp("Max");
        newBinder("Noisy");
        UserBinder noisy = firstBinder();
        UserBindersInteractorImpl binders = new UserBindersInteractorImpl();
        binders.mute(noisy, true, new Outcome<Void>());
        idle();
        assertTrue(noisy.isNotificationOff());
        binders.setNotificationLevel(noisy, 10, new Outcome<Void>());
        idle();
        assertFalse(noisy.isNotificationOff());
    }
}
