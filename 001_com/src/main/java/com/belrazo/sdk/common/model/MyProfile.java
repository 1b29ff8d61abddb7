package com.belrazo.sdk.common.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;

/**
 *  The MyProfile interface represents the profile of logged-in user
 */
public interface MyProfile extends User {

    /**
     * Update the first name and last name of this user. The user’s full name will be updated accordingly.
     *
     * @param firstName First name
     * @param lastName Last name
     * @param callback  The methods of this object will be called when the operation is completed.
     */
    public void updateMyProfile(String firstName, String lastName, @NonNull ApiCallback<Void> callback);

    /**
     * Upload a new avatar picture to server.
     *
     * @param bitmap The bitmap to upload as new avatar picture.
     * @param callback  The methods of this object will be called when the operation is completed.
     */
    public void updateMyAvatar(Bitmap bitmap, @NonNull ApiCallback<Void> callback);
}
