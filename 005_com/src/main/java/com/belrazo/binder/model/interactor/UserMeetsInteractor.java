/*
 * Declares the meeting operations on UserBinder objects: subscribing to or retrieving meet lists,
 * optionally within a start and end time, and scheduling, updating and deleting meets. It also
 * covers inviting, accepting, declining or dismissing, reminders, and RSVP and AOSM status
 * changes. Per-call results come back through an Interactor.Callback parameter. Create, update and
 * delete changes go to the OnUserMeetCallback passed to setOnUserMeetCallback.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface UserMeetsInteractor {

    /**
     * Each change notification carries a list of the affected UserBinder meets, with one method
     * per kind of change.
     */
    interface OnUserMeetCallback {
        public void onMeetsCreated(List<UserBinder> binders);

        public void onMeetsUpdated(List<UserBinder> binders);

        public void onMeetsDeleted(List<UserBinder> binders);
    }

    void setOnUserMeetCallback(OnUserMeetCallback callback);

    void subscribeMeets(Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * Variant of subscribeMeets bounded by startTime and endTime.
     */
    void subscribeMeets(long startTime, long endTime,
                        Interactor.Callback<Collection<UserBinder>> callback);

    void unsubscribe();

    void retrieveMeetList(long start, long end, Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * Per the annotations, meetTag must be non-null while callback may be null.
     */
    void fetchAllMeetsHasSameMeetTag(@NonNull String meetTag, @Nullable Interactor.Callback<Collection<UserBinder>>
            callback);

    /**
     * Deprecated. The overloads below add a recurrence rule and an autoRecord flag, and the
     * longest one also takes an rrule end, an agenda, a reminder time and extra key/value pairs.
     */
    @Deprecated
    void scheduleMeet(String title, long startTime, long endTime, String timeZone,
                      Interactor.Callback<UserBinder> callback);

    void scheduleMeet(String title, long startTime, long endTime, String timeZone,
                      String rrule, boolean autoRecord, Interactor.Callback<UserBinder> callback);

    void scheduleMeet(String title, long startTime, long endTime, String timeZone,
                      String rrule, String rruleUntil, boolean autoRecord, String agenda,
                      long reminderTime, Map<String, String> extras, Interactor.Callback<UserBinder> callback);

    /**
     * meetTime is a boxed Long, so callers can pass null; the same holds for meetNotifyTime in the
     * wider overload below.
     */
    void updateMeet(UserBinder meet, String title, long startTime, long endTime, String timeZone,
                    String rrule, boolean autoRecord, String targetMeetId,
                    String rruleUntil, Long meetTime, Interactor.Callback<UserBinder> callback);

    void updateMeet(UserBinder binder, String meetName, String location, long startTime, long endTime,
                    String timeZone, String recurrenceRule, boolean isAllDay, String targetMeetId,
                    String until, boolean sendEmail, boolean isWithFiles,
                    boolean isAudioOnly, boolean isANM, Long meetNotifyTime,
                    boolean isNotifyPartcipants, Interactor.Callback<UserBinder> callback);

    void deleteMeet(UserBinder meet, Interactor.Callback<UserBinder> callback);

    void inviteToMeet(UserBinder meet, String msg, InviteesVO invitees,
                      Interactor.Callback<Void> callback);

    void inviteToMeet(UserBinder meet, String msg, InviteesVO invitees, boolean includeEmail,
                      boolean includeSms, String fallBackNumber, Interactor.Callback<Void> callback);

    void acceptMeet(UserBinder meet, Interactor.Callback<Void> callback);

    void declineMeet(UserBinder meet, Interactor.Callback<Void> callback);

    /**
     * Singular form with explicit nullability; the plural dismissMeets variant is deprecated.
     */
    void dismissMeet(@NonNull UserBinder binder, @Nullable Interactor.Callback<Void> callback);

    void acceptMeets(UserBinder meet, Interactor.Callback<Void> callback);

    void declineMeets(UserBinder meet, Interactor.Callback<Void> callback);

    @Deprecated
    void dismissMeets(UserBinder meet, Interactor.Callback<Void> callback);

    void updateDismissedTime(@NonNull UserBinder binder, @Nullable Interactor.Callback<Void> callback);

    /**
     * Reminder create, update and delete all take a non-null binder and an optional callback;
     * create and update also take reminderTime.
     */
    void createMeetReminder(@NonNull UserBinder binder, long reminderTime,@Nullable
    Interactor.Callback<Void> callback);

    void updateMeetReminder(@NonNull UserBinder binder, long reminderTime, @Nullable
    Interactor.Callback<Void> callback);

    void deleteMeetReminder(@NonNull UserBinder binder, @Nullable Interactor.Callback<Void> callback);

    void cleanup();

    /**
     * Takes a meet id string rather than a UserBinder, as does updateAOSMStatus; meetyTag and
     * callback may be null.
     */
    void updateRSVPStatus(@NonNull String meetId, int rsvpstatus, long occurStartTime, long occurEndTime,
                                 @Nullable String meetyTag, @Nullable Interactor.Callback<Void> callback);

    void updateAOSMStatus(@NonNull String meetId, int status, @Nullable Interactor.Callback<Void> callback);
}
