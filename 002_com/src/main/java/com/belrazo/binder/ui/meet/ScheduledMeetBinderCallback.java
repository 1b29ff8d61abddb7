/*
 * Starts a scheduled meet once its binder has loaded, and keeps the values the follow-up step
 * needs. If the passed config is an audio or UC call, it fills that config with the binder's name,
 * id and auto-record setting. It then asks the interactor to create the API_MXCallFlag tag and
 * lets UniqueTagsCallback start the meet. Otherwise it builds a fresh config, starts the meet at
 * once and cleans up the interactor. A load failure or error cleans up and reports
 * onMeetStartFailed. The other binder events are ignored.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ScheduledMeetBinderCallback implements BinderInteractor.OnBinderCallback{

    /**
     * The fields are package-private and final so UniqueTagsCallback can read them to finish the
     * start after the tag request returns.
     */
    final LiveMeetManager manager;
    final BinderInteractor interactor;
    final MxSessionProvider.MxSessionConfig config;
    final UserBinder binder;
    final LiveMeetManager.OnMeetStartCallback startCallback;
    final LiveMeetManager.OnAudioAutoJoinCallback audioCallback;

    ScheduledMeetBinderCallback(LiveMeetManager manager, BinderInteractor interactor, MxSessionProvider.MxSessionConfig config, UserBinder binder,
                                   LiveMeetManager.OnMeetStartCallback startCallback, LiveMeetManager.OnAudioAutoJoinCallback audioCallback) {
        this.manager = manager;
        this.interactor = interactor;
        this.config = config;
        this.binder = binder;
        this.startCallback = startCallback;
        this.audioCallback = audioCallback;
    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int errCode, String errMessage) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long ts) {

    }

    @Override
    public void onBinderLoadSuccess(boolean isLatestFeed) {
        Log.i(LiveMeetManager.TAG, "startScheduledMeet(), auto record enabled? " + interactor.isMeetAutoRecordingEnabled());
        // A null config, or one for neither kind of call, takes the plain path below, and the
        // passed config is not used there.
        if (config != null && (config.isAudioCall || config.isUCCall)) {
            Log.i(LiveMeetManager.TAG, "startScheduledMeet: start audio call");
            config.topic = binder.getName();
            config.meetBinderId = binder.getBinderId();
            config.autoRecordEnabled = interactor.isMeetAutoRecordingEnabled();

            Map<String, String> tags = new HashMap<>();
            tags.put("API_MXCallFlag", Boolean.TRUE.toString());
            // Returns without cleaning up the interactor, because the tag request still runs on
            // it. UniqueTagsCallback cleans it up after starting the meet.
            interactor.createUniqueTags(tags, new UniqueTagsCallback(this));
            return;
        }


        // This local shadows the field, so none of the passed config's call flags carry over. Only
        // topic, binder id and auto-record are set, and the audio callback is not passed on.
        MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.topic = binder.getName();
        config.meetBinderId = binder.getBinderId();
        config.autoRecordEnabled = interactor.isMeetAutoRecordingEnabled();

        // Cleanup comes after startMeet, so the interactor stays alive for the whole of that call.
        manager.startMeet(config, null, startCallback, null);

        interactor.cleanup();
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMsg) {
        Log.e(LiveMeetManager.TAG, "startScheduledMeet(), meet binder load failed, error code is " + errCode + ", error message is " + errMsg);
        onBinderLoadError(errCode, errMsg);
    }

    @Override
    public void onBinderLoadError(int errCode, String errMsg) {
        // The interactor is released before startCallback is told of the error, and either may be
        // null.
        if (interactor != null) {
            interactor.cleanup();
        }

        if (startCallback != null) {
            startCallback.onMeetStartFailed(errCode, errMsg);
        }
    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }
}
