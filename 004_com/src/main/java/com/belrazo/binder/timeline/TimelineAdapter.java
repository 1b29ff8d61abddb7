/*
 * Backs a timeline list of binders, one-to-one chats, group chats and meets, each drawn with one
 * of five row layouts picked from the item's kind and member count. Items come from BinderManager2
 * and are kept sorted by status, then by latest activity. On first use the Filter copies the full
 * list into originalItems and afterwards publishes a subset into items, chosen by filterType and
 * by title match. Membership checks, removal and isEmpty look at the full list. newView caches row
 * views in a ViewHolder, bindView fills them from the item's last feed event, and onClick acts on
 * ActionTag codes set during binding.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableListAdapter;
import com.belrazo.binder.board.Binder;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.SessionManager;
import com.belrazo.binder.board.TodoItem;
import com.belrazo.binder.board.UserManager;
import com.belrazo.binder.board.BoardRole;
import com.belrazo.binder.board.BoardStatus;
import com.belrazo.binder.board.FeedType;
import com.belrazo.binder.board.PageType;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.LiveMeetManager;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.BadgeView;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.RoundedImageView;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.a.b.b.d;

/**
 * Adapter and click listener for every row control. Every row created by newView registers this
 * instance for clicks on the accept button, the reject button and the right icon. onClick tells
 * them apart by view id and reads what bindView left in each view's tag.
 */
public class TimelineAdapter extends FilterableListAdapter
        implements View.OnClickListener {

    private static final String TAG = TimelineAdapter.class.getSimpleName();

    /**
     * When true, bindThumbnail leaves out the item's thumbnail path and the avatar binders skip
     * member pictures, so rows show default images or blank placeholders instead of board content.
     */
    private boolean hideContent = false;

    public void setHideContent(boolean hideContent) {
        this.hideContent = hideContent;
    }

    // 0: all, 1: favorites, 2: with badges
    private int filterType = 0;

    public TimelineAdapter(Context context) {
        // The initial rows are the board items BinderManager2 holds at construction time. They are
        // sorted at once so the first draw already follows sortComparator.
        super(context, BinderManager2.getInstance().getBoardItems());
        super.sortItems(sortComparator);
    }

    /**
     * @return the filterType
     */
    public int getFilterType() {
        return filterType;
    }

    /**
     * @param filterType the filterType to set
     */
    public void setFilterType(int filterType) {
        // The value is stored before refilter is called, because matchesFilter and the Filter both
        // read filterType while they run.
        this.filterType = filterType;
        refilter();
    }

    /**
     * When a filter has run, originalItems holds the full list and items only the visible subset.
     * Checking the full list first stops an item hidden by the filter from being added a second
     * time. Matching uses isSameItem, not reference equality.
     */
    private boolean containsItem(final BoardItem item) {
        List<BoardItem> list = null;
        if (originalItems != null)
            list = originalItems;
        else
            list = items;

        if (list == null)
            return false;
        for (BoardItem check : list) {
            if (check != null && check.isSameItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends only when no matching item is present, and re-sorts only in that case. A duplicate
     * call leaves the order as it is.
     */
    public void addItem(final BoardItem item) {
        if (!containsItem(item)) {
            super.appendItem(item);
            super.sortItems(sortComparator);
        }
    }

    /**
     * Always re-sorts, even when the item is already present. A caller can use this after an
     * existing item's times or status changed so that it moves to its new position.
     */
    public void addOrResortItem(BoardItem item) {
        if (!containsItem(item))
            super.appendItem(item);
        super.sortItems(sortComparator);
    }

    /**
     * Removes the first matching entry from the full list and then from the visible list. Each
     * loop stops right after its removal, so the for-each iterator never advances over a list that
     * has just changed. When nothing matches, both lists stay unchanged.
     */
    public void removeItem(final BoardItem item) {
        // remove it from the original list first
        if (originalItems != null) {
            for (BoardItem check : originalItems) {
                if (check != null && check.isSameItem(item)) {
                    originalItems.remove(check);
                    break;
                }
            }
        }

        if (items != null) {
            for (BoardItem check : items) {
                if (check != null && check.isSameItem(item)) {
                    removeObject((Object)check);
                    return;
                }
            }
        }
    }

    /**
     * Finds the position in items through indexOfItem. An item that is not found is ignored. Only
     * the visible list is written, then the whole list is re-sorted because the new copy may carry
     * different times or status.
     */
    public void replaceItem(BoardItem item) {
        int pos = super.indexOfItem(item);
        if (pos == -1)
            return;

        // replace it
        items.set(pos, item);

        // re-sort it
        super.sortItems(sortComparator);
    }

    /**
     * These two Time objects are reused by every call of sortComparator instead of being allocated
     * per comparison. They are shared state, so each comparison overwrites them.
     */
    private Time sortTimeA = new Time();
    private Time sortTimeB = new Time();

    /**
     * Orders rows first by BoardStatus in reverse declaration order, then by activity time, newest
     * first.
     */
    private Comparator<BoardItem> sortComparator = new Comparator<BoardItem>() {

        @Override
        public int compare(BoardItem lhs, BoardItem rhs) {
            // An item with no status sorts as BOARD_MEMBER.
            final BoardStatus sa = lhs.getStatus() != null ? lhs.getStatus() : BoardStatus.BOARD_MEMBER;
            final BoardStatus sb = rhs.getStatus() != null ? rhs.getStatus() : BoardStatus.BOARD_MEMBER;
            if (sa != sb) {
                // sb.compareTo(sa) reverses the natural enum order, so a status declared later in
                // BoardStatus comes earlier in the list.
                return sb.compareTo(sa);
            }

            long ta = 0;
            // A meet in progress sorts by its start time and any other meet by its end time. Other
            // items sort by their last comment, or by their update time when no comment time is
            // positive.
            if (lhs.isMeet()) {
                // sort by in-progress, started and ended
                if (lhs.isMeetInProgress()) {
                    ta = lhs.getMeetStartedTime();
                } else {
                    ta = lhs.getMeetEndedTime();
                }
            } else {
                // sort by last comment
                ta = lhs.getLastCommentTime();
                if (ta <= 0)
                    ta = lhs.getUpdatedTime();
            }

            long tb = 0;
            if (rhs.isMeet()) {
                // sort by in-progress, started and ended
                if (rhs.isMeetInProgress()) {
                    tb = rhs.getMeetStartedTime();
                } else {
                    tb = rhs.getMeetEndedTime();
                }
            } else {
                // sort by last comment
                tb = rhs.getLastCommentTime();
                if (tb <= 0)
                    tb = rhs.getUpdatedTime();
            }

            sortTimeA.set(ta);
            sortTimeB.set(tb);

            // Both millisecond values go through Time, and B is compared with A to get descending
            // order. Example: ta = 1000 and tb = 2000 gives a positive result, so lhs is placed
            // after rhs and the more recent item shows first.
            return Time.compare(sortTimeB, sortTimeA);
        }
    };

    /**
     * Caches the views of one row. Which fields are filled depends on the layout. Meet rows have
     * no badge, avatars or indicators. Chat rows have a single avatar and no thumbnail. Group chat
     * rows have an avatars array of 4 or 2 slots. Binder rows have a thumbnail, a badge and
     * indicators. Fields that the layout lacks stay null.
     */
    public static class ViewHolder {
        public RoundedImageView thumbnail;
        public TextView time;
        public TextView subtitle;

        public TextView text;
        public TextView info;
        public ImageView rightIcon;
        public Button acceptButton;
        public ImageButton rejectButton;

        public BadgeView badge;
        public ImageView notificationOff;
        public ImageView alertingOff;

        public TextView todoIndicator;

        // Chat
        public MXAvatarImageView avatar;

        // Group Chat
        public MXAvatarImageView[] avatars;
    }

    /**
     * action codes used by onClick: 0 accepts an invitation, 1 joins a meet, 2 rejects an
     * invitation, 3 starts a meet, 4 is set when the meet is the current one and returns to the
     * live meet screen.
     */
    private static class ActionTag {
        int action;
        BoardItem item;

        ActionTag(int act, BoardItem it) {
            action = act;
            item = it;
        }
    };

    /**
     * Builds the actor part of a feed line, the name that bindFeedDescription puts before the
     * action text. A null event or a null type gives an empty string.
     */
    public static String describeFeedEvent(FeedItem feedEvent) {
        String text = "";
        if (feedEvent == null)
            return text;

        FeedType type = feedEvent.getType();
        if (type == null)
            return text;

        switch (type) {
            case FEED_RELATIONSHIP_INVITE:
            case FEED_RELATIONSHIP_DECLINE:
            case FEED_RELATIONSHIP_CANCEL:
            case FEED_RELATIONSHIP_REMOVE:
            case FEED_RELATIONSHIP_CHANGE_ROLE: {
                BoardMember affected = feedEvent.getActor();
                // The email is shown only when the actor exists and is email-only. A missing actor
                // still goes through getFeedActorName.
                if (affected == null || !affected.isEmailOnly()) {
                    text = BoardTitleFormatter.getFeedActorName(feedEvent);
                } else {
                    text = affected.getEmail();
                }
            }
            break;
            case FEED_RELATIONSHIP_JOIN:
                text = d.a(BoardTitleFormatter.getMemberNames(feedEvent), ", ");
                break;
            case FEED_RELATIONSHIP_LEAVE: {
                // For a leave event the target member is named if present, by email when
                // email-only. Otherwise the feed's actor name is used.
                BoardMember actor = feedEvent.getTargetMember();
                if (actor != null) {
                    if (!actor.isEmailOnly()) {
                        text = BoardTitleFormatter.getMemberName(actor);
                    } else {
                        text = actor.getEmail();
                    }
                } else {
                    text = BoardTitleFormatter.getFeedActorName(feedEvent);
                }
            }
            break;
            case FEED_TODO_DUE_DATE_ARRIVE: {
                // Due-date events name the to-do instead of a person. Example: a to-do titled
                // Report gives "Report" in double quotes, and describeFeedEventFor then supplies
                // the is_due text. A missing to-do gives an empty pair of quotes.
                TodoItem todo = feedEvent.getTodo();
                if (todo != null) {
                    text = String.format("\"%s\"", todo.getTitle());
                } else {
                    text = "\"\"";
                }
            }
            break;
            default:
                text = BoardTitleFormatter.getFeedActorName(feedEvent);
                break;
        }

        return text;
    }

    /**
     * Tries the current user's display name, then full name, then email, taking the first
     * non-empty one, and formats it into the _Meet string. Used as the meet row subtitle when the
     * board title is empty.
     */
    private String getMeetTitle() {
        String name = UserManager.getInstance().getDisplayName();
        if (TextUtils.isEmpty(name))
            name = UserManager.getInstance().getFullName();
        if (TextUtils.isEmpty(name))
            name = UserManager.getInstance().getEmail();
        return AppContext.formatString(R.string._Meet, new Object[]{name});
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // The position indexes the visible list. A null item leaves the recycled row untouched.
        BoardItem item = (BoardItem) super.getItem(position);
        if (item == null)
            return;

        // The holder was attached by newView for the same view type, so the casts and field use
        // below rely on getItemViewType giving the same result here as when the row was created.
        ViewHolder mViewHolder = (ViewHolder) view.getTag();
        int type = getItemViewType(position);

        // update subtitle first
        final String desc = BoardTitleFormatter.getBoardTitle(item);
        if (TextUtils.isEmpty(desc))
            mViewHolder.subtitle.setText("");
        else
            mViewHolder.subtitle.setText(desc);

        // The time shows the last feed's timestamp, or the item's update time when there is no
        // feed.
        FeedItem feedItem = item.getLastFeed();
        if (feedItem != null) {
            mViewHolder.time.setText(formatTimestamp(feedItem.getTimestamp()));
        } else {
            mViewHolder.time.setText(formatTimestamp(item.getUpdatedTime()));
        }

        // then update different control as per different type
        switch (type) {
            case ITEM_TYPE_MEET: {
                if (TextUtils.isEmpty(desc)) {
                    mViewHolder.subtitle.setText(getMeetTitle());
                }
                // All three controls are hidden first, so a recycled row keeps no button from its
                // previous item. At most one case below shows them again: join or return comes
                // first, then an invitation, then start.
                mViewHolder.acceptButton.setVisibility(View.GONE);
                mViewHolder.rejectButton.setVisibility(View.GONE);
                mViewHolder.rightIcon.setVisibility(View.GONE);
                if (BoardTitleFormatter.canJoinMeet(item)) {
                    // Join or return to meet
                    mViewHolder.acceptButton.setVisibility(View.VISIBLE);
                    // A meet that is already the current one gets Return with action 4, which
                    // reopens the live meet screen instead of joining again.
                    if (LiveMeetManager.isCurrentMeet(item.getMeetId())) {
                        mViewHolder.acceptButton.setText(R.string.Return);
                        mViewHolder.acceptButton.setTag(new ActionTag(4, item));
                    } else {
                        mViewHolder.acceptButton.setText(R.string.Join);
                        mViewHolder.acceptButton.setTag(new ActionTag(1, item));
                    }
                } else if (BoardTitleFormatter.isMeetInvitation(item)) {
                    mViewHolder.acceptButton.setVisibility(View.VISIBLE);
                    mViewHolder.acceptButton.setTag(new ActionTag(0, item));
                    mViewHolder.acceptButton.setText(R.string.Accept);
                    mViewHolder.rejectButton.setVisibility(View.VISIBLE);
                    mViewHolder.rejectButton.setTag(new ActionTag(2, item));
                } else if (BoardTitleFormatter.canStartMeet(item)) {
                    mViewHolder.acceptButton.setVisibility(View.VISIBLE);
                    mViewHolder.acceptButton.setText(R.string.Start);
                    mViewHolder.acceptButton.setTag(new ActionTag(3, item));
                }

                mViewHolder.text.setVisibility(View.VISIBLE);
                final BoardMember creator = item.getHost();
                if (creator != null) {
                    String creatorName = BoardTitleFormatter.getMemberName(creator);
                    mViewHolder.text.setText(AppContext.formatString(R.string.Host_, new Object[]{creatorName}));
                } else {
                    mViewHolder.text.setText("");
                }

                long start = item.getScheduledStartTime();
                long end = item.getScheduledEndTime();
                // An in-progress meet shows In_Progress. Otherwise the scheduled start date and
                // time are shown in short form, and only when both start and end are non-zero.
                // Only the start time is displayed.
                if (item.isMeetInProgress()) {
                    mViewHolder.info.setText(AppContext.getString(R.string.In_Progress));
                } else if (start != 0 && end != 0) {
                    Date startDate = new Date(start);
                    mViewHolder.info.setText(String.format("%s %s",
                            DateFormat.getDateInstance(DateFormat.SHORT).format(startDate),
                            DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate)));
                } else {
                    mViewHolder.info.setText("");
                }
                mViewHolder.info.setVisibility(View.VISIBLE);
            }
            break;
            case ITEM_TYPE_CHAT: {
                // Chat and group rows use the same feed line and badge as binders but draw member
                // avatars instead of a thumbnail and skip the indicators, which bindIndicators
                // would ignore anyway.
                bindFeedDescription(mViewHolder, item);
                bindChatAvatar(mViewHolder, item.getMembers());
                bindBadgeCount(item, mViewHolder);
            }
            break;
            case ITEM_TYPE_GROUP_CHAT:
            case ITEM_TYPE_GROUP_CHAT2: {
                bindFeedDescription(mViewHolder, item);
                bindGroupAvatars(mViewHolder, item.getMembers());
                bindBadgeCount(item, mViewHolder);
            }
            break;
            case ITEM_TYPE_BINDER:
                // feeds
                bindFeedDescription(mViewHolder, item);
                bindIndicators(item, mViewHolder);
                bindBadgeCount(item, mViewHolder);
                break;
        }

        // Rows with no last feed are reset after the switch. Meet rows are skipped, so they keep
        // what the meet branch set. Tags are cleared as well, so
        // a recycled row cannot fire an old ActionTag. bindFeedDescription returns early on a null
        // feed, so without this block the row would keep the previous item's text.
        if (feedItem == null && type != ITEM_TYPE_MEET) {
            mViewHolder.info.setText("");
            mViewHolder.rightIcon.setImageDrawable(null);
            mViewHolder.time.setText(formatTimestamp(item.getUpdatedTime()));
            mViewHolder.text.setVisibility(View.GONE);
            mViewHolder.acceptButton.setTag(null);
            mViewHolder.rejectButton.setTag(null);
            mViewHolder.acceptButton.setVisibility(View.GONE);
            mViewHolder.rejectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the info line as the actor name and an action phrase, sets the favorite icon and the
     * accept and reject controls from the item's status, then binds the thumbnail. It returns
     * early when there is no last feed, and bindView resets that row after its switch.
     */
    private void bindFeedDescription(ViewHolder mViewHolder, BoardItem item) {
        FeedItem feed = item.getLastFeed();
        if (feed == null)
            return;

        mViewHolder.text.setVisibility(View.GONE);
        int icon = 0;
        FeedType type = feed.getType();
        String actor = describeFeedEvent(feed);
        String head;
        // A board comment gets a colon after the name so the comment text reads as speech.
        // Example: actor Ann and comment hi give "Ann: hi". Any other event gives "Ann " followed
        // by the action phrase.
        if (type == FeedType.FEED_BOARD_COMMENT) {
            head = String.format("%s: ", actor);
        } else {
            head = String.format("%s ", actor);
        }

        StringBuffer sb = new StringBuffer();
        sb.append(head);
        if (type == FeedType.FEED_BOARD_COMMENT) {
            Comment comment = feed.getComment();
            // When a comment event has no comment object the info line is cleared completely, name
            // included.
            if (comment != null) {
                sb.append(comment.getText());
                mViewHolder.info.setText(sb.toString());
            } else {
                mViewHolder.info.setText("");
            }
        } else if (type == FeedType.FEED_PAGES_COMMENT) {
            sb.append(AppContext.getString(R.string.commented_on_a_page_));
            mViewHolder.info.setText(sb.toString());
        } else if (type ==  FeedType.FEED_PAGES_ANNOTATION) {
            sb.append(AppContext.getString(R.string.annotated_a_page_));
            mViewHolder.info.setText(sb.toString());
        } else {
            // The three types handled above never reach describeFeedEventFor from here. Every
            // other type, including unknown ones, gets its phrase from there.
            String text = describeFeedEventFor(feed, item);
            sb.append(text);
            mViewHolder.info.setText(sb.toString());
        }

        // getFavoriteIcon returns one of two drawables and never 0, so the image branch below is
        // the one taken for items reached from here.
        icon = getFavoriteIcon(item);

        // update icon action
        mViewHolder.rightIcon.setTag(item);

        if (icon != 0) {
            mViewHolder.rightIcon.setImageResource(icon);
        } else {
            mViewHolder.rightIcon.setImageDrawable(null);
        }
        mViewHolder.rightIcon.setVisibility(View.VISIBLE);
        // Invited items show accept and reject with action codes 0 and 2 in place of the favorite
        // icon. Any other status clears the tags, so a hidden button from a reused row cannot fire
        // an old action.
        if (item.getStatus() == BoardStatus.BOARD_INVITED) {
            mViewHolder.rightIcon.setVisibility(View.GONE);

            // set accept button
            mViewHolder.acceptButton.setTag(new ActionTag(0, item));
            mViewHolder.rejectButton.setTag(new ActionTag(2, item));

            mViewHolder.acceptButton.setVisibility(View.VISIBLE);
            mViewHolder.rejectButton.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.rightIcon.setVisibility(View.VISIBLE);

            // set accept button
            mViewHolder.acceptButton.setTag(null);
            mViewHolder.rejectButton.setTag(null);

            mViewHolder.acceptButton.setVisibility(View.GONE);
            mViewHolder.rejectButton.setVisibility(View.GONE);
        }

        // bind thumbnail
        bindThumbnail(mViewHolder, item);
    }

    /**
     * Each indicator is null-checked because only the binder, chat and group layouts look these
     * views up. The to-do count text is set even when the count is zero and the view is hidden.
     */
    private void bindIndicators(BoardItem item, ViewHolder mViewHolder) {
        if (mViewHolder != null && item != null) {
            if (mViewHolder.notificationOff != null) {
                mViewHolder.notificationOff.setVisibility(
                        item.isNotificationOff() ? View.VISIBLE : View.GONE);
            }

            if (mViewHolder.alertingOff != null) {
                mViewHolder.alertingOff.setVisibility(item.isAlertingOff() ? View.VISIBLE : View.GONE);
            }

            if (mViewHolder.todoIndicator != null) {
                mViewHolder.todoIndicator.setVisibility(item.getTodoCount() > 0 ? View.VISIBLE : View.GONE);
                mViewHolder.todoIndicator.setText(String.valueOf(item.getTodoCount()));
            }
        }
    }

    /**
     * badge is set only for binder, chat and group layouts, so this must not be called for meet
     * rows. A count of zero or less hides the badge.
     */
    private void bindBadgeCount(BoardItem item, ViewHolder mViewHolder) {
        if (item.getUnreadCount() > 0) {
            mViewHolder.badge.setText(String.valueOf(item.getUnreadCount()));
            mViewHolder.badge.show();
        } else {
            mViewHolder.badge.hide();
        }
    }

    private void bindThumbnail(ViewHolder mViewHolder, BoardItem item) {
        // Chat and group layouts have no thumbnail view, so for them this returns without doing
        // anything.
        if (item == null || mViewHolder.thumbnail == null)
            return;
        mViewHolder.thumbnail.setVisibility(View.VISIBLE);
        // The border width is given as 1 dp and converted to pixels for the current display.
        mViewHolder.thumbnail.setBorderWidth(UiUtils.dpToPx(AppContext.getContext(), 1.0f));

        // With hideContent set, the item's thumbnail path is not passed on. The item's default
        // thumbnail is still handed to ImageLoader.
        final String thumbnailUrl = !hideContent ? item.getThumbnailPath() : "";
        ImageLoader.displayThumbnail(mViewHolder.thumbnail,
            thumbnailUrl, item.getDefaultThumbnail());
    }

    /**
     * Shows the first non-null member in list order who is not the current user, using the path of
     * that member's avatar URI, initials from ContactHelper and the online flag. If hideContent is
     * set, the list is null or no other member exists, the default avatar resource is shown
     * instead.
     */
    public void bindChatAvatar(ViewHolder mViewHolder, List<BoardMember> members) {
        if (mViewHolder.avatar == null)
            return;

        mViewHolder.avatar.setVisibility(View.VISIBLE);
        boolean bound = false;
        if (!hideContent && members != null) {
            // show the first member other than the current user
            for (BoardMember member : members) {
                if (member == null || member.isMyself())
                    continue;

                URI uri = member.getAvatarUri();
                String path = null;
                if (uri != null)
                    path = uri.getPath();
                mViewHolder.avatar.setAvatarPicture(path, ContactHelper.getInitials(member));
                mViewHolder.avatar.setOnline(member.isOnline());
                bound = true;
                break;
            }
        }

        if (!bound) {
            mViewHolder.avatar.setAvatarPictureResource(R.drawable.user_default_avatar);
        }
    }

    /**
     * Clears every slot, then fills slots in list order with members other than the current user
     * until the array is full. With hideContent set no member is drawn and only placeholders are
     * shown.
     */
    public void bindGroupAvatars(ViewHolder mViewHolder, List<BoardMember> members) {
        if (mViewHolder.avatars == null)
            return;

        for (int i = 0; i < mViewHolder.avatars.length; i++) {
            mViewHolder.avatars[i].setVisibility(View.GONE);
        }

        int shown = 0;
        if (members != null) {
            if (!hideContent) {
                for (BoardMember member : members) {
                    if (member == null)
                        continue;

                    if (!member.isMyself()) {
                        URI uri = member.getSmallAvatarUri();
                        String path = null;
                        if (uri != null)
                            path = uri.getPath();
                        mViewHolder.avatars[shown].setVisibility(View.VISIBLE);
                        mViewHolder.avatars[shown].setAvatarPicture(path, ContactHelper.getInitials(member));
                        mViewHolder.avatars[shown].setOnline(member.isOnline());
                        shown++;
                    }
                    if (shown >= mViewHolder.avatars.length)
                        break;
                }
            }

            // fill the remaining slots with placeholders
            for (int i = shown; i < Math.min(4, members.size() - 1); i++) {
                mViewHolder.avatars[i].setVisibility(View.VISIBLE);
                mViewHolder.avatars[i].setAvatarPicture(null, null);
                mViewHolder.avatars[i].setOnline(false);
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        ViewHolder mViewHolder = new ViewHolder();
        View rowView = null;

        int itemType = getItemViewType(position);
        switch (itemType) {
            case ITEM_TYPE_MEET:
                // Meet rows get no badge, avatars or indicator views, so bindView never calls
                // bindBadgeCount or bindIndicators for them.
                rowView = LayoutInflater.from(context).inflate(R.layout.timeline_item_meet, null);
                mViewHolder.thumbnail = (RoundedImageView)rowView.findViewById(R.id.iv_thumbnail);
                mViewHolder.time = (TextView)rowView.findViewById(R.id.time);
                mViewHolder.subtitle = (TextView)rowView.findViewById(R.id.text2);
                mViewHolder.text = (TextView)rowView.findViewById(R.id.text);
                mViewHolder.info = (TextView)rowView.findViewById(R.id.info);
                mViewHolder.rightIcon = (ImageView)rowView.findViewById(R.id.right_icon);
                mViewHolder.rightIcon.setOnClickListener(this);
                mViewHolder.acceptButton = (Button)rowView.findViewById(R.id.btn_accept);
                mViewHolder.acceptButton.setOnClickListener(this);
                mViewHolder.rejectButton = (ImageButton)rowView.findViewById(R.id.btn_reject);
                mViewHolder.rejectButton.setOnClickListener(this);
                break;
            case ITEM_TYPE_BINDER:
                rowView = LayoutInflater.from(context).inflate(R.layout.timeline_item_binder, null);
                final View badgeHolder = rowView.findViewById(R.id.badge_holder);
                // The badge is created from code and attached to badge_holder rather than
                // inflated. The same white, centred style with a minimum width of 40 is repeated
                // for each badge-bearing layout.
                mViewHolder.badge = new BadgeView(context, badgeHolder);
                mViewHolder.badge.setBackgroundResource(R.drawable.badge_bg);
                mViewHolder.badge.setTextColor(Color.WHITE);
                mViewHolder.badge.setMinWidth(40);
                mViewHolder.badge.setGravity(Gravity.CENTER);

                mViewHolder.thumbnail = (RoundedImageView)rowView.findViewById(R.id.iv_thumbnail);
                mViewHolder.time = (TextView)rowView.findViewById(R.id.time);
                mViewHolder.subtitle = (TextView)rowView.findViewById(R.id.text2);
                mViewHolder.text = (TextView)rowView.findViewById(R.id.text);
                mViewHolder.info = (TextView)rowView.findViewById(R.id.info);
                mViewHolder.rightIcon = (ImageView)rowView.findViewById(R.id.right_icon);
                mViewHolder.rightIcon.setOnClickListener(this);
                mViewHolder.acceptButton = (Button)rowView.findViewById(R.id.btn_accept);
                mViewHolder.acceptButton.setOnClickListener(this);
                mViewHolder.rejectButton = (ImageButton)rowView.findViewById(R.id.btn_reject);
                mViewHolder.rejectButton.setOnClickListener(this);
                mViewHolder.notificationOff = (ImageView)rowView.findViewById(R.id.iv_notification_off);
                mViewHolder.alertingOff = (ImageView)rowView.findViewById(R.id.iv_alerting_off);
                mViewHolder.todoIndicator = (TextView) rowView.findViewById(R.id.iv_todo_indicator);
                break;
            case ITEM_TYPE_CHAT:
                rowView = LayoutInflater.from(context).inflate(R.layout.timeline_item_chat, null);
                final View badgeHolder2 = rowView.findViewById(R.id.badge_holder);
                mViewHolder.badge = new BadgeView(context, badgeHolder2);
                mViewHolder.badge.setBackgroundResource(R.drawable.badge_bg);
                mViewHolder.badge.setTextColor(Color.WHITE);
                mViewHolder.badge.setMinWidth(40);
                mViewHolder.badge.setGravity(Gravity.CENTER);

                mViewHolder.avatar = (MXAvatarImageView)rowView.findViewById(R.id.iv_avatar);
                mViewHolder.time = (TextView)rowView.findViewById(R.id.time);
                mViewHolder.subtitle = (TextView)rowView.findViewById(R.id.text2);
                mViewHolder.text = (TextView)rowView.findViewById(R.id.text);
                mViewHolder.info = (TextView)rowView.findViewById(R.id.info);
                mViewHolder.rightIcon = (ImageView)rowView.findViewById(R.id.right_icon);
                mViewHolder.rightIcon.setOnClickListener(this);
                mViewHolder.acceptButton = (Button)rowView.findViewById(R.id.btn_accept);
                mViewHolder.acceptButton.setOnClickListener(this);
                mViewHolder.rejectButton = (ImageButton)rowView.findViewById(R.id.btn_reject);
                mViewHolder.rejectButton.setOnClickListener(this);
                mViewHolder.notificationOff = (ImageView)rowView.findViewById(R.id.iv_notification_off);
                mViewHolder.alertingOff = (ImageView)rowView.findViewById(R.id.iv_alerting_off);
                mViewHolder.todoIndicator = (TextView) rowView.findViewById(R.id.iv_todo_indicator);
                break;
            case ITEM_TYPE_GROUP_CHAT:
            case ITEM_TYPE_GROUP_CHAT2:
                if (itemType == ITEM_TYPE_GROUP_CHAT) {
                    rowView = LayoutInflater.from(context).inflate(R.layout.timeline_item_group_chat, null);
                } else {
                    rowView = LayoutInflater.from(context).inflate(R.layout.timeline_item_group_chat2, null);
                }
                final View badgeHolder3 = rowView.findViewById(R.id.badge_holder);
                mViewHolder.badge = new BadgeView(context, badgeHolder3);
                mViewHolder.badge.setBackgroundResource(R.drawable.badge_bg);
                mViewHolder.badge.setTextColor(Color.WHITE);
                mViewHolder.badge.setMinWidth(40);
                mViewHolder.badge.setGravity(Gravity.CENTER);

                // The slot count matches the layout: four for larger groups and two for
                // three-member chats, which show the two members other than the current user.
                mViewHolder.avatars = new MXAvatarImageView[itemType == ITEM_TYPE_GROUP_CHAT ? 4 : 2];
                mViewHolder.avatars[0] = (MXAvatarImageView)rowView.findViewById(R.id.iv_avatar0);
                mViewHolder.avatars[1] = (MXAvatarImageView)rowView.findViewById(R.id.iv_avatar1);
                if (itemType == ITEM_TYPE_GROUP_CHAT) {
                    mViewHolder.avatars[2] = (MXAvatarImageView)rowView.findViewById(R.id.iv_avatar2);
                    mViewHolder.avatars[3] = (MXAvatarImageView)rowView.findViewById(R.id.iv_avatar3);
                }
                mViewHolder.time = (TextView)rowView.findViewById(R.id.time);
                mViewHolder.subtitle = (TextView)rowView.findViewById(R.id.text2);
                mViewHolder.text = (TextView)rowView.findViewById(R.id.text);
                mViewHolder.info = (TextView)rowView.findViewById(R.id.info);
                mViewHolder.rightIcon = (ImageView)rowView.findViewById(R.id.right_icon);
                mViewHolder.rightIcon.setOnClickListener(this);
                mViewHolder.acceptButton = (Button)rowView.findViewById(R.id.btn_accept);
                mViewHolder.acceptButton.setOnClickListener(this);
                mViewHolder.rejectButton = (ImageButton)rowView.findViewById(R.id.btn_reject);
                mViewHolder.rejectButton.setOnClickListener(this);
                mViewHolder.notificationOff = (ImageView)rowView.findViewById(R.id.iv_notification_off);
                mViewHolder.alertingOff = (ImageView)rowView.findViewById(R.id.iv_alerting_off);
                mViewHolder.todoIndicator = (TextView) rowView.findViewById(R.id.iv_todo_indicator);
                break;
        }

        // Subtitle and info are forced to one line with an end ellipsis, so long titles and feed
        // text cannot change the row height.
        if (mViewHolder.subtitle != null) {
            mViewHolder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
            mViewHolder.subtitle.setHorizontallyScrolling(true);
            mViewHolder.subtitle.setLines(1);
        }
        if (mViewHolder.info != null) {
            mViewHolder.info.setEllipsize(TextUtils.TruncateAt.END);
            mViewHolder.info.setHorizontallyScrolling(true);
            mViewHolder.info.setLines(1);
        }

        // bindView reads the holder back from this tag, so every layout that is inflated must get
        // one. No branch leaves rowView null for the five known types.
        if (rowView != null)
            rowView.setTag(mViewHolder);

        ViewRecycler.register(this, rowView);
        return rowView;
    }

    /**
     * Builds the action phrase that follows the actor name from describeFeedEvent. A null event or
     * a null type gives an empty string. Several cases call item.isChat() or item.getMembers(), so
     * item must not be null for those types.
     */
    public static String describeFeedEventFor(FeedItem feedEvent, BoardItem item) {
        String text = "";
        if (feedEvent == null)
            return text;

        FeedType type = feedEvent.getType();
        if (type == null)
            return text;

        switch (type) {
            case FEED_BOARD_NAME_CHANGE:
                text = AppContext.formatString(R.string.renamed_this_binder_to,
                        new Object[]{feedEvent.getNewBoardName()});
                break;
            case FEED_BOARD_CREATE:
                // For a two-member chat the phrase names the first member whose user id differs
                // from the feed's actor id. A null member list leaves the text empty. Chats with
                // another member count read as a new group chat, and non-chat items as a created
                // binder.
                if (item.isChat()) {
                    if (item.getMemberCount() == 2) {
                        List<BoardMember> activeMembers = item.getMembers();
                        if (activeMembers == null)
                            break;

                        BoardMember invitedMember = null;
                        for (BoardMember member: activeMembers) {
                            if (!TextUtils.equals(member.getUserId(), feedEvent.getActorId())) {
                                invitedMember = member;
                                break;
                            }
                        }

                        if (invitedMember != null) {
                            String memberName = BoardTitleFormatter.getMemberName(invitedMember);
                            text = AppContext.formatString(R.string.has_invited_to_join_this_chat, new Object[]{memberName});
                        }
                    } else {
                        text = AppContext.getString(R.string.has_started_a_new_group_chat);
                    }
                } else {
                    text = AppContext.getString(R.string.created_binder);
                }
                break;
            case FEED_PAGES_ANNOTATION:
                text = AppContext.getString(R.string.annotated_a_page);
                break;
            case FEED_PAGES_CREATE:
            case FEED_PAGES_CREATE_WITH_ANNOTATION: {
                List<Page> pages = feedEvent.getPages();
                int pagesNum = pages != null ? pages.size() : 0;
                // A multi-page event shows the count, for example 3 pages gives added_new_pages
                // with 3. With zero or one page the single page decides the phrase. Each page type
                // has its own string, unsupported and PDF pages share the file string, and any
                // other type or a missing page gives the generic added-page text.
                if (pagesNum > 1) {
                    text = AppContext.formatString(R.string.added_new_pages,
                            new Object[]{pages.size()});
                    break;
                }
                Page page = feedEvent.getPage();
                if (page == null) {
                    text = AppContext.getString(R.string.added_a_new_page);
                    break;
                }

                PageType ptype = page.getType();
                if (ptype == PageType.PAGE_TYPE_WHITEBOARD) {
                    text = AppContext.getString(R.string.added_a_whiteboard);
                } else if (ptype == PageType.PAGE_TYPE_IMAGE) {
                    text = AppContext.getString(R.string.added_a_photo);
                } else if (ptype == PageType.PAGE_TYPE_WEB) {
                    text = AppContext.getString(R.string.added_a_note);
                } else if (ptype == PageType.PAGE_TYPE_VIDEO) {
                    text = AppContext.getString(R.string.added_a_video);
                } else if (ptype == PageType.PAGE_TYPE_AUDIO) {
                    text = AppContext.getString(R.string.added_an_audio);
                } else if (ptype == PageType.PAGE_TYPE_URL) {
                    text = AppContext.getString(R.string.added_a_link_);
                } else if (ptype == PageType.PAGE_TYPE_NOTE) {
                    text = AppContext.getString(R.string.recorded_a_video_clip);
                } else if (ptype == PageType.PAGE_TYPE_NOT_SUPPORTED || ptype == PageType.PAGE_TYPE_PDF) {
                    text = AppContext.getString(R.string.added_a_file);
                } else {
                    text = AppContext.getString(R.string.added_a_new_page);
                }
                break;
            }
            case FEED_PAGES_DELETE: {
                List<Page> pages = feedEvent.getPages();
                if (pages != null && pages.size() > 1) {
                    text = AppContext.formatString(R.string.removed_pages, new Object[]{pages.size()});
                } else {
                    text = AppContext.getString(R.string.removed_a_page);
                }
            }
            break;
            case FEED_PAGES_VIEW: {
                // Only a first page of web type produces a phrase. Any other view event leaves the
                // text empty.
                List<Page> pages = feedEvent.getPages();
                if (pages != null && pages.size() > 0) {
                    Page p = pages.get(0);
                    if (p != null && p.getType() == PageType.PAGE_TYPE_WEB) {
                        text = AppContext.getString(R.string.updated_a_Note);
                        break;
                    }
                }
            }
            break;
            // Java allows default anywhere in a switch. This branch handles every type without its
            // own case, and since each case ends in break, its position does not change what is
            // chosen. It shows a count for more than one page and the singular viewed_page text
            // otherwise.
            default: {
                // We do not care the actual pages
                List<Page> pages = feedEvent.getPages();
                if (pages != null && pages.size() > 1) {
                    text = AppContext.formatString(R.string.viewed_pages_, new Object[]{pages.size()});
                } else {
                    text = AppContext.getString(R.string.viewed_page);
                }
            }
            break;
            case FEED_RELATIONSHIP_DECLINE:
                if (item.isChat()) {
                    text = AppContext.getString(R.string.declined_to_join_this_chat);
                } else {
                    text = AppContext.getString(R.string.declined_to_join_this_binder);
                }
                break;
            case FEED_RELATIONSHIP_CANCEL:
                text = AppContext.formatString(R.string.cancelled_the_invitation_to, new Object[]{getActorName(feedEvent)});
                break;
            case FEED_RELATIONSHIP_INVITE: {
                List<String> invitees = BoardTitleFormatter.getMemberNames(feedEvent);
                if (item.isChat()) {
                    text = AppContext.formatString(R.string.invited_to_join_this_chat, new Object[]{d.a(invitees, ", ")});
                } else {
                    text = AppContext.formatString(R.string.invited_to_join_this_binder, new Object[]{d.a(invitees, ", ")});
                }
            }
            break;
            case FEED_RELATIONSHIP_REMOVE: {
                if (item.isChat()) {
                    text = AppContext.formatString(R.string.removed_from_this_chat, new Object[]{getActorName(feedEvent)});
                } else {
                    text = AppContext.formatString(R.string.removed_from_this_binder, new Object[]{getActorName(feedEvent)});
                }
            }
            break;
            case FEED_RELATIONSHIP_LEAVE:
                if (item.isChat()) {
                    text = AppContext.getString(R.string.left_this_chat);
                } else {
                    text =  AppContext.getString(R.string.left_this_binder);
                }
                break;
            case FEED_RELATIONSHIP_JOIN:
                if (item.isChat()) {
                    text =  AppContext.getString(R.string.joined_this_chat);
                } else {
                    text =  AppContext.getString(R.string.joined_this_group);
                }
                break;
            case FEED_EMAIL_RECEIVE:
                text = AppContext.getString(R.string.sent_a_message_via_email);
                break;
            case FEED_RELATIONSHIP_CHANGE_ROLE: {
                // The role comes from the target member. When there is no target member, the role
                // stays BOARD_NO_ACCESS and the generic changed_roles text is used. Read gives the
                // viewer text and read-write gives the editor text.
                BoardRole newRole = BoardRole.BOARD_NO_ACCESS;
                BoardMember actor = feedEvent.getTargetMember();
                if (actor != null) {
                    newRole = actor.getRole();
                }
                if (BoardRole.BOARD_READ == newRole) {
                    text = AppContext.formatString(R.string.changed_role_to_viewer,
                            new Object[]{getActorName(feedEvent)});
                } else if (BoardRole.BOARD_READ_WRITE == newRole) {
                    text = AppContext.formatString(R.string.changed_role_to_editor,
                            new Object[]{getActorName(feedEvent)});
                } else {
                    text = AppContext.formatString(R.string.changed_roles,
                            new Object[]{getActorName(feedEvent)});
                }
                break;
            }
            case FEED_TODO_CREATE:
                text = AppContext.getString(R.string.added_a_to_do_item);
                break;
            case FEED_TODO_DELETE:
                text = AppContext.getString(R.string.deleted_a_to_do_item);
                break;
            case FEED_TODO_ASSIGN: {
                // With no target member the assign event leaves the text empty.
                BoardMember invitee = feedEvent.getTargetMember();
                if (invitee != null) {
                    final String inviteeName = BoardTitleFormatter.getMemberName(invitee);
                    text = AppContext.formatString(R.string.assigned_a_to_do_item_to_, new Object[]{inviteeName});
                }
            }
            break;
            case FEED_TODO_COMMENT:
                text = AppContext.getString(R.string.commented_a_to_do_item);
                break;
            case FEED_TODO_DUE_DATE:
                text = AppContext.getString(R.string.set_due_date_to_a_to_do_item);
                break;
            case FEED_TODO_ATTACHMENT:
                text = AppContext.getString(R.string.updated_the_attachment_to_a_to_do_item);
                break;
            case FEED_TODO_COMPLETE:
                text = AppContext.getString(R.string.completed_a_to_do_item);
                break;
            case FEED_TODO_UPDATE:
                text = AppContext.getString(R.string.updated_a_to_do_item);
                break;
            case FEED_TODO_REOPEN:
                text = AppContext.getString(R.string.reopened_a_to_do_item);
                break;
            case FEED_TODO_DUE_DATE_ARRIVE:
                text = AppContext.getString(R.string.is_due);
                break;
            case FEED_PAGES_COMMENT: {
                // A video page comment reads as a recorded video. A missing comment object leaves
                // the text empty.
                Comment commentItem = feedEvent.getPageComment();
                if (commentItem != null) {
                    if (commentItem.isVideo()) {
                        text = AppContext.getString(R.string.recorded_a_video);
                    } else {
                        text = AppContext.getString(R.string.commented_on_a_page);
                    }
                }
            }
            break;
        }

        return text;
    }

    /**
     * Despite its name, this returns the target member of the event, by email when that member is
     * email-only. It returns an empty string when either the event or the target is missing.
     */
    private static String getActorName(FeedItem feedEvent) {
        if (feedEvent == null)
            return "";

        String actor = "";
        BoardMember member = feedEvent.getTargetMember();
        if (member != null) {
            if (!member.isEmailOnly()) {
                actor = BoardTitleFormatter.getMemberName(member);
            } else {
                actor = member.getEmail();
            }
        }
        return actor;
    }

    /**
     * Returns the selected favorite drawable for favorite items and the plain one otherwise,
     * including for a null item.
     */
    private int getFavoriteIcon(BoardItem item) {
        int rt = R.drawable.topiclist_favorite;
        if (item != null && item.isFavorite()) {
            rt = R.drawable.topiclist_favorite_selected;
        }
        return rt;
    }

    /**
     * Timestamps are in milliseconds. Today's values show only the time, with the 12- or 24-hour
     * flag taken from DeviceUtils. Older values show an abbreviated numeric date with the year and
     * no time.
     */
    private String formatTimestamp(long timestamp) {
        String ts = null;
        if (DateUtils.isToday(timestamp)) {
            ts = DateUtils.formatDateTime(AppContext.getContext(), timestamp,
                    DateUtils.FORMAT_SHOW_TIME | DeviceUtils.getTimeFormatFlag() | DateUtils.FORMAT_NUMERIC_DATE);
        } else {
            ts = DateUtils.formatDateTime(AppContext.getContext(), timestamp,
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        }
        return ts;
    }

    @Override
    protected boolean acceptsItem(Object obj) {
        // The cast means every list entry handed to the base filter must be a BoardItem.
        BoardItem binder = (BoardItem) obj;
        if (matchesFilter(binder)) {
            return true;
        }

        return false;
    }

    /**
     * With no filter text, only filterType applies: 1 keeps favorites, 2 keeps items with
     * hasBadge, and any other value keeps everything. With text, the board title must contain it,
     * compared in lower case with the English locale, and filterType 1 or 2 adds its own
     * condition. An empty title never matches text. Example: text pro and title Project Plan
     * match.
     */
    protected boolean matchesFilter(BoardItem item) {
        if (TextUtils.isEmpty(filterText)) {
            if (filterType == 1) {
                return item.isFavorite();
            } else if (filterType == 2) {
                return item.hasBadge();
            }

            return true;
        }

        // Check Title first
        final String title = BoardTitleFormatter.getBoardTitle(item);
        if (TextUtils.isEmpty(title))
            return false;

        boolean accepted = title.toLowerCase(Locale.ENGLISH)
                .indexOf(filterText.toString().toLowerCase(Locale.ENGLISH)) != -1;
        if (filterType == 1) {
            return item.isFavorite() && accepted;
        } else if (filterType == 2) {
            return item.hasBadge() && accepted;
        }

        return accepted;
    }

    @Override
    public Filter getFilter() {
        // One Filter is created lazily and reused. Android runs performFiltering off the UI thread
        // and publishResults on it, so lists shared with the adapter are copied under lock.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults results = new FilterResults();

                    // The first filter run keeps a copy of the full list in originalItems. From
                    // then on every filter starts from that copy, while items holds only the last
                    // published subset.
                    if (originalItems == null) {
                        synchronized (lock) {
                            originalItems = new ArrayList<BoardItem>(items);
                        }
                    }

                    // An empty constraint filters on filterType alone. Favorites use isFavorite,
                    // but type 2 here keeps items whose unread count is above zero rather than
                    // calling hasBadge. A filterType other than 0, 1 or 2 returns results without
                    // setting values or count.
                    if (constraint == null || constraint.length() == 0) {
                        if (filterType == 0) {
                            final ArrayList<BoardItem> values;
                            synchronized (lock) {
                                values = new ArrayList<BoardItem>(originalItems);
                            }
                            results.values = values;
                            results.count = values.size();
                        } else if (filterType == 1) {
                            final ArrayList<BoardItem> values;
                            synchronized (lock) {
                                values = new ArrayList<BoardItem>(originalItems);
                            }
                            final int count = values.size();
                            final ArrayList<BoardItem> newValues = new ArrayList<BoardItem>();

                            for (int i = 0; i < count; i++) {
                                BoardItem value = values.get(i);
                                if (value != null && value.isFavorite()) {
                                    newValues.add(value);
                                }
                            }
                            results.values = newValues;
                            results.count = newValues.size();
                        } else if (filterType == 2) {
                            final ArrayList<BoardItem> values;
                            synchronized (lock) {
                                values = new ArrayList<BoardItem>(originalItems);
                            }
                            final int count = values.size();
                            final ArrayList<BoardItem> newValues = new ArrayList<BoardItem>();

                            for (int i = 0; i < count; i++) {
                                BoardItem value = values.get(i);
                                if (value != null && value.getUnreadCount() > 0) {
                                    newValues.add(value);
                                }
                            }
                            results.values = newValues;
                            results.count = newValues.size();
                        }
                        return results;
                    }

                    final ArrayList<BoardItem> values;
                    synchronized (lock) {
                        values = new ArrayList<BoardItem>(originalItems);
                    }

                    final int count = values.size();
                    final ArrayList<BoardItem> newValues = new ArrayList<BoardItem>();

                    // matchesFilter reads the filterText field rather than the constraint
                    // argument, so the constraint only decides which of the two paths runs.
                    for (int i = 0; i < count; i++) {
                        BoardItem value = values.get(i);
                        if (matchesFilter(value)) {
                            newValues.add(value);
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The published list replaces items, leaving originalItems as the full source.
                    // An empty result calls notifyDataSetInvalidated instead of
                    // notifyDataSetChanged.
                    items = (List<BoardItem>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return filter;
    }

    @Override
    public void onClick(View v) {
        // Only the accept button, the reject button and the right icon register this listener. The
        // tag type differs by view: an ActionTag on both buttons and a BoardItem on the icon.
        int id = v.getId();
        if (id == R.id.btn_accept) {
            ActionTag action = (ActionTag) v.getTag();
            if (action != null) {
                if (action.action == 0) {
                    // accept invitation
                    acceptInvite(action.item);
                } else if (action.action == 1) {
                    // join meet
                    joinMeetButtonPressed(action.item);
                } else if (action.action == 3) {
                    // start meet
                    startMeet(action.item);
                } else if(action.action == 4) {
                    LiveMeetActivity.startLiveMeet2(getAdapterContext());
                }
            }
        } else if (id == R.id.btn_reject) {
            ActionTag action = (ActionTag) v.getTag();
            // The reject button acts only on code 2, so a tag carrying another code does nothing
            // there.
            if (action != null && action.action == 2) {
                // reject invitation
                rejectInvite(action.item);
            }
        } else if (id == R.id.right_icon) {
            // toggle favorites
            BoardItem item = (BoardItem) v.getTag();
            if (item != null) {
                boolean favorites = item.isFavorite();
                // The adapter does not change the item or the icon here. It only asks the binder
                // controller to store the flipped value.
                BinderManager2.getInstance().getBinderController().setFavorite(item, !favorites);
            }
        }
    }

    private void startMeet(BoardItem item) {
        LiveMeetManager lmMgr = LiveMeetManager.getInstance();
        // The start request is sent only when a LiveMeetManager instance exists. The live meet
        // screen opens from the callback once the meet has started, not at the moment the button
        // is pressed.
        if (lmMgr != null) {
            // start
            LiveMeetManager.startMeet(item, new LiveMeetManager.MeetStartListener() {
                @Override
                public void onMeetStarted(String meetId, BinderFileSource file) {
                    // enter to live meet page.
                    LiveMeetActivity.startLiveMeet2(getAdapterContext());
                }
            });
        }
    }

    private void joinMeetButtonPressed(BoardItem item) {
        // join the meet
        LiveMeetManager.joinMeet(item, null);
    }

    /**
     * The invitation is accepted through the session's current binder when there is one. Non-meet
     * items then open their conversation even when no current binder was found.
     */
    private void acceptInvite(BoardItem item) {
        Binder binder = SessionManager.getInstance().getCurrentBinder();
        if (binder != null) {
            binder.acceptInvitation(item);
        }

        if (item != null && !item.isMeet()) {
            // open the conversation
            MXConversationActivity.openBinder(getAdapterContext(), item);
        }
    }

    /**
     * Declines through the session's current binder. With no current binder the tap has no effect.
     */
    private void rejectInvite(BoardItem item) {
        Binder binder = SessionManager.getInstance().getCurrentBinder();
        if (binder != null) {
            binder.declineInvitation(item);
        }
    }

    /**
     * Adds up the unread counts of the entries the base class reports through getCount and
     * getItem, holding the same lock the Filter uses while copying lists. Null entries are
     * skipped.
     */
    public int getUnreadTotal() {
        int cnt = 0;
        synchronized (lock) {
            final int count = super.getCount();
            BoardItem value = null;
            for (int i = 0; i < count; i++) {
                value = (BoardItem) super.getItem(i);
                if (value != null) {
                    cnt += value.getUnreadCount();
                }
            }
        }
        return cnt;
    }

    /**
     * These values index the five row layouts and must stay within 0 to getViewTypeCount() - 1, as
     * Android list adapters require.
     */
    private static final int ITEM_TYPE_MEET = 0;
    private static final int ITEM_TYPE_BINDER = 1;
    private static final int ITEM_TYPE_CHAT = 2;
    private static final int ITEM_TYPE_GROUP_CHAT = 3;
    private static final int ITEM_TYPE_GROUP_CHAT2 = 4;

    @Override
    public int getViewTypeCount() {
        // Must equal the number of ITEM_TYPE constants, because the list recycles rows per view
        // type.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Defaults to the binder type, which covers a null item and a chat whose member list is
        // null.
        int type = 1;
        BoardItem binder = (BoardItem)super.getItem(position);
        if (binder == null) {
            return type;
        }

        if (binder.isMeet()) {
            type = ITEM_TYPE_MEET;
            return type;
        }

        if (binder.isChat()) {
            List<BoardMember> members = binder.getMembers();
            // Chats with more than two members are group chats. Exactly three members use the
            // two-avatar layout. Example: 5 members give ITEM_TYPE_GROUP_CHAT with four slots. Two
            // or fewer members use the single-avatar chat layout.
            if (members != null && members.size() > 2) {

                if (members != null && members.size() == 3) {
                    type = ITEM_TYPE_GROUP_CHAT2;
                } else {
                    type = ITEM_TYPE_GROUP_CHAT;
                }
            } else if (members != null) {
                type = ITEM_TYPE_CHAT;
            }
        } else {
            type = ITEM_TYPE_BINDER;
        }

        return type;
    }

    @Override
    public boolean isEmpty() {
        // Once a filter has run, emptiness is judged on the full list, so a filter with no matches
        // does not make the adapter report itself as empty.
        if (originalItems != null)
            return originalItems.isEmpty();

        return super.isEmpty();
    }

}
