/*
 * Backs an ExpandableListView of mentions grouped by day. mDates gives the order of the date
 * headers, and mFeedsByDate maps each of those dates to its feed rows. Both collections come from
 * setAllFeeds, which replaces a null argument with an empty collection, and every accessor also
 * copes with them being unset before the first call. Group views show the date and force their
 * group open. Child views show the actor's avatar, the comment text and an actor, time and binder
 * line. remove drops a feed, along with its date header once that day has no feeds left.
 */
package com.belrazo.binder.ui.search;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MentionsAdapter extends BaseExpandableListAdapter {
    /**
     * Used only by getGroupView, to render each header as a four-digit year, a two-digit month and
     * a two-digit day joined by hyphens.
     */
    private final static SimpleDateFormat DATE_FORMAT =  new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Group positions index this list directly. A null entry, or a date that has no list in
     * mFeedsByDate, produces a header with no children.
     */
    private List<Date> mDates; // group list
    private Map<Date, List<DecoratedFeed>> mFeedsByDate; // children list

    /**
     * Cached as the row view's tag, so a recycled row reuses its looked-up child views instead of
     * calling findViewById again.
     */
    public static class ViewHolder {
        public MXAvatarImageView avatar;
        public TextView title;
        public TextView content;
    }

    /**
     * Does nothing when the row layout has no avatar view. With no original feed or actor, the
     * avatar gets a null path plus whatever initials UserNameUtil returns for a null member, and
     * showPresence is not called.
     */
    private void bindAvatar(ViewHolder viewHolder, DecoratedFeed feed) {
        if (viewHolder.avatar == null) {
            return;
        }
        viewHolder.avatar.setTag(feed);

        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderMember buzzUser = null;
        String avatarPath = null;
        if (originalFeed != null) {
            buzzUser = originalFeed.getActor();
        }
        if (buzzUser != null) {
            avatarPath = UserAvatarUtil.getCachedAvatar(buzzUser);
        }
        viewHolder.avatar.setAvatarPicture(avatarPath, UserNameUtil.getInitials(buzzUser));

        // online status
        if (buzzUser != null) {
            // The presence indicator shows only when the member is online and the feature config
            // enables the indicator.
            viewHolder.avatar.showPresence(buzzUser.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());
        }
    }

    @Override
    public int getGroupCount() {
        return mDates == null ? 0 : mDates.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range groupPosition is not guarded and throws from List.get. A null date or a
        // missing list counts as zero children.
        if (mDates == null || mFeedsByDate == null) {
            return 0;
        }

        Date date = mDates.get(groupPosition);
        if (date == null) {
            return 0;
        }

        List<DecoratedFeed> feeds = mFeedsByDate.get(date);
        return feeds == null ? 0 : feeds.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (mDates == null) {
            return null;
        }

        return mDates.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the collections are unset, when the date is null or when the date has
        // no list. childPosition is passed to List.get unchecked.
        if (mDates == null || mFeedsByDate == null) {
            return null;
        }

        Date date = mDates.get(groupPosition);
        if (date == null) {
            return null;
        }

        List<DecoratedFeed> feeds = mFeedsByDate.get(date);
        return feeds == null ? null : feeds.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions and every child id is 0, so hasStableIds returns false and
        // the list does not rely on ids across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The root is inflated with no parent, so the header's own layout_* attributes are not
            // applied.
            itemView = inflater.inflate(R.layout.mentioned_me_section_view, null);
        }

        // The section layout's root must itself be a TextView, because the whole item view is cast
        // to one.
        TextView titleView = (TextView) itemView;
        Date name = (Date) getGroup(groupPosition);
        // When the date is null, the header keeps whatever text the recycled view already had.
        if (name != null) {
            titleView.setText(DATE_FORMAT.format(name));
        }

        // Expand the group
        ExpandableListView expandableListView = (ExpandableListView) parent;
        // Every group is expanded as it is drawn. The fragment's group-click listener also
        // consumes header clicks, so users cannot collapse a day.
        expandableListView.expandGroup(groupPosition);

        return itemView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder viewHolder;
        // Only newly inflated rows get a holder. Recycled rows read theirs back from the tag just
        // below.
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            itemView = inflater.inflate(R.layout.row_mentioned_me, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (MXAvatarImageView) itemView.findViewById(R.id.avatar);
            viewHolder.title = (TextView) itemView.findViewById(R.id.title);
            viewHolder.content = (TextView) itemView.findViewById(R.id.content);
            itemView.setTag(viewHolder);
        }

        // Get the view holder
        viewHolder = (ViewHolder) itemView.getTag();

        DecoratedFeed feed = (DecoratedFeed) getChild(groupPosition, childPosition);
        // Nothing is bound when getChild returns null.
        if (feed != null) {
            // avatar
            bindAvatar(viewHolder, feed);

            // message
            BinderFeed originalFeed = feed.getOriginalFeed();
            if (originalFeed != null) {
                BinderComment comment = BinderFeedUtil.getComment(originalFeed);
                // A missing comment or missing comment text becomes an empty string, so a recycled
                // row's old text is always overwritten.
                String content = comment == null ? null : comment.getText();
                if (content == null) {
                    content = "";
                }
                viewHolder.content.setText(content);

                // feed title
                if (viewHolder.title != null) {
                    // Only the time of day is shown, with capitalised AM/PM plus the system
                    // hour-format flag, because the header already carries the day. The title
                    // reads "first name • time • binder title".
                    String time = DateUtils.formatDateTime(parent.getContext(), originalFeed.getTimestamp(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
                                    | AndroidUtils.getSystemHourFormat(parent.getContext()));
                    String binderId = BinderUtil.getDisplayTitle(originalFeed);
                    String title = String.format("%s  \u2022  %s  \u2022  %s",
                            BinderFeedUtil.getActorFirstName(originalFeed), time, binderId);
                    viewHolder.title.setText(title);
                }
            }
        }

        return itemView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Walks every date and removes the feed from each list that holds it; List.remove drops only
     * the first equal element of each list. The caller must call notifyDataSetChanged afterwards,
     * as MentionsFragment does.
     */
    public void remove(DecoratedFeed feed) {
        if (mFeedsByDate == null || mDates == null) {
            return;
        }

        Iterator<Date> dateIterator = mDates.iterator();
        while (dateIterator.hasNext()) {
            Date date = dateIterator.next();
            if (date == null) {
                continue;
            }

            List<DecoratedFeed> currentFeeds = mFeedsByDate.get(date);
            if (currentFeeds == null) {
                continue;
            }

            // Because && short-circuits, only a list emptied by this very removal is pruned, and
            // an already-empty list is left in place. Removing through the iterator keeps the loop
            // valid while mDates shrinks.
            if (currentFeeds.remove(feed) && currentFeeds.isEmpty()) {
                // remove the map if there are no feeds in it
                mFeedsByDate.remove(date);
                dateIterator.remove(); // also remove the group
            }
        }
    }

    /**
     * Keeps the caller's map and list rather than copies, so later remove calls change those same
     * collections.
     */
    public void setAllFeeds(Map<Date, List<DecoratedFeed>> feedsByDate, List<Date> dates) {
        mFeedsByDate = feedsByDate;
        if (mFeedsByDate == null) {
            mFeedsByDate = new HashMap<>();
        }

        mDates = dates;
        if (mDates == null) {
            mDates = new ArrayList<>();
        }

        // Makes the list re-read group and child counts from the new collections.
        super.notifyDataSetChanged();
    }

}
