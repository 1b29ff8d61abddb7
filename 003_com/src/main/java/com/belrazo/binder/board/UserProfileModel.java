/*
 * Process-wide holder for the signed-in user's MemberPresenter, which attaches itself as that
 * presenter's MemberListener and registers on the Otto EventBus. Presenter callbacks are turned
 * into TaskEvent posts with fixed codes, and a bus Message with code 207 triggers the
 * email-verification check. Most getters fall back to "", null, false or a default number while no
 * presenter is attached, so they can be called before initialize or after cleanup. Limits such as
 * the maximum session size come from the map delivered by onStatsUpdated, with built-in defaults
 * until it arrives. getInstance initializes lazily unless the app reports being signed out.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;
import android.text.format.Time;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.TaskEvent;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;

import java.net.URI;
import java.util.Map;

public class UserProfileModel implements MemberListener {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile UserProfileModel instance = null;

    /**
     * Set only at the end of initialize and cleared by cleanup; it guards against registering the
     * listener and bus subscriber twice.
     */
    private boolean initialized;
    private boolean dirty;

    private MemberPresenter profile;
    /**
     * Latest map from onStatsUpdated; null until the first delivery, in which case the getMax
     * methods use their defaults.
     */
    private Map<String, Long> userCaps;
    private boolean ready;

    private static Time gmtTime = new Time("GMT");
    private static Time tempTime = new Time("GMT");

    public int resendVerificationEmail() {
        // With no presenter the call returns 500 instead of an error code from the presenter.
        return (profile != null) ? profile.resendVerificationEmail() : 500;
    }

    public boolean isVerified() {
        return (profile == null) ? false : profile.isActive();
    }

    public boolean isSignedIn() {
        return (profile == null) ? false : profile.hasCurrentBinder();
    }

    public boolean isCurrentUser(String userId) {
        return (profile == null) ? false : TextUtils.equals(userId, profile.getUserId());
    }

    private UserProfileModel() {
    }

    public static UserProfileModel getInstance() {
        if (instance == null) {
            synchronized (UserProfileModel.class) {
                if (instance == null) {
                    instance = new UserProfileModel();
                }
            }
        }
        // Runs on every call, not just the first, so a model that was cleaned up is rebuilt the
        // next time it is fetched while the user is signed in.
        instance.ensureInitialized();
        return instance;
    }

    public MemberPresenter getProfile() {
        return profile;
    }

    @Subscribe
    public void processEvent(Message e) {
        // Only code 207 is acted on; every other message code falls through and is ignored.
        switch (e.getWhat()) {

            case 207: {
                checkEmailVerified();
            }
            break;

        }
    }

    /**
     * Requires an attached presenter. Shows an alert when the profile is not verified; otherwise
     * it joins the group the user is invited to and logs the result.
     */
    public void checkEmailVerified() {
        if (!profile.isActive()) {
            String s = ApplicationDelegate.getString(R.string.Your_email_address_has_not_been_verified_Confirm_your_email_address_to_access_all_features_of_Belrazo);
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), s, null);
        } else {
            // This branch is reached only after profile.isActive() has already been called above.
            if (profile != null) {
                int nRet = profile.joinInvitedGroup();
                Logger.debug("UIUserProfileModel", "acceptGroupInvitation nRet = " + nRet);
            }
        }
    }

    public String getAvatarPath() {
        if (profile == null) {
            return null;
        }
        URI uri = profile.getPictureUri();
        return (uri == null) ? null : uri.getPath();
    }

    public String getUserName() {
        return (profile == null) ? "" : profile.getDisplayName();
    }

    public String getUserId() {
        return (profile == null) ? "" : profile.getUserId();
    }

    public String getDisplayName() {
        return (profile == null) ? "" : profile.getDisplayName();
    }

    /**
     * Must run before the presenter-backed methods return real data; calling it a second time only
     * logs.
     */
    public void initialize() {
        if (initialized) {
            Logger.info("UIUserProfileModel", "initialize(), already been initialized");
            return;
        }
        Logger.info("UIUserProfileModel", "initialize()");
        profile = ApplicationDelegate.getClient().getMemberPresenter();
        profile.addListener(this);

        // After registration Otto delivers Message events to processEvent.
        EventBus.getInstance().register(this);
        initialized = true;
    }

    /**
     * Leaves the singleton in place so getInstance can initialize it again.
     */
    public void cleanup() {
        Logger.info("UIUserProfileModel", "cleanup()");

        if (profile != null) {
            profile.cleanup();
            profile = null;
        }

        // Unregistering is guarded because Otto rejects unregistering an object that is not
        // registered.
        if (initialized) {
            EventBus.getInstance().unregister(this);
            setReady(false);
            initialized = false;
        }
    }

    @Override
    public void onSyncStarted() {
        // Each presenter callback below maps to one TaskEvent code; error callbacks also copy the
        // code into the flags and the message into the tag.
        TaskEvent message = new TaskEvent(0);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onSyncFinished() {
        Logger.warn("UIUserProfileModel", "onUserLogoutSuccess");
        TaskEvent message = new TaskEvent(1);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onMemberUpdated(int errCode, String errMsg) {
        Logger.error("UIUserProfileModel", "onUserLogoutFailed errorCode=" + errCode + " message="
                + errMsg);
        TaskEvent message = new TaskEvent(2);
        message.setFlags(errCode);
        message.setTag(errMsg);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onRefreshStarted() {
    }

    @Override
    public void onMemberRemoved(int errCode, String errMsg) {
    }

    @Override
    public void onRefreshFinished() {
        Logger.debug("UIUserProfileModel", "onJoinGroupSuccess");
    }

    @Override
    public void onMemberInvited(int errCode, String errMsg) {
        Logger.error("UIUserProfileModel", "onJoinGroupFailed errorCode=" + errCode + " message="
                + errMsg);
    }

    @Override
    public void onDataCleared() {
        TaskEvent message = new TaskEvent(7);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onMemberJoined(int errCode, String errMsg) {
        TaskEvent message = new TaskEvent(8);
        message.setFlags(errCode);
        message.setTag(errMsg);
        EventBus.getInstance().post(message);
    }

    public void updateEmail(String email) {
        if (profile != null)
            profile.updateEmail(email);
    }

    public String getUserLabel() {
        return (profile == null) ? "" : profile.getNickname();
    }

    public String getCurrentUserId() {
        return (profile == null) ? null : profile.getUserId();
    }

    public String getAccountEmail() {
        return (profile == null) ? null : profile.getEmail();
    }

    public String getUserPhotoId() {
        return (profile == null) ? null : profile.getEmail();
    }

    public int logout() {
        return (profile == null) ? -1 : profile.logout();
    }

    @Override
    public void onCountsUpdated(Map<String, Long> mapCaps) {
        TaskEvent message = new TaskEvent(9);
        // The caps map is forwarded as the event payload, while onStatsUpdated stores its map in
        // userCaps instead.
        message.setPayload(mapCaps);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onMemberLeft(int errCode, String errMsg) {
    }

    @Override
    public void onTotalsUpdated(Map<String, Long> mapCaps) {
    }

    @Override
    public void onMemberSuspended(int errCode, String errMsg) {
    }

    @Override
    public void onMemberRestored(int errCode, String errMsg) {
        Logger.warn("UIUserProfileModel", "onReadUserCapFailed sdkErrorFailed=" + errCode + " s="
                + errMsg);
    }

    @Override
    public void onStatsUpdated(Map<String, Long> mapCaps) {
        this.userCaps = mapCaps;
    }

    @Override
    public void onError() {
    }

    @Override
    public void onMemberDeleted(int errCode, String errMsg) {
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getPhotoPath() {
        if (profile == null) {
            return null;
        }
        URI uri = profile.getPictureUri2x();
        return (uri == null) ? null : uri.getPath();
    }

    public CharSequence getBio() {
        return (profile == null) ? "" : profile.getPhoneNumber();
    }

    public boolean isSessionReady() {
        // Reads through the static instance rather than this, so it answers for the singleton
        // whatever object it is called on.
        return (instance == null || instance.profile == null) ? false : instance.profile
                .isReady();
    }

    /**
     * Returns defval while the session is not ready; once ready, defval applies only when the
     * branding map is null, so a present map lacking the key yields null.
     */
    public String getConfigString(String key, String defval) {
        if (instance == null || instance.profile == null || !isSessionReady()) {
            return defval;
        }
        String s = defval;
        Map<String, String> map = instance.profile.getBrandingSettings();
        if (map != null) {
            s = map.get(key);
        }
        return s;
    }

    /**
     * An empty or missing value keeps defval; a value that is not a number makes Integer.valueOf
     * throw NumberFormatException.
     */
    public int getConfigInt(String key, int defval) {
        if (instance == null || instance.profile == null || !isSessionReady()) {
            return defval;
        }
        int value = defval;
        Map<String, String> map = instance.profile.getBrandingSettings();

        if (map != null) {
            String s = map.get(key);
            if (!TextUtils.isEmpty(s)) {
                value = Integer.valueOf(s);
            }
        }
        return value;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    private void ensureInitialized() {
        // A signed-out app stays uninitialized, leaving the profile null and the getters on their
        // fallbacks.
        if (initialized || ApplicationDelegate.isSignedOut()) {
            return;
        }
        Logger.info("UIUserProfileModel", "Not initialized");
        initialize();
    }

    /**
     * Returns true when the invite exceeds the limit, after showing an alert; the threshold is one
     * less than the maximum, so with the default 29, 28 new members pass and 29 are refused.
     */
    public boolean checkInviteLimit(long numNewMembers) {
        final long maxSessionUsers = getMaxSessionUsers();

        if (numNewMembers > maxSessionUsers - 1) {
            String text = ApplicationDelegate.getContext().getString(
                    R.string.You_have_invited_as_many_people_as_maximal_attendees, maxSessionUsers);
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), text,
                    new MXAlertDialog.DialogCallback() {
                        @Override
                        public void onCancel() {
                        }
                    });
            Logger.warn("UIUserProfileModel", "onStartNowPressed invite too many users");
            return true;
        }
        return false;
    }

    /**
     * Fallback used when userCaps is missing or has no session_users_max entry.
     */
    final long defaultSessionUsers = 29;

    public long getMaxSessionUsers() {
        if (userCaps == null) {
            return defaultSessionUsers;
        }

        Long subject = userCaps.get("session_users_max");
        if (subject != null) {
            return subject.longValue();
        }

        return defaultSessionUsers;
    }

    /**
     * Fallback used when userCaps is missing or has no team_members_max entry.
     */
    final long defaultTeamMembers = 40;

    public long getMaxTeamMembers() {
        if (userCaps == null) {
            return defaultTeamMembers;
        }

        Long subject = userCaps.get("team_members_max");
        if (subject != null) {
            return subject.longValue();
        }

        return defaultTeamMembers;
    }

    public ContactProfile getCurrentUser() {
        return profile == null ? null : profile.getCurrentUser();
    }

    public void refreshProfile() {
        if (profile != null) {
            profile.readCap();
        }
    }

    static {
        // midnight GMT, 1 November 2013 (month is zero-based)
        gmtTime.set(0, 0, 0, 1, 10, 2013);
    }
}
