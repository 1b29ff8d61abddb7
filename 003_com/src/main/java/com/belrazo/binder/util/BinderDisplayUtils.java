/*
 * Turns board, page, feed, contact and team objects into display text, yes/no checks, status
 * values and drawables for the UI. Name lookups try one field after another and fall back to
 * localized strings from ApplicationDelegate, and several helpers share lower-level ones: board
 * names go through buildGroupChatName, which uses getMemberDisplayName and getPreferredName, and
 * feed text goes through getFeedTitle and getFeedMentionName. The two phone-input helpers change
 * an Editable in place rather than returning a new string. The only mutable state is the static
 * topic counter used by generateTopicName.
 */
package com.belrazo.binder.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;

import com.belrazo.board.BoardProto;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.R;
import com.belrazo.binder.chat.FeedItemWrapper;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.TeamGroupInfo;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BinderDisplayUtils {

    /**
     * Process-wide counter for generated topic names; it starts at 0 and is never reset, so
     * numbering starts over only when the class is loaded again.
     */
    private static volatile int topicCounter = 0;
    
    /**
     * Increments the counter before formatting, so the first call gives the localized "Topic"
     * string followed by " 1", the next " 2", and so on.
     */
    public static String generateTopicName() {
        topicCounter++;
        return String.format("%s %d", ApplicationDelegate.getString(R.string.Topic), topicCounter);
    }

    /**
     * Returns "" for a null board; otherwise the stored name, unless it is empty or the board is a
     * member board named exactly "Conversation", in which case a name is built from its users.
     */
    public static String getBoardName(BoardBase board3) {
        String boardName = "";
        if (board3 == null) {
            return boardName;
        }
        boardName = board3.getBoardName();
        // The "Conversation" match is exact and case-sensitive, so "conversation" or "Conversation
        // 2" is shown as stored.
        if (TextUtils.isEmpty(boardName) || (board3.isMember() && TextUtils.equals(boardName, "Conversation"))) {
            boardName = buildGroupChatName(board3.getUsers());
        }
        return boardName;
    }

    /**
     * Same rule as getBoardName, but the "Conversation" replacement applies when isTemplate() is
     * true and uses getMembers() instead of getUsers().
     */
    public static String getBoardItemName(BoardItem3 board3) {
        String boardName = "";
        if (board3 == null) {
            return boardName;
        }
        boardName = board3.getBoardName();
        if (TextUtils.isEmpty(boardName) || (board3.isTemplate() && TextUtils.equals(boardName, "Conversation"))) {
            boardName = buildGroupChatName(board3.getMembers());
        }
        return boardName;
    }

    /**
     * Whether a String is a valid email address
     * 
     * @param email
     * @return whether a String is a valid email address
     */
    public static final boolean isValidEmail(CharSequence email) {
        // Empty or null input is rejected before the pattern is run; a non-empty value must match
        // Android's Patterns.EMAIL_ADDRESS as a whole, not just contain an address.
        if (TextUtils.isEmpty(email)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /**
     * 根据联系人的特征获取联系的类型
     *
     * @param item the contact
     * @return the type of item
     */
    public static final String getCategoryName(final ContactItem item) {
        // Checks run in order: a contact with no id gets the default category string, a selected
        // one gets the business library string, and any other returns its own category, which may
        // be empty or null.
        String type = "";
        if (item == null) {
            return type;
        }

        if (item.hasNoId()) {
            type = ApplicationDelegate.getString(R.string.Default_Category);
        } else if (item.isSelected()) {
            type = ApplicationDelegate.getString(R.string.Business_Library);
        } else {
            type = item.getCategory();
        }
        return type;
    }

    /**
     * Null-safe wrapper: a null board is never treated as owned.
     */
    public static boolean isOwner(BoardItem3 board) {
        return (board != null && board.isCurrentUserOwner());
    }

    /**
     * True only for the owner of a non-null board whose session has not started and whose end time
     * is still in the future.
     */
    public static boolean canStartSession(BoardItem3 board) {
        return (board != null && board.isCurrentUserOwner() && !board.isCurrentSessionStarted() && isBeforeSessionEnd(
                board));
    }

    /**
     * A started session can always be joined, even by its owner; otherwise the board must not be
     * ended, must open within 30 minutes and must not have ended yet.
     */
    public static boolean canJoinSession(BoardItem3 board) {
        if (board == null) {
            return false;
        }
        if (board.isCurrentSessionStarted()) {
            return true;
        }

        if (!board.isCurrentSessionEnded()) {
            long startTime = board.getSessionStartTime();
            long endTime = board.getSessionEndTime();
            long now = System.currentTimeMillis();
            // 30 * 60 * 1000 is 1,800,000 ms, i.e. 30 minutes; for example a start time 20 minutes
            // away gives a difference of 1,200,000, which passes, while one 40 minutes away fails.
            // A start already in the past gives a negative difference and also passes.
            boolean isOpen = ((startTime - now) <= 30 * 60 * 1000 && endTime > now);
            // Before the session starts, owners and members still in the invited state cannot
            // join; owners use canStartSession instead.
            return (isOpen && !board.isCurrentUserOwner() && board
                    .getMemberStatus() != BinderTypes.BoardMemberStatus.BOARD_INVITED);
        }
        return false;
    }

    /** A board whose meet is scheduled and not cancelled. */
    public static boolean isActiveBoard(BoardItem3 board) {
        return (board != null && board.isSessionActive());
    }

    /**
     * An invitation counts as pending only while the session end time is still ahead, so
     * invitations to sessions that are over drop out.
     */
    public static boolean isPendingInvitation(BoardItem3 board) {
        return (board != null
                && board.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_INVITED
                && isBeforeSessionEnd(board));
    }

    /**
     * Like canStartSession but compares the end time with the clock directly instead of calling
     * isBeforeSessionEnd; both return false for a null board.
     */
    public static boolean isUpcomingOwnedSession(BoardItem3 board) {
        return (board != null && board.isCurrentUserOwner() && !board.isCurrentSessionStarted()
                && board.getSessionEndTime() > System.currentTimeMillis());
    }

    /**
     * Strictly before: an end time equal to the current millisecond already counts as ended.
     */
    public static boolean isBeforeSessionEnd(BoardItem3 board) {
        if (board == null) {
            return false;
        }
        Date endDate = new Date(board.getSessionEndTime());
        Date now = new Date();
        return (endDate.compareTo(now) > 0);
    }

    /**
     * Groups 8 to 10 character strings with spaces and returns other lengths unchanged. Examples:
     * "12345678" gives "123 456 78", "123456789" gives "123 456 789", and "1234567890" gives "123
     * 4567 890". The length check counts characters, so non-digits are split the same way.
     */
    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        if (number.length() == 8) {
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 6),
                    number.substring(6));
        }
        if (number.length() == 9) {
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 6),
                    number.substring(6));
        }
        if (number.length() == 10) {
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 7),
                    number.substring(7));
        }
        return number;
    }

    /**
     * 去除Editable中数字以外的字符，生成字符串
     * 
     * @param s
     * @return 字符串
     */
    public static String extractDigits(Editable s) {
        // Keeps every character for which Character.isDigit is true, which also includes non-ASCII
        // Unicode digits; for example "(555) 12-34" gives "5551234".
        StringBuffer buffer = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch)) {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * 当用户手动输入电话号码时，自动添加空格
     * 
     * @param s
     */
    public static void formatPhoneInput(Editable s) {
        // Rewrites the Editable in place: spaces are removed, then a space goes before the 4th and
        // 7th digit. Any character other than a digit, a space or a leading '+' puts the text back
        // exactly as it was.
        final int originalLength = s.length();
        // 三个字符以内不处理
        if (originalLength <= 3) {
            return;
        }
        // Snapshot of the text before editing; every rejection path writes it back with replace.
        CharSequence oldText = s.subSequence(0, originalLength);

        // 去除字符串中所有空格
        removeSpaces(s);

        // Length after spaces are removed; the restore calls replace the range 0 to this length,
        // which is the whole current text.
        final int length = s.length();
        // 用数组记录需要插入空格的位置
        int[] separatorIDs = new int[3];
        int separatorNum = 0; // 需要添加的空格数

        // 当前状态 1:正常 2: + 4: 空格
        int state = 1;
        int digitNum = 0;
        // Scan of the space-free text. digitNum counts digits seen so far, and a digit arriving
        // when three or six digits are already counted records its index as a split point.
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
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
                    // A digit right after the leading '+' restores the original text, so "+1234"
                    // is left as typed.
                    if (state == 2) { // + not allowed now
                        s.replace(0, length, oldText); // 改成原文
                        return;
                    } else if (state == 3) {
                        separatorIDs[separatorNum++] = i;
                    } else if (state == 4) {
                    } else { // 数字
                        // Example: "1234567890" records indices 3 and 6, the first digits of the
                        // second and third groups.
                        if (digitNum == 3 || digitNum == 6) {
                            separatorIDs[separatorNum++] = i;
                        }
                    }
                    digitNum++;
                    state = 1;
                    break;
                case '+':
                    // '+' is accepted only as the first character; anywhere else it restores the
                    // original text.
                    if (i == 0) {
                        state = 2;
                    } else {
                        s.replace(0, length, oldText); // 改成原文
                        return;
                    }
                    break;
                case ' ':
                    state = 4;
                    break;
                default:
                    s.replace(0, length, oldText); // 改成原文
                    return;
            }
        }

        // 加入空格
        for (int i = 0; i < separatorNum; i++) {
            // Every earlier insertion moves later positions right by one, hence pos + i. For
            // indices 3 and 6, the first space goes at 3 ("123 4567890") and the second at 7,
            // giving "123 456 7890".
            int pos = separatorIDs[i];
            s.replace(pos + i, pos + i, " ");
        }

        // 去除尾部的空格
        int currentLength = s.length();
        // Removes spaces from the end one at a time, so the text never ends with a separator.
        int position = currentLength;
        while (position > 0 && s.charAt(position - 1) == ' ') {
            s.delete(position - 1, position);
            position--;
        }
    }

    /**
     * 从Editable字符串中去除所有空格
     * 
     * @param s
     */
    private static void removeSpaces(Editable s) {
        // Only advances when no space was deleted, because deleting shifts the next character into
        // the current position; this way runs of spaces are all removed.
        int position = 0;
        while (position < s.length()) {
            if (s.charAt(position) == ' ') {
                s.delete(position, position + 1); // 去除空格
            } else {
                position++;
            }
        }
    }

    /**
     * Any non-null type not in the excluded list counts as a document page, including whiteboard,
     * web, image and PDF pages.
     */
    public static boolean isDocumentPage(PageItem page) {
        if (page == null) {
            return false;
        }

        BinderTypes.PageType pageType = page.getPageType();
        if (pageType == null) {
            return false;
        }

        if (pageType == BinderTypes.PageType.PAGE_TYPE_NOTE
                || pageType == BinderTypes.PageType.PAGE_TYPE_AUDIO
                || pageType == BinderTypes.PageType.PAGE_TYPE_URL
                || pageType == BinderTypes.PageType.PAGE_TYPE_VIDEO
                || pageType == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            return false;
        }
        return true;
    }

    /**
     * Stricter than isDocumentPage: whiteboard and web pages are excluded as well.
     */
    public static boolean isWhiteboardDocumentPage(PageItem page) {
        if (page == null) {
            return false;
        }

        BinderTypes.PageType pageType = page.getPageType();
        if (pageType == null) {
            return false;
        }

        if (pageType == BinderTypes.PageType.PAGE_TYPE_NOTE
                || pageType == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD
                || pageType == BinderTypes.PageType.PAGE_TYPE_AUDIO
                || pageType == BinderTypes.PageType.PAGE_TYPE_URL
                || pageType == BinderTypes.PageType.PAGE_TYPE_WEB
                || pageType == BinderTypes.PageType.PAGE_TYPE_VIDEO
                || pageType == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            return false;
        }
        return true;
    }

    /**
     * Fallback order is name, then token, then email, then owner id; the last check turns a null
     * owner id into "" so the method never returns null.
     */
    public static String getPreferredName(TeamGroupInfo item) {
        if (item == null) {
            return "";
        }
        String displayName = item.getName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = item.getToken();
            if (TextUtils.isEmpty(displayName)) {
                displayName = item.getEmail();
                if (TextUtils.isEmpty(displayName)) {
                    displayName = item.getOwnerId();
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = "";
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * Team boards use the group name of their board contact; any other member is passed to
     * getPreferredName, which takes a TeamGroupInfo, so UserProfile can be used as one.
     */
    public static String getMemberDisplayName(UserProfile member) {
        if (member == null) {
            return "";
        }
        if (member.isTeamBoard()) {
            return member.getBoardContact().getGroupName();
        } else {
            return getPreferredName(member);
        }
    }

    /**
     * Fallback order is description, subtitle, label, then display name, ending in "" rather than
     * null.
     */
    public static String getFeedTitle(FeedItem item) {
        if (item == null) {
            return "";
        }

        String displayName = item.getDescription();
        if (TextUtils.isEmpty(displayName)) {
            displayName = item.getSubtitle();
            if (TextUtils.isEmpty(displayName)) {
                displayName = item.getLabel();
                if (TextUtils.isEmpty(displayName)) {
                    displayName = item.getDisplayName();
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = "";
                    }
                }
            }
        }

        return displayName;
    }

    /** The name of the user who made the feed. */
    public static String getFeedActorName(FeedItem item) {
        // Gives the same text as getFeedTitle for the same item.
        return getFeedTitle(item);
    }

    /** What the feed did, e.g. "completed this to-do". */
    public static String getFeedDescription(FeedItem item) {
        if (item == null) {
            return "";
        }
        // The null check here lets callers pass null, which getFeedActionText does not check for.
        return getFeedActionText(item);
    }

    /** The folder a moved file went to, as getFolderPath gives it. */
    public static String getMoveDestination(FeedItem item) {
        // Returns null, not "", when the item is null or has no non-empty path names.
        return getFolderPath(item);
    }

    /**
     * For a feed from the current user, only the title is returned; otherwise the recipients are
     * appended in parentheses right after the title with no space. For example, recipients "Ann"
     * and "Bob" build "(" then "(Ann", then ", " is added because the buffer is longer than 2,
     * then "(Ann, Bob)".
     */
    public static String getFeedTitleWithMembers(FeedItem item) {
        String displayName = getFeedTitle(item);
        if (UserProfileModel.getInstance().isCurrentUser(item.getName())) {
            return displayName;
        }

        StringBuffer buffer = new StringBuffer();
        List<String> participants = item.getRecipients();
        if (!(participants == null || participants.isEmpty())) {
            buffer.append("(");
            for (String name : participants) {
                if (buffer.length() > 2) {
                    buffer.append(", ");
                }
                buffer.append(name);
            }

            buffer.append(")");
        }
        return displayName + buffer.toString();
    }

    public static String getFeedMentionName(FeedItem item) {
        if (item == null) {
            return "";
        }
        String displayName = "";
        // Only the first user of the feed is used; the current user is shown by team title, anyone
        // else by getPreferredName, and a missing user gives "".
        UserProfile user = item.getFirstItem();
        if (user != null) {
            if (user.isCurrentUser()) {
                displayName = user.getTeamTitle();
            } else {
                displayName = getPreferredName(user);
            }
        }
        return displayName;
    }

    /**
     * Returns a new list every time, empty for a null item or a null user list.
     */
    public static List<String> getFeedMemberNames(FeedItem item) {
        if (item == null) {
            return new ArrayList<String>();
        }

        List<String> names = new ArrayList<String>();
        List<UserProfile> users = item.getItems();
        if (users != null) {
            for(UserProfile user : users) {
                String displayName = "";
                // Null users are skipped, and names that come out empty are left out, so the
                // result can be shorter than the user list.
                if (user == null) {
                    continue;
                }
                if (user.isCurrentUser()) {
                    displayName = user.getTeamTitle();
                } else {
                    displayName = getPreferredName(user);
                }

                if (!TextUtils.isEmpty(displayName)) {
                    names.add(displayName);
                }
            }
        }
        return names;
    }

    public static Drawable createPageThumbnail(PageItem page) {
        if (page == null) {
            return null;
        }
        // A white rectangle sized to the page's proportions, with padding set to an empty Rect so
        // none is added.
        ShapeDrawable thumbnailDrawable = new ShapeDrawable(new RectShape());
        thumbnailDrawable.setPadding(new Rect());

        // Width and height come from getSize and getTimestamp, cast to int; if either is zero or
        // less, the intrinsic size is not set.
        int width = (int)page.getSize();
        int height = (int)page.getTimestamp();

        if (height > 0 && width > 0) {
            // Pages smaller than both limits keep their own size; pageSizeLarge[0] limits width
            // and pageSizeLarge[1] limits height.
            if (height < ColorPalette.pageSizeLarge[1] && width < ColorPalette.pageSizeLarge[0]) {
                thumbnailDrawable.setIntrinsicWidth(width);
                thumbnailDrawable.setIntrinsicHeight(height);
            } else {
                // Cross-multiplying compares the page's proportions with the limit's proportions
                // without division; the long casts keep the products from overflowing int. Example
                // with limits 400 x 300: an 800 x 300 page is not below the height limit, 300*400
                // = 120000 is not above 300*800 = 240000, so the width becomes 400 and the height
                // 400*300/800 = 150.
                if ((long) height * ColorPalette.pageSizeLarge[0] > (long) ColorPalette.pageSizeLarge[1] * width) {
                    // Taller than the limit's proportions: the height is set to the height limit
                    // and the width scaled to match.
                    thumbnailDrawable.setIntrinsicWidth(width * ColorPalette.pageSizeLarge[1] / height);
                    thumbnailDrawable.setIntrinsicHeight(ColorPalette.pageSizeLarge[1]);
                } else {
                    thumbnailDrawable.setIntrinsicWidth(ColorPalette.pageSizeLarge[0]);
                    thumbnailDrawable.setIntrinsicHeight(ColorPalette.pageSizeLarge[0] * height / width);
                }
            }
        }

        // Opaque white fill.
        thumbnailDrawable.getPaint().setColor(0xffffffff);
        return thumbnailDrawable;
    }

    public static Drawable getPageIcon(PageItem page) {
        // Same drawable as createPageThumbnail, including null for a null page.
        return createPageThumbnail(page);
    }

    public static Drawable createPageGroupThumbnail(PageGroupItem file) {
        // A PageGroupItem is accepted where a PageItem is expected, so groups get the same size
        // rules as pages.
        return createPageThumbnail(file);
    }

    /**
     * Pages shown as a still picture can be annotated: not audio, video, web links, desktop
     * sharing or unsupported pages.
     */
    public static boolean canAnnotate(PageItem page) {
        if (page == null) {
            return false;
        }
        BinderTypes.PageType pageType = page.getPageType();
        if (pageType == null) {
            return false;
        }
        return pageType != BinderTypes.PageType.PAGE_TYPE_AUDIO
                && pageType != BinderTypes.PageType.PAGE_TYPE_VIDEO
                && pageType != BinderTypes.PageType.PAGE_TYPE_URL
                && pageType != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE
                && pageType != BinderTypes.PageType.PAGE_TYPE_NOT_SUPPORTED;
    }

    public static String getFeedActionText(FeedItem item) {

        // The item is used without a null check; getFeedDescription guards against null before
        // calling here. Feed types not listed in the switch give "".
        String text = "";
        BinderTypes.FeedType type = item.getType();
        if (type == null) {
            return text;
        }

        switch (type) {
            case FEED_TODO_CREATE:
            case FEED_TODO_CREATE_WITH_RESOURCE:
                text = ApplicationDelegate.getString(R.string.created_this_to_do);
                break;

            case FEED_TODO_UPDATE:
                text = ApplicationDelegate.getString(R.string.updated_this_to_do);
                break;

            case FEED_TODO_DELETE:
                text = ApplicationDelegate.getString(R.string.deleted_this_to_do);
                break;

            // An empty mention name, such as a feed with no first user, is shown as the assignee
            // being removed rather than as an assignment.
            case FEED_TODO_ASSIGN: {
                String mention = getFeedMentionName(item);
                if (TextUtils.isEmpty(mention)) {
                    text = ApplicationDelegate.getString(R.string.removed_the_assignee);
                } else {
                    text = ApplicationDelegate.getFormattedString(R.string.assigned_to, mention);
                }
            }
                break;

            // Attachment changes share the "updated this to-do" text with FEED_TODO_UPDATE.
            case FEED_TODO_ATTACHMENT:
                text = ApplicationDelegate.getString(R.string.updated_this_to_do);
                break;

            case FEED_TODO_COMPLETE:
                text = ApplicationDelegate.getString(R.string.completed_this_to_do);
                break;

            case FEED_TODO_REOPEN:
                text = ApplicationDelegate.getString(R.string.reopened_this_to_do);
                break;

            case FEED_TODO_DUE_DATE:
                // The due-date text is built from the to-do's getSequence value passed to
                // formatRelativeTime; without a to-do the text stays "".
                BoardItem todo = item.getTodo();
                if (todo != null) {
                    text = ApplicationDelegate.getFormattedString(R.string.set_due_date,
                            AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(),
                                    todo.getSequence()));
                }
                break;
        }
        return text;
    }

    /**
     * Lists up to four names of members who are not the current user, separated by ", ", and falls
     * back to the localized "Group Chat" string. A null list, an empty list or a list with only
     * the current user gives that fallback.
     */
    private static String buildGroupChatName(List<UserProfile> members) {
        String name = "";
        if (members == null) {
            return ApplicationDelegate.getString(R.string.Group_Chat);
        }

        // Example: members Ann, self, Bob give "Ann, Bob"; the break is checked after each member,
        // so it stops once four other members have been added.
        if (members.size() != 1) {
            int count = 0;
            for (UserProfile member : members) {
                if (member == null) {
                    continue;
                }
                String displayName = getMemberDisplayName(member);
                if (!member.isSelf()) {
                    if (TextUtils.isEmpty(name)) {
                        name = String.format("%s", displayName);
                    } else {
                        name = String.format("%s, %s", name, displayName);
                    }
                    count++;
                }
                if (count > 3)
                    break;
            }
        } else {
            // With exactly one member, a name is used only if that member is the current user; a
            // single other member leaves the name empty and leads to the fallback.
            UserProfile member = members.get(0);
            if (member != null && member.isSelf()) {
                name = getMemberDisplayName(member);
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = ApplicationDelegate.getString(R.string.Group_Chat);
        }
        return name;
    }

    /**
     * Web and note pages share the "Note" label; any type not listed, including a null type, gives
     * "".
     */
    public static String getPageTypeLabel(PageItem page) {
        if (page == null) {
            return "";
        }

        String pageTypeLabel = "";
        BinderTypes.PageType pageType = page.getPageType();
        if (pageType == BinderTypes.PageType.PAGE_TYPE_URL) {
            pageTypeLabel = ApplicationDelegate.getString(R.string.Web_Page);
        } else if (pageType == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
            pageTypeLabel = ApplicationDelegate.getString(R.string.Whiteboard);
        } else if (pageType == BinderTypes.PageType.PAGE_TYPE_WEB) {
            pageTypeLabel = ApplicationDelegate.getString(R.string.Note);
        } else if (pageType == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
            pageTypeLabel = ApplicationDelegate.getString(R.string.Image_File);
        } else if (pageType == BinderTypes.PageType.PAGE_TYPE_VIDEO) {
            pageTypeLabel = ApplicationDelegate.getString(R.string.Video_File);
        } else if (pageType == BinderTypes.PageType.PAGE_TYPE_PDF) {
            pageTypeLabel = ApplicationDelegate.getString(R.string.PDF_File);
        } else if (pageType == BinderTypes.PageType.PAGE_TYPE_NOTE) {
            pageTypeLabel = ApplicationDelegate.getString(R.string.Note);
        }
        return pageTypeLabel;
    }

    public static String getPageGroupTitle(PageGroupItem group) {
        // Turns getPageSourceName's possible null into "" for display.
        String title = getPageSourceName(group);
        return title == null ? "" : title;
    }

    public static String getPageSourceName(PageItem page) {
        String sourceName = null;

        // The instanceof check comes first, so groups use their group name rather than the page
        // title; a null page returns null.
        if (page instanceof PageGroupItem) {
            sourceName = ((PageGroupItem)page).getPageGroupName();
        } else if (page != null) {
            sourceName = page.getPageTitle();
        }
        return sourceName;
    }

    public static String getFolderPath(FeedItem item) {
        if (item == null) {
            return null;
        }

        StringBuffer pathName = null;
        // Joins non-empty names into a path with a leading and trailing slash, for example "Docs",
        // "" and "Specs" give "/Docs/Specs/".
        List<String> pathNames = item.getPathNames();
        if (pathNames != null) {
            for (String name : pathNames) {
                if (!TextUtils.isEmpty(name)) {
                    if (pathName == null) {
                        pathName = new StringBuffer(String.format("/%s", name));
                    } else {
                        pathName.append(String.format("/%s", name));
                    }
                }
            }
            if (pathName != null && pathName.length() > 0) {
                pathName.append("/");
            }
        }

        // Null when the list is null or has no non-empty names, so callers must handle null as
        // well as a path.
        if (pathName != null) {
            return pathName.toString();
        }
        return null;
    }

    public static boolean hasEntries(BinderStore2 folder) {
        boolean result = false;
        if (folder != null) {

            List<?> list = folder.getElements();
            // True only for a non-null, non-empty element list.
            if (list != null && list.size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Anything that is not a pages-create feed is reported as invalid. The remaining cases are
     * decided first by whether a resource or first page exists, then by whether the resource is an
     * image or can be converted, then by its conversion status.
     */
    public static FeedItemWrapper.FeedPagesCreateStatus getPagesCreateStatus(FeedItem feed) {
        FeedItemWrapper.FeedPagesCreateStatus status =
                FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_INVALID;

        if (feed == null) {
            return status;
        }

        if (feed.getType() != BinderTypes.FeedType.FEED_PAGES_CREATE) {
            return status;
        }

        // With neither a resource nor a first page, the feed is shown as pages being added.
        if (feed.getResourceOf() == null && feed.getFirstPage() == null) {
            status = FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_ADD_PAGE;
        } else {
            if (feed.getResourceOf() != null) {

                BoardProto.BoardPage resource = feed.getResourceOf();
                BoardProto.BoardResourceStatus resourceStatus = resource.getStatus();
                if (MimeUtils.isImage(MimeUtils.getMimeType(resource.getName()))) {
                    // For images: a first page or a board with no pages counts as added; otherwise
                    // a non-null page at index 0 counts as a failed conversion, and only when it
                    // is null does the resource status decide between failed and still
                    // transferring.
                    if (feed.getFirstPage() != null || feed.getFeedEntry().getBoard().getPagesCount() == 0) {
                        status = FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_ADD_PAGE;
                    } else if (feed.getFeedEntry().getBoard().getPages(0) != null) {
                        status = FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                    } else {

                        if (BoardProto.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED
                                == resourceStatus) {
                            status =
                                    FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                        } else {
                            status =
                                    FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_IMAGE_TRANSFERING;
                        }
                    }
                } else if (!MimeUtils.isConvertible(resource.getName())) {
                    // Files that cannot be converted are judged by size alone: a size of 0 means
                    // still transferring, anything else means transferred.
                    if (resource.getSize() == 0) {
                        status =
                                FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERING;
                    } else {
                        status =
                                FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERRED;
                    }
                } else {
                    if (BoardProto.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED
                            == resourceStatus) {
                        status =
                                FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                    } else if (BoardProto.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED
                            == resourceStatus
                            || BoardProto.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING
                            == resourceStatus) {
                        // Converted or converting files count as transferred only when the
                        // expected page count is above zero and equals the number of pages the
                        // feed holds; for example 3 expected and 2 present stays transferring.
                        int pageCount = feed.getPageCount();
                        if (pageCount > 0 && pageCount == feed.getPages().size()) {
                            status =
                                    FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERRED;
                        } else {
                            status =
                                    FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERING;
                        }
                    } else {
                        status =
                                FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERING;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Matches the email exactly, case included, against each group's id, skipping null groups; a
     * null board or empty email never matches.
     */
    public static boolean containsMemberWithEmail(BoardItem3 board, String email) {
        if (board == null || TextUtils.isEmpty(email)) {
            return false;
        }

        List<BinderGroup> groups = board.getGroups();
        if (groups == null || groups.isEmpty()) {
            return false;
        }

        for (BinderGroup group : groups) {
            if (group == null) {
                continue;
            }

            if (TextUtils.equals(group.getGroupId(), email)) {
                return true;
            }
        }

        return false;
    }
}
