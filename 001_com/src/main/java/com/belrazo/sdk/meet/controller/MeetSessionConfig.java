package com.belrazo.sdk.meet.controller;

import android.graphics.Color;

import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatConfigHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration class of Meet session
 */
public class MeetSessionConfig {
    /**
     * A plain mutable holder with no validation and no cross-checks between flags; every value is
     * kept exactly as set. The defaults turn most features on and every automatic action off, so a
     * config left untouched gives manual audio, video and recording.
     */
    private boolean mTelephonyEnabled = true;
    private boolean mVoIPEnabled = true;
    private boolean mAutoJoinVoIPEnabled = false;
    private boolean mAttendeeJoinVoIPMutedEnabled = false;
    private boolean mUnmuteByAttendeeEnabled = true;
    /**
     * Unmuting is open to attendees by default but not to Host or Presenter. The three flags are
     * independent, so enabling one does not clear another.
     */
    private boolean mUnmuteByHostEnabled = false;
    private boolean mUnmuteByPresenterEnabled = false;
    private boolean mVideoEnabled = true;
    private boolean mActivateCameraByAttendeeEnabled = true;
    /**
     * Auto-start and auto-join default to false, independently of their feature flags. Nothing
     * here stops them being true while video or VoIP is disabled.
     */
    private boolean mAutoStartVideoEnabled = false;
    private boolean mRecordingEnabled = true;
    private boolean mAutoRecordingEnabled = false;
    private boolean mInviteParticipantEnabled = true;
    private boolean mSaveMeetFilesEnabled = true;
    private boolean mClipMeetScreenEnabled = true;
    private boolean mMeetIDEnabled = true;
    private boolean mMinimizeViewEnabled = true;
    private boolean mMeetLinkEnabled = true;
    private boolean mProximityMonitoringEnabled = true;
    /**
     * The default background is opaque mid-gray. 153 is 0x99 per channel with full alpha, so the
     * packed ARGB int is 0xFF999999.
     */
    private int mMeetBackgroundColor = Color.rgb(153, 153, 153);
    private boolean mAutoShareHostLocation = false;
    private boolean mLocationEnabled = false;
    /**
     * Stays null until setExtraAddFileEntries is called, so readers must handle null as well as an
     * empty list.
     */
    private List<ChatConfig.AddFileEntry> mExtraAddFileEntries;
    /**
     * Confirm if is telephony enabled in meet page
     *
     * @return True if telephony(call in by phone number) is enabled in meet page. Otherwise, false.
     */
    public boolean isTelephonyEnabled() {
        return mTelephonyEnabled;
    }

    /**
     * Request to enable or disable the telephony(call in by phone number) in meet page.
     *
     * @param enabled True means telephony is enabled. False means disabled.
     */
    public void setTelephonyEnabled(boolean enabled) {
        mTelephonyEnabled = enabled;
    }

    /**
     * Confirm if is VoIP enabled in meet page.
     *
     * @return True if VoIP is enabled in meet page. Otherwise, false.
     */
    public boolean isVoIPEnabled() {
        return mVoIPEnabled;
    }

    /**
     * Request to enable or disable the VoIP in meet page.
     *
     * @param enabled True means VoIP is enabled. False means disabled.
     */
    public void setVoIPEnabled(boolean enabled) {
        this.mVoIPEnabled = enabled;
    }

    /**
     * Confirm if is audio automatically enabled when attendee joining meet.
     *
     * @return True if audio is automatically enabled. Otherwise, false.
     */
    public boolean isAutoJoinVoIPEnabled() {
        return mAutoJoinVoIPEnabled;
    }

    /**
     * Set to enable or disable the auto audio upon joining Meet.
     *
     * @param enabled True means to enable the auto audio upon joining Meet. False means disabled.
     */
    public void setAutoJoinVoIPEnabled(boolean enabled) {
        this.mAutoJoinVoIPEnabled = enabled;
    }
    /**
     * Confirm if attendees join Meet audio are muted by default.
     *
     * @return True if attendees join Meet audio, the microphone are muted by default. Otherwise, false.
     */
    public boolean isAttendeeJoinVoIPMutedEnabled() {
        return mAttendeeJoinVoIPMutedEnabled;
    }

    /**
     * Set whether attendee join Meet audio, the microphone are muted by default.
     *
     * @param enabled True means attendee join Meet audio, the microphone are muted by default. False means attendee join Meet audio will unmute mic automatically.
     */
    public void setAttendeeJoinVoIPMutedEnabled(boolean enabled) {
        this.mAttendeeJoinVoIPMutedEnabled = enabled;
    }


    /**
     * Confirms if the audio is allowed to be unmuted by attendee.
     *
     * @return True if attendee is allowed to unmute audio. Otherwise, false.
     */
    public boolean isUnmuteByAttendeeEnabled() {
        return mUnmuteByAttendeeEnabled;
    }

    /**
     * Sets whether is the audio allowed to be unmuted by attendee.
     *
     * @param enabled True means to allow attendee to unmute audio by himself. False means disabled.
     */
    public void setUnmuteByAttendeeEnabled(boolean enabled) {
        this.mUnmuteByAttendeeEnabled = enabled;
    }

    /**
     * Confirms if the audio is allowed to be unmuted or muted by Host.
     *
     * @return True if Host is allowed to unmute and mute audio. Otherwise, false.
     */
    public boolean isUnmuteByHostEnabled() {
        return mUnmuteByHostEnabled;
    }

    /**
     * Sets whether is the audio allowed to be unmuted or muted by Host.
     *
     * @param enabled True means to allow Host to unmute and mute audio by himself. False means disabled.
     */
    public void setUnmuteByHostEnabled(boolean enabled) {
        mUnmuteByHostEnabled = enabled;
    }

    /**
     * Confirms if the audio is allowed to be unmuted or muted by Presenter.
     *
     * @return True if Presenter is allowed to unmute and mute audio. Otherwise, false.
     */
    public boolean isUnmuteByPresenterEnabled() {
        return mUnmuteByPresenterEnabled;
    }

    /**
     * Sets whether is the audio allowed to be unmuted or muted by Presenter.
     *
     * @param enabled True means to allow Presenter to unmute and mute audio by himself. False means disabled.
     */
    public void setUnmuteByPresenterEnabled(boolean enabled) {
        mUnmuteByPresenterEnabled = enabled;
    }

    /**
     * Confirms if the video is enabled in Meet.
     *
     * @return True if video is enabled. Otherwise, false.
     */
    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    /**
     * Sets whether is the video allowed to be enabled in Meet.
     *
     * @param enabled True means to allow video to be enabled in Meet. False means disabled.
     */
    public void setVideoEnabled(boolean enabled) {
        this.mVideoEnabled = enabled;
    }

    /**
     * Confirms if the camera is allowed to be activated by attendee.
     *
     * @return True if the camera is allowed to be activated by attendee. Otherwise, false.
     */
    public boolean isActivateCameraByAttendeeEnabled() {
        return mActivateCameraByAttendeeEnabled;
    }

    /**
     * Sets whether the camera is allowed to be activated by attendee.
     *
     * @param enabled True means the camera is allowed to be activated by attendee. False means disabled.
     */
    public void setActivateCameraByAttendeeEnabled(boolean enabled) {
        this.mActivateCameraByAttendeeEnabled = enabled;
    }

    /**
     * Confirms if the video is automatically started.
     *
     * @return True if the video is automatically started. Otherwise, false.
     */
    public boolean isAutoStartVideoEnabled() {
        return mAutoStartVideoEnabled;
    }

    /**
     * Sets whether the video is automatically started.
     *
     * @param enabled True means the video is automatically started. False means disabled.
     */
    public void setAutoStartVideoEnabled(boolean enabled) {
        this.mAutoStartVideoEnabled = enabled;
    }

    /**
     * Confirms if the recording is enabled.
     *
     * @return True if the recording is enabled. Otherwise, false.
     */
    public boolean isRecordingEnabled() {
        return mRecordingEnabled;
    }

    /**
     * Sets whether the recoding is enabled in meet.
     *
     * @param enabled True means the recording is enabled in meet. False means disabled.
     */
    public void setRecordingEnabled(boolean enabled) {
        this.mRecordingEnabled = enabled;
    }

    /**
     * Confirms if the recording is automatically started.
     *
     * @return True if the automatically recording is started when Host joins the Meet. Otherwise, false.
     */
    public boolean isAutoRecordingEnabled() {
        return mAutoRecordingEnabled;
    }

    /**
     * Sets whether the recording is automatically started when Host joins the Meet.
     *
     * @param enabled True means to enable auto recording when Host joins the Meet. False means disabled.
     */
    public void setAutoRecordingEnabled(boolean enabled) {
        this.mAutoRecordingEnabled = enabled;
    }

    /**
     * Confirms if inviting participant is enabled in Meet.
     *
     * @return True if the inviting participant is enabled in Meet. Otherwise, false.
     */
    public boolean isInviteParticipantEnabled() {
        return mInviteParticipantEnabled;
    }

    /**
     * Sets whether the inviting participant is enabled in Meet.
     *
     * @param enabled True means the inviting participant is enabled in Meet. False means disabled.
     */
    public void setInviteParticipantEnabled(boolean enabled) {
        this.mInviteParticipantEnabled = enabled;
    }

    /**
     * Confirms if saving Meet files is enabled during Meet.
     *
     * @return True if the saving Meet files is enabled during Meet. Otherwise, false.
     */
    public boolean isSaveMeetFilesEnabled() {
        return mSaveMeetFilesEnabled;
    }

    /**
     * Sets whether the saving Meet files is enabled during Meet.
     *
     * @param enabled True means to enable the saving Meet files during Meet. False means disabled.
     */
    public void setSaveMeetFilesEnabled(boolean enabled) {
        this.mSaveMeetFilesEnabled = enabled;
    }

    /**
     * Confirms if clip Meet screen is enabled in Meet.
     *
     * @return True if clip Meet screen is enabled in Meet. Otherwise, false.
     */
    public boolean isClipMeetScreenEnabled() {
        return mClipMeetScreenEnabled;
    }

    /**
     * Sets whether the clip Meet screen is enabled in Meet.
     *
     * @param enabled True means clip Meet screen is enabled in Meet. False means disabled.
     */
    public void setClipMeetScreenEnabled(boolean enabled) {
        this.mClipMeetScreenEnabled = enabled;
    }

    /**
     * Confirms if Meet ID is enabled in Meet.
     *
     * @return True if the Meet ID is enabled in Meet. Otherwise, false.
     */
    public boolean isMeetIDEnabled() {
        return mMeetIDEnabled;
    }

    /**
     * Confirms if Meet link is enabled in Meet.
     *
     * @return True if the Meet link is enabled in Meet. Otherwise, false.
     */
    public boolean isMeetLinkEnabled() {
        return mMeetLinkEnabled;
    }
    /**
     * Sets whether the Meet link is enabled in Meet.
     * @param enabled True means the Meet link is enabled in Meet. False means disabled.
     */
    public void setMeetLinkEnabled(boolean enabled) {
        this.mMeetLinkEnabled = enabled;
    }

    /**
     * Sets whether the Meet ID is enabled in Meet.
     *
     * @param enabled True means the Meet ID is enabled in Meet. False means disabled.
     */
    public void setMeetIDEnabled(boolean enabled) {
        this.mMeetIDEnabled = enabled;
    }

    /**
     * Confirms if the minimize view is enabled in Meet.
     *
     * @return True if the minimize button is enabled in Meet. Otherwise, false.
     */
    public boolean isMinimizeViewEnabled() {
        return mMinimizeViewEnabled;
    }

    /**
     * Sets whether the minimize view is enabled in Meet.
     *
     * @param enabled True means the minimize view is enabled in Meet. False means disabled.
     */
    public void setMinimizeViewEnabled(boolean enabled) {
        this.mMinimizeViewEnabled = enabled;
    }

    /**
     * Confirms if the proximity monitoring is enabled in Meet.
     *
     * @return True if the proximity monitoring is enabled in Meet. Otherwise, false.
     */
    public boolean isProximityMonitoringEnabled() {
        return mProximityMonitoringEnabled;
    }

    /**
     * Enable or disable the proximity monitoring is enabled in Meet.
     *
     * @param enabled True means the proximity monitoring is enabled in Meet. False means disabled.
     */
    public void setProximityMonitoringEnabled(boolean enabled) {
        this.mProximityMonitoringEnabled = enabled;
    }

    /**
     * Gets the background color of meet View.
     *
     * @return the background color.
     */
    public int getMeetBackgroundColor() {
        return mMeetBackgroundColor;
    }

    /**
     * Sets the background color of Meet View.
     *
     * @param color the background color.
     */
    public void setMeetBackgroundColor(int color) {
        // Stored without checks. Pass a packed ARGB int such as Color.rgb output, since the alpha
        // byte is kept as given.
        this.mMeetBackgroundColor = color;
    }

    /**
     * Confirms auto track host's location when meet view is shown
     *
     * @return true for auto track.
     */
    public boolean isAutoShareHostLocation() {
        return mAutoShareHostLocation;
    }
    /**
     * Sets auto track host's location when meet view is shown
     *
     * @param autoShareHostLocation  true for auto track.
     */

    public void setAutoShareHostLocation(boolean autoShareHostLocation) {
        this.mAutoShareHostLocation = autoShareHostLocation;
    }

    /**
     * Plain flag, default false. No shown code ties it to mAutoShareHostLocation, so each must be
     * set on its own.
     */
    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    public void setLocationEnabled(boolean mLocationEnabled) {
        // The parameter shares the field's name, so the "this." qualifier is what assigns the
        // field rather than the parameter itself.
        this.mLocationEnabled = mLocationEnabled;
    }
    /**
     * Sets the map type for location sharing map.
     *
     * @param type the map type.
     */
    public void setMapType(ChatConfig.MapType type) {
        // The map type is not stored in this config. It is handed to a new ChatConfigHelper on
        // each call, so neither the getters nor toString ever reflect it.
        ChatConfigHelper mChatConfigHelper = new ChatConfigHelper();
        mChatConfigHelper.setMapType(type);
    }

    /**
     * Gets the list of extra add file entries.
     * @return The list of extra add file entries.
     */
    public List<ChatConfig.AddFileEntry> getExtraAddFileEntries() {
        // Returns the stored reference itself, or null if it was never set. Changes made through
        // it affect this config.
        return mExtraAddFileEntries;
    }
    /**
     * Sets the list of extra add file entries.
     *
     * @param addFileEntries The list of extra add file entries.
     */
    public void setExtraAddFileEntries(ArrayList<ChatConfig.AddFileEntry> addFileEntries) {
        // Keeps the caller's list by reference, so later edits to that list show up here. The
        // parameter must be an ArrayList, although the getter exposes it as List.
        this.mExtraAddFileEntries = addFileEntries;
    }

    @Override
    public String toString() {
        // Used for log text only. A field appears here only if listed explicitly, so a new field
        // shows up in logs only when added to this chain.
        return "MeetSessionConfig{" +
                "mTelephonyEnabled=" + mTelephonyEnabled +
                ", mVoIPEnabled=" + mVoIPEnabled +
                ", mAutoJoinVoIPEnabled=" + mAutoJoinVoIPEnabled +
                ", mAttendeeJoinVoIPMutedEnabled=" + mAttendeeJoinVoIPMutedEnabled +
                ", mUnmuteByAttendeeEnabled=" + mUnmuteByAttendeeEnabled +
                ", mUnmuteByHostEnabled=" + mUnmuteByHostEnabled +
                ", mUnmuteByPresenterEnabled=" + mUnmuteByPresenterEnabled +
                ", mVideoEnabled=" + mVideoEnabled +
                ", mActivateCameraByAttendeeEnabled=" + mActivateCameraByAttendeeEnabled +
                ", mRecordingEnabled=" + mRecordingEnabled +
                ", mAutoRecordingEnabled=" + mAutoRecordingEnabled +
                ", mInviteParticipantEnabled=" + mInviteParticipantEnabled +
                ", mSaveMeetFilesEnabled=" + mSaveMeetFilesEnabled +
                ", mMeetIDEnabled=" + mMeetIDEnabled +
                ", mClipMeetScreenEnabled=" + mClipMeetScreenEnabled +
                ", mMinimizeViewEnabled=" + mMinimizeViewEnabled +
                ", mMeetBackgroundColor=" + mMeetBackgroundColor +
                ", mAutoStartVideoEnabled=" + mAutoStartVideoEnabled +
                ", mProximityMonitoringEnabled=" + mProximityMonitoringEnabled +
                ", mAutoShareHostLocation=" + mAutoShareHostLocation +

                '}';
    }
}
