/*
 * Fills a mention-suggestion adapter from conversation members and bots, and later turns the
 * picked mentions into user IDs by checking which of them still appear in the typed text.
 * addBinderMembers clears the adapter, so it must run before addBots, which only appends; the
 * other order would wipe the bots. Teams are expanded to their members both ways: they are listed
 * with their members as suggestions, and a mentioned team resolves to its members' IDs.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MentionedPeopleUtil {

    public static final String TAG = "MentionedPeopleUtil";

    /**
     * Returns with the adapter untouched when members is null or empty, so any earlier suggestions
     * stay. Null entries are removed from the caller's own list through the iterator, so that list
     * must be modifiable whenever it holds nulls.
     */
    public static void addBinderMembers(MentionedPeopleAdapter adapter, List<BinderMember> members) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }
        if (members == null || members.isEmpty())
            return;

        // Adds are batched here. The adapter is told to refresh once, by the notifyDataSetChanged
        // call after the loop.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (Iterator<BinderMember> iterator = members.iterator(); iterator.hasNext(); ) {
            BinderMember person = iterator.next();
            if (person == null) {
                iterator.remove();
                continue;
            }
            // A team row goes in first, followed by each of its non-null members other than the
            // current user. A team with members A, me and B therefore yields the rows team, A, B.
            if (person.isTeam()) { // When mentioning team, add all team members into suggestion list
                adapter.add(person);
                UserTeam userTeam = person.getTeam();
                List<TeamMember> teamMembers;
                if (userTeam != null && (teamMembers = userTeam.getMembers()) != null) {
                    for (TeamMember member: teamMembers) {
                        if (null != member && !member.isMyself()) {
                            adapter.add(member);
                        }
                    }
                }
            } else if (!person.isMyself()) {
                adapter.add(person);
            } // Exclude myself from suggestion list
        }
        adapter.notifyDataSetChanged();
    }

    public static void addBots(MentionedPeopleAdapter adapter, List<Bot> bots) {
        if (adapter == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
            return;
        }

        if (bots == null || bots.isEmpty())
            return;

        adapter.setNotifyOnChange(false);

        for (Iterator<Bot> iterator = bots.iterator(); iterator.hasNext(); ) {
            Bot bot = iterator.next();
            if (bot == null) {
                iterator.remove();
                continue;
            }
            adapter.add(bot);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Collects an ID for each mention whose "@" plus display name is found in text, so text must
     * be non-null once mentions is non-empty. Matching is by substring, and an ID can repeat if a
     * user is mentioned both alone and through a team. Items that are neither BinderMember nor
     * TeamMember are skipped.
     */
    public static List<String> getMentionedUserIds(String text, ArrayList mentions) {
        List<String> userIds = new ArrayList<>();
        if (mentions == null || mentions.isEmpty()) {
            return userIds;
        }
        for (int i = 0; i < mentions.size(); i++) {
            Object object = mentions.get(i);
            if (object instanceof BinderMember) {
                BinderMember person = (BinderMember) object;
                String atDisplayName = "@" + UserNameUtil.getDisplayName(person);
                if (text.contains(atDisplayName)) {
                    // A mentioned team contributes its members' IDs, not its own. For example,
                    // mentions holding team T with members A, B and me, and text "@T hi", give [A,
                    // B].
                    if (person.isTeam()) {
                        UserTeam userTeam = person.getTeam();
                        List<TeamMember> teamMembers;
                        if (userTeam != null && (teamMembers = userTeam.getMembers()) != null) {
                            for (TeamMember member: teamMembers) {
                                if (null != member && !member.isMyself()) {
                                    userIds.add(member.getUserId());
                                }
                            }
                        }
                    } else {
                        userIds.add(person.getUserId());
                    }
                }
            } else if (object instanceof TeamMember) {
                TeamMember teamMember = (TeamMember) object;
                String atDisplayName = "@" + UserNameUtil.getDisplayName
                        (teamMember);
                if (text.contains(atDisplayName))
                    userIds.add(teamMember.getUserId());
            }
        }
        return userIds;
    }
}
