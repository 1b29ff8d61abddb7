package com.belrazo.sdk.common.repo;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.Team;
import com.belrazo.sdk.common.model.User;

import java.util.List;

/**
 * The user repository interface to support the user management.
 */
public interface UserRepo {
    /**
     * Get the user list associated with my team's members.
     *
     * @param callback The methods of this object will be called when the operation is completed.
     *                 {@code ApiCallback#onCompleted} will receive the list of {@link User} object.
     */
    void getUserList(ApiCallback<List<User>> callback);

    /**
     * Get the list of my teams.
     *
     * @param callback The methods of this object will be called when the operation is completed.
     *
     *                 Using {@code ApiCallback} to get the list of {@link com.belrazo.sdk.common.model.Team} object
     */
    void getTeamList(ApiCallback<List<Team>> callback);

    /**
     * Clean up event listener, thread or instance, etc.
     */
    void cleanup();
}
