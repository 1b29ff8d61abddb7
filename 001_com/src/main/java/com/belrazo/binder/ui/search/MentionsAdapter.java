/*
 * Backs an expandable list of mention feeds grouped by day. Each group is a Date from the dates
 * list, and its children are the DecoratedFeed list stored under that same Date in feedsByDate.
 * setAllFeeds keeps the very map and list it is given, so an owner that passes its own collections
 * shares them with this adapter. Group rows show the day; child rows show the actor avatar, a
 * title line and the comment text. remove prunes a feed and any day left empty, and the count and
 * lookup methods answer zero or null until data is set.
 */
package com.belrazo.binder.ui.search;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MentionsAdapter extends BaseExpandableListAdapter {

    /**
     * Formats group headers as year, month and day joined by hyphens; being static, this one
     * formatter is shared by every adapter instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Children per day; keys must equal the Date values in dates (Date equality is by millisecond
     * value) or the lookup finds nothing and that day shows no rows.
     */
    private Map<Date, List<DecoratedFeed>> feedsByDate;
    /**
     * Position i in this list is group i, so the caller's ordering of the list is the on-screen
     * ordering of days.
     */
    private List<Date> dates;

    @Override
    public int getGroupCount() {
        if (dates == null) {
            return 0;
        }
        return dates.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (dates == null || feedsByDate == null) {
            return 0;
        }
        // Positions resolve in two steps, date first and then the map lookup; a null date or a
        // date with no list yields zero children instead of failing.
        Date group = dates.get(groupPosition);
        if (group == null) {
            return 0;
        }
        List<DecoratedFeed> children = feedsByDate.get(group);
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (dates == null) {
            return null;
        }
        return dates.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (dates == null || feedsByDate == null) {
            return null;
        }

        // Same two-step lookup as getChildrenCount; childPosition is not range-checked here, so it
        // must be below that count.
        Date group = dates.get(groupPosition);
        if (group == null) {
            return null;
        }

        List<DecoratedFeed> children = feedsByDate.get(group);
        if (children == null) {
            return null;
        }

        return children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Group ids are positions and child ids are all zero, and returning false here tells the list
     * not to rely on ids across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The inflated section layout's root is cast straight to TextView below, so that
            // layout must have a TextView as its root.
            convertView = inflater.inflate(R.layout.mentioned_me_section_view, null, false);
        }

        Date group = (Date) getGroup(groupPosition);
        if (group != null) {
            TextView txtView = (TextView) convertView;
            txtView.setText(dateFormat.format(group));
        }

        // Expanding on every bind keeps each day open, and together with the fragment's group
        // click listener that consumes clicks, days cannot be collapsed. The cast requires the
        // parent to be an ExpandableListView.
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        mExpandableListView.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_mentioned_me, null, false);

            // View lookups run once per inflated row, and recycled rows reuse the tagged holder,
            // so any new view added to the row layout needs a field here too.
            ViewHolder holder = new ViewHolder();
            holder.avatar = (MXAvatarImageView) convertView.findViewById(R.id.avatar);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        final DecoratedFeed feed = (DecoratedFeed) getChild(groupPosition, childPosition);
        if (feed != null) {
            bindAvatar(holder, feed);

            BinderFeed binderFeed = feed.getOriginalFeed();
            if (binderFeed != null) {
                // Picks the comment by feed kind: a to-do comment first, then a page comment,
                // otherwise the plain binder comment. A missing comment or text becomes an empty
                // string, so a recycled row never keeps the old text.
                BinderComment comment = null;
                if (binderFeed.isTodoFeed()) {
                    comment = binderFeed.getTodoComment();
                } else if (binderFeed.isPageComment()) {
                    comment = binderFeed.getPageComment();
                } else {
                    comment = binderFeed.getBinderComment();
                }

                String text = null;
                if (comment != null) {
                    text = comment.getText();
                }
                if (text == null) {
                    text = "";
                }
                holder.content.setText(text);

                // The title has three parts, each separated by a bullet with two spaces on each
                // side: the actor's first name, the time of the feed's timestamp, and the feed's
                // display title. The time uses the show-time and capitalised AM/PM flags plus
                // whatever hour-format flag getSystemHourFormat supplies.
                if (holder.title != null) {
                    String title = String.format("%s  \u2022  %s  \u2022  %s",
                            BinderFeedUtil.getActorFirstName(binderFeed),
                            DateUtils.formatDateTime(parent.getContext(), binderFeed.getTimestamp(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
                                            | AndroidUtils
                                                    .getSystemHourFormat(parent.getContext())),
                            BinderUtil.getDisplayTitle(binderFeed));

                    holder.title.setText(title);
                }
            }
        }

        return convertView;
    }

    /**
     * Tags the avatar view with the feed, then sets the background, the picture id and the
     * initials; with no actor, both the picture and the initials are taken from a null user.
     * Presence is shown only when the actor is online and the online-indicator feature is on; with
     * no actor it is not touched.
     */
    private void bindAvatar(ViewHolder holder, DecoratedFeed feed) {
        if (holder.avatar == null) return;
        holder.avatar.setTag(feed);

        BinderFeed binderFeed = feed.getOriginalFeed();

        BinderMember user = null;
        if (binderFeed != null) {
            user = binderFeed.getActor();
        }

        String picId = null;
        if (user != null) {
            picId = user.getPicture();
        }

        holder.avatar.getAvatarView().setBackgroundResource(R.drawable.avatar_view_background);
        holder.avatar.setAvatarPicture(picId, UserNameUtil.getInitials(user));

        if (user != null) {
            final boolean useActiveIndicator = user.isOnline()
                    && MXUIFeatureConfig.hasOnLineIndicator();
            holder.avatar.showPresence(useActiveIndicator);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Removes the feed from every day's list, not just the first match, and drops any day whose
     * list becomes empty from both the map and dates. It does not notify observers, so callers
     * must call notifyDataSetChanged afterwards, as the fragment does.
     */
    public void remove(DecoratedFeed feed) {
        if (feedsByDate == null || dates == null) {
            return;
        }

        // The explicit iterator lets the current date be removed while looping, which a for-each
        // loop calling dates.remove could not do without a ConcurrentModificationException on an
        // ArrayList.
        Iterator<Date> itor = dates.iterator();
        while (itor.hasNext()) {
            Date group = itor.next();
            if (group == null) {
                continue;
            }

            List<DecoratedFeed> children = feedsByDate.get(group);
            if (children != null) {
                boolean removed = children.remove(feed);
                if (removed && children.isEmpty()) {
                    feedsByDate.remove(group);
                    itor.remove();
                }
            }
        }
    }

    /**
     * Stores the given map and list themselves, not copies, so later changes by either side show
     * up in the other. Null arguments become empty collections, so the null checks in the other
     * methods only matter before the first call.
     */
    public void setAllFeeds(Map<Date, List<DecoratedFeed>> items, List<Date> groups) {
        feedsByDate = items;
        if (feedsByDate == null) {
            feedsByDate = new HashMap<Date, List<DecoratedFeed>>();
        }

        dates = groups;
        if (dates == null) {
            dates = new ArrayList<Date>();
        }

        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView title;
        public TextView content;
        public MXAvatarImageView avatar;
    }
}
