/*
 * Turns a UserBinder into SDK model objects: its members and its last feed's actor become UserImpl
 * instances, and its category becomes a CategoryImpl. Null is returned where the source has
 * nothing to map.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.sdk.chat.impl.CategoryImpl;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

public class DataMapper {

    public static User getLastFeedMember(UserBinder inner) {
        BinderFeed lastFeed = inner.getInnerBinder().getLastFeed();
        // Returns null when the binder has no last feed, or when that feed has no actor.
        if (lastFeed != null) {
            BinderMember member = lastFeed.getActor();
            if (member != null) {
                return new UserImpl(member);
            }
        }
        return null;
    }

    /**
     * Delegates unchanged, so it gives the same list, in the same order, as
     * getMembersFromUserBinder.
     */
    public static List<User> getLatestUpdatedMembers(UserBinder inner) {
        return getMembersFromUserBinder(inner);
    }

    public static List<User> getMembersFromUserBinder(UserBinder inner) {
        List<User> list = new ArrayList<>();
        List<BinderMember> members = inner.getInnerBinder().getMembers();
        for (BinderMember member : members) {
            // Null entries are skipped, so the result may be shorter than the source list, and it
            // is empty rather than null when no members remain.
            if (member != null) {
                User user = new UserImpl(member);
                list.add(user);
            }
        }
        return list;
    }

    public static Category getCategory(UserBinder inner) {
        UserCategory userCategory = inner.getCategory();
        if (userCategory == null) {
            return null;
        }
        return new CategoryImpl(userCategory);
    }
}
