/*
 * Declares fetches for the signed-in user's capability values and for a session owner's, plus
 * getValue, whose type selects which set it reads.
 */
package com.belrazo.binder.model.interactor;

public interface UserCapInteractor extends Interactor {
    int USER_CAP_TYPE_MEET_OWNER = 0;
    int USER_CAP_TYPE_MYSELF     = 1;

    void fetchUserCap(Callback<Void> callback);
    void fetchSessionOwnerCap(String sessionKey, Callback<Void> callback);
    void fetchSessionOwnerCap(String sessionKey, boolean useLocal, Callback<Void> callback);

    long getValue(int type, String key, long defaultValue);
}
