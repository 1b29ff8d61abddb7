/*
 * Exposes chat operations on top of a binder interactor: reading the description and email
 * address, renaming, changing the cover, declining a signature file, changing member roles,
 * duplicating, inviting and removing members, listing members, tagging, and looking up one user's
 * role. Every public operation first calls UserBinderUtils.loadBinder for the chat's id and does
 * its work inside the success callback. Each one reads the loaded binder through
 * binderInteractor.getBinder(), so the interactor is shared state that every call reloads before
 * use. Results and failures reach the caller only through the ApiCallback: interactor error codes
 * are mapped to SDK codes, and the SDK message for the mapped code replaces the interactor's
 * message, which is only logged. Both invite paths also fetch user capabilities before inviting,
 * so they can enforce a member cap when the user binder reports ownership.
 */
package com.belrazo.sdk.chat.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatDetail;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKErrorInfo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is the implementation class for ChatDetail,
 * we use binder object in this implementation.
 *
 */
public class ChatDetailImpl implements ChatDetail {

    /**
     * Log tag for every message in this class: the simple class name.
     */
    private final static String TAG = ChatDetailImpl.class.getSimpleName();

    /**
     * The chat this object serves. Its id selects the binder every operation loads, and its
     * isIndividualChat() flag blocks the org-id invite path.
     */
    private final Chat chat;

    /**
     * Interactor made once per instance by the shared InteractorFactory. Every operation loads the
     * chat's binder into it and then reads or changes that binder through it. This object releases
     * it in cleanup().
     */
    private final BinderInteractor binderInteractor;

    /**
     * User binder taken from the chat at construction. Both invite paths read its owner flag and
     * member list for the member-cap check, instead of the binder freshly loaded into
     * binderInteractor. When it is null the cap check is skipped.
     */
    private UserBinder userBinder;

    /**
     * Requires chat to be a ChatImpl, because its user binder is read through a cast. Any other
     * Chat implementation makes this constructor throw ClassCastException.
     */
    public ChatDetailImpl(Chat chat) {
        this.chat = chat;
        this.binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        this.userBinder = ((ChatImpl) this.chat).getUserBinder();
    }

    /**
     * Loads the chat's binder and returns its description. If the load fails, the callback gets
     * the mapped SDK error code and that code's SDK message.
     */
    @Override
    public void getChatDescription(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "getChatDescription() called with callback = {}", apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "getChatDescription() loadBinder() success!");

                // Reads from the interactor, not from the callback's binderObject argument. This
                // relies on loadBinder having loaded the binder into this same interactor
                // instance.
                apiCallback.onCompleted(binderInteractor.getBinder().getDescription());
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getChatDescription() loadBinder() failed, errorCode={}, message={}",
                        errorCode, message);

                // The message is derived from the converted code, so two interactor failures that
                // map to the same SDK code report the same text. The interactor's own message only
                // reaches the log.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Same flow as getChatDescription, but returns the loaded binder's email address.
     */
    @Override
    public void getChatEmailAddress(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "getChatEmailAddress() called with callback = {}", apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "getChatEmailAddress() loadBinder() success!");

                apiCallback.onCompleted(binderInteractor.getBinder().getEmailAddress());
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getChatEmailAddress() loadBinder() failed, errorCode={}, message={}",
                        errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Two chained asynchronous steps: load the binder, then ask the interactor to update its
     * description. A failure at either step ends the chain with a mapped SDK error, and the second
     * step never starts if the load fails.
     */
    @Override
    public void updateChatDescription(final String description, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateChatDescription() called with new description = {}, callback = {}",
                description, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "updateChatDescription() loadBinder() success!");

                // updateDescription takes no chat id, so it acts on whichever binder the
                // interactor holds. It depends on the load having completed first.
                binderInteractor.updateDescription(description, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "updateChatDescription() updateDescription() success!");

                        apiCallback.onCompleted(response);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateChatDescription() updateDescription() failed, errorCode={}, message={}",
                                errorCode, message);

                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateChatDescription() loadBinder() failed, errorCode={}, message={}",
                        errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Renames the chat by loading its binder and then calling renameBinder with the new topic. The
     * topic is passed through without any check here.
     */
    @Override
    public void updateChatTopic(final String topic, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateChatTopic() called with new topic = {}, callback = {}",
                topic, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "updateChatTopic() loadBinder() success!");

                binderInteractor.renameBinder(topic, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "updateChatTopic() renameBinder() success!");

                        // Success is reported as null; the interactor's Void response is not
                        // forwarded.
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateChatTopic() renameBinder() failed, errorCode={}, message={}",
                                errorCode, message);

                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateChatTopic() loadBinder() failed, errorCode={}, message={}",
                        errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Loads the binder, then hands the local file path to updateThumbnail to set the chat's cover.
     */
    @Override
    public void updateChatCover(final String filePath,
                                @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateChatCover() called with new filePath = {}, callback = {}",
                filePath, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "updateChatCover() loadBinder() success!");

                // No check of the path or the file is made here; filePath goes to the interactor
                // exactly as received.
                binderInteractor.updateThumbnail(filePath, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "updateChatCover() updateChatCover() success!");

                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateChatCover() updateChatCover() failed, errorCode={}, message={}",
                                errorCode, message);

                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateChatCover() loadBinder() failed, errorCode={}, message={}",
                        errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * signFile must be non-null, because its name is logged before anything else runs. It must
     * also be a SignFileImpl, because the decline needs its underlying signature file. The reason
     * text is passed to the interactor unchanged.
     */
    @Override
    public void declineSignFile(final SignFile signFile, final String reason,
                                final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "declineSignFile() called with new signFile = {}, reason = {}, callback = {}",
                signFile.getName(), reason, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "declineSignFile() loadBinder() success!");

                // The cast to SignFileImpl happens inside the load callback. A SignFile of another
                // type therefore fails with ClassCastException only after the binder has loaded.
                binderInteractor.declineSignatureFile(((SignFileImpl) signFile).getSignatureFile(), reason, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "declineSignFile - onCompleted() called with: response = {}", response);

                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "declineSignFile - onError() called with: errorCode = {}, message = {}", errorCode, message);

                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSignFile() loadBinder() failed, errorCode={}, message={}",
                        errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Changes a member's role. After loading the binder, it finds the member whose org id and
     * unique id both equal the user's. It then maps the requested access type to a binder access
     * constant and asks the interactor to change that member's role.
     */
    @Override
    public void updateUserAccessType(@NonNull final User user,
                                     final Chat.MemberAccessType type,
                                     @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateUserAccessType() called with new user = {}, type = {}, callback = {}",
                user, type, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "updateUserAccessType() loadBinder() success!");
                // Reads members from the binder just loaded into the interactor, so the lookup
                // sees the loaded membership rather than the userBinder captured at construction.
                List<BinderMember> bmList = binderInteractor.getBinder().getMembers();

                BinderMember binderMember = null;
                // Linear scan that stops at the first member matching on both ids. Commons-lang
                // StringUtils.equals treats two nulls as equal, so a user with a null org id
                // matches a member with a null org id.
                for (BinderMember bm : bmList) {
                    if (StringUtils.equals(bm.getOrgId(), user.getOrgId()) &&
                            StringUtils.equals(bm.getUniqueId(), user.getUniqueId())) {
                        binderMember = bm;
                        break;
                    }
                }

                // A user who is not a member of the chat gets SDKErrorCode_InvalidObject with a
                // fixed message, and the interactor is never called.
                if (null == binderMember) {
                    Log.e(TAG, "updateUserAccessType() - the user is not found.");
                    int errCode = SDKErrorInfo.SDKErrorCode_InvalidObject;
                    String errMsg = "Some object related with the request is invalid";
                    apiCallback.onError(errCode, errMsg);
                    return;
                }

                // OWNER, EDITOR and VIEWER map to the owner, read-write and read constants. Any
                // other MemberAccessType value keeps 0, which is passed to changeMemberRole as is.
                // A null type throws NullPointerException at the switch, inside the load callback.
                int accessType = 0;
                switch (type) {
                    case OWNER:
                        accessType = Constants.BinderAccessType.BOARD_OWNER;
                        break;

                    case EDITOR:
                        accessType = Constants.BinderAccessType.BOARD_READ_WRITE;
                        break;

                    case VIEWER:
                        accessType = Constants.BinderAccessType.BOARD_READ;
                        break;

                    default:
                        break;
                }
                // The role change is sent for the matched BinderMember object from the loaded
                // list, not for the User, so it targets the member record the binder holds.
                binderInteractor.changeMemberRole(binderMember, accessType, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "updateUserAccessType - onCompleted() called");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateUserAccessType() change member role - onError() called with: errorCode = {}, message = {}", errorCode, message);

                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateUserAccessType() loadBinder() failed, errorCode={}, message={}",
                        errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Loads the binder and asks the interactor to duplicate it under newName. The UserBinder it
     * returns is wrapped in a new ChatImpl and handed to the callback.
     */
    @Override
    public void duplicateChat(final String newName, @NonNull final ApiCallback<Chat> apiCallback) {
        Log.i(TAG, "duplicateChat() called with new new name = {}, callback = {}",
                newName, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "duplicateChat() loadBinder() success!");

                binderInteractor.duplicateBinder(newName, new Interactor.Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder response) {
                        Log.i(TAG, "duplicateChat() duplicateBinder() success!");

                        // The new chat is built only from the returned UserBinder. It does not
                        // share this object's interactor.
                        Chat newChat = new ChatImpl(response);
                        apiCallback.onCompleted(newChat);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "duplicateChat() duplicateBinder() failed, errorCode={}, message={}",
                                errorCode, message);

                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "duplicateChat() loadBinder() failed, errorCode={}, message={}",
                        errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Invites users of one org by unique id. The binder is loaded first, and the checks and
     * invitation run in inviteUsersWithOrgId, so a load failure is reported before any argument is
     * checked.
     */
    @Override
    public void inviteMembers(final String orgId, final List<String> uniqueIds,
                              final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteMembers() called with: orgId = {}, uniqueIds = {}, apiCallback = {}",
                orgId, uniqueIds, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "inviteMembers() load success.");

                // Runs inside the load callback, so the cap check and invitation happen only after
                // the binder has loaded.
                inviteUsersWithOrgId(orgId,uniqueIds, apiCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "inviteMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Checks run in this order. An individual chat fails with SDKErrorCode_InvalidRequest. Next, a
     * null or empty id list fails with SDKErrorCode_InvalidObject. Only then are user capabilities
     * fetched, the member cap checked and the invitation sent with read-write access.
     */
    private void inviteUsersWithOrgId(final String orgId, final List<String> uniqueIds, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteUsersWithOrgId() called with: orgId = {}, uniqueIds = {}, apiCallback = {}", orgId, uniqueIds, apiCallback);

        if (chat.isIndividualChat()) {
            Log.e(TAG, "inviteUsersWithOrgId: can't invite member for individual chat");
            int errCode = SDKErrorInfo.SDKErrorCode_InvalidRequest;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
            return;
        } else if (null == uniqueIds || uniqueIds.isEmpty()) {
            Log.e(TAG, "inviteUsersWithOrgId: no uniqueId specified.");
            int errCode = SDKErrorInfo.SDKErrorCode_InvalidObject;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
            return;
        }

        // The cap check and the invitation both run only after fetchUserCap succeeds. A fetch
        // failure ends with the mapped SDK error, and nothing is invited.
        UserCapInteractorImpl.getInstance().fetchUserCap(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // The cap is enforced only when the user binder exists and reports isOwner().
                // Otherwise the invitation goes ahead without a count.
                if (null == userBinder || !userBinder.isOwner()) {
                    // Don't check the max user limitation in this case.
                } else {
                    InnerBinder innerBinder = userBinder.getInnerBinder();
                    List<BinderMember> members = innerBinder.getMembers();
                    int invitedMemberSize = 0;
                    // Counts existing members who are not among the invitees, using this package's
                    // own StringUtils helper for the org comparison. A member is skipped only when
                    // its org id equals orgId and its unique id is in uniqueIds. An invitee who is
                    // already a member is therefore counted once, through uniqueIds.size().
                    for (BinderMember bm : members) {
                        if (!com.belrazo.binder.ui.util.StringUtils.equals(orgId, bm.getOrgId())
                                || !uniqueIds.contains(bm.getUniqueId())) {
                            invitedMemberSize++;
                        }
                    }

                    long boardUsersMax = UserCapUtil.getBoardUsersMax();
                    // Refused when other members plus invitees reach boardUsersMax; a max of 0 or
                    // less turns the check off. Example: with a max of 10 and 3 other members, 6
                    // invitees give 9 < 9, which is false, so the invite goes ahead. 7 invitees
                    // give 9 < 10, which is true, so the call fails with SDKErrorCode_ExceedLimit.
                    // Duplicate ids in uniqueIds each count.
                    if (boardUsersMax > 0 && (boardUsersMax - 1) < (uniqueIds.size() + invitedMemberSize)) {
                        // exceeded max user limit
                        Log.e(TAG, "inviteUsersWithOrgId: exceeded max user limit");
                        int errCode = SDKErrorInfo.SDKErrorCode_ExceedLimit;
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                        return;
                    }
                }

                // A non-empty orgId sends the ids grouped under that org. A null or empty orgId
                // sends them as bare unique ids, since TextUtils.isEmpty treats null and "" alike.
                InviteesVO vo = new InviteesVO();
                if (!TextUtils.isEmpty(orgId)) {
                    Map<String, List<String>> orgUniqueIdMap = new HashMap<>();
                    orgUniqueIdMap.put(orgId, uniqueIds);
                    vo.setOrgIds(orgUniqueIdMap);
                } else {
                    vo.setUniqueIds(uniqueIds);
                }

                // Invitees are added with the read-write access constant. The remaining arguments
                // are the same fixed values used by both invite paths in this class.
                binderInteractor.inviteMembers(vo, Constants.BinderAccessType.BOARD_READ_WRITE, null, true, true, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "inviteUsersWithOrgId success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "inviteUsersWithOrgId: inviteMembers onError() called with: errorCode = {}, message = {}", errorCode, message);

                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "inviteUsersWithOrgId: fetchUserCap onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });

    }

    /**
     * Invites users given as User objects, which may come from several orgs. Like the org-id
     * variant, it loads the binder first and hands the checks and invitation to inviteWithUsers.
     */
    @Override
    public void inviteMembers(final List<User> users, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteMembers called with user size = {}, callback = {}", users == null ? 0 : users.size(), apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "inviteMembers() load success.");

                // Same hand-off as the org-id variant: the list is validated only after the load
                // succeeds.
                inviteWithUsers(users, apiCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "inviteMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);

                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * A null or empty list fails with SDKErrorCode_InvalidObject before capabilities are fetched.
     * This path makes no individual-chat check, unlike inviteUsersWithOrgId.
     */
    private void inviteWithUsers(final List<User> users, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteWithUsers called with user size = {}, callback = {}", users == null ? 0 : users.size(), apiCallback);

        if (users == null || users.size() == 0) {
            Log.e(TAG, "inviteWithUsers invite members can not be null or empty!");
            int errCode = SDKErrorInfo.SDKErrorCode_InvalidObject;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
            return;
        }

        ((ChatImpl) chat).getUserBinder();

        // Same structure as the org-id path: the cap check and invitation run only after
        // fetchUserCap succeeds, and a fetch failure ends with the mapped SDK error.
        UserCapInteractorImpl.getInstance().fetchUserCap(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // The count is skipped unless the user binder exists and reports isOwner().
                if (null == userBinder || !userBinder.isOwner()) {
                    // Don't check the max user limitation in this case.
                } else {
                    InnerBinder innerBinder = userBinder.getInnerBinder();
                    List<BinderMember> members = innerBinder.getMembers();
                    int invitedMemberSize = 0;
                    // A member counts toward invitedMemberSize unless some user in the list
                    // matches it on both org id and unique id, using the null-safe commons-lang
                    // comparison. Members being re-invited are therefore counted only through
                    // users.size(). The nested loop makes members × users comparisons.
                    for (BinderMember bm : members) {
                        boolean invited = false;
                        for (User user : users) {
                            if (StringUtils.equals(user.getOrgId(), bm.getOrgId()) && StringUtils.equals(user.getUniqueId(), bm.getUniqueId())) {
                                invited = true;
                                break;
                            }
                        }
                        if (!invited) {
                            invitedMemberSize++;
                        }
                    }

                    long boardUsersMax = UserCapUtil.getBoardUsersMax();
                    // Same limit as the org-id path. Example: with a max of 5, 2 other members and
                    // 2 users, 4 < 4 is false, so the invite goes ahead. A third user gives 4 < 5,
                    // which is true, so the call fails with SDKErrorCode_ExceedLimit.
                    if (boardUsersMax > 0 && (boardUsersMax - 1) < (users.size() + invitedMemberSize)) {
                        // exceeded max user limit
                        Log.e(TAG, "inviteWithUsers: exceeded max user limit");
                        int errCode = SDKErrorInfo.SDKErrorCode_ExceedLimit;
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                        return;
                    }
                }

                // Groups unique ids by org id, keeping input order within each org and keeping
                // duplicates. Example: (A,u1), (A,u2), (B,u3) gives {A=[u1,u2], B=[u3]}. A null
                // org id becomes its own key, since HashMap allows one null key.
                Map<String, List<String>> orgUniqueIdMap = new HashMap<>();
                for (User user : users) {
                    String orgId = user.getOrgId();
                    String uniqueId = user.getUniqueId();

                    Set<String> keys = orgUniqueIdMap.keySet();
                    if (keys.contains(orgId)) {
                        orgUniqueIdMap.get(orgId).add(uniqueId);
                    } else {
                        List<String> uniqueIds = new ArrayList<>();
                        uniqueIds.add(uniqueId);
                        orgUniqueIdMap.put(orgId, uniqueIds);
                    }
                }
                InviteesVO vo = new InviteesVO();
                // Always sent as org-grouped ids, even when every user shares one org.
                vo.setOrgIds(orgUniqueIdMap);

                binderInteractor.inviteMembers(vo, Constants.BinderAccessType.BOARD_READ_WRITE, null, true, true, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "inviteWithUsers success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "inviteWithUsers: inviteMembers onError() called with: errorCode = {}, message = {}", errorCode, message);

                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "inviteWithUsers: fetchUserCap onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * uniqueId and orgId must both be non-null. They are compared with equals() inside the load
     * callback, so a null value throws NullPointerException there.
     */
    @Override
    public void removeMember(final String uniqueId, final String orgId, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "removeMember() called with: uniqueId = {}, orgId = {}, apiCallback = {}", uniqueId, orgId, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "removeMember() load success.");

                // Members are read from the freshly loaded binder, so the removal uses the loaded
                // member list.
                List<BinderMember> members = binderInteractor.getBinder().getMembers();
                // Only the first member matching both ids is removed. The return after the removal
                // starts keeps the not-found error below from also firing; the result then comes
                // from removeMember's callback.
                for (BinderMember member : members) {
                    if (uniqueId.equals(member.getUniqueId()) && orgId.equals(member.getOrgId())) {
                        binderInteractor.removeMember(member, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "removeMember: success");
                                apiCallback.onCompleted(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "removeMember: onError() called with: errorCode = {}, message = {}", errorCode, message);
                                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                                apiCallback.onError(errCode, errMsg);
                            }
                        });
                        return;
                    }
                }

                // Reached only when no member matched; no interactor call is made.
                Log.e(TAG, "removeMember: Can't find the member with uniqueId = {} and orgId = {}", uniqueId, orgId);
                int errCode = SDKErrorInfo.SDKErrorCode_InvalidObject;
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "removeMember: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Wraps each member of the freshly loaded binder in a ChatMemberImpl, keeping the binder's
     * member order. A binder with no members yields an empty list, not an error.
     */
    @Override
    public void getMembers(final ApiCallback<List<ChatMember>> apiCallback) {
        Log.i(TAG, "getMembers() called with: apiCallback = {}", apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "getMembers() load success.");

                List<BinderMember> members = binderInteractor.getBinder().getMembers();

                List<ChatMember> users = new ArrayList<>();
                for (BinderMember bm : members) {
                    ChatMember user = new ChatMemberImpl(bm);
                    users.add(user);
                }

                Log.i(TAG, "getMembers() with size = {}", users.size());
                apiCallback.onCompleted(users);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Each caller key gets the prefix "API_" before storing, so {"color": "red"} is stored as
     * {"API_color": "red"}. Values are passed unchanged. tags must be non-null, because it is
     * iterated inside the load callback.
     */
    @Override
    public void setTags(final Map<String, String> tags, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "setTags() called with: tags = {}, apiCallback = {}", tags, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "setTags() load success.");
                Map<String, String> tagsMap = new HashMap<>();
                for (String key : tags.keySet()) {
                    String value = tags.get(key);
                    tagsMap.put("API_" + key, value);
                }
                // createUniqueTags receives only the new prefixed map; the caller's map is left as
                // it was.
                binderInteractor.createUniqueTags(tagsMap, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "setTags() createTags success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "setTags() createTags onError() called with: errorCode = {}, message = {}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setTags: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Reports the given user's role in the chat, read from the loaded binder's member list. A user
     * who is not a member yields NONE, not an error.
     */
    public void getAccessTypeForUser(@NonNull final User user, final @NonNull ApiCallback<Chat.MemberAccessType> apiCallback) {
        Log.i(TAG, "getAccessTypeForUser() called with: user = {}, apiCallback = {}", user, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(TAG, "getAccessTypeForUser() load success.");

                List<BinderMember> members = binderInteractor.getBinder().getMembers();
                // NONE is the default both for a non-member and for a matching member that is none
                // of owner, editor or viewer.
                Chat.MemberAccessType type = Chat.MemberAccessType.NONE;
                for (BinderMember bm : members) {
                    if (com.belrazo.binder.ui.util.StringUtils.equals(bm.getOrgId(), user.getOrgId()) &&
                            com.belrazo.binder.ui.util.StringUtils.equals(bm.getUniqueId(), user.getUniqueId())) {
                        // Flags are checked in the order owner, editor, viewer. A member with more
                        // than one flag set reports the first that holds in that order.
                        if (bm.isOwner()) {
                            type = Chat.MemberAccessType.OWNER;
                        } else if (bm.isEditor()) {
                            type = Chat.MemberAccessType.EDITOR;
                        } else if (bm.isViewer()) {
                            type = Chat.MemberAccessType.VIEWER;
                        }
                        break;
                    }
                }

                // On success, the result is delivered only when a callback was given.
                if (null != apiCallback) {
                    apiCallback.onCompleted(type);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getAccessTypeForUser: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Cleanup all the resources under this class if any
     */
    @Override
    public void cleanup() {
        // Releases the interactor that every other method in this class loads and uses. The field
        // is final and never replaced, so later calls on this object still go through the same
        // interactor instance.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }
    }
}
