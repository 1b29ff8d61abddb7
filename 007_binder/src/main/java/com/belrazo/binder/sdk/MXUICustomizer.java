/*
 * Holds process-wide UI customization for the SDK in one lazily created object: visibility flags,
 * text size, video and invite switches, color settings, a resource-upload target and many
 * host-supplied listeners and callbacks. Nearly every public static method calls getInstance() and
 * then reads or writes a single field, so all callers share the same values for the life of the
 * class. A few setters do more. setForceTablet requires an OpenChatEventListener to be registered
 * first, setCustomizeTextSize posts a bus event, and setSilentMessageForceInvisible writes through
 * to Flaggr instead of a field.
 */
package com.belrazo.binder.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View.OnClickListener;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor and the instance field are protected, so only this class, its package or
 * subclasses can create or replace the held object. Outside callers work only through the static
 * accessors below.
 */
public class MXUICustomizer {
    /**
     * Used only for debug tracing in a handful of listener setters; it has no effect on stored
     * values.
     */
    private static Logger logger = LoggerFactory.getLogger(MXUICustomizer.class);
    /**
     * The force-invisible flags default to false, so each element counts as visible until a host
     * passes true to the matching setter. The is...ForceInvisible getters return them unchanged.
     */
    private boolean appReviewForceInvisible;
    private boolean appVersionForceInvisible;
    private boolean copyrightForceInvisible;

    private boolean yourPlanForceInvisible;
    private boolean faqForceInvisible;

    private boolean clipForceInvisible;

    /**
     * Maps each size choice to a fixed number: NORMAL is 15, LARGE is 17 and EXTRALARGE is 19.
     * getCustomizeTextSize returns this number, not the enum.
     */
    public enum CustomTextSize {
        TEXTSIZE_NORMAL(15),
        TEXTSIZE_LARGE(17),
        TEXTSIZE_EXTRALARGE(19);

        private float textSize;

        /**
         * The int literals in the constants are widened to float here, so TEXTSIZE_LARGE stores
         * 17.0f.
         */
        private CustomTextSize(float size) {
            textSize = size;
        }

        public float getSize() {
            return textSize;
        }
    }

    /**
     * Starts at NORMAL, so getCustomizeTextSize returns 15.0f before any setter call. Callers must
     * not set it to null, because the getter calls getSize() on this field.
     */
    private CustomTextSize textSize = CustomTextSize.TEXTSIZE_NORMAL;

    /**
     * String keys offered to SDK users as constants. This class never reads them itself.
     */
    public static final String MEET_STYLE_VIEW_BACKGROUND_COLOR = "meet_style_view_background_color";
    public static final String MEET_STYLE_TOP_TOOLBAR_BACKGROUND_COLOR = "meet_style_top_toolbar_background_color";
    public static final String MEET_STYLE_BOTTOM_TOOLBAR_BACKGROUND_COLOR = "meet_style_bottom_toolbar_background_color";
    public static final String MEET_STYLE_LEAVE_END_TEXT_COLOR = "meet_style_leave_end_text_color";
    public static final String MEET_STYLE_HIGHLIGHT_COLOR = "meet_style_high_light_color";

	/**
	 * Stays null until the first getInstance() call creates it. After that, every static accessor
	 * goes through this one object.
	 */
	protected static MXUICustomizer instance;

    /**
     * Each listener and callback field stays null until its setter runs. The matching getters
     * return null in that case, so code that invokes them must check first.
     */
    private OpenChatEventListener openChatEventListener;
    private OnClickListener onChatExpandButtonListener;
    private MXUIFeatureCustomizeConfigure customizeUIConfig;
    private OnMessageReceivedCallback onMessageReceivedCallback;
    private OnSendMessageCallback onSendMessageCallback;
    private UserActionExceededCallback userActionExceededCallback;
    private OnRequestMeetRecordingUrlCallback onRequestMeetRecordingUrlCallback;
    private OnStartMeetListener onStartMeetListener;
    private OnEndMeetListener onEndMeetListener;
    private MeetTabSelectedCallback meetTabSelectedCallback;
    private UserAvatarLongClickCallback userAvatarLongClickCallback;
    private OnBinderSettingsClickedCallback onBinderSettingsClickedCallback;

    private OnHeaderBarHeightChangedCallback onHeaderBarHeightChangedCallback;

    private OnMessageSendListener onMessageSendListener;

    /**
     * The listener check happens before the assignment. Calling this before
     * setOpenChatEventListener throws the checked exception and leaves forceTablet as it was. The
     * check itself goes through getInstance(), so it also creates the instance if needed.
     */
    public static void setForceTablet(boolean forceTablet) throws MXException.OpenChatEventListenerMissed {
        if (getOpenChatEventListener() == null) {
            throw new MXException.OpenChatEventListenerMissed();
        }
        getInstance().forceTablet = forceTablet;
    }

    public static boolean isForceTablet() {
        return getInstance().forceTablet;
    }

    /**
     * Defaults to false. It can be changed only through setForceTablet, which first requires an
     * OpenChatEventListener.
     */
    private boolean forceTablet;

    /**
     * Null until setColorSettings is called. The Bundle reference is stored and returned exactly
     * as passed in.
     */
    private Bundle colorSettings;

    protected MXUICustomizer() {

    }

	/**
	 * Creates the object on first use and returns that same object on every later call. As a
	 * result, a value set through any static setter is what every later static getter sees.
	 */
	protected static MXUICustomizer getInstance() {
		if (MXUICustomizer.instance == null) {
			MXUICustomizer.instance = new MXUICustomizer();
		}
		return MXUICustomizer.instance;
	}

    public static void setOpenChatEventListener(OpenChatEventListener listener) {
        MXUICustomizer.getInstance().openChatEventListener = listener;
    }

    public static OpenChatEventListener getOpenChatEventListener() {
        return MXUICustomizer.getInstance().openChatEventListener;
    }

    /**
     * Registered through setMoreButtonClickListener, which also logs a debug line. Reading it back
     * returns null if it was never set.
     */
    private OnClickListener moreButtonClickListener;

    public static void setMoreButtonClickListener(OnClickListener listener) {
        logger.debug("setMoreButtonClickListener()");
        MXUICustomizer.getInstance().moreButtonClickListener = listener;
    }

    public static OnClickListener getMoreButtonClickListener() {
        return MXUICustomizer.getInstance().moreButtonClickListener;
    }

    private OnLeaveMeetFloatViewListener onLeaveMeetFloatViewListener;
    private OnEnterMeetFloatViewListener onEnterMeetFloatViewListener;

    private InviteToChatCallback chatInviteCallback;

    public static void setChatInviteCallback(InviteToChatCallback callback) {
        logger.debug("setChatInviteCallback()");
        MXUICustomizer.getInstance().chatInviteCallback = callback;
    }

    public static InviteToChatCallback getInviteToChatCallback() {
        return MXUICustomizer.getInstance().chatInviteCallback;
    }

    private InviteToMeetCallback meetInviteCallback;

    public static void setMeetInviteCallback(InviteToMeetCallback callback) {
        logger.debug("setMeetInviteCallback()");
        MXUICustomizer.getInstance().meetInviteCallback = callback;
    }

    public static InviteToMeetCallback getMeetInviteCallback() {
        return MXUICustomizer.getInstance().meetInviteCallback;
    }

    /**
     * Shares the InviteToMeetCallback type with meetInviteCallback but has its own slot. Setting
     * either callback leaves the other untouched.
     */
    private InviteToMeetCallback reInviteToMeetCallback;

    public static void setReInviteToMeetCallback(InviteToMeetCallback callback) {
        MXUICustomizer.getInstance().reInviteToMeetCallback = callback;
    }

    public static InviteToMeetCallback getReInviteToMeetCallback() {
        return MXUICustomizer.getInstance().reInviteToMeetCallback;
    }

    private UserProfileCallback userProfileCallback;

    public static void setUserProfileCallback(UserProfileCallback callback) {
        MXUICustomizer.getInstance().userProfileCallback = callback;
    }

    public static UserProfileCallback getUserProfileCallback() {
        return MXUICustomizer.getInstance().userProfileCallback;
    }

    private ShareResourceCallback shareResourceCallback;

	/**
	 * The setter name ends in Listener while the getter name does not; both use the same
	 * shareResourceCallback field.
	 */
	public static void setShareResourceCallbackListener(ShareResourceCallback listener) {
        logger.debug("setShareResourceCallbackListener()");
		MXUICustomizer.getInstance().shareResourceCallback = listener;
	}

	public static ShareResourceCallback getShareResourceCallback() {
		return MXUICustomizer.getInstance().shareResourceCallback;
	}

    /**
     * The explicit null initializer matches Java's default for the field. The getter returns null
     * until a listener is registered.
     */
    private OnClickListener addFileBtnClickedListener = null;

    public static void setAddFileBtnClickedListener(OnClickListener listener) {
        logger.debug("setAddFileBtnClickedListener()");
        MXUICustomizer.getInstance().addFileBtnClickedListener = listener;
    }

	public static OnClickListener getAddFileBtnClickedListener() {
		return MXUICustomizer.getInstance().addFileBtnClickedListener;
	}

    public static void setOnChatExpandButtonListener(OnClickListener listener) {
        MXUICustomizer.getInstance().onChatExpandButtonListener = listener;
    }

    public static OnClickListener getOnChatExpandButtonListener() {
        return MXUICustomizer.getInstance().onChatExpandButtonListener;
    }

    /**
     * False by default, so is360pEnabled reports false until setVideoMode(true) is called.
     */
    private boolean video360pEnabled = false;

    /**
     * If enable the 360p mode of video
     */
    public static void setVideoMode(boolean mode) {
        MXUICustomizer.getInstance().video360pEnabled = mode;
    }

    public static boolean is360pEnabled() {
        return MXUICustomizer.getInstance().video360pEnabled;
    }

    /**
     * Unlike the other boolean switches in this class, this one defaults to true.
     * isExternalInviteEnabled returns true unless setExternalInvite(false) has been called.
     */
    private boolean externalInviteEnabled = true;

    public static void setExternalInvite(boolean enable) {
        MXUICustomizer.getInstance().externalInviteEnabled = enable;
    }

    public static boolean isExternalInviteEnabled() {
        return MXUICustomizer.getInstance().externalInviteEnabled;
    }

    public static OnMessageReceivedCallback getOnMessageReceivedCallback() {
        return MXUICustomizer.getInstance().onMessageReceivedCallback;
    }

    public static void setOnMessageReceivedCallback(OnMessageReceivedCallback onMessageReceivedCallback) {
        MXUICustomizer.getInstance().onMessageReceivedCallback = onMessageReceivedCallback;
    }

    public static OnSendMessageCallback getOnSendMessageCallback() {
        return MXUICustomizer.getInstance().onSendMessageCallback;
    }

    public static void setOnSendMessageCallback(OnSendMessageCallback onSendMessageCallback) {
        MXUICustomizer.getInstance().onSendMessageCallback = onSendMessageCallback;
    }

    /**
     * Has no matching setter in this class. On first use it fetches
     * MXUIFeatureCustomizeConfigure.getInstance() and caches the result. If that fetch returns
     * null, the null check makes the next call try again.
     */
    public static MXUIFeatureCustomizeConfigure getCustomizeUIConfig() {
        if (MXUICustomizer.getInstance().customizeUIConfig == null) {
            MXUICustomizer.getInstance().customizeUIConfig = MXUIFeatureCustomizeConfigure.getInstance();
        }
        return MXUICustomizer.getInstance().customizeUIConfig;
    }

    public static UserActionExceededCallback getUserActionExceededCallback() {
        return MXUICustomizer.getInstance().userActionExceededCallback;
    }

    public static void setUserActionExceededCallback(UserActionExceededCallback callback) {
        MXUICustomizer.getInstance().userActionExceededCallback = callback;
    }

    /**
     * Stores the size first and only then posts the event. Bus subscribers that respond by calling
     * getCustomizeTextSize therefore read the new value.
     */
    public static void setCustomizeTextSize(CustomTextSize textSize) {
        MXUICustomizer.getInstance().textSize = textSize;
        // Posts an ActionEvent with code 149 on the shared bus each time this method runs, even
        // when the size has not changed.
        ActionEvent evt = new ActionEvent(149);
        BusProvider.getInstance().post(evt);
    }

    /**
     * Returns the number held by the enum. For example, after
     * setCustomizeTextSize(TEXTSIZE_EXTRALARGE) this returns 19.0f.
     */
    public static float getCustomizeTextSize() {
        return MXUICustomizer.getInstance().textSize.getSize();
    }

    public static void setOnRequestMeetRecordingUrlCallback(OnRequestMeetRecordingUrlCallback callback) {
        MXUICustomizer.getInstance().onRequestMeetRecordingUrlCallback = callback;
    }

    public static OnRequestMeetRecordingUrlCallback getOnRequestMeetRecordingUrlCallback() {
        return MXUICustomizer.getInstance().onRequestMeetRecordingUrlCallback;
    }

    public static MeetTabSelectedCallback getMeetTabSelectedCallback() {
        return MXUICustomizer.getInstance().meetTabSelectedCallback;
    }

    /**
     * Holds the given Fragment in the shared object until it is replaced. getCustomizeMeetFragment
     * returns null if no fragment was ever set.
     */
    private Fragment customizeMeetFragment;

    public static void setCustomizeMeetFragment( Fragment fragment ) {
        MXUICustomizer.getInstance().customizeMeetFragment = fragment;
    }

    public static Fragment getCustomizeMeetFragment() {
        return MXUICustomizer.getInstance().customizeMeetFragment;
    }

    public static void setMeetTabSelectedCallback(MeetTabSelectedCallback meetTabSelectedCallback){
        MXUICustomizer.getInstance().meetTabSelectedCallback = meetTabSelectedCallback;
    }

    public static UserAvatarLongClickCallback getUserAvatarLongClickCallback() {
        return MXUICustomizer.getInstance().userAvatarLongClickCallback;
    }

    public static void setUserAvatarLongClickCallback(UserAvatarLongClickCallback userAvatarLongClickCallback) {
        MXUICustomizer.getInstance().userAvatarLongClickCallback = userAvatarLongClickCallback;
    }

    public static OnStartMeetListener getOnStartMeetListener() {
        return MXUICustomizer.getInstance().onStartMeetListener;
    }

    public static void setOnStartMeetListener(OnStartMeetListener mOnStartMeetListener) {
        MXUICustomizer.getInstance().onStartMeetListener = mOnStartMeetListener;
    }

    public static OnEndMeetListener getOnEndMeetListener() {
        return MXUICustomizer.getInstance().onEndMeetListener;
    }

    /**
     * The setter is named setOnMeetEndListener but fills the field read by getOnEndMeetListener;
     * both names refer to the same listener.
     */
    public static void setOnMeetEndListener(OnEndMeetListener listener) {
        MXUICustomizer.getInstance().onEndMeetListener = listener;
    }

    public static OnLeaveMeetFloatViewListener getOnLeaveMeetFloatViewListener() {
        return MXUICustomizer.getInstance().onLeaveMeetFloatViewListener;
    }

    public static void setOnLeaveMeetFloatViewListener(OnLeaveMeetFloatViewListener listener) {
        MXUICustomizer.getInstance().onLeaveMeetFloatViewListener = listener;
    }

    public static OnEnterMeetFloatViewListener getOnEnterMeetFloatViewListener() {
        return MXUICustomizer.getInstance().onEnterMeetFloatViewListener;
    }

    public static void setOnEnterMeetFloatViewListener(OnEnterMeetFloatViewListener listener) {
        MXUICustomizer.getInstance().onEnterMeetFloatViewListener = listener;
    }

    public static Bundle getColorSettings() {
        return MXUICustomizer.getInstance().colorSettings;
    }

    public static void setColorSettings(Bundle mColorSettings) {
        MXUICustomizer.getInstance().colorSettings = mColorSettings;
    }

    /**
     * Uses the same accessor pattern as the other getters, only written on one line and calling
     * getInstance() without the class prefix.
     */
    public static OnBinderSettingsClickedCallback getOnBinderSettingsClickedCallback(){return getInstance().onBinderSettingsClickedCallback;};
    public static void setOnBinderSettingsClickedCallback(OnBinderSettingsClickedCallback onBinderSettingsClickedCallback){
        getInstance().onBinderSettingsClickedCallback = onBinderSettingsClickedCallback;
    }
    public static OnHeaderBarHeightChangedCallback getOnHeaderBarHeightChangedCallback() {
        return MXUICustomizer.getInstance().onHeaderBarHeightChangedCallback;
    }
    public static void setOnHeaderBarHeightChangedCallback(OnHeaderBarHeightChangedCallback onHeaderBarHeightChangedCallback) {
        MXUICustomizer.getInstance().onHeaderBarHeightChangedCallback = onHeaderBarHeightChangedCallback;
    }

    /**
     * Each getter and setter pair for the force-invisible flags below just reads or writes its own
     * boolean field. None of these methods checks input or notifies anyone.
     */
    public static boolean isAppReviewForceInvisible() {
        return MXUICustomizer.getInstance().appReviewForceInvisible;
    }
    public static void setAppReviewForceInvisible(boolean appReviewForceInvisible) {
        MXUICustomizer.getInstance().appReviewForceInvisible = appReviewForceInvisible;
    }

    public static boolean isAppVersionForceInvisible() {
        return MXUICustomizer.getInstance().appVersionForceInvisible;
    }
    public static void setAppVersionForceInvisible(boolean appVersionForceInvisible) {
        MXUICustomizer.getInstance().appVersionForceInvisible = appVersionForceInvisible;
    }

    public static boolean isCopyrightForceInvisible() {
        return MXUICustomizer.getInstance().copyrightForceInvisible;
    }
    public static void setCopyrightForceInvisible(boolean copyrightForceInvisible) {
        MXUICustomizer.getInstance().copyrightForceInvisible = copyrightForceInvisible;
    }

    public static boolean isFaqForceInvisible() {
        return MXUICustomizer.getInstance().faqForceInvisible;
    }
    public static void setFaqForceInvisible(boolean faqForceInvisible) {
        MXUICustomizer.getInstance().faqForceInvisible = faqForceInvisible;
    }

    public static boolean isYourPlanForceInvisible() {
        return MXUICustomizer.getInstance().yourPlanForceInvisible;
    }
    public static void setYourPlanForceInvisible(boolean yourPlanForceInvisible) {
        MXUICustomizer.getInstance().yourPlanForceInvisible = yourPlanForceInvisible;
    }

    public static boolean isClipForceInvisible() {
        return MXUICustomizer.getInstance().clipForceInvisible;
    }
    public static void setClipForceInvisible(boolean clipForceInvisible) {
        MXUICustomizer.getInstance().clipForceInvisible = clipForceInvisible;
    }

    /**
     * Has no backing field or getter here. Passing true disables the Flaggr flag keyed by
     * R.bool.enable_silent_message and passing false enables it, so the current state has to be
     * read from Flaggr.
     */
    public static void setSilentMessageForceInvisible(boolean silentMessageForceInvisible) {
        if(silentMessageForceInvisible){
            Flaggr.getInstance().disable(R.bool.enable_silent_message);
        } else {
            Flaggr.getInstance().enable(R.bool.enable_silent_message);
        }
    }

    /**
     * Pairs a BinderObject with a BinderFolder. Both are set only through the constructor and have
     * no setters, and either one may be null because the constructor stores whatever it receives.
     */
    public static class ResourceUploader {
        BinderObject binderObject;
        BinderFolder binderFolder;
        public BinderObject getBinderObject() {
            return binderObject;
        }
        public BinderFolder getBinderFolder() {
            return binderFolder;
        }
        public ResourceUploader(BinderObject mBinder, BinderFolder mFolder) {
            binderObject = mBinder;
            binderFolder = mFolder;
        }
    }

    /**
     * Null until setResourceUploader is first called. After that it always holds a
     * ResourceUploader object, even one built from two null arguments.
     */
    private ResourceUploader resourceUploader;
    public static ResourceUploader getResourceUploader() {
        return MXUICustomizer.getInstance().resourceUploader;
    }

    /**
     * Builds a new holder on every call and replaces the previous one. Code that already fetched
     * the old holder keeps seeing its old pair.
     */
    public static void setResourceUploader(BinderObject mBinder, BinderFolder mFolder) {
        MXUICustomizer.getInstance().resourceUploader = new ResourceUploader(mBinder, mFolder);
    }

    /**
     * The field is named onLocationClickedCallback, while its type is OnLocationClickCallback. It
     * is null until setOnLocationClickedCallback runs.
     */
    private OnLocationClickCallback onLocationClickedCallback;
    public static OnLocationClickCallback getOnLocationClickedCallback() {
        return MXUICustomizer.getInstance().onLocationClickedCallback;
    }

    public static void setOnLocationClickedCallback(OnLocationClickCallback mOnLocationClickedCallback) {
       MXUICustomizer.getInstance().onLocationClickedCallback = mOnLocationClickedCallback;
    }

    /**
     * The VoIP, video and participant status listeners below follow the same pattern. Each one is
     * a single field with a getter and setter, is null until set, and is replaced outright by
     * every setter call.
     */
    private OnVoipStatusChangeListener onVoipStatusChangeListener;
    public static OnVoipStatusChangeListener getOnVoipStatusChangeListener() {
        return MXUICustomizer.getInstance().onVoipStatusChangeListener;
    }
    public static void setOnVoipStatusChangeListener(OnVoipStatusChangeListener onVoipStatusChangeListener) {
        MXUICustomizer.getInstance().onVoipStatusChangeListener= onVoipStatusChangeListener;
    }
    
    private OnVideoStatusChangeListener onVideoStatusChangeListener;
    public static OnVideoStatusChangeListener getOnVideoStatusChangeListener() {
        return MXUICustomizer.getInstance().onVideoStatusChangeListener;
    }
    public static void setOnVideoStatusChangeListener(OnVideoStatusChangeListener onVideoStatusChangeListener) {
        MXUICustomizer.getInstance().onVideoStatusChangeListener = onVideoStatusChangeListener;
    }
    
    private OnParticipantStatusChangeListener onParticipantStatusChangeListener;
    public static OnParticipantStatusChangeListener getOnParticipantStatusChangeListener() {
        return MXUICustomizer.getInstance().onParticipantStatusChangeListener;
    }
    public static void setOnParticipantStatusChangeListener(OnParticipantStatusChangeListener onParticipantStatusChangeListener) {
        MXUICustomizer.getInstance().onParticipantStatusChangeListener = onParticipantStatusChangeListener;
    }
    
    public static OnMessageSendListener getOnMessageSendListener() {
        return MXUICustomizer.getInstance().onMessageSendListener;
    }
    public static void setOnMessageSendListener(OnMessageSendListener onMessageSendListener) {
        MXUICustomizer.getInstance().onMessageSendListener = onMessageSendListener;
    }

    /**
     * Null until a host registers a callback. getMeetOptionCallback returns that reference without
     * wrapping or copying it.
     */
    private MeetOptionCallback meetOptionCallback;

    public static MeetOptionCallback getMeetOptionCallback() {
        return MXUICustomizer.getInstance().meetOptionCallback;
    }

    public static void setMeetOptionCallback(MeetOptionCallback meetOptionCallback) {
        MXUICustomizer.getInstance().meetOptionCallback = meetOptionCallback;
    }

    /**
     * Stored exactly as given. This class never calls the callback itself, so
     * getOnFileSizeLimitationCheckCallback returns null until it is set.
     */
    private OnFileSizeLimitationCheckCallback onFileSizeLimitationCheckCallback;

    public static OnFileSizeLimitationCheckCallback getOnFileSizeLimitationCheckCallback() {
        return MXUICustomizer.getInstance().onFileSizeLimitationCheckCallback;
    }

    public static void setOnFileSizeLimitationCheckCallback(OnFileSizeLimitationCheckCallback mOnFileSizeLimitationCheckCallback) {
        MXUICustomizer.getInstance().onFileSizeLimitationCheckCallback = mOnFileSizeLimitationCheckCallback;
    }


    /**
     * Defaults to 1800. The setter stores any long unchecked, including zero or a negative value,
     * and the getter returns exactly what was last stored.
     */
    private long textMessageAllowModifyTime = 1800;
    public static long getTextMessageAllowModifyTime() {
        return MXUICustomizer.getInstance().textMessageAllowModifyTime;
    }

    public static void setTextMessageAllowModifyTime(long mTextMessageAllowModifyTime) {
        MXUICustomizer.getInstance().textMessageAllowModifyTime = mTextMessageAllowModifyTime;
    }
}
