package com.belrazo.binder.board;

/**
 * Every update returns an int status code; the listener receives the asynchronous results.
 */
public abstract class UserProfileService extends CleanupBase {
    /**
     * set listener for client profile.
     */
    public abstract void setListener(UserProfileListener listener);

    /**
     * set user name.
     */
    public abstract int updateUserName(String userName, String lastname);

    /**
     * set user picture.
     */
    public abstract int updateUserPicture(String path, String path2x, String path4x, String largePath);

    /**
     * set user phone.
     */
    public abstract int updateUserPhone(String email);

    /**
     * update user profile
     */
    public abstract int updateProfile(String firstName, String lastName, String companyName,
                                      String jobTitle, String location);

}
