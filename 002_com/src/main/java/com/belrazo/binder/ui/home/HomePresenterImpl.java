/*
 * Runs the home screen's logic for a HomeView: it relays bus events, profile callbacks and user
 * actions to the view, and drives the asynchronous binder, conversation, meeting and invitation
 * flows behind them. initialize must run before the action methods, because it creates the
 * userBindersInteractor they call; cleanup releases that interactor and the room-user one.
 * onViewCreate registers on both the Otto bus and the greenrobot EventBus and subscribes to the
 * personal meeting room; onViewDestroy undoes this and clears the view. Many callbacks check view
 * again because results can arrive after it is gone. Invite queries and room-user lists keep state
 * in retryCount and sessionRosters.
 */
package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserCategoriesInteractor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.util.ViewTokenHelper;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Implements HomePresenter for the view and MyProfileInteractor.OnMyProfileCallback, so the
 * profile singleton can push avatar, upgrade and meeting-room changes; it is added to that
 * singleton in onViewCreate and removed in onViewDestroy.
 */
public class HomePresenterImpl implements MyProfileInteractor.OnMyProfileCallback, HomePresenter {
    private static final String TAG = HomePresenterImpl.class.getSimpleName();

    /**
     * Set in onViewCreate and cleared to null in onViewDestroy. Async callbacks read it at the
     * time they fire, so null here means the screen is gone and the result is dropped.
     */
    private HomeView view;
    /**
     * Created by initialize and nulled by cleanup. startPrivateChat, createBinder, joinBinder,
     * declineBinder and the accept methods call it directly, so they need initialize first.
     */
    private UserBindersInteractor userBindersInteractor;
    /**
     * Holds the personal room object delivered by subscribeMeetRoom; startPersonRoomMeet returns
     * early while it is still null.
     */
    private BinderObject personalRoomObject;
    /**
     * Room-user interactor for the personal room, replaced each time bindRoomUsers runs and
     * released by cleanup; onDenied uses it to set waiting status. openAnonymousPage declares a
     * separate local of the same name.
     */
    private BinderInteractorImpl binderInteractor;

    /**
     * Sticky subscription on the greenrobot EventBus, delivered on the main thread; because it is
     * sticky, the last posted CallEvent arrives as soon as onViewCreate registers. Only INCOMING
     * events reach the view; other types are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCallEvent(PBXCallManager.CallEvent event) {
        if (event.getEventType() == PBXCallManager.CallEventType.INCOMING) {
            Log.i(TAG, "onCallsReceived");
            if (view != null) {
                view.onIncomingCall(event.getCall());
            }
        }
    }

    @Override
    public void initialize(Void args) {
        userBindersInteractor = new UserBindersInteractorImpl();
    }

    @Override
    public void onViewCreate(HomeView view) {
        this.view = view;
        // Two buses are in use: BusProvider's Otto bus delivers ActionEvent to onSubscribeEvent,
        // and the greenrobot EventBus delivers CallEvent to onCallEvent. Both must be unregistered
        // in onViewDestroy, or the bus keeps holding this presenter.
        BusProvider.getInstance().register(this);
        EventBus.getDefault().register(this);
        // From here on the profile singleton calls back into onProfileUpdated, onMeetRoomUpdated,
        // onUserUpgrading and the other profile callbacks below.
        MyProfileInteractorImpl.getInstance().addMyProfileCallback(this);

        // The upgrading indicator is hidden only when no data upgrade is running (NONE) or it has
        // finished (UPGRADE_COMPLETED); for any other status it is left alone, and
        // onUserUpgradeCompleted hides it later.
        if (MyProfileInteractorImpl.getInstance().getDataUpgradeStatus() == MyProfileInteractor.DataUpgradeStatus.NONE
                || MyProfileInteractorImpl.getInstance().getDataUpgradeStatus() == MyProfileInteractor.DataUpgradeStatus.UPGRADE_COMPLETED) {

            if (this.view != null) {
                this.view.hideUserUpgrading();
            }
        }
        this.view.showAvatar(MyProfileInteractorImpl.getInstance().getCurrentUser());

        // Starts the personal room subscription, which later fills personalRoomObject and sets up
        // the room-user callbacks.
        subscribePersonalRoom();
    }

    @Override
    public void onViewDestroy() {
        MyProfileInteractorImpl.getInstance().removeMyProfileCallback(this);
        BusProvider.getInstance().unregister(this);
        EventBus.getDefault().unregister(this);
        // Removing the sticky CallEvent stops the same incoming call from being delivered again
        // the next time a view registers.
        EventBus.getDefault().removeStickyEvent(PBXCallManager.CallEvent.class);
        // Cleared last, after all unregistrations, so pending async callbacks see null and skip
        // the UI.
        this.view = null;
    }

    @Override
    public void cleanup() {
        // Releases both interactors and nulls them; after this openConversation and inviteMembers
        // return early, and bindRoomUsers builds a new room interactor when it next runs.
        if (userBindersInteractor != null) {
            userBindersInteractor.cleanup();
            userBindersInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    /**
     * Otto subscriber that dispatches on the ActionEvent id; each case reads its payload from a
     * different place: the tag, the source, or the arguments bundle.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(ActionEvent e) {
        switch (e.getId()) {
            case ActionEvent.ACTION_UPDATE_UNREAD_MSG_BADGE: {
                // The tag is cast to int, so it must hold an Integer; a null tag fails on
                // unboxing.
                int todoCount = (int) e.getTag();
                if (view != null) {
                    view.onBadgeChanged(todoCount);
                }
            }
            break;
            case ActionEvent.ACTION_LOGOUT: {
                if (view != null) {
                    // The login view gets no intent here, and the profile singleton is released
                    // whether or not a view is attached.
                    view.showLoginView(null);
                }
                MyProfileInteractorImpl.getInstance().release();
            }
            break;
            case ActionEvent.ACTION_BINDER_ADDFILL: {
                if (view != null) {
                    view.showAddFileConfirm(e.getArguments());
                }
            }
            break;
            case ActionEvent.ACTION_BINDER_CREATE: {
                if (view != null) {
                    view.showCreateBinderConfirm(e.getArguments());
                }
            }
            break;
            case ActionEvent.ACTION_ACCEPT_BINDER_COPYFILL: {
                if (view != null) {
                    view.showAcceptBinderConfirm(e.getArguments());
                }
            }
            break;
            case ActionEvent.ACTION_ACCEPT_BINDER_OPEN: {
                if (view != null) {
                    Bundle bundle = e.getArguments();
                    // Looks up the binder named by key_binder_id, then puts a Parceler-wrapped
                    // UserBinderVO under the key UserBinderVO into the same bundle before passing
                    // it to the view. A lookup error is ignored, so nothing is shown.
                    BinderUtil.getUserBinderFromBinderId(bundle.getString("key_binder_id"), new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            UserBinderVO userBinderVO = new UserBinderVO();
                            userBinderVO.copyFrom(userBinder);
                            bundle.putParcelable("UserBinderVO",
                                    Parcels.wrap(userBinderVO));
                            view.showAcceptBinderOpen(bundle);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {

                        }
                    });
                }
            }
            break;

            case ActionEvent.ACTION_SHOW_HIGHLIGHTS_BADGE:
                if (view != null) {
                    // The source, not the tag, carries this flag and is cast to Boolean.
                    view.showHighlightsBadge((Boolean) e.getSource());
                }
                break;
            case ActionEvent.ACTION_JOIN_BINDER:
                // JOIN_BINDER and JOIN_ORG both read a token under key_view_token but lead to
                // different checks: an invite query for a binder, and an anonymous group lookup
                // for an org. A missing bundle is ignored.
                Bundle bundle = e.getArguments();
                if (bundle != null) {
                    queryInviteInfo(bundle.getString("key_view_token"));
                }
                break;
            case ActionEvent.ACTION_JOIN_ORG:
                Bundle anonymousBundle = e.getArguments();
                if (anonymousBundle != null) {
                    handleAnonymousToken(anonymousBundle.getString("key_view_token"));
                }
                break;
            case ActionEvent.ACTION_OPEN_BINDER:
                Bundle openArgs = e.getArguments();
                // handleOpenArgs does its own null check on the bundle and on the view.
                handleOpenArgs(openArgs);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the async callbacks, these two entry points require a view and throw
     * IllegalStateException without one, since the confirmation and progress must be shown.
     */
    @Override
    public void logout() {
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        view.showLogoutConfirm();
    }

    @Override
    public void logoutConfirmed(final Intent intent) {
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // On success the progress is hidden and the login view gets the caller's intent, then the
        // profile singleton is released even if the view is gone; on error only the progress is
        // hidden.
        view.showProgress();
        MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();
        if (null != interactor) {
            interactor.logout(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginView(intent);
                    }

                    MyProfileInteractorImpl.getInstance().release();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void loadUserBinder(String binderId, final Bundle extras) {
        if (view != null) {
            view.showProgress();
        }
        // A throwaway interactor per call: it loads the binder by id, and in onBinderLoadSuccess
        // the UserBinder is taken from the loaded BinderObject and passed with the caller's extras
        // to intentToOpenBinder. Only the success and failed callbacks act, and both call cleanup,
        // so the interactor lives just for this load.
        final BinderInteractor interactor = new BinderInteractorImpl();
        interactor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderUpToDate() {
            }

            @Override
            public void onBinderLoadSuccess(boolean isNeedToUpdate) {
                if (view != null) {
                    view.hideProgress();
                }

                BinderObject binderObject = interactor.getBinder();
                UserBinder userBinder = binderObject.getUserBinder();
                if (view != null) {
                    view.intentToOpenBinder(userBinder, extras);
                }
                interactor.cleanup();
            }

            @Override
            public void onBinderUpToDateFailed(int code, String message) {
            }

            @Override
            public void onBinderLoadError(int code, String message) {
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {
                if (view != null) {
                    view.hideProgress();
                }

                interactor.cleanup();
            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> binderMemberList) {
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> binderMemberList) {
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> binderMemberList) {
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
            public void onBinderMemberTyping(BinderMember user, long timestamp) {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });

        // The load starts only after init has registered the callback above.
        interactor.load(binderId, null);
    }

    @Override
    public void startPrivateChat(Intent intent) {
        // The invitees come from the intent extras under InviteesVO.KEY. Emails take precedence:
        // user ids are consulted only when the email list is null or empty.
        Bundle bundle = intent.getExtras();
        final InviteesVO invitees = bundle.getParcelable(InviteesVO.KEY);
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myEmail = myProfileInteractor.getCurrentUser().getEmail();
        String myUserId = myProfileInteractor.getCurrentUser().getUserId();
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            boolean containMyself = false;
            for (String e : emails) {
                if (e.equals(myEmail)) {
                    containMyself = true;
                    break;
                }
            }

            // The current user's email is appended when absent, so the list counts everyone in the
            // chat. Example: [a@x] becomes [a@x, me], size 2, and the chat proceeds; [me] stays
            // size 1 and the method returns without starting a chat with only oneself.
            if (!containMyself) {
                emails.add(myEmail);
            }

            if (emails.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat emails is less than one");
                return;
            }

        } else {
            // Same rule keyed by user id. getUserIds is iterated directly, so this branch expects
            // a non-null list whenever no emails are given.
            List<String> userIds = invitees.getUserIds();
            boolean containMyself = false;
            for (String id : userIds) {
                if (id.equals(myUserId)) {
                    containMyself = true;
                    break;
                }
            }
            if (!containMyself) {
                userIds.add(myUserId);
            }
            if (userIds.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat user ids is less than one");
                return;
            }
        }

        // An existing conversation with these invitees is reused, taking the first one returned;
        // only when none exists does openConversation create a new one.
        userBindersInteractor.retrieveConversations(invitees, new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> conversations) {
                if (view != null) {
                    view.hideProgress();
                }

                if (conversations != null && !conversations.isEmpty()) {
                    if (view != null) {
                        view.startConversation(conversations.get(0));
                    }
                } else {
                    openConversation(invitees);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Returns quietly when there are no invitees or cleanup has already released the interactor.
     */
    private void openConversation(final InviteesVO invitees) {
        if (invitees == null || userBindersInteractor == null) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // Creates a new conversation and hands its binder to the view's startConversation; on
        // error only the progress is hidden.
        userBindersInteractor.startConversation(invitees, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (view != null) {
                    view.hideProgress();
                    view.startConversation(userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void createBinder(final Bundle bundle) {
        if (bundle == null) {
            return;
        }

        String strTopic = null;
        // A non-empty topic is required; a missing key and an empty string both end at the log
        // line below, before any progress is shown.
        if (bundle.containsKey("topic_for_create_binder")) {
            strTopic = bundle.getString("topic_for_create_binder");
        }
        if (TextUtils.isEmpty(strTopic)) {
            Log.e(TAG, "Topic is empty when create binder.");
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        // Bundle.getBoolean returns false for an absent key, so binders default to not
        // org-member-only.
        boolean bOrgMemberOnly = bundle.getBoolean("org_member_only");
        userBindersInteractor.createBinder(strTopic, bOrgMemberOnly, false, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (view != null) {
                    view.hideProgress();
                }

                // The follow-up steps each start their own asynchronous work and are not awaited:
                // openBinder runs right after they are started, so invites, cover and category may
                // land after the binder view appears.
                if (bundle.containsKey("invitee_vo")) {
                    InviteesVO inviteesVO = bundle.getParcelable("invitee_vo");
                    inviteMembers(userBinder, inviteesVO);
                }

                if (bundle.containsKey("cover_path_create_binder")) {
                    String coverPath = bundle.getString("cover_path_create_binder");
                    setCoverThumbnail(userBinder, coverPath);
                }

                if (bundle.containsKey("UserCategoryVO")) {
                    // The category arrives Parceler-wrapped and is unwrapped before converting to
                    // a UserCategory.
                    UserCategoryVO vo = Parcels.unwrap(bundle.getParcelable("UserCategoryVO"));
                    assignCategory(userBinder, vo.toUserCategory());
                }

                if (view != null) {
                    view.openBinder(userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                // The error code goes to UserCapUtil's limitation check before the progress is
                // hidden.
                UserCapUtil.checkBinderLimitationErrorCode(errorCode);

                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Forwards to the interactor with fixed extra arguments; nothing here reacts to the outcome.
     * Returns early when any input is null or the interactor was released.
     */
    private void inviteMembers(UserBinder binder, InviteesVO inviteesVO) {
        if (userBindersInteractor == null || binder == null || inviteesVO == null) {
            return;
        }
        userBindersInteractor.inviteMembers(binder, inviteesVO, 200, null, false, false, null);
    }

    private void setCoverThumbnail(UserBinder binder, String coverPath) {
        if (TextUtils.isEmpty(coverPath) || binder == null) {
            return;
        }
        // Uses its own short-lived interactor: the binder must be loaded before updateThumbnail
        // can run, so the update starts from onBinderLoadSuccess. cleanup runs after the update
        // completes or fails, or when the load fails or errors; the other callbacks do nothing.
        final BinderInteractor interactor = new BinderInteractorImpl();
        interactor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean isNeedToUpdate) {
                interactor.updateThumbnail(coverPath, null, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }
                });
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {
                if (interactor != null) {
                    interactor.cleanup();
                }
            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> binderMemberList) {

            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> binderMemberList) {

            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> binderMemberList) {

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
            public void onBinderMemberTyping(BinderMember user, long timestamp) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

            }

            @Override
            public void onBinderUpToDateFailed(int code, String message) {

            }

            @Override
            public void onBinderLoadError(int code, String message) {
                if (interactor != null) {
                    interactor.cleanup();
                }
            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });

        // Loads by the UserBinder object rather than by id; the callback above drives everything
        // after this.
        interactor.load(binder, null);
    }

    private void assignCategory(UserBinder binder, UserCategory category) {
        if (binder == null || category == null) {
            return;
        }
        // A new categories interactor is made per assignment, initialised with null, and cleaned
        // up once the assignment completes or fails.
        final UserCategoriesInteractor userCategoriesInteractor = new UserCategoriesInteractorImpl();
        userCategoriesInteractor.init(null);
        userCategoriesInteractor.assignToCategory(binder, category, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (userCategoriesInteractor != null) {
                    userCategoriesInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (userCategoriesInteractor != null) {
                    userCategoriesInteractor.cleanup();
                }
            }
        });
    }

    @Override
    public void startMeet(final UserObject callee) {
        if (view != null) {
            view.showProgress();
        }

        // The meet topic is the _Meet string resource formatted with the current user's name.
        String meetTopic = ApplicationDelegate.getString(R.string._Meet,
                MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
        LiveMeetManager.getInst().startMeet(meetTopic, null, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetId) {
                InviteesVO invitees = new InviteesVO();
                List<String> emails = new ArrayList<>();
                // The callee is invited by email when they have one, otherwise by user id. The
                // email list is set even when empty, and the user-id list is added only in that
                // case.
                if (!TextUtils.isEmpty(callee.getEmail())) {
                    emails.add(callee.getEmail());
                }
                invitees.setEmails(emails);
                if (emails.isEmpty()) {
                    List<String> userIds = new ArrayList<>();
                    userIds.add(callee.getUserId());
                    invitees.setUserIds(userIds);
                }

                // The invite is sent without awaiting a result, and the view moves to the meet at
                // once.
                LiveMeetManager.getInst().invite(invitees, null, null);
                if (view != null) {
                    view.navigateToMeet(null);
                    view.hideProgress();
                }
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Profile changes refresh the avatar from the current user, as onViewCreate does on start.
     */
    @Override
    public void onProfileUpdated() {
        if (view != null) {
            view.showAvatar(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
    }

    /**
     * These profile callbacks change nothing on the home screen and are left empty.
     */
    @Override
    public void onEmailVerified() {
    }

    @Override
    public void onUserOrgUpdated() {
    }

    public void onTagUpdated(MxTag tag) {
    }

    /**
     * A new room object rebuilds the room-user subscription through bindRoomUsers;
     * personalRoomObject keeps the value set by subscribePersonalRoom.
     */
    @Override
    public void onMeetRoomUpdated(BinderObject newRoom) {
        if (newRoom != null) {
            bindRoomUsers(newRoom);
        }
    }

    /**
     * Together with the status check in onViewCreate, these two callbacks toggle the upgrading
     * indicator as the profile singleton reports progress.
     */
    @Override
    public void onUserUpgrading() {
        if (view != null) {
            view.showUserUpgrading();
        }
    }

    @Override
    public void onUserUpgradeCompleted() {
        if (view != null) {
            view.hideUserUpgrading();
        }
    }

    @Override
    public void onOrgUpToDate() {
    }

    @Override
    public void copyFileToBinder(final String viewBinderId,//View Binder Id
                                 final UserBinder userBinderVO, final String viewToken, final String sequence, final String clientUuid) {
        // Both the source binder id and the target binder are required; a null in either logs and
        // returns before progress is shown.
        if (viewBinderId == null || userBinderVO == null) {
            Log.e(TAG, "Error, files or binder is null when import pages from binder.");
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        // Copies every file from the viewed binder into the target using the view token and the
        // parsed sequence. The copy reports a client uuid, which openAnonymousPage then uses to
        // find the copied file in the target; the progress stays up until openAnonymousPage hides
        // it.
        ViewTokenHelper.copyAllFilesTo(viewBinderId, userBinderVO.getBinderId(), viewToken, parseSequence(sequence), clientUuid, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String copiedClientUuid) {
                if (view != null) {
                    openAnonymousPage(userBinderVO, sequence, copiedClientUuid);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    // Error code 406 shows the file-not-exist message with the server's text; any
                    // other error only hides the progress.
                    if (errorCode == 406) {
                        view.showFileNotExist(errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Retry counter shared by queryInviteInfo and checkInvitationToken. queryInviteInfo resets it
     * on success before calling checkInvitationToken, so the second flow starts its own count from
     * zero.
     */
    private int retryCount = 0;

    // Queries the invite info for the token, retrying up to five times a second apart before reporting it expired.
    private void queryInviteInfo(final String token) {
        // A 404 reports the token expired at once with no retry. Other errors retry after 1000 ms
        // through a Handler bound to the looper of the thread running this callback: the counter
        // goes from 1 to 5 over five retries, and the sixth failure makes it 6, resets it to zero
        // and reports expired, so at most six queries are made.
        ViewTokenHelper.queryInviteInfoByToken(token, 2, new Interactor.Callback() {
            @Override
            public void onCompleted(Object response) {
                retryCount = 0;
                checkInvitationToken(token);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.i(TAG, "errorCode==" + errorCode + "  ,message==" + errorMsg);
                if (errorCode == 404) {
                    view.showTokenExpired();
                } else {
                    retryCount++;
                    if (retryCount <= 5) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryInviteInfo(token);
                            }
                        }, 1000);
                    } else {
                        retryCount = 0;
                        view.showTokenExpired();
                    }
                }
            }
        });
    }

    /**
     * Decodes the token into a map and reads email and boardid. When the token's email equals the
     * current user's, the binder is fetched by boardid; any other email, a missing one included,
     * or a decode error shows the account-mismatch view.
     */
    private void checkInvitationToken(final String token) {
        if (view != null) {
            view.showProgress();
        }
        ViewTokenHelper.decodeInvitationToken(token, new Interactor.Callback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> map) {
                String email = map.get("email");
                final String boardid = map.get("boardid");
                if (MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail().equals(email)) {
                    BinderUtil.getUserBinderFromBinderId(boardid, new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            // A null binder retries the whole check every second, decoding the
                            // token again, up to five times. When the retries run out, the join
                            // confirmation is shown with the lookup result as returned.
                            if (userBinder == null) {
                                retryCount++;
                                if (retryCount <= 5) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkInvitationToken(token);
                                        }
                                    }, 1 * 1000);
                                } else {
                                    retryCount = 0;
                                    view.hideProgress();
                                    view.showJoinBinderConfirm(userBinder);
                                }
                            } else if (view != null) {
                                retryCount = 0;
                                view.hideProgress();
                                view.showJoinBinderConfirm(userBinder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "querytBinder errorCode {} message {}", errorCode, errorMsg);
                            // A lookup error resets the counter and only hides the progress, with
                            // no message shown.
                            retryCount = 0;
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
                } else if (view != null) {
                    view.hideProgress();
                    view.showAccountMisMatch(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showAccountMisMatch(null);
                }
            }
        });
    }

    /**
     * Accepts the invitation, then opens the binder. A null binder or a meeting binder stops after
     * acceptance without opening anything.
     */
    @Override
    public void joinBinder(final UserBinder userbinder) {
        if (view != null) {
            view.showProgress();
        }

        userBindersInteractor.acceptBinder(userbinder, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (userbinder == null || userbinder.isMeet()) {
                    return;
                }
                if (view != null) {
                    view.hideProgress();
                    view.openBinder(userbinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "acceptBinder errorCode {} message {}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * A null binder is ignored; otherwise the decline only toggles progress around the request,
     * and the view gets no other signal.
     */
    @Override
    public void declineBinder(UserBinder binder) {
        if (binder == null) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        userBindersInteractor.declineBinder(binder, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Chains three steps: accept the invitation, copy the viewed binder's files into it, then open
     * the copied page. Each step starts only after the previous one completes, so a failed accept
     * copies nothing.
     */
    @Override
    public void acceptBinderAndCopy(final String viewBinderId, final UserBinder binder, final String viewToken, final String sequence, final String clientUuid) {
        if (view != null) {
            view.showProgress();
        }
        userBindersInteractor.acceptBinder(binder, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // Error handling for the copy matches copyFileToBinder, including the 406
                // file-not-exist case.
                ViewTokenHelper.copyAllFilesTo(viewBinderId, binder.getBinderId(), viewToken, parseSequence(sequence), clientUuid, new Interactor.Callback<String>() {
                    @Override
                    public void onCompleted(String copiedClientUuid) {
                        if (view != null) {
                            openAnonymousPage(binder, sequence, copiedClientUuid);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideProgress();
                            if (errorCode == 406) {
                                view.showFileNotExist(errorMsg);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "acceptBinder errorCode {} message {}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Unlike acceptBinderAndCopy, no copy is made, so the page is looked up with the caller's
     * clientUuid instead of one returned by a copy. Null and meeting binders are not opened.
     */
    @Override
    public void acceptBinderAndOpen(final UserBinder binder, final String viewToken, final String sequence, final String clientUuid) {
        userBindersInteractor.acceptBinder(binder, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (binder == null || binder.isMeet()) {
                    return;
                }
                if (view != null) {
                    openAnonymousPage(binder, sequence, clientUuid);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "acceptBinder errorCode {} message {}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    private void openAnonymousPage(final UserBinder userBinderVO, String sequence, String clientUuid) {
        // This local interactor shadows the binderInteractor field, so cleaning it up leaves the
        // room-user subscription alone. The binder is loaded first and the interactor is kept
        // until the file query finishes; every outcome ends in cleanup.
        final BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
        binderInteractor.load(userBinderVO, new Interactor.Callback<Constants.BinderState>() {
            @Override
            public void onCompleted(Constants.BinderState binderState) {
                // Only the object id is set on this BinderObject; it supplies the id for the file
                // query and is what openPageView receives.
                final BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(userBinderVO.getBinderId());
                // The file is found by board id, the parsed sequence and the client uuid; a
                // sequence that fails to parse becomes 0 through parseSequence.
                ViewTokenHelper.queryAnonymounsFileByBoard(binderObject.getObjectId(), parseSequence(sequence), clientUuid, new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        // The page opens only when a file is found and a view is attached; the
                        // interactor is released either way.
                        if (binderFile != null && view != null) {
                            view.hideProgress();
                            view.openPageView(binderObject, binderFile);
                        }
                        if (binderInteractor != null) {
                            binderInteractor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (binderInteractor != null) {
                            binderInteractor.cleanup();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "errorCode=" + errorCode + " ,message=" + errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
                if (binderInteractor != null) {
                    binderInteractor.cleanup();
                }
            }
        });
    }

    /**
     * A null or empty list of invitee user ids returns with nothing done. Unlike startPrivateChat,
     * this always starts a new conversation, copies the files into it, and then opens the page.
     */
    @Override
    public void createPrivateChatAndCopyFile(Intent intent, final String orginalBinderId, final String viewToken, final String sequence, final String clientUuid) {
        // Only the current user's id is checked and appended, never emails. Example: ids [u1] gain
        // the current id to become [u1, me] and proceed; [me] alone stays size 1 and the method
        // returns.
        Bundle bundle = intent.getExtras();
        final InviteesVO invitees = bundle.getParcelable(InviteesVO.KEY);
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myUserId = myProfileInteractor.getCurrentUser().getUserId();
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            boolean containMyself = false;
            for (String e : userIds) {
                if (e.equals(myUserId)) {
                    containMyself = true;
                    break;
                }
            }

            if (!containMyself) {
                userIds.add(myUserId);
            }

            if (userIds.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat emails is less than one");
                return;
            }

        } else {
            return;
        }

        // Also ends the call when cleanup has released the interactor or the source binder id is
        // missing, in both cases before progress is shown.
        if (invitees == null || userBindersInteractor == null || orginalBinderId == null) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // The new conversation's binder id becomes the copy target, and the uuid returned by the
        // copy then locates the page to open in it.
        userBindersInteractor.startConversation(invitees, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(final UserBinder userBinder) {
                ViewTokenHelper.copyAllFilesTo(orginalBinderId, userBinder.getBinderId(), viewToken, parseSequence(sequence), clientUuid, new Interactor.Callback<String>() {
                    @Override
                    public void onCompleted(String uuid) {
                        if (view != null) {
                            openAnonymousPage(userBinder, sequence, uuid);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideProgress();
                            if (errorCode == 406) {
                                view.showFileNotExist(errorMsg);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });

    }

    /**
     * Looks up the anonymous group behind the token and builds a UserObject from group_id and
     * group_user_id. The join-org view is shown only when that object's user id equals the current
     * user's, otherwise the account-mismatch view. Lookup errors are ignored and nothing is shown.
     */
    private void handleAnonymousToken(String token) {
        ViewTokenHelper.queryAnonymousGroupByToken(token, new Interactor.Callback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> map) {
                String group_user_id = map.get("group_user_id");
                String groupId = map.get("group_id");
                UserObject userObject = new UserObject(groupId, group_user_id);
                if (!MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId().equals(userObject.getUserId())) {//account mismatch
                    if (view != null) {
                        view.showAccountMisMatch(null);
                    }
                    return;
                } else {
                    if (view != null) {
                        view.showJoinOrg(userObject);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Needs both the arguments and a view; the progress shown next is hidden by openAnonymousPage
     * or by the lookup error below.
     */
    private void handleOpenArgs(Bundle openArgs) {
        if (openArgs == null || view == null) {
            return;
        }

        view.showProgress();

        // Reads the binder id, file sequence and client id from fixed keys; a missing key gives
        // null, and a null sequence parses to 0.
        final String orginBinderId = openArgs.getString("key_binder_id");
        final String sequence = openArgs.getString("key_file_sequence");
        final String clientUuid = openArgs.getString("key_client_id");
        BinderUtil.getUserBinderFromBinderId(orginBinderId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (view != null) {
                    openAnonymousPage(binder, sequence, clientUuid);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "querytBinder errorCode {} message {}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Turns the string sequence into a long with 0 as fallback: null or empty gives 0, "42" gives
     * 42, and "abc" or a value past Long.MAX_VALUE throws NumberFormatException, which is caught,
     * leaving 0.
     */
    private long parseSequence(String sequence) {
        long mSequence = 0;
        if (!TextUtils.isEmpty(sequence)) {
            try {
                mSequence = Long.parseLong(sequence);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mSequence;
    }

    @Override
    public void getServerVersion(String domainUrl) {
        // The path /client/android/version.txt is appended to domainUrl as given, so a domainUrl
        // ending in a slash yields a double slash in the request path.
        String url = domainUrl + "/client/android/version.txt";
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = okHttpClient.newCall(request);
        // enqueue runs the request off the main thread, and OkHttp invokes these callbacks on its
        // own background thread, so view.getServerVersion is called from that thread. A failure is
        // only printed.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 200 response is read. The body must be a JSON object, and optString gives
                // an empty string for a missing version or name; a parse error is printed and the
                // view gets nothing.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (jsonObject != null && view != null) {
                            view.getServerVersion(jsonObject.optString("version"), jsonObject.optString("name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void subscribePersonalRoom() {
        // Does nothing when the profile has no personal room. Otherwise it subscribes by the
        // room's session key; a non-null result is stored for startPersonRoomMeet and drives
        // bindRoomUsers.
        UserBinder meetRoom = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        if (meetRoom != null) {
            MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetRoom.getSessionKey(), new Interactor.Callback<BinderObject>() {
                @Override
                public void onCompleted(BinderObject binderObject) {
                    if (binderObject != null) {
                        personalRoomObject = binderObject;
                        bindRoomUsers(binderObject);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError subscribeMeetRoom with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * The waiting room users shown in the join dialog. The room-user callbacks below add to and
     * remove from it, and subscribeRoomUsers replaces it with each snapshot; their parameters
     * share this name, hence the HomePresenterImpl.this qualifier.
     */
    List<SessionRoster> sessionRosters = new ArrayList<>();

    /**
     * Any previous room interactor is cleaned up first, so only one room subscription is active;
     * the new one is built around the given room object.
     */
    private void bindRoomUsers(BinderObject binderObject) {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        binderInteractor = new BinderInteractorImpl(binderObject);
        binderInteractor.setOnRoomUserCallback(new BinderInteractor.OnRoomUserCallback() {
            @Override
            public void onRoomUsersCreated(List<SessionRoster> sessionRosters) {
                Log.i(TAG, "onRoomUsersCreated()" + sessionRosters);
                // The join dialog is suppressed while the user is already in a meet whose id is
                // the personal room's session key. Otherwise a non-empty roster is appended and
                // the dialog gets the whole accumulated list.
                if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().getMeetId().
                        equals(MyProfileInteractorImpl.getInstance().getPersonalRoom().getSessionKey())) {
                    return;
                }
                if (sessionRosters != null && sessionRosters.size() > 0) {
                    HomePresenterImpl.this.sessionRosters.addAll(sessionRosters);
                    if (view != null) {
                        view.showJoinMeetingRoomDialog(HomePresenterImpl.this.sessionRosters);
                    }
                }
            }

            @Override
            public void onRoomUsersUpdated(List<SessionRoster> sessionRosters) {
                Log.i(TAG, "onRoomUsersUpdated()" + sessionRosters);
                // Entries whose update no longer has pending status are removed by id. Example:
                // list [A, B] with an update marking A not pending leaves [B], and no dialog call
                // is made; a later update doing the same for B empties the list, and the dialog is
                // then called with the empty list.
                for (SessionRoster sessionRoster : sessionRosters) {
                    Iterator<SessionRoster> iterator = HomePresenterImpl.this.sessionRosters.iterator();
                    while (iterator.hasNext()) {
                        SessionRoster next = iterator.next();
                        if (next.getId().equals(sessionRoster.getId())) {
                            if (sessionRoster.getWaitingStatus() != Constants.WaitingStatus.pending) {
                                iterator.remove();
                            }
                        }
                    }
                }
                if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().getMeetId().
                        equals(MyProfileInteractorImpl.getInstance().getPersonalRoom().getSessionKey())) {
                    return;
                }
                // The dialog is refreshed here only once nothing is left waiting.
                if (HomePresenterImpl.this.sessionRosters.size() == 0 && view != null) {
                    view.showJoinMeetingRoomDialog(HomePresenterImpl.this.sessionRosters);
                }
            }

            @Override
            public void onRoomUsersDeleted(List<SessionRoster> sessionRosters) {
                Log.i(TAG, "onRoomUsersDeleted()" + sessionRosters);
                // Deleted users are removed by id, and unless the user is in their own room's
                // meet, the dialog is refreshed with what remains, even an empty list.
                for (SessionRoster sessionRoster : sessionRosters) {
                    Iterator<SessionRoster> iterator = HomePresenterImpl.this.sessionRosters.iterator();
                    while (iterator.hasNext()) {
                        SessionRoster next = iterator.next();
                        if (next.getId().equals(sessionRoster.getId())) {
                            iterator.remove();
                        }
                    }
                }
                if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().getMeetId().
                        equals(MyProfileInteractorImpl.getInstance().getPersonalRoom().getSessionKey())) {
                    return;
                }
                if (view != null) {
                    view.showJoinMeetingRoomDialog(HomePresenterImpl.this.sessionRosters);
                }
            }
        });

        binderInteractor.subscribeRoomUsers(new Interactor.Callback<List<SessionRoster>>() {
            @Override
            public void onCompleted(List<SessionRoster> sessionRosters) {
                Log.i(TAG, "onCompleted==" + sessionRosters);
                // Each snapshot starts from a cleared list. While the user is in their own room's
                // meet the list stays empty; otherwise a non-empty snapshot fills it and is shown,
                // but only when a view is attached.
                HomePresenterImpl.this.sessionRosters.clear();
                if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().getMeetId().
                        equals(MyProfileInteractorImpl.getInstance().getPersonalRoom().getSessionKey())) {
                    return;
                }
                if (sessionRosters != null && sessionRosters.size() > 0 && view != null) {
                    HomePresenterImpl.this.sessionRosters.addAll(sessionRosters);
                    view.showJoinMeetingRoomDialog(sessionRosters);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError subscribeMeetRoom with: errorCode = {}, message = {}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Requires the personal room subscription to have delivered its object. If the room's meet has
     * already started, the user joins it by session key; otherwise a new meet is started with the
     * given topic. Both paths hide progress and navigate to the meet on success.
     */
    @Override
    public void startPersonRoomMeet(final String topic) {
        if (view != null) {
            view.showProgress();
        }
        if (personalRoomObject == null) return;
        UserBinder userBinder = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        if (userBinder.isMeetStarted()) {
            // onPersonalRoomJoined is left empty; only onMeetJoined and onMeetJoinFailed act on
            // the result.
            LiveMeetManager.getInst().joinMeet(userBinder.getSessionKey(), new LiveMeetManager.OnMeetJoinCallback() {

                @Override
                public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

                }

                @Override
                public void onMeetJoined(String meetId) {
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMeet(null);
                    }
                }

                @Override
                public void onMeetJoinFailed(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            }, null);
        } else {
            LiveMeetManager.getInst().startMeet(topic, null, null, true, new LiveMeetManager.OnMeetStartCallback() {
                @Override
                public void onMeetStarted(String meetId) {
                    if (view != null) {
                        view.navigateToMeet(null);
                        view.hideProgress();
                    }
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Sends a denied status for each listed roster entry through the room interactor, one request
     * per entry, and does nothing when no room is bound. Each completion or error hides the
     * progress. The local list is not edited here; onRoomUsersUpdated removes entries once the
     * room reports a non-pending status.
     */
    @Override
    public void onDenied(List<SessionRoster> sessionRosters) {
        if (binderInteractor == null) return;
        for (SessionRoster sessionRoster : sessionRosters) {
            binderInteractor.setRoomUserStatus(sessionRoster, Constants.WaitingStatus.denied, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * These user-loading callbacks change nothing on this screen and are left empty.
     */
    @Override
    public void onUserLoading() {
    }

    @Override
    public void onUserLoadCompleted() {
    }
}
