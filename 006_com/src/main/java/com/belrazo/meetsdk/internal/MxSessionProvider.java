/*
 * Sets out what a live meeting session must offer: joining with a config, reporting the local
 * user's role, reporting readiness of audio, video and screen share, changing host or presenter,
 * exposing pages and the binder object, and releasing resources. Two nested listener interfaces
 * let the owner hear about session end and role changes. Two config classes carry join parameters,
 * and the subclass adds binder ids.
 */
package com.belrazo.meetsdk.internal;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;

import java.util.List;

public interface MxSessionProvider {
    /**
     * Overloads differ only by config type; since MxSessionConfig extends SessionConfig, Java
     * picks this one whenever the argument's static type is MxSessionConfig.
     */
    void joinSession(MxSessionConfig config, @NonNull ApiCallback<String> callback, @NonNull MxSession.OnSessionEventListener listener);

    void joinSession(SessionConfig config, @NonNull ApiCallback<String> callback, @NonNull MxSession.OnSessionEventListener listener);

    void setSessionValid(boolean valid);

    boolean isAudioConfReady();

    boolean isVideoConfReady();

    boolean isScreenShareConfReady();

    void cleanup();

    boolean isHost();

    boolean isPresenter();

    boolean isAttendee();

    void setHostTo(Participant participant);

    void setPresenterTo(Participant participant);

    void reclaimHost(ApiCallback<Void> callback);

    void IsSameUser(SessionRoster from, SessionRoster to, Interactor.Callback<Void> callback);

    LiveSessionInteractor getLiveSessionInteractor();

    void postServerLog(String eventName, String params);

    boolean hasFilesToSave();

    List<EntityBase> getAllPages();

    BinderObject getBinderObject();

    String getSessionTopic();

    void setOnLifeCycleEventListener(OnLifeCycleEventListener listener);

    void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener);

    Bitmap getMonitorBitmap();

    public interface OnRosterRoleChangedListener {
        void onHostChanged();

        void onPresenterChanged();
    }

    public interface OnLifeCycleEventListener {
        void onSessionEnded();
    }

    /**
     * Mutable holder filled field by field after construction; unset fields stay null or false.
     */
    public static class SessionConfig {
        public String topic;
        public String sessionId;
        public boolean autoRecordEnabled;

        public SessionConfig() {
        }

        @Override
        public String toString() {
            // Null fields print as null, so a config with only sessionId set to abc gives
            // "topic=null sessionId=abc autoRecordEnabled=false".
            return "topic=" + this.topic
                    + " sessionId=" + this.sessionId
                    + " autoRecordEnabled=" + this.autoRecordEnabled;
        }
    }

    /**
     * Being declared inside an interface, it is implicitly public and static and needs no
     * enclosing instance.
     */
    public class MxSessionConfig extends MxSessionProvider.SessionConfig {
        public String meetBinderId;
        public String originalBinderId;

        public MxSessionConfig() {
        }

        /**
         * Copies the three base fields and sets both binder ids to empty strings rather than
         * leaving them null.
         */
        public MxSessionConfig(MxSessionProvider.SessionConfig cfg) {
            this.autoRecordEnabled = cfg.autoRecordEnabled;
            this.sessionId = cfg.sessionId;
            this.topic = cfg.topic;
            this.originalBinderId = "";
            this.meetBinderId = "";
        }

        @Override
        public String toString() {
            // Only meetBinderId is appended; originalBinderId does not appear in the text.
            return super.toString() + " meetBinderId=" + this.meetBinderId;
        }
    }
}
