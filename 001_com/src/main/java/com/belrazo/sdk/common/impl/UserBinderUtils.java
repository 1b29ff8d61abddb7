/*
 * Helper calls that fetch user binders and meets through interactors and hand the results back
 * either as return values or through an ApiCallback. The two getters create a local list, let the
 * interactor callback fill it, and read it right after the request call. They therefore return
 * data only if the interactor delivers its result before that call returns; otherwise, and on any
 * error, they give an empty list or null. loadBinder and queryMeetByMeetId work through callbacks
 * and turn interactor error codes into SDK codes and messages through ErrorCodeUtils.
 */
package com.belrazo.sdk.common.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.ApiCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * To provide some utility methods for user binders.
 * </p>
 */
public class UserBinderUtils {
    /**
     * Get all userBinders
     *
     * @return list of userBinders
     */
    public static List<UserBinder> getAllUserBinders() {
        // Final so the anonymous callback can add to it; an error or a null result leaves it
        // empty.
        final List<UserBinder> bindersList = new ArrayList<>();
        InteractorFactory.getInstance().makeUserBindersInteractor()
                .retrieveBinders(false, new Interactor.Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> entities) {
                if (entities != null) {
                    bindersList.addAll(entities);
                }
            }

            @Override
            public void onError(int err, String message) {

            }
        });
        // Returned as it is, so it holds entries only if onCompleted has already run.
        return bindersList;
    }

    /**
     * Get userBinder by binder id
     *
     * @return the userBinder
     */
    public static UserBinder getUserBinder(String binderId) {

        // A list used as a holder lets the callback pass its entity out of the anonymous class.
        final List<UserBinder> userBinderList = new ArrayList<>();

        InteractorFactory.getInstance().makeUserBindersInteractor()
                .queryBinder(binderId, new Interactor.Callback<UserBinder>() {

            @Override
            public void onCompleted(UserBinder entity) {
                userBinderList.add(entity);
            }

            @Override
            public void onError(int err, String message) {

            }
        });
        // An empty list means nothing was delivered by this point or an error was reported; the
        // stored entity itself can still be null.
        if(!userBinderList.isEmpty()){
            return userBinderList.get(0);
        }else{
            return null;
        }
    }

    public static void loadBinder(BinderInteractor interactor, String binderId, final ApiCallback<BinderObject> apiCallback) {
        // The listener is registered before load is called below so that the load outcome reaches
        // apiCallback; only success and failure are forwarded, and the other events are ignored.
        interactor.init(new BinderInteractor.OnBinderCallback() {

            @Override
            public void onBinderLoadSuccess(boolean upToDate) {
                if (apiCallback != null) {
                    // The binder is read from the interactor itself, not from the callback
                    // arguments.
                    apiCallback.onCompleted(interactor.getBinder());
                }
            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderLoadFailed(int code, String msg) {
                if (apiCallback != null) {
                    int ErrCode = ErrorCodeUtils.convertToSDKErrorCode(code);
                    // The message is looked up from the converted SDK code, not taken from the
                    // original msg.
                    String ErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(ErrCode);
                    apiCallback.onError(ErrCode, ErrMsg);
                }
            }

            @Override
            public void onBinderLoadError(int errorCode, String err) {

            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String err) {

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
            public void onBinderMemberTyping(BinderMember typingMember, long timestamp) {

            }

        });
        interactor.load(binderId, null);
    }

    public static void queryMeetByMeetId(@NonNull final String meetId, @NonNull final ApiCallback<UserBinder> apiCallback) {
        InteractorFactory.getInstance().makeUserBindersInteractor()
                .queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                apiCallback.onCompleted(userBinder);
            }

            @Override
            public void onError(int err, String message) {
                // The raw code becomes an SDK code, and the message is looked up from that SDK
                // code, so the interactor's message is dropped.
                int ErrCode = ErrorCodeUtils.convertToSDKErrorCode(err);
                String ErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(ErrCode);
                apiCallback.onError(ErrCode, ErrMsg);
            }
        });


    }
}
