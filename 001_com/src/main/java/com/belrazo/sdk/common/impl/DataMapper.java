/*
 * Converts binder-model entities into SDK-facing types. The actor of a chat's last feed becomes a
 * User, the inner binder's members become a list of Users, and the binder's category becomes a
 * Category. Every method is static and builds new wrappers on each call, so no state is shared.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.sdk.chat.impl.CategoryImpl;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

public class DataMapper {

    private static final String TAG = DataMapper.class.getSimpleName();

    /**
     * Returns null when the inner binder has no last feed or that feed has no actor.
     */
    public static User getLastFeedMember(UserBinder chat) {
        InnerBinder innerBinder = chat.getInnerBinder();
        BinderFeed lastFeed = innerBinder.getLastFeed();
        if (lastFeed != null) {
            BinderMember actor = lastFeed.getActor();
            if (actor != null) {
                return new UserImpl(actor);
            }
        }
        return null;
    }

    /**
     * Delegates unchanged to getMembersFromUserBinder and applies no ordering or filtering of its
     * own.
     */
    public static List<User> getLatestUpdatedMembers(UserBinder chat) {
        return getMembersFromUserBinder(chat);
    }

    public static List<User> getMembersFromUserBinder(UserBinder chat) {
        List<User> members = new ArrayList<>();
        InnerBinder innerBinder = chat.getInnerBinder();
        List<BinderMember> binderMembers = innerBinder.getMembers();
        // Null entries are skipped, so the result can be shorter than the source; for example,
        // three members with one null yield two Users.
        for (BinderMember mber :binderMembers) {
            if(mber != null) {
                members.add(new UserImpl(mber));
            }
        }
        return members;
    }

    public static Category getCategory(UserBinder userBinder) {
        UserCategory category = userBinder.getCategory();
        // A missing category gives null rather than an empty wrapper.
        if (category == null) {
            return null;
        }
        return new CategoryImpl(category);
    }

}
