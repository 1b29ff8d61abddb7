/*
 * Represents the signed-in user's own profile: it inherits the user fields from UserImpl and adds
 * edits to the name and the avatar. Both edits go through the profile interactor that
 * InteractorFactory returns at construction, which is MyProfileInteractorImpl.getInstance(). Both
 * report through the ApiCallback, converting interactor errors with ErrorCodeUtils so callers see
 * SDK codes.
 */
package com.belrazo.sdk.common.impl;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.ui.util.BitmapHelper;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

public class MyProfileImpl extends UserImpl implements MyProfile {

    private static final String TAG = MyProfileImpl.class.getSimpleName();

    private final MyProfileInteractor interactor;

    public MyProfileImpl(UserObject myObject) {
        super(myObject);
        interactor = InteractorFactory.getInstance().makeMyProfileInteractor();
    }

    @Override
    public void updateMyProfile(String firstName, String lastName, @NonNull final ApiCallback<Void> callback) {
        Log.i(TAG, "updateMyProfile() called with: firstName = {}, lastName = {}, apiCallback = {}", firstName, lastName, callback);
        // Null names are replaced with empty strings, so the interactor never receives null for
        // either name.
        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }
        // Success completes the callback with null, because the result type is Void.
        interactor.updateUserInfo(firstName, lastName, null, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "updateMyProfile: success without avatar");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "updateMyProfile: onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                int resultCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String resultMessage = ErrorCodeUtils.convertToSDKErrorMessage(resultCode);
                callback.onError(resultCode, resultMessage);
            }
        });
    }

    @Override
    public void updateMyAvatar(Bitmap avatar, @NonNull final ApiCallback<Void> callback) {
        Log.i(TAG, "updateMyAvatar() called with: avatar = {}, apiCallback = {}", avatar, callback);
        // BitmapHelper renders the bitmap at 1x, 2x and 4x, and all three results go to the
        // interactor in one update call.
        if (avatar != null) {
            String pic1x = BitmapHelper.create1xAvatar(avatar);
            String pic2x = BitmapHelper.create2xAvatar(avatar);
            String pic4x = BitmapHelper.create4xAvatar(avatar);
            interactor.updateUserProfilePicture(pic1x, pic2x, pic4x, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "updateMyAvatar: success");
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "updateMyAvatar: onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                    int resultCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String resultMessage = ErrorCodeUtils.convertToSDKErrorMessage(resultCode);
                    callback.onError(resultCode, resultMessage);
                }
            });
        } else {
            // A null bitmap never reaches the interactor; the callback gets code 7 with its
            // message, "Some object related with the request is invalid".
            Log.e(TAG, "updateMyAvatar: avatar is null!");
            callback.onError(7, ErrorCodeUtils.convertToSDKErrorMessage(7));
        }

    }

}
