package com.belrazo.sdk.common.model;

import android.os.Parcelable;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;

import java.util.List;

/**
 *  The User interface represents the user
 */
public interface User extends Parcelable {
    /**
     * Get the ID of organization where user is created
     *
     * @return The ID of organization where user is created
     */
    String getOrgId();

    /**
     * Get the unique ID of user
     *
     * @return The unique ID of user
     */
    String getUniqueId();

    /**
     * Get the first name of user
     *
     * @return The first name of user
     */
    String getFirstName();

    /**
     * Get the last name of user
     *
     * @return The last name of user
     */
    String getLastName();

    /**
     * Get the email address of user
     *
     * @return The email address of user
     */
    String getEmail();

    /**
     * Get the title of user
     *
     * @return The title of user
     */
    String getTitle();

    /**
     * Confirm if this is myself.
     * @return true means this is myself. false means something else.
     */
    boolean isMyself();

    /**
     * Get the URL of this user's avatar picture.
     *
     * @param callback {@link ApiCallback} The API callback used to receive the user's avatar URL. The argument of {@code ApiCallback#onCompleted} is the URL of avatar picture.
     */
    void fetchAvatar(ApiCallback<String> callback);

    /**
     * Get the binder list which is shared by this user.
     *
     * @param callback The methods of this object will be called when the operation is completed.
     */
    void getSharedChats(ApiCallback<List<Chat>> callback);
}
