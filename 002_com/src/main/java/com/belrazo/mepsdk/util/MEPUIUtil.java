package com.belrazo.mepsdk.util;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

public final class MEPUIUtil {

    /**
     * Check current logged in user is internal user and the specified user is external user. Only
     * internal user can see external user has a badge.
     */
    public static boolean canShowExternalBadge(@NonNull UserObject userObject) {
        // The current user is dereferenced without a null check, so a current user must exist. The
        // viewer check runs first and short-circuits the lookup on userObject.
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()
                && userObject.isExternalUser();
    }

    /**
     * Check current logged in user is internal user and the specified binder is external binder.
     * Only internal user can see external binder has a badge.
     */
    public static boolean canShowExternalBadge(@NonNull UserBinder userBinder) {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()
                && userBinder.isExternal();
    }

    public static boolean canShowDisplayID(UserObject userObject) {
        // The display ID shows only when both the viewer and the given user are internal.
        // userObject is dereferenced, so it must not be null even though it lacks the annotation.
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()
                && userObject.isInternalUser();
    }

}
