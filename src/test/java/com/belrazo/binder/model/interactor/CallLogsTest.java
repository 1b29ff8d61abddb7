package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 11: a call to another user logged, ended, listed and deleted. */
public class CallLogsTest extends SignedInTest {

    @Test
    public void callToAUserIsLoggedEndedAndDeleted() {
        signUp("Cai");
        String peerId = sdk.getUserId();
        signOut();
        signUp("Cam");
        UserCallLogsInteractorImpl logs = new UserCallLogsInteractorImpl();
        logs.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), null);
        UserCallLogsInteractor.CallLogParam call = new UserCallLogsInteractor.CallLogParam();
        call.callType = 10;
        call.callStatus = 10;
        call.peerUserId = peerId;
        Outcome<UserCallLog> logged = new Outcome<>();
        logs.createCallLog(call, logged);
        UserCallLog log = done(logged);
        Outcome<Void> ended = new Outcome<>();
        logs.updateCallLog(log, 40, ended);
        done(ended);

        Outcome<List<UserCallLog>> listed = new Outcome<>();
        logs.retrieveCallLogs(listed);
        UserCallLog only = done(listed).get(0);
        assertEquals(log.getId(), only.getId());
        assertEquals(40, only.getCallStatus());
        assertEquals(peerId, only.getPeerUserId());
        assertEquals("Cai", only.getPeerFirstName());

        Outcome<Void> deleted = new Outcome<>();
        logs.deleteCallLog(only, deleted);
        done(deleted);
        Outcome<List<UserCallLog>> after = new Outcome<>();
        logs.retrieveCallLogs(after);
        assertEquals(0, done(after).size());
    }

    /**
     * With the organization's SIP setting on, a number typed on the dialpad (each key once) is
     * called: the call's screen opens (the audio joins) and the call is logged.
     */
    @Test
    public void numberDialledWithSipIsCalledAndLogged() throws InterruptedException {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Sol");
        assertFalse(MyProfileInteractorImpl.getInstance().isSIPConfigured());
        signOut();
        System.setProperty("standin.sip_configuration", "{\"SipGtwyAddr\":\"pbx.example\"}");
        try {
            signUp("Sia");
        } finally {
            System.clearProperty("standin.sip_configuration");
        }
        assertTrue(MyProfileInteractorImpl.getInstance().isSIPConfigured());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Navigator.navigateToDialpad(app, null); // as the call logs bar's keypad button does
        Activity dialpad = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        for (int key : new int[]{R.id.five, R.id.five, R.id.five, R.id.one, R.id.two, R.id.three, R.id.four}) {
            tap(dialpad.findViewById(key));
        }
        dialpad.findViewById(R.id.dialpad_floating_action_button).performClick();
        Intent call = startedScreen(app);
        assertEquals(LiveMeetActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("5551234", call.getStringExtra("call_peer_number"));
        LiveMeetManager.getInst().leaveOrEndMeet(null);
        idle();

        UserCallLogsInteractorImpl logs = new UserCallLogsInteractorImpl();
        logs.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), null);
        Outcome<List<UserCallLog>> listed = new Outcome<>();
        logs.retrieveCallLogs(listed);
        assertEquals("<sip:5551234@pbx.example>", done(listed).get(0).getPeerSipAddress());
    }

    /** A contact's profile (Contacts → the contact) calls them: the 1:1 audio call's screen opens with their name. */
    @Test
    public void contactsProfileStartsAnAudioCallWithThem() throws InterruptedException {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Kit");
        String kitId = sdk.getUserId();
        signOut();
        signUp("Kai");
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.init(sdk, null);
        Outcome<UserContact> added = new Outcome<>();
        contacts.addContactWithUserId(kitId, added);
        done(added);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ContactsFragment tab = ContactsTeamsTest.tab(ContactsTeamsTest.home().get(), ContactsFragment.class);
        View name = ContactsTeamsTest.withText(tab.getView(), "Kit Lee");
        View row = name;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
        Activity profile = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        profile.findViewById(R.id.btn_call).performClick();
        Intent call = startedScreen(app);
        assertEquals(LiveMeetActivity.class.getName(), call.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LiveMeetActivity.class, call).setup().get();
        idle();
        assertTrue(ChatTest.shows(screen.getWindow().getDecorView(), "Kit Lee"));
        LiveMeetManager.getInst().leaveOrEndMeet(true, null);
        idle();
    }

    /** A finger's tap: down and up. */
    private static void tap(View key) {
        long now = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The screen that the call started, waited for while the call joins its audio. */
    private static Intent startedScreen(Application app) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            idle();
            Thread.sleep(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no screen opened", started);
        return started;
    }
}
