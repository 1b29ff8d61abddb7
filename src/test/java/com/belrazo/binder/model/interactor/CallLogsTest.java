package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.UserCallLog;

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
}
