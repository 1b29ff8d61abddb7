/*
 * Returns a new list of the given members with bots removed, keeping their order; the input list
 * is not changed.
 */
package com.belrazo.binder.model.util;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderMember;

import java.util.ArrayList;
import java.util.List;

public class FilterBotUtil {

    public static List<BinderMember> filterBotMembers(List<BinderMember> members) {
        List<BinderMember> filteredMembers = new ArrayList<>();
        // A null list or a null member throws NullPointerException.
        for (BinderMember member : members) {
            // login type 100 marks a bot
            if (member.getLoginType() == Constants.UserType.USER_TYPE_BOT)
                continue;
            filteredMembers.add(member);
        }
        return filteredMembers;
    }
}
