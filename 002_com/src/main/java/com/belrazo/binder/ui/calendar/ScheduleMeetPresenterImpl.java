/*
 * Drives the schedule-meeting screen. initialize registers on the Otto bus and stores an optional
 * start day. onViewCreate builds default start and end times and pushes them to the view. schedule
 * checks the user and duration limits, reuses the binder id only when the binder's members match
 * the invitees, and asks the interactor to create the meeting. On success it invites people, split
 * into emails, user ids and team ids, then tells the view. Bus event 105 forwards picked attendees
 * to the view. cleanup releases the interactors and unregisters from the bus, while onViewDestroy
 * nulls the view so late callbacks skip all UI work.
 */
package com.belrazo.binder.ui.calendar;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleMeetPresenterImpl implements ScheduleMeetPresenter {
    private static final String TAG = ScheduleMeetPresenterImpl.class.getSimpleName();

    private UserMeetsInteractor meetInteractor;
    private MyProfileInteractor profileInteractor;
    private ScheduleMeetView view;
    /**
     * 0 means no day was supplied, so onViewCreate falls back to the current time.
     */
    private long startTime = 0L;

    @Override
    public void initialize(Long arg) {
        BusProvider.getInstance().register(this);

        meetInteractor = createMeetInteractor();
        profileInteractor = MyProfileInteractorImpl.getInstance();
        // Comparing the Long with 0 unboxes it, so a null argument throws NullPointerException. A
        // value of 0 returns after the bus registration and both interactors are already set.
        if (arg == 0) {
            Log.w(TAG, "initialize(), no data");
            return;
        }
        startTime = arg;
    }

    /**
     * Package-private factory, so a subclass in this package can supply a different meet
     * interactor.
     */
    UserMeetsInteractor createMeetInteractor() {
        return new UserMeetsInteractorImpl();
    }

    @Override
    public void onViewCreate(ScheduleMeetView view) {
        this.view = view;
        MeetInfo meetInfo = new MeetInfo();
        setDefaultTimes(startTime == 0L ? System.currentTimeMillis() : startTime, meetInfo);
        meetInfo.setAutoRecordingEnabled(false);

        if (this.view != null) {
            this.view.updateUI(meetInfo, profileInteractor.getCurrentUser().getFirstName());
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    // Start at the next half hour of the given day, lasting one hour
    private void setDefaultTimes(Long time, MeetInfo meetInfo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        Calendar nowCal = Calendar.getInstance();
        int hour = nowCal.get(Calendar.HOUR_OF_DAY);
        int minutes = nowCal.get(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (minutes < 30) {
            calendar.add(Calendar.MINUTE, 30 - minutes);
        } else {
            calendar.add(Calendar.MINUTE, 60 - minutes);
        }

        if (meetInfo != null) {
            meetInfo.setStartDate(calendar.getTime());
        }

        calendar.add(Calendar.HOUR_OF_DAY, 1);
        if (meetInfo != null) {
            meetInfo.setEndDate(calendar.getTime());
        }
    }

    @Override
    public void cleanup() {
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }

        if (profileInteractor != null) {
            profileInteractor = null;
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void schedule(final MeetInfo meetInfo, final List<ContactInfo<?>> invitees,
            final UserBinder binder) {
        if (meetInteractor != null && meetInfo != null) {
            // A true result from either limit check stops scheduling before progress is shown or
            // any request is made.
            if (UserCapUtil.checkSessionUsersLimitation(true, invitees.size())) {
                return;
            }

            // The duration limit is checked on end minus start, in milliseconds.
            if (UserCapUtil.checkSessionDurationLimitation(meetInfo.getEndDate().getTime()
                    - meetInfo.getStartDate().getTime())) {
                return;
            }

            String binderId = null;
            if (binder != null) {
                // The binder id is sent only when the binder's members match the invitee list;
                // otherwise the meeting is scheduled with a null binder id.
                if (BinderUtil.isBinderMembersSameAsInvitees(binder.getInnerBinder().getMembers(), new ArrayList<ContactInfo>(invitees))) {
                    binderId = binder.getBinderId();
                }
            }

            if (view != null) {
                view.showProgress();
            }

            meetInteractor.scheduleMeet(meetInfo.getTopic(), meetInfo.getStartDate().getTime(),
                    meetInfo.getEndDate().getTime(), null, binderId, meetInfo.getAgenda(),
                    meetInfo.isAutoRecordingEnabled(), meetInfo.getRRule(), 0, null,
                    new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder binder) {
                            onMeetCreated(binder);
                        }

                        public void onMeetCreated(UserBinder meet) {
                            Log.i(TAG, "schedule onCompleted()");
                            // Invitations can only be sent once the meeting object exists. Team
                            // contacts, either a UserTeam or a BinderMember that is a team, go to
                            // teamIds. Other contacts are sent by email if they have one,
                            // otherwise by user id. Contacts with neither, and null entries, are
                            // dropped.
                            if (invitees != null) {
                                List<String> emails = new ArrayList<String>();
                                List<String> userIds = new ArrayList<String>();
                                List<String> teamIds = new ArrayList<String>();
                                for (ContactInfo<?> c : invitees) {
                                    if (c == null) {
                                        continue;
                                    }
                                    if (c.getUserObject() instanceof UserTeam) {
                                        teamIds.add(((UserTeam) c.getUserObject()).getTeamId());
                                    } else if (c.getUserObject() instanceof BinderMember
                                            && ((BinderMember) c.getUserObject()).isTeam()) {
                                        teamIds.add(((BinderMember) c.getUserObject()).getTeam()
                                                .getTeamId());
                                    } else {
                                        String email = c.getEmail();
                                        String userId = c.getUserId();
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
                                meetInteractor.inviteToMeet(meet, null, inviteesVO, null);
                            }

                            // The view may have been destroyed while the request was running. When
                            // adding to the calendar is enabled and a meeting came back, the view
                            // gets addToCalendar; otherwise it is closed.
                            if (view != null) {
                                view.onScheduleSuccess();
                                if (meetInfo.isAddToCalendarEnabled() && meet != null) {
                                    view.addToCalendar(meet);
                                } else {
                                    view.onClose();
                                }
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.i(TAG, "schedule onError(), errorCode={}, message={}", errorCode,
                                    message);

                            // On failure the view reports the error code and message, then hides
                            // the progress shown before the request.
                            if (view != null) {
                                view.onScheduleFailed(errorCode, message);
                                view.hideProgress();
                            }
                        }
                    });
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        switch (id) {
            // Event 105 carries the newly picked attendees as its source, which is cast unchecked
            // to a ContactInfo list.
            case 105: {
                @SuppressWarnings("unchecked")
                List<ContactInfo<?>> inviteeList = (List<ContactInfo<?>>) event
                        .getSource();
                if (view != null) {
                    view.notifyAttendeeItemsAdded(inviteeList);
                }
                break;
            }
            default:
                break;
        }
    }
}
