/*
 * Plain data holders the SDK passes around for user identity, accounts, profiles, invitees,
 * contacts, notification messages and client app credentials. Every field is public and mutable,
 * and none of the classes validate their input. MXAccount alone adds behaviour: copying, identity
 * comparison, a readable dump and a reset.
 */
package com.belrazo.sdk;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.util.Logger;

public class MXSDKConfig {

    public static enum MXUserIdentityType {
        IdentityUniqueId, IdentityBelrazoId, IdentityTypeSSOAccessToken
    }

    public static class MXUserInfo {
        public String userIdentity;
        public MXUserIdentityType identityType;

        public MXUserInfo(String userIdentity, MXUserIdentityType identityType) {
            this.userIdentity = userIdentity;
            this.identityType = identityType;
        }
    }

    public static class MXAccount {

        public MXAccount() {
        }

        /**
         * A null source leaves every field at its default. The copy takes identity, type, link
         * flag and names but not userAvatarPath, so a copy starts with a null avatar path.
         */
        public MXAccount(MXAccount account) {
            if (account == null) {
                return;
            }
            identityType = account.identityType;
            userIdentity = account.userIdentity;
            isLinked = account.isLinked;
            firstName = account.firstName;
            lastName = account.lastName;
        }

        /**
         * The parameter type is MXAccount, so this overloads Object.equals rather than overriding
         * it. A call through an Object reference, as collections make, still uses reference
         * equality.
         */
        public boolean equals(MXAccount account) {
            if (account == null) {
                return false;
            }
            // Only identity and type are compared, so accounts with different names or link state
            // are equal. TextUtils.equals treats two nulls as equal, so two reset accounts compare
            // as equal.
            if (TextUtils.equals(account.userIdentity, userIdentity) && account.identityType == identityType) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "[identity=(" + userIdentity + ") type=(" + identityType + ") " + "linked=" + isLinked + " " + "(firstName=" + firstName + " lastName=" +
                    lastName + " avatar=" + userAvatarPath + ")" + "]";
        }

        /**
         * Clears every field, leaving the account in the same state as one made with the
         * no-argument constructor.
         */
        public void reset() {
            Logger.verbose("MXAccount", "reset()");
            userIdentity = null;
            identityType = null;
            isLinked = false;
            firstName = null;
            lastName = null;
            userAvatarPath = null;
        }

        public MXUserIdentityType identityType;
        public String userIdentity;
        public boolean isLinked;
        public String userAvatarPath;
        public String firstName;
        public String lastName;
    }

    public static class MXProfileInfo {
        public MXProfileInfo(String firstName, String lastName, String avatarPath) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.avatarPath = avatarPath;
        }

        /**
         * Each constructor sets only one avatar form, leaving the other null, so a reader has to
         * check both avatarPath and avatarBitmap.
         */
        public MXProfileInfo(String firstName, String lastName, Bitmap avatarBitmap) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.avatarBitmap = avatarBitmap;
        }

        public String firstName;
        public String lastName;
        public String avatarPath;
        public Bitmap avatarBitmap;
    }

    public static class MXInvitee {
        public MXUserIdentityType identityType;
        public String userIdentity;

    }

    public static class MXContact {
        public String userId;
        public String email;
        public String phoneNumber;
    }

    public static class MXNotificationMessage {
        public String message;
        public Uri sound;
        public boolean handled;
    }

    public static class MXClientAppInfo {
        public MXClientAppInfo(String clientId, String clientSecret, boolean isSandBox) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.isSandBox = isSandBox;
        }

        public String clientId;
        public String clientSecret;
        public boolean isSandBox;
    }

}
