package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.audio.AudioController;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.uc.IncomingCallActivity;
import com.belrazo.binder.ui.common.ExitActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A call to another user logged, ended, listed and deleted; a called user rung, who declines or answers. */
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

    /**
     * A contact's profile (Contacts → the contact) calls them: the 1:1 audio call's screen opens with
     * their name, and does not tell that they are offline while they are signed in; answered on
     * their phone (in the meet, then in its audio), it shows the call's timer, and its End ends the
     * call on both sides.
     */
    @Test
    public void contactsProfileStartsAnAudioCallWithThem() throws Exception {
        ApplicationDelegate.getInstance().initInternalSDK();
        String kitEmail = signUp("Kit");
        String kitId = sdk.getUserId();
        signOut();
        signUp("Kai");
        MxBinderSdk kit = device(kitEmail); // Kit's phone, signed in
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
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.tv_peer_unavailable).getVisibility());

        String key = LiveMeetManager.getInst().getMeetId();
        String board = send(kit, "JOIN_MEET", null, "meet_key", key).stringValueWithKey("board_id");
        // his phone's audio engine joins the call's audio conference, which tells its server
        AudioController.sConferenceServer.onRosterAudio(key, roster(kit, board, kitId).stringValueWithKey("id"), 7, false, true);
        TextView timer = screen.findViewById(R.id.tv_duration);
        idleUntil(() -> timer.getVisibility() == View.VISIBLE);
        assertTrue(timer.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_status).getVisibility()); // no more "Calling…"
        screen.findViewById(R.id.btn_end_meet).performClick();
        idle();
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue(kit.getPropertyBoolValue(board, "", "is_meet_ended"));
        kit.cleanup();
    }

    /**
     * A user called by another (from the caller's device: a call meet that invites them) gets the
     * incoming call screen with the caller's name: Decline takes them out of the call; on a second
     * call Answer joins them to it (their call screen in its audio, as the caller's client reads)
     * and their End ends it for both; the caller's end of a third call ends it for them too.
     */
    @Test
    public void calleeGetsTheIncomingCallAndDeclinesOrAnswersIt() throws Exception {
        ApplicationDelegate.getInstance().initInternalSDK();
        String kaiEmail = signUp("Kai");
        signOut();
        signUp("Kit");
        String kitId = sdk.getUserId();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MxBinderSdk kai = device(kaiEmail); // the caller's device

        String board = call(kai, kitId).stringValueWithKey("board_id");
        ActivityController<IncomingCallActivity> ring = Robolectric.buildActivity(IncomingCallActivity.class, startedScreen(app)).setup();
        assertTrue(ChatTest.shows(ring.get().getWindow().getDecorView(), "Kai Lee"));
        ring.get().findViewById(R.id.dialpad_floating_action_button).performClick(); // Decline
        idle();
        assertTrue(ring.get().isFinishing());
        ring.pause().stop().destroy();
        assertEquals(1, send(kai, "RETRIEVE_LIST", board, "property", "rosters").datasWithKey("rosters").size());

        JsonResponseData second = call(kai, kitId);
        Activity screen = answer(app);
        assertEquals(second.stringValueWithKey("meet_key"), LiveMeetManager.getInst().getMeetId());
        assertTrue(roster(kai, second.stringValueWithKey("board_id"), kitId).boolValueWithKey("is_in_voip_session")); // the caller's client reads Kit in the call's audio
        screen.findViewById(R.id.btn_end_meet).performClick(); // his End
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // "Call ended" shown, then closed
        assertEquals(ExitActivity.class.getName(), startedScreen(app).getComponent().getClassName()); // his call screen closes its task
        shadowOf(app).clearNextStartedActivities(); // and the screens it started before
        assertTrue(send(kai, "RETRIEVE_LIST", second.stringValueWithKey("board_id"), "property", "rosters").datasWithKey("rosters").isEmpty()); // no one left in the call

        String key = call(kai, kitId).stringValueWithKey("meet_key");
        answer(app);
        send(kai, "END_MEET", null, "meet_key", key);
        assertFalse(LiveMeetManager.isMeetInProgress());
        kai.cleanup();
    }

    /** The call, answered on the incoming call screen: the callee's call screen, which joins the call's audio. */
    private static Activity answer(Application app) throws InterruptedException {
        ActivityController<IncomingCallActivity> ring = Robolectric.buildActivity(IncomingCallActivity.class, startedScreen(app)).setup();
        ring.get().findViewById(R.id.dialpad_floating_action_button2).performClick(); // Answer
        Intent answered = startedScreen(app);
        assertEquals(LiveMeetActivity.class.getName(), answered.getComponent().getClassName());
        ring.pause().stop().destroy();
        return Robolectric.buildActivity(LiveMeetActivity.class, answered).setup().get();
    }

    /** The caller's call to the user, as its device starts it: a meet tagged as a call, the user invited. */
    private static JsonResponseData call(MxBinderSdk caller, String calleeId) throws JSONException {
        JSONArray tags = new JSONArray().put(new JSONObject().put("key", "API_MXCallFlag").put("value", "true"));
        JsonResponseData meet = send(caller, "START_MEET", null, "topic", "Kai Meet", "tags", tags);
        send(caller, "MEET_INVITE_IN_MEET", meet.stringValueWithKey("board_id"), "user_ids", new JSONArray().put(calleeId));
        return meet;
    }

    /** The roster entry of that user in the meet, as that device's client reads it. */
    private static JsonResponseData roster(MxBinderSdk device, String board, String userId) {
        for (JsonResponseData ro : send(device, "RETRIEVE_LIST", board, "property", "rosters", "properties", new JSONArray().put("is_in_voip_session")).datasWithKey("rosters")) {
            if (userId.equals(ro.stringValueWithKey("user_id"))) {
                return ro;
            }
        }
        throw new AssertionError("not in the meet");
    }

    /** Another device of a user (with a core of its own), signed in as him. */
    private static MxBinderSdk device(String email) {
        MxBinderSdk device = new MxBinderSdkImpl();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
        device.init(RuntimeEnvironment.getApplication(), config);
        send(device, "LOGIN", null, "type", "email", "email", email, "password", PASSWORD);
        return device;
    }

    /** A request of that device's client (data as key, value pairs), answered. */
    private static JsonResponseData send(MxBinderSdk device, String type, String objectId, Object... data) {
        JsonRequest request = new JsonRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        for (int i = 0; i < data.length; i += 2) {
            request.addDataItem((String) data[i], data[i + 1]);
        }
        List<JsonResponse> answer = new ArrayList<>();
        device.sendRequest(request, (response, id) -> answer.add(response));
        idle();
        assertEquals(JsonResponse.ResponseCodeType.SUCCESS, answer.get(0).getCodeType());
        return answer.get(0).getDatas();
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
