/*
 * Collects host-app UI customization hooks for the SDK, keeping some on one lazily created shared
 * instance and passing others on to SDKFeatureConfig. The static setters and getters read and
 * write listener fields on the object returned by getInst, so every caller sees the same values.
 * The instance setters for the more button, chat and meet invites, user profile, resource sharing
 * and add-file button keep nothing here and hand the callback straight to
 * SDKFeatureConfig.getInstance(). setForceTablet needs an open-chat listener registered first, and
 * getCustomizeUIConfig fetches the feature configuration once and caches it.
 */
package com.belrazo.binder.sdk;

import android.util.Log;
import android.view.View;

import com.belrazo.binder.MXUIFeatureCustomizeConfigure;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.sdk.MXException;

public class MXUICustomizer {
    private static final String TAG = MXUICustomizer.class.getSimpleName();

    /**
     * Shared instance that getInst creates on its first call; because it is protected, a subclass
     * or a class in this package can assign it before first use, and getInst will then return that
     * object instead of creating a new one.
     */
    protected static MXUICustomizer INST;

    /**
     * Filled on first call to getCustomizeUIConfig and returned unchanged after that.
     */
    private MXUIFeatureCustomizeConfigure mUIFeatureCustomizeConfig;
    /**
     * Starts false and changes only through setForceTablet, which refuses the change while no
     * open-chat listener is set.
     */
    private boolean mIsForceTablet = false;
    private OpenChatEventListener mOpenChatEventListener;
    private View.OnClickListener mOnChatExpandButtonCilckListener;
    private OnMessageReceivedCallback onMessageReceivedCallback;
    private OnSendMessageCallback onSendMessageCallback;
    /**
     * Protected, so instances come from getInst or from subclasses.
     */
    protected MXUICustomizer() {
    }

    /**
     * Every static accessor in this class goes through here, so all of them read and write the
     * fields of the same object.
     */
    protected static MXUICustomizer getInst() {
        if (INST == null) INST = new MXUICustomizer();
        return INST;
    }

    /**
     * The listener check runs before the flag is written, so a call with no listener registered
     * throws and leaves the previous value in place; this holds for false as well as true, so
     * setOpenChatEventListener must be called first.
     */
    public static void setForceTablet(boolean isForceTablet)
            throws MXException.OpenChatEventListenerMissed {
        if (getOpenChatEventListener() == null) {
            throw new MXException.OpenChatEventListenerMissed();
        }

        getInst().mIsForceTablet = isForceTablet;
    }

    public static boolean isForceTablet() {
        return getInst().mIsForceTablet;
    }

    /**
     * Passing null clears the listener, after which setForceTablet throws until a new one is set.
     */
    public static void setOpenChatEventListener(OpenChatEventListener listener) {
        getInst().mOpenChatEventListener = listener;
    }

    public static OpenChatEventListener getOpenChatEventListener() {
        return getInst().mOpenChatEventListener;
    }

    /**
     * Unlike the static setters, this and the following instance setters store nothing on this
     * object; the listener is kept by SDKFeatureConfig, so no getter in this class returns it.
     */
    public void setMoreButtonClickListener(View.OnClickListener listener) {
        Log.d(TAG, "setMoreButtonClickListener()");
        SDKFeatureConfig.getInstance().setMoreButtonClickListener(listener);
    }

    public void setChatInviteCallback(InviteToChatCallback callback) {
        Log.d(TAG, "setChatInviteCallback()");
        SDKFeatureConfig.getInstance().setInviteToChatCallback(callback);
    }

    public void setMeetInviteCallback(InviteToMeetCallback callback) {
        Log.d(TAG, "setMeetInviteCallback()");
        SDKFeatureConfig.getInstance().setInviteToMeetCallback(callback);
    }

    public void setUserProfileCallback(UserProfileCallback callback) {
        SDKFeatureConfig.getInstance().setUserProfileCallback(callback);
    }

    /**
     * Registers the callback as SDKFeatureConfig's share-resource callback.
     */
    public void setShareResourceCallbackListener(ShareResourceCallback callback) {
        Log.d(TAG, "setAddFileBtnClickedListener()");
        SDKFeatureConfig.getInstance().setShareResourceCallback(callback);
    }

    public void setAddFileBtnClickedListener(View.OnClickListener listener) {
        Log.d(TAG, "setAddFileBtnClickedListener()");
        SDKFeatureConfig.getInstance().setAddFileBtnClickedListener(listener);
    }
    /**
     * Stored on the shared instance and read back through getOnChatExpandButtonListener; a later
     * call replaces the earlier listener, and null clears it.
     */
    public static void setOnChatExpandButtonListener(View.OnClickListener listener){
        getInst().mOnChatExpandButtonCilckListener = listener;
    }
    public static View.OnClickListener getOnChatExpandButtonListener(){
        return getInst().mOnChatExpandButtonCilckListener;
    }
    /**
     * Returns null until setOnMessageReceivedCallback has been called with a listener.
     */
    public static OnMessageReceivedCallback getOnMessageReceivedCallback(){
        return getInst().onMessageReceivedCallback;
    }

    public static void setOnMessageReceivedCallback(OnMessageReceivedCallback onMessageReceivedCallback) {
        getInst().onMessageReceivedCallback = onMessageReceivedCallback;
    }

    /**
     * Returns null until setOnSendMessageCallback has been called with a listener.
     */
    public static OnSendMessageCallback getOnSendMessageCallback() {
        return getInst().onSendMessageCallback;
    }

    public static void setOnSendMessageCallback(OnSendMessageCallback onSendMessageCallback) {
        getInst().onSendMessageCallback = onSendMessageCallback;
    }

    /**
     * Only the first call with an empty field asks MXUIFeatureCustomizeConfigure for its instance;
     * later calls return that cached object even if getInstance would now return another.
     */
    public static MXUIFeatureCustomizeConfigure getCustomizeUIConfig() {
        if (getInst().mUIFeatureCustomizeConfig == null) {
            getInst().mUIFeatureCustomizeConfig = MXUIFeatureCustomizeConfigure.getInstance();
        }

        return getInst().mUIFeatureCustomizeConfig;
    }
}
