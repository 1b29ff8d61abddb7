package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

/**
 * Binder operations and change listeners. The BOARD_* values are single bits from 1 up to 8192, so
 * a permission marker combines them with bitwise OR and tests one with AND. For example,
 * BOARD_SEND_MSG | BOARD_ADD_COMMENT = 128 | 256 = 384, which allows sending messages and adding
 * comments but nothing else.
 */
public interface BinderInteractor extends Interactor {

    /**
     * Used to query objects belongs to the binder
     */
    String QUERY_OBJECT_PARAM_TYPE_FEED = "feed";
    /**
     * These strings name the kinds of object that can be queried in a binder. The values must stay
     * in step with what the receiving side expects.
     */
    String QUERY_OBJECT_PARAM_TYPE_TODO = "todo";
    String QUERY_OBJECT_PARAM_TYPE_PAGE = "page";
    String QUERY_OBJECT_PARAM_TYPE_FILE = "file";
    String QUERY_OBJECT_PARAM_TYPE_SIGNATURE = "signature";
    String QUERY_OBJECT_PARAM_TYPE_TRANSACTION = "transaction";
    String QUERY_OBJECT_PARAM_TYPE_FLOW = "flow";

    /* Used to get the mask for marker capabilities */
    // delete other's feed
    int BOARD_DELETE_OTHERS_MSG = 1;
    // delete other's comment
    int BOARD_DELETE_OTHERS_COMMENT = 2;
    // delete other's file
    int BOARD_DELETE_OTHERS_FILE = 4;
    // delete other's annotation
    int BOARD_DELETE_OTHERS_ANNOTATION = 8;
    // can view all history
    int BOARD_HISTORY_FROM_JOIN = 16;
    // can invite member
    int BOARD_INVITE_BOARD_MEMBER = 32;
    // can share content
    int BOARD_SHARE_CONTENT = 64;
    // can send msg
    int BOARD_SEND_MSG = 128;
    // add comment
    int BOARD_ADD_COMMENT = 256;
    // upload file
    int BOARD_UPLOAD_FILE = 512;
    // sign file
    int BOARD_SIGN_FILE = 1024;
    // add annotation
    int BOARD_ADD_ANNOTATION = 2048;
    // copy to other binder
    int BOARD_COPY_TO_OTHER_BINDER = 4096;
    // Save to album
    int BOARD_SAVE_TO_ALBUM = 8192;

    /**
     * Registers the binder event listener. cleanup() is documented as the opposite of init, so
     * every init needs a matching cleanup.
     */
    void init(OnBinderCallback callback);

    /**
     * Same as init(callback), but also registers a listener for tag created, updated and deleted
     * events.
     */
    void init(OnBinderCallback callback, OnBinderTagCallback tagCallback);

    /**
     * Receives room user changes in batches of created, updated and deleted lists.
     */
    void setOnRoomUserCallback(OnRoomUserCallback cb);

    /**
     * Receives transaction changes in batches of created, updated and deleted lists.
     */
    void setOnTransactionCallback(OnTransactionCallback cb);

    BinderObject getBinder();

    UserBinder getUserBinder();

    /**
     * Loads from an existing UserBinder. The callback reports the resulting Constants.BinderState.
     */
    void load(@NonNull UserBinder userBinder, Callback<Constants.BinderState> cb);

    void load(@NonNull String binderId, Callback<Constants.BinderState> cb);

    /**
     * Subscribes to the binder's tags. The callback receives the tag list.
     */
    void subscribeTags(Callback<List<BinderTag>> cb);

    /**
     * called when binder is unloaded, opposite of init
     */
    void cleanup();

    /**
     * is binder contents/metadata loading success
     *
     * @return success
     */
    boolean isLoadSuccess();

    /**
     * if send notification for sub modules(file/page/comment/annotation) of binder are turned off
     */
    boolean isSendNotificationOff();

    /**
     * turned on/off send notification for sub modules(file/page/comment/annotation) of binder
     *
     * @param sendNotificationOff
     */
    void setSendNotificationOff(boolean sendNotificationOff);

    /**
     * A true value mutes the binder and false unmutes it. The result comes back through cb.
     */
    void mute(boolean mute, Callback<Void> cb);


    /**
     * if has write permission, post comment/add annotation to page
     */
    boolean canWrite();

    /**
     * Get the binder's unique email address
     */
    String getBinderEmail();

    /**
     * update binder description(intro)
     */
    void updateDescription(String description, Callback<Void> cb);

    /**
     * delete binder
     */
    void deleteBinder(Callback<Void> cb);

    /**
     * invite members to binder
     * @param invitees
     * @param permission The marker for binder permission.
     * @param note
     * @param includeHistory whether or not includes history for new members
     * @param cb
     */
    void inviteMembers(InviteesVO invitees, int permission, String note,
                       boolean includeHistory,
                       Callback<Void> cb);

    /**
     * invite members to binder
     * @param invitees
     * @param permission The marker for binder permission.
     * @param note
     * @param includeHistory whether or not includes history for new members
     * @param sendEmail whether or not send email to new members
     * @param cb
     */
    void inviteMembers(InviteesVO invitees, int permission, String note,
                       boolean includeHistory, boolean sendEmail,
                       Callback<Void> cb);

    /**
     * invite members to binder
     * @param invitees
     * @param permission The marker for binder permission.
     * @param note
     * @param includeHistory whether or not includes history for new members
     * @param sendEmail whether or not send email to new members
     * @param sendSms whether or not send sms to new members
     * @param cb
     */
    void inviteMembers(InviteesVO invitees, int permission, String note,
                       boolean includeHistory, boolean sendEmail, boolean sendSms,
                       Callback<Void> cb);

    /**
     * Low-level form of inviteMembers with separate lists for users, emails, phones, teams and
     * profiles. permission takes the same BOARD_* bit marker.
     */
    void sendInvite(List<String> users,
                    List<String> emails,
                    List<String> phones,
                    List<String> teams,
                    List<Map<String, Object>> profiles,
                    int permission,
                    String note,
                    boolean includeHistory,
                    boolean sendEmail,
                    boolean sendSms,
                    Callback<Void> cb);

    /**
     * Whether meet auto recording is enabled
     *
     * @return Returns true if enabled, or return false
     */
    boolean isMeetAutoRecordingEnabled();

    /**
     * Register a listener for binder members.
     * [IMPORTANT]: Please make sure to call {@link #cleanup()} when disappeared(e.g.: in Activity.onDestory, release refs to listeners if any)
     */
    void subscribeMembers(Callback<List<BinderMember>> cb);

    /**
     * The deleted flag chooses whether deleted members are included. As with the one-argument
     * form, cleanup() must be called to release the listener.
     */
    void subscribeMembers(boolean deleted, Callback<List<BinderMember>> cb);

    /**
     * Register a listener for binder room users
     * [IMPORTANT]: Please make sure to call {@link #cleanup()} when disappeared(e.g.: in Activity.onDestory, release refs to listeners if any)
     */
    void subscribeRoomUsers(Callback<List<SessionRoster>> cb);

    /**
     * Register a listener for binder Transactions.
     * [IMPORTANT]: Please make sure to call {@link #cleanup()} when disappeared(e.g.: in Activity.onDestory, release refs to listeners if any)
     */
    void subscribeTransactions(Callback<List<BinderTransaction>> cb);

    /**
     * Create a room user for given user for room waiting status maintenance.
     * @param userId user id of the user to be created
     * @param cb
     */
    void createRoomUser(String userId, Callback<Void> cb);

    /**
     * Set status of room user to join the room, or remove waiting status of room user
     *
     * @param roomUser RoomUser entity
     * @param status   Status of the room user
     * @param cb
     */
    void setRoomUserStatus(@NonNull SessionRoster roomUser, @NonNull Constants.WaitingStatus status, Callback<Void> cb);

    /**
     * Remove room user from room.
     *
     * @param roomUser RoomUser entity
     * @param cb Callback for this API
     */
    void leaveWaitingRoom(@NonNull SessionRoster roomUser, Callback<Void> cb);

    /**
     * Retrieve all BinderMembers from binder
     */
    void retrieveMembers(Callback<List<BinderMember>> cb);

    /**
     * Retrieve BinderMembers from binder
     */
    void retrieveMembers(boolean deleted, Callback<List<BinderMember>> cb);

    /**
     * copy binder object(binder/file) to other binder
     *
     * @param source
     * @param targetBinder
     * @param targetFolder
     * @param newName   The new name for the copied file.
     * @param cb
     */
    void copyResource(BinderResource source,
                      UserBinder targetBinder,
                      BinderFolder targetFolder,
                      @NonNull String newName,
                      Callback<Void> cb);


    /**
     * Copies the resource to the target identified only by targetOid, with no folder or new name.
     */
    void copyResource(BinderResource source,
                      String targetOid,
                      Callback<Void> cb);

    /**
     * request public token for binder resource
     *
     * @param cb
     */
    void fetchPublicViewUrl(BinderResource resource, OnRequestPublicViewUrlCallback cb);

    /**
     * request public token for recording resource during meet
     * @param cb
     */
    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback cb);

    /**
     * change the role for given binder member
     *
     * @param member
     * @param newRole
     * @param cb
     */
    void changeMemberRole(@NonNull BinderMember member, int newRole, Callback<Void> cb);

    /**
     * change owner for binder
     *
     * @param newOwner
     */
    void setMemberAsOwner(@NonNull BinderMember newOwner, Callback<Void> cb);

    /**
     * asDelegate chooses between setting and clearing the delegate flag for member.
     */
    void setMemberAsDelegate(@NonNull BinderMember member, boolean asDelegate, Callback<Void> cb);

    /**
     * remove the given binder member
     *
     * @param member
     * @param cb
     */
    void removeMember(BinderMember member, Callback<Void> cb);

    /**
     * remove the given binder members,
     *
     * @param userIds
     * @param emails
     * @param cb
     */
    void removeMember(List<String> userIds, List<String> emails, Callback<Void> cb);

    /**
     * update binder title for binder
     *
     * @param newName
     * @param cb
     */
    void renameBinder(String newName, Callback<Void> cb);

    /**
     * update binder thumb for binder
     *
     * @param pageId
     * @param token
     * @param cb
     */
    void updateThumbnail(String pageId, String token, Callback<Void> cb);

    /**
     * duplicate binder
     *
     * @param newName new binder title
     * @param cb
     */
    void duplicateBinder(@NonNull String newName, Callback<UserBinder> cb);

    /**
     * Emails a public view link to the given addresses. This form takes no resource.
     */
    void emailPublicViewUrl(List<String> emails, String note, Callback<Void> cb);

    /**
     * Same as above, but the link is for the given resource.
     */
    void emailPublicViewUrl(@NonNull BinderResource resource, List<String> emails, String note, Callback<Void> cb);

    /**
     * Send typing event to binder members except me
     *
     * @param cb callback
     */
    void sendTypingIndication(Callback<Void> cb);

    /**
     * Create binder tag entities.
     *
     * @param tags Map of tag labels and icons
     * @param cb   Callback for this API
     */
    void createTags(Map<String, String> tags, Callback<Void> cb);

    /**
     * Create unique tag entities; that is, if a tag with the same type and label already
     * exists. will directly return the original tag.
     *
     * @param tags Map of tag labels and icons
     * @param cb   Callback for this API
     */
    void createUniqueTags(Map<String, String> tags, Callback<Void> cb);

    /**
     * Get {@link BinderResource} of meet record of last session if exists
     *
     * @return BinderResource or null
     */
    @Deprecated
    BinderResource getMeetRecordResource();

    /**
     * Get {@link BinderResource} of meet record of given session if exists
     *
     * @param meetId
     *
     * @return BinderResource or null
     */
    BinderResource getMeetRecordResource(long meetId);

    /**
     * Get list of all meet record resources
     *
     * @return List of BinderResource
     */
    @NonNull
    List<BinderResource> getAllMeetRecordResources();

    /**
     * personalMsg may be null. The created SignatureFile is returned through cb.
     */
    void createSignatureFile(@NonNull BinderFile file, boolean isPersonal, @Nullable String personalMsg, Callback<SignatureFile> cb);

    /**
     * Updates the title and message of a file being signed. withDeclineOption controls whether
     * signees are offered the option to decline.
     */
    void updateSignatureFile(@NonNull BinderFile fileToSign, String title, String Msg, boolean withDeclineOption, Callback<Void> cb);

    void deleteSignatureFile(@NonNull BinderFile file, Callback<Void> cb);

    /**
     * Reject to sign this file.
     *
     * @param file   The file containing transactions.
     * @param reason The reason for the decline.
     * @param cb     Callback for this API
     */
    void declineSignatureFile(@NonNull BinderFile file, String reason, Callback<Void> cb);

    /**
     * Finalizes the signature file. The result comes back through cb.
     */
    void finalizeSignatureFile(@NonNull BinderFile file, Callback<Void> cb);

    /**
     * Submits the signature file. The result comes back through cb.
     */
    void submitSignatureFile(@NonNull BinderFile file, Callback<Void> cb);

    void reorderSignees(@NonNull List<BinderSignee> signees, @NonNull BinderFile file, Callback<Void> cb);

    /**
     *  fetch related Owner Cap in Binder.
     * @param cb    callback to response API call
     */
    void fetchOwnerCap(Callback<Map<String, Object>> cb);

    /**
     *  fetch related Flow with specified todo in Binder.
     * @param todo    Object Entity of specified Todo
     * @param cb    callback to response API call
     */
    void fetchFlow(@NonNull EntityBase todo, Callback<BinderFlow> cb);

    /**
     *  fetch related Bots in Binder.
     * @param cb    callback to response API call
     */
    void fetchBots(Callback<List<Bot>> cb);

    /**
     *  fetch read status of members for the given binder feed.
     * @param feed    Object Entity of feed
     * @param cb    callback to response API call
     */
    void fetchFeedStatus(@NonNull BinderFeed feed, Callback<List<ReadStatus>> cb );

    /**
     * Request the entity with the specified sequence in binder.
     *
     * @param entityId Id of the entity
     * @param sequence The sequence of entity to retrieve
     */
    void fetchEntityBySequence(String entityId, long sequence, Callback<EntityBase> cb);

    /**
     * create todo to specified flow(named folder)
     *
     * @param todoName
     * @param message
     * @param assignees
     * @param cb
     */
    void createTodo(String todoName, String message, List<String> assignees,
                    Callback<BinderFlow> cb);

    /**
     * delete todo
     *
     * @param todo
     * @param cb
     */
    void deleteTodo(BinderFlow todo, Callback<Void> cb);


    /**
     * Copy todo to other binder
     *
     * @param todo
     * @param binder
     * @param cb
     */
    void copyTodo(BinderFlow todo, UserBinder binder, Callback<Void> cb);

    /**
     * Decrypt a file
     * @param file
     * @param password
     * @param cb
     */
    void decryptFile(BinderFile file, String password, Callback<Void> cb);

    /**
     * Reports whether owner delegation is enabled. It is changed through setOwnerDelegateEnabled.
     */
    boolean isOwnerDelegateEnabled();

    void setOwnerDelegateEnabled(boolean enable, Callback<Void> cb);

    @NonNull
    List<BinderMember> retrieveDeletedUsers();

    /**
     * userId and initialState may be null. requestId identifies the request being updated.
     */
    void updateACDRequest(int requestId, @Nullable String userId,@Nullable String initialState, Callback<Void> callback);

    /**
     * Marks the given feed as unread.
     */
    void setFeedUnread(BinderFeed feed, Callback<Void> callback);

    /**
     * binder may be null, while leftUsers and cb must not be. The result map has Integer values
     * keyed by String.
     */
    void retrieveMembersRSVPStatus(@Nullable UserBinder binder, @NonNull List<String> leftUsers, boolean summaryOnly, @NonNull Callback<Map<String, Integer>> cb);

    /**
     * Teams are delivered as BinderMember lists, the same type used for members.
     */
    void subscribeTeams(Callback<List<BinderMember>> cb);

    void retrieveTeams(Callback<List<BinderMember>> cb);

    /**
     * Receives team changes in batches of created, updated and deleted lists.
     */
    void setOnBinderTeamsCallback(OnBinderTeamCallback cb);

    /**
     * Takes a label name and type plus a rating passed as a long.
     */
    void inCreaseUseCount(String labelName, String labelType, long rating, Callback<Void> cb);

    /**
     * Plain holder with public, mutable fields. It is delivered both by fetchFeedStatus and by
     * onUserEnterBinder.
     */
    class ReadStatus {
        public BinderMember member;
        public long timestamp;
        public boolean exacttime;
    }
    /**
     * Base interface for binder callback
     */
    interface OnBinderCallback {

        /**
         * callback interface to listen for binder full load success
         * after call this function from BinderInteractor, and load success, will call the function, gives another chance to do something.
         * e.g. load success will triger unread status locally, then we can do something in this callback.  like re-check how many unread are there.
         *
         * @param isLocal whether the success is from local cache data
         */
        void onBinderLoadSuccess(boolean isLocal);

        /**
         * callback interface to listen for binder full load failed
         *
         * @param code        error code
         * @param description error description
         */
        void onBinderLoadFailed(int code, String description);

        /**
         * callback interface to listen for binder full load error
         *
         * @param code        error code
         * @param description error description
         */
        void onBinderLoadError(int code, String description);

        /**
         * callback interface to listen for binder fully up to date success
         */
        void onBinderUpToDate();

        /**
         * callback interface to listen for binder fully up to date error
         *
         * @param code        error code
         * @param description error description
         */
        void onBinderUpToDateFailed(int code, String description);

        /**
         * callback interface to listen for members created in binder
         *
         * @param members
         */
        void onBinderMembersCreated(List<BinderMember> members);

        /**
         * callback interface to listen for members updated in binder
         *
         * @param members
         */
        void onBinderMembersUpdated(List<BinderMember> members);

        /**
         * callback interface to listen for members deleted in binder
         *
         * @param members
         */
        void onBinderMembersDeleted(List<BinderMember> members);

        /**
         * callback interface to listen for binder thumbnail updated
         */
        void onBinderThumbnailUpdated();

        /**
         * callback interface to listen for binder updated
         */
        void onBinderUpdated();

        /**
         * callback interface to listen for binder deleted
         */
        void onBinderDeleted();

        /**
         * callback interface to listen for binder listen for member  typing this binder
         *
         * @param member
         * @param timestamp
         */
        void onBinderMemberTyping(BinderMember member, long timestamp);

        /**
         * callback interface to listen for binder listen for member enter binder
         *
         * @param status
         */
        void onUserEnterBinder(ReadStatus status);

        /**
         * Called when the binder's routing status changes.
         */
        default void onBinderRoutingStatusUpdated() {
        }

        /**
         * Called when the binder's RSVP data changes.
         */
        default void onBinderRSVPUpdated() {
        }
    }

    /**
     * Base interface for binder team callback
     */
    interface OnBinderTeamCallback {
        /**
         * Each call carries a batch of teams as BinderMember entities.
         */
        void onBinderTeamsCreated(List<BinderMember> teams);
        void onBinderTeamsUpdated(List<BinderMember> teams);
        void onBinderTeamsDeleted(List<BinderMember> teams);
    }
    /**
     * Base interface for binder tag callback
     */
    interface OnBinderTagCallback {
        /**
         * Each call carries a batch of tags for one kind of change.
         */
        void onBinderTagsCreated(List<BinderTag> tags);
        void onBinderTagsUpdated(List<BinderTag> tags);
        void onBinderTagsDeleted(List<BinderTag> tags);
    }

    /**
     * Base interface for room user callback
     */
    interface OnRoomUserCallback {
        /**
         * Each call carries a batch of room users for one kind of change.
         */
        void onRoomUsersCreated(List<SessionRoster> roomUsers);
        void onRoomUsersUpdated(List<SessionRoster> roomUsers);
        void onRoomUsersDeleted(List<SessionRoster> roomUsers);
    }

    /**
     * Base interface for Transaction callback
     */
    interface OnTransactionCallback {
        /**
         * Each call carries a batch of transactions for one kind of change.
         */
        void onBinderTransactionsCreated(List<BinderTransaction> transactions);
        void onBinderTransactionsUpdated(List<BinderTransaction> transactions);
        void onBinderTransactionsDeleted(List<BinderTransaction> transactions);
    }

    /**
     * entity for binder callback adapter
     */
    class BinderCallbackAdapter implements OnBinderCallback {

        /**
         * Every method in this adapter is empty, so subclasses override only the events they need.
         * A method added to OnBinderCallback must also be added here.
         */
        @Override
        public void onBinderLoadSuccess(boolean isLocal) {

        }

        @Override
        public void onBinderLoadFailed(int code, String description) {

        }

        @Override
        public void onBinderLoadError(int code, String description) {

        }

        @Override
        public void onBinderUpToDate() {

        }

        @Override
        public void onBinderUpToDateFailed(int code, String description) {

        }

        @Override
        public void onBinderMembersCreated(List<BinderMember> members) {

        }

        @Override
        public void onBinderMembersUpdated(List<BinderMember> members) {

        }

        @Override
        public void onBinderMembersDeleted(List<BinderMember> members) {

        }

        @Override
        public void onBinderThumbnailUpdated() {

        }

        @Override
        public void onBinderUpdated() {

        }

        @Override
        public void onBinderDeleted() {

        }

        @Override
        public void onBinderMemberTyping(BinderMember member, long timestamp) {

        }

        @Override
        public void onUserEnterBinder(ReadStatus status) {

        }

        @Override
        public void onBinderRoutingStatusUpdated() {

        }

        @Override
        public void onBinderRSVPUpdated() {

        }
    }

    /**
     * Same empty bodies as BinderCallbackAdapter. A method added to OnBinderCallback must be added
     * to both classes.
     */
    class EmptyOnBinderCallback implements OnBinderCallback {

        @Override
        public void onBinderLoadSuccess(boolean isLocal) {

        }

        @Override
        public void onBinderLoadFailed(int code, String description) {

        }

        @Override
        public void onBinderLoadError(int code, String description) {

        }

        @Override
        public void onBinderUpToDate() {

        }

        @Override
        public void onBinderUpToDateFailed(int code, String description) {

        }

        @Override
        public void onBinderMembersCreated(List<BinderMember> members) {

        }

        @Override
        public void onBinderMembersUpdated(List<BinderMember> members) {

        }

        @Override
        public void onBinderMembersDeleted(List<BinderMember> members) {

        }

        @Override
        public void onBinderThumbnailUpdated() {

        }

        @Override
        public void onBinderUpdated() {

        }

        @Override
        public void onBinderDeleted() {

        }

        @Override
        public void onBinderMemberTyping(BinderMember member, long timestamp) {

        }

        @Override
        public void onUserEnterBinder(ReadStatus status) {

        }

        @Override
        public void onBinderRoutingStatusUpdated() {

        }

        @Override
        public void onBinderRSVPUpdated() {

        }
    }
}
