package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

/**
 * User meets interactor
 */
public interface UserMeetsInteractor {

    /**
     * Sets the receiver of meet change notifications. It is separate from the per-call callbacks
     * below, which each report the result of one request.
     */
    void setOnUserMeetCallback(OnUserMeetCallback callback);

    /**
     * Gets meets
     */
    void retrieveMeets(Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * Schedule a new meet
     *
     * @param topic Meet topic
     * @param startTime Meet start time
     * @param endTime Meet end time
     */
    void scheduleMeet(String topic, long startTime, long endTime, Interactor.Callback<UserBinder> callback);

    /**
     * Schedule a new meet
     *
     * @param topic       Meet topic
     * @param startTime   Meet start time
     * @param endTime     Meet end time
     * @param agenda      Meet agenda
     * @param autoRecording     enable meet auto recording
     */
    void scheduleMeet(String topic, long startTime, long endTime, String agenda, boolean autoRecording, Interactor.Callback<UserBinder> callback);

    /**
     * Schedule a new meet for given organization
     *
     * @param topic                Meet topic
     * @param startTime            Meet start time
     * @param endTime              Meet end time
     * @param agenda               Meet agenda
     * @param organizationIdOrName The organization to create meet
     * @param autoRecording        enable meet auto recording
     */
    void scheduleMeet(String topic, long startTime, long endTime, String agenda, String organizationIdOrName, boolean autoRecording, Interactor.Callback<UserBinder> callback);

    /**
     * Update meet topic
     */
    void updateMeetTopic(UserBinder binder, String newTopic, Interactor.Callback<UserBinder> callback);

    /**
     * Update meet agenda
     */
    void updateMeetAgenda(UserBinder binder, String newAgenda, Interactor.Callback<UserBinder> callback);

    /**
     * Update meet schedule time
     */
    void updateMeetScheduleTime(UserBinder userBinder, long startTime, long endTime, Interactor.Callback<UserBinder> callback);

    /**
     * Update meet auto recording
     */
    void updateMeetAutoRecording(UserBinder userBinder, boolean autoRecording, Interactor.Callback<UserBinder> callback);

    /**
     * Delete meet
     */
    void deleteMeet(UserBinder meet, Interactor.Callback<UserBinder> callback);

    /**
     * Invite user to join meet
     */
    void inviteToMeet(UserBinder meet, String meetId, InviteesVO invitees, Interactor.Callback<Void> callback);

    /* <p>
     * Accept a received meet invitation
     *</p>
     * @param meet <p>Meet</p>
     * @param callback <p>
     * Callback of the method call
     * </p>
     */
    public void acceptMeet(UserBinder meet, Interactor.Callback<UserBinder> callback);

    /* <p>
     * Decline a received meet invitation
     *</p>
     * @param meet <p>Meet</p>
     * @param callback <p>
     * Callback of the method call
     * </p>
     */
    public void declineMeet(UserBinder meet, Interactor.Callback<UserBinder> callback);

    /**
     * Call when the interactor is no longer needed. In the contacts interactor the same method
     * unregisters the active subscription listener.
     */
    void cleanup();

    /**
     * Receives meet changes grouped by kind, one list per call. This mirrors the created, updated
     * and deleted callbacks of the contacts and favorites interactors.
     */
    interface OnUserMeetCallback {
        void onMeetsCreated(List<UserBinder> userBinderList);
        void onMeetsUpdated(List<UserBinder> userBinderList);
        void onMeetsDeleted(List<UserBinder> userBinderList);
    }
}
