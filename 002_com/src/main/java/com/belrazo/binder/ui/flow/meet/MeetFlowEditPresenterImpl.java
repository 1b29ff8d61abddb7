/*
 * Presenter for the screen that edits a scheduled meet: it loads the meet's binder into the view,
 * keeps the attendee list current, and saves edits through a chain of server calls. initialize
 * must run before onViewCreate, which needs the binder interactor it creates; cleanup releases the
 * interactors and leaves the event bus. updateMeetInfo first removes members and waits for every
 * removal callback, then invites added contacts, then updateMeet either updates the existing meet
 * or schedules a new one and trims the old series. The shared pendingCount counts outstanding
 * requests, and the view is closed once a successful save brings it to zero or below.
 */
package com.belrazo.binder.ui.flow.meet;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IcalFactory;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class MeetFlowEditPresenterImpl implements MeetFlowEditPresenter {
    private static final String TAG = MeetFlowEditPresenterImpl.class.getSimpleName();
    private MeetFlowEditView view;
    private UserMeetsInteractor userMeetsInteractor;
    private MyProfileInteractor myProfileInteractor;
    private BinderInteractor binderInteractor;
    /**
     * The meet being edited, set in initialize; its scheduled times, name, agenda and RRule are
     * the baseline both for change detection and for choosing new times in updateMeet.
     */
    private UserBinder binder;
    /**
     * Passed to scheduleMeet whenever a new meet is created in place of this one; it stays null
     * until setOriginalBinderId is called.
     */
    private String originalBinderId;

    /**
     * Counts requests still awaiting a callback: removeMembersAndUpdate sets it to the number of
     * removals, and updateMeet resets it and then counts the schedule and update requests.
     */
    private int pendingCount = 0;

    @Override
    public void initialize(UserBinder data) {
        // Registration is needed for onSubscribeEvent to receive ActionEvents; cleanup undoes it.
        BusProvider.getInstance().register(this);
        userMeetsInteractor = createUserMeetsInteractor();
        myProfileInteractor = MyProfileInteractorImpl.getInstance();
        binder = data;
        binderInteractor = new BinderInteractorImpl();
    }

    /**
     * Package-private so a subclass in this package can supply another interactor; initialize
     * calls it exactly once.
     */
    UserMeetsInteractor createUserMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    @Override
    public void onViewCreate(MeetFlowEditView view) {
        this.view = view;
        // Only a few events matter here: a successful load pushes the binder and recording flag to
        // the view, any member change reloads the attendee list, and deletion of the binder closes
        // the view; the rest are ignored.
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean bUpdated) {
                // Callbacks arrive asynchronously and may come after onViewDestroy has cleared the
                // view, hence the null check.
                if (MeetFlowEditPresenterImpl.this.view != null) {
                    MeetFlowEditPresenterImpl.this.view.updateUI(binder, binderInteractor.isMeetAutoRecordingEnabled());
                }
                loadAttendees();
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {
            }

            @Override
            public void onBinderLoadError(int code, String message) {
            }

            @Override
            public void onBinderUpToDate() {
            }

            @Override
            public void onBinderUpToDateFailed(int code, String message) {
            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {
                loadAttendees();
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {
                loadAttendees();
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {
                loadAttendees();
            }

            @Override
            public void onBinderThumbnailUpdated() {
            }

            @Override
            public void onBinderUpdated() {
            }

            @Override
            public void onBinderDeleted() {
                Log.d(TAG, "onBinderDeleted");
                if (MeetFlowEditPresenterImpl.this.view != null) {
                    MeetFlowEditPresenterImpl.this.view.onClose();
                }
            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long timestamp) {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {
            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        // Loading comes after init so the callback above is in place before any load result is
        // delivered.
        binderInteractor.load(binder, null);

    }

    @Override
    public void onViewDestroy() {
        // Only the view is dropped; the interactors and bus registration remain until cleanup.
        view = null;
    }

    @Override
    public void cleanup() {
        // Nulling the interactors makes later calls such as updateMeetInfo, deleteMeet and
        // loadAttendees return early and canWrite return false.
        if (userMeetsInteractor != null) {
            userMeetsInteractor.cleanup();
            userMeetsInteractor = null;
        }

        if (myProfileInteractor != null) {
            myProfileInteractor = null;
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean isMeetInfoChanged(MeetInfo meetInfo) {
        // Returns true if any of topic, start, end, agenda, auto-recording flag or RRule differs
        // from the binder. TextUtils.equals treats two nulls as equal, while
        // DateUtils.isSameInstant throws IllegalArgumentException if either date is null.
        boolean isChanged = false;
        Date oldStartDate = new Date(binder.getScheduledStartTime());
        Date oldEndDate = new Date(binder.getScheduledEndTime());
        String oldAgenda = binder.getAgenda();
        boolean oldAutoRecordingFlag = binderInteractor.isMeetAutoRecordingEnabled();
        if (!TextUtils.equals(meetInfo.getTopic(), binder.getName())
                || !DateUtils.isSameInstant(meetInfo.getStartDate(), oldStartDate)
                || !DateUtils.isSameInstant(meetInfo.getEndDate(), oldEndDate)
                || !TextUtils.equals(oldAgenda, meetInfo.getAgenda())
                || oldAutoRecordingFlag != meetInfo.isAutoRecordingEnabled()
                || !TextUtils.equals(meetInfo.getRRule(), binder.getRRule())) {
            isChanged = true;
        }

        return isChanged;
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Only id 105 is handled; its source is cast unchecked to a contact list and handed to the
        // view. Other ids do nothing.
        int id = event.getId();
        switch (id) {
            case 105: {
                List<ContactInfo<?>> inviteeList = (List<ContactInfo<?>>) event.getSource();
                if (view != null) {
                    view.notifyAttendeeItemsAdded(inviteeList);
                }
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void updateMeetInfo(MeetInfo meetInfo, List<ContactInfo<?>> invitees, List<ContactInfo<?>> addInvitees, List<BinderMember> removeMembers) {
        // Returns silently before initialize or after cleanup.
        if (binder == null || userMeetsInteractor == null) {
            return;
        }

        // A true result from the duration check aborts the save before any progress indicator is
        // shown.
        if (UserCapUtil.checkSessionDurationLimitation(meetInfo.getEndDate().getTime() - meetInfo.getStartDate().getTime())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // The order is fixed: removals first, then invitations, then the meet update, each step
        // starting from the callback of the one before.
        if (removeMembers != null && !removeMembers.isEmpty()) {
            removeMembersAndUpdate(meetInfo, invitees, addInvitees, removeMembers);
        } else {
            dispatchInvites(meetInfo, invitees, addInvitees);
        }
    }

    private void removeMembersAndUpdate(MeetInfo meetInfo, List<ContactInfo<?>> invitees, List<ContactInfo<?>> addInvitees, List<BinderMember> removeMembers) {
        // Every callback decrements the count whether the removal succeeded or failed, so
        // dispatchInvites runs once, after the last reply; with three members the count goes 3, 2,
        // 1, 0 and only the third reply continues.
        int remove = removeMembers.size();
        pendingCount = remove;

        for (BinderMember member : removeMembers) {
            if (binderInteractor != null) {
                binderInteractor.removeMember(member, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.d(TAG, "removeMember success");
                        pendingCount--;
                        if (pendingCount == 0) {
                            dispatchInvites(meetInfo, invitees, addInvitees);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "removeMember errorCode{} message{}", errorCode, errorMsg);
                        pendingCount--;
                        if (pendingCount == 0) {
                            dispatchInvites(meetInfo, invitees, addInvitees);
                        }
                    }
                });
            }
        }
    }

    private void dispatchInvites(MeetInfo meetInfo, List<ContactInfo<?>> invitees, List<ContactInfo<?>> addInvitees) {
        // Without added invitees the invitation step is skipped and the update runs at once.
        if (addInvitees != null && !addInvitees.isEmpty()) {
            inviteMembers(meetInfo, invitees, addInvitees);
        } else {
            updateMeet(meetInfo, invitees);
        }
    }

    private void updateMeet(MeetInfo meetInfo, List<ContactInfo<?>> invitees) {
        // Reset here so that only the schedule and update requests issued below are counted.
        pendingCount = 0;
        Date oldStartDate = new Date(binder.getScheduledStartTime());
        Date oldEndDate = new Date(binder.getScheduledEndTime());
        long newStartTime = 0l, newEndTime = 0l;
        //handle case to schedule a meet, when the previous meet is ended.
        if (binder.isMeetEnded() && !binder.isRecurringMeet() && !TextUtils.isEmpty(meetInfo.getRRule())) {
            // The ended meet itself is not updated; a new meet carrying the edited values is
            // scheduled instead.
            scheduleMeet(meetInfo, invitees, originalBinderId);
            return;
        }

        // New times are chosen by the first change found, in this order: start time, end time,
        // RRule. If none of them changed, both times stay 0 and are sent that way along with the
        // other fields.
        if (!DateUtils.isSameInstant(meetInfo.getStartDate(), oldStartDate)) {
            //move a recurring meet.
            if (binder.isRecurringMeet()
                    && !BinderUtil.isFirstMeetOfRecurringMeet(binder.getOriginalRecurringMeet(), binder)) {
                //Create a new meet instead of move old one, if start time is changed.
                scheduleMeet(meetInfo, invitees, originalBinderId);
                // No new meet was requested, so the old series stays as it is.
                if (pendingCount == 0) {
                    // pendingCount is still 0 here only when scheduleMeet returned before
                    // incrementing it, because the interactor or meetInfo was null or a user or
                    // duration limit applied.
                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }
                //Change old meet end time to day before.
                IcalFactory factory = ApplicationDelegate.getInstance().getIcalFactory();
                // Cuts the old series short: its RRule is parsed, the end is set to the last
                // millisecond of the day before the edited occurrence, and the end type becomes
                // on-date. An occurrence starting at 10:00 gives an end of 23:59:59.999 on the
                // previous day.
                if (factory != null) {
                    RepeatEntity repeatEntity = factory.getProvider().fromRRule(binder.getRRule());
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(oldStartDate.getTime());
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    c.set(Calendar.HOUR_OF_DAY, 23);
                    c.set(Calendar.MINUTE, 59);
                    c.set(Calendar.SECOND, 59);
                    c.set(Calendar.MILLISECOND, 999);
                    repeatEntity.setEndDate(c.getTime());
                    repeatEntity.setEndType(RepeatEntity.END_TYPE_ON_DATE);
                    meetInfo.setRRule(factory.getProvider().toRRule(repeatEntity));
                }
                // The old series keeps the times of its first occurrence, so only its end rule
                // changes.
                newStartTime = binder.getOriginalRecurringMeet().getScheduledStartTime();
                newEndTime = binder.getOriginalRecurringMeet().getScheduledEndTime();

                //Update the original meet with its own topic, agenda and recording flag.
                meetInfo.setTopic(binder.getName());
                // scheduleMeet has already sent the user's topic and agenda for the new meet, so
                // overwriting meetInfo here affects only the update of the old series. Note that
                // the view later receives this rewritten meetInfo.
                meetInfo.setAgenda(binder.getAgenda());
                if (meetInfo != null) {
                    meetInfo.setAutoRecordingEnabled(binderInteractor.isMeetAutoRecordingEnabled());
                }
            } else {
                // A non-recurring meet, or the first occurrence of a series, simply moves to the
                // new times.
                newStartTime = meetInfo.getStartDate().getTime();
                newEndTime = meetInfo.getEndDate().getTime();
            }
        } else if (!DateUtils.isSameInstant(meetInfo.getEndDate(), oldEndDate)) {
            if (binder.isRecurringMeet()) {
                // For a series, the end-time change of this occurrence is applied to the series'
                // own times: an occurrence end moved from 10:00 to 10:30 adds 30 minutes, so a
                // series ending at 11:00 ends at 11:30.
                newStartTime = binder.getOriginalRecurringMeet().getScheduledStartTime();
                newEndTime = binder.getOriginalRecurringMeet().getScheduledEndTime() + (meetInfo.getEndDate().getTime() - oldEndDate.getTime());
            } else {
                newStartTime = meetInfo.getStartDate().getTime();
                newEndTime = meetInfo.getEndDate().getTime();
            }
        } else if (!TextUtils.equals(meetInfo.getRRule(), binder.getRRule())) {
            if (binder.isRecurringMeet()) {
                // Only the recurrence rule changed, so a series keeps its original times while a
                // single meet sends the times it already has.
                newStartTime = binder.getOriginalRecurringMeet().getScheduledStartTime();
                newEndTime = binder.getOriginalRecurringMeet().getScheduledEndTime();
            } else {
                newStartTime = meetInfo.getStartDate().getTime();
                newEndTime = meetInfo.getEndDate().getTime();
            }
        }

        // When scheduleMeet ran above, the count is now 2, so the view closes only after both the
        // schedule and the update have succeeded.
        pendingCount++;
        userMeetsInteractor.updateMeet(binder, binder.getOriginalBinderId(), meetInfo.getTopic(),
                newStartTime,
                newEndTime, null, meetInfo.getAgenda(), meetInfo.isAutoRecordingEnabled(), meetInfo.getRRule(), null,
                false, false, false, false, null, false, new Interactor.Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder result) {
                        // The count is decremented only while the view exists; after onViewDestroy
                        // a success changes nothing.
                        if (view != null) {
                            view.hideProgress();
                            pendingCount--;
                            if (pendingCount <= 0) {
                                view.onClose();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // After an error the progress indicator is hidden, but the count is left
                        // as it is and the view stays open, so the user can retry.
                        Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, errorMsg);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
        // The view is told at once, without waiting for the server, and receives meetInfo as
        // possibly rewritten above, including a trimmed RRule.
        if (view != null) {
            view.updateEvent(meetInfo, true);
        }
    }

    public void inviteMembers(MeetInfo meetInfo, List<ContactInfo<?>> invitees, List<ContactInfo<?>> addInvitees) {
        // Invitations are built only from the added contacts; the full invitee list is passed
        // through only for updateMeet.
        if (addInvitees == null || binder == null) {
            return;
        }
        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        // Each contact is sorted into one bucket: a UserTeam or a team BinderMember gives a team
        // id, otherwise an email is preferred over a user id. A contact with both email and user
        // id counts once by email, and a contact with neither is dropped.
        for (ContactInfo<?> vo : addInvitees) {
            if (vo == null) {
                continue;
            }
            if (vo.getUserObject() instanceof UserTeam) {
                teamIds.add(((UserTeam) vo.getUserObject()).getTeamId());
                continue;
            }

            if (vo.getUserObject() instanceof BinderMember && ((BinderMember) vo.getUserObject()).isTeam()) {
                teamIds.add(((BinderMember)vo.getUserObject()).getTeam().getTeamId());
                continue;
            }

            String email = vo.getEmail();
            String userId = vo.getUserId();
            if (!TextUtils.isEmpty(email)) {
                emails.add(email);
            } else if (!TextUtils.isEmpty(userId)) {
                userIds.add(userId);
            }
        }
        InviteesVO invitessVO = new InviteesVO();
        invitessVO.setEmails(emails);
        invitessVO.setUserIds(userIds);
        invitessVO.setTeamIds(teamIds);
        // Success and error both continue to updateMeet, so a failed invitation does not stop the
        // meet edits from being saved.
        userMeetsInteractor.inviteToMeet(binder, null, invitessVO, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "inviteToMeet success");
                updateMeet(meetInfo, invitees);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "inviteToMeet errorCode{} message{}", errorCode, errorMsg);
                updateMeet(meetInfo, invitees);
            }
        });

    }

    private void scheduleMeet(final MeetInfo meetInfo, final List<ContactInfo<?>> invitees, String originalBinderId) {
        if (userMeetsInteractor == null || meetInfo == null) return;

        // if this meet cannot apply current user's capability, don't create meet.
        if (UserCapUtil.checkSessionUsersLimitation(true,
                !TextUtils.isEmpty(originalBinderId) ? invitees.size() - 1 : invitees.size()))
            return;

        // The user limit counts one invitee fewer when originalBinderId is set, so 5 invitees
        // count as 4. When either check returns true, scheduling stops without touching
        // pendingCount, and updateMeet relies on that.
        if (UserCapUtil.checkSessionDurationLimitation(
                meetInfo.getEndDate().getTime() - meetInfo.getStartDate().getTime())) {
            return;
        }

        // If the members differ from the invitees, the new meet is not linked to the original
        // binder. This reassigns only the parameter; the field keeps its value.
        if (!TextUtils.isEmpty(originalBinderId)) {
            BinderObject originalBinder = new BinderObject();
            originalBinder.setObjectId(originalBinderId);
            if (!BinderUtil.isBinderMembersSameAsInvitees(originalBinder.getMembers(), new ArrayList<ContactInfo>(invitees))) {
                originalBinderId = null;
            }
        }
        if (view != null) {
            view.showProgress();
        }
        // The count is incremented only once the request is actually sent, after every early
        // return above.
        pendingCount++;
        userMeetsInteractor.scheduleMeet(meetInfo.getTopic(), meetInfo.getStartDate().getTime(),
                meetInfo.getEndDate().getTime(),
                null,
                originalBinderId,
                meetInfo.getAgenda(),
                meetInfo.isAutoRecordingEnabled(),
                meetInfo.getRRule(),
                0,
                null,
                new Interactor.Callback<UserBinder>() {
                    @Override
                    public void onCompleted(final UserBinder meet) {
                        Log.i(TAG, "schedule onCompleted()");
                        // Once the new meet exists, the whole invitee list, not only the added
                        // contacts, is invited to it, and the result of that request is ignored.
                        if (invitees != null) { // notify inviteess
                            List<String> emails = new ArrayList<>();
                            List<String> userIds = new ArrayList<>();
                            List<String> teamIds = new ArrayList<>();
                            for (ContactInfo<?> vo : invitees) {
                                if (vo == null) {
                                    continue;
                                }
                                if (vo.getUserObject() instanceof UserTeam) {
                                    teamIds.add(((UserTeam) vo.getUserObject()).getTeamId());
                                    continue;
                                }

                                if (vo.getUserObject() instanceof BinderMember && ((BinderMember) vo.getUserObject()).isTeam()) {
                                    teamIds.add(((BinderMember)vo.getUserObject()).getTeam().getTeamId());
                                    continue;
                                }

                                String email = vo.getEmail();
                                String userId = vo.getUserId();
                                if (!TextUtils.isEmpty(email)) {
                                    emails.add(email);
                                } else if (!TextUtils.isEmpty(userId)) {
                                    userIds.add(userId);
                                }
                            }
                            InviteesVO invitessVO = new InviteesVO();
                            invitessVO.setEmails(emails);
                            invitessVO.setUserIds(userIds);
                            invitessVO.setTeamIds(teamIds);
                            if (userMeetsInteractor != null)
                                userMeetsInteractor.inviteToMeet(meet, null, invitessVO, null);
                        }
                        // The toast is shown even when the view is already gone, since it uses the
                        // application context.
                        UIDevice.showToastMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Schedule_Meet_successfully));
                        if (view != null) {
                            // The calendar entry, decrement and close all happen only while the
                            // view exists.
                            if (meetInfo.isAddToCalendarEnabled() && meet != null) {
                                view.addToCalendar(meet);
                            }
                            view.hideProgress();
                            pendingCount--;
                            if (pendingCount <= 0) {
                                view.onClose();
                            }
                        }
                    }

                    @Override
                    public void onError(final int errorCode, final String message) {
                        Log.i(TAG, "schedule onError(), errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                        }

                        // For meet-limitation error codes no toast is shown. In all error cases
                        // pendingCount is left unchanged, so the view stays open.
                        if (UserCapUtil.checkMeetLimitationErrorCode(errorCode)) return;

                        UIDevice.showToastMessage(ApplicationDelegate.getContext(), message);
                    }
                });
    }

    @Override
    public void deleteMeet() {
        // Both results of the delete are ignored here; nothing in this method closes the view.
        if(userMeetsInteractor == null || binder == null)
            return;

        Log.i(TAG, "deleteMeet");
        userMeetsInteractor.deleteMeet(binder, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {

            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Called after each successful load and after every member change; each result replaces the
     * view's attendee list, and errors are ignored.
     */
    private void loadAttendees() {
        if (binderInteractor == null) return;
        binderInteractor.subscribeMembers(new Interactor.Callback<List<BinderMember>>() {
            @Override
            public void onCompleted(List<BinderMember> result) {
                if (view != null) {
                    view.showAttendeeList(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public boolean canWrite() {
        // Returns false before initialize or after cleanup.
        if (binderInteractor != null) {
            return binderInteractor.canWrite();
        }
        return false;
    }

    @Override
    public void setOriginalBinderId(String origBinderId) {
        // This is read when updateMeet calls scheduleMeet, so it takes effect only if it is set
        // before updateMeetInfo.
        originalBinderId = origBinderId;
    }
}
