package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.CallSession;

import java.util.List;

import org.junit.Test;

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

    /** With the organization's SIP setting on, a dialled number is called (the audio joins) and logged. */
    @Test
    public void numberDialledWithSipIsCalledAndLogged() throws InterruptedException {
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
        final CallSession[] session = new CallSession[1];
        LiveMeetManager.getInst().startPBXCall(null, "555-1234", new ApiCallback<CallSession>() {
            @Override public void onCompleted(CallSession s) { session[0] = s; }
            @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
        });
        for (int i = 0; i < 50 && session[0] == null; i++) {
            idle();
            Thread.sleep(100);
        }
        assertNotNull("the call never opened", session[0]);
        LiveMeetManager.getInst().leaveOrEndMeet(null);
        idle();

        UserCallLogsInteractorImpl logs = new UserCallLogsInteractorImpl();
        logs.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), null);
        Outcome<List<UserCallLog>> listed = new Outcome<>();
        logs.retrieveCallLogs(listed);
        assertEquals("<sip:5551234@pbx.example>", done(listed).get(0).getPeerSipAddress());
    }
}
