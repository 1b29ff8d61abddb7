/*
 * Implements the chat SDK API on top of the binder, meet and account layers. Most public calls
 * check account state, store a pending listener or member list in a field, then start an
 * asynchronous store or meet operation. The outcome arrives in the event-handler methods below,
 * which match on action or type codes, fire and clear the stored listener, dismiss the progress
 * HUD and open the conversation screen. Setup is lazy through checkState, which registers this
 * object with the application delegate, the lifecycle monitor and the event bus; release undoes
 * it. Live-meet text messages travel as JSON values stored under "MessageID_" keys in the session
 * metadata.
 */
package com.belrazo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.d.a.k;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.MeetMessageKeys;
import com.belrazo.binder.R;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.UserState;
import com.belrazo.binder.activity.BackPressListener;
import com.belrazo.binder.board.BinderListModel;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardInfo;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListenerAdapter;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.conversation.ChatFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.event.Message2;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.LiveShareFragment;
import com.belrazo.binder.livemeet.MeetEventBus;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.pageview.PageViewTouchHandler;
import com.belrazo.binder.sdk.InviteToChatCallback;
import com.belrazo.binder.sdk.InviteToMeetCallback;
import com.belrazo.binder.sdk.MXMessage;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.sdk.UserProfileCallback;
import com.belrazo.binder.timeline.TimelineAdapter;
import com.belrazo.binder.util.ActivityLifecycleMonitor;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.ProgressHud;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the API of chat SDK.
 */
public class BelrazoChatSDKImpl extends MXChatManager implements ApplicationDelegate.SDKInitListener, ActivityLifecycleMonitor.StateListener {

    /**
     * Caps how many non-self members toGroupChatSession copies into each session's member list;
     * the loop stops once this many have been added.
     */
    public static final int MAX_GROUP_CHAT_MEMBERS = 4;
    /**
     * Guards initialize and release so the registrations with the delegate, lifecycle monitor and
     * event bus happen only once per initialize/release cycle.
     */
    private boolean initialized = false;
    /**
     * Shared by setOnInviteListener, inviteMembers and inviteByUniqueIdsWithOrgId; the invite
     * result events (actions 3/4 and 7/8) call it but never clear it, so it keeps receiving later
     * invite results.
     */
    private OnInviteListener inviteListener;
    /**
     * Set by createChat and createIndividualChat before the asynchronous creation starts; the
     * success and failure event branches fire it once and then null it so a later event cannot
     * reach it again.
     */
    private OnCreateChatListener createChatListener;
    /**
     * Set by openChatInternal and read only through openChatResultCallback, which nulls it after
     * forwarding one result.
     */
    private OnOpenChatListener openChatListener;
    /**
     * Told the meet id when a meet state event of type 1537 or 1538 arrives in onSDKSessionEvent.
     */
    private OnEndMeetListener endMeetListener;
    /**
     * Receives created, updated and deleted notifications for actions 0, 1 and 2 of
     * onUserContactEvent, each board converted with toGroupChatSession.
     */
    private MXGroupChatSessionCallback groupChatSessionCallback;

    /**
     * True from the point a start or join callback registers this object on MeetEventBus until
     * stopMeetListening unregisters it; it keeps the unregister from running twice.
     */
    private boolean isMeetListening = false;

    /**
     * Last binder id recorded by a creation success or by openChatInternal; the tagged-creation
     * branch reads it to fire the listener and invite pending members. Cleared by release.
     */
    private String currentBinderId;

    /**
     * Member ids passed to createChat, held until the tagged board-creation event; invited on
     * success, dropped on failure or on a synchronous createBoard error.
     */
    private List<String> pendingMembers;

    /**
     * Built in initialize, so it is null before the first checkState; openChatInternal null-checks
     * it before every result it reports.
     */
    private MXConversationActivity.OpenChatResultCallback openChatResultCallback;

    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SWITCH_TO_NEW_BINDER = "switchToNewBinder";

    public static final String OPEN_BINDERS_MODE = "open_binders_mode";

    static {
        // Runs once at class load, binding the page viewer, conversation screen and live-meet
        // screen to these implementation classes before any SDK call; createConversationFragment
        // instantiates the fragment class set here.
        PageViewLauncher.setHandlerClass(PageViewTouchHandler.class);
        MXConversationActivity.setFragmentClass(ChatFragment.class);
        LiveMeetActivity.setSharingFragmentClass(LiveShareFragment.class);
    }

    /**
     * Package-private, so instances are made within this package; no setup happens here because
     * registration is deferred to checkState.
     */
    BelrazoChatSDKImpl() {

    }

    /**
     * Lazy entry point: the first call runs initialize, and every call after the flag is set
     * returns at once.
     */
    @Override
    protected void checkState() {
        if (initialized)
            return;

        initialize();
    }

    /**
     * Wires this object into the delegate, lifecycle monitor and event bus, clears stale user data
     * when signed out, and builds the open-chat result translator.
     */
    private void initialize() {
        if (initialized) {
            Log.w("MXChatManager", "already been initialized");
            return;
        }

        // This object becomes the delegate's SDK-init listener and the monitor's state listener,
        // and its event-handler methods are registered on the event bus, which is how creation,
        // invite and meet-message events reach it.
        ApplicationDelegate.getInstance().setListener(this);
        ActivityLifecycleMonitor.getInstance().setStateListener(this);
        EventBus.getInstance().register(this);

        // When initialization happens while signed out, contact, profile and category data left
        // from an earlier user are cleared before any API call can read them.
        if (ApplicationDelegate.isSignedOut()) {
            resetUserData();
        }

        // Turns openChatInternal's integer result into listener calls: 3 means success, and 1, 2,
        // 4, 5 and 6 each give onOpenChatFailed with that code and a fixed message. For example,
        // result 2 gives onOpenChatFailed(2, "binder with binder_id is not found or user does not
        // have this binder!"). Any other code fires nothing but still clears the listener.
        openChatResultCallback = new MXConversationActivity.OpenChatResultCallback() {
            @Override
            public void openChatResult(int result) {
                if (openChatListener == null) {
                    return;
                }

                switch (result) {
                    case 3:
                        openChatListener.onOpenChatSuccess();
                        break;
                    case 5:
                        openChatListener.onOpenChatFailed(result, "User is NOT login!");
                        break;
                    case 4:
                        openChatListener.onOpenChatFailed(result, "User is offline!");
                        break;
                    case 6:
                        openChatListener.onOpenChatFailed(result, "Binder is a meet!");
                        break;
                    case 2:
                        openChatListener.onOpenChatFailed(result, "binder with binder_id is not found or user does not have this binder!");
                        break;
                    case 1:
                        openChatListener.onOpenChatFailed(result, "binder_id is null!");
                        break;
                    default:
                        break;
                }
                // Makes the listener one-shot: later results are dropped until openChatInternal
                // stores a new one.
                openChatListener = null;
            }
        };
        // Set last, after all registrations, so checkState only skips initialize once wiring is
        // complete.
        initialized = true;
    }

    /**
     * Reverses initialize by clearing both listener slots and unregistering from the event bus;
     * the stored listener fields stay set, and the next checkState runs initialize again.
     */
    private void release() {
        if (!initialized)
            return;

        currentBinderId = null;

        ApplicationDelegate.getInstance().setListener((ApplicationDelegate.SDKInitListener) null);
        ActivityLifecycleMonitor.getInstance().setStateListener((ActivityLifecycleMonitor.StateListener) null);
        EventBus.getInstance().unregister(this);

        initialized = false;
    }

    /**
     * Passes each new foreground activity to the account manager so its top-activity reference
     * stays current; MXAccountManager.getTopActivity is later used to show the HUD and open
     * conversations. A null activity or missing account manager is ignored.
     */
    @Override
    public void onActivityChanged(Activity activity) {
        Log.w("MXChatManager", "onActivityChanged topActivity=" + activity);
        if (activity == null) return;
        MXAccountManager accountMgr = MXAccountManager.getAccountMgr();
        if (accountMgr != null) {
            accountMgr.updateTopActivity(activity);
        }
    }

    /**
     * On return to the foreground, reuses onActivityChanged with the monitor's current activity;
     * going to the background only logs.
     */
    @Override
    public void onAppStateChanged(boolean background) {
        Log.w("MXChatManager", "onAppStateChanged isBackground=" + background);
        if (!background) {
            onActivityChanged(ActivityLifecycleMonitor.getInstance().getCurrentActivity());
        }
    }

    /**
     * Handles contact-model events: actions 0, 1 and 2 notify the group-chat callback, 20 and 21
     * finish a createIndividualChat request, and other actions are ignored.
     */
    @k
    public void onUserContactEvent(UserEvent event) {
        switch (event.getAction()) {
            case 0: {
                BoardItem3 board = (BoardItem3) event.getData();
                if (groupChatSessionCallback != null) {
                    groupChatSessionCallback.onGroupChatSessionCreated(toGroupChatSession(board));
                }
                break;
            }
            case 1: {
                BoardItem3 board = (BoardItem3) event.getData();
                if (groupChatSessionCallback != null) {
                    groupChatSessionCallback.onGroupChatSessionUpdated(toGroupChatSession(board));
                }
                break;
            }
            case 2: {
                BoardItem3 board = (BoardItem3) event.getData();
                if (groupChatSessionCallback != null) {
                    groupChatSessionCallback.onGroupChatSessionDeleted(toGroupChatSession(board));
                }
                break;
            }
            // Conversation created. A null board logs and returns without firing
            // createChatListener or dismissing the HUD.
            case 20: {
                BoardItem3 board = (BoardItem3) event.getData();
                if (board == null) {
                    Log.e("MXChatManager", "Action_onCreateConversationSuccess, board is null");
                    return;
                }

                currentBinderId = board.getBoardKey();
                Log.d("MXChatManager", String.format("Action_onCreateConversationSuccess, binder id: %s", currentBinderId));

                // The listener gets the id before the HUD is dismissed and the chat opened, and is
                // nulled so a repeated event cannot fire it twice.
                if (createChatListener != null) {
                    createChatListener.onCreateChatSuccess(currentBinderId);
                    createChatListener = null;
                }

                ProgressHud.dismiss();

                // If the host app has set an open-chat event listener, it gets the binder id and a
                // bundle with target view 0 instead of the SDK launching the conversation screen
                // on the current top activity.
                if (MXChatCustomizer.getOpenChatEventListener() == null) {
                    Activity activity = MXAccountManager.getTopActivity();
                    MXConversationActivity.openChatWithExtras(activity, board.getBoardKey(), null);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                    MXChatCustomizer.getOpenChatEventListener().intentToOpenBinder(currentBinderId, bundle);
                }

                break;
            }
            // Creation failed: the event's code and message go straight to the listener, which is
            // then cleared; the HUD is dismissed either way.
            case 21: {
                int errorCode = event.getErrorCode();
                String message = event.getMessage();
                Log.d("MXChatManager", String.format("onCreateConversationFailed(), errorCode = %d, message = %s", errorCode, message));
                if (createChatListener != null) {
                    createChatListener.onCreateChatFailed(errorCode, message);
                    createChatListener = null;
                }
                ProgressHud.dismiss();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Turns a changed session-metadata entry (action 145 in onBoardViewEvent) into an MXMessage
     * for the host's receive callback. It drops the entry when no meet is running, the key or
     * value is empty, the key lacks the message prefix, the JSON gives no known fields, or the
     * sender is this user. Only "broadcast" messages and "reply" messages answering one of this
     * user's messages get through.
     */
    private void dispatchMeetMessage(String messageKey, String messageValue) {
        if (!isAMeetingInProgress())
            return;

        if (StringUtils.isEmpty(messageKey) || StringUtils.isEmpty(messageValue))
            return;

        // Only keys written by sendMsgAll and replyMsgTo carry this prefix; other metadata changes
        // in the session are ignored.
        if (!messageKey.startsWith("MessageID_"))
            return;

        // Malformed JSON yields an empty map, so the entry is dropped quietly.
        HashMap<String, String> map = parseMessageJson(messageValue);
        if (map.isEmpty()) {
            return;
        }

        String sender = map.get("sender");
        String mode = map.get("delivery_mode");
        String messageId = map.get("message_id");
        String replyTo = map.get("reply_to");
        String message = map.get("message");

        // The local attendee's id both filters out this user's own messages and is the target that
        // reply messages are matched against.
        String userId = MeetManager.getLocalAttendee().getUserId();

        if (StringUtils.isEmpty(userId) || userId.equals(sender))
            return;

        //Do not dispatch empty or unknown messages
        if (StringUtils.isEmpty(mode) || !(mode.equals("broadcast") || mode.equals("reply")))
            return;

        //Do not dispatch non-broadcast which is not reply to me
        if (mode.equals("reply") && !userId.equals(findSenderByMessageId(replyTo)))
            return;

        // Each field is copied only when present and non-empty, so absent JSON keys leave the
        // MXMessage's defaults.
        MXMessage messageObj = new MXMessage();
        if (!StringUtils.isEmpty(messageId))
            messageObj.setMessageId(messageId);

        if (!StringUtils.isEmpty(message))
            messageObj.setMessageBody(message);

        if (!StringUtils.isEmpty(sender))
            messageObj.setSenderId(sender);

        // The binder id and session token come from the live session, not from the JSON, so
        // receivers can tell which meet a message belongs to.
        String liveNetBinderId = MeetManager.getMeetSession().getLiveSession().getBinderId();
        if (liveNetBinderId != null)
            messageObj.setBinderId(liveNetBinderId);

        BoardItem3 session = MeetManager.getMeetSession().getLiveSession().getBoard();
        if (session != null) {
            String sessionToken = session.getSessionToken();
            if (sessionToken != null)
                messageObj.setSessionKey(sessionToken);
        }

        // The sender's user id is mapped to a unique id through the meet roster; it stays unset
        // when the sender isn't in the roster.
        String senderUniqueId = getSenderUniqueId(sender);
        if (senderUniqueId != null) {
            messageObj.setSenderUniqueId(senderUniqueId);
        }

        // Delivered only when the host has set a receive callback; otherwise the message is
        // dropped.
        if (MXUICustomizer.getOnMessageReceivedCallback() != null) {
            MXUICustomizer.getOnMessageReceivedCallback().onMessageReceived(messageObj);
        }
    }

    /**
     * Linear scan of the live session's roster: the first entry whose user id equals the sender
     * gives its owner email, which is used as the unique id. Null when there is no live session or
     * no match.
     */
    private String getSenderUniqueId(String sender) {
        TeamGroupApi liveSession = (TeamGroupApi) MeetManager.getMeetSession().getLiveSession();
        if (liveSession != null) {
            List<BoardItem2> users = liveSession.getRosters();

            for (BoardItem2 user : users) {
                if (sender.equals(user.getUserId())) {
                    return user.getOwnerEmail();
                }
            }
        }

        return null;
    }

    /**
     * Copies only the keys listed in MeetMessageKeys.KEYS that are present and non-null, each read
     * with getString so numbers come back as strings; other keys are dropped. Malformed JSON is
     * logged and yields an empty map, so callers test isEmpty or null values.
     */
    private HashMap<String, String> parseMessageJson(String messageValue) {
        HashMap<String, String> map = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(messageValue);
            for (String key : MeetMessageKeys.KEYS) {
                if (!jsonObject.isNull(key)) {
                    map.put(key, jsonObject.getString(key));
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return map;
    }

    /**
     * Finds who sent a message by scanning every metadata entry of the live session, parsing each
     * prefixed JSON value and returning the sender of the first whose message_id equals the given
     * id. Null when the id is null or nothing matches; each call costs one JSON parse per prefixed
     * entry.
     */
    private String findSenderByMessageId(String messageId) {
        if (messageId == null)
            return null;

        List<BoardInfo> messages = MeetManager.getMeetSession().getLiveSession().getMessageEntries();
        for (BoardInfo message : messages) {
            String key = message.getKey();
            if (!key.startsWith("MessageID_"))
                continue;

            String json = message.getValue();
            if (StringUtils.isEmpty(json))
                continue;

            HashMap<String, String> map = parseMessageJson(json);
            String value = map.get("message_id");
            if (value != null && value.equals(messageId))
                return map.get("sender");
        }

        return null;
    }

    /**
     * Builds the JSON value a message is stored under, with the local attendee as sender; it
     * returns null when no meet is running or on a JSON error. For example ("abc", "broadcast",
     * "hi", null) gives message_id "abc", delivery_mode "broadcast", message "hi" and the local
     * user id as sender; reply_to is added only when non-null.
     */
    private String buildMessageJson(String messageId, String mode, String message, String replyTo) {
        if (!isAMeetingInProgress())
            return null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message_id", messageId);

            if (replyTo != null)
                jsonObject.put("reply_to", replyTo);

            jsonObject.put("delivery_mode", mode);
            jsonObject.put("message", message);
            jsonObject.put("sender", MeetManager.getLocalAttendee().getUserId());

            return jsonObject.toString(); //json object to string
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Meet state events: types 1537 and 1538 stop meet listening, clear the local meet flags set
     * by startMeetInternal and tell the end listener the meet id; type 1539 does the same without
     * telling the listener. getMeetId returns null once MeetManager no longer reports a meet in
     * progress.
     */
    @k
    public void onSDKSessionEvent(MeetEventBus.StateEvent event) {
        switch (event.getType()) {
            case 1537:
                stopMeetListening();
                MXChatCustomizer.getCustomizeUIConfig().setMeetLocalFlags(false, false, false);
                if (endMeetListener != null)
                    endMeetListener.onMeetEnded(getMeetId());
                break;
            case 1538:
                stopMeetListening();
                MXChatCustomizer.getCustomizeUIConfig().setMeetLocalFlags(false, false, false);
                if (endMeetListener != null)
                    endMeetListener.onMeetEnded(getMeetId());
                break;
            case 1539:
                stopMeetListening();
                MXChatCustomizer.getCustomizeUIConfig().setMeetLocalFlags(false, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Board-list model events: actions 0 and 1 show the copy result toast, 11 and 16 handle
     * untagged board creation, and 17 and 18 finish a createChat request only when the event
     * carries createChat's tag.
     */
    @k
    public void onBoardListViewModelEvent(PageEvent event) {
        switch (event.getAction()) {
            case 0: {
                AppUtils.showCenteredToast(ApplicationDelegate.getContext()
                        , ApplicationDelegate.getString(R.string.Copy_Done));
                ProgressHud.dismiss();
                break;
            }

            case 1: {
                AppUtils.showCenteredToast(ApplicationDelegate.getContext()
                        , ApplicationDelegate.getString(R.string.Copy_Failed));
                ProgressHud.dismiss();
                break;
            }

            case 11: {
                handleBoardCreated(event);
                break;
            }

            case 16: {
                handleBoardCreateFailed(event);
                break;
            }
            case 17: {
                // createChat passes this tag to createBoard, so tagged creations started elsewhere
                // are not treated as SDK chat creations.
                if ("com.belrazo.sdk.createChat".equals(event.getTag())) {
                    // handleBoardCreated updates currentBinderId from the new board, and the
                    // listener call and member invite below read that field.
                    handleBoardCreated(event);
                    Log.d("MXChatManager", String.format("Action_onBoardCreatedSuccessWithTag, binder id: %s", currentBinderId));

                    if (!TextUtils.isEmpty(currentBinderId)) {
                        if (createChatListener != null) {
                            createChatListener.onCreateChatSuccess(currentBinderId);
                            createChatListener = null;
                        }

                        // Members given to createChat can only be invited after the board exists,
                        // so they are invited here with read-write access; the invite's return
                        // value is not checked and the list is dropped either way.
                        if (pendingMembers != null) {
                            BinderStore binderStore = CategoryManager.getInstance().getManager();
                            if (binderStore != null) {
                                binderStore.inviteMembersToBoard(
                                        currentBinderId
                                        , BinderTypes.BoardAccess.BOARD_READ_WRITE
                                        , null
                                        , null
                                        , pendingMembers
                                        , null
                                        , false);
                            }

                            pendingMembers = null;
                        }
                    }
                }
                break;
            }
            // Tagged creation failed: the listener gets the event's code and message and the
            // pending members are discarded, so a later creation does not invite them.
            case 18: {
                if ("com.belrazo.sdk.createChat".equals(event.getTag())) {
                    handleBoardCreateFailed(event);
                    int errorCode = event.getErrorCode();
                    String message = event.getMessage();
                    if (createChatListener != null) {
                        createChatListener.onCreateChatFailed(errorCode, message);
                        createChatListener = null;
                    }
                    if (pendingMembers != null) {
                        pendingMembers = null;
                    }
                }
                break;
            }

        }
    }

    /**
     * Board-view events: actions 3 and 4 report invite results to inviteListener without clearing
     * it, 145 hands a metadata key/value pair to dispatchMeetMessage, and 148 and 149 report send
     * results to the host's send-message callback.
     */
    @k
    public void onBoardViewEvent(PairEvent event) {
        switch (event.getAction()) {
            case 3:
                if (inviteListener != null) {
                    inviteListener.onInviteSuccess();
                }
                break;
            case 4:
                if (inviteListener != null) {
                    inviteListener.onInviteFailed(event.getErrorCode(), event.getMessage());
                }
                break;
            case 145:
                dispatchMeetMessage((String) event.first, (String) event.second);
                break;
            case 148:
                if (MXUICustomizer.getOnSendMessageCallback() != null) {
                    MXUICustomizer.getOnSendMessageCallback().sendMessageSuccess();
                }
                break;
            case 149:
                if (MXUICustomizer.getOnSendMessageCallback() != null)
                    MXUICustomizer.getOnSendMessageCallback().sendMessageFailed(event.getErrorCode(), event.getMessage());
                break;
        }
    }

    /**
     * A null listener keeps the one already stored, so earlier callers keep receiving results.
     * When the store rejects the request synchronously, onInviteFailed fires at once with that
     * code; otherwise the result arrives through onBoardViewEvent or onBoardListViewEvent. With no
     * store available nothing happens and no callback fires.
     */
    private void inviteMembers(String binderID, List<String> emails, List<String> uniqueIds, OnInviteListener listener) {
        Log.d("MXChatManager", "inviteMembers(), binderID: " + binderID + ", emails = " + emails + ", uniqueIds = " + uniqueIds + ", listener = " + listener);
        if (listener != null) {
            inviteListener = listener;
        }

        BinderStore binderStore = CategoryManager.getInstance().getManager();
        if (binderStore != null) {
            int ret = binderStore.inviteMembersToBoard(
                    binderID
                    , BinderTypes.BoardAccess.BOARD_READ_WRITE
                    , emails
                    , null
                    , uniqueIds
                    , null
                    , false);
            Log.i("MXChatManager", "inviteMembers(), ret = " + ret);
            if (ResultChecker.isError(ret) && inviteListener != null) {
                inviteListener.onInviteFailed(ret, null);
            }
        }
    }

    /**
     * Every message kind falls to the default branch and is ignored.
     */
    @k
    public void processEvent(Message2 message) {
        switch (message.getWhat()) {
            default:
                return;
        }
    }

    /**
     * Actions 7 and 8 report the outcome of a board membership request to inviteListener, which is
     * not cleared afterwards.
     */
    @k
    public void onBoardListViewEvent(PageEvent event) {
        switch (event.getAction()) {
            case 7:
                Log.i("MXChatManager", "onBoardListViewEvent(), Action_onBoardMemeberRequestSuccess");
                if (inviteListener != null) {
                    inviteListener.onInviteSuccess();
                }
                break;

            case 8:
                Log.i("MXChatManager", "onBoardListViewEvent(), Action_onBoardMemeberRequestFailed");
                if (inviteListener != null) {
                    inviteListener.onInviteFailed(event.getErrorCode(), event.getMessage());
                }
                break;
        }
    }

    /**
     * Builds the conversation fragment from the class registered in the static block; a null
     * context falls back to the application context, and the bundle is attached as arguments only
     * when non-null.
     */
    private Fragment createConversationFragment(Context context, String binderId, Bundle extras) {
        if (context == null) {
            context = ApplicationDelegate.getContext();
        }
        Fragment fragment;
        fragment = Fragment.instantiate(context
                , MXConversationActivity.getFragmentClass().getName());
        if (extras != null) {
            fragment.setArguments(extras);
        }
        return fragment;
    }

    /**
     * Empty: SDK init completion needs no action here.
     */
    @Override
    public void onSDKInitDone() {

    }

    /**
     * Only USER_STATE_NONE clears cached user data; other states are only logged.
     */
    @Override
    public void onUserStateChanged(UserState state) {
        Log.w("MXChatManager", "onUserStateChanged state=" + state);
        if (state == null) return;
        switch (state) {
            case USER_STATE_NONE:
                resetUserData();
                break;
        }
    }

    /**
     * Throws instead of returning null, so callers can use the result directly.
     */
    private MXAccountManager requireAccountManager() throws MXException.AccountManagerIsNotValid {
        MXAccountManager accountMgr = MXAccountManager.getAccountMgr();
        if (accountMgr == null) {
            throw new MXException.AccountManagerIsNotValid();
        }
        return accountMgr;
    }

    /**
     * Clears the contact and profile models and releases the category manager; runs when
     * initialize finds the user signed out and when the user state becomes NONE.
     */
    private void resetUserData() {
        Log.d("MXChatManager", "onUserStateNone()");
        UserContactModel.getInstance().clear();
        UserProfileModel.getInstance().clear();
        CategoryManager.getInstance().release();
    }

    /**
     * Convert a board to a group chat session object
     *
     * @param board
     * @return a chat session object
     */
    private MXGroupChatSession toGroupChatSession(BoardItem3 board) {
        if (board == null) {
            return new MXGroupChatSession();
        }

        MXGroupChatSession session = new MXGroupChatSession();
        String sessionId = board.getBoardKey();
        // A live session with a token gets a meet id; otherwise the board key becomes the session
        // id, so only one of the two is set.
        if (board.isSessionActive() && board.getSessionToken() != null)
            session.setMeetID(board.getSessionToken());
        else
            session.setSessionID(sessionId);

        session.setCoverImagePath(board.getBoardIconUrl());
        // For a live session with no chat name, the topic is the "_Meet" string filled with the
        // first non-empty of the profile's user id, display name and user name; for example an
        // empty user id and display name "X" give the format filled with "X".
        String topic = BinderDisplayUtils.getChatDisplayName(board);
        if (TextUtils.isEmpty(topic) && board.isSessionActive()) {
            String displayName = UserProfileModel.getInstance().getUserId();
            if (TextUtils.isEmpty(displayName))
                displayName = UserProfileModel.getInstance().getDisplayName();

            if (TextUtils.isEmpty(displayName))
                displayName = UserProfileModel.getInstance().getUserName();

            topic = ApplicationDelegate.getFormattedString(R.string._Meet, displayName);
        }
        session.setTopic(topic);

        // Session type is 1 for a live session and 0 otherwise; the host name is set only for live
        // sessions and is empty when the board has no owner.
        session.setOwner(board.isCurrentUserOwner());
        session.setSessionType(board.isSessionActive() ? 1 : 0);
        if (board.isSessionActive()) {
            UserProfile host = board.getOwner();
            String hostName = "";
            if (host != null) {
                hostName = BinderDisplayUtils.getPreferredName(host);
            }
            session.setHostName(hostName);
        }

        // The last-feed text starts with the feed's title, followed by ": " for board comments and
        // a space for other types. A board comment by N on file F gives "N: F"; page comments and
        // annotations add a fixed resource string; other types add the timeline description. A
        // board comment without a comment object gives null content.
        FeedItem feed = board.toUpdatedBoard();
        if (feed != null) {
            String feedDesc = null;
            BinderTypes.FeedType feedType = feed.getType();
            //get user display name
            String userName = TimelineAdapter.getFeedTitle(feed);
            String stringFormat = null;
            if (feedType == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
                stringFormat = "%s: ";
            } else {
                stringFormat = "%s ";
            }
            feedDesc = String.format(stringFormat, userName);

            StringBuffer feedText = new StringBuffer();
            feedText.append(feedDesc);
            if (feedType == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
                PageComment comment = feed.getComment();
                if ((comment != null)) {
                    feedText.append(comment.getFileName());
                    feedDesc = feedText.toString();
                    session.setLastFeedContent(feedDesc);
                } else {
                    session.setLastFeedContent(null);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_PAGES_COMMENT) {
                feedText.append(ApplicationDelegate.getString(R.string.commented_on_a_page_));
                feedDesc = feedText.toString();
                session.setLastFeedContent(feedDesc);
            } else if (feedType == BinderTypes.FeedType.FEED_PAGES_ANNOTATION) {
                feedText.append(ApplicationDelegate.getString(R.string.annotated_a_page_));
                feedDesc = feedText.toString();
                session.setLastFeedContent(feedDesc);
            } else {
                feedText.append(TimelineAdapter.getFeedDescription(feed, board));
                feedDesc = feedText.toString();
                session.setLastFeedContent(feedDesc);
            }
            // With a feed the timestamp comes from the feed; without one the content is null and
            // the board's server time is used.
            session.setLastFeedTimeStamp(feed.getFileSize());
        } else {
            session.setLastFeedContent(null);
            session.setLastFeedTimeStamp(board.getServerTime());
        }

        session.setUnreadFeedCount(board.getUnreadCount());

        // Null and self profiles are skipped. The list stays null when no other member exists, so
        // a board holding only the current user gets setMembers(null), while a null member list
        // leaves the session's members untouched.
        List<UserProfile> members = board.getMembers();
        List<MXGroupChatMember> memberDtl = null;
        if (members != null) {
            int count = 0;
            for (UserProfile profile : members) {
                if (profile == null) {
                    continue;
                }
                if (!profile.isSelf()) {
                    URI profileImageUri = profile.getProfileImageUri();
                    String profileImageUriPath = null;
                    if (profileImageUri != null) {
                        profileImageUriPath = profileImageUri.getPath();
                    }
                    if (memberDtl == null) {
                        memberDtl = new ArrayList<MXGroupChatMember>(4);
                    }
                    MXGroupChatMember uniqueId = new MXGroupChatMember();
                    // The unique id comes from the profile's phone field, first and last name from
                    // display name and nickname, and the avatar from the image URI's path only.
                    uniqueId.setUniqueId(profile.getUserPhone());
                    uniqueId.setFirstName(profile.getDisplayName());
                    uniqueId.setLastName(profile.getNickname());
                    uniqueId.setAvatarPath(profileImageUriPath);
                    memberDtl.add(uniqueId);
                    count++;
                }
                // Checked after every profile, so the loop stops as soon as the fourth non-self
                // member is added: members [self, A, B, C, D, E] give A, B, C and D.
                if (count >= MAX_GROUP_CHAT_MEMBERS) {
                    break;
                }
            }
            session.setMembers(memberDtl);
        }
        return session;
    }


    /**
     * Shared by untagged (11) and tagged (17) creation success. Null boards and live-session
     * boards are ignored, so meet creation never opens a chat screen; otherwise it records the id,
     * dismisses the HUD and either opens the conversation on the top activity or hands the id to
     * the host's open-chat listener.
     */
    private void handleBoardCreated(PageEvent event) {
        BoardItem3 board = (BoardItem3) event.getData();
        if (board == null) {
            return;
        }
        if (board.isSessionActive())
            return;

        currentBinderId = board.getBoardKey();
        Log.d("MXChatManager", String.format("onBoardCreatedSuccess(), binder id: %s", currentBinderId));

        ProgressHud.dismiss();

        if (MXChatCustomizer.getOpenChatEventListener() == null) {
            Activity activity = MXAccountManager.getTopActivity();
            MXConversationActivity.openChatWithExtras(activity, currentBinderId, null);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            MXChatCustomizer.getOpenChatEventListener().intentToOpenBinder(currentBinderId, bundle);
        }
    }

    /**
     * Only logs and dismisses the HUD; a branch that must notify a listener does so itself, as
     * action 18 does.
     */
    private void handleBoardCreateFailed(PageEvent event) {
        int errorCode = event.getErrorCode();
        String message = event.getMessage();
        Log.d("MXChatManager", String.format("onBoardCreatedFailed(), errorCode = %d, message = %s", errorCode, message));
        ProgressHud.dismiss();
    }

    /**
     * Guarded by the flag so MeetEventBus.unregister runs once per register, since several state
     * event types lead here.
     */
    private void stopMeetListening() {
        if (!isMeetListening)
            return;

        MeetEventBus.unregister(this);
        isMeetListening = false;
    }

    /**
     * Validates state and looks up the binder, reporting each outcome through
     * openChatResultCallback, which forwards to the listener stored below. With startActivity
     * false the board is placed in MeetSessionState instead of launching the activity;
     * openChatForFragment uses that path.
     */
    private void openChatInternal(final String binderId, Bundle extras, final boolean startActivity, final OnOpenChatListener listener) throws MXException.AccountManagerIsNotValid {
        Log.w("MXChatManager", "openChat(), binderID=" + binderId);
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "openChat() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            throw new MXException.AccountManagerIsNotValid();
        }

        // Stored before any check so every result code reported below reaches this listener
        // through the callback.
        openChatListener = listener;

        MXAccountManager accountMgr = requireAccountManager();
        if (accountMgr == null) {
            throw new MXException.AccountManagerIsNotValid();
        }

        if (accountMgr.isLinked()) {
            // Recorded even when the id is empty or the board is not found.
            currentBinderId = binderId;
            Log.w("MXChatManager", "openChat() with boardId and callback=" + openChatResultCallback);
            if (TextUtils.isEmpty(binderId)) {
                Log.e("MXChatManager", "openChat(), binder id is empty");
                if (openChatResultCallback != null) {
                    openChatResultCallback.openChatResult(1);
                }
                return;
            }

            // Looks in the contact model first and falls back to the category manager.
            BoardItem3 board = UserContactModel.getInstance().getUserById(binderId);
            if (board == null) {
                board = CategoryManager.getInstance().findBinderById(binderId);
            }

            // The failure code depends on connection state: signed out gives 5, offline gives 4,
            // otherwise 2 (not found).
            if (board == null) {
                Log.e("MXChatManager", "openChat(), binder not loaded");
                if (openChatResultCallback != null) {
                    if (ApplicationDelegate.isSignedOut()) {
                        openChatResultCallback.openChatResult(5);
                    } else if (ApplicationDelegate.isOffline()) {
                        openChatResultCallback.openChatResult(4);
                    } else {
                        openChatResultCallback.openChatResult(2);
                    }
                }
                return;
            }

            // Live-session boards are meets and are rejected with code 6 rather than opened as
            // chats.
            if (board.isSessionActive()) {
                if (openChatResultCallback != null) {
                    openChatResultCallback.openChatResult(6);
                }
                return;
            }

            if (!startActivity) {
                MeetSessionState.getInstance().setBoard(board);
            } else {
                MXConversationActivity.openChatWithExtras(getContext(), binderId, extras);
            }
            if (openChatResultCallback != null) {
                openChatResultCallback.openChatResult(3);
            }
        } else {
            // When the account isn't linked, it links first and on success re-enters through
            // openChat; link failure reports 10102 straight to the listener, bypassing
            // openChatResultCallback.
            accountMgr.linkAccount(new MXAccountManager.MXAccountLinkListener() {
                                       @Override
                                       public void onLinkAccountDone(boolean success) {
                                           if (success) {
                                               try {
                                                   openChat(binderId, listener);
                                               } catch (MXException.AccountManagerIsNotValid accountManagerIsNotValid) {
                                                   accountManagerIsNotValid.printStackTrace();
                                               }
                                           } else {
                                               if (listener != null) {
                                                   listener.onOpenChatFailed(10102, "login failed");
                                               }
                                           }
                                       }
                                   }

            );
        }
    }

    @Override
    public void setOnInviteListener(OnInviteListener listener) {
        inviteListener = listener;
    }

    /**
     * GCM needs no setup. LONG_CONNECTION scans the app's declared services for a name containing
     * "MXPushIntentService" and starts the remote service with whether one was found; if the
     * package lookup fails the flag stays false and the service still starts. Any other type
     * throws UnsupportedOperationException.
     */
    @Override
    public void setRemoteNotificationType(PushNotificationType type) {
        Log.d("MXChatManager", "setRemoteNotificationType(), notificationType = " + type);
        switch (type) {
            case GCM:
                break;
            case LONG_CONNECTION:
                boolean hasPushListener = false;
                try {
                    Context context = MXAccountManager.getAppContext();
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
                    ServiceInfo[] sis = packageInfo.services;
                    for (ServiceInfo si : sis) {
                        if (si.name.contains("MXPushIntentService")) {
                            hasPushListener = true;
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                ApplicationDelegate.startRemoteService(hasPushListener);
                break;
            default:
                throw new UnsupportedOperationException(type + " not support");

        }
    }

    /**
     * Creates a group chat asynchronously; the result comes through action 17 or 18 of
     * onBoardListViewModelEvent. Offline, an alert is shown and it returns without calling the
     * listener. When the account isn't linked it links first and retries on success.
     */
    @Override
    public void createChat(final String topic, final List<String> memberList, final OnCreateChatListener listener) throws MXException.AccountManagerIsNotValid {
        Log.d("MXChatManager", "createChat()");

        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "createChat() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            throw new MXException.AccountManagerIsNotValid();
        }

        if (!ApplicationDelegate.isOnline()) {
            MXAlertDialog.show(ApplicationDelegate.getContext()
                    , ApplicationDelegate.getString(R.string.Can_t_create_a_new_binder_when_you_are_offline)
                    , null);
            return;
        }

        MXAccountManager accountMgr = requireAccountManager();
        if (accountMgr == null) {
            throw new MXException.AccountManagerIsNotValid();
        }

        if (accountMgr.isLinked()) {
            Log.d("MXChatManager", "createChat(), account is linked");
            // A null or empty topic becomes an empty board name.
            String name = TextUtils.isEmpty(topic) ? "" : topic;
            BinderStore binderStore = CategoryManager.getInstance().getManager();
            // Without a store it returns quietly without calling the listener.
            if (binderStore == null) {
                Log.e("MXChatManager", "createChat(), model is null");
                return;
            }

            // Stored before createBoard so the event handler sees them even if the event comes
            // back quickly; a synchronous error clears both and reports the code to the listener
            // directly.
            pendingMembers = memberList;
            createChatListener = listener;
            int ret = binderStore.createBoard(
                    name
                    , "com.belrazo.sdk.createChat"
            );

            if (ResultChecker.isError(ret)) {
                pendingMembers = null;
                createChatListener = null;
                if (listener != null) {
                    listener.onCreateChatFailed(ret, null);
                }
            } else {
                // The HUD stays up until an event branch or handleBoardCreateFailed dismisses it.
                ProgressHud.showNoMessage(MXAccountManager.getTopActivity(), false);
            }
        } else {
            accountMgr.linkAccount(new MXAccountManager.MXAccountLinkListener() {
                @Override
                public void onLinkAccountDone(boolean success) {
                    if (success) {
                        try {
                            createChat(topic, memberList, listener);
                        } catch (MXException.AccountManagerIsNotValid accountManagerIsNotValid) {
                            accountManagerIsNotValid.printStackTrace();
                        }
                    } else {
                        if (listener != null) {
                            listener.onCreateChatFailed(10102, "login failed");
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens a one-on-one chat, reusing an existing conversation when one matches. The match uses
     * two ids, the callee's and the current user's profile photo id field; with no match a
     * conversation is created and the result arrives as action 20 or 21 of onUserContactEvent.
     * When the account isn't linked it links first and retries on success.
     */
    @Override
    public void createIndividualChat(final String calleeUniqueId, final OnCreateChatListener listener) throws MXException.AccountManagerIsNotValid {
        Log.d("MXChatManager", "createIndividualChat()");

        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "createIndividualChat() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            throw new MXException.AccountManagerIsNotValid();
        }

        if (!ApplicationDelegate.isOnline()) {
            MXAlertDialog.show(ApplicationDelegate.getContext()
                    , ApplicationDelegate.getString(R.string.Can_t_create_a_new_binder_when_you_are_offline)
                    , null);
            return;
        }

        MXAccountManager accountMgr = requireAccountManager();
        if (accountMgr == null) {
            throw new MXException.AccountManagerIsNotValid();
        }

        if (accountMgr.isLinked()) {
            createChatListener = listener;
            // An empty callee fails at once with 10202.
            if (TextUtils.isEmpty(calleeUniqueId)) {
                Log.e("MXChatManager", "Empty calleeUniqueId.");
                if (listener != null) {
                    listener.onCreateChatFailed(10202, "Empty calleeUniqueId");
                }
                return;
            }

            BinderListModel model = UserContactModel.getInstance().getRepository();
            // Without a contact repository it returns without calling the listener.
            if (model == null) {
                return;
            }

            List<String> uniqueIds = new ArrayList<String>();
            uniqueIds.add(calleeUniqueId);
            uniqueIds.add(UserProfileModel.getInstance().getUserPhotoId());

            List<BoardItem3> repository = model.findConversations((List<String>) null, (List<String>) null, uniqueIds);

            if (repository == null || repository.isEmpty()) {
                int ret = model.createConversation(null, null, uniqueIds, null);

                if (ResultChecker.isError(ret)) {
                    Log.e("MXChatManager", "Error when create one on one conversation.");
                    if (listener != null) {
                        listener.onCreateChatFailed(ret, null);
                    }
                }
            } else {
                Log.w("MXChatManager", "Existing individual chat found so return the old one, calleeUniqueId: " + calleeUniqueId);
                // An existing conversation is reopened through the contact model, and this method
                // itself makes no listener call on that path.
                UserContactModel.getInstance().openConversation(repository.get(0), null);
            }
        } else {
            Log.w("MXChatManager", "User is not linked and try to link...");
            accountMgr.linkAccount(new MXAccountManager.MXAccountLinkListener() {
                @Override
                public void onLinkAccountDone(boolean success) {
                    if (success) {
                        try {
                            createIndividualChat(calleeUniqueId, listener);
                        } catch (MXException.AccountManagerIsNotValid accountManagerIsNotValid) {
                            Log.e("MXChatManager", "Can't create one on one chat.", accountManagerIsNotValid);
                        }
                    } else {
                        if (listener != null) {
                            Log.e("MXChatManager", "Can't create one on one chat because of login failed.");
                            listener.onCreateChatFailed(10102, "login failed");
                        }
                    }
                }
            });
        }
    }

    /**
     * True only when the contact model knows the id and the board is a template; unknown ids give
     * false.
     */
    @Override
    public boolean isIndividualChat(String chatID) {
        BoardItem3 template = UserContactModel.getInstance().getUserById(chatID);
        return template == null ? false : template.isTemplate();
    }

    /**
     * Same as createChat with no topic and no members.
     */
    @Deprecated
    @Override
    public void createChat(final OnCreateChatListener listener) throws MXException.AccountManagerIsNotValid {
        Log.w("MXChatManager", "createChat()");
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "createChat() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            throw new MXException.AccountManagerIsNotValid();
        }
        createChat(null, null, listener);
    }

    /**
     * Public entry that always launches the conversation activity, with no extras.
     */
    @Override
    public void openChat(String binderId, OnOpenChatListener listener) throws MXException.AccountManagerIsNotValid {
        openChatInternal(binderId, null, true, listener);
    }

    /**
     * Returns 500 when not initialized, when the id is empty, when the board is unknown or when
     * there is no store; otherwise returns the store's deleteItem result. A template board the
     * user belongs to is purged first.
     */
    @Override
    public int deleteChat(String binderID) {
        Log.w("MXChatManager", "deleteChat(), binderID = " + binderID);
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "deleteChat() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return 500;
        }
        if (TextUtils.isEmpty(binderID))
            return 500;

        BoardItem3 board = UserContactModel.getInstance().getUserById(binderID);
        if (board != null) {
            BinderStore binderStore = CategoryManager.getInstance().getManager();
            if (board.isTemplate() && board.isCurrentUserMember() && binderStore != null) {
                binderStore.purgeItem(board);
            }
            if (binderStore != null)
                return binderStore.deleteItem(board);
        }
        return 500;
    }

    /**
     * Only releases this object's registrations; the next checkState sets them up again.
     */
    @Deprecated
    @Override
    public void unlink() {
        Log.d("MXChatManager", "unlink()");
        release();
    }

    /**
     * Returns true after reporting 10203 to the listener when the target is an individual chat, so
     * invite methods can stop early.
     */
    private boolean rejectIfIndividualChat(String binderID, OnInviteListener listener) {
        if (isIndividualChat(binderID)) {
            Log.e("MXChatManager", "Invitation on individual binder is forbidden.");
            if (listener != null) {
                listener.onInviteFailed(10203, "Invitation on individual binder is forbidden.");
            }
            return true;
        }
        return false;
    }

    /**
     * Not initialized reports code 0 to the listener; otherwise emails are invited with no unique
     * ids.
     */
    @Override
    public void inviteByEmails(String binderID, List<String> emails, OnInviteListener listener) {
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "inviteByEmails() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onInviteFailed(0, "MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            }
            return;
        }

        if (rejectIfIndividualChat(binderID, listener)) {
            return;
        }

        inviteMembers(binderID, emails, null, listener);
    }

    /**
     * Same checks as inviteByEmails, inviting by unique ids only.
     */
    @Override
    public void inviteByUniqueIds(String binderID, List<String> uniqueIds, OnInviteListener listener) {
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "inviteByUniqueIds() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onInviteFailed(0, "MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            }
            return;
        }

        if (rejectIfIndividualChat(binderID, listener)) {
            return;
        }

        inviteMembers(binderID, null, uniqueIds, listener);
    }

    /**
     * Invites into the running meet: emails and ids are each sent only when non-empty, and the
     * message goes only with the id invitation. With no meet session it only logs.
     */
    @Override
    public void inviteParticipants(List<String> emails, List<String> uniqueIds, String message) {
        Log.d("MXChatManager", "inviteParticipants(), emails: " + emails + ", uniqueIds = " + uniqueIds + ", message = " + message);
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "inviteParticipants() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return;
        }

        LiveMeetPresenter meetSession = MeetManager.getMeetSession();
        if (meetSession != null) {
            if (emails != null && !emails.isEmpty())
                meetSession.inviteParticipantsByEmails(emails, null, null);

            if (uniqueIds != null && !uniqueIds.isEmpty())
                meetSession.inviteParticipantsByIds(uniqueIds, message);
        } else {
            Log.e("MXChatManager", "inviteParticipants(), there isn't any meet in progress....");
        }
    }

    /**
     * Map variant: invites nothing when the map is null or empty, and only logs when no meet
     * session exists.
     */
    @Override
    public void inviteParticipants(Map<String, List<String>> orgUniqueIdMap, String message) {
        Log.d("MXChatManager", "inviteParticipants(), orgUniqueIdMap: " + orgUniqueIdMap + ", message = " + message);
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "inviteParticipants() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return;
        }

        LiveMeetPresenter meetSession = MeetManager.getMeetSession();
        if (meetSession != null) {
            if (orgUniqueIdMap != null && !orgUniqueIdMap.isEmpty())
                meetSession.inviteParticipantsByMap(orgUniqueIdMap, message);
        } else {
            Log.e("MXChatManager", "inviteParticipants(), there isn't any meet in progress....");
        }
    }

    /**
     * Hands the paths to the configured uploader; with none set, nothing happens.
     */
    @Override
    public void importLocalFiles(List<String> files) {
        Log.w("MXChatManager", "import files: " + files);
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "importLocalFiles() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return;
        }

        final SDKFeatureConfig.ResourceUploader uploader = SDKFeatureConfig.getInstance().getResourceUploader();
        if (uploader != null)
            uploader.upload(files);
    }

    /**
     * Returns null when not initialized but an empty list when not signed in; otherwise one
     * session per board in the contact model, in its order.
     */
    @Override
    public List<MXGroupChatSession> getGroupChatSessions() {
        Log.w("MXChatManager", "getGroupChatSessions()");
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "getGroupChatSessions() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return null;
        }
        List<MXGroupChatSession> sessions = new ArrayList<MXGroupChatSession>();

        if (!ApplicationDelegate.isSignedIn()) {
            Log.w("MXChatManager", "The user is not logged in");
            return sessions;
        }

        List<BoardItem3> boards = UserContactModel.getInstance().getAllUsers();
        if (boards != null) {
            Log.d("MXChatManager", "getGroupChatSessions(), empty? " + boards.isEmpty());
            for (BoardItem3 board : boards) {
                toGroupChatSession(board);
                sessions.add(toGroupChatSession(board));
            }
        }

        return sessions;
    }

    /**
     * Sums unread counts over all boards in the contact model, for example boards with 2, 0 and 5
     * unread give 7; 0 when not initialized or not signed in.
     */
    @Override
    public int getTotalNumberOfUnreadMessages() {
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "getTotalNumberOfUnreadMessages() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return 0;
        }

        if (!ApplicationDelegate.isSignedIn()) {
            Log.w("MXChatManager", "The user is not logged in");
            return 0;
        }

        List<BoardItem3> boards = UserContactModel.getInstance().getAllUsers();
        int count = 0;
        if (boards != null) {
            for (BoardItem3 board : boards) {
                count += board.getUnreadCount();
            }
        }

        return count;
    }

    /**
     * Starts with audio on and video off.
     */
    @Override
    public void startMeet(String boardID, List<String> emails, List<String> uniqueIds, final OnStartMeetListener listener) throws MXSDKException.Unauthorized, MXSDKException.MeetIsInProgress {
        startMeet(boardID, emails, uniqueIds, true, false, listener);
    }

    /**
     * Audio on and video off. On start it registers for meet state events, invites the mapped ids,
     * reports the meet id and URL, then launches the live-meet screen.
     */
    @Override
    public void startMeet(String boardID, final Map<String, List<String>> orgUniqueIdMap, final OnStartMeetListener listener) throws MXSDKException.Unauthorized, MXSDKException.MeetIsInProgress {
        startMeetInternal(boardID, null, null, true, false, listener, new MeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String meetID, BoardBase board) {
                // Registered before the flag is set, so stopMeetListening only unregisters after a
                // register has happened.
                MeetEventBus.register(BelrazoChatSDKImpl.this);
                inviteParticipants(orgUniqueIdMap, null);
                isMeetListening = true;
                if (listener != null)
                    listener.onStartMeetDone(meetID, getMeetUrl());

                LiveMeetActivity.startLiveMeet(ApplicationDelegate.getContext());
            }

            @Override
            public void onMeetStartFailed(int error, String errMsg) {
                if (listener != null)
                    listener.onStartMeetFailed(error, errMsg);
            }
        });
    }

    /**
     * Same as the map variant, with caller-chosen audio and video.
     */
    @Override
    public void startMeet(String boardID, final Map<String, List<String>> orgUniqueIdMap, boolean enableAudio, boolean enableVideo, final OnStartMeetListener listener) throws MXSDKException.Unauthorized, MXSDKException.MeetIsInProgress {
        startMeetInternal(boardID, null, null, enableAudio, enableVideo, listener, new MeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String meetID, BoardBase board) {
                MeetEventBus.register(BelrazoChatSDKImpl.this);
                inviteParticipants(orgUniqueIdMap, null);
                isMeetListening = true;
                if (listener != null)
                    listener.onStartMeetDone(meetID, getMeetUrl());

                LiveMeetActivity.startLiveMeet(ApplicationDelegate.getContext());
            }

            @Override
            public void onMeetStartFailed(int error, String errMsg) {
                if (listener != null)
                    listener.onStartMeetFailed(error, errMsg);
            }
        });
    }

    /**
     * Invitations are sent from the start callback once the meet exists, not passed to the start
     * call.
     */
    @Override
    public void startMeet(String boardID, final List<String> emails, final List<String> uniqueIds, boolean enableAudio, boolean enableVideo, final OnStartMeetListener listener) throws MXSDKException.Unauthorized, MXSDKException.MeetIsInProgress {
        startMeetInternal(boardID, emails, uniqueIds, enableAudio, enableVideo, listener, new MeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String meetID, BoardBase board) {
                MeetEventBus.register(BelrazoChatSDKImpl.this);
                inviteParticipants(emails, uniqueIds, null);
                isMeetListening = true;
                if (listener != null)
                    listener.onStartMeetDone(meetID, getMeetUrl());

                LiveMeetActivity.startLiveMeet(ApplicationDelegate.getContext());
            }

            @Override
            public void onMeetStartFailed(int error, String errMsg) {
                if (listener != null)
                    listener.onStartMeetFailed(error, errMsg);
            }
        });
    }

    /**
     * Checks run in order: not initialized reports -1 to the listener without throwing; not signed
     * in throws Unauthorized; a running meet throws MeetIsInProgress. An empty boardID is replaced
     * by the "_Meet" string filled with the user name and passed on as the meet's name.
     */
    private void startMeetInternal(String boardID, List<String> emails, List<String> uniqueIds,
                                   boolean enableAudio, boolean enableVideo,
                                   final OnStartMeetListener listener,
                                   final MeetManager.MeetStartListener startListener) throws MXSDKException.Unauthorized, MXSDKException.MeetIsInProgress {
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "startMeet() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onStartMeetFailed(-1, "MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            }
            return;
        }

        if (!ApplicationDelegate.isSignedIn()) {
            Log.w("MXChatManager", "The user is not logged in");
            throw new MXSDKException.Unauthorized();
        }

        if (isAMeetingInProgress())
            throw new MXSDKException.MeetIsInProgress();

        if (TextUtils.isEmpty(boardID)) {
            String displayName = UserProfileModel.getInstance().getUserName();
            boardID = ApplicationDelegate.getFormattedString(R.string._Meet, displayName);
        }

        // Local meet flags are set only when audio or video is requested; onSDKSessionEvent clears
        // them when the meet ends.
        if (enableAudio || enableVideo) {
            MXChatCustomizer.getCustomizeUIConfig().setMeetLocalFlags(true, enableAudio, enableVideo);
        }

        // Started with an empty member list; invitations are sent by startListener after the meet
        // starts.
        MeetManager.startCallWithOptions(boardID, null, null, new ArrayList<String>(), enableAudio, enableVideo, startListener);
    }

    /**
     * Not initialized calls onJoinMeetFailed without throwing; a running meet throws. On join it
     * registers for meet state events, reports the session id and meet URL, and opens the
     * live-meet screen.
     */
    @Override
    public void joinMeet(String meetID, final String pin, final OnJoinMeetListener listener) throws MXSDKException.MeetIsInProgress {
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "joinMeet() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onJoinMeetFailed();
            }
            return;
        }

        if (isAMeetingInProgress())
            throw new MXSDKException.MeetIsInProgress();

        MeetManager.joinMeetInvite(meetID, pin, new MeetManager.MeetJoinListener() {
            @Override
            public void onMeetJoined(String sessionID, BoardBase board) {
                MeetEventBus.register(BelrazoChatSDKImpl.this);
                isMeetListening = true;
                if (listener != null)
                    listener.onJoinMeetDone(sessionID, getMeetUrl());

                LiveMeetActivity.joinLiveMeet(ApplicationDelegate.getContext());
            }

            @Override
            public void onMeetJoinFailed() {
                if (listener != null)
                    listener.onJoinMeetFailed();
            }
        });
    }

    /**
     * All meet getters below return null or false unless this reports true.
     */
    @Override
    public boolean isAMeetingInProgress() {
        return MeetManager.isMeetInProgress();
    }

    @Override
    public String getMeetUrl() {
        if (isAMeetingInProgress()) {
            return MeetManager.getMeetSession().getMeetUrl();
        }
        return null;
    }

    @Override
    public String getMeetId() {
        if (isAMeetingInProgress()) {
            return MeetManager.getMeetSession().getMeetId();
        }
        return null;
    }

    @Override
    public boolean isHost() {
        if (isAMeetingInProgress()) {
            return MeetManager.getMeetSession().isHost();
        }
        return false;
    }

    @Override
    public void setOnMeetEndListener(OnEndMeetListener listener) {
        this.endMeetListener = listener;
    }


    @Deprecated
    @Override
    public void setMoreButtonClickListener(View.OnClickListener listener) {
        Log.d("MXChatManager", "setMoreButtonClickListener()");
        SDKFeatureConfig.getInstance().setMoreButtonClickListener(listener);
    }

    @Deprecated
    @Override
    public void setChatInviteCallback(final InviteToChatCallback callback) {
        Log.d("MXChatManager", "setChatInviteCallback()");
        SDKFeatureConfig.getInstance().setInviteToChatCallback(callback);
    }

    @Deprecated
    @Override
    public void setMeetInviteCallback(final InviteToMeetCallback callback) {
        Log.d("MXChatManager", "setMeetInviteCallback()");
        SDKFeatureConfig.getInstance().setInviteToMeetCallback(callback);
    }

    @Override
    public void setGroupChatSessionCallback(final MXGroupChatSessionCallback callback) {
        this.groupChatSessionCallback = callback;
    }

    @Deprecated
    @Override
    public void setUserProfileCallback(final UserProfileCallback profileCallback) {
        SDKFeatureConfig.getInstance().setUserProfileCallback(profileCallback);
    }

    @Deprecated
    @Override
    public void setAddFileBtnClickedListener(final View.OnClickListener listener) {
        Log.d("MXChatManager", "setAddFileBtnClickedListener()");
        SDKFeatureConfig.getInstance().setAddFileBtnClickedListener(listener);
    }

    @Deprecated
    @Override
    public void setShareResourceCallbackListener(ShareResourceCallback callback) {
        Log.d("MXChatManager", "setAddFileBtnClickedListener()");
        SDKFeatureConfig.getInstance().setShareResourceCallback(callback);
    }

    /**
     * Looks up the chat by name with the given id, loads the board, and reports each member's
     * phone field as its unique id. The presenter's controller is released on success and on
     * failure before the listener is told.
     */
    @Override
    public void getChatMembers(String binderId, final OnGetChatMembersListener listener) {
        BoardItem3 board = UserContactModel.getInstance().findUserByName(binderId);
        if (board == null) {
            if (listener != null)
                listener.onGetChatMembersFailed(0, "Can not find Chat with binderId.");
            return;
        }

        final BoardPresenter presenter = BoardPresenter.forBoard(board);
        presenter.loadBoard(false, false, new BoardListenerAdapter() {
            @Override
            public void onBoardLoadSuccess(boolean full) {
                if (presenter == null) {
                    if (listener != null)
                        listener.onGetChatMembersFailed(0, "Load Chat failed.");
                    return;
                }

                List<UserProfile> profiles = presenter.getMembers();
                List<String> members = new ArrayList<String>();
                for (UserProfile profile : profiles) {
                    members.add(profile.getUserPhone());
                }

                presenter.releaseController();

                if (listener != null)
                    listener.onGetChatMembersDone(members);
            }

            @Override
            public void onBoardLoadFailed(int error, String errMsg) {
                if (presenter != null) {
                    presenter.releaseController();
                }

                if (listener != null)
                    listener.onGetChatMembersFailed(error, errMsg);
            }
        });
    }

    /**
     * Each member's status is the ordinal of its state enum, so it follows that enum's declaration
     * order.
     */
    @Override
    public void getMeetMembers(OnGetMeetMembersListener listener) {
        if (!isAMeetingInProgress()) {
            if (listener != null)
                listener.onGetMeetMembersFailed(0, "No meet in progress!");
            return;
        }

        LiveMeetPresenter presenter = MeetManager.getMeetSession();
        if (presenter == null) {
            if (listener != null)
                listener.onGetMeetMembersFailed(0, "No meet model!");
            return;
        }

        List<MXGroupMeetMember> meetMembers = new ArrayList<MXGroupMeetMember>();
        List<BoardItem2> users = presenter.getParticipants();
        for (BoardItem2 user : users) {
            MXGroupMeetMember meetMember = new MXGroupMeetMember();
            meetMember.setUniqueId(user.getOwnerEmail());
            meetMember.setStatus(user.getState().ordinal());

            meetMembers.add(meetMember);
        }

        if (listener != null)
            listener.onGetMeetMembersDone(meetMembers);
    }

    /**
     * Returns the current top activity rather than the application context.
     */
    @Override
    public Context getContext() {
        return MXAccountManager.getTopActivity();
    }

    @Deprecated
    @Override
    public void setBinderEmailHost(String binderEmailHost) {
        SDKFeatureConfig.getInstance().setBinderEmailHost(binderEmailHost);
    }

    /**
     * Uses the no-activity path of openChatInternal, which puts the board in MeetSessionState. On
     * success the bundle gets the target binder id and then the caller's extras, so an extra under
     * the same key replaces it; the fragment is built with the application context.
     */
    @Override
    public void openChatForFragment(final String binderId, final Bundle extras, final OnOpenChatForFragmentListener listener) throws MXException.AccountManagerIsNotValid {

        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "openChatForFragment() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onOpenChatForFragmentFailed(-1, "MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            }
            return;
        }

        openChatInternal(binderId, extras, false, new OnOpenChatListener() {
            @Override
            public void onOpenChatSuccess() {
                if (listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("@BELRAZO_BINDER_TARGET_BINDER_ID@", binderId);
                    if (extras != null) {
                        bundle.putAll(extras);
                    }
                    Context context = MXAccountManager.getAppContext();
                    Fragment fragment = createConversationFragment(context, binderId, bundle);
                    listener.onOpenChatForFragmentSuccess(binderId, fragment);
                }
            }

            @Override
            public void onOpenChatFailed(int error, String message) {
                if (listener != null) {
                    listener.onOpenChatForFragmentFailed(error, message);
                }
            }
        });
    }

    /**
     * Requires the host's open-chat event listener, because handleBoardCreated passes a new binder
     * to that listener instead of starting the activity; without it this throws. On success the
     * fragment's bundle holds the binder id and target view 0.
     */
    @Override
    public void createChatForFragment(final String topic, final OnCreateChatForFragmentListener listener) throws MXException.AccountManagerIsNotValid, MXException.OpenChatEventListenerMissed {
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "createChatForFragment() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onCreateChatForFragmentFailed(-1, "MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            }
            return;
        }
        if (MXChatCustomizer.getOpenChatEventListener() == null) {
            Log.w("MXChatManager", "createChatForFragment, the OnCreateChatForFragmentListener callback isn't set before this API");
            throw new MXException.OpenChatEventListenerMissed();
        }

        createChat(topic, null, new OnCreateChatListener() {
            @Override
            public void onCreateChatSuccess(String binderID) {
                if (listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("@BELRAZO_BINDER_TARGET_BINDER_ID@", binderID);
                    bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);

                    Context context = MXAccountManager.getAppContext();
                    Fragment fragment = createConversationFragment(context, binderID, bundle);

                    listener.onCreateChatForFragmentSuccess(binderID, fragment);
                }
            }

            @Override
            public void onCreateChatFailed(int error, String message) {
                if (listener != null) {
                    listener.onCreateChatForFragmentFailed(error, message);
                }
            }
        });
    }

    /**
     * Individual-chat version of createChatForFragment, with the same listener requirement and
     * fragment bundle.
     */
    @Override
    public void createIndividualChatForFragment(final String calleeUniqueId, final OnCreateChatForFragmentListener listener) throws MXException.AccountManagerIsNotValid, MXException.OpenChatEventListenerMissed {
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "createIndividualChatForFragment() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onCreateChatForFragmentFailed(-1, "MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            }
            return;
        }
        if (MXChatCustomizer.getOpenChatEventListener() == null) {
            Log.w("MXChatManager", "createChatForFragment, the OnCreateChatForFragmentListener callback isn't set before this API");
            throw new MXException.OpenChatEventListenerMissed();
        }

        createIndividualChat(calleeUniqueId, new OnCreateChatListener() {
            @Override
            public void onCreateChatSuccess(String binderID) {
                if (listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("@BELRAZO_BINDER_TARGET_BINDER_ID@", binderID);
                    bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);

                    Context context = MXAccountManager.getAppContext();
                    Fragment fragment = createConversationFragment(context, binderID, bundle);

                    listener.onCreateChatForFragmentSuccess(binderID, fragment);
                }
            }

            @Override
            public void onCreateChatFailed(int error, String message) {
                if (listener != null) {
                    listener.onCreateChatForFragmentFailed(error, message);
                }
            }
        });
    }

    /**
     * Delegates back handling to a fragment that implements BackPressListener; any other fragment,
     * or null, gives false.
     */
    @Override
    public boolean onBackPressed(Fragment activeFragment) {
        if (activeFragment != null && activeFragment instanceof BackPressListener) {
            return ((BackPressListener) activeFragment).handleBack();
        }
        return false;
    }

    /**
     * Like inviteByUniqueIds but invites by organization map through the store's category invite;
     * a synchronous error reports at once, and other results arrive through the invite event
     * handlers.
     */
    @Override
    public void inviteByUniqueIdsWithOrgId(String binderID, Map<String, List<String>> orgUniqueIdMap, OnInviteListener listener) {
        if (!MXAccountManager.getInstance().isInitialized()) {
            Log.e("MXChatManager", "inviteByUniqueIds() MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onInviteFailed(0, "MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            }
            return;
        }

        if (rejectIfIndividualChat(binderID, listener)) {
            return;
        }
        if (listener != null) {
            inviteListener = listener;
        }

        BinderStore binderStore = CategoryManager.getInstance().getManager();
        BoardItem3 board = UserContactModel.getInstance().getUserById(binderID);
        if (binderStore != null) {
            int ret = binderStore.inviteMembersToCategories(
                    board
                    , BinderTypes.BoardAccess.BOARD_READ_WRITE
                    , orgUniqueIdMap
                    , null
                    , false);
            Log.i("MXChatManager", "inviteMembers(), ret = " + ret);
            if (ResultChecker.isError(ret) && inviteListener != null) {
                inviteListener.onInviteFailed(ret, null);
            }
        }
    }

    /**
     * Broadcasts by writing a JSON value under "MessageID_" plus a random UUID into the live
     * session's metadata, with the bare UUID as message_id. Receivers see it through
     * dispatchMeetMessage; no meet or an empty message reports failure to the send callback at
     * once.
     */
    @Override
    public void sendMsgAll(String message) {
        if (!isAMeetingInProgress()) {
            if (MXUICustomizer.getOnSendMessageCallback() != null) {
                MXUICustomizer.getOnSendMessageCallback().sendMessageFailed(0, "No meet in progress!");
            }
            return;
        }

        if (StringUtils.isEmpty(message)) {
            if (MXUICustomizer.getOnSendMessageCallback() != null) {
                MXUICustomizer.getOnSendMessageCallback().sendMessageFailed(-1, "Do not send empty message!");
            }
            return;
        }

        UUID uuid = UUID.randomUUID();
        String key = "MessageID_" + uuid;
        String json = buildMessageJson("" + uuid, "broadcast", message, null);

        LiveMeetPresenter meetSession = MeetManager.getMeetSession();
        meetSession.getLiveSession().updateMetadata(key, json);
    }

    /**
     * Same as sendMsgAll but in "reply" mode with reply_to set; receivers deliver it only when
     * replyTo matches the message_id of a message they sent.
     */
    @Override
    public void replyMsgTo(String replyTo, String message) {
        if (!isAMeetingInProgress()) {
            if (MXUICustomizer.getOnSendMessageCallback() != null) {
                MXUICustomizer.getOnSendMessageCallback().sendMessageFailed(0, "No meet in progress!");
            }
            return;
        }

        if (StringUtils.isEmpty(message)) {
            if (MXUICustomizer.getOnSendMessageCallback() != null) {
                MXUICustomizer.getOnSendMessageCallback().sendMessageFailed(-1, "Do not send empty message!");
            }
            return;
        }

        UUID uuid = UUID.randomUUID();
        String key = "MessageID_" + uuid;
        String json = buildMessageJson(key, "reply", message, replyTo);

        LiveMeetPresenter meetSession = MeetManager.getMeetSession();
        meetSession.getLiveSession().updateMetadata(key, json);
    }

}
