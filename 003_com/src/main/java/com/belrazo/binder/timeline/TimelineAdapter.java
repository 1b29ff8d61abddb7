/*
 * Renders a timeline list of boards, which are binders, one-to-one chats, group chats and meets,
 * each row a BoardItem3, in five row layouts chosen by getItemViewType. newView inflates the
 * layout for a row's type and caches its widgets in a ViewHolder, and bindView then fills those
 * widgets from the item's last feed, members, unread count and meet schedule. Every add, replace
 * or filter pass re-sorts the rows with timelineSorter: pending invites come first by member
 * status, then the newest activity. Filtering copies the full list into originalItems and
 * publishes a subset into items. Row buttons carry a ButtonTag or the item itself as their view
 * tag, and the adapter, as the shared click listener, turns that tag into a join, leave, meet or
 * favorite action.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.board.BinderTypes.BoardMemberStatus;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.TeamGroupInfo;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.EllipsizedMultilineTextView;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.RoundedImageView;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;


/**
 * Works directly on the inherited items, originalItems, lock, constraint and filter fields.
 * performFiltering fills originalItems from items when it is null, so from then on originalItems
 * is the full set and items is only the visible subset. Methods that must see every board, such as
 * containsItem, findItemById and isEmpty, therefore read originalItems first when it exists.
 */
public class TimelineAdapter extends FilterableArrayAdapter implements View.OnClickListener {
    private static final String TAG = TimelineAdapter.class.getSimpleName();
    /**
     * When true, bindThumbnail passes an empty url to the loader, and the chat and group binders
     * skip per-member pictures. The setter does not refresh the list, so the change shows only as
     * rows are bound again.
     */
    private boolean hideAvatars = false;

    public void setHideAvatars(boolean hideAvatars) {
        this.hideAvatars = hideAvatars;
    }

    /**
     * Read only by the FILTER_MODE_BY_ASSIGN branch of performFiltering, where null gives an empty
     * result. The type is written in full because the imported ContactItem is a different class
     * from the contacts package.
     */
    private com.belrazo.binder.board.ContactItem filterOptions;

    public void setFilterOptions(com.belrazo.binder.board.ContactItem filterOptions) {
        this.filterOptions = filterOptions;
    }

    /**
     * With no search text, performFiltering handles all four modes. With text, matchesFilter only
     * narrows further for favorites and unreads, so BY_ASSIGN plus text behaves like NONE plus
     * text.
     */
    private static final int FILTER_MODE_NONE = 0;
    private static final int FILTER_MODE_FAVORITES = 1;
    private static final int FILTER_MODE_UNREADS = 2;
    private static final int FILTER_MODE_BY_ASSIGN = 3;

    /**
     * Changed only through setFilterMode, which re-runs the filter at once.
     */
    private int filterMode = FILTER_MODE_NONE;
    /**
     * Compared against each row's board key in highlightSelected, and only in two-pane layouts.
     * Setting it does not rebind, so the highlight moves on the next bind.
     */
    private String selectedItemId;

    /**
     * Scratch objects that each comparison in timelineSorter overwrites, so a sort needs no new
     * Time per comparison. Every sort on this adapter shares them.
     */
    private Time time1 = new Time();
    private Time time2 = new Time();

    /**
     * Seeds the adapter with every user from UserContactModel, then sorts. The sort here sees a
     * non-null timelineSorter because instance field initializers run right after the super call
     * returns.
     */
    public TimelineAdapter(Context context) {
        super(context, UserContactModel.getInstance().getAllUsers());
        super.sort(timelineSorter);
    }

    public int getFilterMode() {
        return filterMode;
    }

    /**
     * Takes effect at once through applyFilter, so the current search text is re-applied under the
     * new mode.
     */
    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
        super.applyFilter();
    }

    public void setSelectedItemId(String selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    /**
     * Checks the full list when a filter has run, so a board hidden by the filter still counts as
     * present and is not added twice. Boards are matched with isSameBoard, not equals, and null
     * entries are skipped. With no list at all it answers false.
     */
    private boolean containsItem(BoardItem3 item) {
        List<BoardItem3> source = (originalItems != null) ? originalItems : items;
        if (source == null) {
            return false;
        }

        for (BoardItem3 i : source) {
            if (i == null) {
                continue;
            }

            if (i.isSameBoard(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A duplicate is ignored and the list is not re-sorted. A new item is added and then sorted
     * into place.
     */
    public void addItem(BoardItem3 item) {
        if (!containsItem(item)) {
            super.add(item);
            super.sort(timelineSorter);
        }
    }

    /**
     * Unlike addItem, this sorts even when the board is already present, so it can also re-order
     * the list after an existing item's times or status have changed.
     */
    public void appendItem(BoardItem3 item) {
        if (!containsItem(item)) {
            super.add(item);
        }
        super.sort(timelineSorter);
    }

    /**
     * Removes the first matching board from both the full list and the visible list, so a later
     * filter pass cannot bring it back. Each loop breaks straight after removing, because removing
     * from a list inside its for-each and then going on would throw
     * ConcurrentModificationException. Only one entry per list is removed, even if duplicates
     * exist.
     */
    public void removeItem(BoardItem3 item) {
        if (originalItems != null) {
            for (BoardItem3 i : (List<BoardItem3>) originalItems) {
                if (i == null) {
                    continue;
                }

                if (i.isSameBoard(item)) {
                    originalItems.remove(i);
                    break;
                }
            }
        }

        if (items != null) {
            for (BoardItem3 i : (List<BoardItem3>) items) {
                if (i == null) {
                    continue;
                }

                if (i.isSameBoard(item)) {
                    super.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Looks the item up only in the visible list. If it is filtered out, getPosition gives -1 and
     * nothing changes, and originalItems is never updated here. When found, the new object takes
     * that slot and the list is re-sorted because its times may differ.
     */
    public void replaceItem(BoardItem3 item) {
        int pos = super.getPosition(item);
        if (pos != -1) {
            items.set(pos, item);
            super.sort(timelineSorter);
        }
    }

    public static String getFeedTitle(FeedItem feed) {
        if (feed == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        FeedType type = feed.getType();
        if (type == null) {
            return "";
        }

        switch (type) {
            case FEED_RELATIONSHIP_INVITE:
            case FEED_RELATIONSHIP_DECLINE:
            case FEED_RELATIONSHIP_CANCEL:
            case FEED_RELATIONSHIP_REMOVE:
            case FEED_RELATIONSHIP_CHANGE_ROLE: {
                // For these relationship feeds the found user, when it is a team board, is shown
                // by its team title instead of the actor name.
                UserProfile user = feed.findUser();
                if (user != null && user.isTeamBoard()) {
                    builder.append(user.getTeamTitle());
                } else {
                    builder.append(BinderDisplayUtils.getFeedActorName(feed));
                }
                break;
            }
            case FEED_RELATIONSHIP_JOIN: {
                // StringUtils.join puts ", " between entries, so one name gives just that name and
                // an empty list gives "".
                List joinedUserList = BinderDisplayUtils.getFeedMemberNames(feed);
                builder.append(org.apache.commons.lang3.StringUtils.join(joinedUserList, ", "));
                break;
            }
            case FEED_RELATIONSHIP_LEAVE: {
                // A team that left is shown by its group id and a person by preferred name. With
                // no first item the title falls back to the feed's actor.
                TeamGroupInfo teamGroupInfo = feed.getFirstItem();
                if (teamGroupInfo != null) {
                    if (teamGroupInfo.isTeam()) {
                        builder.append(teamGroupInfo.getGroupId());
                    } else {
                        builder.append(BinderDisplayUtils.getPreferredName(teamGroupInfo));
                    }
                } else {
                    builder.append(BinderDisplayUtils.getFeedActorName(feed));
                }

                break;
            }
            case FEED_TODO_DUE_DATE_ARRIVE: {
                BoardItem todo = feed.getTodo();
                if (todo != null) {
                    builder.append(String.format("\"%s\"", todo.getId()));
                } else {
                    builder.append("\"\"");
                }
                break;
            }
            default: {
                builder.append(BinderDisplayUtils.getFeedActorName(feed));
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Used only when a meet row has no board name. It tries the user id, then the display name,
     * then the user name, and formats the first non-empty one into R.string._Meet. If all three
     * are empty, the formatted string gets whatever the last call returned.
     */
    private String getMeetTitle() {
        String me = UserProfileModel.getInstance().getUserId();
        if (TextUtils.isEmpty(me)) {
            me = UserProfileModel.getInstance().getDisplayName();
        }

        if (TextUtils.isEmpty(me)) {
            me = UserProfileModel.getInstance().getUserName();
        }
        return ApplicationDelegate.getFormattedString(R.string._Meet, me);
    }

    /**
     * The holder from view.getTag() must belong to this row's type. The base adapter reuses views
     * per type, which is why getViewTypeCount is 5. Order matters: the shared fields are filled
     * first, then the type-specific fields, then the selection highlight, and last the reset for
     * rows without a feed, which overrides what came before.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        BoardItem3 item = (BoardItem3) super.getItem(position);
        if (item == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        int viewType = getItemViewType(position);

        // An empty name clears the text so a reused view does not keep the previous row's
        // subtitle. For meets it is replaced just below by the meet title.
        String subtitle = BinderDisplayUtils.getBoardItemName(item);
        if (TextUtils.isEmpty(subtitle)) {
            holder.subtitle.setText("");
        } else {
            holder.subtitle.setText(subtitle);
        }

        // Rows show the time of their last feed, or the board's update time when there is no feed.
        FeedItem feed = item.getLastFeed();
        if (feed != null) {
            holder.time.setText(formatTime(feed.getCreatedTime()));
        } else {
            holder.time.setText(formatTime(item.getUpdatedTime()));
        }

        // The cases match the values of getItemViewType: 0 meet, 1 binder, 2 chat, 3 group chat, 4
        // group chat with exactly three members.
        switch (viewType) {
            case 0: { // MEET
                if (TextUtils.isEmpty(subtitle)) {
                    holder.subtitle.setText(getMeetTitle());
                }

                // Everything is hidden first so a reused view cannot keep buttons from the
                // previous meet. Then at most one branch shows buttons, in this order of
                // precedence: join or return, then a pending invitation, then start.
                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.rightIcon.setVisibility(View.GONE);

                if (BinderDisplayUtils.canJoinSession(item)) {
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    // If this session is the current meet, the same button reads Return and
                    // switches back to it instead of joining again.
                    if (MeetManager.isCurrentMeet(item.getSessionToken())) {
                        holder.acceptButton.setText(R.string.Return);
                        holder.acceptButton.setTag(new ButtonTag(ButtonTag.ACTION_MEET_RETURN, item));
                    } else {
                        holder.acceptButton.setText(R.string.Join);
                        holder.acceptButton.setTag(new ButtonTag(ButtonTag.ACTION_MEET_JOIN, item));
                    }
                } else if (BinderDisplayUtils.isPendingInvitation(item)) {
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setTag(new ButtonTag(ButtonTag.ACTION_ACCEPT, item));
                    holder.acceptButton.setText(R.string.Accept);
                    holder.rejectButton.setVisibility(View.VISIBLE);
                    holder.rejectButton.setTag(new ButtonTag(ButtonTag.ACTION_REJECT, item));
                } else if (BinderDisplayUtils.canStartSession(item)) {
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setText(R.string.Start);
                    holder.acceptButton.setTag(new ButtonTag(ButtonTag.ACTION_MEET_START, item));
                }

                holder.title.setVisibility(View.VISIBLE);
                // A meet with no owner gets an empty host line, not the label alone.
                UserProfile host = item.getOwner();
                if (host != null) {
                    String hostName = BinderDisplayUtils.getPreferredName((TeamGroupInfo) host);
                    holder.title.setText(ApplicationDelegate.getFormattedString(R.string.Host_,
                            hostName));
                } else {
                    holder.title.setText("");
                }

                // In progress wins over the schedule. A zero start or end time leaves the line
                // blank. Otherwise only the start is shown as a short date plus short time in the
                // default locale; the end time is used just for the zero check.
                long startTime = item.getScheduledStartTime();
                long endTime = item.getScheduledEndTime();
                if (item.isMeetInProgress()) {
                    holder.info.setText(ApplicationDelegate.getString(R.string.In_Progress));
                } else if (startTime == 0 || endTime == 0) {
                    holder.info.setText("");
                } else {
                    Date startDate = new Date(startTime);
                    holder.info.setText(String.format("%s %s",
                            DateFormat.getDateInstance(DateFormat.SHORT).format(startDate),
                            DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate)));
                }

                holder.info.setVisibility(View.VISIBLE);
                break;
            }
            // Binder row: feed text and buttons, cover thumbnail, then unread badge.
            case 1: {
                // bind the feed info
                bindFeedInfo(holder, item);

                // bind the thumbnail
                bindThumbnail(item, holder);

                // bind the badge
                bindBadge(item, holder);
                break;
            }
            case 2: { // Chat
                // bind the feed info
                bindFeedInfo(holder, item);

                // bind the image
                List<UserProfile> members = item.getMembers();
                // One-to-one chat row: one avatar picked from the members instead of a thumbnail.
                bindChatAvatars(holder, members);

                // bind the badge
                bindBadge(item, holder);
                break;
            }
            case 3: // group chat
            case 4: { // group chat with 3 members
                // bind the feed info
                bindFeedInfo(holder, item);

                // bind the image
                List<UserProfile> members = item.getMembers();
                // Types 3 and 4 share this code; their holders differ only in how many avatar
                // slots newView created.
                bindGroupAvatars(holder, members);

                // bind the badge
                bindBadge(item, holder);
                break;
            }
        }

        // highlight the selected list item.
        highlightSelected(context, view, item);

        // Runs after the type-specific binding, so for an item without a last feed it overrides
        // anything set above. It clears the info text and the right icon, hides the title and both
        // buttons, and drops their tags. Meet rows are skipped, so they keep what the meet case set.
        if (feed == null && viewType != 0) {
            holder.info.setText("");
            holder.rightIcon.setImageDrawable(null);
            holder.time.setText(formatTime(item.getUpdatedTime()));
            holder.title.setVisibility(View.GONE);
            holder.acceptButton.setTag(null);
            holder.rejectButton.setTag(null);
            holder.acceptButton.setVisibility(View.GONE);
            holder.rejectButton.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Writes the title, then the description, into info. For a board comment by Ann on a.pdf the
     * line reads "Ann: a.pdf". For a page comment by Ann it reads "Ann " plus the page-comment
     * string. With no last feed it returns at once, and bindView's closing block resets the row.
     */
    private void bindFeedInfo(ViewHolder holder, BoardItem3 item) {
        FeedItem feed = item.getLastFeed();
        if (feed == null) {
            return;
        }

        // Feed rows never show the title line; only meet rows use it.
        holder.title.setVisibility(View.GONE);

        String text;
        String msg;
        FeedType type = feed.getType();
        String feedTitle = getFeedTitle(feed);
        // Only board comments get a colon after the actor. Every other type gets a single space
        // before the description.
        if (type == FeedType.FEED_BOARD_COMMENT) {
            text = String.format("%s: ", feedTitle);
        } else {
            text = String.format("%s ", feedTitle);
        }

        StringBuffer feedInfo = new StringBuffer();
        feedInfo.append(text);
        if (type == FeedType.FEED_BOARD_COMMENT) {
            // A board comment with no comment object blanks the whole line, actor included.
            PageComment comment = feed.getComment();
            if (comment != null) {
                feedInfo.append(comment.getFileName());
                holder.info.setText(feedInfo.toString());
            } else {
                holder.info.setText("");
            }
        } else if (type == FeedType.FEED_PAGES_COMMENT) {
            feedInfo.append(ApplicationDelegate.getString(R.string.commented_on_a_page_));
            holder.info.setText(feedInfo.toString());
        } else if (type == FeedType.FEED_PAGES_ANNOTATION) {
            feedInfo.append(ApplicationDelegate.getString(R.string.annotated_a_page_));
            holder.info.setText(feedInfo.toString());
        } else {
            // getFeedDescription can return "", for example for a page-view feed, which leaves
            // just the actor and a trailing space.
            msg = getFeedDescription(feed, item);
            feedInfo.append(msg);
            holder.info.setText(feedInfo.toString());
        }

        // The item is stored as the icon's tag so that onClick can toggle its favorite flag. The
        // icon shows whichever of the two drawables getFavoriteIcon picks.
        int favoriteIconRes = getFavoriteIcon(item);
        holder.rightIcon.setTag(item);
        if (favoriteIconRes != 0) {
            holder.rightIcon.setImageResource(favoriteIconRes);
        } else {
            holder.rightIcon.setImageDrawable(null);
        }
        holder.rightIcon.setVisibility(View.VISIBLE);

        // An invited board swaps the favorite icon for Accept and Reject. Any other status clears
        // both tags, so a click on a reused button finds a null tag and onClick does nothing.
        if (item.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_INVITED) {
            holder.rightIcon.setVisibility(View.GONE);
            holder.acceptButton.setTag(new ButtonTag(ButtonTag.ACTION_ACCEPT, item));
            holder.rejectButton.setTag(new ButtonTag(ButtonTag.ACTION_REJECT, item));
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.rejectButton.setVisibility(View.VISIBLE);
        } else {
            holder.rightIcon.setVisibility(View.VISIBLE);
            holder.acceptButton.setTag(null);
            holder.rejectButton.setTag(null);
            holder.acceptButton.setVisibility(View.GONE);
            holder.rejectButton.setVisibility(View.GONE);
        }

        bindIndicators(holder, item);
    }

    /**
     * Both indicator fields are null in holders built for meet layouts, so each one is checked
     * before use.
     */
    private void bindIndicators(ViewHolder holder, BoardItem3 item) {
        if (holder == null || item == null) {
            return;
        }

        if (holder.notificationOffIcon != null) {
            // bind notification off icon
            final boolean isNotificationOff = item.isNotificationOff();
            holder.notificationOffIcon.setVisibility(isNotificationOff ? View.VISIBLE : View.GONE);
        }

        if (holder.todoIndicator != null) {
            // The count text is set even when it is zero and the indicator is hidden.
            holder.todoIndicator.setVisibility(item.getTodoCount() > 0 ? View.VISIBLE : View.GONE);
            holder.todoIndicator.setText(String.valueOf(item.getTodoCount()));
        }
    }

    /**
     * Counts of 1 to 999 show as digits, so 42 shows "42", while 1000 or more shows "...". Zero or
     * a negative count hides the badge. Holders for meet rows have no badge, so nothing happens
     * there.
     */
    private void bindBadge(BoardItem3 item, ViewHolder holder) {
        int unreadNum = item.getUnreadCount();
        if (holder != null && holder.badge != null) {
            holder.badge.setVisibility(unreadNum > 0 ? View.VISIBLE : View.GONE);
            if (unreadNum > 999) {
                holder.badge.setText("...");
            } else {
                holder.badge.setText(String.valueOf(unreadNum));
            }
        }
    }

    /**
     * When avatars are hidden the url stays "" and is still handed to the loader. Otherwise a
     * board without its own thumbnail falls back to the default branding cover path from
     * FeatureFlags. The 1 dp border width is converted to pixels for the current display.
     */
    private void bindThumbnail(BoardItem3 item, ViewHolder holder) {
        if (item == null) {
            return;
        }

        String url = "";

        holder.avatar.setVisibility(View.VISIBLE);
        holder.avatar.setBorderWidth(AppUtils.dpToPx(ApplicationDelegate.getContext(), 1F));

        if (!hideAvatars) {
            url = item.getThumbnailUrl();
            if (TextUtils.isEmpty(url)) {
                url = FeatureFlags.getInstance().getDefaultBrandingCoverPath2();
            }
        }
        ImageLoader.loadTeamThumbnail(holder.avatar, url, false);
    }

    /**
     * Only the chat layout sets chatAvatar, so other holders return at once. With any member count
     * except one, it shows the first member that is neither null nor the current user, using their
     * picture path, initials and online dot. If no such member exists, or avatars are hidden, or
     * members is null, the chat cover drawable is used. With exactly one member the cover is
     * always used, and only the border differs between self and others.
     */
    public void bindChatAvatars(ViewHolder holder, List<UserProfile> members) {
        if (holder.chatAvatar == null) {
            return;
        }

        boolean useDefault = true;
        holder.chatAvatar.setVisibility(View.VISIBLE);
        if (!hideAvatars && members != null && members.size() != 1) {
            for (UserProfile member: members) {
                if (member == null || member.isSelf()) {
                    // Skip null members and the current user
                    continue;
                }

                String thumbUrl = null;
                URI headImageUrl = member.getProfileImageUri();
                if (headImageUrl != null) {
                    // Only the path part of the profile URI is handed to the avatar view.
                    thumbUrl = headImageUrl.getPath();
                }
                holder.chatAvatar.setAvatar(thumbUrl, ContactItem.initialsOfUser(member));
                holder.chatAvatar.setIndicatorVisible(member.isOnlineUser());
                useDefault = false;
                break;
            }
        } else if (!hideAvatars && members != null && members.size() == 1) {
            UserProfile member = members.get(0);
            if (member != null && member.isSelf()) {
                useDefault = true;
                holder.chatAvatar.setBorder(1, 0xFFDDDDDD);
            } else {
                holder.chatAvatar.setBorder(1, 0xFFFFFFFF);
            }
        }

        if (useDefault) {
            holder.chatAvatar.setAvatarPictureResource(R.drawable.cover_chat);
        }
    }

    /**
     * Only group layouts set groupAvatars. Every slot is hidden first so a reused view shows none
     * of the previous row's members. Non-self members then fill slots in order until the slots run
     * out. Remaining slots, up to min(4, size - 1), get blank avatars with no online dot. For a
     * type 4 row size is 3, so the bound is 2, the same as its two slots. With avatars hidden and
     * 5 members, j stays 0 and slots 0 to 3 are shown blank.
     */
    public void bindGroupAvatars(ViewHolder holder, List<UserProfile> members) {
        if (holder.groupAvatars == null) {
            return;
        }

        for (int i = 0; i < holder.groupAvatars.length; ++i) {
            holder.groupAvatars[i].setVisibility(View.GONE);
        }

        int j = 0;
        if (members != null) {
            if (!hideAvatars) {
                for (UserProfile member : members) {
                    if (member == null) {
                        continue;
                    }

                    if (!member.isSelf()) {
                        URI headImageUrl = member.getProfileImage2xUri();
                        String thumbUrl = null;
                        if (headImageUrl != null) {
                            thumbUrl = headImageUrl.getPath();
                        }
                        holder.groupAvatars[j].setVisibility(View.VISIBLE);
                        holder.groupAvatars[j].setAvatar(thumbUrl, ContactItem.initialsOfUser(member));
                        holder.groupAvatars[j].setIndicatorVisible(member.isOnlineUser());
                        j++;
                    }

                    // Checked after every member, including skipped self entries, so the loop
                    // stops once the last slot is filled.
                    if (j >= holder.groupAvatars.length) {
                        break;
                    }
                }
            }

            for (int i = j; i < Math.min(4, members.size() - 1); ++i) {
                holder.groupAvatars[i].setVisibility(View.VISIBLE);
                holder.groupAvatars[i].setAvatar(null, null);
                holder.groupAvatars[i].setIndicatorVisible(false);
            }
        }
    }

    /**
     * Ignores the viewType argument and works the type out again from the position. It must agree
     * with getItemViewType, or bindView would cast to a holder missing the fields it needs. The
     * adapter itself listens to clicks on the right icon and both buttons of every layout.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view = null;
        ViewHolder holder = new ViewHolder();

        int feedType = getItemViewType(position);
        switch (feedType) {
            case 0: { // Meet
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_meet, null);
                holder.avatar = (RoundedImageView) view.findViewById(R.id.iv_thumbnail);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.subtitle = (TextView) view.findViewById(R.id.text2);
                holder.title = (TextView) view.findViewById(R.id.text);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
                holder.rightIcon.setOnClickListener(this);
                // The meet layout's accept button is a BrandableTextView, while the other layouts
                // use a Button. The holder field is a TextView so it can hold either.
                holder.acceptButton = (BrandableTextView) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);
                holder.rejectButton = (TextView) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);
                break;
            }
            case 1: { // Binder
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_binder, null);
                holder.badge = (TextView) view.findViewById(R.id.tv_badge);
                holder.avatar = (RoundedImageView) view.findViewById(R.id.iv_thumbnail);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.subtitle = (TextView) view.findViewById(R.id.text2);
                holder.title = (TextView) view.findViewById(R.id.text);
                holder.info = (EllipsizedMultilineTextView) view.findViewById(R.id.info);
                holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
                holder.rightIcon.setOnClickListener(this);
                holder.acceptButton = (Button) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);
                holder.rejectButton = (ImageButton) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);
                holder.notificationOffIcon = (ImageView) view.findViewById(R.id.iv_notification_off);
                holder.todoIndicator = (TextView) view.findViewById(R.id.iv_todo_indicator);
                break;
            }
            case 2: { // Personal Chat
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_chat, null);
                holder.badge = (TextView) view.findViewById(R.id.tv_badge);
                holder.chatAvatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.subtitle = (TextView) view.findViewById(R.id.text2);
                holder.title = (TextView) view.findViewById(R.id.text);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
                holder.rightIcon.setOnClickListener(this);
                holder.acceptButton = (Button) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);
                holder.rejectButton = (ImageButton) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);
                holder.notificationOffIcon = (ImageView) view.findViewById(R.id.iv_notification_off);
                holder.todoIndicator = (TextView) view.findViewById(R.id.iv_todo_indicator);
                break;
            }
            case 3:
            case 4: {
                // Group Chat
                if (feedType == 3) {
                    view = LayoutInflater.from(context).inflate(R.layout.timeline_item_group_chat, null);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.timeline_item_group_chat2, null);
                }
                holder.badge = (TextView) view.findViewById(R.id.tv_badge);
                // Type 3 layouts have four avatar slots and type 4 layouts have two. Binding never
                // goes past the array length.
                holder.groupAvatars = new MXAvatarImageView[(feedType == 3) ? 4 : 2];

                holder.groupAvatars[0] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar0);
                holder.groupAvatars[1] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar1);
                if (feedType == 3) {
                    holder.groupAvatars[2] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar2);
                    holder.groupAvatars[3] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar3);
                }

                holder.time = (TextView) view.findViewById(R.id.time);
                holder.subtitle = (TextView) view.findViewById(R.id.text2);
                holder.title = (TextView) view.findViewById(R.id.text);
                holder.info = (TextView) view.findViewById(R.id.info);
                holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
                holder.rightIcon.setOnClickListener(this);
                holder.acceptButton = (Button) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);
                holder.rejectButton = (ImageButton) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);
                holder.notificationOffIcon = (ImageView) view.findViewById(R.id.iv_notification_off);
                holder.todoIndicator = (TextView) view.findViewById(R.id.iv_todo_indicator);
                break;
            }
        }

        // Every subtitle is forced onto one line and cut with an ellipsis at the end, whatever the
        // layout XML says.
        if (holder.subtitle != null) {
            holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
            holder.subtitle.setHorizontallyScrolling(true);
            holder.subtitle.setLines(1);
        }

        // view stays null only if the type matched no case, and then no holder is attached.
        if (view != null) {
            view.setTag(holder);
        }

        ViewRecycler.registerView(this, view);
        return view;
    }

    /**
     * Returns the verb phrase that follows the actor in a feed line. It returns "" for a null feed
     * or type, for page views, for page updates whose source is not a web page, for page comments
     * without a comment, and for a two-member chat create with no members list. The item must not
     * be null for the relationship and create types, because they call item.isChat().
     */
    public static String getFeedDescription(FeedItem feed, BoardItem3 item) {
        String feedDesc = "";

        if (feed == null) {
            return feedDesc;
        }

        FeedType type = feed.getType();
        if (type == null) {
            return feedDesc;
        }

        switch (type) {
            case FEED_RELATIONSHIP_INVITE: {
                // The invited names are joined with ", " and put into the chat or binder version
                // of the invite string.
                List invitedUserList = BinderDisplayUtils.getFeedMemberNames(feed);
                if (item.isChat()) {
                    String invited = org.apache.commons.lang3.StringUtils.join(invitedUserList, ", ");
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.invited_to_join_this_chat,
                            invited);
                } else {
                    String invited = org.apache.commons.lang3.StringUtils.join(invitedUserList, ", ");
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.invited_to_join_this_binder,
                            invited);
                }
                break;
            }
            case FEED_RELATIONSHIP_JOIN: {
                if (item.isChat()) {
                    feedDesc = ApplicationDelegate.getString(R.string.joined_this_chat);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.joined_this_group);
                }
                break;
            }
            case FEED_RELATIONSHIP_LEAVE: {
                if (item.isChat()) {
                    feedDesc = ApplicationDelegate.getString(R.string.left_this_chat);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.left_this_binder);
                }
                break;
            }
            case FEED_RELATIONSHIP_DECLINE: {
                if (item.isChat()) {
                    feedDesc = ApplicationDelegate.getString(R.string.declined_to_join_this_chat);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.declined_to_join_this_binder);
                }
                break;
            }
            case FEED_RELATIONSHIP_CANCEL: {
                // The user named here is the feed's first item, found by getFeedActor, not the
                // feed's actor.
                String user = getFeedActor(feed);
                feedDesc = ApplicationDelegate.getFormattedString(R.string.cancelled_the_invitation_to,
                        user);
                break;
            }
            case FEED_RELATIONSHIP_REMOVE: {
                if (item.isChat()) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.removed_from_this_chat,
                            getFeedActor(feed));
                } else {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.removed_from_this_binder,
                            getFeedActor(feed));
                }
                break;
            }
            case FEED_RELATIONSHIP_CHANGE_ROLE: {
                // The role defaults to no access, which picks the generic changed-roles string.
                // Read or read-write access is known only when the first item is a UserProfile,
                // and that gives the viewer or editor string.
                BoardAccess access = BoardAccess.BOARD_NO_ACCESS;
                TeamGroupInfo info = feed.getFirstItem();
                if (info != null && info instanceof UserProfile) {
                    UserProfile user = (UserProfile) info;
                    access = user.getBoardAccess();
                }

                if (BoardAccess.BOARD_READ == access) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.changed_role_to_viewer,
                            getFeedActor(feed));
                } else if (BoardAccess.BOARD_READ_WRITE == access) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.changed_role_to_editor,
                            getFeedActor(feed));
                } else {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.changed_roles,
                            getFeedActor(feed));
                }
                break;
            }
            case FEED_TODO_DUE_DATE_ARRIVE: {
                feedDesc = ApplicationDelegate.getString(R.string.is_due);
                break;
            }
            case FEED_BOARD_CREATE: {
                if (item.isChat()) {
                    // A chat created with exactly two members names the member whose user id
                    // differs from feed.getName(). If both ids match it, the result stays "".
                    // Larger chats get the group-chat string and non-chats the binder string.
                    if (item.getMemberCount() == 2L) {
                        List<UserProfile> members = item.getMembers();
                        if (members == null) {
                            return feedDesc;
                        }

                        for (UserProfile user : members) {
                            String userId = user.getUserId();
                            if (TextUtils.equals(userId, feed.getName())) {
                                continue;
                            } else {
                                String userName = BinderDisplayUtils.getPreferredName((TeamGroupInfo) user);
                                feedDesc = ApplicationDelegate.getFormattedString(R.string.has_invited_to_join_this_chat,
                                        userName);
                                break;
                            }
                        }
                    } else {
                        feedDesc = ApplicationDelegate.getString(R.string.has_started_a_new_group_chat);
                    }
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.created_binder);
                }
                break;
            }
            case FEED_PAGES_CREATE:
            case FEED_PAGES_CREATE_WITH_ANNOTATION: {
                // The resource url serves as the display name. Each page type has a named and an
                // unnamed string, and a missing first page falls back to the plain file strings.
                String name = feed.getResourceUrl();
                PageItem pageItem = feed.getFirstPage();
                if (pageItem != null) {
                    PageType pageType = pageItem.getPageType();
                    if (pageType == PageType.PAGE_TYPE_WHITEBOARD) {
                        if (!TextUtils.isEmpty(name)) {
                            feedDesc = ApplicationDelegate.getFormattedString(R.string.added_a_whiteboard_,
                                    name);
                        } else {
                            feedDesc = ApplicationDelegate.getString(R.string.added_a_whiteboard);
                        }
                    } else if (pageType == PageType.PAGE_TYPE_IMAGE) {
                        if (!TextUtils.isEmpty(name)) {
                            feedDesc = ApplicationDelegate.getFormattedString(R.string.added_a_photo_,
                                    name);
                        } else {
                            feedDesc = ApplicationDelegate.getString(R.string.added_a_photo);
                        }
                    } else if (pageType == PageType.PAGE_TYPE_WEB) {
                        if (!TextUtils.isEmpty(name)) {
                            feedDesc = ApplicationDelegate.getFormattedString(R.string.added_a_note_, name);
                        } else {
                            feedDesc = ApplicationDelegate.getString(R.string.added_a_note);
                        }
                    } else if (pageType == PageType.PAGE_TYPE_VIDEO) {
                        if (!TextUtils.isEmpty(name)) {
                            feedDesc = ApplicationDelegate.getFormattedString(R.string.added_a_video_,
                                    name);
                        } else {
                            feedDesc = ApplicationDelegate.getString(R.string.added_a_video);
                        }
                    } else if (pageType == PageType.PAGE_TYPE_AUDIO) {
                        if (!TextUtils.isEmpty(name)) {
                            feedDesc = ApplicationDelegate.getFormattedString(R.string.added_an_audio_,
                                    name);
                        } else {
                            feedDesc = ApplicationDelegate.getString(R.string.added_an_audio);
                        }
                    } else if (pageType == PageType.PAGE_TYPE_URL) {
                        if (!TextUtils.isEmpty(name)) {
                            feedDesc = ApplicationDelegate.getFormattedString(R.string.added_a_link,
                                    name);
                        } else {
                            feedDesc = ApplicationDelegate.getString(R.string.added_a_link_);
                        }
                    } else if (pageType == PageType.PAGE_TYPE_NOTE) {
                        if (!TextUtils.isEmpty(name)) {
                            feedDesc = ApplicationDelegate.getFormattedString(
                                    R.string.recorded_a_video_clip_, name);
                        } else {
                            feedDesc = ApplicationDelegate.getString(R.string.recorded_a_video_clip);
                        }
                    } else {
                        if (!TextUtils.isEmpty(name)) {
                            feedDesc = ApplicationDelegate.getFormattedString(R.string.added_a_file_, name);
                        } else {
                            feedDesc = ApplicationDelegate.getString(R.string.added_a_file);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(name)) {
                        feedDesc = ApplicationDelegate.getFormattedString(R.string.added_a_file_, name);
                    } else {
                        feedDesc = ApplicationDelegate.getString(R.string.added_a_file);
                    }
                }
                break;
            }
            case FEED_BOARD_NAME_CHANGE: {
                feedDesc = ApplicationDelegate.getFormattedString(R.string.renamed_this_binder_to,
                        feed.getBoardTitle());
                break;
            }
            case FEED_PAGES_COMMENT: {
                PageComment comment = feed.getComment();
                if (comment == null) {
                    return feedDesc;
                }

                if (comment.hasLocalContent()) {
                    feedDesc = ApplicationDelegate.getString(R.string.recorded_a_video);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.commented_on_a_page);
                }
                break;
            }
            case FEED_PAGES_ANNOTATION: {
                feedDesc = ApplicationDelegate.getString(R.string.annotated_a_page);
                break;
            }
            case FEED_PAGES_DELETE: {
                String title = feed.getResourceUrl();
                if (!TextUtils.isEmpty(title)) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.deleted_a_file_, title);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.deleted_a_file);
                }
                break;
            }
            case FEED_PAGES_UPDATE: {
                // Only updates whose page source is a web page are described.
                if (PageType.PAGE_TYPE_WEB == feed.getPageSource()) {
                    feedDesc = ApplicationDelegate.getString(R.string.updated_a_Note);
                }
                break;
            }
            case FEED_TODO_CREATE: {
                feedDesc = ApplicationDelegate.getString(R.string.added_a_to_do_item);
                break;
            }
            case FEED_TODO_DELETE: {
                feedDesc = ApplicationDelegate.getString(R.string.deleted_a_to_do_item);
                break;
            }
            case FEED_TODO_ASSIGN: {
                // A missing assignee picks the removed-assignee string. So does an assignee whose
                // preferred name is empty; that string is then formatted with the empty name.
                TeamGroupInfo assignedTo = feed.getFirstItem();
                if (assignedTo != null) {
                    String name = BinderDisplayUtils.getPreferredName(assignedTo);
                    if (TextUtils.isEmpty(name)) {
                        feedDesc = ApplicationDelegate.getFormattedString(R.string.removed_the_assignee_from_a_todo_item,
                                name);
                    } else {
                        feedDesc = ApplicationDelegate.getFormattedString(R.string.assigned_a_to_do_item_to_,
                                name);
                    }
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.removed_the_assignee_from_a_todo_item);
                }
                break;
            }
            case FEED_TODO_COMMENT: {
                feedDesc = ApplicationDelegate.getString(R.string.commented_a_to_do_item);
                break;
            }
            case FEED_TODO_DUE_DATE: {
                feedDesc = ApplicationDelegate.getString(R.string.set_due_date_to_a_to_do_item);
                break;
            }
            case FEED_TODO_ATTACHMENT: {
                feedDesc = ApplicationDelegate.getString(R.string.updated_the_attachment_to_a_to_do_item);
                break;
            }
            case FEED_TODO_COMPLETE: {
                feedDesc = ApplicationDelegate.getString(R.string.completed_a_to_do_item);
                break;
            }
            case FEED_TODO_UPDATE: {
                feedDesc = ApplicationDelegate.getString(R.string.updated_a_to_do_item);
                break;
            }
            case FEED_TODO_REOPEN: {
                feedDesc = ApplicationDelegate.getString(R.string.reopened_a_to_do_item);
                break;
            }
            case FEED_PAGES_VIEW: {
                break;
            }
            case FEED_EMAIL_RECEIVE: {
                feedDesc = ApplicationDelegate.getString(R.string.sent_a_message_via_email);
                break;
            }
            case FEED_FOLDER_CREATE: {
                // The folder cases take their name from the feed's last path. For recycle and
                // delete, the unnamed strings are still formatted with that empty name.
                String name = feed.getLastPath();
                if (!TextUtils.isEmpty(name)) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.created_a_folder_, name);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.created_a_folder);
                }
                break;
            }
            case FEED_FOLDER_RENAME: {
                String name = feed.getLastPath();
                if (!TextUtils.isEmpty(name)) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.renamed_a_folder_to,
                            name);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.renamed_a_folder);
                }
                break;
            }
            case FEED_FOLDER_RECYCLE: {
                String name = feed.getLastPath();
                if (!TextUtils.isEmpty(name)) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.recycled_a_folder_,
                            name);
                } else {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.recycled_a_folder,
                            name);
                }
                break;
            }
            case FEED_FOLDER_DELETE: {
                String name = feed.getLastPath();
                if (!TextUtils.isEmpty(name)) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.deleted_a_folder_,
                            name);
                } else {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.deleted_a_folder, name);
                }
                break;
            }
            case FEED_PAGES_RENAME: {
                String name = feed.getResourceUrl();
                if (!TextUtils.isEmpty(name)) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.renamed_a_file_, name);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.renamed_a_file);
                }
                break;
            }
            case FEED_PAGES_RECYCLE: {
                String name = feed.getResourceUrl();
                if (!TextUtils.isEmpty(name)) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.recycled_a_file_, name);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.recycled_a_file);
                }
                break;
            }
            // The destination is added only when both the page name and the destination are
            // non-empty. A name alone gives the shorter move string, and no name gives the bare
            // one.
            case FEED_PAGES_MOVE: {
                String pageName = feed.getResourceUrl();
                String to = BinderDisplayUtils.getMoveDestination(feed);
                if (!TextUtils.isEmpty(pageName) && to != null && to.length() > 0) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.moved_a_file_to, pageName,
                            to.toString());
                } else if (!TextUtils.isEmpty(pageName)) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.moved_a_file_, pageName);
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.moved_a_file);
                }
                break;
            }
            // Every type not listed above is treated as a view. More than one page formats the
            // count, so 3 pages gives viewed_pages_ with 3, and otherwise the single-page string
            // is used.
            default: {
                List pages = feed.getPages();
                if (pages != null && pages.size() > 1) {
                    feedDesc = ApplicationDelegate.getFormattedString(R.string.viewed_pages_,
                            pages.size());
                } else {
                    feedDesc = ApplicationDelegate.getString(R.string.viewed_page);
                }
            }
        }
        return feedDesc;
    }

    /**
     * Gives the name of the feed's first item: the group id for a team, the preferred name for
     * anyone else. It returns "" when there is no feed or no first item.
     */
    private static String getFeedActor(FeedItem feed) {
        String user = "";
        if (feed == null) {
            return user;
        }

        TeamGroupInfo info = feed.getFirstItem();
        if (info != null) {
            if (info.isTeam()) {
                user = info.getGroupId();
            } else {
                user = BinderDisplayUtils.getPreferredName(info);
            }
        }
        return user;
    }

    /**
     * A null item gets the unselected drawable.
     */
    private int getFavoriteIcon(BoardItem3 item) {
        return item != null && item.isFavorite() ? R.drawable.topiclist_favorite_selected : R.drawable.topiclist_favorite;
    }

    /**
     * A timestamp from today shows only the time, in 12- or 24-hour form as
     * AndroidUtils.getTimeFormatFlag decides. Any other day shows a numeric date with the year. A
     * timestamp of 0 is never today, so it prints as the epoch date in the device's time zone.
     */
    private String formatTime(long date) {
        String timeString;
        if (DateUtils.isToday(date)) {
            timeString = DateUtils.formatDateTime(ApplicationDelegate.getContext(),
                    date, DateUtils.FORMAT_SHOW_TIME |
                    AndroidUtils.getTimeFormatFlag() |
                    DateUtils.FORMAT_NUMERIC_DATE);
        } else {
            timeString = DateUtils.formatDateTime(ApplicationDelegate.getContext(),
                    date, DateUtils.FORMAT_SHOW_YEAR |
                    DateUtils.FORMAT_ABBREV_ALL |
                    DateUtils.FORMAT_NUMERIC_DATE |
                    DateUtils.FORMAT_SHOW_DATE);
        }

        return timeString;
    }

    /**
     * With no search text, only the favorites and unreads modes narrow the result, and every other
     * mode passes all items. With text, the board name must contain it, ignoring case, and
     * favorites or unreads must also hold in those modes. For example, a name of "Q3 Plan" and the
     * text "plan" give index 3, a match. Both sides are lower-cased with Locale.ENGLISH so that
     * rules like Turkish dotless i do not break matching. The text comes from the inherited
     * constraint field, not from performFiltering's prefix argument.
     */
    protected boolean matchesFilter(BoardItem3 binder) {
        boolean matched = false;

        if (TextUtils.isEmpty(constraint)) {
            if (filterMode == FILTER_MODE_FAVORITES) {
                return binder.isFavorite();
            } else if (filterMode == FILTER_MODE_UNREADS) {
                return binder.hasUnread();
            } else {
                return true;
            }
        }

        // A board with no name never matches non-empty text.
        String title = BinderDisplayUtils.getBoardItemName(binder);
        if (TextUtils.isEmpty(title)) {
            return matched;
        }

        int matchedIndex = title.toLowerCase(Locale.ENGLISH).indexOf(constraint.toString().
                toLowerCase(Locale.ENGLISH));
        matched = (matchedIndex != -1);

        if (filterMode == FILTER_MODE_FAVORITES) {
            return binder.isFavorite() && matched;
        } else if (filterMode == FILTER_MODE_UNREADS) {
            return binder.hasUnread() && matched;
        } else {
            return matched;
        }
    }

    /**
     * Entry point for the base adapter, which works with plain Objects, so every item must be a
     * BoardItem3.
     */
    @Override
    protected boolean matchesFilter(Object item) {
        return matchesFilter((BoardItem3) item);
    }

    /**
     * Boards are ordered by member status first. Statuses are compared in reverse enum order, so
     * later-declared statuses come first, and a null status counts as BOARD_MEMBER. Ties are then
     * ordered by time, newest first. A meet uses its session start while in progress and otherwise
     * its scheduled start. Any other board uses its last feed time, or its update time when that
     * is 0 or less. For example, item1 at 200 and item2 at 100 give Time.compare(time2, time1) <
     * 0, so item1 sorts first.
     */
    private Comparator<BoardItem3> timelineSorter = new Comparator() {
        public int compareTimelineItems(BoardItem3 item1, BoardItem3 item2) {
            BoardMemberStatus item1Status = item1.getMemberStatus();
            if (item1Status == null) {
                item1Status = BoardMemberStatus.BOARD_MEMBER;
            }
            BoardMemberStatus item2Status = item2.getMemberStatus();
            if (item2Status == null) {
                item2Status = BoardMemberStatus.BOARD_MEMBER;
            }

            if (item1Status != item2Status) {
                // Enum compareTo follows declaration order, and swapping the operands puts the
                // later status first.
                return item2Status.compareTo(item1Status);
            }

            long item1Time = 0;
            long item2Time = 0;

            if (item1.isMeet()) {
                if (item1.isMeetInProgress()) {
                    item1Time = item1.getSessionStartTime();
                } else {
                    item1Time = item1.getScheduledStartTime();
                }
            } else {
                item1Time = item1.getLastFeedTime();
                if (item1Time <= 0) {
                    item1Time = item1.getUpdatedTime();
                }
            }

            if (item2.isMeet()) {
                if (item2.isMeetInProgress()) {
                    item2Time = item2.getSessionStartTime();
                } else {
                    item2Time = item2.getScheduledStartTime();
                }
            } else {
                item2Time = item2.getLastFeedTime();
                if (item2Time <= 0) {
                    item2Time = item2.getUpdatedTime();
                }
            }

            time1.set(item1Time);
            time2.set(item2Time);
            return Time.compare(time2, time1);
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareTimelineItems((BoardItem3) item1, (BoardItem3) item2);
        }
    };

    /**
     * Built once and reused. Android runs performFiltering on a worker thread and publishResults
     * on the main thread, so the lists are copied under lock before any scan.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence prefix) {
                    FilterResults results = new FilterResults();
                    ArrayList<BoardItem3> values;

                    // On the first pass the current rows become the full snapshot. Later passes
                    // always filter from that snapshot, not from the already narrowed items.
                    if (originalItems == null) {
                        synchronized (lock) {
                            originalItems = new ArrayList<>(items);
                        }
                    }

                    // With empty text each mode is handled here directly, and matchesFilter is not
                    // used. The unread check here is getUnreadCount() > 0, while matchesFilter
                    // uses hasUnread().
                    if (prefix == null || prefix.length() == 0) {
                        if (filterMode == FILTER_MODE_NONE) {
                            synchronized (lock) {
                                values = new ArrayList<BoardItem3>(originalItems);
                            }
                            results.values = values;
                            results.count = values.size();
                        } else if (filterMode == FILTER_MODE_FAVORITES) {
                            synchronized (lock) {
                                values = new ArrayList<BoardItem3>(originalItems);
                            }
                            int count = values.size();
                            ArrayList<BoardItem3> newValues = new ArrayList<BoardItem3>();
                            for (int i = 0; i < count; i++) {
                                BoardItem3 value = values.get(i);
                                if (value != null && value.isFavorite()) {
                                    newValues.add(value);
                                }
                            }
                            results.values = newValues;
                            results.count = newValues.size();
                        } else if (filterMode == FILTER_MODE_UNREADS) {
                            synchronized (lock) {
                                values = new ArrayList<BoardItem3>(originalItems);
                            }
                            int count = values.size();
                            ArrayList<BoardItem3> newValues = new ArrayList<BoardItem3>();
                            for (int i = 0; i < count; i++) {
                                BoardItem3 value = values.get(i);
                                if (value != null && value.getUnreadCount() > 0) {
                                    newValues.add(value);
                                }
                            }
                            results.values = newValues;
                            results.count = newValues.size();
                        } else if (filterMode == FILTER_MODE_BY_ASSIGN) {
                            synchronized (lock) {
                                values = new ArrayList<BoardItem3>(originalItems);
                            }
                            int count = values.size();
                            ArrayList<BoardItem3> newValues = new ArrayList<BoardItem3>();
                            BoardItem3 value;
                            // An item is kept if any one of three tests passes: filterOptions is
                            // marked and the item has a member whose email equals its label; or
                            // filterOptions is selected and the item is flagged; or the item's
                            // version equals its contact id. The else-if chain adds each item at
                            // most once.
                            if (filterOptions != null) {
                                for (int i = 0; i < count; i++) {
                                    value = values.get(i);
                                    if (value != null) {
                                        if (filterOptions.isMarked() && BinderDisplayUtils.containsMemberWithEmail(value, filterOptions.getLabel())) {
                                            newValues.add(value);
                                        } else if (filterOptions.isSelected() && value.isFlagged()) {
                                            newValues.add(value);
                                        } else if (value.getVersion() == filterOptions.getContactId()) {
                                            newValues.add(value);
                                        }
                                    }
                                }
                            }

                            results.values = newValues;
                            results.count = newValues.size();
                        }
                    } else {
                        // With text, every mode goes through matchesFilter, one item at a time.
                        synchronized (lock) {
                            values = new ArrayList<BoardItem3>(originalItems);
                        }

                        int count = values.size();
                        ArrayList<BoardItem3> newValues = new ArrayList<BoardItem3>();
                        for (int i = 0; i < count; i++) {
                            BoardItem3 value = values.get(i);
                            if (matchesFilter(value)) {
                                newValues.add(value);
                            }
                        }

                        results.values = newValues;
                        results.count = newValues.size();
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The filtered list replaces the visible list. An empty result invalidates the
                    // view instead of just notifying a change, and the new list is then re-sorted,
                    // since filtering does not keep any ordering of its own.
                    items = (List<BoardItem3>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }

                    // apply the timeline sorter
                    TimelineAdapter.super.sort(timelineSorter);
                }
            };
        }

        return filter;
    }

    /**
     * The tags that bindView set decide the action. The accept button handles accept, join, start
     * and return. The reject button only acts on a reject tag. The right icon carries the
     * BoardItem3 itself, and clicking it stores the opposite of the current favorite flag through
     * the repository. A null tag means the button belongs to a row that no longer offers that
     * action, and the click is ignored.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.btn_accept) {
            ButtonTag tag = (ButtonTag) view.getTag();
            if (tag == null) {
                return;
            }

            if (tag.action == ButtonTag.ACTION_ACCEPT) {
                openBinder(tag.item);
            } else if (tag.action == ButtonTag.ACTION_MEET_JOIN) {
                joinMeetButtonPressed(tag.item);
            } else if (tag.action == ButtonTag.ACTION_MEET_START) {
                startMeet(tag.item);
            } else if (tag.action == ButtonTag.ACTION_MEET_RETURN) {
                returnToMeet(tag.item);
            }

        } else if (id == R.id.btn_reject) {
            ButtonTag tag = (ButtonTag) view.getTag();
            if (tag == null || tag.action != ButtonTag.ACTION_REJECT) {
                return;
            }
            declineInvitation(tag.item);
        } else if (id == R.id.right_icon) {
            BoardItem3 item = (BoardItem3) view.getTag();
            if (item != null) {
                boolean isFavorite = item.isFavorite();
                UserContactModel.getInstance().getRepository().markBoard(item, !isFavorite);
            }
        }
    }

    /**
     * Asks the meet manager to show the current meet full screen.
     */
    private void returnToMeet(BoardItem3 item) {
        MeetManager manager = MeetManager.getInstance();
        if (manager != null) {
            manager.switchToFullScreenView2();
        }
    }

    /**
     * Starts the scheduled call for this item. Once it has started, the live meet screen is opened
     * with the adapter's context.
     */
    private void startMeet(BoardItem3 item) {
        MeetManager manager = MeetManager.getInstance();
        if (manager != null) {
            MeetManager.startScheduledCall2(item, new MeetManager.MeetStartListener() {
                @Override
                public void onMeetStarted(String communityId, com.belrazo.binder.board.BoardBase board) {
                    LiveMeetActivity.startLiveMeet2(getContext());
                }

                @Override
                public void onMeetStartFailed(int error, String description) {

                }
            });
        }
    }

    /**
     * Joins the scheduled call with no listener, so nothing here reacts to whether the join works.
     */
    private void joinMeetButtonPressed(BoardItem3 item) {
        MeetManager.joinScheduledCall2(item, null);
    }

    /**
     * Joins the board through the category manager. Then, for anything but a meet, and only when
     * an open-chat listener is registered, it asks that listener to open the board, passing a
     * bundle with the int 0 under the target-view key.
     */
    private void openBinder(BoardItem3 item) {
        BinderStore manager = CategoryManager.getInstance().getManager();
        if (manager != null) {
            manager.joinBoard(item.getBoardKey());
        }

        if (item != null && !item.isMeet()&& MXUICustomizer.getOpenChatEventListener()!=null) {
            Bundle bundle = new Bundle();
            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(item.getBoardKey(), bundle);
        }
    }

    /**
     * Declining an invitation leaves the board, using the same manager that openBinder joins
     * through.
     */
    private void declineInvitation(BoardItem3 item) {
        BinderStore manager = CategoryManager.getInstance().getManager();
        if (manager != null) {
            manager.leaveBoard(item.getBoardKey());
        }
    }

    /**
     * Adds up the unread counts of the rows the base adapter reports, under lock, skipping meets.
     * Items hidden by the current filter are not counted.
     */
    public int getUnreadCount() {
        int unread = 0;
        synchronized (lock) {
            int count = super.getCount();
            BoardItem3 currentItem = null;
            for (int i = 0; i < count; i++) {
                currentItem = (BoardItem3) super.getItem(i);
                if (currentItem != null && !currentItem.isMeet()) {
                    unread += currentItem.getUnreadCount();
                }
            }
        }

        return unread;
    }

    /**
     * Must match the number of values getItemViewType can return, 0 to 4, or the list would reuse
     * a view of the wrong layout.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * A null item or a non-chat, non-meet board is type 1. A meet is 0. A chat with more than two
     * members is 4 when it has exactly three and 3 otherwise. A chat with a members list of two or
     * fewer is 2. A chat whose members list is null falls through to 1. For example, a chat with
     * five members is type 3.
     */
    @Override
    public int getItemViewType(int position) {
        BoardItem3 item = (BoardItem3) super.getItem(position);
        if (item == null) {
            return 1;
        }

        if (item.isMeet()) {
            return 0;
        } else if (item.isChat()) {
            List<UserProfile> members = item.getMembers();
            if (members != null && members.size() > 2) {
                boolean isGroup2 = false;
                if (members != null && members.size() == 3) {
                    isGroup2 = true;
                }

                if (isGroup2) {
                    return 4;
                } else {
                    return 3;
                }
            } else if (members != null) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Once a filter has run, emptiness is judged on the full set, so a list filtered down to no
     * rows still counts as non-empty.
     */
    @Override
    public boolean isEmpty() {
        if (originalItems != null) {
            return originalItems.isEmpty();
        } else {
            return super.isEmpty();
        }
    }

    /**
     * Walks the visible rows, skipping meets, and returns the first item whose status is
     * BOARD_MEMBER or that is ready. Returns null if there is none.
     */
    public BoardItem3 findFirstNonMember() {
        int count = this.getCount();
        for (int i = 0; i < count; ++i) {
            if (this.getItemViewType(i) == 0) {
                continue;
            }

            BoardItem3 item = (BoardItem3) this.getItem(i);
            if (item.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_MEMBER || item.isReady()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Only two-pane layouts change the background: the selected board gets the selected color and
     * every other row gets the list selector. In single-pane layouts the background is left as the
     * layout set it. The item's board key must not be null.
     */
    private void highlightSelected(Context context, View view, BoardItem3 item) {
        // highlight the selected list item.
        if (AndroidUtils.isTwoPane(context)) {
            if (item.getBoardKey().equals(selectedItemId)) {
                view.setBackgroundColor(context.getResources().
                        getColor(R.color.list_cell_selected));
            } else {
                view.setBackgroundResource(R.drawable.time_line_list_selector);
            }
        }
    }

    /**
     * Searches the full set when a filter has run, so a hidden board is still found. It returns
     * the first board whose key equals itemId, or null when none does or there is no list.
     */
    public BoardItem3 findItemById(String itemId) {
        List<BoardItem3> source = (originalItems != null) ? originalItems : items;
        if (source == null) {
            return null;
        }

        for (BoardItem3 i : source) {
            if (i.getBoardKey().equals(itemId)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Stored as the tag of the accept and reject buttons during binding, tying a click to an
     * action and to the item shown at that moment. A new tag is made on every bind, so a reused
     * view never acts on a stale item.
     */
    private static class ButtonTag {
        public static final int ACTION_ACCEPT = 0;
        public static final int ACTION_MEET_JOIN = 1;
        public static final int ACTION_REJECT = 2;
        public static final int ACTION_MEET_START = 3;
        public static final int ACTION_MEET_RETURN = 4;

        int action;
        BoardItem3 item;

        ButtonTag(int action, BoardItem3 item) {
            this.action = action;
            this.item = item;
        }
    }

    public static class ViewHolder {
        public RoundedImageView avatar;
        public TextView time;
        public TextView subtitle;
        public TextView title;
        public TextView info;
        public ImageView rightIcon;
        public TextView acceptButton;
        /**
         * Typed as View because the meet layout uses a TextView and the others use an ImageButton.
         * No text is ever set on it.
         */
        public View rejectButton;
        public TextView badge;
        public MXAvatarImageView chatAvatar;
        public MXAvatarImageView[] groupAvatars;
        public ImageView notificationOffIcon;
        public TextView todoIndicator;
    }
}
