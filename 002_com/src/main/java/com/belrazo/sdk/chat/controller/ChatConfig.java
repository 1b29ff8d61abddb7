/*
 * Collects chat screen options in one mutable object: feature switches as booleans, colors and
 * expiry times as ints, a bit mask of annotation tools, an input layout choice and two lists of
 * extra file entries. Every field gets its default at declaration and has a plain getter and
 * setter with no validation or copying, so the object holds exactly what callers last stored.
 * Nested types define the allowed enum values, the AddFileEntry item type and the annotation tool
 * flags. Only setMapType reaches outside the object, handing its value to a new ChatConfigHelper.
 */
package com.belrazo.sdk.chat.controller;

import android.view.View;

import com.belrazo.sdk.chat.impl.ChatConfigHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatConfig {

    /**
     * Sentinel for unset colors; here it is 0, while Appearance uses -1, so code that checks for
     * an unset color must compare with the constant of the class the value came from.
     */
    public static final int INVALID_COLOR = 0;

    /**
     * Feature switches start on unless set otherwise below; location, emoji, read receipts and
     * favorites are the ones that start off.
     */
    private boolean mImportFromOtherChatEnabled = true;
    private boolean mTabsEnabled = true;
    private boolean mChatCreationFeedEnabled = true;

    private boolean mVoiceMessageEnabled = true;

    /**
     * Every color field, including the system message and tab colors further down, starts at
     * INVALID_COLOR (0) and takes whatever int a setter passes.
     */
    private int mChatActorNameTextColor = INVALID_COLOR;
    private int mChatBackgroundColor = INVALID_COLOR;
    private int mIncomingChatMessageBackgroundColor = INVALID_COLOR;
    private int mIncomingChatMessageTextColor = INVALID_COLOR;
    private int mOutgoingChatMessageBackgroundColor = INVALID_COLOR;
    private int mOutgoingChatMessageTextColor = INVALID_COLOR;

    private boolean mLocationEnabled = false;

    /**
     * Both entry lists stay null until their setters run, so callers of the getters must handle
     * null.
     */
    private List<AddFileEntry> mQuickLinkEntries;

    private List<AddFileEntry> mExtraAddFileEntries;

    /**
     * Starts at STYLE_DEFAULT; see setInputLayout for what a null value does to toString.
     */
    private InputLayout mInputLayout = InputLayout.STYLE_DEFAULT;

    private int mSystemMessageTextColor = INVALID_COLOR;

    private boolean mEmojiEnabled = false;

    private boolean mReadReceiptEnabled = false;

    /**
     * Expire times, including the file delete one below, default to -1 and are stored as given
     * with no range check.
     */
    private int mModifyExpireTime = -1;

    private int mDeleteExpireTime = -1;

    private boolean mDownloadEnabled = true;

    private boolean mShareFileEnabled = true;

    private boolean mAddFileEnabled = true;

    private boolean mAnnotationEnabled = true;

    /**
     * Bit mask built from AnnotationToolConfig flags; the default -1 equals ALL, with every bit
     * set.
     */
    private int mAnnotationToolsConfig = -1;

    private boolean mMessageFeedMenuEnabled = true;

    private boolean mESignEnabled = true;

    private int mFileDeleteExpireTime = -1;

    private boolean mFavoriteEnabled = false;

    private boolean mPositionCommentEnabled = true;

    private boolean mTodoEnabled = true;

    private int mTabBgColor = INVALID_COLOR;

    private int mTabFgColor = INVALID_COLOR;

    private boolean mForwardMessageEnabled = true;

    /**
     * The two layout choices that mInputLayout can hold.
     */
    public enum InputLayout {
        STYLE_DEFAULT,
        STYLE_CLASSIC
    }

    /**
     * Passed on through setMapType rather than stored in a field of this class.
     */
    public enum MapType {
        GOOGLE_MAP,
        TENCENT_MAP
    }

    /**
     * One item for the quick-link or extra add-file lists, holding an icon as a drawable resource
     * id and an image URL, a label as a string resource id and a literal string, and a click
     * listener. Numeric fields default to 0 and object fields to null.
     */
    public static class AddFileEntry {
        private int iconDrawableRes;
        private int labelStringRes;
        private String labelString;
        private View.OnClickListener onClickListener;

        private String iconImageUrl;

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

        public String getLabelString() {
            return labelString;
        }

        public void setLabelString(String labelString) {
            this.labelString = labelString;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        public String getIconImageUrl() {
            return iconImageUrl;
        }

        public void setIconImageUrl(String iconImageUrl) {
            this.iconImageUrl = iconImageUrl;
        }

        /**
         * Entries are equal when both resource ids match and they hold the same listener;
         * labelString and iconImageUrl are not compared, so entries that differ only in those
         * fields count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // The exact class comparison means an instance of a subclass never equals a plain
            // AddFileEntry.
            if (o == null || AddFileEntry.class != o.getClass())
                return false;
            AddFileEntry entry = (AddFileEntry) o;
            if (getIconDrawableRes() != entry.getIconDrawableRes()) {
                return false;
            }
            if (getLabelStringRes() != entry.getLabelStringRes()) {
                return false;
            }
            // Reference comparison, so two separate listener objects that behave alike make the
            // entries unequal, while two null listeners match.
            return getOnClickListener() == entry.getOnClickListener();
        }
    }

    /**
     * Tool flags for mAnnotationToolsConfig, one bit each from bit 1 (2) up to bit 11 (2048);
     * combine them with bitwise OR and test with AND. For example PEN | TEXT | ERASER is 2 + 4 +
     * 32 = 38, and 38 & ARROW (16) is 0, so the arrow is not included.
     */
    public interface AnnotationToolConfig {
        int NONE = 0;
        int PEN = 1 << 1;
        int TEXT = 1 << 2;
        int RECTANGLE = 1 << 3;
        int ARROW = 1 << 4;
        int ERASER = 1 << 5;
        int HIGHLIGHT_PEN = 1 << 6;
        int SPEECH_BUBBLES = 1 << 7;
        int IMAGE = 1 << 8;
        int OVAL = 1 << 9;
        int LINE = 1 << 10;
        int SELECT_TOOL = 1 << 11;
        /**
         * In two's complement -1 has all 32 bits set, so ALL & any flag gives that flag back,
         * whereas NONE (0) gives 0 for every test.
         */
        int ALL = -1;
    }

    public boolean isChatCreationFeedEnabled() {
        return mChatCreationFeedEnabled;
    }

    public void setChatCreationFeedEnabled(boolean enabled) {
        this.mChatCreationFeedEnabled = enabled;
    }

    public boolean isTabsEnabled() {
        return mTabsEnabled;
    }

    public void setTabsEnabled(boolean enabled) {
        this.mTabsEnabled = enabled;
    }

    public boolean isImportFromOtherChatEnabled() {
        return mImportFromOtherChatEnabled;
    }

    public void setImportFromOtherChatEnabled(boolean enabled) {
        this.mImportFromOtherChatEnabled = enabled;
    }

    public boolean isVoiceMessageEnabled() {
        return mVoiceMessageEnabled;
    }

    public void setVoiceMessageEnabled(boolean enabled) {
        this.mVoiceMessageEnabled = enabled;
    }

    public int getChatActorNameTextColor() {
        return mChatActorNameTextColor;
    }

    public void setChatActorNameTextColor(int chatActorNameTextColor) {
        this.mChatActorNameTextColor = chatActorNameTextColor;
    }

    public int getChatBackgroundColor() {
        return mChatBackgroundColor;
    }

    public void setChatBackgroundColor(int chatBackgroundColor) {
        this.mChatBackgroundColor = chatBackgroundColor;
    }

    public int getIncomingChatMessageBackgroundColor() {
        return mIncomingChatMessageBackgroundColor;
    }

    public void setIncomingChatMessageBackgroundColor(int incomingChatMessageBackgroundColor) {
        this.mIncomingChatMessageBackgroundColor = incomingChatMessageBackgroundColor;
    }

    public int getIncomingChatMessageTextColor() {
        return mIncomingChatMessageTextColor;
    }

    public void setIncomingChatMessageTextColor(int incomingChatMessageTextColor) {
        this.mIncomingChatMessageTextColor = incomingChatMessageTextColor;
    }

    public int getOutgoingChatMessageBackgroundColor() {
        return mOutgoingChatMessageBackgroundColor;
    }

    public void setOutgoingChatMessageBackgroundColor(int outgoingChatMessageBackgroundColor) {
        this.mOutgoingChatMessageBackgroundColor = outgoingChatMessageBackgroundColor;
    }

    public int getOutgoingChatMessageTextColor() {
        return mOutgoingChatMessageTextColor;
    }

    public void setOutgoingChatMessageTextColor(int outgoingChatMessageTextColor) {
        this.mOutgoingChatMessageTextColor = outgoingChatMessageTextColor;
    }

    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    public void setLocationEnabled(boolean enabled) {
        this.mLocationEnabled = enabled;
    }

    /**
     * Creates a fresh ChatConfigHelper on each call and hands it the map type; nothing is kept in
     * this ChatConfig, so the choice appears in no getter here and not in toString.
     */
    public void setMapType(MapType mapType) {
        new ChatConfigHelper().setMapType(mapType);
    }

    public List<AddFileEntry> getQuickLinkEntries() {
        return mQuickLinkEntries;
    }

    /**
     * Keeps the passed list itself, not a copy, so later changes to it show through
     * getQuickLinkEntries; the parameter must be an ArrayList even though the getter returns List.
     */
    public void setQuickLinkEntries(ArrayList<AddFileEntry> entries) {
        this.mQuickLinkEntries = entries;
    }

    public List<AddFileEntry> getExtraAddFileEntries() {
        return mExtraAddFileEntries;
    }

    /**
     * Same reference handling as setQuickLinkEntries: the list is kept as passed and a later
     * change to it shows through the getter.
     */
    public void setExtraAddFileEntries(ArrayList<AddFileEntry> entries) {
        this.mExtraAddFileEntries = entries;
    }

    public InputLayout getInputLayout() {
        return mInputLayout;
    }

    /**
     * Accepts null, but toString calls name() on this field, so a null layout makes toString throw
     * NullPointerException.
     */
    public void setInputLayout(InputLayout layout) {
        this.mInputLayout = layout;
    }

    public int getSystemMessageTextColor() {
        return mSystemMessageTextColor;
    }

    public void setSystemMessageTextColor(int systemMessageTextColor) {
        this.mSystemMessageTextColor = systemMessageTextColor;
    }

    public boolean isEmojiEnabled() {
        return mEmojiEnabled;
    }

    public void setEmojiEnabled(boolean emojiEnabled) {
        this.mEmojiEnabled = emojiEnabled;
    }

    public boolean isReadReceiptEnabled() {
        return mReadReceiptEnabled;
    }

    public void setReadReceiptEnabled(boolean enabled) {
        this.mReadReceiptEnabled = enabled;
    }

    public int getModifyExpireTime() {
        return mModifyExpireTime;
    }

    public void setModifyExpireTime(int modifyExpireTime) {
        this.mModifyExpireTime = modifyExpireTime;
    }

    public int getDeleteExpireTime() {
        return mDeleteExpireTime;
    }

    public void setDeleteExpireTime(int deleteExpireTime) {
        this.mDeleteExpireTime = deleteExpireTime;
    }

    public boolean isDownloadEnabled() {
        return mDownloadEnabled;
    }

    public void setDownloadEnabled(boolean enabled) {
        this.mDownloadEnabled = enabled;
    }

    public boolean isShareFileEnabled() {
        return mShareFileEnabled;
    }

    public void setShareFileEnabled(boolean enabled) {
        this.mShareFileEnabled = enabled;
    }

    public boolean isAddFileEnabled() {
        return mAddFileEnabled;
    }

    public void setAddFileEnabled(boolean enabled) {
        this.mAddFileEnabled = enabled;
    }

    public int getAnnotationToolsConfig() {
        return mAnnotationToolsConfig;
    }

    public void setAnnotationToolsConfig(int toolsConfig) {
        this.mAnnotationToolsConfig = toolsConfig;
    }

    public boolean isAnnotationEnabled() {
        return mAnnotationEnabled;
    }

    public void setAnnotationEnabled(boolean annotationEnabled) {
        this.mAnnotationEnabled = annotationEnabled;
    }

    public boolean isMessageFeedMenuEnabled() {
        return mMessageFeedMenuEnabled;
    }

    public void setMessageFeedMenuEnabled(boolean enabled) {
        this.mMessageFeedMenuEnabled = enabled;
    }

    public boolean isESignEnabled() {
        return mESignEnabled;
    }

    public void setESignEnabled(boolean ESignEnabled) {
        this.mESignEnabled = ESignEnabled;
    }

    public int getFileDeleteExpireTime() {
        return mFileDeleteExpireTime;
    }

    public void setFileDeleteExpireTime(int fileDeleteExpireTime) {
        this.mFileDeleteExpireTime = fileDeleteExpireTime;
    }

    public boolean isFavoriteEnabled() {
        return mFavoriteEnabled;
    }

    public void setFavoriteEnabled(boolean favoriteEnabled) {
        this.mFavoriteEnabled = favoriteEnabled;
    }

    public boolean isPositionCommentEnabled() {
        return mPositionCommentEnabled;
    }

    public void setPositionCommentEnabled(boolean enabled) {
        this.mPositionCommentEnabled = enabled;
    }

    public void setTodoEnabled(boolean enabled) {
        this.mTodoEnabled = enabled;
    }

    public boolean isTodoEnabled() {
        return mTodoEnabled;
    }

    public int getTabBackgoundColor() {
        return mTabBgColor;
    }

    public void setTabBackgoundColor(int TabBgColor) {
        this.mTabBgColor = TabBgColor;
    }

    public int getTabForegroundColor() {
        return mTabFgColor;
    }

    public void setTabForegroundColor(int mTabFgColor) {
        this.mTabFgColor = mTabFgColor;
    }

    public boolean isForwardMessageEnabled() {
        return mForwardMessageEnabled;
    }

    public void setForwardMessageEnabled(boolean forwardMessageEnabled) {
        mForwardMessageEnabled = forwardMessageEnabled;
    }

    /**
     * Builds a debug string from a subset of fields; the entry lists, the delete and file delete
     * expire times, and the message feed menu, eSign, to-do, tab color and forward settings are
     * left out.
     */
    @Override
    public String toString() {
        return "ChatConfig{" +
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
                ", mReadReceiptEnabled=" + mReadReceiptEnabled +
                ", mModifyExpireTime=" + mModifyExpireTime +
                ", mDownloadEnabled=" + mDownloadEnabled +
                ", mShareFileEnabled=" + mShareFileEnabled +
                ", mAddFileEnabled=" + mAddFileEnabled +
                ", mAnnotationEnabled=" + mAnnotationEnabled +
                ", mAnnotationToolsConfig=" + mAnnotationToolsConfig +
                ", mFavoriteEnabled=" + mFavoriteEnabled +
                ", mPositionCommentEnabled=" + mPositionCommentEnabled +
                '}';
    }
}
