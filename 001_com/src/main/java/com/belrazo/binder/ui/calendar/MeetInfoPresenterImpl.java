/*
 * Drives a meet detail screen: it loads the meet's binder, shows its bot-filtered attendees, and
 * applies the user's edits. A save goes through removeMembers, then handleInvitees, then
 * inviteMembers, then updateMeet, with scheduleMeet and startScheduledMeet called from there. Each
 * step waits for the callbacks of the step before it. The pendingRequests counter is shared by
 * these callbacks and decides when the chain moves on and when the screen closes. initialize must
 * run before onViewCreate, because the binder interactor it creates is what onViewCreate loads
 * through. cleanup releases both interactors and the event-bus registration. Record playback,
 * sharing and copying are handled here too, the copy being started by a bus event.
 */
package com.belrazo.binder.ui.calendar;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IcalFactory;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

/**
 * onViewDestroy clears the view while interactor requests may still be running, so the callbacks
 * check the view field for null before touching it.
 */
public class MeetInfoPresenterImpl implements MeetInfoPresenter {
    private static final String TAG = MeetInfoPresenterImpl.class.getSimpleName();
    private MeetInfoView view;
    /**
     * Created empty in the constructor, given its id and object id in initialize, then handed to
     * the binder interactor's load; the scheduled times, name, agenda and rule used below are read
     * from it.
     */
    private UserBinder meetBinder;
    private UserMeetsInteractor userMeetsInteractor;
    private BinderInteractor binderInteractor;
    /**
     * Written by the member subscription callback with the number of attendees left after bot
     * filtering.
     */
    @SuppressWarnings("unused")
    private int memberCount = 0;
    /**
     * Counts async requests still outstanding in the current save. removeMembers sets it to the
     * number of members; updateMeet resets it to 0; each schedule or update request adds one;
     * completions subtract one and act when it reaches zero.
     */
    private int pendingRequests = 0;

    /**
     * The binder exists from construction, so onViewCreate can pass it to the view even before any
     * data has loaded.
     */
    public MeetInfoPresenterImpl() {
        this.meetBinder = new UserBinder();
    }

    @Override
    public void initialize(UserBinderVO data) {
        // Registration comes before the null check so that the unregister in cleanup always has a
        // matching register, even when data is missing.
        BusProvider.getInstance().register(this);

        // With no data both interactors stay null, and the methods that check them do nothing.
        if (data == null) {
            Log.w(TAG, "initialize(), no data");
            return;
        }

        // Built through the package-private factory method, so a subclass in this package can
        // supply a different interactor.
        userMeetsInteractor = createUserMeetsInteractor();
        meetBinder.setId(data.getItemId());
        meetBinder.setObjectId(data.getObjectId());
        binderInteractor = new BinderInteractorImpl();
    }

    /**
     * Each interactor is cleaned up and then nulled, so later callbacks and checks in this class
     * see it as gone. Unregistering from the bus stops copy-record events.
     */
    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (userMeetsInteractor != null) {
            userMeetsInteractor.cleanup();
            userMeetsInteractor = null;
        }

        BusProvider.getInstance().unregister(this);
    }

    /**
     * Default factory for the meet interactor; initialize is its only caller here.
     */
    UserMeetsInteractor createUserMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    /**
     * Shows the binder right away and keeps progress visible until the binder interactor reports a
     * successful load.
     */
    @Override
    public void onViewCreate(MeetInfoView view) {
        this.view = view;
        this.view.updateUI(meetBinder, null, null);
        if (this.view != null) {
            this.view.showProgress();
        }
        if (binderInteractor != null) {
            // The callback is installed before load runs, so the first load result cannot be
            // missed.
            binderInteractor.init(new BinderInteractor.OnBinderCallback() {

                @Override
                public void onBinderLoadSuccess(boolean isCreated) {
                    if (MeetInfoPresenterImpl.this.view != null) {
                        MeetInfoPresenterImpl.this.view.hideProgress();
                        // Auto-recording state is known only once the binder has loaded, so the
                        // toggle is refreshed here rather than in initialize.
                        MeetInfoPresenterImpl.this.view.updateAutoRecordingState(binderInteractor
                                .isMeetAutoRecordingEnabled());
                    }
                    // Member lists are fetched only after a successful load; later member creates,
                    // updates and deletes each fetch the list again.
                    loadMembers();
                }

                @Override
                public void onBinderLoadError(int error, String errorMessage) {
                }

                @Override
                public void onBinderUpdated() {
                }

                @Override
                public void onBinderDeleted() {
                }

                @Override
                public void onBinderLoadFailed(int errorCode, String errorMsg) {
                }

                @Override
                public void onBinderUpToDate() {
                }

                @Override
                public void onBinderUpToDateFailed(int errCode, String errMsg) {
                }

                @Override
                public void onBinderMembersCreated(List<BinderMember> users) {
                    loadMembers();
                }

                @Override
                public void onBinderMemberTyping(BinderMember user, long timestamp) {
                }

                @Override
                public void onBinderMembersUpdated(List<BinderMember> users) {
                    loadMembers();
                }

                @Override
                public void onBinderMembersDeleted(List<BinderMember> users) {
                    loadMembers();
                }

                @Override
                public void onBinderThumbnailUpdated() {
                }
            });
            // Starts the load of the binder whose id and object id initialize set.
            binderInteractor.load(meetBinder, null);
        }
    }

    /**
     * Only the view reference is dropped; the interactors keep running until cleanup.
     */
    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    /**
     * Returns false when there is no binder, so clickCancelMeet then offers deletion.
     */
    private boolean isMeetStarted() {
        if (this.meetBinder != null) {
            return meetBinder.isMeetStarted();
        }
        return false;
    }

    private boolean isMeetEnded() {
        if (this.meetBinder != null) {
            return meetBinder.isMeetEnded();
        }
        return false;
    }

    /**
     * Entry point for saving the edit form. startMeet makes the final update go on to start the
     * meet. removeMembers and newInvitees select which steps of the chain run before the update.
     */
    @Override
    public void updateMeetInfo(MeetInfo meetInfo, List<ContactInfo<?>> invitees, boolean startMeet,
            List<ContactInfo<?>> newInvitees, List<BinderMember> removeMembers) {
        if (meetBinder == null || userMeetsInteractor == null) {
            return;
        }

        // The duration is end minus start in milliseconds; 9:00 to 10:30 gives 5,400,000. A true
        // result aborts the save before any progress is shown.
        if (UserCapUtil
                .checkSessionDurationLimitation(meetInfo.getEndDate().getTime()
                        - meetInfo.getStartDate().getTime())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // Removals go first; handleInvitees runs once the last removal callback arrives.
        if (removeMembers != null && !removeMembers.isEmpty()) {
            removeMembers(meetInfo, invitees, startMeet, newInvitees, removeMembers);
        } else {
            handleInvitees(meetInfo, invitees, startMeet, newInvitees);
        }
    }

    /**
     * With no new invitees the invite step is skipped and the meet is updated directly.
     */
    private void handleInvitees(MeetInfo meetInfo, List<ContactInfo<?>> invitees, boolean startMeet,
            List<ContactInfo<?>> newInvitees) {
        if (newInvitees != null && !newInvitees.isEmpty()) {
            inviteMembers(meetInfo, invitees, startMeet, newInvitees);
        } else {
            updateMeet(meetInfo, invitees, startMeet);
        }
    }

    /**
     * Chooses which start and end times to send and, for a moved occurrence of a recurring series,
     * splits it into a new meet. Three changes are tested in order: start time, then end time
     * alone, then the recurrence rule alone.
     */
    private void updateMeet(final MeetInfo meetInfo, final List<ContactInfo<?>> invitees,
            final boolean startMeet) {
        // Resetting here discards whatever the removal step left, so this save counts only the
        // requests made below.
        pendingRequests = 0;
        Date oldStartDate = new Date(meetBinder.getScheduledStartTime());
        Date oldEndDate = new Date(meetBinder.getScheduledEndTime());
        // If start, end and rule all match the binder, both values stay 0 and are sent as they
        // are.
        long startTime = 0;
        long endTime = 0;
        // An ended one-off meet that now has a recurrence rule is scheduled as a new meet with all
        // invitees instead of being updated.
        if (meetBinder.isMeetEnded() && !meetBinder.isRecurringMeet()
                && !TextUtils.isEmpty(meetInfo.getRRule())) {
            scheduleMeet(meetInfo, invitees, null);
            return;
        }

        if (!DateUtils.isSameInstant(meetInfo.getStartDate(), oldStartDate)) {
            // Applies to a recurring meet whose opened occurrence is not the first of its series;
            // moving the first occurrence takes the else branch and moves the series directly.
            if (meetBinder.isRecurringMeet() && !BinderUtil
                    .isFirstMeetOfRecurringMeet(meetBinder.getOriginalRecurringMeet(), meetBinder)) {
                // Schedule the changed occurrences as a new meet and end the original series the day before
                scheduleMeet(meetInfo, invitees, null);
                // No new meet was requested, so the original series stays as it is.
                if (pendingRequests == 0) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }
                // Without an iCal factory the series keeps its old rule and only the times below
                // are applied.
                IcalFactory factory = ApplicationDelegate.getInstance().getIcalFactory();
                if (factory != null) {
                    RepeatEntity entity =
                            factory.getProvider().fromRRule(meetBinder.getRRule());
                    // The cut-off is the last millisecond of the day before the old start. An
                    // occurrence starting on day 10 at 14:00 gives day 9 at 23:59:59.999.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(oldStartDate.getTime());
                    calendar.add(Calendar.DATE, -1);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    calendar.set(Calendar.MILLISECOND, 999);
                    entity.setEndDate(calendar.getTime());
                    // The end type is switched to an end date, so the cut-off above limits the
                    // series whatever end it had before.
                    entity.setEndType(RepeatEntity.END_TYPE_ON_DATE);
                    // The edited meetInfo now carries the truncated rule, so the update request
                    // below rewrites the original series, not the moved occurrences.
                    meetInfo.setRRule(factory.getProvider().toRRule(entity));
                }

                // The series keeps its own times, name and agenda; the user's edits have already
                // gone into the new meet.
                startTime = meetBinder.getOriginalRecurringMeet().getScheduledStartTime();
                endTime = meetBinder.getOriginalRecurringMeet().getScheduledEndTime();
                meetInfo.setTopic(meetBinder.getName());
                meetInfo.setAgenda(meetBinder.getAgenda());
                if (meetInfo != null) {
                    meetInfo.setAutoRecordingEnabled(binderInteractor.isMeetAutoRecordingEnabled());
                }
            } else {
                // For a one-off meet, or the first occurrence of a series, the edited dates are
                // sent as they stand.
                startTime = meetInfo.getStartDate().getTime();
                endTime = meetInfo.getEndDate().getTime();
            }
        } else if (!DateUtils.isSameInstant(meetInfo.getEndDate(), oldEndDate)) {
            if (meetBinder.isRecurringMeet()) {
                // Only the end moved, so the series' end is shifted by the same amount. An end
                // moved from 10:00 to 10:30 adds 1,800,000 ms to the original meet's scheduled
                // end.
                startTime = meetBinder.getOriginalRecurringMeet().getScheduledStartTime();
                endTime = meetBinder.getOriginalRecurringMeet().getScheduledEndTime()
                        + (meetInfo.getEndDate().getTime() - oldEndDate.getTime());
            } else {
                startTime = meetInfo.getStartDate().getTime();
                endTime = meetInfo.getEndDate().getTime();
            }
        } else if (!TextUtils.equals(meetInfo.getRRule(), meetBinder.getRRule())) {
            if (meetBinder.isRecurringMeet()) {
                // Only the rule changed, so the series' own times are kept.
                startTime = meetBinder.getOriginalRecurringMeet().getScheduledStartTime();
                endTime = meetBinder.getOriginalRecurringMeet().getScheduledEndTime();
            } else {
                startTime = meetInfo.getStartDate().getTime();
                endTime = meetInfo.getEndDate().getTime();
            }
        }

        // When the split path above has already scheduled a meet, the counter reaches 2, and the
        // screen closes only after both requests complete.
        pendingRequests++;
        userMeetsInteractor.updateMeet(meetBinder, meetInfo.getTopic(), startTime, endTime,
                meetInfo.getAgenda(), meetInfo.isAutoRecordingEnabled(), meetInfo.getRRule(),
                new Interactor.Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder entity) {
                        // When starting, the screen does not close here; startScheduledMeet hides
                        // the progress and navigates into the meet.
                        if (startMeet) {
                            startScheduledMeet();
                        } else if (view != null) {
                            view.hideProgress();
                            // Example: with a new meet and a series update pending, the first
                            // completion leaves 1 and the second leaves 0, which closes the
                            // screen.
                            if (--pendingRequests <= 0) {
                                view.onClose();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, errorMsg);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
        // The event is updated as soon as the request is sent, without waiting for its result.
        if (view != null) {
            view.updateEvent(meetInfo, true);
        }
    }

    /**
     * Creates a new meet from meetInfo and, on success, invites the given contacts to it.
     * originBinderId is passed straight through to the interactor.
     */
    private void scheduleMeet(final MeetInfo meetInfo,
            final List<ContactInfo<?>> invitees, String originBinderId) {
        if (userMeetsInteractor == null || meetInfo == null) {
            return;
        }

        // Both limit checks run before the request; a true result returns early without changing
        // pendingRequests.
        if (UserCapUtil.checkSessionUsersLimitation(true, invitees.size())) {
            return;
        }

        if (UserCapUtil
                .checkSessionDurationLimitation(meetInfo.getEndDate().getTime()
                        - meetInfo.getStartDate().getTime())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // Incremented only after the checks pass, so the pendingRequests test in updateMeet can
        // tell whether a new meet was actually requested.
        pendingRequests++;
        userMeetsInteractor.scheduleMeet(meetInfo.getTopic(), meetInfo.getStartDate().getTime(),
                meetInfo.getEndDate().getTime(), originBinderId, meetInfo.getAgenda(),
                meetInfo.isAutoRecordingEnabled(), meetInfo.getRRule(),
                new Interactor.Callback<UserBinder>() {
                    @Override
                    public void onCompleted(final UserBinder bindercreate) {
                        Log.i(TAG, "schedule onCompleted()");
                        // Teams, whether given directly or as a team member, go into teamIds.
                        // Other contacts are added by email when one is present, otherwise by user
                        // id; contacts with neither are dropped.
                        if (invitees != null) {
                            final List<String> emails = new ArrayList<>();
                            final List<String> userIds = new ArrayList<>();
                            final List<String> teamIds = new ArrayList<>();
                            for (ContactInfo<?> invitee : invitees) {
                                if (invitee == null) {
                                    continue;
                                }
                                if (invitee.getUserObject() instanceof UserTeam) {
                                    teamIds.add(((UserTeam)invitee.getUserObject()).getTeamId());
                                } else if (invitee.getUserObject() instanceof BinderMember &&
                                        ((BinderMember)invitee.getUserObject()).isTeam()) {
                                    teamIds.add(((BinderMember)invitee.getUserObject())
                                            .getTeam().getTeamId());
                                } else {
                                    String email = invitee.getEmail();
                                    String userId = invitee.getUserId();
                                    if (!TextUtils.isEmpty(email)) {
                                        emails.add(email);
                                    } else if (!TextUtils.isEmpty(userId)) {
                                        userIds.add(userId);
                                    }
                                }
                            }
                            InviteesVO inviteesVO = new InviteesVO();
                            inviteesVO.setEmails(emails);
                            inviteesVO.setUserIds(userIds);
                            inviteesVO.setTeamIds(teamIds);
                            if (userMeetsInteractor != null) {
                                // The invitation is sent without a callback, so the screen does
                                // not wait for it before closing.
                                userMeetsInteractor.inviteToMeet(bindercreate, null, inviteesVO,
                                        null);
                            }
                        }
                        UIDevice
                                .showToastMessage(ApplicationDelegate.getContext(),
                                        ApplicationDelegate.getString(R.string.Schedule_Meet_successfully));
                        if (view != null) {
                            // The calendar entry is added only when the user enabled it and a
                            // created binder was returned.
                            if (meetInfo.isAddToCalendarEnabled() && bindercreate != null) {
                                view.addToCalendar(bindercreate);
                            }
                            view.hideProgress();
                            if (--pendingRequests <= 0) {
                                view.onClose();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.i(TAG, "schedule onError(), errorCode={}, message={}", errorCode,
                                errorMsg);
                        if (view != null) {
                            view.hideProgress();
                        }
                        // Errors that checkMeetLimitationErrorCode recognises produce no toast
                        // here; other errors show the server message.
                        boolean isMeetLimitation =
                                UserCapUtil.checkMeetLimitationErrorCode(errorCode);
                        if (!isMeetLimitation) {
                            UIDevice.showToastMessage(ApplicationDelegate.getContext(), errorMsg);
                        }
                    }
                });
    }

    @Override
    public boolean isMeetInfoChanged(MeetInfo meetInfo) {
        boolean isChanged = false;
        Date oldStartDate = new Date(meetBinder.getScheduledStartTime());
        Date oldEndDate = new Date(meetBinder.getScheduledEndTime());
        String oldAgenda = meetBinder.getAgenda();

        boolean oldAutoRecordingFlag = false;
        if (binderInteractor != null) {
            oldAutoRecordingFlag = binderInteractor.isMeetAutoRecordingEnabled();
        }

        if (!TextUtils.equals(meetInfo.getTopic(), meetBinder.getName()) ||
                !DateUtils.isSameInstant(meetInfo.getStartDate(), oldStartDate) ||
                !DateUtils.isSameInstant(meetInfo.getEndDate(), oldEndDate) ||
                !TextUtils.equals(oldAgenda, meetInfo.getAgenda()) ||
                oldAutoRecordingFlag != meetInfo.isAutoRecordingEnabled() ||
                !TextUtils.equals(meetInfo.getRRule(), meetBinder.getRRule())) {
            isChanged = true;
        }
        return isChanged;
    }

    @Override
    public void deleteMeet() {
        if (userMeetsInteractor == null || meetBinder == null) {
            return;
        }
        userMeetsInteractor.deleteMeet(meetBinder, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder reponse) {
                if (view != null) {
                    view.onClose();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    @Override
    public void clickCancelMeet() {
        if (view != null) {
            // A meet that has started and not yet ended cannot be cancelled, so only a toast is
            // shown; otherwise the user must confirm deletion.
            if (isMeetStarted() && !isMeetEnded()) {
                view.showMeetInProgressToast();
            } else {
                view.showDeleteMeetAlertDialog();
            }
        }
    }

    @Override
    public void playRecord() {
        if (view != null) {
            view.playRecord();
        }
    }

    @Override
    public void shareRecordUrl() {
        if (binderInteractor != null) {
            binderInteractor.fetchPublicViewUrl(binderInteractor.getMeetRecordResource(), new OnRequestPublicViewUrlCallback() {

                @Override
                public void onRequestPublicViewUrlSuccess(String url, String mobileUrl, String pdfUrl) {
                    if (view != null) {
                        view.onPublicViewUrlSuccess(url);
                    }
                }

                @Override
                public void onRequestPublicViewUrlFailed(int errCode, String errMsg) {
                    if (view != null) {
                        view.onPublicViewUrlFailed();
                    }
                }
            });
        }
    }

    /**
     * Second step of the save. It collects newInvitees with the same team, email and user-id rules
     * as scheduleMeet. Whether the invitation succeeds or fails, the chain continues to updateMeet
     * so the other edits are still saved. When newInvitees or the binder is null, nothing is sent
     * and the chain stops here.
     */
    public void inviteMembers(final MeetInfo meetInfo, final List<ContactInfo<?>> invitees, final boolean startMeet, final List<ContactInfo<?>> newInvitees) {
        if (newInvitees != null && meetBinder != null) {
            final List<String> emails = new ArrayList<>();
            final List<String> userIds = new ArrayList<>();
            final List<String> teamIds = new ArrayList<>();

            for (ContactInfo<?> invitee : newInvitees) {
                if (invitee == null) {
                    continue;
                }
                if (invitee.getUserObject() instanceof UserTeam) {
                    teamIds.add(((UserTeam) invitee.getUserObject()).getTeamId());
                } else if (invitee.getUserObject() instanceof BinderMember &&
                        ((BinderMember)invitee.getUserObject()).isTeam()) {
                    teamIds.add(((BinderMember)invitee.getUserObject()).getTeam().getTeamId());
                } else {
                    String email = invitee.getEmail();
                    String userId = invitee.getUserId();
                    if (!TextUtils.isEmpty(email)) {
                        emails.add(email);
                    } else if (!TextUtils.isEmpty(userId)) {
                        userIds.add(userId);
                    }
                }
            }

            InviteesVO inviteesVO = new InviteesVO();
            inviteesVO.setEmails(emails);
            inviteesVO.setUserIds(userIds);
            inviteesVO.setTeamIds(teamIds);
            userMeetsInteractor.inviteToMeet(
                    meetBinder,
                    null,
                    inviteesVO,
                    new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            Log.d(TAG, "inviteToMeet success");
                            updateMeet(meetInfo, invitees, startMeet);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "inviteToMeet errorCode{} message{}", errorCode, errorMsg);
                            updateMeet(meetInfo, invitees, startMeet);
                        }
                    }
            );
        }
    }

    /**
     * Fires one removal request per member and continues only after every callback has arrived.
     * With 3 members the counter goes 3, 2, 1, 0, and the callback that reaches 0 calls
     * handleInvitees.
     */
    private void removeMembers(final MeetInfo meetInfo, final List<ContactInfo<?>> invitees, final boolean startMeet, final List<ContactInfo<?>> newInvitees, final List<BinderMember> removeMembers) {
        pendingRequests = removeMembers.size();
        for(BinderMember member : removeMembers) {
            if (binderInteractor != null) {
                binderInteractor.removeMember(member, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.d(TAG, "removeMember success");
                        pendingRequests--;
                        if (pendingRequests == 0) {
                            handleInvitees(meetInfo, invitees, startMeet, newInvitees);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "removeMember errorCode{} message{}", errorCode, errorMsg);
                        // A failed removal counts the same as a successful one, so one failure
                        // does not block the rest of the save.
                        pendingRequests--;
                        if (pendingRequests == 0) {
                            //just go ahead
                            handleInvitees(meetInfo, invitees, startMeet, newInvitees);
                        }
                    }
                });
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(final ActionEvent event) {
        switch (event.getId()) {
        case ActionEvent.ACTION_COPY_RECORD_TO: {
            UserBinder targetUserBinder = (UserBinder) event.getSource();
            if (view != null) {
                view.showProgressWithMsg();
            }
            if (binderInteractor != null) {
                binderInteractor.copyResource(
                        binderInteractor.getMeetRecordResource(),
                        targetUserBinder,
                        new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void reponse) {
                                if (view != null) {
                                    view.hideProgress();
                                    view.onCopyBoardResourceSuccess();
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                if (view != null) {
                                    view.hideProgress();
                                    view.onCopyBoardResourceFailed(errCode, errMsg);
                                }
                            }
                        });
            }
            break;
        }
        }
    }

    /**
     * Subscribes to the member list. Bots are filtered out before the attendees are shown. A null
     * list reaches the view as null and leaves memberCount unchanged.
     */
    private void loadMembers() {
        if (binderInteractor != null) {
            binderInteractor
                    .subscribeMembers(new Interactor.Callback<List<BinderMember>>() {
                        @Override
                        public void onCompleted(List<BinderMember> members) {
                            List<BinderMember> filterMembers = null;
                            if (members != null) {
                                filterMembers = FilterBotUtil.filterBotMembers(members);
                                memberCount = filterMembers.size();
                            }
                            if (view != null) {
                                view.showAttendeeList(filterMembers);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                        }
                    });
        }
    }

    @Override
    public void updateAndStartScheduledMeet(final MeetInfo meetInfo, final List<ContactInfo<?>> invitees, final List<ContactInfo<?>> newInvitees, final List<BinderMember> removeMembers) {
        updateMeetInfo(meetInfo, invitees, true, newInvitees, removeMembers);
    }

    @Override
    public void startScheduledMeet() {
        // Only one live meet can run at a time; if one is in progress the progress is hidden and
        // nothing starts.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            if (view != null) {
                view.hideProgress();
            }
            return;
        }

        if (meetBinder == null || !meetBinder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (binderInteractor != null) {
            // The binder interactor is released before the live meet starts, so binder callbacks,
            // record sharing and record copying do nothing from here on.
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        LiveMeetManager.getInst().startScheduledMeet(meetBinder,
                new LiveMeetManager.OnMeetStartCallback() {
                    @Override
                    public void onMeetStarted(String meetId) {
                        if (view != null) {
                            // Navigation happens before the progress is hidden, so the spinner
                            // stays up until the meet screen has been requested.
                            view.navigateToMeet(meetId);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onMeetStartFailed(int errCode, String errMsg) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }
}
