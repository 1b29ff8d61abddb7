/*
 * Answers permission questions for the UI by combining two sources: the signed-in user's role from
 * MyProfileInteractor and organization-wide group settings parsed from a GroupObject's JSON tags.
 * The constructor registers for role updates, subscribes to the group, and then parses the
 * settings once right away, so the accessors work before any callback arrives. Later group events
 * re-parse the settings. Role changes replace the role and notify the registered Listeners.
 * Several checks grant a feature only when both the group flag and the role permission allow it,
 * and cleanup() detaches both callbacks and drops the listeners.
 */
package com.belrazo.core.acl;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.GroupObject.OnSubscribeListener;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractor.OnUserRoleCallback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ACLManager {
    private static final String TAG = ACLManager.class.getSimpleName();

    /**
     * Built from the organization id, so the parsed settings apply to the whole organization
     * rather than to one conversation.
     */
    private final GroupObject group;
    /**
     * Starts as the role known at construction and is replaced each time the profile interactor
     * reports a new role.
     */
    private UserRole userRole;
    private final MyProfileInteractor profileInteractor;
    /**
     * Replaced as a whole on every group update or subscribe, so a reader always sees flags from a
     * single parse.
     */
    private GroupSettings settings;

    /**
     * ArraySet ignores duplicate adds. These listeners are called only on role changes, not when
     * the group settings are re-parsed.
     */
    private final Set<Listener> listeners = new ArraySet<>();

    /**
     * Immutable snapshot of the group-level feature flags plus the message edit interval.
     */
    private static final class GroupSettings {
        /**
         * Holds -1 when the group reports no content edit interval.
         */
        public final long msgEditInterval;
        public final boolean showMeetLink;
        public final boolean autoRecordMeet;
        public final boolean canUploadFile;
        public final boolean canCreateToDo;
        public final boolean showConversationEmail;
        public final boolean canShareScreen;
        public final boolean showMeetVideo;
        public final boolean enableMeeting;
        public final boolean voiceMessageEnabled;

        private GroupSettings(long msgEditInterval, boolean showMeetLink, boolean autoRecordMeet,
                              boolean canUploadFile, boolean canCreateToDo,
                              boolean showConversationEmail, boolean canShareScreen,
                              boolean showMeetVideo, boolean enableMeeting,
                              boolean isVoiceMessageEnabled) {

            this.msgEditInterval = msgEditInterval;
            this.showMeetLink = showMeetLink;
            this.autoRecordMeet = autoRecordMeet;
            this.canUploadFile = canUploadFile;
            this.canCreateToDo = canCreateToDo;
            this.showConversationEmail = showConversationEmail;
            this.canShareScreen = canShareScreen;
            this.showMeetVideo = showMeetVideo;
            this.enableMeeting = enableMeeting;
            this.voiceMessageEnabled = isVoiceMessageEnabled;
        }

        /**
         * The edit interval comes from the group itself and does not depend on the tags. Null or
         * empty tags, or tags that are not a JSON object, give the default where every flag is
         * true. For example, tags {"Show_Todo":"0"} give canCreateToDo false and every other flag
         * true.
         */
        public static GroupSettings fromGroup(GroupObject group) {
            try {
                String tags = group.getTags();
                Log.d(TAG, "Group tags={}", tags);
                if (!TextUtils.isEmpty(tags)) {
                    JSONObject obj = new JSONObject(group.getTags());
                    return new GroupSettings(group.hasContentEditInterval() ? group.getContentEditInterval() : -1,
                            readFlag(obj, "SHOW_MEET_LINK"),
                            readFlag(obj, "START_WITH_RECORDING"),
                            readFlag(obj, "Show_Add_File"),
                            readFlag(obj, "Show_Todo"),
                            readFlag(obj, "Show_Binder_Email_Address"),
                            readFlag(obj, "Show_Meet_Share_Screen"),
                            readFlag(obj, "Show_Meet_Video"),
                            readFlag(obj, "Enable_Call"),
                            readFlag(obj, "Enable_Voice_Message"));
                }

            } catch (JSONException e) {
                // After the trace is printed, execution falls through to the all-true defaults
                // below.
                e.printStackTrace();
            }
            return new GroupSettings(group.hasContentEditInterval() ? group.getContentEditInterval() : -1,
                    true, true, true, true, true, true, true, true, true);
        }

        @Override
        public String toString() {
            return "GroupSettings{" +
                    "mMsgEditInterval=" + msgEditInterval +
                    ", mShowMeetLink=" + showMeetLink +
                    ", mAutoRecordMeet=" + autoRecordMeet +
                    ", mCanUploadFile=" + canUploadFile +
                    ", mCanCreateToDo=" + canCreateToDo +
                    ", mShowConversationEmail=" + showConversationEmail +
                    ", mCanShareScreen=" + canShareScreen +
                    '}';
        }

        /**
         * A missing key counts as enabled. A present key is enabled only if its string form equals
         * "1": "0" or "true" give false, while a numeric 1 is read by optString as "1" and gives
         * true.
         */
        private static boolean readFlag(JSONObject obj, String key) {
            if (!obj.has(key)) {
                return true;
            }
            return "1".equals(obj.optString(key, "1"));
        }
    }

    /**
     * The role is stored before the listeners are notified, so a listener that calls the accessors
     * from onUpdated already sees the new role.
     */
    private final OnUserRoleCallback userRoleCallback = new OnUserRoleCallback() {
        @Override
        public void onUserRoleUpdated(UserRole userRole) {
            ACLManager.this.userRole = userRole;
            for (Listener listener : listeners) {
                listener.onUpdated();
            }
        }
    };

    /**
     * Both onUpdated and onSubscribed rebuild the settings from the group. A failed subscribe is
     * only logged, and the previously parsed settings stay in use.
     */
    private final OnSubscribeListener subscribeListener = new OnSubscribeListener() {
        @Override
        public void onUpdated() {
            settings = GroupSettings.fromGroup(group);
            Log.d(TAG, settings.toString());
        }

        @Override
        public void onSubscribed() {
            settings = GroupSettings.fromGroup(group);
            Log.d(TAG, settings.toString());
        }

        @Override
        public void onError(int error, String desc) {
            Log.w(TAG, "subscribe group failed, error={}, desc={}", error, desc);
        }
    };

    /**
     * The role callback is added and the group subscribed before the synchronous parse, so a
     * settings object always exists for the accessors.
     */
    public ACLManager(MxBinderSdk isdk, MyProfileInteractor myProfileInteractor) {
        this.group = new GroupObject(isdk, myProfileInteractor.getOrgId());
        this.profileInteractor = myProfileInteractor;
        this.userRole = myProfileInteractor.getUserRole();
        this.profileInteractor.addUserRoleCallback(userRoleCallback);
        this.group.subscribe(subscribeListener);

        this.settings = GroupSettings.fromGroup(group);
        Log.d(TAG, settings.toString());
    }

    /**
     * Clears the listeners first, so nothing is notified while the two callbacks are being
     * removed.
     */
    public void cleanup() {
        this.listeners.clear();
        this.group.unsubscribe(subscribeListener);
        this.profileInteractor.removeUserRoleCallback(userRoleCallback);
    }

    public void subscribe(Listener listener) {
        listeners.add(listener);
    }

    public void unsubscribe(Listener listener) {
        listeners.remove(listener);
    }

    public boolean showTimeline() {
        return userRole.showTimeline();
    }

    public boolean showDashboard() {
        return userRole.showDashboard();
    }

    public boolean showMeetLink() {
        return settings.showMeetLink;
    }

    public boolean autoRecordMeet() {
        return settings.autoRecordMeet;
    }

    /**
     * Needs both the group's Show_Meet_Share_Screen flag and the role permission; if either is
     * false, sharing is denied.
     */
    public boolean canShareScreen() {
        return settings.canShareScreen && userRole.canShareScreen();
    }

    public boolean canShareFile() {
        return userRole.canShareFile();
    }

    /**
     * Enable_Call gates both starting a meeting and scheduling one (see canScheduleMeet).
     */
    public boolean canStartMeet() {
        return settings.enableMeeting && userRole.canStartMeet();
    }

    public boolean canScheduleMeet() {
        return settings.enableMeeting && userRole.canScheduleMeet();
    }

    /**
     * Starting a conversation also needs the invite permission, not only the create permission.
     */
    public boolean canStartConversation() {
        return userRole.canCreateConversation() && userRole.canInviteContactFromConversation();
    }

    public boolean canInviteContactFromConversation() {
        return userRole.canInviteContactFromConversation();
    }

    public boolean canUploadFile() {
        return settings.canUploadFile;
    }

    public boolean showConversationEmail() {
        return settings.showConversationEmail;
    }

    /**
     * Returns -1 when the group has no edit interval.
     */
    public long getContentEditTime() {
        return settings.msgEditInterval;
    }

    public boolean canCreateRelation() {
        return userRole.canCreateRelation();
    }

    public boolean canSendChatMessage() {
        return userRole.canSendChatMessage();
    }

    public boolean isReadReceiptShown() {
        return userRole.isReadReceiptShown();
    }

    @Deprecated
    public boolean canStartVideo() {
        return userRole.canTurnOnCamera();
    }

    public boolean showMeetVideo() {
        return settings.showMeetVideo;
    }

    public boolean isMeetingEnabled() {
        return settings.enableMeeting;
    }

    /**
     * Voice messages need the group's Enable_Voice_Message flag and also the role's general
     * chat-message permission.
     */
    public boolean canSendVoiceMessage() {
        return settings.voiceMessageEnabled && userRole.canSendChatMessage();
    }

    public boolean canAddFile() {
        return userRole.canAddFile();
    }

    public boolean canCreateClip() {
        return userRole.canCreateClip();
    }

    public boolean canShareExternally() {
        return userRole.canShareExternally();
    }

    public boolean canShareInternally() {
        return userRole.canShareInternally();
    }

    public boolean canCreateNote() {
        return userRole.canCreateNote();
    }

    public boolean canCreateLocation() {
        return userRole.canCreateLocation();
    }

    public boolean canDownloadFile() {
        return userRole.canDownloadFile();
    }

    public boolean canCreateSign() {
        return userRole.canCreateSign();
    }

    public boolean canCreateWhiteboard() {
        return userRole.canCreateWhiteboard();
    }

    public interface Listener {
        void onUpdated();
    }

}
