package com.belrazo.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.MyProfile;

/**
 * The entry point of the SDK.
 */

public class ChatClient {

    /**
     * Initialize the SDK.
     *
     * <p>This method needs to be called first before any other methods on ChatClient.
     * <pre>
     * public class SampleApplication extends Application {
     *     &#064;Override
     *     public void onCreate() {
     *         super.onCreate();
     *         ChatClient.initialize(this);
     *     }
     *}
     * </pre>
     * </p>
     * @param application The application object.
     */
    public static void initialize(Application application) {
        // Every method in this class forwards its arguments unchanged to ChatClientInternal. This
        // one must run before any other.
        ChatClientInternal.initialize(application);
    }

    /**
     * Check if the SDK is linked or not.
     * @return true, the linked state.
     */
    public static boolean isLinked() {
        return ChatClientInternal.isLinked();
    }

    /**
     * Unlink the SDK.
     * @param callback The callback interface.
     */
    public static void unlink(@NonNull final ApiCallback<Void> callback) {
        ChatClientInternal.unlink(callback);
    }

    /**
     * Get the SDK version.
     * @return The SDK version.
     */
    public static String getVersion() {
        return ChatClientInternal.getVersion();
    }

    /**
     * The short form takes no refresh token.
     */
    public static void linkWithAccessToken(@NonNull String appToken,
                                           @NonNull final String accessToken,
                                           @NonNull final ApiCallback<ChatClientDelegate> callback) {
        ChatClientInternal.linkWithAccessToken(appToken, accessToken, callback);
    }

    /**
     * For managed user with unique_id only.
     */
    public static void linkWithUniqueId(@NonNull String appToken,
                                        @NonNull String orgId,
                                        @NonNull String userName,
                                        @Nullable String email,
                                        @NonNull String accessToken,
                                        @NonNull final ApiCallback<ChatClientDelegate> callback) {
        // Parameter order differs from the longer overloads. Here the third String is userName,
        // followed by email, and there is no uniqueId. The longer forms take uniqueId third and
        // userName after email. Swapped Strings still compile.
        ChatClientInternal.linkWithUniqueId(appToken, orgId, userName, email, accessToken, callback);
    }

    /**
     * Link with the access tokens for a user.
     * @param appToken The application token issued by our system.
     * @param accessToken A temporary access token with a valid expiration time.
     * @param refreshToken A refresh token used to refresh the expired session token.
     * @param callback The linkWithAccessToken result with basic error in callback.
     */
    public static void linkWithAccessToken(@NonNull String appToken,
                                           @NonNull final String accessToken,
                                           @NonNull final String refreshToken,
                                           @NonNull final ApiCallback<ChatClientDelegate> callback) {
        ChatClientInternal.linkWithAccessToken(appToken, accessToken, refreshToken, callback);
    }

    /**
     * The same as the eight-argument form below, without a link config.
     */
    public static void linkWithUniqueId(@NonNull String appToken,
                                        @NonNull String orgId,
                                        @NonNull String uniqueId,
                                        @Nullable String email,
                                        @NonNull String userName,
                                        @NonNull String accessToken,
                                        @NonNull ApiCallback<ChatClientDelegate> callback) {
        ChatClientInternal.linkWithUniqueId(appToken, orgId, uniqueId, email, userName, accessToken, callback);
    }

    /**
     * Link with the access tokens for a user.
     * @param appToken The application token issued by our system.
     * @param accessToken A temporary access token with a valid expiration time.
     * @param refreshToken A refresh token used to refresh the expired session token.
     * @param linkConfig The link configuration used for indicating SDK configuration on authorization/linking.
     *                   Null value represents an empty configuration.
     * @param callback The linkWithAccessToken result with basic error in callback.
     */
    public static void linkWithAccessToken(@NonNull String appToken,
                                           @NonNull final String accessToken,
                                           @NonNull final String refreshToken,
                                           @Nullable final LinkConfig linkConfig,
                                           @NonNull final ApiCallback<ChatClientDelegate> callback) {
        // linkConfig may be null, which stands for an empty configuration.
        ChatClientInternal.linkWithAccessToken(appToken, accessToken, refreshToken, linkConfig, callback);
    }

    /**
     * Link with unique ID, org ID and User's name. Partner can use orgId to group their users, unique ID to
     * identify each user, and also user's name.
     * @param orgId Partner need to give us an unique org id to group partner's user.
     * @param uniqueId Partner need to give us a unique id for each user.
     * @param userName User's name.
     * @param email User's email.
     * @param accessToken The API access token for API call.
     * @param linkConfig The link configuration used for indicating SDK configuration on authorization/linking.
     *                   Null value represents an empty configuration.
     * @param callback The linkWithAccessToken result with basic error in callback.
     */
    public static void linkWithUniqueId(@NonNull String appToken,
                                        @NonNull String orgId,
                                        @NonNull String uniqueId,
                                        @Nullable String email,
                                        @NonNull String userName,
                                        @NonNull String accessToken,
                                        @Nullable LinkConfig linkConfig,
                                        @NonNull ApiCallback<ChatClientDelegate> callback) {
        // email is the only nullable String here. All other Strings, including uniqueId and
        // userName, must be non-null.
        ChatClientInternal.linkWithUniqueId(appToken, orgId, uniqueId, email, userName, accessToken, linkConfig, callback);
    }

    /**
     * Get {@link ChatClientDelegate} object if existed.
     * @return The client delegate instance.
     */
    public static ChatClientDelegate getClientDelegate() {
        return ChatClientInternal.getClientDelegate();
    }

    /**
     * Set the preferred language for the UI to display on.
     * @param context The activity context, used to refresh contents.
     * @param lang The preferred language, something like "en_US".
     */
    public static void setLanguage(Context context, String lang) {
        // lang uses the "en_US" form. The context should be an activity so its contents can
        // refresh.
        ChatClientInternal.setLanguage(context, lang);
    }

    /**
     * Set the preferred language and language file for the SDK UI layer to display on.
     *
     * @param context      The activity context, used to refresh contents.
     * @param lang         The preferred language, something like "en_US".
     * @param languageFile The preferred language file.
     */
    public static void setLanguage(Context context, String lang, String languageFile) {
        ChatClientInternal.setLanguage(context, lang, languageFile);
    }

    /**
     * get MyProfile instance
     */
    public static MyProfile getMyProfile(){
         return ChatClientInternal.getMyProfile();
    }
}
