/*
 * Declares the contract for the signed-in user's profile and account. It covers name, email,
 * phone, password, signature and initials, org membership and invitations, tags, notification
 * settings, SIP and voicemail state, and the personal meet room. Query methods return a value
 * directly, while operations report results asynchronously through Interactor.Callback. Change
 * events reach OnMyProfileCallback, OnUserRoleCallback and OnTagCallback listeners, each
 * registered and removed with its own add/remove pair. MyProfileCallbackAdapter lets a listener
 * handle only some profile events, and the two status enums describe upgrade and load progress.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface MyProfileInteractor {


    /**
     * Shared preference names are kept as interface constants so every implementation and caller
     * reads and writes the same store and key.
     */
    public static final String PREF_MOCK_ORG_CACHE = "mock_org_cache";
    public static final String PREF_KEY_CACHED_ORG_TAGS = "tags";

    /**
     * Returned by getDataUpgradeStatus. Besides NONE it has one state for each of the two upgrade
     * events in OnMyProfileCallback.
     */
    public enum DataUpgradeStatus {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    /**
     * Returned by getUserLoadStatus. Its two states line up with the onUserLoading and
     * onUserLoadCompleted events.
     */
    public enum UserLoadStatus {
        LOADING,
        LOAD_COMPLETE
    }

    /**
     * Listener for profile-level changes, attached with addMyProfileCallback and detached with
     * removeMyProfileCallback. onMeetRoomUpdated is the only event that carries data: the affected
     * room.
     */
    interface OnMyProfileCallback {
        void onProfileUpdated();

        void onEmailVerified();

        void onUserOrgUpdated();

        void onMeetRoomUpdated(BinderObject meet);

        void onUserUpgrading();

        void onUserUpgradeCompleted();

        void onUserLoading();

        void onUserLoadCompleted();

        void onOrgUpToDate();
    }

    /**
     * Every method here has an empty body, so a subclass overrides only the events it handles. If
     * a method is added to OnMyProfileCallback, this class needs a matching empty override or it
     * stops compiling.
     */
    class MyProfileCallbackAdapter implements OnMyProfileCallback {

        @Override
        public void onProfileUpdated() {

        }

        @Override
        public void onEmailVerified() {

        }

        @Override
        public void onUserOrgUpdated() {

        }

        @Override
        public void onMeetRoomUpdated(BinderObject meet) {

        }

        @Override
        public void onUserUpgrading() {

        }

        @Override
        public void onUserUpgradeCompleted() {

        }

        @Override
        public void onUserLoading() {

        }

        @Override
        public void onUserLoadCompleted() {

        }

        @Override
        public void onOrgUpToDate() {

        }
    }

    /**
     * Receives the changed role. getUserRole gives the current role on demand without a listener.
     */
    interface OnUserRoleCallback {
        void onUserRoleUpdated(UserRole role);
    }

    /**
     * Each tag event passes the affected MxTag. getTags, getTag and getTagsMap read the current
     * set.
     */
    interface OnTagCallback {
        void onTagCreated(MxTag mxTag);

        void onTagupdated(MxTag mxTag);

        void onTagDeleted(MxTag mxTag);
    }

    void subscribe();

    /**
     * Each listener type has its own add/remove pair, and removing takes the same instance that
     * was added.
     */
    void addMyProfileCallback(OnMyProfileCallback callback);

    void removeMyProfileCallback(OnMyProfileCallback callback);

    void addTagCallback(OnTagCallback callback);

    void removeTagCallback(OnTagCallback callback);

    void addUserRoleCallback(OnUserRoleCallback callback);

    void removeUserRoleCallback(OnUserRoleCallback callback);

    /**
     * meetId must not be null. unsubscribeMeetRoom takes the same id to end the subscription.
     */
    void subscribeMeetRoom(@NonNull String meetId, Interactor.Callback<BinderObject> resultCallback);

    void unsubscribeMeetRoom(String meetId);

    /**
     * This shorter overload updates name and job title only. The overload below also takes a phone
     * number and a legal name.
     */
    void updateUserInfo(String firstName, String lastName, String jobTitle, Interactor.Callback<Void> resultCallback);

    void updateUserInfo(String firstName, String lastName, String jobTitle, String phoneNumber, String legalName, Interactor.Callback<Void> resultCallback);

    /**
     * Takes only the initials string. The overload further down also takes text, which pairs with
     * getInitialsText.
     */
    void updateUserInitials(String initials, Interactor.Callback<Void> resultCallback);

    void updateUserLegalName(String legalName, Interactor.Callback<Void> callback);

    void updateJobTitle(String title, Interactor.Callback<Void> resultCallback);

    /**
     * Takes only the new address. The later overload with the same name takes both the old and the
     * new address.
     */
    void updateUserEmail(@NonNull String email, Interactor.Callback<Void> resultCallback);


    void updateUserProfilePicture(String uri, String mimeType, String displayName, Interactor.Callback<Void> callback);

    void clearUserProfilePicture(Interactor.Callback<Void> callback);

    void requestEmailVerification(Interactor.Callback<Void> resultCallback);

    void acceptOrgInvitation(String invitationId, Interactor.Callback<Void> resultCallback);

    void declineOrgInvitation(String invitationId, Interactor.Callback<Void> resultCallback);

    void inviteOrgMembers(InviteesVO invitees, Interactor.Callback<Void> resultCallback);

    void createOrg(@NonNull String company, @NonNull String department, Interactor.Callback<Void> resultCallback);

    int logout(Interactor.Callback<Void> resultCallback);

    int logoutWithNotification(Interactor.Callback<Void> resultCallback);

    /**
     * Marked non-null, so callers can use the result without a null check.
     */
    @NonNull
    Me getCurrentUser();

    int getUserLevelType();

    boolean isOrgMember();

    boolean isOrgInvited();

    String getOrgName();

    String getOrgId();

    String getOrgAlias();

    String getOrgUserAlias();

    long getContentEditInterval();

    /**
     * userAlias is marked non-null. getOrgUserAlias reads the value back.
     */
    void setOrgUserAlias(@NonNull String userAlias, Interactor.Callback<Void> resultCallback);

    boolean isSipRegistered();

    String getSipRegistrationMessage();

    int getUnreadVoiceMailCount();

    boolean hasUnreadVoiceMail();

    boolean hasSIPCall();

    boolean isSIPConfigured();

    boolean isSIPVoiceMailConfigured();

    boolean hasDelegate();

    String getSIPConfiguration();

    String getOrgType();

    boolean isOrgOwner();

    void fetchPlanPackage(Interactor.Callback<JSONObject> resultCallback);

    void sendBusinessProInfo(Interactor.Callback<Void> resultCallback);

    boolean hasSignature();

    boolean hasInitials();

    boolean hasInitialsText();

    String getSignature();

    String getInitials();

    String getInitialsText();

    String getLegalName();

    int getSignatureStyle();

    /**
     * Deprecated. clearUserSignature takes the same callback type.
     */
    @Deprecated
    void deleteSignature(Interactor.Callback<Void> resultCallback);

    /**
     * style is an int, matching the value getSignatureStyle returns.
     */
    void updateUserSignature(@NonNull String signature, int style, Interactor.Callback<Void> resultCallback);

    void clearUserSignature(Interactor.Callback<Void> resultCallback);

    /**
     * Overloads updateUserInitials: this version adds a text argument next to the non-null
     * initials.
     */
    void updateUserInitials(@NonNull String initials, String text, Interactor.Callback<Void> resultCallback);

    void clearUserInitials(Interactor.Callback<Void> resultCallback);

    /**
     * Signature and initials downloads report through EntityBase.OnDownloadListener instead of
     * Interactor.Callback.
     */
    void downloadUserSignature(EntityBase.OnDownloadListener listener);

    void downloadUserInitials(EntityBase.OnDownloadListener listener);

    void sendFeedback(@NonNull String subject, @NonNull String message,
                      String company, String email, Interactor.Callback<Void> resultCallback);


    void sendUCCallFeed(String feedId, String separatedMembers, String callType, long callStartTime, long duration, int callStatus, Interactor.Callback<Void> resultCallback);

    void createUserTag(String name, String color, Interactor.Callback<Void> resultCallback);

    void updateUserTag(MxTag mxTag, String color, Interactor.Callback<Void> resultCallback);

    void deleteUserTag(MxTag mxTag, Interactor.Callback<Void> resultCallback);


    String getUCDeviceIdentifier();

    List<MxTag> getTags();

    MxTag getTag(String id);

    void readAppResource(@NonNull String resourceId, Interactor.Callback<String> resultCallback);

    void fetchAllBots(Interactor.Callback<List<BizGroupMember>> resultCallback);

    /**
     * Unlike most methods here, the callback comes before the url argument.
     */
    void createPersonalRoom(Interactor.Callback<String> resultCallback, String url);

    UserBinder getPersonalRoom();

    String getPersonalUrl();

    /**
     * Delivers a PersonalRoomData holding a binder id and a meet key.
     */
    void fetchPersonalRoom(String customIdentifier, String url, Interactor.Callback<PersonalRoomData> resultCallback);

    void setBinderNotificationLevel(int level, Interactor.Callback<Void> resultCallback);

    void setMeetNotificationLevel(int level, Interactor.Callback<Void> resultCallback);

    /**
     * Enables or disables email notifications and reports the outcome through the callback.
     */
    void setEmailNotificationEnabled(boolean enabled, Interactor.Callback<Void> result);

    DataUpgradeStatus getDataUpgradeStatus();

    UserLoadStatus getUserLoadStatus();

    void changePassword(@NonNull String oldPassword, @NonNull String newPassword, Interactor.Callback<Void> resultCallback);

    void verifyPassword(String password, Interactor.Callback<Void> resultCallback);

    void release();

    String getOriginalPersonalUrl();

    void notifyMeetRoomUpdated(BinderObject meetRoom);

    void checkIsMeetRoom(@NonNull String id, Interactor.Callback<BinderObject> resultCallback);

    UserRole getUserRole();

    void createQRToken(Interactor.Callback<String> resultCallback);

    void createInviteToken(Interactor.Callback<String> resultCallback);

    void fetchMockOrgId(String code, Interactor.Callback<GroupObject> resultCallback);

    JSONObject getOrgTags();

    void getOrgResource(String code, Interactor.Callback<String> resultCallback);

    void updateUserTimeZone(String timeZone, Interactor.Callback<Void> resultCallback);

    void getAnonymousUser(Interactor.Callback<String> resultCallback);

    void updateActionAccessTime();

    /**
     * Turns digest email on or off and reports the outcome through the callback.
     */
    void updateEnableDigestEmail(boolean enable, Interactor.Callback<Void> resultCallback);

    /**
     * Takes the same int that getDefaultNotificationSettings returns.
     */
    void updateDefaultNotificationSettings(int notificationSettings, Interactor.Callback<Void> resultCallback);

    int getDefaultNotificationSettings();

    HashMap<String, MxTag> getTagsMap();

    /**
     * Takes both the old and the new value. updateUserPhone below follows the same old/new
     * pattern.
     */
    void updateUserEmail(String oldEmail, String newEmail, Interactor.Callback<Void> callback);

    void updateUserPhone(String oldPhone, String newPhone, Interactor.Callback<Void> callback);

    /**
     * A plain holder with public mutable fields and no accessors, filled in for
     * fetchPersonalRoom's callback.
     */
    public static class PersonalRoomData {
        public String binderId;
        public String meetKey;
    }

    /**
     * Interface fields are implicitly public static final, so this is a constant even though it
     * has no modifiers.
     */
    String UC_TAG = "MXSoftPhoneRegisteredDeviceIdentifier";

}
