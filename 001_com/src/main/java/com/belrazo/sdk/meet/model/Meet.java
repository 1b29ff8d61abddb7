package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.model.User;

import java.util.List;

/**
 * This interface is used to describe the Belrazo Meet.
 */
public interface Meet extends Parcelable {
    /**
     * Returns the MeetDetail whose methods update this meet's topic and agenda.
     */
    MeetDetail getMeetDetail();

    /**
     * Get the meet ID.
     *
     * @return the meet ID.
     */
    String getID();

    /**
     * Get the meet topic.
     *
     * @return the meet topic.
     */
    String getTopic();

    /**
     * Get the meet host.
     *
     * @return the meet host.
     */
    User getHost();

    /**
     * Get the meet status.
     *
     * @return true if the meet is in progress.
     */

    boolean isInProgress();

    /**
     * Get the meet start time.
     *
     * @return the meet start time.
     */
    long getStartTime();

    /**
     * Get the meet end time.
     *
     * @return the meet end time.
     */
    long getEndTime();

    /**
     * Get the meet schedule start time.
     *
     * @return the meet schedule start time
     */

    long getScheduleStartTime();

    /**
     * Get the meet schedule end time.
     *
     * @return the meet schedule end time
     */

    long getScheduleEndTime();

    /**
     * Get the meet participants.
     *
     * @return the meet participants.
     */
    List<User> getMembers();

    boolean isUCMeet();

    boolean isRecurrentMeet();

    boolean isAccepted();

    String getMeetUrl();

    String getMeetRecordingName();

    /**
     * Changed through MeetDetail.updateMeetAgenda, as the topic is changed through
     * updateMeetTopic.
     */
    String getAgenda();

    /**
     * MeetSession also offers a listener that reports when a recording URL is ready.
     */
    String getMeetRecordingUrl();
}
