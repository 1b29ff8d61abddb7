/*
 * Static helpers for the binder UI. They decide what the current user may do with a meet and build
 * display titles, topics, initials and cover placeholders from binder members. They also format
 * and check session numbers and meet links, and compare binders, members and invitees. Most
 * methods only read entity getters and app-wide singletons (ApplicationDelegate strings, the
 * BizServerFactory provider domain, MEPCoreManager managers); the one mutable shared field is the
 * counter read by generateDefaultTopic. The three getDisplayTitle overloads share joinMemberNames,
 * which orders members with ownerFirstComparator, and the last three methods start UI flows: an
 * org invitation dialog, the meet details screen and joining a meet.
 */
package com.belrazo.binder.ui.util;

import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.Invitee;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.mepsdk.helper.MXCoverViewHelper;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BinderUtil {
    /**
     * Log tag used by isMeetLink and joinNormalMeet.
     */
    private static final String TAG = "BinderUtil";

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private BinderUtil() {
    }

    /**
     * Check if the request needs the approval. Only Owner and Delegate can responds the request
     * without approval.
     *
     * @param binder The Binder
     * @return True if needs approval, otherwise false.
     */

    public static boolean requestNeedApproval(BinderObject binder) {
        // Both flags start false, so a null binder, or one where the current user has no member
        // entry, yields true; only an owner or delegate gets false.
        boolean bIsOwner = false;
        boolean bIsDelegate = false;
        if (binder != null) {
            // member is null-checked in both tests below, so a binder without the current user
            // among its members falls through with both flags false.
            BinderMember member = binder.getMyselfInBinder();

            if (member != null && member.isOwner()) {
                bIsOwner = true;
            }

            if (member != null && member.isDelegate()) {
                bIsDelegate = true;
            }
        }
        return !bIsOwner && !bIsDelegate;
    }

    /**
     * Mutable counter shared across callers and read by generateDefaultTopic; volatile, so a value
     * written on one thread is seen by readers on others.
     */
    public static volatile int _ref_count = 1;

    /**
     * Generate a default topic from the Topic string and the current count.
     *
     * @return a default topic
     */
    public static String generateDefaultTopic() {
        // Formats the localized Topic string, a space and the counter, so with the counter at 1
        // the result is that string followed by " 1".
        return String.format("%s %d", ApplicationDelegate.getString(R.string.Topic), _ref_count);
    }

    /**
     * Joins the first names of the other invitees with ", "; a null list gives "".
     */
    public static String getDefaultTopic(List<Invitee> invitees) {
        String defaultTopic = "";
        int nameCount = 0;
        if (invitees == null) {
            return defaultTopic;
        }

        for (Invitee invitee : invitees) {
            // Null entries and the current user are skipped so the topic names only the other
            // people.
            if (invitee == null || invitee.isMyself()) {
                continue;
            }

            String firstName = invitee.getFirstName();
            // Invitees without a first name add nothing and do not count toward the limit.
            if (TextUtils.isEmpty(firstName)) {
                continue;
            }

            if (TextUtils.isEmpty(defaultTopic)) {
                defaultTopic = String.format("%s", firstName);
            } else {
                defaultTopic = String.format("%s, %s", defaultTopic, firstName);
            }
            nameCount++;
            // The count is raised before this test, so the loop stops after the fourth name:
            // invitees Ann, Bob, Cy, Di, Ed give "Ann, Bob, Cy, Di".
            if (nameCount > 3) {
                break;
            }
        }
        return defaultTopic;
    }

    /**
     * A started meet is always joinable and an ended one never is, whatever ignoreInvitee says;
     * only a meet in neither state reaches the time window test.
     */
    public static boolean canJoinMeet(UserBinder binder, boolean ignoreInvitee) {
        if (binder == null) {
            return false;
        } else if (binder.isMeetStarted()) {
            return true;
        } else if (binder.isMeetEnded()) {
            return false;
        }
        long startTime = binder.getScheduledStartTime(), endTime = binder.getScheduledEndTime();
        long now = System.currentTimeMillis();

        // Needs JBH enabled, a scheduled start at most 30 minutes (30*60*1000 = 1,800,000 ms)
        // ahead or already past, and a scheduled end still ahead. Example: start at now + 20 min
        // and end at now + 80 min passes; start at now + 31 min fails.
        boolean canJoinTimeValid = binder.isJBHEnabled() && startTime - now <= 30 * 60 * 1000 && endTime > now;

        // The owner is never offered join here; a non-owner passes when ignoreInvitee is true or
        // when the status is anything other than 10.
        if (canJoinTimeValid && !binder.isOwner()) {
            if (ignoreInvitee || binder.getStatus() != 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accept needs status 10; a recurring meet with that status is accepted without any time
     * check, a single meet must also pass isFutureMeet.
     */
    public static boolean canAcceptMeet(UserBinder binder) {
        if (binder != null && binder.getStatus() == 10) {
            if (binder.isRecurringMeet()) {
                return true;
            } else {
                return isFutureMeet(binder);
            }
        }
        return false;
    }

    /**
     * Decides by the scheduled end, not the start, so a meet that began on schedule but has not
     * reached its end still counts as future.
     */
    public static boolean isFutureMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        } else if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return false;
        }
        Date endDate = new Date(binder.getScheduledEndTime());
        Date nowDate = new Date();
        // compareTo is positive only when the end is strictly after now; an end equal to the
        // current millisecond counts as past.
        return endDate.compareTo(nowDate) > 0 ? true : false;
    }

    /**
     * Only the owner may start, only before the meet has started, and only while isFutureMeet
     * holds.
     */
    public static boolean canStartMeet(UserBinder binder) {
        return binder != null && binder.isOwner() && !binder.isMeetStarted()
                && isFutureMeet(binder);
    }
    
    public static String getMeetTopic(UserBinder binder) {
        String meetTopic = "";
        if (binder == null) return meetTopic;
        String name = binder.getName();
        // Names equal to Conversation, Chat or New Chat, in any letter case, are treated as
        // placeholders rather than real titles.
        boolean isDefaultConvName = "Conversation".equalsIgnoreCase(name)
                || "Chat".equalsIgnoreCase(name) || "New Chat".equalsIgnoreCase(name);
        // The stored name is kept when it is non-empty, unless the binder is a conversation whose
        // name is a placeholder or which has two or fewer members; in those cases the topic is
        // rebuilt from the current user's first name.
        if (StringUtils.isEmpty(name)
                || (binder.isConversation() && (isDefaultConvName || binder
                .getMemberCount() <= 2))) {
            // if no name, build the topic from my own first name
            InnerBinder inner = binder.getInnerBinder();
            if (inner != null) {
                List<BinderMember> members = inner.getMembers();
                if (members != null && members.size() > 0) {
                    // Only the current user's entry is used, through the _Meet string with that
                    // first name; if no member is the current user, name keeps its earlier value,
                    // which may be empty or a placeholder.
                    for (BinderMember member : members) {
                        if (member.isMyself()) {
                            name = ApplicationDelegate.getString(R.string._Meet,
                                    UserNameUtil.getActorFirstName(member));
                            break;
                        }
                    }
                }
            }
        }
        meetTopic = name;
        return meetTopic;
    }
    
    /**
     * Get Display title of a Binder
     * 
     * @param binder The instance of Binder
     * @return Display Title of this Binder
     */
    public static String getDisplayTitle(UserBinder binder) {
        String name = "";
        if (binder == null) return name;

        // For a relation the contact manager reports as the current user's, the peer's full name
        // is the title and nothing else is consulted; if no peer is found the normal path below
        // runs.
        if (binder.isRelation() && MEPCoreManager.getInstance().getMEPContactManager().isMyRelationConversation(binder)) {
            UserObject peer = MXCoverViewHelper.findPeerFromRelationConversation(binder);
            if (peer != null) {
                return UserNameUtil.getActorFullName(peer);
            }
        }

        // Only binders that are neither conversations nor relations contribute their stored name;
        // for the others name stays empty here.
        if (!binder.isConversation() && !binder.isRelation()) {
            name = binder.getName();
        }
        boolean isDefaultConvName = "Conversation".equalsIgnoreCase(name)
                || "Chat".equalsIgnoreCase(name) || "New Chat".equalsIgnoreCase(name);
        // Because name is empty for conversations and relations at this point, each of them ends
        // up with joined member names when it has an inner binder, and with "" when it has none.
        if (StringUtils.isEmpty(name)
                || (binder.isConversation() && (isDefaultConvName || binder
                        .getMemberCount() <= 2))) {
            // if no name, use members name as name
            InnerBinder inner = binder.getInnerBinder();
            if (inner != null) {
                name = joinMemberNames(inner.getMembers());
            }
        }
        return name;
    }

    /**
     * Get Display title of a BinderObject
     * 
     * @param binder The instance of BinderObject
     * @return Display Title
     */
    public static String getDisplayTitle(BinderObject binder) {
        String name = "";
        if (binder == null) return name;

        // Same rules as the UserBinder overload, except that members come straight from the
        // BinderObject with no inner binder step.
        if (binder.isRelation() && MEPCoreManager.getInstance().getMEPContactManager().isMyRelationConversation(binder)) {
            UserObject peer = MXCoverViewHelper.findPeerFromRelationConversation(binder);
            if (peer != null) {
                return UserNameUtil.getActorFullName(peer);
            }
        }

        if (!binder.isConversation() && !binder.isRelation()) {
            name = binder.getName();
        }

        boolean isDefaultConvName = "Conversation".equalsIgnoreCase(name)
                || "Chat".equalsIgnoreCase(name) || "New Chat".equalsIgnoreCase(name);
        if (StringUtils.isEmpty(name)
                || (binder.isConversation() && (isDefaultConvName || binder.getMemberCount() <= 2))) {
            name = joinMemberNames(binder.getMembers());
        }
        return name;
    }

    /**
     * Get Display title of a BinderFeed.
     * 
     * @param binderFeed The instance of BinderFeed
     * @return Display Title of this Binder
     */
    public static String getDisplayTitle(BinderFeed binderFeed) {
        // Unlike the other two overloads, the feed's binder name is used even for conversations,
        // and relations get no peer lookup; member names replace it only when it is empty or the
        // inner binder is a conversation with a placeholder name or at most two members.
        String name = "";
        if (binderFeed == null) return name;

        name = binderFeed.getBinderName();
        boolean isDefaultConvName = "Conversation".equalsIgnoreCase(name)
                || "Chat".equalsIgnoreCase(name) || "New Chat".equalsIgnoreCase(name);
        BinderObject inner = binderFeed.getInnerBinder();
        if (StringUtils.isEmpty(name)
                || (inner.isConversation() && (isDefaultConvName || inner
                        .getMemberCount() <= 2))) {
            // if no name, use members name as name
            name = joinMemberNames(inner.getMembers());
        }
        return name;
    }

    /**
     * Builds a title from at most three members, owner first, and falls back to the Group_Chat
     * string when nothing is collected.
     */
    private static String joinMemberNames(List<BinderMember> members) {
        String name = "";
        // Any count other than one takes this branch, including zero, where nothing is appended
        // and Group_Chat is returned.
        if (members.size() != 1) {
            int j = 0;
            // Collections.sort reorders the caller's list in place, so the list passed in stays in
            // owner-first order after the call.
            Collections.sort(members, ownerFirstComparator);
            for (BinderMember m : members) {
                if (m == null)
                    continue;

                String fullName = UserNameUtil.getActorFullName(m);
                // Team entries are named even when marked as the current user; personal entries
                // are named unless they are the current user. Only named entries raise j.
                if (m.isTeam() || !m.isMyself()) {
                    if (StringUtils.isEmpty(name)) {
                        name = String.format("%s", fullName);
                    } else {
                        name = String.format("%s, %s", name, fullName);
                    }
                    j++;
                }
                // Stops once three names are in. Example: owner me (sequence 1), then Ann (2), Bob
                // (3), Cy (4), Di (5) gives "Ann, Bob, Cy".
                if (j >= 3) {
                    break;
                }
            }
        } else {
            // With exactly one member the title is that member's name only when it is the current
            // user; a single other member leaves name empty, so Group_Chat is returned.
            BinderMember single = members.get(0);
            if (single != null && single.isMyself()) {
                name = UserNameUtil.getActorFullName(members.get(0));
            }
        }

        // Also reached when several members are all null or all the current user as personal
        // entries.
        if (StringUtils.isEmpty(name)) {
            name = ApplicationDelegate.getString(R.string.Group_Chat);
        }
        return name;
    }

    /**
     * The default test comes before the org test, so a category flagged as both shows
     * Default_Category; other categories return their own name unchanged.
     */
    public static String getCategoryDisplayTitle(UserCategory category) {
        if (category == null) {
            return "";
        }

        if (category.isDefault()) {
            return ApplicationDelegate.getString(R.string.Default_Category);
        } else if (category.isOrg()) {
            return ApplicationDelegate.getString(R.string.Business_Library);
        } else {
            return category.getName();
        }
    }

    /**
     * Check if a meet can be edited.
     * 
     * @param binder The instance of Binder
     * @return True - binder can be edit, otherwise false
     */
    public static boolean canEditMeet(UserBinder binder) {
        // Needs an owner, a meet not yet started, a recurring meet not marked ended, and a
        // scheduled end after the current time; for a single meet only the end time is checked,
        // not the ended flag.
        return (binder != null) && binder.isOwner() && !binder.isMeetStarted()
                && (!binder.isRecurringMeet() || !binder.isMeetEnded())
                && binder.getScheduledEndTime() > System.currentTimeMillis();
    }

    public static boolean canEditMeetIgnoreOwner(UserBinder binder) {
        // Same state and time rules as canEditMeet, but any participant qualifies: the current
        // user must be a member directly or through a team. The inner binder is read without a
        // null check, so it must exist for a non-null binder.
        return binder != null && (binder.getInnerBinder().getMyselfInBinder() != null || binder.getInnerBinder().getMyselfInTeam() != null)
                && !binder.isMeetStarted()
                && (!binder.isRecurringMeet() || !binder.isMeetEnded())
                && binder.getScheduledEndTime() > System.currentTimeMillis();
    }

    /**
     * Needs only ownership and a meet not yet started; unlike editing, a meet whose scheduled end
     * has passed can still be deleted.
     */
    public static boolean canDeleteMeet(UserBinder binder) {
        return (binder != null) && binder.isOwner() && !binder.isMeetStarted();
    }
    
    /**
     * Owners sort before non-owners; members with the same owner flag sort by ascending sequence,
     * and Long.compare gives the sign without subtracting, so large sequences cannot overflow.
     */
    private static final Comparator<BinderMember> ownerFirstComparator = new Comparator<BinderMember>() {
        @Override
        public int compare(BinderMember object1, BinderMember object2) {
            if (object1.isOwner() && !object2.isOwner()) {
                return -1;
            } else if (!object1.isOwner() && object2.isOwner()) {
                return 1;
            } else {
                return Long.compare(object1.getSequence(), object2.getSequence());
            }
        }
    };

    /**
     * Format the session number before save it in the storage.
     */
    public static String formatSessionNumber(String number) {
        // Null or empty input gives an empty string.
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        // Eight- and nine-character numbers split after the third and sixth characters: "12345678"
        // becomes "123 456 78" and "123456789" becomes "123 456 789".
        if (number.length() == 8) {
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 6),
                    number.substring(6));
        } else if (number.length() == 9) {
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 6),
                    number.substring(6));
        } else if (number.length() == 10) {
            // Ten-character numbers split 3-4-3: "1234567890" becomes "123 4567 890".
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 7),
                    number.substring(7));
        }
        // Any other length is returned unchanged, with no spaces added.
        return number;
    }

    /**
     * Format session number while user input it in the UI.
     */
    public static void formatSessionNumber(Editable editable) {
        // modifyIndex collects positions in the space-free text before which a space goes, k
        // counts the recorded positions and pos counts digits seen so far.
        CharSequence source = null;
        int length = editable.length(), i = 0, k = 0, pos = 0;
        int[] modifyIndex = new int[3];
        // expect char mode.
        final int EXPECT_DIGIT = 1;
        final int EXPECT_PLUS = 2;
        final int EXPECT_BLANK = 3;
        final int LAST_IS_BLANK = 4;

        // Three characters or fewer need no grouping, so the text is left alone.
        if (length <= 3) {
            return;
        }
        // The text as it was before any change, written back whenever an invalid character turns
        // up.
        source = editable.subSequence(0, length);
        // remove the space firstly.
        removeSpaces(editable);

        // Length is read again because removeSpaces shortened the text; the scan below works on
        // the space-free text.
        length = editable.length();
        int expect_mode = EXPECT_DIGIT;

        // search for the modify index array.
        for (i = 0, k = 0; i < length; i++) {
            char c = editable.charAt(i);
            if (c == ' ') {
                expect_mode = LAST_IS_BLANK;
                continue;
            }
            switch (c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // A leading '+' followed by any digit puts the original text back and stops.
                    if (expect_mode == EXPECT_PLUS) {
                        // abnormal case, + must in the head.
                        editable.replace(0, length, source);
                        return;
                    }
                    if (expect_mode == EXPECT_BLANK) {
                        modifyIndex[k++] = i;
                    } else if (expect_mode != LAST_IS_BLANK && (pos == 3 || pos == 6)) {
                        modifyIndex[k++] = i;

                    }
                    expect_mode = EXPECT_DIGIT;
                    pos++;
                    break;
                case '+':
                    // '+' is accepted only at index 0; anywhere else it falls through to the
                    // default branch and the original text is restored.
                    if (i == 0) {
                        expect_mode = EXPECT_PLUS;
                        break;
                    }
                default:
                    // abnormal case, PIN Field don't allow to input other character.
                    editable.replace(0, length, source);
                    return;
            }

        }

        // modify the text.
        if (k > 0) {
            for (i = 0; i < k; i++) {
                // Each earlier insertion shifts later positions right by one, so the i-th recorded
                // index is moved by i. Example: "123456789" records 3 and 6; a space goes in at 3
                // giving "123 456789", then at 6+1 = 7 giving "123 456 789".
                modifyIndex[i] = i + modifyIndex[i];
                editable.replace(modifyIndex[i], modifyIndex[i], " ");
            }
        }
        // remove the tail ' ' character.
        length = editable.length();
        while (length > 0 && editable.charAt(length - 1) == ' ') {
            editable.delete(length - 1, length);
            length--;
        }
    }

    private static void removeSpaces(Editable editable) {
        // j advances only when nothing was deleted, since a deletion moves the next character into
        // position j; runs of spaces such as "1  2" are removed fully.
        for (int j = 0; j < editable.length();) {
            if (editable.charAt(j) == ' ') {
                editable.delete(j, j + 1);
            } else {
                j++;
            }
        }
    }

    /**
     * Returns false for empty input, a missing server factory or an empty provider domain.
     */
    public static boolean isCustomPersonalUrl(String targetUrl) {
        if (StringUtils.isEmpty(targetUrl)) {
            return false;
        }

        BizServerFactory bizServerFactory = ApplicationDelegate.getInstance().getBizServerFactory();
        if (bizServerFactory == null) {
            return false;
        }

        String domain = bizServerFactory.getProvider().getDomainUrl();
        if (TextUtils.isEmpty(domain)) {
            return false;
        }

        boolean bRet = false;
        try {
            // The domain must parse as a URL with a non-empty host; a MalformedURLException is
            // printed and the result stays false.
            if (!StringUtils.isEmpty(new URL(domain).getHost())) {
                final Uri uri = Uri.parse(targetUrl);
                final List<String> pathSegments = uri.getPathSegments();
                // The target must contain the domain text verbatim and have exactly three path
                // segments with "room" first: a path room/a/b passes, room/a does not.
                if (targetUrl.indexOf(domain) == -1 || pathSegments == null) {
                    return false;
                } else if (pathSegments.size() != 3) {
                    return false;
                }
                if (pathSegments.get(0).equals("room")) {
                    bRet = true;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * Get the session number from the editor.
     */
    public static String getSessionNumber(Editable editable) {
        // Keeps only characters Character.isDigit accepts, so spaces added by formatSessionNumber
        // and a leading '+' are dropped: "123 456 789" gives "123456789".
        StringBuffer buf = new StringBuffer();
        int length = editable.length();
        for (int i = 0; i < length; i++) {
            char c = editable.charAt(i);
            if (Character.isDigit(c)) {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * True when a team-type member's team id equals teamId; a null binder or empty id gives false,
     * and the inner binder must be non-null.
     */
    public static boolean haveTeamMemberWithID(UserBinder binder, String teamId) {
        if (binder == null || StringUtils.isEmpty(teamId)) {
            return false;
        }
        List<BinderMember> binderMembers = binder.getInnerBinder().getMembers();

        if (binderMembers != null && !binderMembers.isEmpty()) {
            for (BinderMember member : binderMembers) {
                if (member != null && member.isTeam() && member.getTeam() != null
                        && StringUtils.equals(member.getTeam().getTeamId(), teamId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same search as haveTeamMemberWithID but matches members flagged as org; the id is still read
     * through getTeam().
     */
    public static boolean haveOrgMemberWithID(UserBinder binder, String teamId) {
        if (binder == null || StringUtils.isEmpty(teamId)) {
            return false;
        }
        List<BinderMember> binderMembers = binder.getInnerBinder().getMembers();

        if (binderMembers != null && !binderMembers.isEmpty()) {
            for (BinderMember member : binderMembers) {
                if (member != null && member.isOrg() && member.getTeam() != null
                        && StringUtils.equals(member.getTeam().getTeamId(), teamId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the feed type to a localized sentence about a to-do; type 0, 605 and any unlisted type
     * give "". data must be non-null.
     */
    public static String getTodoActivityDescription(BinderFeed data) {
        String desc = "";
        int type = data.getType();
        if (type == 0) {
            return desc;
        }

        switch (type) {
            // 600 and 601 produce the same created text.
            case 600:
            case 601:
                desc = ApplicationDelegate.getString(R.string.created_this_to_do);
                break;

            case 602:
                desc = ApplicationDelegate.getString(R.string.updated_this_to_do);
                break;

            case 603:
                desc = ApplicationDelegate.getString(R.string.deleted_this_to_do);
                break;

            case 604:
                // The assigned text is used only when the affected member exists and has a name,
                // and the shown name comes from the feed helper; otherwise the removed-assignee
                // text is used.
                BinderMember effectedUser = data.getEffectedUser();
                String effectedUserName = UserNameUtil.getEffectedActorFullNameFromFeed(data);
                if (effectedUser != null && !TextUtils.isEmpty(effectedUser.getName())) {
                    desc = ApplicationDelegate.getString(R.string.assigned_to, effectedUserName);
                } else {
                    desc = ApplicationDelegate.getString(R.string.removed_the_assignee);
                }
                break;

            case 606:
                // Added versus deleted is read from the feed's flag, not from the type.
                if (data.isTodoAttachmentDeleted()) {
                    desc = ApplicationDelegate.getString(R.string.deleted_an_attachment);
                } else {
                    desc = ApplicationDelegate.getString(R.string.added_an_attachment);
                }
                break;

            case 607:
                BinderTodo todo = data.getActivityTodo();
                if (todo != null) {
                    // A due date of 0 selects the removed text; any other value is formatted by
                    // AndroidUtils.formatDueDate. A null to-do leaves the description empty.
                    if (0 == todo.getDueDate()) {
                        desc = ApplicationDelegate.getString(R.string.due_date_was_removed);
                    } else {
                        desc = ApplicationDelegate.getString(R.string.set_due_date,
                                AndroidUtils.formatDueDate(todo.getDueDate()));
                    }
                }
                break;

            case 608:
                desc = ApplicationDelegate.getString(R.string.completed_this_to_do);
                break;

            case 609:
                desc = ApplicationDelegate.getString(R.string.reopened_this_to_do);
                break;

            default:
                break;
        }
        return desc;
    }

    /**
     * The same instance matches; otherwise both binder ids must be non-empty and equal, so two
     * distinct instances with empty ids differ, and a null argument gives false.
     */
    public static boolean isSameUserBinder(UserBinder newUserBinder, UserBinder oldUserBinder) {
        if (oldUserBinder == null || newUserBinder == null) {
            return false;
        } else if (newUserBinder == oldUserBinder) {
            return true;
        } else if (!StringUtils.isEmpty(newUserBinder.getBinderId())
                && !StringUtils.isEmpty(oldUserBinder.getBinderId())) {
            return newUserBinder.getBinderId().equals(oldUserBinder.getBinderId());
        } else {
            return false;
        }
    }

    /**
     * Distinct instances match only when both getId and getObjectId are equal; newMeet's id and
     * object id must be non-null since equals is called on them.
     */
    public static boolean isSameMeet(UserBinder newMeet, UserBinder oldMeet) {
        // only for meeting.
        if (oldMeet == null || newMeet == null) {
            return false;
        } else if (newMeet == oldMeet) {
            return true;
        } else {
            return newMeet.getId().equals(oldMeet.getId())
                    && newMeet.getObjectId().equals(oldMeet.getObjectId());
        }
    }

    /**
     * Get the full folder path of a file, from the outermost folder down to its parent folder.
     * 
     * @param file The file.
     * @return the path, each folder followed by '/'
     */
    public static String getFullPathOfFile(BinderFile file) {
        String fullPath = "";
        // A file with no parent folder yields ""; file must be non-null, and the file's own name
        // never appears in the result.
        BinderFolder parent = file.getParent();
        if (parent == null) {
            return fullPath;
        }
        List<BinderFolder> folders = BinderUtil.getParentFolders(parent);

        StringBuffer buffer = new StringBuffer();
        // Starts with the direct parent and prepends each ancestor, nearest first. Example: file
        // in C, C in B, B in A: getParentFolders(C) is [B, A], so the buffer goes "C/", "B/C/",
        // "A/B/C/".
        buffer.append(parent.getName()).append('/');
        String tmpPath;
        for (BinderFolder folder : folders) {
            tmpPath = buffer.toString();
            // prepend the ancestor folder
            buffer.setLength(0);
            buffer.append(folder.getName()).append('/').append(tmpPath);
        }
        fullPath = buffer.toString();
        return fullPath;
    }

    /**
     * Walks up from folder, excluding folder itself, nearest ancestor first; a top-level folder
     * gives an empty list and null gives null.
     */
    private static List<BinderFolder> getParentFolders(BinderFolder folder) {
        if (folder == null) {
            return null;
        }

        List<BinderFolder> results = new ArrayList<BinderFolder>();
        BinderFolder parent = folder.getParent();
        while (parent != null) {
            results.add(parent);
            parent = parent.getParent();
        }
        return results;
    }

    /**
     * Helper function to invoke interactor to query UserBinder, and return UserBinder to uplayer
     * callback.
     * 
     * @param binderId UserBinder's id.
     * @param callback Callback to return UserBinder.
     */
    public static void getUserBinderFromBinderId(String binderId,
            Interactor.Callback<UserBinder> callback) {
        // A new interactor is created on each call; the binder arrives through callback, not as a
        // return value.
        UserBindersInteractor userBindersInteractor = new UserBindersInteractorImpl();
        userBindersInteractor.queryBinder(binderId, callback);
    }

    /**
     * Get the initials of a conversation. e.g. John Smith -> "JS"
     */
    public static String getInitials(UserBinder conversation) {
        // Only conversations get initials; other binders, or a missing inner binder or member
        // list, give "".
        if (conversation.isConversation()) {
            InnerBinder innerBinder = conversation.getInnerBinder();
            if (innerBinder != null) {
                List<BinderMember> members =  innerBinder.getMembers();
                if (members != null) {
                    BinderMember myself = null;
                    for (BinderMember member : members) {
                        if (member != null && member.isMyself()) {
                            myself = member;
                            break;
                        }
                    }

                    if (myself != null) {
                        // Removes the current user from the list getMembers returned, so only
                        // other members are counted below.
                        members.remove(myself);
                    }
                    // Initials come only when exactly one other member remains, and groups give
                    // "". A member with neither first nor last name passes its email and "" to
                    // UserNameUtil.getInitials.
                    if (members.size() == 1) {
                        BinderMember mem = members.get(0);
                        if (TextUtils.isEmpty(mem.getFirstName()) && TextUtils.isEmpty(mem.getLastName())) {
                            // there is email only.
                            return UserNameUtil.getInitials(mem.getEmail(), "");
                        } else {
                            return UserNameUtil.getInitials(members.get(0).getFirstName(), members.get(0).getLastName());
                        }
                    }
                    return "";
                }
            }
        }

        return "";
    }

    /**
     * If the second field is true, no placeholder uri is given.
     */
    public static Pair<Uri, Boolean> getCoverPlaceholderUri(String prefix, UserBinder binder) {
        // Only conversations or binders with more than one member are inspected; others go
        // straight to the default thumbnail with false.
        if (binder.isConversation() || binder.getMemberCount() > 1) {
            final InnerBinder innerBinder = binder.getInnerBinder();
            if (innerBinder != null) {
                List<BinderMember> members = innerBinder.getMembers();
                if (members == null) {
                    // Each placeholder is an android resource URI built from prefix, a slash and
                    // the drawable's numeric id.
                    return new Pair<Uri, Boolean>(Uri.parse(Scheme.ANDROID_RESOURCE.wrap(prefix
                            + '/' + R.drawable.home_default_thumb_image)), false);
                }
                BinderMember myself = null;
                for (BinderMember member : members) {
                    if (member != null && member.isMyself()) {
                        myself = member;
                        break;
                    }
                }

                if (myself != null) {
                    // The current user is removed from the member list so the counts below are of
                    // other members.
                    members.remove(myself);
                }

                // More than one other member uses the default thumbnail.
                if (members.size() > 1) {
                    return new Pair<Uri, Boolean>(Uri.parse(Scheme.ANDROID_RESOURCE.wrap(prefix
                            + '/' + R.drawable.home_default_thumb_image)), false); 
                } else if (members.size() == 1 && binder.isConversation()) {
                    BinderMember mem = members.get(0);
                    if (mem != null) {
                        // A single personal peer in a conversation returns a null uri with true; a
                        // non-personal peer gets the team avatar.
                        if (mem.isPersonal()) {
                            return new Pair<Uri, Boolean>(null, true);
                        } else {
                            return new Pair<Uri, Boolean>(Uri.parse(Scheme.ANDROID_RESOURCE
                                    .wrap(prefix + '/' + R.drawable.mx_team_avatar)), false);
                        }
                    }
                }
            }
        }
        // Reached for a missing inner binder, no other members, one other member in a
        // non-conversation, or a null remaining entry.
        return new Pair<Uri, Boolean>(Uri.parse(Scheme.ANDROID_RESOURCE.wrap(prefix + '/'
                + R.drawable.home_default_thumb_image)), false);

    }


    /**
     * Prefers the actual start and falls back to the scheduled start when the actual one is 0; a
     * null binder gives 0.
     */
    public static long getMeetRealStartTime (UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        // A recurring meet marked ended returns the actual start as is, with no fallback even when
        // it is 0.
        if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return binder.getMeetStartTime();
        }
        long start = binder.getMeetStartTime();
        if (start == 0) {
            start = binder.getScheduledStartTime();
        }
        return start;
    }

    /**
     * Mirrors getMeetRealStartTime for end times: actual end first, scheduled end when the actual
     * one is 0.
     */
    public static long getMeetRealEndTime (UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return binder.getMeetEndTime();
        }
        long end = binder.getMeetEndTime();
        if (end == 0) {
            end = binder.getScheduledEndTime();
        }
        return end;
    }


    /**
     * Reverse priority of getMeetRealStartTime: scheduled start first and actual start only when
     * the scheduled one is 0; recurring ended meets still return the actual start directly.
     */
    public static long getMeetStartTime (UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return binder.getMeetStartTime();
        }
        long start = binder.getScheduledStartTime();
        if (start == 0) {
            start = binder.getMeetStartTime();
        }
        return start;
    }

    /**
     * Scheduled end first and actual end when the scheduled one is 0, with the same
     * recurring-ended shortcut as the other time helpers.
     */
    public static long getMeetEndTime (UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return binder.getMeetEndTime();
        }
        long end = binder.getScheduledEndTime();
        if (end == 0) {
            end = binder.getMeetEndTime();
        }
        return end;
    }

    public static long getSortMeetStartTime (UserBinder binder) {
        // Started and future meets sort by getMeetStartTime (scheduled first), past meets by
        // getMeetRealStartTime (actual first). binder must be non-null, as isMeetStarted is called
        // before any null check.
        if (binder.isMeetStarted() || isFutureMeet(binder)) {
            // if meet started or future meet, then use scheduled start as sort start
            return getMeetStartTime(binder);
        }
        return getMeetRealStartTime(binder);
    }

    /**
     * An interval of 1 or less uses the plain daily text, a larger one fills the number-of-days
     * text with the interval as an int; unknown frequency types and a null entity give "".
     */
    public static String getRepeatMeetFrequencyDescription(RepeatEntity entity) {
        String result = "";
        if (entity != null) {
            if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_DAILY) {
                if (entity.getInterval() <= 1) {
                    result = ApplicationDelegate.getString(R.string.Msg_meet_recurring_daily);
                } else {
                    result = ApplicationDelegate.getString(
                            R.string.Msg_meet_recurring_number_days, entity.getInterval());
                }
            } else if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY
                    || entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
                // Takes the text form of the selected days, drops its first and last characters
                // (the brackets of a collection's text form) and adds a space after every comma.
                String dayStr = entity.getSelectDays().toString();
                dayStr = dayStr.substring(1, dayStr.length() - 1).replaceAll(",", ", ");
                // With no selected days the weekly and monthly cases return "".
                if (entity.getSelectDays().size() > 0) {
                    if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY) {
                        if (entity.getInterval() <= 1) {
                            result = ApplicationDelegate.getString(
                                    R.string.Msg_meet_recurring_weekly_days, dayStr);
                        } else {
                            // The weekly interval is passed as a String while the daily one goes
                            // in as an int, so the two resources receive different argument types.
                            result = ApplicationDelegate.getString(
                                    R.string.Msg_meet_recurring_number_weeks_days,
                                    String.valueOf(entity.getInterval()), dayStr);
                        }
                    } else if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
                        // Monthly ignores the interval and names only the days.
                        result = ApplicationDelegate.getString(
                                R.string.Msg_meet_recurring_monthly, dayStr);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Same choices as getRepeatMeetFrequencyDescription, picking the _flow variant of each string
     * resource.
     */
    public static String getRepeatMeetFrequencyDescriptionForFlow(RepeatEntity entity) {
        String result = "";
        if (entity != null) {
            if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_DAILY) {
                if (entity.getInterval() <= 1) {
                    result = ApplicationDelegate.getString(R.string.Msg_meet_recurring_daily_flow);
                } else {
                    result = ApplicationDelegate.getString(
                            R.string.Msg_meet_recurring_number_days_flow, entity.getInterval());
                }
            } else if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY
                    || entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
                String dayStr = entity.getSelectDays().toString();
                dayStr = dayStr.substring(1, dayStr.length() - 1).replaceAll(",", ", ");
                if (entity.getSelectDays().size() > 0) {
                    if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY) {
                        if (entity.getInterval() <= 1) {
                            result = ApplicationDelegate.getString(
                                    R.string.Msg_meet_recurring_weekly_days_flow, dayStr);
                        } else {
                            result = ApplicationDelegate.getString(
                                    R.string.Msg_meet_recurring_number_weeks_days_flow,
                                    String.valueOf(entity.getInterval()), dayStr);
                        }
                    } else if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
                        result = ApplicationDelegate.getString(
                                R.string.Msg_meet_recurring_monthly_flow, dayStr);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Both must be recurring, and the same instance matches at once. Otherwise both binder ids
     * must be non-empty and equal and the scheduled start and end must match exactly, so two
     * occurrences of one series at different times do not match.
     */
    public static boolean isFirstMeetOfRecurringMeet(UserBinder first, UserBinder second) {
        if (first == null || second == null) {
            return false;
        } else if (!first.isRecurringMeet() || !second.isRecurringMeet()) {
            return false;
        } else if (first == second) {
            return true;
        } else if (StringUtils.isEmpty(first.getBinderId()) || StringUtils.isEmpty(second.getBinderId())) {
            return false;
        } else if (first.getBinderId().equals(second.getBinderId())) {
            return first.getScheduledStartTime() == second.getScheduledStartTime()
                    && first.getScheduledEndTime() == second.getScheduledEndTime();
        } else {
            return false;
        }
    }

    /**
     * Checks both directions: each invitee must match some member and each member must match some
     * invitee. A null on either side counts as the same.
     */
    public static boolean isBinderMembersSameAsInvitees(List<BinderMember> members, List<ContactInfo> invitees) {

        if (members == null || invitees == null) {
            return true;
        }

        for (ContactInfo info : invitees) {
            if (!exist(members, info)) {
                return false;
            }
        }

        for (BinderMember member : members) {
            // ignore myself.
            if ((!member.isTeam() && member.isMyself()) || member.isBot()) {
                continue;
            }
            if (!exist(invitees, member)) {
                return false;
            }
        }
        return true;

    }

    /**
     * A null member never matches and contacts must be non-null; for a team member the team id
     * stands in for the user id.
     */
    public static boolean exist(List<ContactInfo> contacts, BinderMember member) {
        if (member == null) {
            return false;
        }

        int size = contacts.size();
        String email = member.getEmail();
        String userId = member.getUserId();
        if (member.isTeam()) {
            userId = member.getTeam().getTeamId();
        }

        String id = member.getId();

        for (int i = 0; i < size; i++) {
            ContactInfo contact = contacts.get(i);
            if (contact == null) {
                continue;
            }
            String email2 = contact.getEmail();
            String userId2 = contact.getUserId();
            String id2 = null;
            // The contact's entity id is used only when its user object is an EntityBase.
            if (contact.getUserObject() instanceof EntityBase) {
                id2 = ((EntityBase) contact.getUserObject()).getId();
            }

            // Per contact, only the first key both sides have is compared, in the order email,
            // user id, entity id; a later key is not tried when an earlier one differs. Example:
            // equal user ids but two different non-empty emails give no match.
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(email2)) {
                if (TextUtils.equals(email, email2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userId2)) {
                if (TextUtils.equals(userId, userId2)) {
                    return true;
                }
            } else if ((!TextUtils.isEmpty(id) && !TextUtils.isEmpty(id2))) {
                if (TextUtils.equals(id, id2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirror of the other exist overload, searching members for one contact with the same key
     * order; members must be non-null and null entries are skipped.
     */
    public static boolean exist(List<BinderMember> members, ContactInfo contact) {
        if (contact == null) {
            return false;
        }

        int size = members.size();
        String email = contact.getEmail();
        String userId = contact.getUserId();

        String id = null;
        if (contact.getUserObject() instanceof EntityBase) {
            id = ((EntityBase) contact.getUserObject()).getId();
        }

        for (int i = 0; i < size; i++) {
            BinderMember member = members.get(i);
            if (member == null) {
                continue;
            }
            String email2 = member.getEmail();
            String userId2 = member.getUserId();
            // Team members are compared by team id in place of user id.
            if (member.isTeam()) {
                userId2 = member.getTeam().getTeamId();
            }
            String id2 = member.getId();

            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(email2)) {
                if (TextUtils.equals(email, email2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userId2)) {
                if (TextUtils.equals(userId, userId2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(id2)) {
                if (TextUtils.equals(id, id2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a non-empty target, a server factory and a non-empty domain; a domain that is not a
     * valid URL prints the exception and gives false.
     */
    public static boolean isMeetLink(String strTargetUrl) {
        if (TextUtils.isEmpty(strTargetUrl)) {
            return false;
        }
        Log.d(TAG, "isMeetLink(), strTargetUrl={}", strTargetUrl);

        BizServerFactory bizServerFactory = ApplicationDelegate.getInstance().getBizServerFactory();
        if (bizServerFactory == null) return false;
        String strDomain = bizServerFactory.getProvider().getDomainUrl();
        Log.d(TAG, "isMeetLink(), strDomain={}", strDomain);

        if (TextUtils.isEmpty(strDomain)) return false;
        try {
            URL url = new URL(strDomain);
            // The pattern is the domain's host, a slash and exactly nine digits ending the string;
            // find() lets anything such as a scheme come before the host. A target ending in
            // host/123456789 matches, host/1234567890 does not.
            String regex = url.getHost() + "/[0-9]{9}$";
            Pattern pattern = Pattern.compile(regex);
            Matcher match = pattern.matcher(strTargetUrl);
            return match.find();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A BinderMember is returned unchanged even when binder is null; a TeamMember maps to the
     * binder's team member with the same team id; anything else, or no match, gives null.
     */
    public static BinderMember toBinderMember(BinderObject binder, UserObject object) {

        if (object instanceof BinderMember) {
            return (BinderMember) object;
        } else if (binder != null && object instanceof TeamMember) {
            List<BinderMember> members = binder.getMembers();
            if (members != null) {
                for (BinderMember member : members) {
                    if (member != null && member.isTeam()) {
                        UserTeam userTeam = member.getTeam();
                        if (userTeam != null
                                && StringUtils.equals(userTeam.getTeamId(),
                                        ((TeamMember) object).getTeamId())) {
                            return member;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only for meets with exactly two members: returns the first member that is neither the
     * current user nor a team, otherwise null.
     */
    public static BinderMember getSecondParticipant(UserBinder binder) {
        BinderMember member = null;

        if (binder != null && binder.isMeet()) {
            if (binder.getMemberCount() == 2) {
                List<BinderMember> members = binder.getInnerBinder().getMembers();
                for (BinderMember m : members) {
                    if (!m.isMyself() && !m.isTeam()) {
                        member = m;
                        break;
                    }
                }
            }
        }
        return member;
    }

    /**
     * Combines the ACL content edit time with the chat config limit, treating -1 on either side as
     * no limit. Example: ACL 3600 and config 600 give 600, ACL -1 and config 600 give 600, both -1
     * give -1; a null config returns the ACL value.
     */
    public static long getCommentEditExpireTime(ChatConfig config) {
        long contentRetentionTime = MEPCoreManager.getInstance().getACLManager().getContentEditTime();
        if (config != null) {
            long modifyExpireTime = config.getModifyExpireTime();
            if (contentRetentionTime == -1) {
                return modifyExpireTime;
            } else {
                if (modifyExpireTime == -1) {
                    return contentRetentionTime;
                } else {
                    return Math.min(contentRetentionTime, modifyExpireTime);
                }
            }
        } else {
            return contentRetentionTime;
        }
    }

    /**
     * Same combination as getCommentEditExpireTime using the config's delete expiry; the ACL side
     * is still the content edit time.
     */
    public static long getCommentDeleteExpireTime(ChatConfig config) {
        long contentRetentionTime = MEPCoreManager.getInstance().getACLManager().getContentEditTime();
        if (config != null) {
            long deleteExpireTime = config.getDeleteExpireTime();
            if (contentRetentionTime == -1) {
                return deleteExpireTime;
            } else {
                if (deleteExpireTime == -1) {
                    return contentRetentionTime;
                } else {
                    return Math.min(contentRetentionTime, deleteExpireTime);
                }
            }
        } else {
            return contentRetentionTime;
        }
    }

    /**
     * Same combination for file deletion, using the config's file delete expiry.
     */
    public static long getFileDeleteExpireTime(ChatConfig config) {
        long contentRetentionTime = MEPCoreManager.getInstance().getACLManager().getContentEditTime();
        if (config != null) {
            long deleteExpireTime = config.getFileDeleteExpireTime();
            if (contentRetentionTime == -1) {
                return deleteExpireTime;
            } else {
                if (deleteExpireTime == -1) {
                    return contentRetentionTime;
                } else {
                    return Math.min(contentRetentionTime, deleteExpireTime);
                }
            }
        } else {
            return contentRetentionTime;
        }
    }


    /**
     * Gathers the deleted users plus the owner into a new list and picks from it using the
     * binder's inactive time; the inner binder must be non-null.
     */
    public static BinderMember getLastRemovedBinderMember(UserBinder binder) {
        List<BinderMember> members = new ArrayList<>();
        List<BinderMember> deletedMembers = binder.getInnerBinder().getDeletedUsers();
        if (deletedMembers != null) {
            members.addAll(deletedMembers);
        }
        members.add(binder.getOwner());
        long timestamp = binder.getInactiveTime();
        return pickRemovedBinderMember(timestamp, members);
    }


    /**
     * Same as the UserBinder overload, reading deleted users, owner and inactive time from the
     * BinderObject.
     */
    public static BinderMember getLastRemovedBinderMember(BinderObject binder) {
        List<BinderMember> members = new ArrayList<>();
        List<BinderMember> deletedMembers = binder.getDeletedUsers();
        if (deletedMembers != null) {
            members.addAll(deletedMembers);
        }
        members.add(binder.getOwner());
        long timestamp = binder.getInactiveTime();
        return pickRemovedBinderMember(timestamp, members);
    }

    /**
     * Only relation binders are checked, and any social member gives true; the member list and its
     * entries must be non-null.
     */
    public static boolean hasSocialUser(BinderObject binder) {
        if (!binder.isRelation()) return false;
        List<BinderMember> members = binder.getMembers();
        for (BinderMember member : members) {
            if (member.isSocial()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as the BinderObject overload, reading members through the inner binder.
     */
    public static boolean hasSocialUser(UserBinder binder) {
        if (!binder.isRelation()) return false;
        final InnerBinder innerBinder = binder.getInnerBinder();
        List<BinderMember> members = innerBinder.getMembers();
        for (BinderMember member : members) {
            if (member.isSocial()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts with the first entry and moves to a later one only if it is an owner created strictly
     * after the current pick and before last. Example with last = 100: a deleted user created at
     * 50 and an owner created at 80 picks the owner; an owner created at 120 keeps the deleted
     * user.
     */
    private static BinderMember pickRemovedBinderMember(long last, List<BinderMember> members) {
        BinderMember result = null;
        if (members == null || members.isEmpty()) return result;

        for (BinderMember member : members) {
            if (result == null) {
                result = member;
            } else {
                if (result.getCreateTime() >= member.getCreateTime() ||
                        member.getCreateTime() >= last ||
                        !member.isOwner()) {
                    // Reassigning the loop variable only steers the next line; the list itself is
                    // not touched.
                    member = result;
                }
                result = member;
            }
        }
        return result;
    }

    /**
     * Asks the user to accept the invitation to join the organization orgName, when the current
     * user is invited to one.
     */
    public static void showBizGroupInvitationIfNeeded(android.content.Context ctx, final String orgId, String orgName) {
        // Does nothing for an empty orgId or when the profile reports no org invitation.
        if (TextUtils.isEmpty(orgId) || !com.belrazo.binder.model.interactor.MyProfileInteractorImpl.getInstance().isOrgInvited()) {
            return;
        }
        MXAlertDialog.showConfirmDialog(ctx, null,
                ctx.getString(R.string.The_administrator_of_has_invited_you_to_join_Belrazo_for_Business_The_business_version_of_Belrazo_includes_extended_capabilities_If_you_accept_this_invitation_all_your_content_will_become_manageable_by_your_administrator, orgName),
                R.string.Accept, R.string.Not_Now, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        // Accepting passes a null callback, so no result comes back here;
                        // cancelling does nothing.
                        com.belrazo.binder.model.interactor.MyProfileInteractorImpl.getInstance().acceptOrgInvitation(orgId, null);
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    /**
     * Opens the meet's details for request 133; the caller's onActivityResult gets the meet back
     * when the user chooses to start or join it there.
     */
    public static void showMeetDetail(android.app.Activity activity, android.support.v4.app.Fragment fragment, UserBinder meet) {
        // Copies the meet into a UserBinderVO and wraps it with Parceler so it can travel in the
        // Bundle under the arg_meet_from_calendar key.
        com.belrazo.binder.ui.vo.UserBinderVO vo = new com.belrazo.binder.ui.vo.UserBinderVO();
        vo.copyFrom(meet);
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("arg_meet_from_calendar", org.parceler.Parcels.wrap(vo));
        // The details fragment is opened in the stack activity class taken from Navigator and
        // tagged with the fragment's own TAG.
        UIDevice.showAdaptiveUIForResult(activity, fragment, 133, com.belrazo.binder.ui.common.Navigator.getActivity(com.belrazo.binder.ui.common.Navigator.STACK_ACTIVITY),
                com.belrazo.binder.ui.flow.meet.MeetFlowDetailsFragment.class.getName(), args,
                com.belrazo.binder.ui.flow.meet.MeetFlowDetailsFragment.TAG);
    }

    /**
     * Joins a meet that is not a UC meet and opens the live meet once joined.
     */
    public static void joinNormalMeet(final android.app.Activity activity, UserBinder meet) {
        // Refuses to join while another meet is in progress, logging a warning.
        if (com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "joinNormalMeet(), meet already started!");
            return;
        }
        // Without a session key there is nothing to join, so it returns silently.
        if (TextUtils.isEmpty(meet.getSessionKey())) {
            return;
        }
        // The progress HUD is dismissed in every callback path; only a successful join navigates
        // to the meet screen.
        com.belrazo.binder.ui.common.MXProgressHUD.show(activity);
        com.belrazo.binder.ui.meet.LiveMeetManager.getInst().joinMeet(meet.getSessionKey(), new com.belrazo.binder.ui.meet.LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String sessionKey) {
                com.belrazo.binder.ui.common.MXProgressHUD.dismiss();
                com.belrazo.binder.ui.common.Navigator.navigateToMeet(activity, null);
            }

            @Override
            public void onPersonalRoomJoined(com.belrazo.binder.ui.meet.LiveMeetManager.RoomStatus roomStatus) {
                // A personal room result only hides the HUD and does not navigate.
                com.belrazo.binder.ui.common.MXProgressHUD.dismiss();
            }

            @Override
            public void onMeetJoinFailed(int errorCode, String message) {
                // Failures only hide the HUD; the error code and message are not shown.
                com.belrazo.binder.ui.common.MXProgressHUD.dismiss();
            }
        }, null);
    }
}
