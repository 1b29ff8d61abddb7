/*
 * Static helpers that convert between UserBinder and Chat objects and wrap interactor calls from
 * InteractorFactory and BinderInteractor in simpler methods. The list getter and the single-binder
 * getter collect results through a callback into a local list and return its contents once the
 * interactor call returns. loadBinder registers its callback with init before calling load, and it
 * reports only load success or failure. Error codes and messages passed to an ApiCallback are
 * first converted through ErrorCodeUtils.
 */
package com.belrazo.sdk.common.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserBinderUtils {

    /**
     * Wraps each UserBinder in a new ChatImpl and keeps the input order; an empty list gives an
     * empty list.
     */
    public static List<Chat> convertUserBinders2Chats(List<UserBinder> userBinders) {
        List<Chat> chats = new ArrayList<>();
        for (UserBinder userBinder : userBinders) {
            chats.add(new ChatImpl(userBinder));
        }
        return chats;
    }

    public static List<UserBinder> convertChats2UserBinders(List<Chat> chats) {
        List<UserBinder> userBinders = new ArrayList<>();
        for (Chat chat : chats) {
            // Every element must be a ChatImpl, or the cast throws ClassCastException; the binder
            // from getUserBinder is collected as it is.
            userBinders.add(((ChatImpl) chat).getUserBinder());
        }
        return userBinders;
    }

    public static List<UserBinder> getAllUserBinders() {

        // Declared final so the anonymous callback can add to it; only results delivered to the
        // callback before retrieveBinders returns end up in the returned list.
        final List<UserBinder> bindersList = new ArrayList<>();

        InteractorFactory.getInstance().makeUserBindersInteractor().retrieveBinders(false, new Interactor.Callback<Collection<UserBinder>>() {
            // Errors are swallowed, so a failed retrieval returns the same empty list as having no
            // binders.
            @Override
            public void onError(int errorCode, String message) {
            }

            public void onBindersRetrieved(Collection<UserBinder> userBinders) {
                // A null collection adds nothing instead of making addAll throw.
                if (userBinders != null) {
                    bindersList.addAll(userBinders);
                }
            }

            @Override
            public void onCompleted(Collection<UserBinder> userBinders) {
                onBindersRetrieved(userBinders);
            }
        });

        return bindersList;
    }

    public static UserBinder getUserBinder(String binderId) {

        // A list serves as a holder the callback can write to; the first binder added is returned,
        // or null when none arrived or the query failed.
        final List<UserBinder> userBinderList = new ArrayList<>();

        InteractorFactory.getInstance().makeUserBindersInteractor().queryBinder(binderId, new Interactor.Callback<UserBinder>() {
            public void onBinderQueried(UserBinder userBinder) {
                userBinderList.add(userBinder);
            }

            @Override
            public void onError(int errorCode, String message) {

            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                onBinderQueried(userBinder);
            }
        });

        if (!userBinderList.isEmpty()) {
            return userBinderList.get(0);
        }

        return null;
    }

    /**
     * Results go through apiCallback, which may be null; when it is null, both success and failure
     * are dropped.
     */
    public static void loadBinder(final BinderInteractor binderInteractor, String binderId, final ApiCallback<BinderObject> apiCallback) {
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean b) {
                if (apiCallback != null) {
                    // The BinderObject passed on is whatever binderInteractor.getBinder returns
                    // after the load succeeds; the boolean argument is not used.
                    apiCallback.onCompleted(binderInteractor.getBinder());
                }
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {

                if (apiCallback != null) {
                    code = ErrorCodeUtils.convertToSDKErrorCode(code);
                    message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                    apiCallback.onError(code, message);
                }
            }

            // The remaining callbacks are empty, so update, member, typing and other events after
            // the load reach no caller.
            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderUpToDateFailed(int i, String s) {

            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> list) {

            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> list) {

            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> list) {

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
            public void onBinderMemberTyping(BinderMember binderMember, long l) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

            }

            @Override
            public void onBinderLoadError(int code, String message) {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {

            }

            @Override
            public void onBinderRSVPUpdated() {

            }
        });

        // Called after init so that the callback is registered before loading starts; the second
        // argument is null.
        binderInteractor.load(binderId, null);
    }

    public static void queryMeetByMeetId(@NonNull String meetId, @NonNull final ApiCallback<UserBinder> apiCallback) {
        // Errors are converted as elsewhere in this class, and a successful result is passed on as
        // it is, even when it is null.
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            public void onMeetQueried(UserBinder userBinder) {
                apiCallback.onCompleted(userBinder);
            }

            @Override
            public void onError(int errorCode, String message) {
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, message);
            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                onMeetQueried(userBinder);
            }
        });
    }
}
