package com.belrazo.binder.board;

/**
 * The names a user record offers for display: UserProfile implements it.
 */
public interface UserInfoProvider {
    String getDisplayName();

    String getNickname();

    String getFullName();

    String getUserLoginName();

    String getInviterName();

    boolean isCurrentUser();
}
