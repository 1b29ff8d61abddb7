package com.belrazo.sdk.chat.controller;

import android.view.View;

import com.belrazo.sdk.chat.impl.ChatConfigHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the config about chat UI and their functions.
 */
public class ChatConfig {
    /**
     * Zero marks a color as unset so the theme color applies, which means the ARGB value 0 (fully
     * transparent black) always reads as unset and can never be chosen.
     */
    public static final int INVALID_COLOR = 0;

    public enum InputLayout {
        STYLE_DEFAULT, // Default chat input layout style
        STYLE_CLASSIC, // Classic chat input layout style
    }

    public enum MapType {
        GOOGLE_MAP,
        TENCENT_MAP
    }

    private boolean mImportFromOtherChatEnabled;
    private boolean mTabsEnabled;
    private boolean mChatCreationFeedEnabled;
    private boolean mVoiceMessageEnabled;
    /**
     * Color fields hold Android ARGB ints, for example 0xFF000000 for opaque black; any of them
     * left at INVALID_COLOR falls back to the theme.
     */
    private int mChatActorNameTextColor;
    private int mChatBackgroundColor;
    private int mIncomingChatMessageBackgroundColor;
    private int mIncomingChatMessageTextColor;
    private int mOutgoingChatMessageBackgroundColor;
    private int mOutgoingChatMessageTextColor;
    private boolean mLocationEnabled;
    private List<AddFileEntry> mExtraAddFileEntries;
    private InputLayout mInputLayout;
    private int mSystemMessageTextColor;
    private boolean mEmojiEnabled;
    private boolean mReadStatusEnabled;
    private int mModifyExpireTime;
    private boolean mDownloadEnabled;
    private boolean mShareFileEnabled;
    private boolean mAnnotationEnabled;
    private boolean mFavoriteEnabled;
    private boolean mMessageFeedMenuEnabled;

    /**
     * Generates a new instance holding default config.
     */
    public ChatConfig() {
        // Defaults: most features on; location, emoji and read receipts off; every color unset; no
        // extra add-file entries; modify expire time 0.
        mImportFromOtherChatEnabled = true;
        mTabsEnabled = true;
        mChatCreationFeedEnabled = true;
        mVoiceMessageEnabled = true;
        mChatActorNameTextColor = INVALID_COLOR;
        mChatBackgroundColor = INVALID_COLOR;
        mIncomingChatMessageBackgroundColor = INVALID_COLOR;
        mIncomingChatMessageTextColor = INVALID_COLOR;
        mOutgoingChatMessageBackgroundColor = INVALID_COLOR;
        mOutgoingChatMessageTextColor = INVALID_COLOR;
        mLocationEnabled = false;
        // Null rather than an empty list, so readers of getExtraAddFileEntries must handle null.
        mExtraAddFileEntries = null;
        mInputLayout = InputLayout.STYLE_DEFAULT;
        mSystemMessageTextColor = INVALID_COLOR;
        mEmojiEnabled = false;
        mReadStatusEnabled = false;
        mModifyExpireTime = 0;
        mDownloadEnabled = true;
        mShareFileEnabled = true;
        mAnnotationEnabled = true;
        mFavoriteEnabled = true;
        mMessageFeedMenuEnabled = true;
    }

    public boolean isChatCreationFeedEnabled() {
        return mChatCreationFeedEnabled;
    }

    public void setChatCreationFeedEnabled(boolean chatCreationFeedEnabled) {
        mChatCreationFeedEnabled = chatCreationFeedEnabled;
    }

    public boolean isTabsEnabled() {
        return mTabsEnabled;
    }

    public void setTabsEnabled(boolean tabsEnabled) {
        mTabsEnabled = tabsEnabled;
    }

    public boolean isImportFromOtherChatEnabled() {
        return mImportFromOtherChatEnabled;
    }

    public void setImportFromOtherChatEnabled(boolean importFromOtherChatEnabled) {
        mImportFromOtherChatEnabled = importFromOtherChatEnabled;
    }

    public boolean isVoiceMessageEnabled() {
        return mVoiceMessageEnabled;
    }

    public void setVoiceMessageEnabled(boolean voiceMessageEnabled) {
        mVoiceMessageEnabled = voiceMessageEnabled;
    }

    public int getChatActorNameTextColor() {
        return mChatActorNameTextColor;
    }

    /**
     * A valid color value represents the chat actor name text color, {@link #INVALID_COLOR} means using default theme color.
     * @param chatActorNameTextColor the actor name text color.
     */
    public void setChatActorNameTextColor(int chatActorNameTextColor) {
        mChatActorNameTextColor = chatActorNameTextColor;
    }

    public int getChatBackgroundColor() {
        return mChatBackgroundColor;
    }

    /**
     * A valid color value represents the chat background color, {@link #INVALID_COLOR} means using default theme color.
     * @param chatBgColor the chat background color.
     */
    public void setChatBackgroundColor(int chatBgColor) {
        mChatBackgroundColor = chatBgColor;
    }

    public int getIncomingChatMessageBackgroundColor() {
        return mIncomingChatMessageBackgroundColor;
    }

    /**
     * A valid color value represents the incoming chat message background color, {@link #INVALID_COLOR} means using default theme color.
     * @param incomingChatMsgBgColor the incoming chat message background color.
     */
    public void setIncomingChatMessageBackgroundColor(int incomingChatMsgBgColor) {
        mIncomingChatMessageBackgroundColor = incomingChatMsgBgColor;
    }

    public int getIncomingChatMessageTextColor() {
        return mIncomingChatMessageTextColor;
    }

    /**
     * A valid color value represents the incoming chat message text color, {@link #INVALID_COLOR} means using default theme color.
     * @param incomingChatMsgTextColor the incoming chat message text color.
     */
    public void setIncomingChatMessageTextColor(int incomingChatMsgTextColor) {
        mIncomingChatMessageTextColor = incomingChatMsgTextColor;
    }

    public int getOutgoingChatMessageBackgroundColor() {
        return mOutgoingChatMessageBackgroundColor;
    }

    /**
     * A valid color value represents the outgoing chat message background color, {@link #INVALID_COLOR} means using default theme color.
     * @param outgoingChatMsgBgColor the outgoing chat message background color.
     */
    public void setOutgoingChatMessageBackgroundColor(int outgoingChatMsgBgColor) {
        mOutgoingChatMessageBackgroundColor = outgoingChatMsgBgColor;
    }

    public int getOutgoingChatMessageTextColor() {
        return mOutgoingChatMessageTextColor;
    }

    /**
     * A valid color value represents the outgoing chat message text color, {@link #INVALID_COLOR} means using default theme color.
     * @param outgoingChatMsgTextColor the outgoing chat message text color.
     */
    public void setOutgoingChatMessageTextColor(int outgoingChatMsgTextColor) {
        mOutgoingChatMessageTextColor = outgoingChatMsgTextColor;
    }

    /**
     * Returns whether the location sending is enabled.
     * @return
     */
    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    /**
     * Sets whether the location is enabled.
     * @param locationEnabled
     *
     * @hide
     */
    public void setLocationEnabled(boolean locationEnabled) {
        mLocationEnabled = locationEnabled;
    }

    /**
     * Sets the map display type.
     * @param mapType
     *
     * @hide
     */
    public void setMapType(MapType mapType) {
        // The map type is not kept on this object; it is handed to a new ChatConfigHelper, so no
        // getter or toString here reports it.
        ChatConfigHelper chatConfigHelper = new ChatConfigHelper();
        chatConfigHelper.setMapType(mapType);
    }

    /**
     * Returns the very list passed to setExtraAddFileEntries, or null if it was never set.
     */
    public List<AddFileEntry> getExtraAddFileEntries() {
        return mExtraAddFileEntries;
    }

    /**
     * This method will set the list of extra Add File dialog's column entry list.
     *
     * @param extraAddFileEntries The target add file entry list
     */
    public void setExtraAddFileEntries(ArrayList<AddFileEntry> extraAddFileEntries) {
        // Stores the caller's list by reference with no copy, so later edits to that list show up
        // here; null removes all extra entries.
        mExtraAddFileEntries = extraAddFileEntries;
    }

    public InputLayout getInputLayout() {
        return mInputLayout;
    }

    /**
     * Sets the chat input layout style.
     * @param chatInputLayout
     */
    public void setInputLayout(InputLayout chatInputLayout) {
        // Must not be null, since toString calls name() on this value and would throw
        // NullPointerException.
        mInputLayout = chatInputLayout;
    }

    public int getSystemMessageTextColor() {
        return mSystemMessageTextColor;
    }

    /**
     * A valid color value represents the system message text color, {@link #INVALID_COLOR} means using default theme color.
     * @param systemMessageTextColor the system message text color.
     */
    public void setSystemMessageTextColor(int systemMessageTextColor) {
        mSystemMessageTextColor = systemMessageTextColor;
    }

    public boolean isEmojiEnabled() {
        return mEmojiEnabled;
    }

    /**
     * Sets whether the emoji is enabled.
     * @param emojiEnabled
     *
     * @hide
     */
    public void setEmojiEnabled(boolean emojiEnabled) {
        mEmojiEnabled = emojiEnabled;
    }

    /**
     * Backed by mReadStatusEnabled, the name toString prints.
     */
    public boolean isReadReceiptEnabled() {
        return mReadStatusEnabled;
    }

    /**
     * Off by default; this stores into mReadStatusEnabled.
     */
    public void setReadReceiptEnabled(boolean readStatusEnabled) {
        mReadStatusEnabled = readStatusEnabled;
    }

    public int getModifyExpireTime() {
        return mModifyExpireTime;
    }

    /**
     * Sets the message modification expire time for sender.
     * @param modifyExpireTime
     */
    public void setModifyExpireTime(int modifyExpireTime) {
        // Stored as given with no range check; 0 is the default until this is called.
        mModifyExpireTime = modifyExpireTime;
    }

    public boolean isDownloadEnabled() {
        return mDownloadEnabled;
    }

    public void setDownloadEnabled(boolean downloadEnabled) {
        mDownloadEnabled = downloadEnabled;
    }

    public boolean isShareFileEnabled() {
        return mShareFileEnabled;
    }

    public void setShareFileEnabled(boolean shareFileEnabled) {
        mShareFileEnabled = shareFileEnabled;
    }

    public boolean isFavoriteEnabled() {
        return mFavoriteEnabled;
    }

    public void setFavoriteEnabled(boolean favoriteEnabled) {
        mFavoriteEnabled = favoriteEnabled;
    }

    public boolean isMessageFeedMenuEnabled() {
        return mMessageFeedMenuEnabled;
    }

    public void setMessageFeedMenuEnabled(boolean feedMenuEnabled) {
        mMessageFeedMenuEnabled = feedMenuEnabled;
    }


    /**
     * One extra row in the Add File dialog, made of an icon resource id, a label resource id and a
     * click listener.
     */
    public static class AddFileEntry {
        /* Drawable res id of the icon */
        private int iconDrawableRes;
        /* String res id of the label */
        private int labelStringRes;
        /* OnClickListener of this entry */
        private View.OnClickListener onClickListener;

        public int getIconDrawableRes() {
            return iconDrawableRes;
        }

        public void setIconDrawableRes(int iconDrawableRes) {
            this.iconDrawableRes = iconDrawableRes;
        }

        public int getLabelStringRes() {
            return labelStringRes;
        }

        public void setLabelStringRes(int labelStringRes) {
            this.labelStringRes = labelStringRes;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        /**
         * The listener is compared by reference, so two entries with equal resource ids but
         * separate listener objects are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AddFileEntry that = (AddFileEntry) o;

            if (getIconDrawableRes() != that.getIconDrawableRes()) return false;
            if (getLabelStringRes() != that.getLabelStringRes()) return false;
            if (getOnClickListener() != that.getOnClickListener())
                return false;
            return true;
        }
    }

    /**
     * Colors print as signed decimal ints, so opaque white 0xFFFFFFFF appears as -1 and an unset
     * color as 0.
     */
    @Override
    public String toString() {
        return "ChatConfig" +
                "{" +
                ", mImportFromOtherChatEnabled=" + mImportFromOtherChatEnabled +
                ", mTabsEnabled=" + mTabsEnabled +
                ", mChatCreationFeedEnabled=" + mChatCreationFeedEnabled +
                ", mVoiceMessageEnabled=" + mVoiceMessageEnabled +
                ", mChatActorNameTextColor=" + mChatActorNameTextColor +
                ", mChatBackgroundColor=" + mChatBackgroundColor +
                ", mIncomingChatMessageBackgroundColor=" + mIncomingChatMessageBackgroundColor +
                ", mIncomingChatMessageTextColor=" + mIncomingChatMessageTextColor +
                ", mOutgoingChatMessageBackgroundColor=" + mOutgoingChatMessageBackgroundColor +
                ", mOutgoingChatMessageTextColor=" + mOutgoingChatMessageTextColor +
                ", mLocationEnabled=" + mLocationEnabled +
                ", mInputLayout=" + mInputLayout.name() +
                ", mSystemMessageTextColor=" + mSystemMessageTextColor +
                ", mEmojiEnabled=" + mEmojiEnabled +
                ", mReadStatusEnabled=" + mReadStatusEnabled +
                ", mModifyExpireTime=" + mModifyExpireTime +
                ", mDownloadEnabled=" + mDownloadEnabled +
                ", mShareFileEnabled=" + mShareFileEnabled +
                ", mAnnotationEnabled=" + mAnnotationEnabled +
                ", mFavoriteEnabled=" + mFavoriteEnabled +
                '}';
    }
}
