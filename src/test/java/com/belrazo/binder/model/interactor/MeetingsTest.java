package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.MeetingInfo;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;

import org.junit.Test;

/** Job 10: a meet scheduled, found in its time range and by its number, then deleted. */
public class MeetingsTest extends SignedInTest {

    @Test
    public void scheduledMeetIsListedInItsRangeAndFoundByItsNumber() {
        signUp("Mia");
        UserMeetsInteractorImpl meets = new UserMeetsInteractorImpl();
        long start = System.currentTimeMillis() + 86_400_000L;
        Outcome<UserBinder> scheduled = new Outcome<>();
        meets.scheduleMeet("Design review", start, start + 3_600_000L, "UTC", scheduled);
        UserBinder meet = done(scheduled);

        Outcome<Collection<UserBinder>> thatDay = new Outcome<>();
        meets.retrieveMeetList(start - 60_000L, start + 60_000L, thatDay);
        UserBinder listed = done(thatDay).iterator().next();
        assertEquals(meet.getId(), listed.getId());
        assertEquals("Design review", listed.getName());
        assertEquals(start, listed.getScheduledStartTime());

        Outcome<MeetingInfo> info = new Outcome<>();
        new UserBindersInteractorImpl().queryMeetingInfo(listed.getSessionKey(), null, info);
        assertEquals("Design review", done(info).getMeetName());

        Outcome<UserBinder> deleted = new Outcome<>();
        meets.deleteMeet(listed, deleted);
        done(deleted);
        Outcome<Collection<UserBinder>> after = new Outcome<>();
        meets.retrieveMeetList(start - 60_000L, start + 60_000L, after);
        assertEquals(0, done(after).size());
    }
}
