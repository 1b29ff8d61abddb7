package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.MeetingInfo;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.meet.MeetFlowDetailsFragment;
import com.belrazo.binder.ui.flow.meet.MeetFlowEditFragment;
import com.belrazo.binder.ui.invitation.InviteActivity;
import com.belrazo.binder.ui.login.LoginActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.meet.ring.RingManager;
import com.belrazo.binder.ui.splash.SplashActivity;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A meet scheduled, found in its time range and by its number, edited, then deleted. */
public class MeetingsTest extends SignedInTest {

    @Test
    public void scheduledMeetIsListedInItsRangeAndFoundByItsNumber() {
        ApplicationDelegate.getInstance().initInternalSDK(); // as the launcher brings it up (the edit reads its capabilities)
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

        // edited (Edit meet → Save), the meet shows its new topic in an open meet list
        final List<String> updated = new ArrayList<>();
        UserMeetsInteractorImpl open = new UserMeetsInteractorImpl();
        open.setOnUserMeetCallback(new UserMeetsInteractor.OnUserMeetCallback() {
            @Override public void onMeetsCreated(List<UserBinder> binders) { }
            @Override public void onMeetsUpdated(List<UserBinder> binders) { updated.add(binders.get(0).getName()); }
            @Override public void onMeetsDeleted(List<UserBinder> binders) { }
        });
        open.subscribeMeets(new Outcome<Collection<UserBinder>>());
        Outcome<UserBinder> edited = new Outcome<>();
        meets.updateMeet(listed, "Design review 2", start, start + 3_600_000L, "UTC", null, false, null, null, null, edited);
        done(edited);
        assertTrue(updated.contains("Design review 2"));

        Outcome<UserBinder> deleted = new Outcome<>();
        meets.deleteMeet(listed, deleted);
        done(deleted);
        Outcome<Collection<UserBinder>> after = new Outcome<>();
        meets.retrieveMeetList(start - 60_000L, start + 60_000L, after);
        assertEquals(0, done(after).size());
    }

    /** Edit meet: a title and agenda typed but not saved stay when the meet's load refreshes the form. */
    @Test
    public void editMeetKeepsUnsavedTitleAndAgendaWhenTheFormRefreshes() {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Ada");
        long start = System.currentTimeMillis() + 86_400_000L;
        Outcome<UserBinder> scheduled = new Outcome<>();
        new UserMeetsInteractorImpl().scheduleMeet("Planning", start, start + 1_800_000L, "UTC", scheduled);
        UserBinder meet = done(scheduled);
        Application app = RuntimeEnvironment.getApplication();
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(meet)));
        UIDevice.showAdaptiveUI(app, MXStackActivity.class, MeetFlowEditFragment.class.getName(), args, MeetFlowEditFragment.TAG);
        Activity edit = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        TextView title = edit.findViewById(R.id.et_meet_title);
        TextView agenda = edit.findViewById(R.id.et_meet_agenda);
        assertEquals("Planning", title.getText().toString());
        title.setText("Planning moved");
        agenda.setText("Dates");
        // the meet's binder loads again (as on a reconnect): the presenter refreshes the form
        ContactsTeamsTest.find(((FragmentActivity) edit).getSupportFragmentManager(), MeetFlowEditFragment.class).updateUI(meet, false);
        assertEquals("Planning moved", title.getText().toString());
        assertEquals("Dates", agenda.getText().toString());
    }

    /** The join screen looks a meet up by its number before joining it; an unknown number is refused. */
    @Test
    public void meetIsFoundByItsNumber() {
        signUp("Max");
        long start = System.currentTimeMillis() + 86_400_000L;
        Outcome<UserBinder> scheduled = new Outcome<>();
        new UserMeetsInteractorImpl().scheduleMeet("Stand-up", start, start + 900_000L, "UTC", scheduled);
        UserBinder meet = done(scheduled);

        Outcome<BinderObject> room = new Outcome<>();
        MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meet.getSessionKey(), room);
        assertEquals(meet.getBinderId(), done(room).getObjectId());
        Outcome<BinderObject> none = new Outcome<>();
        MyProfileInteractorImpl.getInstance().subscribeMeetRoom("000000000", none);
        idle();
        assertEquals(404, none.errorCode);
    }

    /** The ringer watches a meet by its number: a number the server doesn't know is refused, and the ringer hears of it. */
    @Test
    public void meetStatusOfAnUnknownMeetReportsTheRefusal() {
        signUp("Ivy");
        final int[] failed = {0};
        MeetStatusInteractorImpl status = new MeetStatusInteractorImpl();
        status.init("000000000", new MeetStatusInteractor.OnMeetStatusCallback() {
            @Override public void onSubscribeMeetFailed(int errorCode, String message) { failed[0] = errorCode; }
            @Override public void onUserJoined() { }
            @Override public void onUserNotJoin(int leaveCount, long milliesLeft) { }
            @Override public void onMeetEnded() { }
            @Override public void onUserDeclined() { }
            @Override public void onRSVPStatusChanged(int rsvpStatus) { }
        });
        status.subscribe();
        idle();
        assertEquals(404, failed[0]);
    }

    /**
     * Join Meet with audio and video on, the microphone allowed before: the user denies the camera;
     * the screen asks no more and its Join button can be tapped again.
     */
    @Test
    public void joinScreenWhoseCameraIsDeniedAsksNoMoreAndCanJoinAgain() {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Joy");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Bundle args = new Bundle();
        args.putInt(MeetJoinFragment.ARG_MEET_TYPE, MeetJoinFragment.TYPE_JOIN_MEET);
        UIDevice.showAdaptiveUI(app, Navigator.getActivity(8), MeetJoinFragment.class.getName(), args, MeetJoinFragment.TAG);
        Activity join = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ((CompoundButton) join.findViewById(R.id.switch_audio_on)).setChecked(true);
        ((CompoundButton) join.findViewById(R.id.switch_video_on)).setChecked(true);
        ((TextView) join.findViewById(R.id.et_meet_number)).setText("123 456 789");
        join.findViewById(R.id.btn_join).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(join).getLastRequestedPermission();
        join.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertSame(asked, shadowOf(join).getLastRequestedPermission());
        assertTrue(join.findViewById(R.id.btn_join).isClickable());
    }

    /** A meet's invitee has it in their meets, and the invitation's push rings them: the ringer opens. */
    @Test
    public void meetInviteRingsTheInvitee() {
        String renEmail = signUp("Ren");
        signOut();
        signUp("Hal");
        UserMeetsInteractorImpl meets = new UserMeetsInteractorImpl();
        long start = System.currentTimeMillis() + 600_000L;
        Outcome<UserBinder> scheduled = new Outcome<>();
        meets.scheduleMeet("Stand-up", start, start + 1_800_000L, "UTC", scheduled);
        UserBinder meet = done(scheduled);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList(renEmail));
        Outcome<Void> invited = new Outcome<>();
        meets.inviteToMeet(meet, meet.getBinderId(), invitees, invited);
        done(invited);
        signOut();

        signIn(renEmail);
        Outcome<Collection<UserBinder>> hers = new Outcome<>();
        meets.retrieveMeetList(start - 60_000L, start + 60_000L, hers);
        assertEquals("Stand-up", done(hers).iterator().next().getName());
        Outcome<UserBinder> pushed = new Outcome<>();
        LiveMeetManager.getInst().retrieveMeetBinder(meet.getSessionKey(), true, pushed); // as the push's MIA does
        RingManager.getInstance().startRing(done(pushed));
        idle();
        Intent ring = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MeetRingActivity.class.getName(), ring.getComponent().getClassName());
    }

    /**
     * The meet list (More → Meet) shows the scheduled meets, two at the same start time among them:
     * a meet's row opens the meet, its Start button starts it; in the live meet the host invites a
     * user through Invite Attendees and the invite screen, who waits in the roster, makes them
     * presenter, mutes them, records, and removes them; then shares a whiteboard, which the meet
     * shows.
     */
    @Test
    public void meetListRowOpensAndStartsTheMeet() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        String rexEmail = signUp("Rex");
        signOut();
        signUp("Ria");
        UserMeetsInteractorImpl meets = new UserMeetsInteractorImpl();
        long start = System.currentTimeMillis() + 600_000L;
        Outcome<UserBinder> scheduled = new Outcome<>();
        meets.scheduleMeet("Kick-off", start, start + 1_800_000L, "UTC", scheduled);
        done(scheduled);
        Outcome<UserBinder> alongside = new Outcome<>();
        meets.scheduleMeet("Retro", start, start + 1_800_000L, "UTC", alongside);
        done(alongside);

        Navigator.navigateToCalendar(app, false);
        Intent calendar = shadowOf(app).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(MXStackActivity.class, calendar).setup().get();
        RecyclerView rows = list.findViewById(R.id.list_meet);
        View row = null;
        for (int wait = 0; wait < 50 && row == null; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (int i = 0; i < rows.getChildCount() && row == null; i++) {
                row = rows.getChildAt(i).getTag() instanceof UserBinder ? rows.getChildAt(i) : null;
            }
        }
        int shown = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown += rows.getChildAt(i).getTag() instanceof UserBinder ? 1 : 0;
        }
        assertEquals(2, shown);
        row.performClick();
        idle();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(MeetFlowDetailsFragment.class.getName(), detail.getStringExtra("primary_fragment_clazz"));

        row.findViewById(R.id.btn_action).performClick();
        boolean started = false;
        for (int i = 0; i < 50 && !started; i++) {
            idle();
            Thread.sleep(100);
            Outcome<Collection<UserBinder>> listed = new Outcome<>();
            meets.retrieveMeetList(start - 60_000L, start + 60_000L, listed);
            for (UserBinder meet : done(listed)) {
                started |= meet.getBinderId().equals(((UserBinder) row.getTag()).getBinderId()) && meet.isMeetStarted();
            }
        }
        assertTrue(started);

        // the live meet's Invite Attendees opens the invite screen, where the host picks Rex
        Activity meetScreen = Robolectric.buildActivity(LiveMeetActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(app).clearNextStartedActivities();
        View inviteCell = ContactsTeamsTest.withText(meetScreen.getWindow().getDecorView(), app.getString(R.string.Invite_Attendees));
        AdapterView<?> grid = (AdapterView<?>) inviteCell.getParent().getParent();
        grid.performItemClick(grid.getChildAt(grid.getChildCount() - 1), grid.getCount() - 1, 0);
        idle();
        Intent inviteScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(5, inviteScreen.getBundleExtra("primary_fragment_args").getInt("invite_type"));
        Activity picker = Robolectric.buildActivity(InviteActivity.class, inviteScreen).setup().get();
        idle();
        TextView search = picker.findViewById(R.id.search_query);
        search.setText(rexEmail);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View rexRow = null;
        for (int wait = 0; wait < 50 && rexRow == null; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            rexRow = ContactsTeamsTest.withText(picker.getWindow().getDecorView(), "Rex Lee");
        }
        while (!(rexRow.getParent() instanceof ListView)) {
            rexRow = (View) rexRow.getParent();
        }
        ListView people = (ListView) rexRow.getParent();
        people.performItemClick(rexRow, people.getPositionForView(rexRow), 0);
        picker.findViewById(R.id.btn_right_text).performClick();
        idle();
        LiveMeetManager live = LiveMeetManager.getInst();
        SessionRoster rex = null;
        for (Participant p : live.getAllParticipants()) {
            rex = ((SessionRoster) p).isMyself() ? rex : (SessionRoster) p;
        }
        assertEquals("Rex Lee", rex.getName());
        assertEquals(SessionRoster.InviteState.WAIT_FOR_RESPONSE, rex.getInvitedState());
        live.setPresenterTo(rex);
        live.mutePeers(Collections.<Participant>singletonList(rex), null);
        idle();
        assertTrue(rex.isPresenter());
        assertFalse(live.isPresenter());
        assertEquals(Participant.VoipStatus.Mute, rex.getVoipStatus());
        live.setRecordingStatus(MxSessionProvider.MxRecordingStatus.STARTED); // as More → Start Record does
        idle();
        assertEquals(MxSession.RecordingStatus.Started, live.getRecordingStatus());
        live.expelUser(rex, null);
        idle();
        assertEquals(1, live.getAllParticipants().size());
        // Share → Share Pages → Whiteboard: a whiteboard made in the meet is the page it shows
        final boolean[] shared = {false};
        live.startShareWhiteBoard("Whiteboard", new ApiCallback<Void>() {
            @Override public void onCompleted(Void result) { shared[0] = true; }
            @Override public void onFailed(SessionError error) { }
        });
        idle();
        assertTrue(shared[0] && live.isFileSharingStarted());
        assertTrue(live.getAllPages().contains(live.getSharingPage()));
        LiveMeetManager.getInst().leaveOrEndMeet(true, null);
        idle();
    }
}
