package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.model.User;

import java.util.List;
import java.util.Map;

/**
 * Parcelable, so implementations must write and read their fields in the same order. Start and end
 * times are in milliseconds, with separate getters for actual and scheduled times.
 */
public interface Meet extends Parcelable {

    /**
     * Get the meet details.
     */
    MeetDetail getMeetDetail();

    /**
     * Get the unique ID that represents the meeting.
     *
     * @return The unique ID that represents the meeting
     */
    String getID();

    /**
     * Get the meeting topic.
     *
     * @return The meeting topic
     */
    String getTopic();


    /**
     * Get the meeting host.
     */
    User getHost();

    /**
     * Get whether the meeting is in progress.
     *
     * @return {@code true} if the meeting is in progress; Otherwise return
     * {@code false}
     */
    boolean isInProgress();

    /**
     * Get the meeting start time in milliseconds.
     *
     * @return The meeting start time in milliseconds
     */
    long getStartTime();

    /**
     * Get the meeting end time in milliseconds.
     *
     * @return The meeting end time in milliseconds
     */
    long getEndTime();

    /**
     * Get the meeting scheduled start time in milliseconds.
     *
     * @return The meeting scheduled start time in milliseconds
     */
    long getScheduleStartTime();

    /**
     * Get the meeting scheduled end time in milliseconds.
     *
     * @return The meeting scheduled end time in milliseconds
     */
    long getScheduleEndTime();

    /**
     * Get the meeting scheduled or participant invite users.
     *
     * @return All users when schedule or participant invite.
     */
    List<User> getMembers();

    /**
     * Get whether the meeting is UC meeting.
     *
     * @return {@code true} if the meeting is UC meeting; Otherwise return
     * {@code false}
     */
    boolean isUCMeet();

    /**
     * Get whether the meeting is periodic meeting.
     * @return  {@code true}  if the meeting is periodic meeting; Otherwise return
     * {@code false}
     */
    boolean isRecurrentMeet();

    /**
     * Get whether accepted the scheduled meeting.
     *
     * @return  {@code true} if the meeting is accepted; Otherwise return
     * {@code false}
     */
    boolean isAccepted();

    /**
     * Get the meeting join URL
     *
     * @return the meeting join URL
     */
    String getMeetUrl();

    /**
     * Get the meeting recording name
     *
     * @return the meeting recording name
     */
    String getMeetRecordingName();

    /**
     * Get The meeting agenda
     * @return The meeting agenda
     */
    String getAgenda();

    /**
     * Get The meeting recording url
     * @return The meeting recording url
     */
    String getMeetRecordingUrl();

    /**
     * Get whether missed the meeting.
     *
     * @return  {@code true} if missed the meeting; Otherwise return
     * {@code false}
     */
    boolean isMissed();

    /**
     * Meet's custom tags.
     */
    Map<String, String> getTags();
}
