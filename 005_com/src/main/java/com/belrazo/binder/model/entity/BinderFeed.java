package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mId, mObjectId and mBinderSdk are used here without being declared, so they come from
 * EntityBase; every wrapper built below takes mObjectId as its object id, except those in getMeet
 * and getInnerBinder, which use the SDK's user id.
 */
public class BinderFeed extends EntityBase {
    private static final String TAG = "BinderFeed";
    /**
     * Chooses the source for the time, type, actor, delegate and comment getters: the local fields
     * below when true, the EntityBase properties when false.
     */
    private boolean mIsOffline;

    /**
     * Each wrapper field from here on is reused while the id read from its property equals the
     * wrapper's id. It is replaced when the id differs and set to null when the property is empty,
     * so repeated calls with an unchanged id return the same instance.
     */
    private BinderMember mActor;
    private BinderResource mOriginalResource;
    private BinderResource mResource;
    private BinderPage mFirstPage;
    private BinderComment mBoardComment;
    private BinderComment mPageComment;
    private BinderPositionComment mPositionComment;
    private List<BinderResource> mEmailAttachments;

    private BinderFlow mActivityFlow;
    private SignatureFile mSignatureFile;
    private SignatureFile mOriginalSignatureFile;
    private BinderSignee mSignee;

    /**
     * Built through BinderTransaction.fromBinder rather than a plain constructor, but cached by id
     * in the same way as the other wrappers.
     */
    private BinderTransaction transaction;

    // record arrive time
    private long mCreatedTime;
    // record modify time
    private long mUpdatedTime;

    /**
     * Read by getType only while offline, and written only through setType.
     */
    private int mOfflineType;
    // 0 means the type has not been read yet
    private int mCachedType = 0;

    // Convert status
    private int mConvertStatus = 0;
    /**
     * Holds a fraction that getTotalProgress scales by 100, so 0.25 reports 25 while the convert
     * status is 10.
     */
    private float mFileUploadProgress;
    /**
     * Filled by getDelegate from the owner_delegate property while online; it has no setter, so
     * offline it keeps whatever the last online read left.
     */
    private BinderMember mDelegate;

    private BinderTodo mTodo;
    private BinderTodo mActivityTodo;
    private BinderFolder mFolder;
    private BinderFile mFile;
    private BinderComment mTodoComment;

    /**
     * Unlike the other wrappers, this one is keyed by the feed's object id and not by an item id.
     */
    private BinderObject mBinderObject;
    private UserBinder mUserBoard;
    /**
     * Its object id is the SDK's current user id, not the feed's object id.
     */
    private UserBinder mMeetBoard;
    private BinderComment mFlowComment;

    /**
     * Creates an online feed, so values come from properties and the offline-only setters throw.
     */
    public BinderFeed() {
        this(false); // false: Not offline
    }

    public BinderFeed(boolean offline) {
        mIsOffline = offline;
    }

    /**
     * The returned feed is online and has only its id and object id set; every other getter
     * depends on what the properties hold for those ids.
     */
    public static BinderFeed newInstance(String feedId, String objectId) {
        BinderFeed feed = new BinderFeed();

        feed.setId(feedId);
        feed.setObjectId(objectId);

        return feed;
    }

    /**
     * Linear search by id that getEmailAttachments uses to skip ids already added. Because
     * Objects.equals is used, a null attId matches an attachment whose id is also null.
     */
    private BinderResource findEmailAttachment(String attId) {
        if (mEmailAttachments == null || mEmailAttachments.isEmpty()) {
            return null;
        }

        for (BinderResource att : mEmailAttachments) {
            if (att != null && Objects.equals(att.getId(), attId)) {
                return att;
            }
        }

        return null;
    }

    public boolean isOffline() {
        return mIsOffline;
    }

    /**
     * Only the flag changes. Values last read online stay in mCreatedTime, mUpdatedTime,
     * mBoardComment, mActor and mDelegate and become the offline starting values. mOfflineType
     * stays 0 until setType is called.
     */
    public void setIsOffline(boolean isOffline) {
        if (mIsOffline != isOffline) {
            mIsOffline = isOffline;
        }
    }

    public long getTimestamp() {
        return super.getPropertyLongValue("timestamp");
    }

    /**
     * Online, each call re-reads created_time and stores it, so a later switch to offline keeps
     * the most recent value read.
     */
    public long getCreatedTime() {
        if (!mIsOffline) {
            mCreatedTime = super.getPropertyLongValue("created_time");
        }

        return mCreatedTime;
    }

    /**
     * Legal only offline; online the value would be overwritten from the property on the next
     * read, so the call throws instead.
     */
    public void setCreatedTime(long createdTime) {
        if (mIsOffline) {
            mCreatedTime = createdTime;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public long getUpdatedTime() {
        if (!mIsOffline) {
            mUpdatedTime = super.getPropertyLongValue("updated_time");
        }

        return mUpdatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        if (mIsOffline) {
            mUpdatedTime = updatedTime;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }


    /**
     * Online, the first non-zero type read is cached in mCachedType and later property changes are
     * not seen. A stored type of 0 is never cached, because 0 marks "not read yet", so it is
     * re-read on every call.
     */
    public int getType() {
        if (mIsOffline) {
            return mOfflineType;
        }

        if (mCachedType == 0) {
            mCachedType = getPropertyIntValue("type");
        }

        return mCachedType;
    }

    public void setType(int type) {
        if (mIsOffline) {
            mOfflineType = type;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public String getBinderName() {
        return super.getProperty("board_name");
    }

    public boolean isServerFeed() {
        return super.getPropertyBoolValue("is_server_feed");
    }

    public boolean isTodoFeed() {
        return super.getPropertyBoolValue("is_todo_feed");
    }

    /**
     * Goes through getType, so offline the answer depends on the value given to setType.
     */
    public boolean isPageComment() {
        return getType() == Constants.BinderFeedType.FEED_PAGES_COMMENT;
    }

    public boolean isPositionCommentFeed() {
        return super.getPropertyBoolValue("is_position_comment");
    }

    public boolean isPositionCommentReplyFeed() {
        return super.getPropertyBoolValue("is_position_comment_reply");
    }

    /**
     * Online, the board_comment id decides the result: an empty id yields null, and the same id
     * returns the cached comment. Offline, it returns whatever setBinderComment stored, or the
     * last comment read online.
     */
    public BinderComment getBinderComment() {
        if (!mIsOffline) {
            String commentId = super.getProperty("board_comment");

            if (!TextUtils.isEmpty(commentId)) {
                if (mBoardComment == null || !Objects.equals(mBoardComment.getId(), commentId)) {
                    mBoardComment = new BinderComment();
                    mBoardComment.setId(commentId);
                    mBoardComment.setObjectId(mObjectId);
                }
            } else {
                mBoardComment = null;
            }
        }

        return mBoardComment;
    }

    /**
     * Whether the feed's comment was edited after it was posted.
     */
    public boolean isBinderCommentEdited() {
        // A feed with no comment reports false rather than failing.
        BinderComment comment = getBinderComment();
        return comment != null && comment.isModified();
    }

    public void setBinderComment(BinderComment comment) {
        if (mIsOffline) {
            mBoardComment = comment;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /**
     * files_count is read as a long and narrowed to int, so values outside the int range wrap.
     */
    public int getFileCount() {
        return (int) super.getPropertyLongValue("files_count");
    }


    public int getPageCount() {
        return super.getPropertyIntValue("pages_count");
    }

    /**
     * Has no offline branch, so the first_page property is read whether or not the feed is
     * offline.
     */
    public BinderPage getFirstPage() {
        String pageId = super.getProperty("first_page");

        if (!TextUtils.isEmpty(pageId)) {
            if (mFirstPage == null || !Objects.equals(mFirstPage.getId(), pageId)) {
                mFirstPage = new BinderPage();
                mFirstPage.setId(pageId);
                mFirstPage.setObjectId(mObjectId);
            }
        } else {
            mFirstPage = null;
        }

        return mFirstPage;
    }

    public BinderComment getPageComment() {
        String commentId = super.getProperty("page_comment");

        if (!TextUtils.isEmpty(commentId)) {
            if (mPageComment == null || !Objects.equals(mPageComment.getId(), commentId)) {
                mPageComment = new BinderComment();
                mPageComment.setId(commentId);
                mPageComment.setObjectId(mObjectId);
            }
        } else {
            mPageComment = null;
        }

        return mPageComment;
    }

    /**
     * The local named feedId holds the page_position_comment id, which becomes the position
     * comment's own id.
     */
    public BinderPositionComment getPositionComment() {
        String feedId = super.getProperty("page_position_comment");
        if (!TextUtils.isEmpty(feedId)) {
            if (mPositionComment == null || !Objects.equals(mPositionComment.getId(), feedId)) {
                mPositionComment = new BinderPositionComment();
                mPositionComment.setId(feedId);
                mPositionComment.setObjectId(mObjectId);
            }
        } else {
            mPositionComment = null;
        }
        return mPositionComment;
    }

    public BinderResource getResource() {
        String resId = super.getProperty("resource");

        if (!TextUtils.isEmpty(resId)) {
            if (mResource == null || !Objects.equals(mResource.getId(), resId)) {
                mResource = new BinderResource();
                mResource.setId(resId);
                mResource.setObjectId(mObjectId);
            }
        } else {
            mResource = null;
        }

        return mResource;
    }

    /**
     * Returns null when the feed has no resource id.
     */
    public String getResourceName() {
        String name = null;
        BinderResource res = getResource();

        if (res != null) {
            name = res.getName();
        }

        return name;
    }

    public BinderResource getOriginalResource() {
        String resId = super.getProperty("original_resource");

        if (!TextUtils.isEmpty(resId)) {
            if (mOriginalResource == null || !Objects.equals(mOriginalResource.getId(), resId)) {
                mOriginalResource = new BinderResource();
                mOriginalResource.setId(resId);
                mOriginalResource.setObjectId(mObjectId);
            }
        } else {
            mOriginalResource = null;
        }

        return mOriginalResource;
    }

    public int getPageCommentCount() {
        return (int) super.getPropertyLongValue("page_comments_count");
    }

    /**
     * Uses the name of the linked file entity when a file id is present, and falls back to the
     * feed's own file_name property otherwise; getFeedFileName below always returns the raw
     * property.
     */
    public String getFileName() {
        BinderFile file = getFile();
        if (file != null) {
            return file.getName();
        } else {
            return super.getProperty("file_name");
        }
    }

    public String getFeedFileName() {
        return super.getProperty("file_name");
    }

    public String getFeedSignatureFileName() {
        return super.getProperty("signature_name");
    }

    public boolean isEmailFeed() {
        return super.getPropertyBoolValue("is_email_feed");
    }

    public String getEmailSubject() {
        return super.getProperty("email_subject");
    }

    public String getSenderEmail() {
        return super.getProperty("sender_email");
    }

    /**
     * Returns null on every call, whatever the properties hold.
     */
    public String getSenderName() {
        return null;
    }

    public int getEmailAttachmentCount() {
        return (int) super.getPropertyLongValue("email_attachment_files_count");
    }

    /**
     * The same list instance is cleared and returned on each call, so a second call empties the
     * list an earlier caller still holds. Entries appear only when the listener gets a SUCCESS
     * response containing email_attachment_files. On any other response the list stays empty.
     */
    public List<BinderResource> getEmailAttachments() {
        if (mEmailAttachments == null) {
            mEmailAttachments = new ArrayList<>();
        }

        mEmailAttachments.clear();

        // A fresh random request id is set on each request; the listener's own requestId1 argument
        // is not compared against it.
        final String requestId = UUID.randomUUID().toString();
        JsonRequest retrieveRequest = new JsonRequest("RETRIEVE_LIST");
        retrieveRequest.setRequestId(requestId);
        retrieveRequest.setItemId(mId);
        retrieveRequest.setObjectId(mObjectId);
        retrieveRequest.addDataItem("property", "email_attachment_files");

        mBinderSdk.sendRequest(retrieveRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId1) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> attData =
                            response.getDatas().datasWithKey("email_attachment_files");
                    // A successful response without the key leaves the list as it was after the
                    // clear, which is empty.
                    if (attData == null) {
                        return;
                    }

                    for (JsonResponseData item : attData) {
                        String attId = item.stringValueWithKey("id");
                        // Ids already present are skipped, so an id repeated in the response is
                        // added once: ids a, b, a yield two attachments.
                        if (findEmailAttachment(attId) != null) {
                            continue;
                        }

                        BinderResource att = new BinderResource();
                        att.setObjectId(mObjectId);
                        att.setId(attId);
                        mEmailAttachments.add(att);
                    }
                }
            }
        });

        return mEmailAttachments;
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    public long getFavoriteTimestamp() {
        return super.getPropertyLongValue("favorite_timestamp");
    }

    public boolean isMeetFeed() {
        return super.getPropertyBoolValue("is_meet_feed");
    }

    public boolean isMeetDeleted() {
        return super.getPropertyBoolValue("is_meet_deleted");
    }

    public String getMeetTopic() {
        return super.getProperty("meet_topic");
    }

    public String getMeetId() {
        return super.getProperty("meet_board_id");
    }

    public String getMeetKey() {
        return super.getProperty("meet_key");
    }

    public int getMeetStatus() {
        return super.getPropertyIntValue("meet_status");
    }

    public int getLastMeetStatus() {
        return super.getPropertyIntValue("meet_last_status");
    }

    public long getMeetScheduledStartTime() {
        return super.getPropertyLongValue("meet_schedule_start_time");
    }

    public long getMeetScheduledEndTime() {
        return super.getPropertyLongValue("meet_schedule_end_time");
    }

    public long getMeetStartedTime() {
        return super.getPropertyLongValue("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getPropertyLongValue("meet_ended_time");
    }

    /**
     * For a signature status update whose signature file has the finished status, the file's
     * creator is returned directly and mActor is left untouched. Online, an empty actor id
     * produces a new blank BinderMember on each call, so the online path never returns null.
     */
    public BinderMember getActor() {
        String actorId = null;
        if (getType() == Constants.BinderFeedType.FEED_SIGNATURE_STATUS_UPDATE) {
            SignatureFile file = getSignatureFile();
            if ((file != null) && (file.getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_FINISHED)) {
                return file.getCreator();
            }
        }
        // Offline, this block is skipped and the result is whatever setActor stored or the last
        // online value, which may be null.
        if (!mIsOffline) {
            actorId = super.getProperty("actor");
            if (!TextUtils.isEmpty(actorId)) {
                if (mActor == null || !Objects.equals(mActor.getId(), actorId)) {
                    mActor = new BinderMember();
                    mActor.setId(actorId);
                    mActor.setObjectId(mObjectId);
                }
            } else {
                mActor = new BinderMember();
            }
        }

        // Reachable only offline, since the online branch always assigns mActor; actorId is
        // therefore still null in the first log line.
        if (mActor == null) {
            Log.w(TAG, "getActor(), id={}", actorId);
            Log.w(TAG, "getActor(), mIsOffline={}", mIsOffline);
            Log.w(TAG, "getActor(), feed type={}", getType());
        }

        return mActor;
    }

    /**
     * Offline only; online the actor is rebuilt from the actor property on every read.
     */
    public void setActor(BinderMember actor) {
        if (mIsOffline) {
            mActor = actor;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /**
     * Builds new members on each call, with no caching. A missing effected_users property yields
     * Collections.emptyList(), which cannot be modified.
     */
    public List<BinderMember> getEffectedUsers() {
        ArrayList<String> usersId = getPropertyStringArrayValue("effected_users");
        if (usersId == null) {
            return Collections.emptyList();
        }

        List<BinderMember> value = new ArrayList<>(usersId.size());
        for (String id : usersId) {
            BinderMember member = new BinderMember(mObjectId, id);
            value.add(member);
        }
        return value;
    }

    /**
     * Returns the first affected user, or null when there are none; the whole list is still built
     * to get it.
     */
    public BinderMember getEffectedUser() {
        List<BinderMember> users = getEffectedUsers();
        if (users == null || users.isEmpty()) {
            return null;
        }

        return users.get(0);
    }

    public BinderComment getTodoComment() {
        String commentId = super.getProperty("todo_comment");

        if (!TextUtils.isEmpty(commentId)) {
            if (mTodoComment == null || !Objects.equals(mTodoComment.getId(), commentId)) {
                mTodoComment = new BinderComment();
                mTodoComment.setId(commentId);
                mTodoComment.setObjectId(mObjectId);
            }
        } else {
            mTodoComment = null;
        }

        return mTodoComment;
    }

    /**
     * Prefers the name of the linked folder entity when a folder id exists, else the folder_name
     * property.
     */
    public String getFolderName() {
        BinderFolder folder = getFolder();
        if (folder != null) {
            return folder.getName();
        }

        return super.getProperty("folder_name");
    }

    public int getPinnedFeedContentType() {
        return super.getPropertyIntValue("pinned_content_type");
    }

    /**
     * Returns a new list on every call and never null; a missing files property gives an empty
     * list.
     */
    public List<BinderFile> getFiles() {
        List<BinderFile> files = new ArrayList<>();

        ArrayList<String> fileIds = super.getPropertyStringArrayValue("files");

        if (fileIds != null) {
            for (String fileId : fileIds) {
                BinderFile file = new BinderFile();
                file.setId(fileId);
                file.setObjectId(mObjectId);
                files.add(file);
            }
        }

        return files;
    }

    /**
     * Unlike getEmailAttachments, a new list is made per call and nothing is cached or
     * deduplicated. Pages are appended only when the listener gets a SUCCESS response containing
     * pages, so a caller reading right after return may see fewer pages than the listener later
     * adds.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest retrieveRequest = new JsonRequest("RETRIEVE_LIST");
        retrieveRequest.setRequestId(requestId);
        retrieveRequest.setItemId(mId);
        retrieveRequest.setObjectId(mObjectId);
        retrieveRequest.addDataItem("property", "pages");

        mBinderSdk.sendRequest(retrieveRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId1) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> pageData = response.getDatas().datasWithKey("pages");

                    if (pageData == null) {
                        return;
                    }

                    for (JsonResponseData item : pageData) {
                        String pageId = item.stringValueWithKey("id");
                        BinderPage page = new BinderPage();
                        page.setId(pageId);
                        page.setObjectId(mObjectId);
                        pages.add(page);
                    }
                }
            }
        });

        return pages;
    }

    public BinderTodo getTodo() {
        String todoId = super.getProperty("todo");

        if (!TextUtils.isEmpty(todoId)) {
            if (mTodo == null || !Objects.equals(mTodo.getId(), todoId)) {
                mTodo = new BinderTodo();
                mTodo.setId(todoId);
                mTodo.setObjectId(mObjectId);
            }
        } else {
            mTodo = null;
        }

        return mTodo;
    }


    public BinderTodo getActivityTodo() {
        String todoId = super.getProperty("activity_todo");

        if (!TextUtils.isEmpty(todoId)) {
            if (mActivityTodo == null || !Objects.equals(mActivityTodo.getId(), todoId)) {
                mActivityTodo = new BinderTodo();
                mActivityTodo.setId(todoId);
                mActivityTodo.setObjectId(mObjectId);
            }
        } else {
            mActivityTodo = null;
        }

        return mActivityTodo;
    }

    public BinderFolder getFolder() {
        String folderId = super.getProperty("folder");

        if (!TextUtils.isEmpty(folderId)) {
            if (mFolder == null || !Objects.equals(mFolder.getId(), folderId)) {
                mFolder = new BinderFolder();
                mFolder.setId(folderId);
                mFolder.setObjectId(mObjectId);
            }
        } else {
            mFolder = null;
        }

        return mFolder;
    }

    public BinderFile getFile() {
        String fileId = super.getProperty("file");

        if (!TextUtils.isEmpty(fileId)) {
            if (mFile == null || !Objects.equals(mFile.getId(), fileId)) {
                mFile = new BinderFile();
                mFile.setId(fileId);
                mFile.setObjectId(mObjectId);
            }
        } else {
            mFile = null;
        }

        return mFile;
    }

    public SignatureFile getSignatureFile() {
        String fileId = super.getProperty("feed_signature_file");

        if (!TextUtils.isEmpty(fileId)) {
            if (mSignatureFile == null || !Objects.equals(mSignatureFile.getId(), fileId)) {
                mSignatureFile = new SignatureFile();
                mSignatureFile.setId(fileId);
                mSignatureFile.setObjectId(mObjectId);
            }
        } else {
            mSignatureFile = null;
        }

        return mSignatureFile;
    }

    public SignatureFile getOriginalSignatureFile() {
        String fileId = super.getProperty("feed_original_signature_file");

        if (!TextUtils.isEmpty(fileId)) {
            if (mOriginalSignatureFile == null || !Objects.equals(mOriginalSignatureFile.getId(), fileId)) {
                mOriginalSignatureFile = new SignatureFile();
                mOriginalSignatureFile.setId(fileId);
                mOriginalSignatureFile.setObjectId(mObjectId);
            }
        } else {
            mOriginalSignatureFile = null;
        }

        return mOriginalSignatureFile;
    }

    public BinderSignee getSignee() {
        String fileId = super.getProperty("feed_signature_signee");

        if (!TextUtils.isEmpty(fileId)) {
            if (mSignee == null || !Objects.equals(mSignee.getId(), fileId)) {
                mSignee = new BinderSignee();
                mSignee.setId(fileId);
                mSignee.setObjectId(mObjectId);
            }
        } else {
            mSignee = null;
        }

        return mSignee;
    }

    /**
     * Cached by the meet id like the other wrappers, but scoped to the current user through
     * mBinderSdk.getUserId().
     */
    public UserBinder getMeet() {
        String meetId = super.getProperty("meet");
        if (!TextUtils.isEmpty(meetId)) {
            if (mMeetBoard == null || !Objects.equals(mMeetBoard.getId(), meetId)) {
                mMeetBoard = new UserBinder();
                mMeetBoard.setId(meetId);
                mMeetBoard.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            mMeetBoard = null;
        }

        return mMeetBoard;
    }

    /**
     * Online, getActor never returns null, so the null guard matters only offline when no actor
     * was set.
     */
    public boolean isSentFromMyself() {
        BinderMember user = getActor();

        if (user == null) {
            return false;
        }

        return user.isMyself();
    }

    /**
     * Returns false on every call; the feed's is_favorite and other properties are not consulted.
     */
    public boolean isPinned() {
        return false;
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }
    
    /**
     * An empty object id gives a new BinderObject with no object id on each call, and the cached
     * field is replaced with it.
     */
    public BinderObject getBinderObject() {
        String objectId = getObjectId();

        if (!TextUtils.isEmpty(objectId)) {
            if (mBinderObject == null || !Objects.equals(objectId, mBinderObject.getObjectId())) {
                mBinderObject = new BinderObject();
                mBinderObject.setObjectId(objectId);
            }
        } else {
            mBinderObject = new BinderObject();
        }

        return mBinderObject;
    }

    /**
     * Returns a bare InnerBinder when there is no userboard id, or when the id equals mUserBoard's
     * id. Otherwise it builds a UserBinder scoped to the current user with that session id and
     * returns its inner binder.
     */
    public InnerBinder getInnerBinder() {
        InnerBinder binder = new InnerBinder();
        String sessionId = super.getProperty("userboard");

        if (TextUtils.isEmpty(sessionId)
                || mUserBoard != null && Objects.equals(sessionId, mUserBoard.getId())) {
            return binder;
        }

        UserBinder mUserBoard = new UserBinder();
        mUserBoard.setObjectId(mBinderSdk.getUserId());
        mUserBoard.setId(sessionId);
        binder = mUserBoard.getInnerBinder();

        return binder;
    }

    /**
     * Requires getActor to return non-null; offline with no actor stored, calling getId on the
     * null result throws NullPointerException.
     */
    public String getActorId() {
        return getActor().getId();
    }

    public int getConvertStatus() {
        return mConvertStatus;
    }

    /**
     * Unlike the other setters, this works in both online and offline mode.
     */
    public void setConvertStatus(int status) {
        mConvertStatus = status;
    }

    public void setFileUploadProgress(float progress) {
        mFileUploadProgress = progress;
    }

    /**
     * Maps the convert status to a 0-100 value: status 30 gives 100, status 10 gives the upload
     * fraction times 100 (0.4 gives 40), and any other status gives 0.
     */
    public float getTotalProgress() {
        float progress = 0;
        switch (mConvertStatus) {
            case 30: {
                progress = 100;
            }
            break;
            case 10: {
                progress = mFileUploadProgress * 100;
            }
            break;
            default:
                break;
        }

        return progress;
    }

    public int getCallStatus() {
        return (int) super.getPropertyLongValue("call_log_status");
    }

    public long getCallStartTime() {
        return super.getPropertyLongValue("call_log_start_time");
    }

    public long getCallEndTime() {
        return super.getPropertyLongValue("call_log_end_time");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    /**
     * Mirrors getActor without the signature shortcut. Online, an empty owner_delegate gives a
     * blank member, never null; offline it returns the last online value or null, which triggers
     * the warnings below.
     */
    public BinderMember getDelegate() {
        String delegateId = null;
        if (!mIsOffline) {
            delegateId = super.getProperty("owner_delegate");

            if (!TextUtils.isEmpty(delegateId)) {
                if (mDelegate == null || !Objects.equals(mDelegate.getId(), delegateId)) {
                    mDelegate = new BinderMember();
                    mDelegate.setId(delegateId);
                    mDelegate.setObjectId(mObjectId);
                }
            } else {
                mDelegate = new BinderMember();
            }
        }

        if (mDelegate == null) {
            Log.w(TAG, "getDelegate(), id={}", delegateId);
            Log.w(TAG, "getDelegate(), mIsOffline={}", mIsOffline);
            Log.w(TAG, "getDelegate(), feed type={}", getType());
        }

        return mDelegate;
    }

    public long getViewTokenSequence() {
        return super.getPropertyLongValue("view_token_sequence");
    }

    public String getBoardViewTokens() {
        return super.getProperty("view_tokens_token");
    }

    public long getSequence() {
        return super.getPropertyLongValue("feed_sequence");
    }

    public String getCurrentUserId() {
        return super.getProperty("current_user_id");
    }

    public String getCurrentUserToken() {
        return super.getProperty("current_user_token");
    }

    /**
     * Uses the view_token_actor_file_as value as the member id as it stands. A new member is
     * created on each call, and null is returned when the property is empty.
     */
    public BinderMember getBotUser() {
        String actorName = super.getProperty("view_token_actor_file_as");
        BinderMember actor = null;

        if (!TextUtils.isEmpty(actorName)) {
            actor = new BinderMember();
            actor.setId(actorName);
            actor.setObjectId(mObjectId);
        }

        return actor;
    }

    /**
     * Not cached; each call creates a new BinderFlow, or returns null when the flow property is
     * empty.
     */
    public BinderFlow getFlow() {
        String flowId = super.getProperty("flow");
        BinderFlow flow = null;

        if (!TextUtils.isEmpty(flowId)) {
            flow = new BinderFlow();
            flow.setId(flowId);
            flow.setObjectId(mObjectId);
        }

        return flow;
    }

    public boolean isFlowReply() {
        return super.getPropertyBoolValue("is_flow_reply");
    }

    /**
     * Same scheme as getBinderComment, but with no setter, so offline it returns the comment last
     * read online.
     */
    public BinderComment getFlowComment() {
        if (!mIsOffline) {
            String commentId = super.getProperty("flow_comment");

            if (!TextUtils.isEmpty(commentId)) {
                if ((mFlowComment == null) || !Objects.equals(mFlowComment.getId(), commentId)) {
                    mFlowComment = new BinderComment();
                    mFlowComment.setId(commentId);
                    mFlowComment.setObjectId(mObjectId);
                }
            } else {
                mFlowComment = null;
            }
        }

        return mFlowComment;
    }

    public List<EntityBase> getAttachedFiles() {
        if (getType() == Constants.BinderFeedType.FEED_TODO_ATTACHMENT) {
            BinderReference reference = getTodoReference();
            if (reference != null) {
                return reference.getFiles();
            }
        } else {
            FlowReference reference = getFlowReference();
            if (reference != null) {
                return reference.getFiles();
            }
        }

        return null;
    }

    /**
     * Creates a new reference on each call, with no caching, and returns null when flow_reference
     * is empty.
     */
    public FlowReference getFlowReference() {
        String refId = super.getProperty("flow_reference");
        FlowReference flowReference = null;
        if (!TextUtils.isEmpty(refId)) {
            flowReference = new FlowReference();
            flowReference.setId(refId);
            flowReference.setObjectId(mObjectId);
        }
        return flowReference;
    }

    public BinderReference getTodoReference() {
        String refId = super.getProperty("todo_reference");
        BinderReference todoReference = null;
        if (!TextUtils.isEmpty(refId)) {
            todoReference = new BinderReference();
            todoReference.setId(refId);
            todoReference.setObjectId(mObjectId);
        }
        return todoReference;
    }

    public boolean isSelfSigned() {
        return super.getPropertyBoolValue("feed_is_self_sign");
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getPropertyBoolValue("todo_attachment_is_deleted");
    }

    public boolean isFlowAttachmentDeleted() {
        return super.getPropertyBoolValue("flow_attachment_is_deleted");
    }

    public long getDueDate() {
        return super.getPropertyLongValue("flow_due_date");
    }

    public long getTodoDueDate() {
        return super.getPropertyLongValue("todo_due_date");
    }

    public String getMeetRRule() {
        return super.getProperty("meet_rrule");
    }

    public BinderFlow getActivityFlow() {
        String flowId = super.getProperty("feed_activity_flow");

        if (!TextUtils.isEmpty(flowId)) {
            if (mActivityFlow == null || !Objects.equals(mActivityFlow.getId(), flowId)) {
                mActivityFlow = new BinderFlow();
                mActivityFlow.setId(flowId);
                mActivityFlow.setObjectId(mObjectId);
            }
        } else {
            mActivityFlow = null;
        }

        return mActivityFlow;
    }

    /**
     * Cached by transaction id; an empty transaction property clears the cached value and returns
     * null.
     */
    public BinderTransaction getTransaction() {
        String transId = super.getProperty("transaction");
        if (!TextUtils.isEmpty(transId)) {
            if (transaction == null || !Objects.equals(transaction.getId(), transId)) {
                transaction = BinderTransaction.fromBinder(mObjectId, transId);
            }
        } else {
            transaction = null;
        }

        return transaction;
    }

    /**
     * Returns null, not an empty list, both when the property is missing and when it is an empty
     * array, because the list is created only inside the loop. Two step ids give a list of two.
     */
    public List<BinderTransaction.Step> getSteps() {
        List<BinderTransaction.Step> steps = null;
        ArrayList<String> stepIds = super.getPropertyStringArrayValue("transaction_steps");
        if (stepIds != null) {
            for (String stepId : stepIds) {
                BinderTransaction.Step step = new BinderTransaction.Step(mObjectId, stepId);
                if (steps == null) {
                    steps = new ArrayList<>();
                }
                steps.add(step);
            }
        }

        return steps;
    }

    public String getTransactionTitle() {
        return super.getProperty("title");
    }

    /**
     * Parses display_status on every call. An empty or malformed string returns a new empty
     * JSONObject rather than null; a malformed one also prints its stack trace.
     */
    public JSONObject getTransactionDisplayStatus() {
        String jsonString = super.getProperty("display_status");
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                return new JSONObject(jsonString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }


    /**
     * Same lazy list creation as getSteps, so a missing or empty transaction_step_logs gives null.
     */
    public List<BinderTransaction.ActionLog> getStepLogs() {
        List<BinderTransaction.ActionLog> logs = null;
        ArrayList<String> logIds = super.getPropertyStringArrayValue("transaction_step_logs");
        if (logIds != null) {
            for (String logId : logIds) {
                BinderTransaction.ActionLog log = new BinderTransaction.ActionLog(mObjectId, logId);
                if (logs == null) {
                    logs = new ArrayList<>();
                }
                logs.add(log);
            }
        }

        return logs;
    }

    public String getMeetRecordUrl() {
        return super.getProperty("session_recording_url");
    }

    public String getMeetRecordName() {
        return super.getProperty("session_recording_name");
    }

    public long getMeetRecordSequence() {
        return super.getPropertyLongValue("session_recording_sequence");
    }

    /**
     * True only when both the feed type is a transaction update and transaction_status is 10.
     */
    public boolean isTransactionStatusUpdated() {
        if (getType() == Constants.BinderFeedType.FEED_TRANSACTION_UPDATE && getTransactionStatus() == 10) {
            return true;
        }
        return false;
    }

    /**
     * An empty display status counts here, which includes a missing or malformed display_status
     * string, since getTransactionDisplayStatus returns an empty object for those.
     */
    public boolean isOnlyTransactionStatusUpdated() {
        if (getType() == Constants.BinderFeedType.FEED_TRANSACTION_UPDATE && getTransactionDisplayStatus().length() == 0) {
            return true;
        }
        return false;
    }

    public int getTransactionStatus() {
        return super.getPropertyIntValue("transaction_status");
    }

    public boolean hasActor() {
        return super.getPropertyBoolValue("has_actor");
    }

    public int getTransactionType() {
        return getPropertyIntValue("transaction_type");
    }

    public final long getExpiryDate() {
        return getPropertyLongValue("transaction_expiration_date");
    }
}
