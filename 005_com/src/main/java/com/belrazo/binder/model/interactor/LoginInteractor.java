/*
 * Contract for account entry: logging in with many kinds of credentials, registering, sending and
 * checking email or SMS codes, resetting passwords, reading SSO options and looking up
 * organizations. Every operation except isLoggedIn is asynchronous through Interactor.Callback. It
 * uses Void when only success or failure matters, and a typed result where data returns: a String,
 * a BizGroupMember from code checks, SsoOption, JsonResponseData for password rules, or a List of
 * Strings from org lookup. The nested annotations limit which ints and Strings lint accepts for
 * annotated parameters.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface LoginInteractor extends Interactor {
    int ACTION_TYPE_REGISTER = 1;
    int ACTION_TYPE_RESET_PASSWORD = 2;
    int ACTION_TYPE_LOGIN = 3;

    /**
     * Channel names for verification codes, grouped by the VerificationCodeType annotation below.
     */
    String VERIFICATION_CODE_TYPE_EMAIL = "email";
    String VERIFICATION_CODE_TYPE_SMS = "sms";

    /**
     * Source retention means the check runs only in lint and leaves nothing at runtime; a String
     * marked with this annotation is flagged unless it is one of the two constants.
     */
    @StringDef({VERIFICATION_CODE_TYPE_EMAIL, VERIFICATION_CODE_TYPE_SMS})
    @Retention(RetentionPolicy.SOURCE)
    @interface VerificationCodeType {
        // intentionally empty
    }

    /**
     * Same lint-only check as above, for ints: an annotated argument must be one of the three
     * ACTION_TYPE values.
     */
    @IntDef({ACTION_TYPE_REGISTER, ACTION_TYPE_RESET_PASSWORD, ACTION_TYPE_LOGIN})
    @Retention(RetentionPolicy.SOURCE)
    @interface ActionType {
        // intentionally empty
    }

    /**
     * The shorter overload; the five-argument loginWithEmail further down also takes a prefix and
     * an orgId.
     */
    void loginWithEmail(final String email, final String pwd, final Callback<Void> callback);

    void loginWithFacebookToken(final String accessToken, final Callback<Void> callback);

    void loginWithGoogleToken(final String accessToken, final Callback<Void> callback);

    void loginWithUserId(final String userId, final String token, Callback<Void> callback);

    void loginWithAccessToken(final String accessToken, final Callback<Void> callback);

    void loginWithWeibo(String weiboId, String refreshAccessToken, Callback<Void> callback);

    void loginWithQQ(String qqId, String accessToken, String apiDomain, Callback<Void> callback);

    /**
     * The three-string overload. The nine-argument form below allows null for the user id or
     * email, the email and the domain, but requires a password, and adds country code, phone flag,
     * client id and locale.
     */
    void loginWithLocal(final String email, final String pwd, final String domain, final Callback<Void> callback);

    void loginWithLocal(@Nullable final String userIdOrEmail,
                        @Nullable final String email,
                        @NonNull final String pwd,
                        @Nullable final String domain,
                        final String countryCode,
                        final boolean phone,
                        final String clientId,
                        final String locale,
                        @Nullable final Callback<Void> callback);

    /**
     * The six-argument register; the seven-argument overload further down adds a token before
     * identifyToken.
     */
    void register(final String firstName, final String lastName,
                  final String email, final String pwd,
                  final String identifyToken, final Callback<Void> callback);

    void loginWithEmail(final String email, final String pwd, final String prefix, final String orgId, final Callback<Void> callback);

    void loginWithUniqueId(final String uniqueId, final String pwd, final String identifyToken, final Callback<Void> callback);

    void loginWithOrgId(final String orgId, final String userId, final String pwdOrToken, final String identifyToken, final Callback<Void> callback);

    boolean isLoggedIn();

    void getPasswordRule(final String uniqueId, final Callback<JsonResponseData> callback);

    void verifyEmail(String email, Callback<Void> callback);

    void verifyEmailCode(String orgId, String email, Callback<Void> callback);

    void register(final String firstName, final String lastName,
                  final String email, final String pwd,
                  final String token, final String identifyToken, final Callback<Void> callback);

    /**
     * Only the first and last names are required; every other field and the callback may be null,
     * and success yields a String.
     */
    void registerWithToken(@Nullable final String email,
                           @Nullable final String countryCode,
                           @Nullable final String phone,
                           @NonNull final String firstName,
                           @NonNull final String lastName,
                           @Nullable final String password,
                           @Nullable final String token,
                           @Nullable final String locale,
                           @Nullable final String timezone,
                           @Nullable final Callback<String> callback);

    /**
     * Parameter order differs from registerInternalUserWithCode: here email, password,
     * countryCode, while there it is email, countryCode, password, avatar. All are Strings, so
     * swapping them still compiles.
     */
    void registerClientUserWithCode(String orgId,
                                    @NonNull String verificationCode,
                                    boolean isPhone,
                                    @NonNull String lastName,
                                    @NonNull String firstName,
                                    @Nullable String email,
                                    @NonNull String password,
                                    @Nullable String countryCode,
                                    @Nullable Callback<String> callback);

    void registerInternalUserWithCode(String orgId,
                                      @NonNull String verificationCode,
                                      boolean isPhone,
                                      @NonNull String lastName,
                                      @NonNull String firstName,
                                      @Nullable String email,
                                      @Nullable String countryCode,
                                      @NonNull String password,
                                      @Nullable String avatar,
                                      @Nullable Callback<String> callback);

    /**
     * eventPassCode and actionType go along with the email; actionType is checked against the
     * ACTION_TYPE constants.
     */
    void sendLocalEmailCode(String orgId, String email, String identifyToken, String eventPassCode, @ActionType int actionType, Callback<Void> callback);

    /**
     * The pin must not be null; a successful check yields a BizGroupMember.
     */
    void verifyLocalEmailCode(String orgId, String email, String identifyToken, @NonNull String pin, @Nullable Callback<BizGroupMember> callback);

    void resendConfirmationEmail(@NonNull String email, Callback<Void> callback);

    void resendConfirmationSms(@NonNull String phone, Callback<Void> callback);

    void retrieveSsoOptions(Callback<SsoOption> callback);

    /**
     * Overload with an optional email; the single-argument form above takes no email.
     */
    void retrieveSsoOptions(@Nullable String email, Callback<SsoOption> callback);

    void sendPasswordResetLink(String orgId, Callback<Void> callback);

    /**
     * The org-and-pin form needs the password and its confirmation. The overload below instead
     * takes a phone, email and code.
     */
    void resetPassword(String orgId, @NonNull String pin, boolean isPhone, @NonNull String password, @NonNull String confirmation, @Nullable Callback<Void> callback);

    void resetPassword(@Nullable String phone, @NonNull String email, @NonNull String code, @Nullable Callback<Void> callback);

    void contactUs(String firstName, String lastName, String email, String message, Callback<Void> callback);

    /**
     * The email may be null, and actionType is restricted to the ACTION_TYPE constants.
     */
    void sendLocalSmsCode(String prefix, String phone, String countryCode, @Nullable String email, @LoginInteractor.ActionType int actionType, @Nullable Callback<Void> callback);

    void verifyLocalSmsCode(String prefix, String orgId, String pin, @NonNull String email, @Nullable Callback<BizGroupMember> callback);

    void decodeEmailToken(@Nullable String email, @NonNull String token, Callback<BizGroupMember> callback);

    void fetchGlobalVerificationCode(String countryCode, String email, String phone, Callback<Void> callback);

    /**
     * All inputs are Strings; matching organizations come back as a List of Strings.
     */
    void lookUpOrgsByEmailOrPhoneNumber(String email,
                                        String countryCode,
                                        String phone,
                                        String deviceId,
                                        String locale,
                                        Callback<List<String>> callback);
}
