/*
 * Declares the operations on the current user's relations, and every one of them reports its
 * results through callbacks rather than return values. init takes the MxBinderSdk and an
 * OnUserRelationCallback that is told about relations created, updated or deleted. subscribe and
 * retrieve deliver the full collection, the other methods create relations, channels and
 * invitations, and cleanup and unsubscribe tear things down.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.MxBinderSdk;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface UserRelationInteractor {

    /**
     * Receives relation changes in batches, with one list for each kind of change.
     */
    interface OnUserRelationCallback {
        void onRelationsCreated(List<UserRelation> entities);

        void onRelationsUpdated(List<UserRelation> entities);

        void onRelationsDeleted(List<UserRelation> entities);
    }

    void init(MxBinderSdk binderSdk, OnUserRelationCallback callback);

    void subscribe(Interactor.Callback<Collection<UserRelation>> callback);

    void retrieve(Interactor.Callback<Collection<UserRelation>> callback);

    void createRelation(@Nullable String firstName, @Nullable String lastName,
                        @Nullable String email, @Nullable String countryCode,
                        @Nullable String phoneNumber, @Nullable String extPhoneNumber,
                        @Nullable String workPhoneNumber, @Nullable Interactor.Callback<UserRelation> callback);

    /**
     * Same as the overload above, but without the work phone number.
     */
    void createRelation(@Nullable String firstName, @Nullable String lastName,
    @Nullable String email, @Nullable String countryCode,
                @Nullable String phoneNumber, @Nullable String extPhoneNumber, @Nullable Interactor.Callback<UserRelation> callback);

    void createBelrazoChannel(@NonNull UserRelation relation, boolean sendInvitation, Interactor.Callback<String> callback);

    /**
     * Overload of the one above that also takes an optional greetings text; the callback's result
     * is a String.
     */
    void createBelrazoChannel(@NonNull UserRelation relation, @Nullable String greetings, boolean sendInvitation, @Nullable Interactor.Callback<String> callback);

    void resendInvitationForBelrazoChannel(@NonNull UserRelation relation, boolean sendEmail, boolean sendSMS, Interactor.Callback<String> callback);

    void createSocialChannel(@NonNull String socialUserId, String firstName, String lastName,
                             String callerId, String workPhoneNumber, int type, Interactor.Callback<String> callback);

    void reInviteSocialChannel(@NonNull String socialUserId, String countryCode, String mobileNo, int type, Interactor.Callback<Void> callback);

    void reactivateSocialConnection(String socialUserId, int type, Interactor.Callback<Void> callback);

    /**
     * Creates a relation from an email address alone; the result pairs the relation with a string.
     */
    void createRelation(@NonNull String email, Interactor.Callback<Map.Entry<UserRelation, String>> callback);

    void requestEmailVerification(@NonNull String domain, Interactor.Callback<Void> callback);

    void cleanup();

    void unsubscribe();

    void inviteInternalUser(@Nullable String firstName, @Nullable String lastName,
                       @Nullable String email, @Nullable String workPhoneNumber,
                       String greetings, Interactor.Callback<Void> callback);
}
