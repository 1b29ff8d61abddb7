package com.belrazo.binder.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryItem;
import com.belrazo.binder.board.ClientInfoHolder;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Page;

import java.util.List;

/**
 * Display texts and states of boards, meets, feeds, members and pages for the screens. The board,
 * feed and phone rules are the ones of {@link BinderDisplayUtils}.
 */
public class BoardTitleFormatter {

    /** Meets starting within this time are shown as starting soon. */
    private static final long STARTING_SOON_MILLIS = 30 * 60 * 1000;

    // boards

    public static String format(BoardItem3 board) {
        return BinderDisplayUtils.getBoardItemName(board);
    }

    public static String getTitle(BoardItem3 board) {
        return format(board);
    }

    public static String getBoardTitle(BoardItem3 board) {
        return format(board);
    }

    public static String formatTitle(BoardItem3 board) {
        return format(board);
    }

    public static String getBoardDisplayName(BoardItem3 board) {
        return format(board);
    }

    // categories

    public static String format(CategoryItem category) {
        return getCategoryName(category);
    }

    public static String getCategoryName(CategoryItem category) {
        if (category == null || category.getName() == null) {
            return "";
        }
        return category.getName();
    }

    // meet topics, numbers and keys

    public static String format(String topic) {
        return topic == null ? "" : topic;
    }

    public static void format(Editable s) {
        BinderDisplayUtils.formatPhoneInput(s);
    }

    public static String unformat(Editable s) {
        return BinderDisplayUtils.extractDigits(s);
    }

    public static String formatMeetKey(String meetKey) {
        return BinderDisplayUtils.formatPhoneNumber(meetKey);
    }

    // meets

    public static boolean canStartMeet(BoardItem3 meet) {
        return BinderDisplayUtils.canStartSession(meet);
    }

    public static boolean canJoinMeet(BoardItem3 meet) {
        return BinderDisplayUtils.canJoinSession(meet);
    }

    public static boolean isMeetInvitation(BoardItem3 meet) {
        return BinderDisplayUtils.isPendingInvitation(meet);
    }

    public static boolean isPendingInvite(BoardItem3 meet) {
        return BinderDisplayUtils.isPendingInvitation(meet);
    }

    public static boolean isUpcomingMeeting(BoardItem3 meet) {
        return BinderDisplayUtils.isUpcomingOwnedSession(meet);
    }

    public static boolean hasNotEnded(BoardItem3 meet) {
        return BinderDisplayUtils.isBeforeSessionEnd(meet);
    }

    /** A meet not started yet whose end is still ahead. */
    public static boolean isScheduled(BoardItem3 meet) {
        return meet != null && !meet.isCurrentSessionStarted() && !meet.isCurrentSessionEnded()
                && BinderDisplayUtils.isBeforeSessionEnd(meet);
    }

    /** A scheduled meet whose start is at most 30 minutes away. */
    public static boolean isStartingSoon(BoardItem3 meet) {
        return isScheduled(meet)
                && meet.getSessionStartTime() - System.currentTimeMillis() <= STARTING_SOON_MILLIS;
    }

    // feeds

    public static String getFeedActorName(FeedItem feed) {
        return BinderDisplayUtils.getFeedTitle(feed);
    }

    public static String getActorDisplayName(FeedItem feed) {
        return BinderDisplayUtils.getFeedTitle(feed);
    }

    public static String getSenderName(FeedItem feed) {
        return BinderDisplayUtils.getFeedTitle(feed);
    }

    public static String getFeedText(FeedItem feed) {
        if (feed == null) {
            return "";
        }
        return BinderDisplayUtils.getFeedActionText(feed);
    }

    public static String getDescription(FeedItem feed) {
        return getFeedText(feed);
    }

    public static List<String> getMemberNames(FeedItem feed) {
        return BinderDisplayUtils.getFeedMemberNames(feed);
    }

    // members

    public static String getMemberName(ClientInfoHolder member) {
        if (member == null || member.getDisplayName() == null) {
            return "";
        }
        return member.getDisplayName();
    }

    public static String getMemberDisplayName(ClientInfoHolder member) {
        return getMemberName(member);
    }

    public static String getUserName(ClientInfoHolder user) {
        return getMemberName(user);
    }

    // times

    public static String formatTime(long time) {
        return AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(), time);
    }

    public static String formatDate(long time) {
        return AndroidUtils.formatTimestamp(ApplicationDelegate.getContext(), time);
    }

    public static String formatDueDate(long time) {
        return formatDate(time);
    }

    // pages

    /** Pages shown as a still document (not audio, video, web link or desktop share). */
    public static boolean isAnnotatable(Page page) {
        if (page == null || page.getPageType() == null) {
            return false;
        }
        BinderTypes.PageType pageType = page.getPageType();
        return pageType != BinderTypes.PageType.PAGE_TYPE_AUDIO
                && pageType != BinderTypes.PageType.PAGE_TYPE_VIDEO
                && pageType != BinderTypes.PageType.PAGE_TYPE_URL
                && pageType != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE
                && pageType != BinderTypes.PageType.PAGE_TYPE_NOT_SUPPORTED;
    }

    public static boolean canAnnotate(Page page) {
        return isAnnotatable(page);
    }

    /** Only images, PDF and other converted documents turn; whiteboards, notes and web pages do not. */
    public static boolean isRotatable(Page page) {
        if (!isAnnotatable(page)) {
            return false;
        }
        BinderTypes.PageType pageType = page.getPageType();
        return pageType != BinderTypes.PageType.PAGE_TYPE_WHITEBOARD
                && pageType != BinderTypes.PageType.PAGE_TYPE_NOTE
                && pageType != BinderTypes.PageType.PAGE_TYPE_WEB;
    }

    public static Drawable getDefaultThumbnail(Page page) {
        return getPageIcon(page);
    }

    /** A white page of the page's proportions, as {@link BinderDisplayUtils#createPageThumbnail} draws. */
    public static Drawable getPageIcon(Page page) {
        if (page == null) {
            return null;
        }
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.setPadding(new Rect());
        int width = (int) page.getWidth();
        int height = (int) page.getHeight();
        if (width > 0 && height > 0) {
            drawable.setIntrinsicWidth(width);
            drawable.setIntrinsicHeight(height);
        }
        drawable.getPaint().setColor(0xffffffff);
        return drawable;
    }
}
