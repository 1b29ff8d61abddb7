/*
 * Resolves and downloads a user's avatar at 1x, 2x or 4x scale, choosing between the uploaded
 * picture and a generated avatar built from lower-cased English initials. The public getters and
 * download methods only fix a scale and delegate to two private dispatchers. Both dispatchers
 * check in the same order: a deleted user gets nothing, then the picture for that scale if one
 * exists, then initials. Initials come from UserNameUtil.getEnglishInitials, so a name whose first
 * letter is not A–Z yields no initials and therefore no generated avatar.
 */
package com.belrazo.binder.ui.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.util.TextUtils;

public final class UserAvatarUtil {
    private UserAvatarUtil() {
        // Hide constructor
    }

    /**
     * Recomputes the initials on every call; true only when at least one Latin initial was
     * produced.
     */
    private static boolean hasInitials(@NonNull UserObject user) {
        String initials = getLowerEnglishInitials(user);
        return !TextUtils.isEmpty(initials);
    }

    /**
     * The generated avatar ignores scale; the same lower-cased initials serve 1x, 2x and 4x.
     */
    private static String getInitialsAvatar(@NonNull UserObject user) {
        String initials = getLowerEnglishInitials(user);
        if (TextUtils.isEmpty(initials)) {
            return "";
        }
        return user.getNameInitialsAvatar(initials);
    }

    /**
     * The deleted check comes first, so a deleted user with a picture still reports false, which
     * keeps this consistent with getAvatarForScale returning "".
     */
    public static boolean hasAvatar(@NonNull UserObject user) {
        return !user.isDeletedUser() && (user.hasPicture() || hasInitials(user));
    }

    public static String getCachedAvatar(@NonNull UserObject user) {
        return getAvatarForScale(user, 1 /* 1x */);
    }

    public static String getCachedAvatar2x(@NonNull UserObject user) {
        return getAvatarForScale(user, 2 /* 2x */);
    }

    public static String getCachedAvatar4x(@NonNull UserObject user) {
        return getAvatarForScale(user, 4 /* 4x */);
    }

    public static void downloadAvatar(@NonNull UserObject user, @Nullable EntityBase.OnDownloadListener listener) {
        downloadAvatarForScale(user, listener, 1 /* 1x */);
    }

    public static void downloadAvatar2x(@NonNull UserObject user, @Nullable EntityBase.OnDownloadListener listener) {
        downloadAvatarForScale(user, listener, 2 /* 2x */);
    }

    public static void downloadAvatar4x(@NonNull UserObject user, @Nullable EntityBase.OnDownloadListener listener) {
        downloadAvatarForScale(user, listener, 4 /* 4x */);
    }

    /**
     * Any scale other than 2 or 4 falls through to the 1x picture; for example, scale 3 returns
     * getPicture().
     */
    private static String getAvatarForScale(@NonNull UserObject user, int scale) {
        if (user.isDeletedUser()) {
            return "";
        }
        if (user.hasPicture()) {
            switch (scale) {
            case 1:
            default:
                return user.getPicture();
            case 2:
                return user.getPicture2x();
            case 4:
                return user.getPicture4x();
            }
        } else {
            return getInitialsAvatar(user);
        }
    }

    /**
     * The listener may be null, so every error path checks it before calling onError with an empty
     * first argument and code -1.
     */
    private static void downloadAvatarForScale(@NonNull UserObject user,
            @Nullable EntityBase.OnDownloadListener listener,
            int scale) {
        if (user.isDeletedUser()) {
            if (listener != null) {
                listener.onError("", -1, "deleted user has no avatar");
            }
            return;
        }
        if (user.hasPicture()) {
            switch (scale) {
            case 1:
            default:
                user.downloadPicture(listener);
                break;
            case 2:
                user.downloadPicture2x(listener);
                break;
            case 4:
                user.downloadPicture4x(listener);
                break;
            }
        } else if (hasInitials(user)) {
            user.downloadNameInitialsAvatar(getLowerEnglishInitials(user), listener);
        } else {
            if (listener != null) {
                listener.onError("", -1, "user has no avatar");
            }
        }
    }

    /**
     * Example: first name "Ann" and last name "Lee" give "AL", which becomes "al".
     */
    private static String getLowerEnglishInitials(@NonNull UserObject user) {
        return UserNameUtil.getEnglishInitials(user).toLowerCase();
    }
}
