package com.belrazo.sdk.chat.impl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatDetail;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.DataMapper;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable snapshot of a UserBinder: every field is read once in the constructor, so getters keep
 * returning construction-time values until a new ChatImpl is built. Only the wrapped UserBinder
 * itself is shared and can change underneath.
 */
public class ChatImpl implements Chat {

    /**
     * The tag uses the interface's simple name "Chat", not "ChatImpl".
     */
    private static final String TAG = Chat.class.getSimpleName();
    private final String mId;
    private final boolean mIsIndividualChat;
    private final String mTopic;
    private final boolean mIsOwner;
    private final long mLastFeedTimeStamp;
    private final int mUnreadFeedCount;
    private final String mLastFeedContent;
    private final User mLastFeedMember;
    private final List<User> mLatestUpdatedMembers;
    private final Category mCategory;
    private final int mTotalTodosCount;
    private final int mOpenTodosCount;
    private final int mAssignToMeTodosCount;
    private final UserBinder mUserBinder;
    private final boolean mIsFavorite;
    private final boolean mIsMute;
    private final boolean mIsExternal;
    private final boolean mIsAccepted;
    private final User mOwner;
    private final long mCreatedTime;
    private final long mSignFilesCount;
    private final long mMyTurnSignFilesCount;

    public ChatImpl(@NonNull UserBinder userBinder) {
        this.mUserBinder = userBinder;
        this.mId = userBinder.getBinderId();
        this.mIsIndividualChat = mUserBinder.isConversation();
        this.mTopic = BinderUtil.getDisplayTitle(mUserBinder);
        this.mIsOwner = mUserBinder.isOwner();
        this.mLastFeedTimeStamp = mUserBinder.getLastFeedTimestamp();
        this.mUnreadFeedCount = mUserBinder.getUnreadFeedCount();
        this.mLastFeedContent = BinderFeedUtil.getLastFeedContent(mUserBinder);
        this.mLastFeedMember = DataMapper.getLastFeedMember(mUserBinder);
        this.mLatestUpdatedMembers = DataMapper.getLatestUpdatedMembers(mUserBinder);
        this.mCategory = DataMapper.getCategory(mUserBinder);
        this.mTotalTodosCount = mUserBinder.getTotalTodoCount();
        this.mOpenTodosCount = mUserBinder.getOpenedTodoCount();
        this.mAssignToMeTodosCount = mUserBinder.getAssignedToMeTodoCount();
        this.mIsFavorite = mUserBinder.isFavorite();
        this.mIsMute = mUserBinder.isNotificationOff();
        this.mIsExternal = mUserBinder.isExternal();
        // Accepted only when the binder status is exactly 0. Every other status counts as not
        // accepted.
        this.mIsAccepted = mUserBinder.getStatus() == 0;
        // The owner is wrapped in a new UserImpl for each snapshot.
        this.mOwner = new UserImpl(mUserBinder.getOwner());
        this.mCreatedTime = mUserBinder.getCreatedTime();
        this.mSignFilesCount = mUserBinder.getTotalSignaturesCount();
        this.mMyTurnSignFilesCount = mUserBinder.getWaitingSignaturesCount();
    }

    public UserBinder getUserBinder() {
        return mUserBinder;
    }

    @Override
    public ChatDetail getChatDetail() {
        // A new ChatDetailImpl is created on every call. It is built from this snapshot, not kept
        // in a field.
        return new ChatDetailImpl(this);
    }

    /**
     * Return Chat's id.
     *
     * @return Chat's id.
     */
    @Override
    public String getId() {
        return mId;
    }

    /**
     * The peer member of an individual chat (the first member who isn't me); for a group chat,
     * its owner, who stands for the group. Null when there is no such member.
     */
    @Override
    public ChatMember getIndividualPeerMember() {
        if (mIsIndividualChat) {
            List<BinderMember> members = mUserBinder.getInnerBinder().getMembers();
            for (BinderMember member : members) {
                if (!member.isMyself()) {
                    return new ChatMemberImpl(member);
                }
            }
            return null;
        }
        BinderMember owner = mUserBinder.getOwner();
        return owner != null ? new ChatMemberImpl(owner) : null;
    }

    /**
     * Return if this is an individual chat.
     *
     * @return true for one2one chat, false for group chat.
     */
    @Override
    public boolean isIndividualChat() {
        return mIsIndividualChat;
    }

    /**
     * Return Chat's topic.
     *
     * @return Chat's topic.
     */
    @Override
    public String getTopic() {
        return mTopic;
    }

    /**
     * Return last feed's time stamp.
     *
     * @return last feed's time stamp.
     */
    @Override
    public long getLastFeedTimeStamp() {
        return mLastFeedTimeStamp;
    }

    /**
     * Return this chat's unread feeds count.
     *
     * @return this chat's unread feeds count.
     */
    @Override
    public int getUnreadFeedCount() {
        return mUnreadFeedCount;
    }

    /**
     * Return last feed's content.
     *
     * @return last feed's content.
     */
    @Override
    public String getLastFeedContent() {
        return mLastFeedContent;
    }

    /**
     * Return last feed's member.
     *
     * @return last feed's member.
     */
    @Override
    public User getLastFeedMember() {
        return mLastFeedMember;
    }

    /**
     * Return this category which the chat belongs to.
     *
     * @return this category which the chat belongs to.
     */
    @Override
    public Category getCategory() {
        return mCategory;
    }

    @Override
    public boolean isFavorite() {
        return mIsFavorite;
    }

    /**
     * Return current chat's mute status.
     *
     * @return current chat's mute status.
     */
    @Override
    public boolean isMute() {
        return mIsMute;
    }

    public boolean isExternal() {
        return mIsExternal;
    }

    /**
     * Return current chat's accept status.
     *
     * @return current chat's accept status.
     */
    @Override
    public boolean isAccepted() {
        return mIsAccepted;
    }

    /**
     * Return chat's to-dos count.
     *
     * @return ChatImpl's to-dos count.
     */
    @Override
    public int getTotalTodosCount() {
        return mTotalTodosCount;
    }

    /**
     * Return chat's open to-dos count.
     *
     * @return chat's open to-dos count.
     */
    @Override
    public int getOpenTodosCount() {
        return mOpenTodosCount;
    }

    /**
     * Return chat's to-dos count assign to me.
     *
     * @return chat's to-dos count assign to me
     */
    @Override
    public int getAssignToMeTodosCount() {
        return mAssignToMeTodosCount;
    }

    /**
     * Return the files count assign to me which need me to sign.
     *
     * @return files count assign to me which need me to sign
     */
    @Override
    public long getMyTurnSignFilesCount() {return mMyTurnSignFilesCount;}

    /**
     * Return the signatures count of files in the chat.
     *
     * @return signatures count of files in the chat.
     */
    @Override
    public long getSignFilesCount() {return mSignFilesCount;}

    /**
     * Return chat's created time.
     *
     * @return chat's created time.
     */
    @Override
    public long getCreatedTime() {
        return mCreatedTime;
    }

    /**
     * Get Chat's owner.
     *
     * @return Chat's owner.
     */
    @Override
    public User getOwner() {
        return mOwner;
    }

    /**
     * fetch resource(Image file) for this chat's cover image
     * @param apiCallback
     */
    @Override
    public void fetchCover(@NonNull final ApiCallback<String> apiCallback) {
        Log.i(TAG, "fetchCover() called with: apiCallback = {}", apiCallback);

        EntityBase.OnDownloadListener downloadListener = new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String requestId, final String path) {
                Log.i(TAG, "fetchCover() completed with result = {}", path);
                // An empty download path falls back to the branding default cover. A non-empty
                // path is passed to the caller unchanged.
                if (TextUtils.isEmpty(path)) {
                    Branding.getInstance().getDefaultBrandingCoverPath(new EntityBase.OnDownloadListener() {
                        @Override
                        public void onProgressUpdate(String requestId, long bytes, long totalBytes) {
                            // Ignored
                        }

                        @Override
                        public void onError(String requestId, int errorCode, String errorMessage) {
                            // Here the branding lookup failed, and the caller gets the original
                            // empty path through onCompleted rather than onError.
                            apiCallback.onCompleted(path);
                        }

                        @Override
                        public void onComplete(String requestId, String result) {
                            // An empty branding result is replaced by the locally generated
                            // default cover. This way this branch always hands the caller a file
                            // path.
                            if (TextUtils.isEmpty(result)) {
                                // To make sure to return a valid object (using the default cover)
                                result = createDefaultCoverPath();
                            }
                            apiCallback.onCompleted(result);
                        }
                    });
                } else {
                    // The thumbnail resource is available
                    apiCallback.onCompleted(path);
                }
            }

            @Override
            public void onProgressUpdate(String requestId, long completed, long max) {
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "fetchCover() failed with errorCode = {}, error message = {}",
                        errorCode, errorMessage);
                // The server code is converted first, because the message is looked up from the
                // converted SDK code, not from the raw one. The same order is used in every error
                // callback below.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        };

        // A conversation with exactly two members shows the other member's picture. Only the first
        // member that is not myself is used. Any other member count, or a group chat, uses the
        // binder thumbnail.
        if (getUserBinder().isConversation() && getUserBinder().getMemberCount() == 2) {
            // 1-1 chat with 2 members
            Log.i(TAG, "fetchCover() for 1-1 chat with 2 members");
            for (BinderMember bm : getUserBinder().getInnerBinder().getMembers()) {
                if (!bm.isMyself()) {
                    bm.downloadPicture4x(downloadListener);
                    break;
                }
            }
        } else {
            // 1-1 chat with 1 members or 1-n chat
            Log.i(TAG, "fetchCover() for 1-1 chat with 1 members or for chat");
            getUserBinder().downloadThumbnailPath(downloadListener);
        }
    }

    /**
     * Mark this chat as read.
     * @param apiCallback return success if mark this chat as read successfully, otherwise will return failed.
     */
    @Override
    public void markAsRead(@NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "markAsRead() called with: apiCallback = {}", apiCallback);

        // The result is reported only through apiCallback. The cached mUnreadFeedCount of this
        // snapshot is not changed.
        getUserBinder().markAsRead(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "markAsRead: success");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "markAsRead: onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void markAsFavorite(boolean isFavorite, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "markAsFavorite() called with: isFavorite = {} apiCallback = {}", isFavorite, apiCallback);
        UserBindersInteractor userBindersInteractor = InteractorFactory.getInstance().makeUserBindersInteractor();
        // The favorite flag cached in mIsFavorite stays as it was. A new ChatImpl is needed to see
        // the updated value.
        userBindersInteractor.markBinderAsFavorite(getUserBinder(), isFavorite, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "markAsFavorite() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "markAsFavorite: onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public Map<String, String> getTags() {
        Log.i(TAG, "getTags() called.");
        // A new map is built on every call, and an empty tag list gives an empty map.
        Map<String, String> tagsMap = new HashMap<>();
        List<BinderTag> binderTagList = mUserBinder.getTags();
        for (BinderTag tag : binderTagList) {
            try {
                String tagName = tag.getName();
                // Names with the "API_" prefix are stored without it, so "API_region" becomes
                // "region". Names without the prefix are kept as they are. After stripping,
                // "API_x" and "x" share one key, and the tag read later overwrites the earlier
                // one.
                if (tagName != null && tagName.startsWith("API_")) {
                    // startsWith guarantees indexOf returns 0 here, so this is the same as
                    // substring(4).
                    tagName = tagName.substring(tagName.indexOf("API_") + 4);
                }
                String tagValue = tag.getValue();
                // Tags with a null name or a null value are left out of the map.
                if (tagName != null && tagValue != null) {
                    tagsMap.put(tagName, tagValue);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
        return tagsMap;
    }

    /**
     * Same request as markAsFavorite, but not part of the Chat interface. It passes mUserBinder
     * directly instead of getUserBinder(), which returns the same field.
     */
    public void setFavorite(boolean isFavorite, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "setFavorite() called with favorite = {}, callback = {}.", isFavorite, apiCallback);

        UserBindersInteractor userBindersInteractor =
                InteractorFactory.getInstance().makeUserBindersInteractor();
        userBindersInteractor.markBinderAsFavorite(mUserBinder, isFavorite, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "setFavorite() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setFavorite() success: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void setMute(boolean isMute, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "setMute() called with mute = {}, callback = {}.", isMute, apiCallback);

        UserBindersInteractor userBindersInteractor =
                InteractorFactory.getInstance().makeUserBindersInteractor();
        // mIsMute keeps its construction-time value after this call succeeds.
        userBindersInteractor.mute(mUserBinder, isMute, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "setMute() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setMute() success: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Move current chat to category.
     *
     * @param category The category move to;
     * @param apiCallback The call back, return success if move to category successfully,
     *                    return failed otherwise.
     */
    @Override
    public void moveToCategory(Category category, final ApiCallback<Void> apiCallback) {
        // The category must be non-null, because getName is called for the log before anything
        // else.
        Log.i(TAG, "moveChatTo() called with chat = {}, category = {},  callback = {}",
                getTopic(), category.getName(), apiCallback);

        // Only CategoryImpl is accepted. Any other Category implementation fails this cast before
        // the interactor is called.
        UserCategory userCategory = ((CategoryImpl) category).getUserCategory();
        InteractorFactory.getInstance().makeUserCategoriesInteractor()
                .assignToCategory(getUserBinder(), userCategory, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "moveToCategory() success.");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "moveToCategory() failed with errorCode = {}, errorMessage = {}",
                                errorCode, errorMessage);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
    }

    /**
     * Writes the bundled default thumbnail once to a fixed file in the cache dir and reuses it on
     * later calls. Because the cache dir may be cleared, the file is recreated whenever it is
     * missing.
     */
    private String createDefaultCoverPath() {
        Resources resources = ApplicationDelegate.getContext().getResources();
        String realPath = ApplicationDelegate.getContext().getCacheDir().getPath() +
                "/default_binder_cover.png";
        File file = new File(realPath);
        // An existing file is returned as is, without checking its content.
        if (file.exists()) {
            return realPath;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.home_default_thumb_image);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                // ignored
            }
        }
        return realPath;
    }

    /**
     * Equality depends only on the wrapped UserBinder. Two ChatImpl snapshots of the same binder
     * taken at different times compare equal even when their cached counts or topics differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatImpl anotherChat = (ChatImpl) o;
        return this.mUserBinder.equals(anotherChat.mUserBinder);
    }

    @Override
    public String toString() {
        return "Chat{" +
                "mId='" + mId + '\'' +
                ", mIsIndividualChat=" + mIsIndividualChat +
                ", mTopic='" + mTopic + '\'' +
                ", mIsOwner=" + mIsOwner +
                ", mLastFeedTimeStamp=" + mLastFeedTimeStamp +
                ", mUnreadFeedCount=" + mUnreadFeedCount +
                ", mLastFeedContent='" + mLastFeedContent + '\'' +
                ", mLastFeedMember=" + mLastFeedMember +
                ", mLatestUpdatedMembers=" + mLatestUpdatedMembers +
                ", mCategory=" + mCategory +
                ", mOpenTodosCount=" + mOpenTodosCount +
                ", mAssignToMeTodosCount=" + mAssignToMeTodosCount +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the two binder ids cross the parcel. The order here must match the reads in
        // createFromParcel: id first, then objectId.
        dest.writeString(mUserBinder.getId());
        dest.writeString(mUserBinder.getObjectId());
    }

    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            // The rebuilt chat wraps a new UserBinder with just these two ids set. All snapshot
            // fields are taken from that bare binder, not from the chat that was written.
            String id = source.readString();
            String objectId = source.readString();
            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(objectId);
            return new ChatImpl(binder);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
