/*
 * Presenter behind the home screen: it relays call and bus events to a HomeView and turns user
 * actions (tab changes, logout, opening or creating binders, private chats, meets, version checks)
 * into asynchronous interactor or network calls whose callbacks drive the view. It has two
 * lifetimes: initialize and cleanup bracket the greenrobot EventBus registration and the shared
 * UserBindersInteractor, while onViewCreate and onViewDestroy bracket the view reference, the Otto
 * bus registration and the profile callback. The callbacks check view for null because a request
 * can finish after the view is detached. Binder loads, cover updates and category assignments each
 * create their own short-lived interactor and clean it up from its callback.
 */
package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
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
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.uc.UCCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Implements the profile callback so the shown avatar follows profile changes while a view is
 * attached.
 */
public class HomePresenterImpl implements MyProfileInteractor.OnMyProfileCallback, HomePresenter {

    private final static String TAG = HomePresenterImpl.class.getSimpleName();

    /**
     * Set in onViewCreate and cleared in onViewDestroy; openTab, logout and logoutConfirmed throw
     * IllegalStateException when it is null, while asynchronous callbacks just skip their view
     * updates.
     */
    private HomeView view;
    /**
     * Created in initialize and set to null in cleanup; startConversationWithInvitees returns
     * early once it is null, while startPrivateChat and createBinder call it directly and so need
     * initialize to have run.
     */
    private UserBindersInteractor userBindersInteractor;

    /**
     * Delivered on the main thread by greenrobot EventBus; only INCOMING events reach the view,
     * and other call event types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(UCCallManager.CallEvent event){
        if(event.getEventType() == UCCallManager.CallEventType.INCOMING) {
            //new incoming call, notify UI
            Log.i(TAG, "onCallsReceived");
            if (view != null) {
                view.onIncomingCall(event.getCall());
            }
        }
    }

    @Override
    public void initialize(Void data) {
        this.userBindersInteractor = new UserBindersInteractorImpl();
        // Pairs with the unregister in cleanup, so call events arrive between initialize and
        // cleanup even while no view is attached, in which case the null check drops them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreate(HomeView view) {
        this.view = view;
        // The Otto registration pairs with the unregister in onViewDestroy, so onSubscribeEvent
        // only runs while a view is attached.
        BusProvider.getInstance().register(this);
        // Registering before the first showAvatar means any later profile change reaches the view
        // through onProfileUpdated.
        MyProfileInteractorImpl.getInstance().addMyProfileCallback(this);
        // update profile view
        this.view.showAvatar(MyProfileInteractorImpl.getInstance().getCurrentUser());
    }

    @Override
    public void onViewDestroy() {
        // Undoes onViewCreate; once view is null, pending callbacks skip their view updates.
        MyProfileInteractorImpl.getInstance().removeMyProfileCallback(this);
        BusProvider.getInstance().unregister(this);
        this.view = null;
    }

    @Override
    public void cleanup() {

        // The null check skips the interactor step if it was already released; the field is nulled
        // after the interactor's own cleanup.
        if (this.userBindersInteractor != null) {
            this.userBindersInteractor.cleanup();
            this.userBindersInteractor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(ActionEvent e) {
        switch (e.getId()) {
            case ActionEvent.ACTION_UPDATE_UNREAD_MSG_BADGE:
                // The event tag carries the unread count boxed as an Integer, which the cast
                // unboxes.
                int unreadNumber = (Integer) e.getTag();
                if (view != null) {
                    view.onBadgeChanged(unreadNumber);
                }
                break;
            case ActionEvent.ACTION_LOGOUT: {
                if (view != null) {
                    view.showLoginView();
                }
                // The profile interactor is released even when no view is attached, as in the
                // success path of logoutConfirmed.
                MyProfileInteractorImpl.getInstance().release();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void openTab(int tab) {
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // -1 marks an unknown tab and is logged and ignored; any other value goes straight to the
        // view with no extra bundle.
        if (tab == -1) {
            Log.w(TAG, "openTab(), invalid tab id!!");
            return;
        }

        view.setCurrentTab(tab, null);
    }

    @Override
    public void logout() {
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        view.showLogoutConfirm();
    }

    @Override
    public void logoutConfirmed() {
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // Progress stays visible until the logout callback; on error only the progress is hidden
        // and the login view is not shown.
        view.showProgress();

        MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();
        if (interactor != null) {
            interactor.logout(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginView();
                    }

                    // Runs whether or not a view is still attached, so the profile singleton is
                    // released after every successful logout.
                    MyProfileInteractorImpl.getInstance().release();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void loadUserBinder(String  binderId, final Bundle extras) {
        if (this.view != null) {
            view.showProgress();
        }

        final BinderInteractor interactor = new BinderInteractorImpl();
        // init comes before load so the callback is in place when loading finishes; only the
        // success and failure callbacks act here.
        interactor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean isNewCreated) {
                if (view != null) {
                    view.hideProgress();
                }

                final BinderObject binderObject = interactor.getBinder();
                final UserBinder userBinder = binderObject.getUserBinder();
                if (view != null) {
                    view.intentToOpenBinder(userBinder, extras);
                }

                // The interactor is not reused, so it is cleaned up once the UserBinder has been
                // handed to the view.
                interactor.cleanup();
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
                interactor.cleanup();
            }

            @Override
            public void onBinderLoadError(int errorCode, String errorMsg) {
                // do nothing
            }

            @Override
            public void onBinderUpToDate() {
                // do nothing
            }

            @Override
            public void onBinderUpToDateFailed(int erroCode, String errorMsg) {
                // do nothing
            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> binderMemberList) {
                // do nothing
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> binderMemberList) {
                // do nothing
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> binderMemberList) {
                // do nothing
            }

            @Override
            public void onBinderThumbnailUpdated() {
                // do nothing
            }

            @Override
            public void onBinderUpdated() {
                // do nothing
            }

            @Override
            public void onBinderDeleted() {
                // do nothing
            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long time) {
                // do nothing
            }
        });
        interactor.load(binderId, null);
    }

    /**
     * Opens an existing conversation with the invitees if the lookup finds one, otherwise creates
     * a new one; the current user is added to the invitee identifiers first.
     */
    @Override
    public void startPrivateChat(Intent intent) {
        // do not animate to conversation activity, wait until get the chat list.
        final Bundle bundle = intent.getExtras();
        final InviteesVO invitees = bundle.getParcelable(InviteesVO.KEY);
        // Defaults to false when the extra is missing and is passed on to startConversation.
        final boolean startNow = bundle.getBoolean("key_start_conversation_directly",
                false);
        // invite me if possible.
        final MyProfileInteractor myProfileInteractor =
                MyProfileInteractorImpl.getInstance();
        String email = myProfileInteractor.getCurrentUser().getEmail();
        String userId = myProfileInteractor.getCurrentUser().getUserId();
        List<String> emails = invitees.getEmails();
        // Emails take priority, and user ids are used only when the email list is null or empty.
        // Either way the current user is appended when absent, and a list left with one entry
        // means nobody else was invited. Example: emails [a@x] with current user me@x becomes
        // [a@x, me@x], size 2, and continues; emails [me@x] stays at size 1 and returns.
        if (emails != null && !emails.isEmpty()) {
            boolean exist = false;
            for (String e : emails) {
                if (e.equals(email)) {
                    exist = true;
                }
            }
            if (!exist) {
                emails.add(email);
            }
            if (emails.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat emails is less than one");
                return;
            }
        } else {
            // The id list is iterated without a null check, so this branch expects user ids
            // whenever emails are absent.
            List<String> ids = invitees.getUserIds();
            boolean exist = false;
            for (String id : ids) {
                if (id.equals(userId)) {
                    exist = true;
                }
            }
            if (!exist) {
                ids.add(userId);
            }
            if (ids.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat user ids is less than one");
                return;
            }
        }
        // check if just start the exist conversation.
        userBindersInteractor.retrieveConversations(invitees, new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> response) {
                if (view != null) {
                    view.hideProgress();
                }
                // No match creates a new conversation; with matches, the first returned binder is
                // opened and the rest are not considered.
                if (response == null || response.isEmpty()) {
                    startConversationWithInvitees(invitees, startNow);
                } else {
                    // animate to the conversation activity directly.
                    if (view != null) {
                        view.startConversation(response.get(0));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Returns quietly when there are no invitees or cleanup has released the interactor; otherwise
     * shows progress again, since the lookup callback has just hidden it.
     */
    private void startConversationWithInvitees(InviteesVO invitees, final boolean startNow) {
        if (invitees == null || userBindersInteractor == null)
            return;

        if (view != null) {
            view.showProgress();
        }

        userBindersInteractor.startConversation(invitees, startNow, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder response) {
                if (view != null) {
                    view.hideProgress();
                    view.startConversation(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Creates a binder from the topic in the bundle, then starts the optional follow-ups named by
     * bundle keys and opens the new binder.
     */
    @Override
    public void createBinder(final Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String topic = null;
        if (bundle.containsKey("topic_for_create_binder"))
            topic = bundle.getString("topic_for_create_binder");
        // A missing key leaves topic null, which TextUtils.isEmpty also treats as empty, so both
        // cases stop here before any progress is shown.
        if (TextUtils.isEmpty(topic)) {
            Log.e(TAG, "Topic is empty when create binder.");
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        // Bundle.getBoolean returns false when the key is absent.
        final boolean inviteOnlyForOrganization = bundle.getBoolean("org_member_only");
        userBindersInteractor.createBinder(topic, inviteOnlyForOrganization, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder response) {
                // hide progress view
                if (view != null) {
                    view.hideProgress();
                }

                // invite if possible
                if (bundle.containsKey("invitee_vo")) {
                    // Each follow-up below starts its own asynchronous request and is not awaited,
                    // so openBinder runs right after they are started, not after they finish.
                    InviteesVO inviteesVO = bundle.getParcelable("invitee_vo");
                    inviteMembers(response, inviteesVO);
                }

                // update cover if possible
                if (bundle.containsKey("cover_path_create_binder")) {
                    String coverPath = bundle.getString("cover_path_create_binder");
                    updateCoverThumbnail(response, coverPath);
                }

                // assign to category
                if (bundle.containsKey("UserCategoryVO")) {
                    // The category arrives as a Parceler-wrapped UserCategoryVO and is converted
                    // to a UserCategory before assignment.
                    final UserCategoryVO vo = Parcels.unwrap(bundle.getParcelable("UserCategoryVO"));
                    assignToCategory(response, vo.toUserCategory());
                }

                // open new binder
                if (view != null) {
                    view.openBinder(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                // UserCapUtil checks the error code for binder-limit errors before the progress is
                // hidden.
                UserCapUtil.checkBinderLimitationErrorCode(errorCode);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Invites with read-write board access; no callback is passed, so the outcome is not reported
     * here.
     */
    private void inviteMembers(UserBinder userBinder, InviteesVO inviteesVO) {
        if (userBindersInteractor == null || userBinder == null || inviteesVO == null)
            return;
        userBindersInteractor.inviteMembers(userBinder, inviteesVO,
                Constants.BinderAccessType.BOARD_READ_WRITE, null, false, false, null);
    }

    /**
     * The thumbnail update is issued only from onBinderLoadSuccess, so it runs after this fresh
     * interactor has loaded the binder; cleanup follows update success, update error or load
     * failure.
     */
    private void updateCoverThumbnail(UserBinder userBinder, final String coverPath) {
        if (TextUtils.isEmpty(coverPath) || userBinder == null) {
            return;
        }
        final BinderInteractor interactor = new BinderInteractorImpl();
        interactor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean isNewCreated) {
                interactor.updateThumbnail(coverPath, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }
                });
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMsg) {
                if (interactor != null) {
                    interactor.cleanup();
                }
            }

            @Override
            public void onBinderLoadError(int errorCode, String errorMsg) {
                // do nothing
            }

            @Override
            public void onBinderUpToDate() {
                // do nothing
            }

            @Override
            public void onBinderUpToDateFailed(int erroCode, String errorMsg) {
                // do nothing
            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> binderMemberList) {
                // do nothing
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> binderMemberList) {
                // do nothing
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> binderMemberList) {
                // do nothing
            }

            @Override
            public void onBinderThumbnailUpdated() {
                // do nothing
            }

            @Override
            public void onBinderUpdated() {
                // do nothing
            }

            @Override
            public void onBinderDeleted() {
                // do nothing
            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long time) {
                // do nothing
            }
        });
        // Load is started after init so the callback above receives the result; this overload
        // takes the UserBinder rather than an id.
        interactor.load(userBinder, null);
    }

    private void assignToCategory(UserBinder binder, UserCategory category) {
        if (binder == null || category == null)
            return;
        // A fresh interactor per assignment, initialised with null; the callback below cleans it
        // up on either outcome.
        final UserCategoriesInteractor userCategoriesInteractor = new UserCategoriesInteractorImpl();
        userCategoriesInteractor.init(null);
        userCategoriesInteractor.assignToCategory(binder, category, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (userCategoriesInteractor != null) {
                    userCategoriesInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (userCategoriesInteractor != null) {
                    userCategoriesInteractor.cleanup();
                }
            }
        });
    }

    @Override
    public void startMeet(final UserObject callee) {
        if (this.view != null) {
            view.showProgress();
        }

        // call back server create meet
        final String meetTopic = ApplicationDelegate.getString(R.string._Meet,
                MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
        // The topic is the _Meet string resource formatted with the current user's name, and the
        // callee is invited only after the meet exists.
        LiveMeetManager.getInst().startMeet(meetTopic, null, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetId) {
                // invite the participant automatically.
                final InviteesVO invitees = new InviteesVO();
                List<String> emails = new ArrayList<String>();
                // The callee is invited by email when one is known.
                if (!TextUtils.isEmpty(callee.getEmail())) {
                    emails.add(callee.getEmail());
                }
                invitees.setEmails(emails);
                // The email list is set on invitees even when empty; only then is the callee's
                // user id added as the fallback.
                if (emails.isEmpty()) {
                    List<String> userIds = new ArrayList<String>();
                    userIds.add(callee.getUserId());
                    invitees.setUserIds(userIds);
                }
                LiveMeetManager.getInst().invite(invitees, null, null);
                if (view != null) {
                    // The view is asked to open the meet with no Call object, after the invite
                    // request has been sent.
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
     * Refreshes the avatar from the profile singleton whenever the profile changes while a view is
     * attached.
     */
    @Override
    public void onProfileUpdated() {
        if (view != null) {
            view.showAvatar(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
    }

    @Override
    public void onEmailVerified() {

    }

    @Override
    public void onUserOrgUpdated() {

    }

    @Override
    public void onTagUpdated(MxTag tag) {

    }

    /**
     * Fetches version.txt under the given base URL and passes its version and name fields to the
     * view.
     */
    @Override
    public void getServerVersion(String url) {
        url = url + "/client/android/version.txt";

        final OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue runs the request asynchronously; OkHttp invokes these callbacks on its own
        // worker thread, not the main thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 is parsed; other statuses and failures never reach the view.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (jsonObject != null && view != null) {
                            // optString yields an empty string for a missing field, so the view
                            // can receive empty version or name values.
                            view.getServerVersion(jsonObject.optString("version"), jsonObject.optString("name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
