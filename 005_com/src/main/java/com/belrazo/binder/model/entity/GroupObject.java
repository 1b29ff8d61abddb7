package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.util.JSONUtils;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Holds one group's properties. Tag, caps and settings JSON are parsed once here and re-parsed
 * when a subscription delivers GROUP_UPDATED or GROUP_SUBSCRIBED. Listeners share a single server
 * subscription, identified by subscribeRequestId.
 */
public class GroupObject extends EntityBase {
    private static final String TAG = "GroupObject";

    private final Set<OnSubscribeListener> listeners;
    private final boolean autoSubscribe;

    private boolean subscribed;

    private String subscribeRequestId;

    final SettingConfig settings;
    final CapsConfig caps;
    final TagConfig tags;

    private AtomicReference<String> domainCache;

    private static class JsonConfig {
        protected JSONObject json = JSONUtils.emptyJSONObject();

        /**
         * An empty input keeps the previously loaded JSON rather than clearing it. Unparseable
         * input also keeps the previous JSON and is only logged, so a bad update never wipes known
         * values.
         */
        final void loadJson(String json) {
            if (TextUtils.isEmpty(json)) return;

            try {
                this.json = new JSONObject(json);
            } catch (Exception e) {
                Log.w(TAG, "Invalid tags[{}]", json);
            }
        }

        final void setJson(@NonNull JSONObject json) {
            this.json = json;
        }

        /**
         * Uses org.json optBoolean, so it accepts a JSON boolean or the strings "true"/"false".
         * Anything else, or a missing key, yields defValue.
         */
        protected boolean getBoolean(String key, boolean defValue) {
            return this.json.optBoolean(key, defValue);
        }

        protected boolean hasKey(String key) {
            return this.json.has(key);
        }

        /**
         * Returns "" when the key is missing, never null.
         */
        final String getString(String key) {
            return this.json.optString(key);
        }

        /**
         * Returns 0 when the key is missing or the value is not numeric.
         */
        protected long getLong(String key) {
            return this.json.optLong(key);
        }

    }

    /**
     * Group settings JSON.
     */
    static final class SettingConfig extends JsonConfig {
    }

    /**
     * Group capabilities JSON.
     */
    static final class CapsConfig extends JsonConfig {
    }

    /**
     * Group tags JSON; boolean values are stored as "1" or "0".
     */
    static final class TagConfig extends JsonConfig {

        /**
         * Tag values only count as "1" or "0". For example, "true" or "yes" returns defValue, the
         * same as a missing key.
         */
        @Override
        protected final boolean getBoolean(String key, boolean defValue) {
            final String value = getString(key);
            if (TextUtils.isEmpty(value)) {
                return defValue;
            } else if ("1".equals(value)) {
                return true;
            } else if ("0".equals(value)) {
                return false;
            } else {
                return defValue;
            }
        }
    }

    /**
     * Listen all events for this group.
     */
    public interface OnSubscribeListener {

        /**
         * Subscribed successfully.
         */
        void onSubscribed();

        /**
         * Something updated.
         */
        void onUpdated();

        /**
         * Some errors occurred when subscribe.
         *
         * @param error error code
         * @param desc  error description
         */
        void onError(int error, String desc);
    }

    /**
     * @param sdk      sdk instance
     * @param objectId the unique id of this group
     */
    public GroupObject(@NonNull MxBinderSdk sdk, @NonNull String objectId) {
        this(sdk, objectId, false);
    }

    /**
     * @param sdk           sdk instance
     * @param objectId      the unique id of this group
     * @param autoSubscribe true, automatically subscribe this group after the object is created.
     */
    public GroupObject(@NonNull MxBinderSdk sdk, @NonNull String objectId, boolean autoSubscribe) {
        // The listener set and the three configs must exist before loadJson and sendSubscribe run,
        // because subscription callbacks touch them.
        super(sdk, objectId, null);
        listeners = new ArraySet<>();
        tags = new TagConfig();
        caps = new CapsConfig();
        settings = new SettingConfig();
        domainCache = new AtomicReference<>(null);

        this.autoSubscribe = autoSubscribe;
        tags.loadJson(getTags());
        caps.loadJson(getCaps());
        settings.loadJson(getSettings());

        // subscribe this group.
        if (autoSubscribe) sendSubscribe();
    }

    /**
     * Each call creates a new request id. The callback is registered under that id before the
     * request is sent, so an early response is not lost.
     */
    private void sendSubscribe() {
        subscribeRequestId = UUID.randomUUID().toString();

        // subscription callback.
        MxBinderSdk.OnSubscribeListener l = new MxBinderSdk.OnSubscribeListener() {
            // Success and error are handled the same way in onResponse and onExecute. A failed
            // response whose code type is not ERROR is ignored silently.
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "subscribe(), resp={}", resp);

                if (resp.isRequestSuccess()) {
                    final JsonResponseData rspData = resp.getDatas();
                    if (rspData != null) {
                        handleEvents(rspData);
                    }
                } else if (resp.getCodeType() == JsonResponse.ResponseCodeType.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }

            @Override
            public void onExecute(JsonResponse resp, String id) {
                if (resp.isRequestSuccess()) {
                    final JsonResponseData rspData = resp.getDatas();
                    if (rspData != null) {
                        handleEvents(rspData);
                    }
                } else if (resp.getCodeType() == JsonResponse.ResponseCodeType.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        };
        // A request id left set means "a subscription is outstanding". subscribe(), refresh() and
        // cleanup() all test it.
        mBinderSdk.registerSubscribeListener(subscribeRequestId, l);

        // subscribe the group.
        final JsonRequest request = new JsonRequest("SUBSCRIBE_GROUP");
        request.setRequestId(subscribeRequestId);
        request.setSubscribe(true);
        request.setObjectId(mObjectId);

        Log.d(TAG, "subscribe(), request={}", request);
        mBinderSdk.sendLongRequest(request);
    }

    /**
     * This is a no-op when nothing was subscribed. It reuses the subscribe request id so the
     * server can match the two requests.
     */
    private void sendUnsubscribe() {
        // unsubscribe to stop receiving live events.
        if (TextUtils.isEmpty(subscribeRequestId)) return;

        JsonRequest request = new JsonRequest("UNSUBSCRIBE_GROUP");
        request.setRequestId(subscribeRequestId);
        request.setObjectId(mObjectId);

        Log.d(TAG, "unsubscribe(), request={}", request);
        mBinderSdk.sendRequest(request, null);

        // The listener is unregistered and the id cleared after the request is sent, so later live
        // events for the old id are dropped.
        mBinderSdk.unregisterSubscribeListener(subscribeRequestId);
        subscribeRequestId = null;
    }

    /**
     * Parse the live events for subscribe operations.
     */
    private void handleEvents(@NonNull JsonResponseData rspData) {
        boolean isUpdated = false;
        boolean isSubscribed = false;

        final List<JsonResponseData> events = rspData.datasWithKey("event");
        for (JsonResponseData event : events) {
            final String eventName = event.stringValueWithKey("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);

            if ("GROUP_UPDATED".equals(eventName)) {
                isUpdated = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                isSubscribed = true;
                // Sticky flag: lets a listener added later receive onSubscribed immediately in
                // subscribe().
                subscribed = true;
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }

        // reload properties
        if (isUpdated || isSubscribed) {
            // Properties are re-parsed before listeners are called, so callbacks read fresh tag,
            // caps and settings values.
            tags.loadJson(getTags());
            caps.loadJson(getCaps());
            settings.loadJson(getSettings());

            // notify listeners
            final List<OnSubscribeListener> temp = new ArrayList<>(listeners);
            final Iterator<OnSubscribeListener> iterator = temp.iterator();
            while (iterator.hasNext()) {
                OnSubscribeListener listener = iterator.next();
                // subscribed.
                if (isSubscribed) listener.onSubscribed();
                if (isUpdated) listener.onUpdated();
            }
        }
    }

    private void notifyError(int error, String desc) {
        // A copy is used for the same reason: callbacks may change the listener set.
        final List<OnSubscribeListener> temp = new ArrayList<>(listeners);
        for (OnSubscribeListener listener : temp) {
            listener.onError(error, desc);
        }
    }

    private boolean isAnonymous() {
        // "AN_" is three characters long, and getGroupId() strips exactly that prefix.
        return mObjectId != null && mObjectId.startsWith("AN_");
    }

    /**
     * May need to switch the exist group to another object.
     *
     * @param newObjectId another group object id, different with the current object
     */
    public void refresh(@NonNull String newObjectId) {
        // An empty id or the current id is ignored, so the existing subscription is not torn down
        // for no change.
        if (TextUtils.isEmpty(newObjectId) || newObjectId.equals(mObjectId)) {
            return;
        }

        // This local flag shadows the field. It reflects only whether a request is outstanding
        // right now.
        final boolean subscribed = !TextUtils.isEmpty(subscribeRequestId);
        if (subscribed) {
            // The unsubscribe must be sent before setObjectId, because the request carries
            // mObjectId and has to target the old group.
            sendUnsubscribe();
        }

        setObjectId(newObjectId);

        // Re-subscribe for the new group id
        if (subscribed || autoSubscribe) {
            // The new subscription resubscribes under a fresh request id. Properties are re-parsed
            // only once it delivers events.
            sendSubscribe();
        }
    }

    /**
     * You'll get the subscribe notification.
     *
     * @param listener listener for this SDK
     */
    public void subscribe(OnSubscribeListener listener) {
        // Null listeners are ignored. Adding a listener twice fails the add and sends no new
        // request.
        if (listener == null) return;

        if (!listeners.add(listener)) {
            Log.w(TAG, "subscribe failed, add listener error!");
            return;
        }

        // Only the first listener (or the first after cleanup) triggers a server subscription.
        // Later listeners piggyback on it.
        if (TextUtils.isEmpty(subscribeRequestId)) {
            sendSubscribe();
        } else {
            Log.d(TAG, "subscribe(), count={}", listeners.size());
            if (subscribed) {
                listener.onSubscribed();
            }
        }
    }

    public void unsubscribe(OnSubscribeListener listener) {
        if (listener == null) return;

        // Removing the last listener does not unsubscribe from the server. Only cleanup() or
        // refresh() sends UNSUBSCRIBE_GROUP.
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    /**
     * Listeners are cleared first, so nothing is notified about the teardown.
     */
    public void cleanup() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }

        // unsubscribe for this group
        if (!TextUtils.isEmpty(subscribeRequestId)) {
            sendUnsubscribe();
        }
    }


    /**
     * @return caps json for group
     */
    public String getCaps() {
        return getProperty("group_caps");
    }

    /**
     * Returns group ID.
     */
    public String getGroupId() {
        String id = getProperty("id");
        // The fallback applies only when the id property is empty and the object id is anonymous.
        // For example, object id "AN_abc" returns "abc".
        if (TextUtils.isEmpty(id) && isAnonymous()) {
            return mObjectId.substring(3);
        }

        return id;
    }

    /**
     * Returns group name.
     */
    public String getName() {
        return getProperty("name");
    }

    /**
     * Get policy url.
     */
    public String getPolicyUrl() {
        return getProperty("group_tac");
    }

    /**
     * Returns group settings.
     */
    public String getSettings() {
        return getProperty("group_settings");
    }

    /**
     * Returns group tags.
     */
    public String getTags() {
        return getProperty("group_tags");
    }

    /**
     * Get role to control guest's operation.
     */
    public UserRole getGuestUserRole() {
        // Any failure, such as a missing property or malformed JSON, is logged and yields null.
        // Callers must handle null.
        try {
            String json = getProperty("guest_role");
            JsonResponseData gstResp = new JsonResponseData(new JSONObject(json));
            return UserRole.from(gstResp, false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Whether the group allow user to schedule meet.
     *
     * @return true if user can schedule meet
     */
    public boolean canScheduleMeet() {
        return getPropertyBoolValue("can_schedule_meet");
    }

    /**
     * Whether the group allow add more files.
     *
     * @return true if user can add more files.
     */
    public final boolean acdShowAddFile() {
        return tags.getBoolean("API_Acd_Show_Add_File", true);
    }

    /**
     * True if can edit client display ID when create a client user, otherwise false.
     *
     * @return true if can edit
     */
    public final boolean allowEditClientDisplayID() {
        return tags.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    /**
     * True if can edit internal user display ID when create a user, otherwise false.
     *
     * @return true if can edit
     */
    public final boolean allowEditInternalDisplayID() {
        return tags.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    /**
     * True if can edit internal people's personal information, otherwise false.
     *
     * @return true if can edit
     */
    public final boolean allowEditInternalPersonalInfo() {
        return tags.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    /**
     * True if meets start with recording, otherwise false.
     *
     * @return true if set to start recording automatically
     */
    public final boolean autoRecordMeet() {
        return tags.getBoolean("START_WITH_RECORDING", false);
    }

    /**
     * True if can share file, otherwise false.
     *
     * @return true if sharing file enabled
     */
    public final boolean canShareFile() {
        return tags.getBoolean("allow_meeting_filesharing", true);
    }

    /**
     * True if show or hide "Share Screen" option in meet, otherwise false.
     *
     * @return true if "Share Screen" option is visible
     */
    public final boolean canShareScreen() {
        return tags.getBoolean("Show_Meet_Share_Screen", true);
    }

    /**
     * True if can upload local file and add file in binder, otherwise false.
     *
     * @return true if uploading file is enabled
     */
    public final boolean canUploadFile() {
        return tags.getBoolean("Show_Add_File", true);
    }

    /**
     * True if allow to acknowledge objects such as message, file, etc...otherwise false.
     *
     * @return true if can acknowledge
     */
    public final boolean enableAcknowledgement() {
        return tags.getBoolean("Enable_Acknowledgement", true);
    }

    /**
     * True if allow to request approval on objects such as message, file, etc...otherwise false.
     *
     * @return true if can request approval
     */
    public final boolean enableApproval() {
        return tags.getBoolean("Enable_Approval", true);
    }

    /**
     * True if allow all meeting attendees including client to annotate during meet when setting is enable.
     *
     * @return true if can annotate during meet
     */
    public final boolean enableAttendeeAnnotateInMeet() {
        return tags.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    /**
     * True if allow all meeting attendees including client to chat during meet when setting is enable.
     *
     * @return true if can chat during meet
     */
    public final boolean enableAttendeeChatInMeet() {
        return tags.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }


    /**
     * True if calendar is enabled, otherwise false.
     *
     * @return true if calendar available.
     */
    public final boolean enableCalendar() {
        return tags.getBoolean("Enable_Calendar", true);
    }

    /**
     * True if audio call is available.
     *
     * @return true if can make audio call.
     */
    public final boolean enableCall() {
        return tags.getBoolean("Enable_Call", true);
    }

    /**
     * True if callback proxy is enabled.
     *
     * @return true if callback proxy enable.
     */
    public final boolean enableCBProxy() {
        return tags.getBoolean("enable_cb_proxy", false);
    }

    /**
     * True if file request is enabled.
     *
     * @return true if file request enable.
     */
    public final boolean enableFileRequest() {
        return tags.getBoolean("Enable_File_Request", true);
    }

    /**
     * True if shows light weight linkPreviews for Links, otherwise false.
     *
     * @return true if linkPreviews enable.
     */
    public final boolean enableShowPreviewsForLinks() {
        return tags.getBoolean("Show_Previews_for_Links", true);
    }

    /**
     * Enable presence status.
     *
     * @return true if presence status enable.
     */
    public final boolean enablePresenceStatus() {
        return tags.getBoolean("Enable_Presence_Status", true);
    }

    /**
     * True if allow user to generate QR code and share binder by QR code, otherwise false.
     *
     * @return true if can generate and share QR code
     */
    public final boolean enableQrCode() {
        return tags.getBoolean("Enable_QRCode", true);
    }

    /**
     * True if recording meetings is enabled, otherwise false.
     *
     * @return true if enable to recording meet
     */
    public final boolean enableRecordingMeetings() {
        return tags.getBoolean("Enable_Recording_Meetings", true);
    }

    /**
     * True if everyone can start recording.
     *
     * @return true if everyone can start recording
     */
    public final boolean canAnyoneStartRecording() {
        return tags.getBoolean("enable_anyone_start_recording", false);
    }

    /**
     * True if anyone can get the URL for file sharing by a secure token, otherwise false.
     *
     * @return true if can get URL of file sharing by a secure token
     */
    public final boolean enableSecureTokenUrl() {
        return tags.getBoolean("Enable_Secure_Token_Url", true);
    }

    /**
     * True if VCF is enabled.
     *
     * @return true if Attach VCF available
     */
    public final boolean enableVCF() {
        return tags.getBoolean("Enable_VCF", true);
    }

    /**
     * True if have voice message feature.
     *
     * @return true if enable voice message
     */
    public final boolean enableVoiceMessage() {
        return tags.getBoolean("Enable_Voice_Message", true);
    }

    /**
     * True if have enable welcome message feature.
     *
     * @return true if enable welcome message
     */
    public final boolean enableWelcomeMessage() {
        return tags.getBoolean("Enable_Welcome_Message", true);
    }

    /**
     * Branding color.
     *
     * @return Branding color
     */
    public final int getBrandingColor() {
        String color = tags.getString("B_Branding_Color");
        // 0 is passed as the fallback color. A missing tag gives "" to parseColor.
        return ColorUtils.parseColor(color, 0);
    }

    /**
     * Branding color for dark.
     *
     * @return Branding color for dark.
     */
    public final int getBrandingColorDark() {
        String color = tags.getString("B_Branding_Color_Dark_Mode");
        return ColorUtils.parseColor(color, 0);
    }

    /**
     * Return brand name.
     *
     * @return the brand name
     */
    public final String getBrandName() {
        return tags.getString("OrgConfig_BrandName");
    }

    /**
     * Falls back to the group name when no brand name tag is set.
     */
    public final String getBrandNameOrName() {
        String brandName = getBrandName();
        if (TextUtils.isEmpty(brandName)) {
            brandName = getName();
        }
        return brandName;
    }

    /**
     * Returns default relationship manager for a client.
     *
     * @return the default relationship manager.
     */
    @Deprecated
    public final String getDefaultRM() {
        return tags.getString("OrgConfig_Default_RM");
    }

    public final String getMainColorRectLogo() {
        return tags.getString("Main_Color_Rectangle_Logo");
    }

    public final String getMainWhiteRectLogo() {
        return tags.getString("Main_White_Rectangle_Logo");
    }

    public final String getMainColorRectLogoLeft() {
        return tags.getString("Main_Color_Rectangle_Logo_Left");
    }

    public final String getMainColorSquareLogo() {
        return tags.getString("Main_Color_Square_Logo");
    }

    public final String getMainWhiteSquareLogo() {
        return tags.getString("Main_White_Square_Logo");
    }

    public final String getBelrazoLogoUrl() {
        return tags.getString("Belrazo_Logo_Url");
    }

    /**
     * @return return the group domain received from backend server
     */
    public String getDomain() {
        // Caches the first non-empty domain for the lifetime of this object. Later updates or
        // refresh() do not replace it. An empty result is re-read on every call.
        if (TextUtils.isEmpty(domainCache.get())) {
            domainCache.set(getProperty("org_domain"));
        }
        return domainCache.get();
    }

    @Nullable
    public String getColoredSquareLogoUrl() {
        String domain = getDomain();
        String logoUrl = getMainColorSquareLogo();
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(logoUrl)) {
            return null;
        }
        return String.format("https://%s/%s", domain, logoUrl);
    }

    public final long getSessionTimeoutInterval() {
        // Tag values are strings. optLong parses numeric strings, and a missing or non-numeric
        // value gives 0.
        return tags.getLong("Session_Timeout_Interval");
    }

    public final long getClientSessionTimeoutInterval() {
        return tags.getLong("Session_Timeout_Client");
    }

    public final String getWhiteLogoBelrazoPowerby() {
        return tags.getString("White_Logo_Belrazo_Powerby");
    }

    public final boolean isIdleAlertEnable() {
        return tags.getBoolean("Enable_Idle_Alert", false);
    }

    public final boolean showToDo() {
        return tags.getBoolean("Show_Todo", false);
    }

    public final boolean showCallInClientPortal() {
        return tags.getBoolean("Show_Call_In_ClientPortal", false);
    }

    public final boolean hideTermsPrivacy() {
        return tags.getBoolean("Hide_Terms_Policy", false);
    }

    public final boolean isShareFileWarningEnabled() {
        return tags.getBoolean("Enable_Share_File_Warning", false);
    }

    public final boolean isDisableClientFromEditingNameAndContactInfo() {
        return tags.getBoolean("Disable_Editing_Client_Name", false);
    }

    public final boolean isCopyToEnabled() {
        return tags.getBoolean("enable_copy_to", true);
    }

    public final boolean isESignEnabled() {
        return tags.getBoolean("enable_e-sign", true);
    }

    public final boolean isMeetingChatFileUploadEnabled() {
        return tags.getBoolean("enable_file_upload", false);
    }

    public final boolean showTransaction() {
        return tags.getBoolean("Show_Transaction", false);
    }

    public final boolean showConversationEmail() {
        return tags.getBoolean("Show_Binder_Email_Address", true);
    }

    public final boolean showConversationEmailForClient() {
        return tags.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    public final boolean showClientNotificationSettings() {
        return tags.getBoolean("Enable_Client_Notification_Settings", true);
    }

    public final boolean showDeletedUserName() {
        return tags.getBoolean("Show_Deleted_User_Name", true);
    }

    public final boolean showMeetLink() {
        return tags.getBoolean("SHOW_MEET_LINK", true);
    }

    public final boolean showMeetVideo() {
        return tags.getBoolean("Show_Meet_Video", true);
    }

    public final boolean showMeetingRecordingMsg() {
        return tags.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean showHelpSupport() {
        return tags.getBoolean("Show_Help_Support", true);
    }

    public final boolean canSaveMeetingFiles() {
        return tags.getBoolean("save_meeting_files", true);
    }

    public final boolean isPasswordShowButtonEnabled() {
        return tags.getBoolean("Enable_Password_Show_Button", true);
    }

    public final boolean disableCreateUserCreation() {
        return caps.getBoolean("disable_user_creation", false);
    }

    public final boolean enableDirectInvitation() {
        return caps.getBoolean("enable_direct_invitation", false);
    }

    public final boolean enablePhoneNumberSignUp() {
        return caps.getBoolean("enable_phone_number_sign_up", false);
    }

    public final boolean enablePrivacyPush() {
        return caps.getBoolean("has_push_privacy", false);
    }

    public final boolean hideBelrazoLogo() {
        return caps.getBoolean("hide_belrazo_logo", false);
    }

    public final boolean ignoreEmailVerification() {
        return caps.getBoolean("ignore_email_verification", false);
    }

    public final boolean isOnlineBilling() {
        return caps.getBoolean("is_online_billing", false);
    }

    public final boolean isPhoneNumberSignUpPrimary() {
        // Primary phone sign-up counts only when phone sign-up itself is enabled.
        return enablePhoneNumberSignUp() && primaryPhoneNumberSignUp();
    }

    public final boolean isSubscriptionEnabled() {
        return caps.getBoolean("enable_channel_subscription", false);
    }

    public final boolean primaryPhoneNumberSignUp() {
        return caps.getBoolean("primary_sign_up_phone_number", false);
    }

    public final boolean is2FATrustDeviceEnabled() {
        return caps.getBoolean("enable_2fa_trust_device", true);
    }

    public final boolean canShareMeetRecord() {
        // The setting is negated, so a missing key means sharing is allowed.
        return !settings.getBoolean("disable_meet_recording_sharing", false);
    }

    public final boolean canExposeContactInfoToClients() {
        return settings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean enableMeetPassword() {
        return settings.getBoolean("enable_meet_password", false);
    }

    public final boolean enableMeetAutoRecording() {
        return settings.getBoolean("enable_meet_auto_recording", false);
    }

    public final boolean isEnableMeetAutoRecordingFiledExist() {
        // Lets callers tell a missing key apart from an explicit false, which
        // enableMeetAutoRecording() cannot do.
        return settings.hasKey("enable_meet_auto_recording");
    }

    public final long getContentEditInterval() {
        if (hasContentEditInterval()) {
            // Reads the JSON directly so that a present but non-numeric value yields -1 instead of
            // 0.
            return settings.json.optLong("content_editable_interval", -1);
        }
        // 30 minutes in milliseconds
        return 1800000L;
    }

    public final boolean hasContentEditInterval() {
        return settings.json.has("content_editable_interval");
    }

    public final boolean isPrivateMeetingEnabled() {
        return settings.getBoolean("enable_private_meet", false);
    }

    public final boolean isEnableDigestEmail() {
        return settings.getBoolean("enable_digest_email", false);
    }

    public final boolean isClientSelfSignUpEnabled() {
        return settings.getBoolean("enable_client_self_signup", false);
    }

    public final boolean isContentLibraryEnable() {
        return settings.getBoolean("enable_content_library", true);
    }

    public boolean hasLine() {
        return getPropertyBoolValue("has_line_integration");
    }

    public boolean hasWeChat() {
        return getPropertyBoolValue("has_wechat_integration");
    }

    public boolean hasWhatsApp() {
        return getPropertyBoolValue("has_whatsapp_integration");
    }

    public int getGroupSubscriptionStatus() {
        return getPropertyIntValue("subscription_status");
    }

    public String getGroupSupportEmail() {
        return getProperty("support_email");
    }

    public String getOrgInvitationToken() {
        return getProperty("invitation_token");
    }

    public long getOrgInvitationTokenUpdateTime() {
        return getPropertyLongValue("invitation_token_last_updated_time");
    }

    public String getOrgInvitationTokenLastActor() {
        String inviter = getProperty("invitation_token_creator");
        // Only null yields "". An empty creator id still builds a BizGroupMember.
        if (null != inviter) {
            BizGroupMember bgm = new BizGroupMember(mObjectId, inviter);
            return bgm.getName();
        } else
            return "";
    }

    public final boolean hasSocialConnector() {
        return hasWeChat() || hasWhatsApp() || hasLine();
    }

    public final boolean isACDEnabled() {
        return caps.getBoolean("enable_acd", false);
    }

    public final boolean isSREnabled() {
        return caps.getBoolean("enable_service_request", false);
    }

    @NonNull
    public final String getTimeZone() {
        // Never returns empty. A missing or empty property falls back to "America/Los_Angeles".
        String tz = getProperty("timezone");
        if (TextUtils.isEmpty(tz)) {
            tz = "America/Los_Angeles";
        }
        return tz;
    }

    public final String getOfficeHours() {
        return getProperty("office_hour");
    }
}
