/*
 * Decides whether to show an external marker for a binder, feed, binder object or member. Every
 * overload returns false when its flag is off or its argument is null. The binder, object and feed
 * versions read UserBinder.isExternal. A member counts as external when the current user belongs
 * to an org and the member's org id differs from the user's.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.common.framework.R;

public class ExtUtils {
    public static boolean canShowExtIndicator(UserBinder binder) {
        boolean showExt = false;
        if (Flaggr.getInstance().isEnabled(R.bool.enable_external_indicator) && binder != null) {
            showExt = binder.isExternal();
        }
        return showExt;
    }

    /**
     * Follows the feed to its inner binder and then to the user binder; a missing link at any step
     * gives false.
     */
    public static boolean canShowExtIndicator(BinderFeed feed) {
        boolean showExt = false;
        if (Flaggr.getInstance().isEnabled(R.bool.enable_external_indicator) && feed != null) {
            BinderObject innerBinder = feed.getInnerBinder();
            if (innerBinder != null) {
                UserBinder userBinder = innerBinder.getUserBinder();
                if (userBinder != null) {
                    return userBinder.isExternal();
                }
            }

        }
        return showExt;
    }

    public static boolean canShowExtIndicator(BinderObject binder) {
        boolean showExt = false;
        if (Flaggr.getInstance().isEnabled(R.bool.enable_external_indicator) && binder != null) {
            UserBinder userBinder = binder.getUserBinder();
            if (userBinder != null) {
                return userBinder.isExternal();
            }
        }
        return showExt;
    }

    /**
     * Checks enable_chat_external_indicator rather than enable_external_indicator, and compares
     * org ids instead of calling isExternal. A user who is not an org member never sees the
     * marker.
     */
    public static boolean canShowExtIndicator(BinderMember member) {
        boolean showExt = false;
        if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_external_indicator) && member != null) {
            return MyProfileInteractorImpl.getInstance().isOrgMember() && !StringUtils.equals(member.getOrgId(), MyProfileInteractorImpl.getInstance().getOrgId());
        }
        return showExt;
    }
}
