package com.belrazo.sdk.common.impl;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.ui.util.BitmapHelper;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKErrorInfo;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

/**
 * The signed-in user's profile: a UserImpl that can also change its own name and avatar. Each
 * update goes through the profile interactor and reports back through the caller's ApiCallback.
 * Interactor error codes are converted by ErrorCodeUtils into an SDK code and message. An avatar
 * update renders the bitmap into three sizes before uploading them.
 */
public class MyProfileImpl extends UserImpl implements MyProfile {
    private static final String TAG = MyProfileImpl.class.getSimpleName();

    /**
     * Obtained from the factory, which returns MyProfileInteractorImpl's singleton, so every
     * MyProfileImpl works through the same interactor.
     */
    private final MyProfileInteractor myProfileInteractor;

    public MyProfileImpl(UserObject userObject) {
        super(userObject);
        myProfileInteractor = InteractorFactory.getInstance().makeMyProfileInteractor();
    }

    @Override
    public void updateMyProfile(String firstName, String lastName, final @NonNull ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateMyProfile() called with: firstName = {}, lastName = {}, apiCallback = {}", firstName, lastName, apiCallback);
        // Null names become empty strings before the call, so (null, "X") is sent as ("", "X").
        firstName = firstName == null ? "" : firstName;
        lastName = lastName == null ? "" : lastName;

        // The third argument is null here; avatar changes go through updateMyAvatar instead.
        myProfileInteractor.updateUserInfo(firstName, lastName, null, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                Log.i(TAG, "updateMyProfile: success without avatar");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateMyProfile: onError() called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void updateMyAvatar(Bitmap avatar, final @NonNull ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateMyAvatar() called with: avatar = {}, apiCallback = {}", avatar, apiCallback);
        if (avatar != null) {
            // Three files are made from the same bitmap at 1x, 2x and 4x, and their paths are
            // passed to the interactor together in that order.
            String smallFilePath = BitmapHelper.create1xAvatar(avatar);
            String normalFilePath = BitmapHelper.create2xAvatar(avatar);
            String bigFilePath = BitmapHelper.create4xAvatar(avatar);

            myProfileInteractor.updateUserProfilePicture(smallFilePath, normalFilePath, bigFilePath,
                    new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void unused) {
                            Log.i(TAG, "updateMyAvatar: success");
                            apiCallback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "updateMyAvatar: onError() called with: errorCode = {}, message = {}", errorCode, message);
                            int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                            apiCallback.onError(errCode, errMsg);
                        }
                    }
            );
        } else {
            Log.e(TAG, "updateMyAvatar: avatar is null!");
            // A null bitmap fails at once with InvalidObject, without reaching the interactor, and
            // the callback runs on the calling thread.
            int errCode = SDKErrorInfo.SDKErrorCode_InvalidObject;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
        }
    }
}
