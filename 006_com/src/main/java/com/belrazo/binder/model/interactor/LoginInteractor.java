package com.belrazo.binder.model.interactor;

/**
 * Login and registration entry points. Apart from isLoggedIn, every method reports its result
 * asynchronously through the given callback, never as a return value.
 */
public interface LoginInteractor extends Interactor {

    public void loginWithEmail(String email, String password, Callback<Void> callback);
    public void loginWithFacebookToken(String token, Callback<Void> cb);
    public void loginWithGoogleToken(String token, Callback<Void> cb);
    public void loginWithUserId(String uid, String token, Callback<Void> cb);
    public void loginWithAccessToken(String token, Callback<Void> cb);
    public void loginWithWeibo(String uid, String token, Callback<Void> cb);
    /**
     * appId is sent to the server as the OAuth consumer key of the QQ login.
     */
    public void loginWithQQ(String openId, String token, String appId, Callback<Void> cb);

    /**
     * Logins with given email.
     *
     * @param clientId Application's client ID
     * @param secret Application's secret
     * @param email User's email address.
     * @param cb the callback
     */
    public void loginWithEmail(String clientId, String secret, String email, String password, Callback<Void> cb);

    /**
     * Logins with given unique ID, without an organization ID.
     *
     * @param clientId Application's client ID
     * @param secret Application's secret
     * @param uniqueId User's unique ID.
     * @param cb the callback
     */
    public void loginWithUniqueId(String clientId, String secret, String uniqueId, Callback<Void> cb);

    /**
     * Logins with given unique ID and organization.
     *
     * @param clientId Application's client ID
     * @param secret Application's secret
     * @param orgId Organization ID associated with the given uniqueId
     * @param uniqueId User's unique ID.
     * @param cb the callback
     */
    public void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId, Callback<Void> cb);

    /**
     * Check if have logged in.
     * @return true if have logged in, otherwise false will be returned.
     */
    public boolean isLoggedIn();

    /**
     * Registers a new user account.
     * @param cb the callback
     */
    public void register(String email, String firstName, String lastName, String password, String timezone, Callback<Void> cb);
}
