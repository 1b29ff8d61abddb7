package com.belrazo.sdk.meet.controller;

import android.graphics.Color;

import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatConfigHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Meet session feature configuration. This configuration is used for configuring meet session's features of a binder.
 */
public class MeetSessionConfig {
    /**
     * Plain mutable holder: every setter only assigns its own field, so no combination of flags is
     * checked here. For example, VoIP off with auto-join VoIP on is stored as given. The initial
     * value on each field is what a fresh instance reports until its setter runs.
     */
    private boolean mTelephonyEnabled = true;
    private boolean mVoIPEnabled = true;
    private boolean mAutoJoinVoIPEnabled = false;
    private boolean mAttendeeJoinVoIPMutedEnabled = false;
    /**
     * Of the three unmute flags, only the attendee one starts true. Host and presenter unmute
     * start false.
     */
    private boolean mUnmuteByAttendeeEnabled = true;
    private boolean mUnmuteByHostEnabled = false;
    private boolean mUnmuteByPresenterEnabled = false;
    private boolean mVideoEnabled = true;
    private boolean mActivateCameraByAttendeeEnabled = true;
    private boolean mAutoStartVideoEnabled = false;
    private boolean mRecordingEnabled = true;
    private boolean mAutoRecordingEnabled = false;
    private boolean mInviteParticipantEnabled = true;
    private boolean mSaveMeetFilesEnabled = true;
    private boolean mClipMeetScreenEnabled = true;
    private boolean mAddFileEnabled = true;
    private boolean mMeetIDEnabled = true;
    private boolean mMinimizeViewEnabled = true;
    private boolean mMeetLinkEnabled = true;
    private boolean mProximityMonitoringEnabled = true;
    /**
     * Packed ARGB int in the android.graphics.Color format. Color.rgb sets alpha to 0xFF, so the
     * default is opaque gray 0xFF999999. The setter stores any int, including transparent values.
     */
    private int mMeetBackgroundColor = Color.rgb(0x99, 0x99, 0x99);
    private boolean mAutoShareHostLocation = false;
    private boolean mLocationEnabled = false;
    /**
     * This field has no initializer, so it stays null until setExtraAddFileEntries is called.
     * Callers of the getter must handle null, not an empty list.
     */
    private List<ChatConfig.AddFileEntry> mExtraAddFileEntries;
    private boolean mAnnotationEnabled = true;
    /**
     * Bit set of tool flags. 0xffffffff has all 32 bits on (the int value -1), so every flag
     * starts set.
     */
    private int mAnnotationToolsConfig = 0xffffffff;
    private boolean mChatEnabled = true;

    public boolean isTelephonyEnabled() {
        return mTelephonyEnabled;
    }

    public void setTelephonyEnabled(boolean enabled) {
        mTelephonyEnabled = enabled;
    }

    public boolean isVoIPEnabled() {
        return mVoIPEnabled;
    }

    public void setVoIPEnabled(boolean enabled) {
        mVoIPEnabled = enabled;
    }

    public boolean isAutoJoinVoIPEnabled() {
        return mAutoJoinVoIPEnabled;
    }

    public void setAutoJoinVoIPEnabled(boolean enabled) {
        mAutoJoinVoIPEnabled = enabled;
    }

    public boolean isAttendeeJoinVoIPMutedEnabled() {
        return mAttendeeJoinVoIPMutedEnabled;
    }

    public void setAttendeeJoinVoIPMutedEnabled(boolean enabled) {
        mAttendeeJoinVoIPMutedEnabled = enabled;
    }

    public boolean isUnmuteByAttendeeEnabled() {
        return mUnmuteByAttendeeEnabled;
    }

    public void setUnmuteByAttendeeEnabled(boolean enabled) {
        mUnmuteByAttendeeEnabled = enabled;
    }

    public boolean isUnmuteByHostEnabled() {
        return mUnmuteByHostEnabled;
    }

    public void setUnmuteByHostEnabled(boolean enabled) {
        mUnmuteByHostEnabled = enabled;
    }

    public boolean isUnmuteByPresenterEnabled() {
        return mUnmuteByPresenterEnabled;
    }

    public void setUnmuteByPresenterEnabled(boolean enabled) {
        mUnmuteByPresenterEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public boolean isActivateCameraByAttendeeEnabled() {
        return mActivateCameraByAttendeeEnabled;
    }

    public void setActivateCameraByAttendeeEnabled(boolean enabled) {
        mActivateCameraByAttendeeEnabled = enabled;
    }

    public boolean isAutoStartVideoEnabled() {
        return mAutoStartVideoEnabled;
    }

    public void setAutoStartVideoEnabled(boolean enabled) {
        mAutoStartVideoEnabled = enabled;
    }

    public boolean isRecordingEnabled() {
        return mRecordingEnabled;
    }

    public void setRecordingEnabled(boolean enabled) {
        mRecordingEnabled = enabled;
    }

    public boolean isAutoRecordingEnabled() {
        return mAutoRecordingEnabled;
    }

    public void setAutoRecordingEnabled(boolean enabled) {
        mAutoRecordingEnabled = enabled;
    }

    public boolean isInviteParticipantEnabled() {
        return mInviteParticipantEnabled;
    }

    public void setInviteParticipantEnabled(boolean enabled) {
        mInviteParticipantEnabled = enabled;
    }

    public boolean isSaveMeetFilesEnabled() {
        return mSaveMeetFilesEnabled;
    }

    public void setSaveMeetFilesEnabled(boolean enabled) {
        mSaveMeetFilesEnabled = enabled;
    }

    public boolean isClipMeetScreenEnabled() {
        return mClipMeetScreenEnabled;
    }

    public void setClipMeetScreenEnabled(boolean enabled) {
        mClipMeetScreenEnabled = enabled;
    }

    public boolean isMeetIDEnabled() {
        return mMeetIDEnabled;
    }

    public void setMeetIDEnabled(boolean enabled) {
        mMeetIDEnabled = enabled;
    }

    public boolean isMinimizeViewEnabled() {
        return mMinimizeViewEnabled;
    }

    public void setMinimizeViewEnabled(boolean enabled) {
        mMinimizeViewEnabled = enabled;
    }

    public boolean isProximityMonitoringEnabled() {
        return mProximityMonitoringEnabled;
    }

    public void setProximityMonitoringEnabled(boolean enabled) {
        mProximityMonitoringEnabled = enabled;
    }

    public int getMeetBackgroundColor() {
        return mMeetBackgroundColor;
    }

    public void setMeetBackgroundColor(int color) {
        mMeetBackgroundColor = color;
    }

    /**
     * Get automatically share host location when join meet
     * @return boolean
     */
    public boolean isAutoShareHostLocation() {
        return mAutoShareHostLocation;
    }

    /**
     * Set automatically share host location when join meet
     *
     * @param enabled true - enable automatically share host location when join meet.
     *                false, Do not share host location when join meet
     */
    public void setAutoShareHostLocation(boolean enabled) {
        mAutoShareHostLocation = enabled;
    }

    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    /**
     * Set location/map enabled flag
     * @param enabled - true if location/map is enabled.
     */
    public void setLocationEnabled(boolean enabled) {
        mLocationEnabled = enabled;
    }

    /**
     * Set location/map type
     * @param mapType - Map type
     */
    public void setMapType(ChatConfig.MapType mapType) {
        // The map type is not kept in this object, and toString does not report it. It is handed
        // to a new ChatConfigHelper at the moment of the call.
        new ChatConfigHelper().setMapType(mapType);
    }

    /**
     * Get extra add file entries.
     *
     * @return The list of {@link ChatConfig.AddFileEntry}. No extra add file entries by default.
     */
    public List<ChatConfig.AddFileEntry> getExtraAddFileEntries() {
        return mExtraAddFileEntries;
    }

    /**
     * Set extra add file entries.
     *
     * @param extraEntries The list of {@link ChatConfig.AddFileEntry}. No extra add file entries by default.
     */
    public void setExtraAddFileEntries(ArrayList<ChatConfig.AddFileEntry> extraEntries) {
        // The caller's list itself is stored, so later changes to that list are seen through
        // getExtraAddFileEntries. Passing null restores the default of no extra entries.
        mExtraAddFileEntries = extraEntries;
    }

    /**
     * Is Add File button enabled flag.
     *
     * @return true - Add File button is enabled . Otherwise, Add File button is disabled.
     *
     */
    public boolean isAddFileEnabled() {
        return mAddFileEnabled;
    }

    /**
     * Set Add File button enabled flag.
     *
     * @param enabled true - Add File button is enabled . Otherwise, disabled.
     *
     */
    public void setAddFileEnabled(boolean enabled) {
        mAddFileEnabled = enabled;
    }

    /**
     * Return the flags of the annotation tools.
     * @return The annotation tools flag.
     */
    public int getAnnotationToolsConfig() {
        return mAnnotationToolsConfig;
    }

    /**
     * Set the flags of the annotation tools.
     * Default it is 0xffffffff
     */
    public void setAnnotationToolsConfig(int flags) {
        // Any int is accepted. Passing 0 clears every bit.
        mAnnotationToolsConfig = flags;
    }

    /**
     * Check if the chat is enabled.  {@code true} by default.
     * @return {@code true} if the chat is enabled. {@code false} otherwise.
     */
    public boolean isChatEnabled() {
        return mChatEnabled;
    }

    /**
     * Set the chat enabled flag.
     * @param enabled {@code true} The chat is enabled.
     *                {@code false} The chat is disabled.
     */
    public void setChatEnabled(boolean enabled) {
        mChatEnabled = enabled;
    }

    /**
     * Is annotation/whiteboard enabled flag
     *
     * @return true - Annotation/Whiteboard is enabled. Otherwise, it is disabled.
     */
    public boolean isAnnotationEnabled() {
        return mAnnotationEnabled;
    }

    /**
     * Set Annotation/Whiteboard enabled flag
     * @param enabled true - enabled annotation/whiteboard
     *
     */
    public void setAnnotationEnabled(boolean enabled) {
        mAnnotationEnabled = enabled;
    }

    /**
     * Check if the meet link option is shown.  {@code true} by default.
     * @return {@code true} if the meet link option is shown. {@code false} otherwise.
     */
    public boolean isMeetLinkEnabled() {
        return mMeetLinkEnabled;
    }

    /**
     * Set show or hide the meet link option
     * @param enabled {@code true} show the meet link option.
     *                {@code false} hide the meet link option.
     */
    public void setMeetLinkEnabled(boolean enabled) {
        mMeetLinkEnabled = enabled;
    }

    @Override
    public String toString() {
        // A field added to the class shows up here only if it is also appended to this chain.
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
                ", mAddFileEnabled=" + mAddFileEnabled +
                ", mAnnotationToolsConfig=" + mAnnotationToolsConfig +
                ", mChatEnabled=" + mChatEnabled +
                ", mMeetLinkEnabled=" + mMeetLinkEnabled +
                '}';
    }
}
