/*
 * Groups the calendar screen's meetings by local day and turns them into two lists that the view
 * keeps in step: a strip of calendar days and a flat list of meeting rows. onViewCreate loads
 * meetings from the interactor and files each one under a zero-padded "yyyy-MM-dd" key through
 * addMeet. updateCalendarList then rebuilds both lists from meetsByDayKey and the sorted dayKeys,
 * and the interactor's create, delete and update callbacks edit the same map before rebuilding
 * again. initialize must run before onViewCreate so that the interactor exists, and cleanup undoes
 * it. Scroll and selection calls keep calendarPosition, meetListPosition and currentDate
 * consistent, while the start, join, accept and decline methods go through the live meet manager
 * or the interactor and show or hide progress on the view.
 */
package com.belrazo.binder.ui.calendar;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.vo.CalendarListItem;
import com.belrazo.binder.ui.vo.MeetListChildItem;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Receives meeting change callbacks from the interactor and bus events, and also serves as the
 * view's presenter and calendar data provider.
 */
public class CalendarPresenterImpl implements UserMeetsInteractor.OnUserMeetCallback, CalendarPresenter,
        CalendarProvider {

    private static final String logTag = CalendarPresenterImpl.class.getSimpleName();

    private UserMeetsInteractor meetsInteractor;

    private CalendarFragmentView view;

    /**
     * Meetings filed under the day key of their start time; a day that is not today is removed
     * once its list becomes empty.
     */
    private Map<String, List<UserBinder>> meetsByDayKey = new HashMap<>();
    /**
     * Day keys in ascending order, kept sorted by sortDayKeys; after addMeetsToDays, today's key
     * is always present even when today has no meetings.
     */
    private List<String> dayKeys = new ArrayList<>();
    /**
     * Flattened rows for the meeting list: one row per meeting, or a single row with a null binder
     * for an empty day; rebuilt on every updateCalendarList.
     */
    private List<MeetListChildItem> meetListItems = new ArrayList<>();

    private Timer refreshTimer;
    /**
     * Created on the thread that builds the presenter, so postRefresh moves the timer callbacks
     * onto that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Memo of parsed day keys used by dayKeyComparator; entries are only added, never removed.
     */
    private HashMap<String, Date> dateCache = new HashMap<>();
    /**
     * Shared scratch calendar for toDayKey and parseDayKey; every call overwrites its time, so no
     * caller may rely on its state between calls.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Currently selected day; null until onViewCreate runs, and reset to now by updateCalendarList
     * when the selected day has no meetings.
     */
    private Date currentDate;
    private int calendarPosition = 0;
    private int meetListPosition = 0;

    /**
     * Builds the day key in local time with a zero-padded month and day, so that plain string
     * sorting follows chronological order; for example, the fifth day of the third month gives a
     * key ending in "-03-05".
     */
    private String toDayKey(long ms) {
        calendar.setTimeInMillis(ms);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return calendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0" + month : month) + "-"
                + (day < 10 ? "0" + day : day);
    }

    /**
     * Inverse of toDayKey: returns local midnight of the key's day, so dates built from equal keys
     * compare equal with Date.equals.
     */
    private Date parseDayKey(String s) {
        String[] ss = s.split("-");
        int year = Integer.parseInt(ss[0]);
        int month = Integer.parseInt(ss[1]) - 1; // months begin from 0
        int day = Integer.parseInt(ss[2]);
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Parses each key at most once and then returns the same Date instance from the cache.
     */
    private Date getCachedDate(String s) {
        if (!dateCache.containsKey(s)) {
            Date date = parseDayKey(s);
            dateCache.put(s, date);
            return date;
        } else {
            return dateCache.get(s);
        }
    }

    @Override
    public void startAdhocMeet() {
        // Only one live meet may run at a time, so any start request made while one is in progress
        // is ignored.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(logTag, "startScheduledMeet(), meet already started!");
            return;
        }

        // The meet topic is taken from a string resource and filled in with the current user's
        // name.
        String meetTopic = ApplicationDelegate.getString(
                R.string._Meet,
                MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
        LiveMeetManager.getInst().startMeet(meetTopic, null, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetSession) {
                if (view != null) {
                    view.navigateToMeet(meetSession);
                    view.hideProgress();
                }
            }

            @Override
            public void onMeetStartFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });

        // Progress is shown after the start request has been issued; both callbacks hide it again.
        if (view != null) {
            view.showProgress();
        }
    }

    @Override
    public void startScheduledMeet(UserBinder userBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(logTag, "startScheduledMeet(), meet already started!");
            return;
        }

        // Only binders that are meetings can be started; null or non-meet binders are rejected.
        if (userBinder == null || !userBinder.isMeet()) {
            Log.w(logTag, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        // An already started meeting is joined. Otherwise, a meeting with a second participant
        // becomes an audio call when VOIP is enabled, and every other case starts the full
        // meeting.
        if (userBinder.isMeetStarted()) {
            joinMeet(userBinder);
        } else {
            BinderMember peer = BinderUtil.getSecondParticipant(userBinder);
            Log.i(logTag, "startScheduledMeet: peer={}", peer);
            if (peer != null && MXUIFeatureConfig.hasVOIP()) {
                startScheduledAudioCall(userBinder, peer);
            } else {
                startScheduledMeetNow(userBinder);
            }
        }
    }

    private void startScheduledAudioCall(final UserBinder userBinder, final BinderMember peer) {
        if (peer == null) {
            Log.w(logTag, "startAudioCall: no peer!");
            return;
        }
        if (view != null) {
            view.showAudioCallProgress();
        }

        LiveMeetManager.getInst().startAudioCall(userBinder, new UserImpl(peer),
                new ApiCallback<CallSession>() {

                    @Override
                    public void onCompleted(CallSession result) {
                        // The call session is stored in the audio call manager before the view
                        // opens the call screen.
                        MXAudioCallManager.getInstance().setCallSession(result);
                        if (view != null) {
                            view.navigateToCall(peer);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.showCallFailedAlert();
                            view.hideProgress();
                        }
                    }
                });
    }

    private void startScheduledMeetNow(UserBinder userBinder) {
        if (view != null) {
            view.showStartMeetProgress();
        }
        // The trailing null arguments are passed straight through to the live meet manager.
        LiveMeetManager.getInst().startScheduledMeet(userBinder, null, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetSession) {
                if (view != null) {
                    view.navigateToMeet(meetSession);
                    view.hideProgress();
                }
            }

            @Override
            public void onMeetStartFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        }, null);
    }

    @Override
    public void joinMeet(final UserBinder userBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(logTag, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d("CalendarPresenterImpl", "joinMeet meetId" + userBinder.getSessionKey());
        // Joining needs the meeting's session key; an empty key returns before progress is shown,
        // so the view is never left waiting.
        if (TextUtils.isEmpty(userBinder.getSessionKey())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().joinMeet(userBinder.getSessionKey(), new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetSession) {
                if (view != null) {
                    view.navigateToMeet(meetSession);
                    view.hideProgress();
                }
            }

            @Override
            public void onMeetJoinFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            // The personal-room callback is ignored for calendar joins.
            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

            }
        }, null);
    }

    @Override
    public void joinAudioCall(final UserBinder userBinder) {
        if (view != null) {
            view.showProgress();
        }

        // The binder is wrapped in a MeetImpl because the audio call API takes a meet object.
        MeetImpl meet = new MeetImpl(userBinder);
        LiveMeetManager.getInst().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession result) {
                Log.i(logTag, "joinAudioCall: completed");
                MXAudioCallManager.getInstance().setCallSession(result);
                if (view != null) {
                    view.hideProgress();
                    view.navigateToAudioCall(userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void acceptMeet(final UserBinder meet) {
        // Accept is a no-op before initialize or after cleanup, when the interactor is null.
        if (meetsInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            meetsInteractor.acceptMeet(meet, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void declineMeet(final UserBinder meet, final InviteesVO invitees) {
        if (meetsInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            meetsInteractor.declineMeet(meet, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        // The invitees are handed back to the view only after the decline
                        // succeeds.
                        view.onDeclineMeetSuccess(invitees);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Package-private factory for the interactor, so a subclass in the same package can supply
     * another implementation.
     */
    UserMeetsInteractor createInteractor() {
        return new UserMeetsInteractorImpl();
    }

    @Override
    public void initialize(Void data) {
        meetsInteractor = createInteractor();
        // Registers this presenter for the interactor's create, delete and update callbacks and
        // for bus events; cleanup reverses both registrations.
        meetsInteractor.setOnUserMeetCallback(this);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(CalendarFragmentView view) {
        this.view = view;
        currentDate = new Date();
        if( this.view != null ){
            this.view.showProgress();
        }
        final ArrayList<UserBinder> userBinders = new ArrayList<>();
        if (meetsInteractor != null) {
            meetsInteractor.subscribeMeets(new Interactor.Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> result) {
                    userBinders.addAll(new ArrayList<>(result));
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });

            Calendar now = new GregorianCalendar();
            long start = now.getTimeInMillis();
            long end = getWindowEndTime();
            // The window normally starts now. If the first returned meeting starts before the
            // window end, its start time is used instead; for example, a meeting that began three
            // days ago pulls the start back by three days.
            if (!userBinders.isEmpty()) {
                long t = BinderUtil.getMeetStartTime(userBinders.get(0));
                if (t < end) start = t;
            }
            userBinders.clear();
            meetsInteractor.subscribeMeets(start, end, new Interactor.Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> result) {
                    userBinders.addAll(new ArrayList<>(result));
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
            if( this.view != null ){
                this.view.hideProgress();
            }
        }

        // Only the map is cleared here; dayKeys keeps any entries left from earlier, and
        // addMeetsToDays adds to it.
        if (meetsByDayKey != null) {
            meetsByDayKey.clear();
        }

        if (userBinders != null) {
            addMeetsToDays(new ArrayList<>(userBinders));
            updateCalendarList();
        }
    }

    /**
     * Returns the last millisecond of the local day 30 days from now, so a meeting at any time on
     * that day still falls inside the window.
     */
    private long getWindowEndTime() {
        Calendar fromCal = new GregorianCalendar();
        fromCal.add(Calendar.DAY_OF_MONTH, 30);
        fromCal.set(Calendar.HOUR_OF_DAY, 23);
        fromCal.set(Calendar.MINUTE, 59);
        fromCal.set(Calendar.SECOND, 59);
        fromCal.set(Calendar.MILLISECOND, 999);
        return fromCal.getTimeInMillis();
    }

    @Override
    public void onViewDestroy() {
        // The view reference is dropped, so async callbacks arriving later find it null and skip
        // their UI updates.
        view = null;
        if (meetsByDayKey != null)
            meetsByDayKey.clear();
        if (dayKeys != null)
            dayKeys.clear();
    }

    @Override
    public void cleanup() {
        if (meetsInteractor != null) {
            meetsInteractor.cleanup();
            meetsInteractor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Each new meeting is added with sorting enabled, because unlike the bulk load it is not
     * followed by a separate sortDayKeys call.
     */
    public void onMeetsCreated(List<UserBinder> meets) {
        Log.d(logTag, "onMeetsCreated");
        for (UserBinder meet : meets) {
            addMeet(meet, true);
        }
        if (view != null) {
            view.notifyItemsAdded(meets);
            // The lists are rebuilt only while a view is attached.
            updateCalendarList();
        }
    }

    public void onMeetsDeleted(List<UserBinder> meets) {
        Log.d(logTag, "onMeetsDeleted");
        boolean notify = false;
        for (UserBinder meet : meets) {
            // The meeting is removed first, then the day of its start time is pruned if it is now
            // empty and is not today.
            removeMeet(meet);
            boolean ret = refreshDayOfMeet(meet);
            if (ret == false) {
                ret = notify || false;
            }
            notify = ret;
        }

        // The lists are rebuilt even without a view; updateCalendarList skips only the view calls.
        updateCalendarList();
    }

    public void onMeetsUpdated(List<UserBinder> meets) {
        Log.d(logTag, "onMeetsUpdated");
        boolean notify = false;
        for (UserBinder meet : meets) {
            // Each updated meeting is moved to the day of its current start time, and then that
            // day is checked for emptiness.
            updateMeet(meet);
            boolean ret = refreshDayOfMeet(meet);
            if (ret == false) {
                ret = notify || false;
            }
            notify = ret;
        }
        if (view != null) {
            view.notifyItemsUpdated(meets);
            updateCalendarList();
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        switch (event.getId()) {
            // When a meeting starts or ends, the view is told to redraw all items (null list), so
            // rows can show the new state.
            case ActionEvent.ACTION_MEET_STARTED:
            case ActionEvent.ACTION_MEET_ENDED:
                if (view != null) {
                    view.notifyItemsUpdated(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String getUserName(BinderObject binderObject) {
        // Returns an empty string for a null object or an owner with an empty name.
        if (binderObject == null) {
            return "";
        }

        String name = binderObject.getOwner().getName();
        if (TextUtils.isEmpty(name)) {
            return "";
        } else {
            return name;
        }
    }

    @Override
    public void startTimer() {
        // Repeated calls do nothing while a timer exists, so only one refresh task runs at a time.
        if( refreshTimer == null ){
            refreshTimer = new Timer();

            // Fires every 300000 ms (five minutes), with the first run five minutes after the
            // start.
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    postRefresh();
                }
            }, 300000, 300000);
        }
    }

    /**
     * TimerTask runs on the timer's own thread, so the view refresh is posted through the handler
     * instead of being called directly.
     */
    private void postRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.refreshMeetList();
                }
            }
        });
    }

    /**
     * Must only be called after startTimer, because refreshTimer is used without a null check;
     * setting it to null lets startTimer create a fresh timer.
     */
    @Override
    public void stopTimer() {
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    /**
     * Adds meetings without sorting each time, makes sure today has a key, and sorts once at the
     * end.
     */
    private void addMeetsToDays(List<UserBinder> userBinders) {
        if (userBinders != null) {
            for (UserBinder userBinder : userBinders) {
                addMeet(userBinder, false);
            }

            // insert today if need
            Date today = new Date();
            String key = toDayKey(today.getTime());
            if (!dayKeys.contains(key)) {
                dayKeys.add(key);
            }

            sortDayKeys();
        }
    }

    /**
     * Returns the index of the first item on the same calendar day as the given date, or -1 if
     * there is none.
     */
    private int findCalendarPosition(List<CalendarListItem> source, Date needPosition) {
        int position = -1;
        for (int i = 0; i < source.size(); i++) {
            Date date = source.get(i).getDate();
            if (isDatesDaysEquals(needPosition, date)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Two dates match when they format to the same day, month and year in the default time zone,
     * whatever their time of day.
     */
    public boolean isDatesDaysEquals(Date needPosition, Date date) {
        String formatDate = "dd/MM/yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatDate);
        if (dateFormat.format(needPosition).equals(dateFormat.format(date))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first row on the target day, or else the first row whose day starts after the
     * target instant, or -1 if every row is earlier. For example, with rows for days 2 and 5, a
     * target on day 3 returns the day 5 row.
     */
    private int findMeetPosition(List<MeetListChildItem> source, Date needPosition) {
        int position = -1;
        for (int i = 0; i < source.size(); i++) {
            MeetListChildItem bean = source.get(i);
            if (isDatesDaysEquals(needPosition, bean.getDate())) {
                position = i;
                break;
            }
            if (bean.getDate().getTime() > needPosition.getTime()) {
                position = i;
                break;
            }
        }
        return position;
    }

    private void addMeet(UserBinder meet, boolean withNotify) {
        if (meet == null) {
            return;
        }
        // Meetings with status 10 that lack the call flag are not filed under any day.
        if (meet.getStatus() == 10 && !meet.hasCallFlag()) {
            return;
        }

        long start = BinderUtil.getMeetStartTime(meet);
        long windowEnd = getWindowEndTime();
        // Meetings that start after the window end are dropped; meetings in the past are kept.
        if (start > windowEnd) return;

        String key = toDayKey(start);
        List<UserBinder> list = meetsByDayKey.get(key);
        if (list == null) {
            list = new ArrayList<>();
            meetsByDayKey.put(key, list);
            if (!dayKeys.contains(key)) {
                dayKeys.add(key);
            }
            // A new day is sorted into place right away only when the caller asks for it; the bulk
            // path sorts once afterwards.
            if (withNotify) {
                sortDayKeys();
            }
        }

        // Duplicates, as judged by equals, are not added twice to the same day.
        if (!list.contains(meet))
            list.add(meet);
    }

    private void sortDayKeys() {
        Collections.sort(dayKeys);
    }

    /**
     * Converts the sorted keys into local-midnight dates, keeping their order.
     */
    private ArrayList<Date> getDayDates() {
        if (dayKeys == null) {
            return null;
        }
        Date curDate = new Date();

        ArrayList<Date> listDays = new ArrayList<>();

        for (int i = 0; i < dayKeys.size(); i++) {

            curDate = parseDayKey(dayKeys.get(i));

            listDays.add(curDate);

        }
        return listDays;
    }

    /**
     * Builds the calendar strip from three parts: the days with keys that fall before today, then
     * today, then each of the 30 following days. For example, keys for today-3 and today+2 give
     * today-3, today, and today+1 through today+30, with only today+2 flagged among the later
     * days.
     */
    private ArrayList<CalendarListItem> buildCalendarItems() {
        ArrayList<Date> originalListDays = getDayDates();
        // With no keys, local midnight of today is used as the only day.
        if (originalListDays == null || originalListDays.size() <= 0) {
            Date today;
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            today = calendar.getTime();
            originalListDays.add(today);
        }

        ArrayList<CalendarListItem> listDays = new ArrayList<>();
        Date dateStartCalendar = originalListDays.get(0);
        Date dateEndCalendar;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date temp = calendar.getTime();
        // The start date is capped at today's midnight; the loops below run from today onward.
        if (dateStartCalendar.getTime() > temp.getTime()) {
            dateStartCalendar = temp;
        }

        calendar = new GregorianCalendar();
        calendar.setTime(dateStartCalendar);
        Date lastCalendarDate = temp;

        // Days before today are listed only if they have keys, and all of them are flagged; the
        // loop stops at the first day that is not before today, which works because the dates are
        // sorted.
        for (Date date : originalListDays) {
            if (!date.before(lastCalendarDate)) {
                break;
            }
            listDays.add(new CalendarListItem(date, true));
        }
        listDays.add(new CalendarListItem(lastCalendarDate, true));
        dateEndCalendar = lastCalendarDate;
        calendar.setTime(dateEndCalendar);
        calendar.add(Calendar.DATE, 30);
        Date dateEndAfter = calendar.getTime();
        Date tempDate = lastCalendarDate;
        // Starting at today's midnight, each pass adds one day until 30 days have been added; a
        // day is flagged when its midnight equals one of the key dates.
        while (tempDate.before(dateEndAfter)) {

            calendar.setTime(tempDate);
            calendar.add(Calendar.DATE, 1);
            tempDate = calendar.getTime();
            listDays.add(new CalendarListItem(tempDate, originalListDays.contains(tempDate)));
        }

        return listDays;
    }

    /**
     * Looks for the meeting first under the day of its current start time. If it is not found
     * there, the start time has probably changed since it was filed, so the other days are
     * searched. A day emptied by the removal is dropped unless it is today.
     */
    private boolean removeMeet(UserBinder meet) {
        if (meet == null) {
            return false;
        }

        long starTime = BinderUtil.getMeetStartTime(meet);
        String key = toDayKey(starTime);
        List<UserBinder> list = meetsByDayKey.get(key);
        boolean ret = false;
        if (list != null) {
            ret = removeMeetFromDay(meet, list);
            if (ret) {
                String todayKey = toDayKey(System.currentTimeMillis());
                if (list.isEmpty() && !TextUtils.equals(todayKey, key)) {
                    meetsByDayKey.remove(key);
                    dayKeys.remove(key);
                }
            }
        }
        List<UserBinder> items;
        // the meet is no longer under its start day, try to find it in the other days
        if (!ret) {
            // The loop breaks right after dayKeys may have been changed, so iteration never
            // continues over the modified list.
            for (String day : dayKeys) {
                if (TextUtils.equals(day, key)) {
                    continue;
                }

                items = meetsByDayKey.get(day);
                if (items == null)
                    continue;

                if (items != null) {
                    ret = removeMeetFromDay(meet, items);
                }

                if (ret) {
                    String todayKey = toDayKey(System.currentTimeMillis());
                    if (items.isEmpty() && !TextUtils.equals(todayKey, day)) {
                        meetsByDayKey.remove(day);
                        dayKeys.remove(day);
                    }
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Removes only the first item equal to the meeting and reports whether one was found.
     */
    private boolean removeMeetFromDay(UserBinder meet, List<UserBinder> list) {
        for (int i = 0; i < list.size(); i++) {
            UserBinder item = list.get(i);
            if (item != null && item.equals(meet)) {
                list.remove(item);
                return true;
            }
        }
        return false;
    }

    private void updateMeet(UserBinder meet) {
        if (meet == null || dayKeys == null) {
            return;
        }
        // Removing and then re-adding moves the meeting to the day of its current start time.
        removeMeet(meet);
        addMeet(meet, true);
    }

    private boolean refreshDayOfMeet(UserBinder meet) {
        Date date;
        long time;

        time = BinderUtil.getMeetStartTime(meet);
        date = new Date(time);
        // A start time of 0 falls back to the view's selected date, so that day is the one
        // checked.
        if (date.getTime() == 0 && view != null) {
            date = view.getCurrentDate();
        }

        return pruneEmptyDay(date);
    }

    /**
     * Returns true when the day has no entry or was removed, and false when it still has meetings
     * or is today; today is kept even when empty.
     */
    private boolean pruneEmptyDay(Date date) {
        // remove the empty date!
        String key = toDayKey(date.getTime());
        List<UserBinder> list = meetsByDayKey.get(key);
        if (list == null) {
            // no such day
            return true;
        }
        Date now = new Date();
        if (list.isEmpty() && !DateUtils.isSameDay(date, now)) {
            meetsByDayKey.remove(key);
            dayKeys.remove(key);
            return true;
        }
        return false;
    }

    private void updateCalendarList() {
        Log.d(logTag, "updateCalendarList");
        // refresh: delete empty day
        if (dayKeys != null && !dayKeys.isEmpty()) {
            // The loop iterates over a copy because pruneEmptyDay removes entries from dayKeys.
            List<String> keys = new ArrayList<>();
            keys.addAll(dayKeys);
            for (String key : keys) {
                pruneEmptyDay(parseDayKey(key));
            }
        }
        if (meetsByDayKey != null && currentDate != null) {
            List<UserBinder> items = meetsByDayKey.get(toDayKey(currentDate.getTime()));
            // If the selected day has no meetings left, the selection moves to the current time.
            if (items == null || items.isEmpty()) {
                // update to new day
                currentDate = new Date();
            }
        }
        Log.d(logTag, "updateCalendarList mCurrentDate" + toDayKey(currentDate.getTime()));
        if (view != null) {
            // The first build is used only to find the position; a second, freshly built list is
            // handed to the view.
            List<CalendarListItem> calendarListItems = buildCalendarItems();
            calendarPosition = findCalendarPosition(calendarListItems, currentDate);
            view.setListItems(buildCalendarItems(), calendarPosition);
        }

        meetListItems.clear();
        if (dayKeys != null && !dayKeys.isEmpty()) {
            for (String day : dayKeys) {
                List<UserBinder> meets = meetsByDayKey.get(day);
                if (meets != null && !meets.isEmpty()) {
                    // Each day's meetings are sorted in place by meetStartComparator before they
                    // are turned into rows.
                    Collections.sort(meets, meetStartComparator);
                    for (UserBinder meet : meets) {
                        meetListItems.add(new MeetListChildItem(parseDayKey(day), day, meet));
                    }
                } else {
                    // An empty day, which can only be today after pruning, still gets one row with
                    // a null meeting.
                    MeetListChildItem meetListChildItem = new MeetListChildItem(parseDayKey(day), day, null);
                    meetListItems.add(meetListChildItem);
                }
            }
        }

        if(view != null ){
            meetListPosition = findMeetPosition(meetListItems, currentDate);
            selectDate(currentDate);
            view.setMeetListData(meetListItems,meetListPosition);
        }
    }


    @Override
    public void setCalendarListPosition(int position, boolean isMeetNeedScroll) {
        // The position is stored before the range check, so an out-of-range value is still
        // remembered.
        calendarPosition = position;
        List<CalendarListItem> listDays = buildCalendarItems();
        if (listDays == null || position < 0 || position >= listDays.size()) {
            return;
        }

        Date date = listDays.get(position).getDate();
        if (isMeetNeedScroll) {
            int scrollPosition = findMeetPosition(meetListItems, date);
            Log.d(logTag,"setCalendarListPosition scrollPosition = " + scrollPosition);
            // The meet list is scrolled only when a matching row exists and differs from the
            // current one.
            if (view != null && scrollPosition != -1 && meetListPosition != scrollPosition) {
                meetListPosition = scrollPosition;
                view.scrollToMeetPosition(scrollPosition);
            }
        }
        selectDate(date);
    }

    @Override
    public void setMeetListPosition(int position, boolean isCalendarNeedScroll) {
        meetListPosition = position;
        if (meetListItems == null || meetListItems.isEmpty() || position < 0 || position >= meetListItems.size()) {
            return;
        }
        MeetListChildItem bean = meetListItems.get(position);
        // Without a calendar scroll, the date stays at the time of the call rather than the row's
        // day.
        Date date = new Date();
        if (isCalendarNeedScroll) {
            UserBinder binder = bean.getUserBinder();
            // For a meeting row the meeting's own start time is used; an empty row uses its day's
            // midnight.
            long starTime = binder != null ? BinderUtil.getMeetStartTime(binder) : bean.getDate().getTime();
            date.setTime(starTime);
            int scrollPosition = findCalendarPosition(buildCalendarItems(), date);
            Log.d(logTag,"setMeetListPosition scrollPosition = " + scrollPosition);
            if (view != null && scrollPosition != -1 && calendarPosition != scrollPosition) {
                calendarPosition = scrollPosition;
                view.smoothScrollToCalendarPosition(scrollPosition);
            }
        }

        selectDate(date);
    }

    private void selectDate(Date date) {
        currentDate = date;
        if (view != null) {
            // The title is formatted with the platform DateUtils using the given flag value and
            // the application context.
            String formattedTime = android.text.format.DateUtils.formatDateTime(ApplicationDelegate.getContext(),
                    date.getTime(),
                    308);
            view.setTitle(formattedTime);
        }
    }

    @Override
    public void switchToToday() {
        Date date = new Date();
        int scrollToCalendarPosition = findCalendarPosition(buildCalendarItems(), date);
        // The calendar and the meet list are each scrolled only when today's position is found and
        // differs from the stored position.
        if (view != null && scrollToCalendarPosition != -1 && calendarPosition != scrollToCalendarPosition) {
            calendarPosition = scrollToCalendarPosition;
            view.scrollToCalendarPosition(scrollToCalendarPosition);
        }

        int scrollPosition = findMeetPosition(meetListItems, date);
        Log.d(logTag,"switchToToday scrollPosition = " + scrollPosition);

        if (view != null && scrollPosition != -1 && meetListPosition != scrollPosition) {
            meetListPosition = scrollPosition;
            view.scrollToMeetPosition(scrollPosition);
        }

        selectDate(date);
    }

    /**
     * Orders keys by their parsed dates from the cache, and treats a null date as equal.
     */
    private Comparator<String> dayKeyComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            Date d0 = getCachedDate(lhs);
            Date d1 = getCachedDate(rhs);

            if (d0 != null && d1 != null) return d0.compareTo(d1);

            return 0;
        }
    };

    /**
     * Ascending by sort time, using explicit comparisons instead of subtraction so that large long
     * values cannot overflow.
     */
    private Comparator<UserBinder> meetStartComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder lhs, UserBinder rhs) {
            long lStart0 = getSortTime(lhs);
            long lStart1 = getSortTime(rhs);
            return lStart0 < lStart1 ? -1 : (lStart0 == lStart1 ? 0 : 1);
        }
    };

    /**
     * A meeting that has neither started nor lies in the future sorts by its real start time;
     * every other meeting sorts by its scheduled start time.
     */
    private long getSortTime(UserBinder userBinder) {
        if (!userBinder.isMeetStarted() && !BinderUtil.isFutureMeet(userBinder)) {
            return BinderUtil.getMeetRealStartTime(userBinder);
        } else {
            return BinderUtil.getMeetStartTime(userBinder);
        }
    }

    /**
     * Returns null if called before onViewCreate.
     */
    @Override
    public Date getCurrentDate() {
        return currentDate;
    }
}
