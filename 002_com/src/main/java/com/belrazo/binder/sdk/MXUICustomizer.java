package com.belrazo.binder.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * This class is used to customization ui.
 *
 */

public class MXUICustomizer {
    /**
     * Used only by the setters that log their call.
     */
    private static final String TAG = "MXUICustomizer";

    /**
     * <p>Bundle key for CustomisingColor.</p>
     */
    public final static String MEET_STYLE_VIEW_BACKGROUND_COLOR = "meet_style_view_background_color";
    /**
     * <p>Bundle key for CustomisingColor.</p>
     */
    public final static String MEET_STYLE_TOP_TOOLBAR_BACKGROUND_COLOR = "meet_style_top_toolbar_background_color";
    /**
     * <p>Bundle key for CustomisingColor.</p>
     */
    public final static String MEET_STYLE_BOTTOM_TOOLBAR_BACKGROUND_COLOR = "meet_style_bottom_toolbar_background_color";
    /**
     * <p>Bundle key for CustomisingColor.</p>
     */
    public final static String MEET_STYLE_LEAVE_END_TEXT_COLOR = "meet_style_leave_end_text_color";
    /**
     * <p>Bundle key for CustomisingColor.</p>
     */
    public final static String MEET_STYLE_HIGHLIGHT_COLOR = "meet_style_high_light_color";

    /**
     * Enum for the customer's specified text size for the chat.
     */
    public enum Enum_TextSize {
        /**
         * A getter returns whichever value was last set. setCustomizeTextSize(null) is stored as
         * null, so callers of the getter then receive null rather than SYSTEM.
         */
        SMALL,
        NORMAL,
        LARGE,
        EXTRALARGE,
        SYSTEM
    }

    /**
     * Setting the text size for the chat. It can be done by selecting one of the
     * value of enum Enum_TextSize. Default size is Enum_TextSize.SYSTEM.
     *
     * @param textSize the text size value that would the chat used.
     */
    public static void setCustomizeTextSize(Enum_TextSize textSize) {
        getInstance().customizeTextSize = textSize;
    }

    /**
     * get the text size for the chat. Default size is Enum_TextSize.SYSTEM.
     *
     * @return the text size value that the chat uses.
     */
    public static Enum_TextSize getCustomizeTextSize() {
        return getInstance().customizeTextSize;
    }

    /**
     * Holds a binder object and a binder folder.
     */
    public static class ResourceUploader {
        /**
         * Package-private and non-final. setResourceUploader always builds a new holder rather
         * than changing one already handed out.
         */
        BinderObject binderObject;
        BinderFolder binderFolder;

        public ResourceUploader(BinderObject binderObject, BinderFolder binderFolder) {
            this.binderObject = binderObject;
            this.binderFolder = binderFolder;
        }

        public BinderObject getBinderObject() {
            return binderObject;
        }

        public BinderFolder getBinderFolder() {
            return binderFolder;
        }
    }

    /**
     * Written only through setForceTablet, so it stays false until an OpenChatEventListener has
     * been registered.
     */
    private boolean forceTablet;

    /**
     * Defaults to false. It is read back through is360pEnabled, not a getter named after the
     * field.
     */
    private boolean videoMode = false;

    /**
     * Defaults to true, unlike the other flags here, so external invites are on unless turned off.
     */
    private boolean externalInvite = true;

    /**
     * the indicator of if force the customisation UI hide app about->version info.
     */
    private boolean appVersionForceInvisible;

    /**
     * the indicator of if force the customisation UI hide app about->app review info
     */
    private boolean appReviewForceInvisible;

    /**
     * the indicator of if force the customisation UI hide app about->copyright info.
     */
    private boolean copyrightForceInvisible;
    /**
     * the indicator of if force the customisation UI hide app about->faq info
     */
    private boolean faqForceInvisible;

    /**
     * The indicator of if force the customization UI hide app more ->your plan info.
     */
    private boolean yourPlanForceInvisible;

    /**
     * The indicator of if force the customization UI hide Clip function.
     */
    private boolean clipForceInvisible;

    public static boolean isClipForceInvisible() {
        return getInstance().clipForceInvisible;
    }

    public static void setClipForceInvisible(boolean clipForceInvisible) {
        getInstance().clipForceInvisible = clipForceInvisible;
    }

    private OpenChatEventListener openChatEventListener;

    private View.OnClickListener moreButtonClickListener;

    private View.OnClickListener addFileBtnClickedListener = null;

    private OnLocationClickCallback onLocationClickedCallback = null;

    private OnLeaveMeetFloatViewListener onLeaveMeetFloatViewListener = null;

    private OnEnterMeetFloatViewListener onEnterMeetFloatViewListener = null;

    private View.OnClickListener onChatExpandButtonListener = null;

    private ResourceUploader resourceUploader;

    private long filePreviewLimitTimeStamp = -1;

    private InviteToChatCallback chatInviteCallback;

    private InviteToMeetCallback meetInviteCallback;

    private InviteToMeetCallback reInviteToMeetCallback;

    private UserProfileCallback userProfileCallback;

    private ShareResourceCallback shareResourceCallback;

    private OnMessageReceivedCallback onMessageReceivedCallback;

    private OnSendMessageCallback onSendMessageCallback;

    private UserActionExceededCallback userActionExceededCallback;

    /**
     * Null until the first getCustomizeUIConfig call fills it.
     */
    private MXUIFeatureCustomizeConfigure customizeUIConfig;

    /**
     * Default text size is Enum_TextSize.SYSTEM.
     */
    private Enum_TextSize customizeTextSize = Enum_TextSize.SYSTEM;

    private OnRequestMeetRecordingUrlCallback onRequestMeetRecordingUrlCallback;

    private MeetTabSelectedCallback meetTabSelectedCallback;

    private UserAvatarLongClickCallback userAvatarLongClickCallback;

    private OnStartMeetListener onStartMeetListener;


    private OnEndMeetListener onEndMeetListener;

    /**
     * Expected to carry the MEET_STYLE_ keys declared above. The Bundle is kept as passed, so the
     * caller's later changes to it are visible here.
     */
    private Bundle colorSettings;

    private OnBinderSettingsClickedCallback onBinderSettingsClickedCallback;

    /**
     * <p> Listen to the height change of header bar</p>
     */
    private OnHeaderBarHeightChangedCallback onHeaderBarHeightChangedCallback;

    /**
     * Listen to the action of messages send.
     */
    private OnMessageSendListener onMessageSendListener;

    private OnVoipStatusChangeListener onVoipStatusChangeListener;

    private OnVideoStatusChangeListener onVideoStatusChangeListener;

    /**
     * Kept in the singleton until replaced by another fragment or by null.
     */
    private Fragment customizeMeetFragment;

    public static void setCustomizeMeetFragment(Fragment customizeCallingUI) {
        getInstance().customizeMeetFragment = customizeCallingUI;
    }

    public static Fragment getCustomizeMeetFragment() {
        return getInstance().customizeMeetFragment;
    }

    /**
     * Singleton
     */
    protected static MXUICustomizer instance;

    /**
     * Protected, so only this package or a subclass can create one. A subclass can assign its own
     * object to instance before the first getInstance call.
     */
    protected MXUICustomizer() {

    }

    /**
     * Creates the shared object on first use. Every static accessor in this class goes through
     * here, so all settings live on that one object and persist until changed again.
     */
    protected static MXUICustomizer getInstance() {
        if (instance == null) {
            instance = new MXUICustomizer();
        }
        return instance;
    }

    /**
     * force open chat window as tablet
     *
     * note: the OpenChatEventListener must be set first, otherwise the exception will be thrown.
     */
    public static void setForceTablet(boolean isForce) throws MXException.OpenChatEventListenerMissed {
        // setOpenChatEventListener must be called with a non-null listener first. If it was not,
        // this throws and forceTablet keeps its previous value. Clearing the listener later does
        // not reset forceTablet.
        if (getOpenChatEventListener() == null) {
            throw new MXException.OpenChatEventListenerMissed();
        }
        getInstance().forceTablet = isForce;
    }

    /**
     * is force open chat window as tablet
     *
     * @return return the value of forceTablet
     */
    public static boolean isForceTablet() {
        return getInstance().forceTablet;
    }

    /**
     * to set the callback when openChatEvent occurred
     *
     * @param listener The listener to define what i do when event occurred.
     */
    public static void setOpenChatEventListener(OpenChatEventListener listener) {
        getInstance().openChatEventListener = listener;
    }

    public static OpenChatEventListener getOpenChatEventListener() {
        return getInstance().openChatEventListener;
    }

    /**
     * a callback to notify the user when they click on the more button in chat window.
     */
    public static void setMoreButtonClickListener(View.OnClickListener clickListener) {
        Log.d(TAG, "setMoreButtonClickListener()");
        getInstance().moreButtonClickListener = clickListener;
    }

    public static View.OnClickListener getMoreButtonClickListener() {
        return getInstance().moreButtonClickListener;
    }

    /**
     * a callback to notify the user when they want to invite more people into this chat window.
     */
    public static void setChatInviteCallback(InviteToChatCallback callback) {
        Log.d(TAG, "setChatInviteCallback()");
        getInstance().chatInviteCallback = callback;
    }

    /**
     * Getter for the value stored by setChatInviteCallback.
     */
    public static InviteToChatCallback getInviteToChatCallback() {
        return getInstance().chatInviteCallback;
    }

    /**
     * a callback to notify the user when they want to invite participants for meet
     */
    public static void setMeetInviteCallback(InviteToMeetCallback callback) {
        Log.d(TAG, "setMeetInviteCallback()");
        getInstance().meetInviteCallback = callback;
    }

    public static InviteToMeetCallback getMeetInviteCallback() {
        return getInstance().meetInviteCallback;
    }

    /**
     * A separate slot from meetInviteCallback even though the type is the same. Setting one never
     * changes the other.
     */
    public static void setReInviteToMeetCallback(InviteToMeetCallback callback) {
        getInstance().reInviteToMeetCallback = callback;
    }

    public static InviteToMeetCallback getReInviteToMeetCallback() {
        return getInstance().reInviteToMeetCallback;
    }

    public static void setUserProfileCallback(UserProfileCallback callback) {
        getInstance().userProfileCallback = callback;
    }

    public static UserProfileCallback getUserProfileCallback() {
        return getInstance().userProfileCallback;
    }

    /**
     * a callback to notify the user when they want to share some resource into other binder.
     */
    public static void setShareResourceCallbackListener(ShareResourceCallback callback) {
        Log.d(TAG, "setShareResourceCallbackListener()");
        getInstance().shareResourceCallback = callback;
    }

    /**
     * Getter for the value stored by setShareResourceCallbackListener.
     */
    public static ShareResourceCallback getShareResourceCallback() {
        return getInstance().shareResourceCallback;
    }

    /**
     * a callback to notify the user when they click on the add-file button in chat window.
     */
    public static void setAddFileBtnClickedListener(View.OnClickListener listener) {
        Log.d(TAG, "setAddFileBtnClickedListener()");
        getInstance().addFileBtnClickedListener = listener;
    }

    public static View.OnClickListener getAddFileBtnClickedListener() {
        return getInstance().addFileBtnClickedListener;
    }

    public static void setOnChatExpandButtonListener(View.OnClickListener onChatExpandButtonListener) {
        getInstance().onChatExpandButtonListener = onChatExpandButtonListener;
    }

    public static View.OnClickListener getOnChatExpandButtonListener() {
        return getInstance().onChatExpandButtonListener;
    }

    public static void setVideoMode(boolean videoMode) {
        getInstance().videoMode = videoMode;
    }

    /**
     * Returns the flag written by setVideoMode, which is false unless set.
     */
    public static boolean is360pEnabled() {
        return getInstance().videoMode;
    }

    public static void setExternalInvite(boolean mOpenInvite) {
        getInstance().externalInvite = mOpenInvite;
    }

    public static boolean isExternalInviteEnabled() {
        return getInstance().externalInvite;
    }

    public static OnMessageReceivedCallback getOnMessageReceivedCallback() {
        return getInstance().onMessageReceivedCallback;
    }

    public static void setOnMessageReceivedCallback(OnMessageReceivedCallback callback) {
        getInstance().onMessageReceivedCallback = callback;
    }

    public static OnSendMessageCallback getOnSendMessageCallback() {
        return getInstance().onSendMessageCallback;
    }

    public static void setOnSendMessageCallback(OnSendMessageCallback onSendMessageCallback) {
        getInstance().onSendMessageCallback = onSendMessageCallback;
    }

    public static MXUIFeatureCustomizeConfigure getCustomizeUIConfig() {
        // The first call caches whatever MXUIFeatureCustomizeConfigure.getInstance() returns.
        // Later calls return that cached reference without asking again.
        if (getInstance().customizeUIConfig == null) {
            getInstance().customizeUIConfig = MXUIFeatureCustomizeConfigure.getInstance();
        }
        return getInstance().customizeUIConfig;
    }

    public static UserActionExceededCallback getUserActionExceededCallback() {
        return getInstance().userActionExceededCallback;
    }

    public static void setUserActionExceededCallback(UserActionExceededCallback userActionExceededCallback) {
        getInstance().userActionExceededCallback = userActionExceededCallback;
    }

    public static void setOnRequestMeetRecordingUrlCallback(OnRequestMeetRecordingUrlCallback onRequestMeetRecordingUrlCallback) {
        getInstance().onRequestMeetRecordingUrlCallback = onRequestMeetRecordingUrlCallback;
    }

    public static OnRequestMeetRecordingUrlCallback getOnRequestMeetRecordingUrlCallback() {
        return getInstance().onRequestMeetRecordingUrlCallback;
    }

    public static MeetTabSelectedCallback getMeetTabSelectedCallback() {
        return getInstance().meetTabSelectedCallback;
    }

    public static void setMeetTabSelectedCallback(MeetTabSelectedCallback meetTabSelectedCallback) {
        getInstance().meetTabSelectedCallback = meetTabSelectedCallback;
    }

    public static UserAvatarLongClickCallback getUserAvatarLongClickCallback() {
        return getInstance().userAvatarLongClickCallback;
    }

    public static void setUserAvatarLongClickCallback(UserAvatarLongClickCallback userAvatarLongClickCallback) {
        getInstance().userAvatarLongClickCallback = userAvatarLongClickCallback;
    }


    public static OnStartMeetListener getOnStartMeetListener() {
        return getInstance().onStartMeetListener;
    }

    public static void setOnStartMeetListener(OnStartMeetListener startMeetListener) {
        getInstance().onStartMeetListener = startMeetListener;
    }

    public static OnEndMeetListener getOnEndMeetListener() {
        return getInstance().onEndMeetListener;
    }

    /**
     * Setter for the value returned by getOnEndMeetListener, despite the different word order in
     * the name.
     */
    public static void setOnMeetEndListener(OnEndMeetListener endMeetListener) {
        getInstance().onEndMeetListener = endMeetListener;
    }

    public static OnLeaveMeetFloatViewListener getOnLeaveMeetFloatViewListener() {
        return getInstance().onLeaveMeetFloatViewListener;
    }

    public static void setOnLeaveMeetFloatViewListener(OnLeaveMeetFloatViewListener listener) {
        getInstance().onLeaveMeetFloatViewListener = listener;
    }

    public static OnEnterMeetFloatViewListener getOnEnterMeetFloatViewListener() {
        return getInstance().onEnterMeetFloatViewListener;
    }

    public static void setOnEnterMeetFloatViewListener(OnEnterMeetFloatViewListener listener) {
        getInstance().onEnterMeetFloatViewListener = listener;
    }

    /**
     * Returns null until setColorSettings is called.
     */
    public static Bundle getColorSettings() {
        return getInstance().colorSettings;
    }

    public static void setColorSettings(Bundle colorSettings) {
        getInstance().colorSettings = colorSettings;
    }

    public static OnBinderSettingsClickedCallback getOnBinderSettingsClickedCallback() {
        return getInstance().onBinderSettingsClickedCallback;
    }

    public static void setOnBinderSettingsClickedCallback(OnBinderSettingsClickedCallback onBinderSettingsClickedCallback) {
        getInstance().onBinderSettingsClickedCallback = onBinderSettingsClickedCallback;
    }

    public static OnHeaderBarHeightChangedCallback getOnHeaderBarHeightChangedCallback() {
        return getInstance().onHeaderBarHeightChangedCallback;
    }

    public static void setOnHeaderBarHeightChangedCallback(OnHeaderBarHeightChangedCallback onHeaderBarHeightChangedCallback) {
        getInstance().onHeaderBarHeightChangedCallback = onHeaderBarHeightChangedCallback;
    }

    /**
     * The force-invisible flags below all default to false, meaning the item is shown until a
     * setter passes true.
     */
    public static boolean isAppReviewForceInvisible() {
        return getInstance().appReviewForceInvisible;
    }

    public static void setAppReviewForceInvisible(boolean invisible) {
        getInstance().appReviewForceInvisible = invisible;
    }

    public static boolean isAppVersionForceInvisible() {
        return getInstance().appVersionForceInvisible;
    }

    public static void setAppVersionForceInvisible(boolean invisible) {
        getInstance().appVersionForceInvisible = invisible;
    }

    public static boolean isCopyrightForceInvisible() {
        return getInstance().copyrightForceInvisible;
    }

    public static void setCopyrightForceInvisible(boolean invisible) {
        getInstance().copyrightForceInvisible = invisible;
    }

    public static boolean isFaqForceInvisible() {
        return getInstance().faqForceInvisible;
    }

    public static void setFaqForceInvisible(boolean invisible) {
        getInstance().faqForceInvisible = invisible;
    }

    public static boolean isYourPlanForceInvisible() {
        return getInstance().yourPlanForceInvisible;
    }

    public static void setYourPlanForceInvisible(boolean invisible) {
        getInstance().yourPlanForceInvisible = invisible;
    }

    /**
     * @param invisible set the Silent Message invisible/visible.
     *                  if true, means do not show Silent message capability.
     */
    public static void setSilentMessageForceInvisible(boolean invisible) {
        // Nothing is stored on this object, and there is no matching getter here. The state lives
        // only in Flaggr under R.bool.enable_silent_message, so true disables that flag and false
        // enables it.
        if (invisible) {
            Flaggr.getInstance().disable(R.bool.enable_silent_message);
        } else {
            Flaggr.getInstance().enable(R.bool.enable_silent_message);
        }
    }

    /**
     * Null until setResourceUploader is called.
     */
    public static ResourceUploader getResourceUploader() {
        return getInstance().resourceUploader;
    }

    public static void setResourceUploader(BinderObject binder, BinderFolder binderFolder) {
        // Each call replaces the previous holder. Null arguments are stored as they are.
        getInstance().resourceUploader = new ResourceUploader(binder, binderFolder);
    }

    public static OnLocationClickCallback getOnLocationClickedCallback() {
        return getInstance().onLocationClickedCallback;
    }

    public static void setOnLocationClickedCallback(OnLocationClickCallback onLocationClickedCallback) {
        getInstance().onLocationClickedCallback = onLocationClickedCallback;
    }

    /**
     * the voip status callback
     */
    public static OnVoipStatusChangeListener getOnVoipStatusChangeListener() {
        // Like the other listener getters, returns null until a listener is set.
        return getInstance().onVoipStatusChangeListener;
    }

    /**
     * set the voip status callback
     */
    public static void setOnVoipStatusChangeListener(OnVoipStatusChangeListener onVoipStatusChangeListener) {
        getInstance().onVoipStatusChangeListener = onVoipStatusChangeListener;
    }

    /**
     * the video status callback
     */
    public static OnVideoStatusChangeListener getOnVideoStatusChangeListener() {
        return getInstance().onVideoStatusChangeListener;
    }

    /**
     * set the video status callback
     */
    public static void setOnVideoStatusChangeListener(OnVideoStatusChangeListener onVideoStatusChangeListener) {
        getInstance().onVideoStatusChangeListener = onVideoStatusChangeListener;
    }

    /**
     * the message sending status callback
     */
    public static OnMessageSendListener getOnMessageSendListener() {
        return getInstance().onMessageSendListener;
    }

    /**
     * Set the listener to get the messages sending status callback
     */
    public static void setOnMessageSendListener(OnMessageSendListener onMessageSendListener) {
        getInstance().onMessageSendListener = onMessageSendListener;
    }

    /**
     * Files created after this time (ms) can't be previewed; -1, the default, sets no limit.
     */
    public static long getFilePreviewLimitTimeStamp() {
        return getInstance().filePreviewLimitTimeStamp;
    }
}
