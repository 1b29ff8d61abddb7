package com.belrazo.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.R;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.UserState;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.conversation.ChatFragment;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.livemeet.MeetEventBus;
import com.belrazo.binder.livemeet.LiveShareFragment;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.board.BinderListModel;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.pageview.PageViewTouchHandler;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.timeline.TimelineAdapter;
import com.belrazo.binder.sdk.InviteToChatCallback;
import com.belrazo.binder.sdk.InviteToMeetCallback;
import com.belrazo.binder.sdk.UserProfileCallback;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.ActivityLifecycleMonitor;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.widget.ProgressDialogs;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents chat management in the SDK.
 */
public class MXChatManager implements ApplicationDelegate.SDKInitListener, ActivityLifecycleMonitor.StateListener {

    private static final String TAG = "MXChatManager";
    private static final String ACTION_TAG_CREATE_CHAT = "com.belrazo.sdk.createChat";

    /**
     * Must stay volatile for the double-checked locking in getInstance().
     */
    private static volatile MXChatManager INSTANCE = null;

    private MXGroupChatSessionCallback mGroupChatSessionCallback;
    private boolean mInitialized;

    /**
     * Defines the max number of group chat members.
     */
    public static final int MAX_GROUP_CHAT_MEMBERS = 4;

    /**
     * Push Notification type definition.
     */
    public enum PushNotificationType {
        /**
         * The type is long connection.
         */
        LONG_CONNECTION,

        /**
         * The type is GCM.
         */
        GCM
    }

    /**
     * Define the listener for create chat.
     */
    public interface OnCreateChatListener {
        /**
         * Called when chat is created successfully.
         */
        void onCreateChatSuccess(String binderId);

        /**
         * Called when failed to create chat.
         * @param errorCode
         * @param errorMessage
         */
        void onCreateChatFailed(int errorCode, String errorMessage);
    }

    /**
     * Define the listener for creating open chat.
     */
    public interface OnOpenChatListener {
        /**
         * Called when opening chat is done successfully.
         */
        void onOpenChatSuccess();

        /**
         * Called when failed to open chat.
         * @param errorCode
         * @param errorMessage
         */
        void onOpenChatFailed(int errorCode, String errorMessage);
    }

    /**
     * Define the listener for invite.
     */
    public interface OnInviteListener {
        /**
         * Called when the invitation is sent successfully.
         */
        void onInviteSuccess();

        /**
         * Called when failed to send invitation.
         * @param errorCode
         * @param errorMessage
         */
        void onInviteFailed(int errorCode, String errorMessage);
    }

    /**
     * Define the listener for end meet.
     */
    public interface OnEndMeetListener {
        /**
         * Called when the meet is ended to notify the app.
         * @param meetID
         */
        void onMeetEnded(String meetID);
    }

    /**
     * The interface definition of a callback to be invoked to notify that the meeting is started.
     */
    public interface OnStartMeetListener {
        /**
         * Called when a meeting is started.
         */
        void onStartMeetDone(String meetId, String meetNumber);
    }

    /**
     * The interface definition of a callback to be invoked to notify that the meeting is joined.
     */
    public interface OnJoinMeetListener {
        /**
         * Called when the user has joined a meeting.
         */
        void onJoinMeetDone(String meetId, String meetNumber);

        /**
         * Called when the user failed to join a meeting.
         */
        void onJoinMeetFailed();
    }

    private List<String> mUniqueIds;
    /**
     * Only one create request is tracked. A second createChat before the first result replaces
     * this callback.
     */
    private OnCreateChatListener mOnCreateChatCallback;
    private String mBinderID;
    private OnOpenChatListener mOnOpenChatCallback;
    private OnInviteListener mOnInviteListener;
    private OnEndMeetListener mOnEndMeetListener;
    /**
     * Tracks only the MeetEventBus registration. The EventBus registration is governed by
     * mInitialized.
     */
    private boolean mIsBusRegistered;

    static {
        // Sets callback classes for the activities belonging to the chat module.
        PageViewLauncher.setFragmentClass(PageViewTouchHandler.class);
        // Runs once when the class loads, so these fragment classes are set before any chat, page
        // or meet activity is opened through this manager.
        MXConversationActivity.setFragmentClass(ChatFragment.class);
        LiveMeetActivity.setSharingFragmentClass(LiveShareFragment.class);
    }

    /**
     * Gets instance of the MXChatManager.
     * @return the instance.
     */
    public static MXChatManager getInstance() {
        // Double-checked locking. It relies on INSTANCE being volatile so that another thread
        // never sees a half-built instance.
        if (INSTANCE == null) {
            synchronized (MXChatManager.class) {
                if (INSTANCE == null) {
                    INSTANCE =  new MXChatManager();
                }
            }
        }
        // This runs on every call, not only on first creation. An instance made while logged out
        // starts listening on the first getInstance() after login, and again after unlink().
        INSTANCE.checkState();
        return INSTANCE;
    }

    private MXChatManager() {
    }

    /**
     * Initializes at most once, and never while ApplicationDelegate reports a logout. Until then
     * the listeners and bus registration stay off.
     */
    private void checkState() {
        if (mInitialized)
            return;

        if (ApplicationDelegate.isSignedOut())
            return;

        initialize();
    }

    private void initialize() {
        if (mInitialized) {
            Log.w(TAG, "already been initialized");
            return;
        }
        // Listens to the user state change.
        ApplicationDelegate.getInstance().setListener(this);
        // Listens to activity and app state changes.
        ActivityLifecycleMonitor.getInstance().setListener(this);
        // Registers EventBus for receiving message.
        EventBusHolder.getBus().register(this);

        // Cleans up the models when the user is logged out.
        if (ApplicationDelegate.isSignedOut()) {
            cleanupModels();
        }

        // The flag is set last. If a registration above throws, a later call will retry the whole
        // setup.
        mInitialized = true;
    }

    /**
     * Only the binder ID and the listener and bus registrations are cleared. The pending create,
     * open, invite and meet callbacks stay set.
     */
    private void cleanup() {
        if (!mInitialized)
            return;

        mBinderID = null;
        ApplicationDelegate.getInstance().setListener(null);
        ActivityLifecycleMonitor.getInstance().setListener(null);
        EventBusHolder.getBus().unregister(this);

        // Resetting the flag lets the next getInstance() register everything again.
        mInitialized = false;
    }

    /**
     * Sets the listener to listen to the click event of the "More" button in the toolbar of the chat view.
     *
     * @param listener the listener to be set.
     */
    public void setMoreButtonClickListener(View.OnClickListener listener) {
        Log.d(TAG, "setMoreButtonClickListener()");
        InviteManager.getInstance().setClickListener(listener);
    }

    /**
     * Sets the listener to listen to the click event of the add file button.
     *
     * @param listener the listener to be set.
     */
    public void setAddFileBtnClickedListener(View.OnClickListener listener) {
        Log.d(TAG, "setAddFileBtnClickedListener()");
        InviteManager.getInstance().setDismissListener(listener);
    }

    /**
     * Sets the callback to listen to the chat invite event.
     *
     * @param callback the callback to be set.
     */
    public void setChatInviteCallback(InviteToChatCallback callback) {
        Log.d(TAG, "setChatInviteCallback()");
        InviteManager.getInstance().setChatCallback(callback);
    }

    /**
     * Sets the callback to listen to the meet invite event.
     *
     * @param callback the callback to be set.
     */
    public void setMeetInviteCallback(InviteToMeetCallback callback) {
        Log.d(TAG, "setMeetInviteCallback()");
        InviteManager.getInstance().setMeetCallback(callback);
    }

    /**
     * Sets the callback to notify the app that the group chat session is created, updated or deleted.
     *
     * @param callback the callback to be set.
     */
    public void setGroupChatSessionCallback(MXGroupChatSessionCallback callback) {
        mGroupChatSessionCallback = callback;
    }

    /**
     * Sets the callback to notify the app to display the user profile.
     *
     * @param callback the callback to be set.
     */
    public void setUserProfileCallback(UserProfileCallback callback) {
        InviteManager.getInstance().setProfileCallback(callback);
    }

    @Override
    public void onActivityChanged(Activity activity) {
        // A null activity is ignored, so the account manager keeps the previous top activity.
        if (activity == null) {
            return;
        }

        // Updates the top activity in the application to the account manager.
        MXAccountManager accountMgr = MXAccountManager.peekInstance();
        if (accountMgr != null) {
            accountMgr.setTopActivity(activity);
        }
    }

    @Override
    public void onAppStateChanged(boolean isBackground) {
        Log.d(TAG, "onAppStateChanged isBackground=" + isBackground);
        // On return to the foreground, the current activity is reported again so that
        // getTopActivity() used by the create and open flows is current.
        if (!isBackground) {
            onActivityChanged(ActivityLifecycleMonitor.getInstance().getCurrentActivity());
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onUserContactEvent(UserEvent event) {
        switch (event.getCode()) {
            case 0: { // session created
                BoardItem3 item = (BoardItem3) event.getPayload();
                // Boards with an active session count as meets (see isMeet) and are not reported
                // as group chats. A null item is reported as an empty MXGroupChatSession.
                if (mGroupChatSessionCallback != null && !isMeet(item)) {
                    mGroupChatSessionCallback.onGroupChatSessionCreated(convert2GroupChatSession(item));
                }
                break;
            }
            case 1: { // session updated
                BoardItem3 item = (BoardItem3) event.getPayload();
                if (mGroupChatSessionCallback != null && !isMeet(item)) {
                    mGroupChatSessionCallback.onGroupChatSessionUpdated(convert2GroupChatSession(item));
                }
                break;
            }
            case 2: { // session deleted
                BoardItem3 item = (BoardItem3) event.getPayload();
                if (mGroupChatSessionCallback != null && !isMeet(item)) {
                    mGroupChatSessionCallback.onGroupChatSessionDeleted(convert2GroupChatSession(item));
                }
                break;
            }
            case 20: { // conversation created
                BoardItem3 item = (BoardItem3) event.getPayload();
                if (item == null) {
                    Log.e(TAG, "Action_onCreateConversationSuccess, board is null");
                    return;
                }
                mBinderID = item.getBoardKey();
                Log.d(TAG, String.format("Action_onCreateConversationSuccess, binder id: %s", mBinderID));
                if (mOnCreateChatCallback != null) {
                    mOnCreateChatCallback.onCreateChatSuccess(mBinderID);
                    // Cleared after one use, so a later creation event does not notify the same
                    // caller twice.
                    mOnCreateChatCallback = null;
                }
                ProgressDialogs.dismiss();
                MXConversationActivity.openBinder(MXAccountManager.getTopActivity(), item);
                break;
            }
            case 21: { // conversation creation failed
                int errorCode = event.getFlags();
                String message = event.getTag();
                Log.d(TAG, String.format("onCreateConversationFailed(), errorCode = %d, message = %s", errorCode, message));
                if (mOnCreateChatCallback != null) {
                    mOnCreateChatCallback.onCreateChatFailed(errorCode, message);
                    mOnCreateChatCallback = null;
                }
                ProgressDialogs.dismiss();
                break;
            }
            default:
                break;
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onSDKSessionEvent(MeetEventBus.StateEvent event) {
        switch (event.getType()) {
            // The meet has ended.
            case 1537:
            // unregisterBus() runs before the listener is called and is a no-op when nothing is
            // registered. Repeated end events therefore only unregister once.
            case 1538:
                unregisterBus();
                if (mOnEndMeetListener != null) {
                    // getMeetId() returns null if MeetManager no longer reports a meeting in
                    // progress at this point.
                    mOnEndMeetListener.onMeetEnded(getMeetId());
                }
                break;
            // Only stops listening to the meet events.
            case 1539:
                unregisterBus();
                break;
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onBoardListViewModelEvent(PageEvent event) {
        switch (event.getCode()) {
            case 0: { // copy done
                AppUtils.showToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Copy_Done));
                ProgressDialogs.dismiss();
                break;
            }
            case 1: { // copy failed
                AppUtils.showToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Copy_Failed));
                ProgressDialogs.dismiss();
                break;
            }
            case 7: // invitation sent (the member request of inviteMembers)
                if (mOnInviteListener != null) {
                    mOnInviteListener.onInviteSuccess();
                }
                break;
            case 8: // invitation failed
                if (mOnInviteListener != null) {
                    mOnInviteListener.onInviteFailed(event.getFlags(), event.getTag());
                }
                break;
            case 11: { // board created
                onBoardCreatedSuccess(event);
                break;
            }
            case 16: { // board creation failed
                onBoardCreatedFailed(event);
                break;
            }
            case 17: { // board created with a tag
                // Only boards created by createChat carry ACTION_TAG_CREATE_CHAT. Tagged creations
                // from elsewhere leave the pending callback and invitees untouched.
                if (ACTION_TAG_CREATE_CHAT.equals(event.getLabel())) {
                    onBoardCreatedSuccess(event);
                    Log.d(TAG, String.format("Action_onBoardCreatedSuccessWithTag, binder id: %s",
                            mBinderID));
                    if (!TextUtils.isEmpty(mBinderID)) {
                        if (mOnCreateChatCallback != null) {
                            mOnCreateChatCallback.onCreateChatSuccess(mBinderID);
                            mOnCreateChatCallback = null;
                        }

                        if (mUniqueIds != null) {
                            BinderStore binder = CategoryManager.getInstance().getManager();
                            if (binder != null) {
                                binder.inviteMembersToBoard(mBinderID,
                                        BinderTypes.BoardAccess.BOARD_READ_WRITE,
                                        null, null, mUniqueIds, null, false);
                            }
                            // The invitees are cleared even when no session binder is available,
                            // so they can never be applied to a later chat.
                            mUniqueIds = null;
                        }
                    }
                }
                break;
            }
            case 18: { // board creation with a tag failed
                if (ACTION_TAG_CREATE_CHAT.equals(event.getLabel())) {
                    onBoardCreatedFailed(event);
                    int errorCode = event.getFlags();
                    String message = event.getTag();
                    if (mOnCreateChatCallback != null) {
                        mOnCreateChatCallback.onCreateChatFailed(errorCode, message);
                        mOnCreateChatCallback = null;
                    }
                    if (mUniqueIds != null) {
                        mUniqueIds = null;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onBoardViewEvent(PairEvent event) {
        // Member request results of an open board arrive here. Types other than 3 and 4 are ignored.
        switch (event.getCode()) {
            case 3: // invitation sent
                if (mOnInviteListener != null) {
                    mOnInviteListener.onInviteSuccess();
                }
                break;
            case 4: // invitation failed
                if (mOnInviteListener != null) {
                    mOnInviteListener.onInviteFailed(event.getFlags(), event.getTag());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the type of push notification.
     *
     * @param notificationType  the notification type
     */
    public void setRemoteNotificationType(PushNotificationType notificationType) {
        Log.d(TAG, "setRemoteNotificationType(), notificationType = " + notificationType);
        // Only LONG_CONNECTION is handled. GCM throws UnsupportedOperationException, and a null
        // type makes the enum switch throw NullPointerException.
        switch (notificationType) {
            case LONG_CONNECTION:
                ApplicationDelegate.startRemoteService2(false);
                break;
            default:
                throw new UnsupportedOperationException(notificationType + " not support");
        }
    }

    private void createGroupChat(List<String> uniqueIds, OnCreateChatListener callback)
            throws MXException.AccountManagerIsNotValid {
        Log.d(TAG, "createGroupChat()");

        if (uniqueIds == null || uniqueIds.isEmpty()) {
            throw new IllegalArgumentException("Cannot create group chat with empty invitation list.");
        }

        BinderListModel model = UserContactModel.getInstance().getRepository();
        // With no conversation manager, this returns silently and the callback is never invoked.
        if (model == null) {
            Log.e(TAG, "createGroupChat(), model is null");
            return;
        }
        mOnCreateChatCallback = callback;
        // The outcome arrives later as UserEvent type 20 or 21. The callback is therefore
        // stored before this call so that those handlers can reach it.
        final int retCode = model.createConversation(null, null, uniqueIds, null);
        Log.d(TAG, "createGroupChat(), ret = " + retCode);
        // When the code is retryable, no event is expected to consume the stored callback. It is
        // cleared first, and the failure is reported here instead.
        if (ErrorCodes.isRetryable(retCode)) {
            mOnCreateChatCallback = null;
            if (callback != null) {
                callback.onCreateChatFailed(retCode, null);
            }
        } else {
            ProgressDialogs.show(MXAccountManager.getTopActivity(), false);
        }
    }

    /**
     * Creates a new chat.
     *
     * @param topic the topic of the chat.
     * @param uniqueIds the invitation list of the new chat. It can be null.
     * @param callback the callback object that is invoked for the creation result.
     * @throws MXException.AccountManagerIsNotValid if account is invalid.
     */
    public void createChat(final String topic, final List<String> uniqueIds,
                           final OnCreateChatListener callback)
            throws MXException.AccountManagerIsNotValid {
        Log.d(TAG, "createChat()");

        // When offline, only a dialog is shown. The callback is never invoked.
        if (!ApplicationDelegate.isOnline()) {
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Can_t_create_a_new_binder_when_you_are_offline),
                    null);
            return;
        }

        MXAccountManager accountMgr = getAccountManager();
        if (accountMgr == null) {
            throw new MXException.AccountManagerIsNotValid();
        }

        // Go through the creation flow
        if (accountMgr.isLinked()) {
            Log.d(TAG, "createChat(), account is linked");

            // An empty topic with invitees creates a group chat. An empty topic without invitees
            // throws. A non-empty topic creates a tagged board, and any invitees are added to it
            // later.
            if (StringUtils.isEmpty(topic) && uniqueIds != null && !uniqueIds.isEmpty()) {
                // The topic is empty so it is for creating a group chat.
                createGroupChat(uniqueIds, callback);
            } else if (StringUtils.isEmpty(topic)) {
                throw new IllegalArgumentException("No topic and invitees.");
            } else {
                BinderStore model = CategoryManager.getInstance().getManager();
                if (model == null) {
                    Log.e(TAG, "createChat(), model is null");
                    return;
                }

                // The invitees are not sent with the board creation. They are held here and added
                // in onBoardListViewModelEvent case 17, once the new binder ID is known, and
                // dropped on case 18 or when the call below reports a retryable code.
                mUniqueIds = uniqueIds;
                mOnCreateChatCallback = callback;
                final int result = model.createBoard(topic, ACTION_TAG_CREATE_CHAT);
                if (ErrorCodes.isRetryable(result)) {
                    mUniqueIds = null;
                    mOnCreateChatCallback = null;
                    if (callback != null) {
                        callback.onCreateChatFailed(result, null);
                    }
                } else {
                    ProgressDialogs.show(MXAccountManager.getTopActivity(), false);
                }
            }
        } else {
            // When the account is not linked, this links it first and then repeats the whole
            // createChat flow. A second AccountManagerIsNotValid from the retry is only printed,
            // not passed to the callback.
            accountMgr.linkAccount2(new MXAccountManager.MXAccountLinkListener() {
                @Override
                public void onLinkAccountDone(boolean success) {
                    if (success) {
                        try {
                            createChat(topic, uniqueIds, callback);
                        } catch (MXException.AccountManagerIsNotValid e) {
                            e.printStackTrace();
                        }
                    } else if (callback != null) {
                        callback.onCreateChatFailed(10102, "login failed");
                    }
                }
            });
        }
    }

    /**
     * Creates a new chat.
     * @param callback the callback object that is invoked for the creation result.
     * @throws MXException.AccountManagerIsNotValid if account is invalid.
     */
    public void createChat(OnCreateChatListener callback)
            throws MXException.AccountManagerIsNotValid {
        Log.d(TAG, "createChat()");
        // Both arguments are null. On a linked account this always ends in the
        // IllegalArgumentException from the empty-topic branch.
        createChat(null, null, callback);
    }

    /**
     * Opens the existing chat.
     *
     * @param binderID the ID of the binder where the chat is.
     * @param listener the callback to be invoked for opening chat result.
     * @throws MXException.AccountManagerIsNotValid
     */
    public void openChat(final String binderID, final OnOpenChatListener listener)
            throws MXException.AccountManagerIsNotValid {
        Log.d(TAG, "openChat(), binderID=" + binderID);
        // The listener is stored before any check. An empty binder ID returns without invoking it,
        // and a second openChat before the result replaces it.
        mOnOpenChatCallback = listener;
        MXAccountManager accountMgr = getAccountManager();
        if (accountMgr == null) {
            throw new MXException.AccountManagerIsNotValid();
        }
        if (TextUtils.isEmpty(binderID)) {
            return;
        }

        if (accountMgr.isLinked()) {
            mBinderID = binderID;
            MXConversationActivity.openChatWithCallback(MXAccountManager.getTopActivity(), binderID, new MXConversationActivity.OpenChatResultCallback() {
                @Override
                public void openChatResult(int result) {
                    if (mOnOpenChatCallback == null)
                        return;

                    // Result codes outside 1–5 invoke nothing, but the stored callback is still
                    // cleared.
                    switch (result) {
                        case 1:
                            mOnOpenChatCallback.onOpenChatFailed(result, "binder_id is null!");
                            break;
                        case 2:
                            mOnOpenChatCallback.onOpenChatFailed(result, "binder with binder_id is not found or user does not have this binder!");
                            break;
                        case 3:
                            mOnOpenChatCallback.onOpenChatSuccess();
                            break;
                        case 4:
                            mOnOpenChatCallback.onOpenChatFailed(result, "User is offline!");
                            break;
                        case 5:
                            mOnOpenChatCallback.onOpenChatFailed(result, "User is NOT login!");
                            break;
                    }
                    mOnOpenChatCallback = null;
                }
            });
        } else {
            accountMgr.linkAccount2(new MXAccountManager.MXAccountLinkListener() {
                @Override
                public void onLinkAccountDone(boolean success) {
                    if (success) {
                        try {
                            openChat(binderID, listener);
                        } catch (MXException.AccountManagerIsNotValid e) {
                            e.printStackTrace();
                        }
                    } else if (listener != null) {
                        listener.onOpenChatFailed(10102, "login failed");
                    }
                }
            });
        }
    }

    /**
     * Deletes chat.
     *
     * @param binderID  the ID of the binder where the chat is
     * @return the error code.
     */
    public int deleteChat(String binderID) {
        Log.d(TAG, "deleteChat(), binderID = " + binderID);

        if (TextUtils.isEmpty(binderID)) {
            // The same value is returned for an empty ID, an unknown binder and a missing session
            // binder.
            return 500;
        }

        BoardItem3 item = UserContactModel.getInstance().getUserById(binderID);
        if (item != null) {
            BinderStore model = CategoryManager.getInstance().getManager();
            if (model != null) {
                // Otherwise the result is whatever deleteItem returns.
                return model.deleteItem(item);
            }
        }
        return 500;
    }

    /**
     * Unlinks the chat manager and stops listening to the user state, activity and bus events.
     */
    public void unlink() {
        Log.d(TAG, "unlink()");
        cleanup();
    }

    /**
     * Invites users into an existing chat by using emails.
     *
     * @param binderID  the ID of the binder where the chat is.
     * @param emails the email list of the participants to be invited.
     * @param listener the listener for the result of the invitation.
     */
    public void inviteByEmails(String binderID, List<String> emails, OnInviteListener listener) {
        inviteMembers(binderID, emails, null, listener);
    }

    /**
     * Invites users into an existing chat by using unique IDs.
     *
     * @param binderID  the ID of the binder where the chat is.
     * @param uniqueIDs the unique ID list of the participants to be invited.
     * @param listener the listener for the result of the invitation.
     */
    public void inviteByUniqueIds(String binderID, List<String> uniqueIDs, OnInviteListener listener) {
        inviteMembers(binderID, null, uniqueIDs, listener);
    }

    private void inviteMembers(String binderID, List<String> emails, List<String> uniqueIds,
                               OnInviteListener listener) {
        Log.d(TAG, "inviteMembers(), binderID: " + binderID + ", emails = " + emails +
                ", uniqueIds = " + uniqueIds + ", listener = " + listener);

        // Only one invite listener is kept. It is not cleared after a result, so it also receives
        // later invite events until it is replaced.
        mOnInviteListener = listener;

        BinderStore im = CategoryManager.getInstance().getManager();
        int ret = im.inviteMembersToBoard(binderID, BinderTypes.BoardAccess.BOARD_READ_WRITE,
                emails, null, uniqueIds, null, false);
        // A retryable code is reported immediately. Any other code leaves the result to
        // onBoardListViewModelEvent types 7 and 8.
        if (ErrorCodes.isRetryable(ret)) {
            if (listener != null) {
                listener.onInviteFailed(ret, null);
            }
        }
    }

    @Subscribe
    public void processEvent(BoardEvent event) {
        switch (event.getCode()) {
            case 197: { // opens the binder with the given ID
                // The event data must be a String binder ID, or the cast throws
                // ClassCastException.
                String binderID = (String) event.getValue();
                MXConversationActivity.openTodo(ApplicationDelegate.getContext(), binderID);
                break;
            }
        }
    }

    /**
     * Invites participants input from SDK Client into current live meet session.
     *
     * @param emails the email list of the participants to be invited.
     * @param uniqueIds the unique ID list of the participants to be invited.
     * @param message The message that will be sent together with the invitation. It can be null.
     */
    public void inviteParticipants(List<String> emails, List<String> uniqueIds, String message) {
        Log.d(TAG, "inviteParticipants(), emails: " + emails + ", uniqueIds = " +
                uniqueIds + ", message = " + message);

        LiveMeetPresenter model = MeetManager.getMeetSession();
        // Without a live meet presenter, nothing is invited and the caller is not told.
        if (model != null) {
            if (emails != null && !emails.isEmpty()) {
                // The message is sent only with the unique-ID invitations. Email invitees get null
                // instead.
                model.inviteParticipants2(emails, null, null);
            }

            if (uniqueIds != null && !uniqueIds.isEmpty()) {
                model.inviteParticipantsByIds(uniqueIds, message);
            }
        } else {
            Log.e(TAG, "inviteParticipants(), model is null");
        }
    }

    /**
     * Passes the paths of local files to the registered callback.
     * @param paths the paths of the local files.
     */
    public void importLocalFiles(List<String> paths) {
        Log.d(TAG, "getGroupChatSessions(), files: " + paths);
        InviteManager.ContactsCallback callback = InviteManager.getInstance().getContactsCallback();
        if (callback != null) {
            callback.onContactsSelected(paths);
        }
    }

    /**
     * Gets the group chat session list.
     * @return the group chat session list.
     */
    public List<MXGroupChatSession> getGroupChatSessions() {
        Log.d(TAG, "getGroupChatSessions()");

        List<MXGroupChatSession> result = new ArrayList<>();

        // When not logged in, this returns a new empty list, never null.
        if (!ApplicationDelegate.isUserLoggedIn()) {
            Log.w(TAG, "The user is not logged in");
            return result;
        }

        // Unlike the UserEvent callbacks, this list includes boards with an active session.
        List<BoardItem3> items = UserContactModel.getInstance().getAllUsers();
        if (items != null) {
            Log.d(TAG, "getGroupChatSessions(), empty? " + items.isEmpty());
            for (BoardItem3 item : items) {
                result.add(convert2GroupChatSession(item));
            }
        }

        return result;
    }

    /**
     * Gets the total number of unread messages in the user's account.
     * @return the number of unread message.
     */
    public int getTotalNumberOfUnreadMessages() {
        // Returns 0 when not logged in, the same value as when there is nothing unread.
        if (!ApplicationDelegate.isUserLoggedIn()) {
            Log.w(TAG, "The user is not logged in");
            return 0;
        }

        int count = 0;
        List<BoardItem3> items = UserContactModel.getInstance().getAllUsers();
        if (items != null) {
            for (BoardItem3 item : items) {
                // Sums the per-binder counts. For example, counts 3, 0 and 2 give 5.
                count += item.getUnreadCount();
            }
        }
        return count;
    }

    @Override
    public void onSDKInitDone() {
    }

    @Override
    public void onUserStateChanged(UserState userState) {
        if (userState == null) {
            return;
        }

        switch (userState) {
            case USER_STATE_NONE: {
                // Only the models are reset. The listeners and bus registration stay in place,
                // unlike unlink().
                cleanupModels();
                break;
            }
            default:
                break;
        }
    }

    private MXAccountManager getAccountManager() throws MXException.AccountManagerIsNotValid {
        MXAccountManager mgr = MXAccountManager.peekInstance();
        if (mgr == null) {
            throw new MXException.AccountManagerIsNotValid();
        }
        return mgr;
    }

    private void cleanupModels() {
        Log.d(TAG, "onUserStateNone()");
        UserContactModel.getInstance().cleanup();
        UserProfileModel.getInstance().cleanup();
        CategoryManager.getInstance().release();
    }

    private MXGroupChatSession convert2GroupChatSession(BoardItem3 item) {
        // A null item yields an empty session rather than null, so callers always get an object.
        if (item == null) {
            return new MXGroupChatSession();
        }

        // Converts basic information into the group chat session.
        MXGroupChatSession session = new MXGroupChatSession();
        session.setSessionID(item.getBoardKey());
        session.setCoverImagePath(item.getThumbnailUrl());
        session.setTopic(BoardTitleFormatter.format(item));
        session.setOwner(item.isCurrentUserOwner());

        // Sets the last feed content to the group chat session.
        FeedItem feed = item.getLastFeed();
        if (feed != null) {
            BinderTypes.FeedType type = feed.getType();
            String subjectName = TimelineAdapter.getFeedTitle(feed);
            // Board comments get a colon after the subject and other feeds a space. For example, a
            // subject "X" with the comment "hi" gives "X: hi".
            String startingText =
                    (type == BinderTypes.FeedType.FEED_BOARD_COMMENT) ?
                            String.format("%s: ", subjectName) : String.format("%s ", subjectName);

            StringBuffer text = new StringBuffer();
            text.append(startingText);

            if (type == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
                PageComment comment = feed.getComment();
                if (comment != null) {
                    text.append(comment.getFileName());
                    session.setLastFeedContent(text.toString());
                } else {
                    // The prefix is dropped when a board comment feed has no comment object.
                    session.setLastFeedContent(null);
                }
            } else if (type == BinderTypes.FeedType.FEED_PAGES_COMMENT) {
                text.append(ApplicationDelegate.getString(R.string.commented_on_a_page_));
                session.setLastFeedContent(text.toString());
            } else if (type == BinderTypes.FeedType.FEED_PAGES_ANNOTATION) {
                text.append(ApplicationDelegate.getString(R.string.annotated_a_page_));
                session.setLastFeedContent(text.toString());
            } else {
                text.append(TimelineAdapter.getFeedDescription(feed, item));
                session.setLastFeedContent(text.toString());
            }
            // The feed time is used when there is a feed. Otherwise the board's update time is
            // used.
            session.setLastFeedTimeStamp(feed.getCreatedTime());
        } else {
            session.setLastFeedContent(null);
            session.setLastFeedTimeStamp(item.getUpdatedTime());
        }

        // Sets the unread feed count.
        session.setUnreadFeedCount(item.getUnreadCount());

        // Sets the group chat members if it is a group chat session.
        if (item.isChat()) {
            List<UserProfile> members = item.getMembers();
            if (members != null) {
                // Stays null when no member qualifies, so setMembers may receive null.
                List<MXGroupChatMember> chatMembers = null;
                int n = 0;
                for (UserProfile member : members) {
                    if (member == null)
                        continue;

                    //We don't add the pending members
                    if (!member.isPendingInvite()) {
                        URI avatar = member.getProfileImageUri();
                        String avatarPath = null;
                        if (avatar != null) {
                            avatarPath = avatar.getPath();
                        }

                        if (chatMembers == null) {
                            chatMembers = new ArrayList<>(MAX_GROUP_CHAT_MEMBERS);
                        }

                        // Limits the group chat members to MAX_GROUP_CHAT_MEMBERS.
                        MXGroupChatMember chatMember = new MXGroupChatMember();
                        chatMember.setFirstName(member.getDisplayName());
                        chatMember.setLastName(member.getNickname());
                        chatMember.setAvatarPath(avatarPath);
                        chatMembers.add(chatMember);

                        ++n;
                    }

                    // Checked after every member, including skipped ones, so the loop stops as
                    // soon as the fourth non-pending member is added. For example, six members
                    // with one pending yields the first four non-pending ones.
                    if (n >= MAX_GROUP_CHAT_MEMBERS) {
                        break;
                    }
                }

                session.setMembers(chatMembers);
            }
        }

        return session;
    }

    private boolean isMeet(BoardItem3 item) {
        // A null item is never a meet. Otherwise, any board with an active session counts as one.
        if (item == null) return false;
        return item.isSessionActive();
    }

    private void onBoardCreatedSuccess(PageEvent event) {
        BoardItem3 item = (BoardItem3) event.getPayload();
        // Boards with an active session are skipped before the progress dialog is dismissed, so
        // the dialog stays up for them.
        if (item == null || item.isSessionActive()) {
            return;
        }
        mBinderID = item.getBoardKey();
        Log.d(TAG, String.format("onBoardCreatedSuccess(), binder id: %s", mBinderID));
        ProgressDialogs.dismiss();
        MXConversationActivity.openBinder(MXAccountManager.getTopActivity(), item);
    }

    private void onBoardCreatedFailed(PageEvent event) {
        int errorCode = event.getFlags();
        String message = event.getTag();
        Log.d(TAG, String.format("onBoardCreatedFailed(), errorCode = %d, message = %s", errorCode, message));
        ProgressDialogs.dismiss();
    }

    /**
     * Starts a meeting.
     *
     * @param title the topic of the meeting; a default one is used when it is empty.
     * @param emails the email list of the attendees.
     * @param uniqueIDs the unique ID list of the attendees.
     * @param listener the listener to be called when the meeting is started.
     * @throws MXSDKException.Unauthorized
     * @throws MXSDKException.MeetIsInProgress
     */
    public void startMeet(String title, List<String> emails, List<String> uniqueIDs,
                          final OnStartMeetListener listener) throws MXSDKException.Unauthorized, MXSDKException.MeetIsInProgress {
        // The login check comes before the in-progress check. A logged-out caller gets
        // Unauthorized even while a meet is running.
        if (!ApplicationDelegate.isUserLoggedIn()) {
            Log.w(TAG, "The user is not logged in");
            throw new MXSDKException.Unauthorized();
        }

        if (isAMeetingInProgress()) {
            throw new MXSDKException.MeetIsInProgress();
        }

        if (TextUtils.isEmpty(title)) {
            // The default title is formatted with the current user's display name.
            title = ApplicationDelegate.getFormattedString(R.string._Meet,
                    new Object[]{UserProfileModel.getInstance().getDisplayName()});
        }

        MeetManager.startCall2(title, emails, uniqueIDs, null, new MeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String key, BoardBase source) {
                // MeetEventBus registration happens only after the meet has started.
                // mIsBusRegistered lets unregisterBus() run safely any number of times.
                MeetEventBus.register(MXChatManager.this);
                mIsBusRegistered = true;
                if (listener != null) {
                    // The key is passed as meetId, and getMeetUrl() (the presenter's getMeetId) is
                    // passed as meetNumber.
                    listener.onStartMeetDone(key, getMeetUrl());
                }

                // Automatically starts the live meet activity.
                LiveMeetActivity.startLiveMeet2(ApplicationDelegate.getContext());
            }

            @Override
            public void onMeetStartFailed(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Joins a meeting.
     *
     * @param meetId the ID of the meeting.
     * @param meetNumber the number of the meeting.
     * @param listener the listener to be called when the user joins the meeting.
     * @throws MXSDKException.MeetIsInProgress
     */
    public void joinMeet(String meetId, String meetNumber, final OnJoinMeetListener listener)
            throws MXSDKException.MeetIsInProgress {
        // Unlike startMeet, there is no login check here.
        if (isAMeetingInProgress()) {
            throw new MXSDKException.MeetIsInProgress();
        }

        MeetManager.joinMeetInvite(meetId, meetNumber, new MeetManager.MeetJoinListener() {
            @Override
            public void onMeetJoined(String key, BoardBase source) {
                MeetEventBus.register(MXChatManager.this);
                mIsBusRegistered = true;
                if (listener != null) {
                    listener.onJoinMeetDone(key, getMeetUrl());
                }

                // Automatically joins the live meet activity.
                LiveMeetActivity.joinLiveMeet2(ApplicationDelegate.getContext());
            }
            @Override
            public void onMeetJoinFailed() {
                // On failure, nothing is registered, so no session events reach this instance.
                if (listener != null) {
                    listener.onJoinMeetFailed();
                }
            }
        });
    }

    /**
     * Checks if a meeting is in progress.
     *
     * @return true if a meeting is in progress; false otherwise.
     */
    public boolean isAMeetingInProgress() {
        return MeetManager.isMeetInProgress();
    }

    private String getMeetUrl() {
        if (isAMeetingInProgress()) {
            // This relies on getPresenter() being non-null whenever isMeetInProgress() is true.
            return MeetManager.getMeetSession().getMeetId();
        }
        return null;
    }

    private String getMeetId() {
        if (isAMeetingInProgress()) {
            // Returns the presenter's getSessionKey(), the same value the start and join callbacks
            // receive as key.
            return MeetManager.getMeetSession().getSessionKey();
        }
        return null;
    }

    /**
     * Sets the callback to be invoked when the current meet is ended.
     *
     * @param listener the listener to be called when a meeting is ended.
     */
    public void setOnMeetEndListener(OnEndMeetListener listener) {
        mOnEndMeetListener = listener;
    }

    private void unregisterBus() {
        if (mIsBusRegistered) {
            MeetEventBus.unregister(this);
            mIsBusRegistered = false;
        }
    }
}
