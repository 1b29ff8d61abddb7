/*
 * Loads a single chat's binder on demand and then reads or changes it, returning every result
 * through the caller's ApiCallback. Every public method except cleanup logs its arguments and
 * starts UserBinderUtils.loadBinder with the chat's id on this object's own interactor. Only the
 * load's callback does the real work. Reads are answered inline from binderInteractor.getBinder().
 * Writes go to a callback class in this package that keeps this object and, after the load, sends
 * a second interactor request whose result callback reports back; invites first fetch the user cap
 * so the member limit can be checked against the userBinder captured here. Failures reach the
 * caller as SDK error codes, with a message derived from the converted code.
 */
package com.belrazo.sdk.chat.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatDetail;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatDetailImpl
        implements ChatDetail {

    /**
     * Package-visible so the callback classes in this package log under the same tag.
     */
    final static String logTag = ChatDetailImpl.class.getSimpleName();
    /**
     * Supplies the id for every binder load. It must be a ChatImpl, because the constructor casts
     * it.
     */
    private final Chat chat;
    /**
     * Made once per instance. loadBinder fills it, the callbacks read the loaded binder back
     * through getBinder() and send their follow-up requests on it, and cleanup releases it.
     */
    final BinderInteractor binderInteractor;
    /**
     * Taken from the ChatImpl once, at construction. The invite cap callbacks read it to decide
     * whether the member limit applies, and they skip that check when it is null.
     */
    UserBinder userBinder ;

    /**
     * A Chat that is not a ChatImpl throws ClassCastException at the cast below.
     */
    public ChatDetailImpl(Chat chat) {
        this.chat = chat;
        this.binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        this.userBinder = ((ChatImpl) this.chat).getUserBinder();
    }

    /**
     * Resolves with the description of the binder that binderInteractor holds after the load, not
     * with anything from the BinderObject the load passes in.
     */
    @Override
    public void getChatDescription(final ApiCallback<String> callback) {
        Log.i(logTag, "getChatDescription() called with callback = {}", callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<BinderObject>() {
                    @Override
                    public void onCompleted(BinderObject binderObject) {
                        Log.i(logTag, "getChatDescription() loadBinder() success!");
                        callback.onCompleted(binderInteractor.getBinder().getDescription());
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "getChatDescription() loadBinder() failed, errorCode={}, message={}",
                                errorCode, errorMessage);
                        // The code is converted first because the message is then rebuilt from the
                        // converted code. The message the load supplied is only logged.
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        callback.onError(errorCode, errorMessage);
                    }
                });
    }

    /**
     * Same load-then-read flow as getChatDescription, resolving with the loaded binder's email
     * address.
     */
    @Override
    public void getChatEmailAddress(final ApiCallback<String> callback) {
        Log.i(logTag, "getChatEmailAddress() called with callback = {}", callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<BinderObject>() {
                    @Override
                    public void onCompleted(BinderObject binderObject) {
                        Log.i(logTag, "getChatEmailAddress() loadBinder() success!");
                        callback.onCompleted(binderInteractor.getBinder().getEmailAddress());
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "getChatEmailAddress() loadBinder() failed, errorCode={}, message={}",
                                errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        callback.onError(errorCode, errorMessage);
                    }
                });
    }

    /**
     * UpdateDescriptionCallback sends updateDescription only once the load succeeds. The caller
     * hears back after that second request, or after whichever step fails first.
     */
    @Override
    public void updateChatDescription(final String description, final ApiCallback<Void> callback) {
        Log.i(logTag, "updateChatDescription() called with new description = {}, callback = {}",
                description, callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new UpdateDescriptionCallback(this, description, callback));
    }

    /**
     * The topic reaches renameBinder unchanged; nothing here checks it for null or emptiness.
     */
    @Override
    public void updateChatTopic(final String topic, @NonNull final ApiCallback<Void> callback) {
        Log.i(logTag, "updateChatTopic() called with new topic = {}, callback = {}",
                topic, callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new UpdateTopicCallback(this, topic, callback));
    }

    /**
     * UpdateCoverCallback hands the path to updateThumbnail after the load succeeds.
     */
    @Override
    public void updateChatCover(final String filePath, @NonNull final ApiCallback<Void> callback) {
        Log.i(logTag, "updateChatCover() called with new filePath = {}, callback = {}",
                filePath, callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new UpdateCoverCallback(this, filePath, callback));
    }

    /**
     * signFile must be a File for the log line below and a SignFileImpl for
     * DeclineSignFileCallback; either cast throws ClassCastException otherwise.
     */
    @Override
    public void declineSignFile(final SignFile signFile, final String reason,
                                final ApiCallback<Void> callback) {
        Log.i(logTag, "declineSignFile() called with new signFile = {}, reason = {}, callback = {}",
                ((File) signFile).getName(), reason, callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new DeclineSignFileCallback(this, signFile, reason, callback));
    }

    /**
     * After the load, the member is matched on both org id and unique id. A user who is not a
     * member ends with code 7 and no role change.
     */
    @Override
    public void updateUserAccessType(@NonNull final User user, Chat.MemberAccessType type,
                                     @NonNull final ApiCallback<Void> callback) {
        Log.i(logTag, "updateUserAccessType() called with new user = {}, type = {}, callback = {}",
                user, type, callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new UpdateAccessTypeCallback(this, user, callback, type));
    }

    /**
     * On success the caller gets a new ChatImpl wrapping the duplicated binder, which
     * DuplicateChatResultCallback builds.
     */
    @Override
    public void duplicateChat(final String newName, @NonNull final ApiCallback<Chat> callback) {
        Log.i(logTag, "duplicateChat() called with new new name = {}, callback = {}",
                newName, callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new DuplicateChatCallback(this, newName, callback));
    }

    /**
     * The binder is loaded before inviteUsersWithOrgId validates the request. An individual chat
     * or an empty id list is therefore rejected only after a successful load.
     */
    @Override
    public void inviteMembers(final String orgId, final List<String> uniqueIds, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "inviteMembers() called with: orgId = {}, uniqueIds = {}, apiCallback = {}",
                orgId, uniqueIds, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<BinderObject>() {
                    @Override
                    public void onCompleted(BinderObject binderObject) {
                        Log.i(logTag, "inviteMembers() load success.");
                        // Runs the validation and then the cap fetch. Nothing is invited until
                        // both the load and the cap fetch succeed.
                        inviteUsersWithOrgId(orgId, uniqueIds, apiCallback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "inviteMembers: loadBinder onError() called with: errorCode = {}, message = {}",
                                errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, errorMessage);
                    }
                });
    }

    @Override
    public void inviteMembers(final List<User> users, @NonNull final ApiCallback<Void> callback) {
        // A null list is logged as size 0 so the log call itself does not throw. The empty check
        // comes later, in inviteWithUsers.
        Log.i(logTag, "inviteMembers called with user size = {}, callback = {}",
                users == null ? 0 : users.size(), callback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<BinderObject>() {
                    @Override
                    public void onCompleted(BinderObject binderObject) {
                        Log.i(logTag, "inviteMembers() load success.");
                        // Same order as the org-id overload: load, then validation, then the cap
                        // fetch and the invite.
                        inviteWithUsers(users, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "inviteMembers: loadBinder onError() called with: errorCode = {}, message = {}",
                                errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        callback.onError(errorCode, errorMessage);
                    }
                });
    }

    @Override
    public void removeMember(final String uniqueId, final String orgId, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "removeMember() called with: uniqueId = {}, orgId = {}, apiCallback = {}",
                uniqueId, orgId, apiCallback);
        // RemoveMemberCallback looks for a member equal on both ids. A missing member gives code 7
        // and no removal request is sent.
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new RemoveMemberCallback(this, uniqueId, orgId, apiCallback));
    }

    @Override
    public void getMembers(final ApiCallback<List<ChatMember>> apiCallback) {
        Log.i(logTag, "getMembers() called with: apiCallback = {}",
                apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<BinderObject>() {
                    @Override
                    public void onCompleted(BinderObject binderObject) {
                        Log.i(logTag, "getMembers() load success.");
                        // Each member is wrapped in a ChatMemberImpl in the binder's order. A
                        // binder with no members yields an empty list, not an error.
                        List<BinderMember> binderMembers = binderInteractor.getBinder().getMembers();
                        List<ChatMember> chatMembers = new ArrayList<>();
                        for (BinderMember binderMember : binderMembers) {
                            ChatMemberImpl chatMember = new ChatMemberImpl(binderMember);
                            chatMembers.add(chatMember);
                        }
                        Log.i(logTag, "getMembers() with size = {}", chatMembers.size());
                        apiCallback.onCompleted(chatMembers);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "getMembers: loadBinder onError() called with: errorCode = {}, message = {}",
                                errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, errorMessage);
                    }
                });
    }

    /**
     * SetTagsCallback stores every key with an API_ prefix, so a tag named color is created as
     * API_color.
     */
    @Override
    public void setTags(final Map<String, String> tags, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "setTags() called with: tags = {}, apiCallback = {}",
                tags, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new SetTagsCallback(this, tags, apiCallback));
    }

    /**
     * Reports NONE when no member matches the user on both org id and unique id. It also reports
     * NONE when the matching member is flagged as none of owner, editor or viewer.
     */
    public void getAccessTypeForUser(@NonNull final User user,
                                     @NonNull final ApiCallback<Chat.MemberAccessType> apiCallback) {
        Log.i(logTag, "getAccessTypeForUser() called with: user = {}, apiCallback = {}",
                user, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<BinderObject>() {
                    @Override
                    public void onCompleted(BinderObject binderObject) {
                        Log.i(logTag, "getAccessTypeForUser() load success.");
                        List<BinderMember> binderMembers = binderInteractor.getBinder().getMembers();
                        Chat.MemberAccessType type = Chat.MemberAccessType.NONE;
                        for (BinderMember binderMember : binderMembers) {
                            if (StringUtils.equals(binderMember.getOrgId(), user.getOrgId())
                                    && StringUtils.equals(binderMember.getUniqueId(),
                                    user.getUniqueId())) {
                                // Flags are checked owner first, then editor, then viewer, so a
                                // member with several flags gets the first. The loop stops at the
                                // first matching member.
                                if (binderMember.isOwner()) {
                                    type = Chat.MemberAccessType.OWNER;
                                } else if (binderMember.isEditor()) {
                                    type = Chat.MemberAccessType.EDITOR;
                                } else if (binderMember.isViewer()) {
                                    type = Chat.MemberAccessType.VIEWER;
                                }
                                break;
                            }
                        }
                        // Success is delivered only to a non-null callback.
                        if (apiCallback != null) {
                            apiCallback.onCompleted(type);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "getAccessTypeForUser: loadBinder onError() called with: errorCode = {}, message = {}",
                                errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, errorMessage);
                    }
                });
    }

    /**
     * Releases the interactor made in the constructor; every other method works through that
     * interactor.
     */
    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }
    }
	
    /**
     * Called only after the binder has loaded. A null or empty list fails with code 7 before any
     * server request. Otherwise the user cap is fetched, and UsersInviteCapCallback applies the
     * member limit and sends the invite.
     */
    private void inviteWithUsers(final List<User> users, @NonNull final ApiCallback<Void> callback) {
        Log.i(logTag, "inviteWithUsers called with user size = {}, callback = {}",
                (users == null ? 0 : users.size()), callback);

        if (users == null || users.size() == 0) {
            Log.e(logTag, "inviteWithUsers invite members can not be null or empty!");
            callback.onError(7,
                    ErrorCodeUtils.convertToSDKErrorMessage(7));
            return;
        }
        ((ChatImpl)chat).getUserBinder();

        UserCapInteractorImpl.getInstance().fetchUserCap(new UsersInviteCapCallback(this, users, callback));
    }

    private void inviteUsersWithOrgId(final String orgId, final List<String> uniqueIds, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "inviteUsersWithOrgId() called with: orgId = {}, uniqueIds = {}, apiCallback = {}",
                orgId, uniqueIds, apiCallback);
        // Checked before the ids, so an individual chat with no ids still reports code 9.
        if (chat.isIndividualChat()) {
            Log.e(logTag, "inviteUsersWithOrgId: can't invite member for individual chat");
            apiCallback.onError(9,
                    ErrorCodeUtils.convertToSDKErrorMessage(9));
            return;
        }
        // A null or empty list fails with code 7 and nothing is sent.
        if (uniqueIds == null || uniqueIds.isEmpty()) {
            Log.e(logTag, "inviteUsersWithOrgId: no uniqueId specified.");
            apiCallback.onError(7,
                    ErrorCodeUtils.convertToSDKErrorMessage(7));
            return;
        }
        // The user cap is fetched first so OrgInviteCapCallback can check the member limit before
        // inviting.
        UserCapInteractorImpl.getInstance().fetchUserCap(new OrgInviteCapCallback(this, orgId, uniqueIds, apiCallback));
    }
}
