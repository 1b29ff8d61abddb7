/*
 * Renders a to-do's feed entries as list rows in two row layouts: feeds of type 605 become comment
 * rows, and all others become activity rows with an icon chosen by type. resetWith copies the
 * given feeds, sorts them by created time ascending and refreshes the list. getView reuses a
 * tagged CommentViewHolder or inflates the layout for the row's view type, then binds the feed.
 * The long-click listener is held in a static field, so every instance shares it and each
 * constructor call replaces it.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TodoActivitiesAdapter extends BaseAdapter {
    public static final int VIEW_TYPE_ACTIVITY = 0;
    public static final int VIEW_TYPE_COMMENT = 1;
    private final Context context;

    private static View.OnLongClickListener longClickListener;

    /**
     * The adapter's own copy: callers' lists are copied in and never kept, so later changes to
     * them don't show until resetWith is called.
     */
    private List<BinderFeed> feeds = new ArrayList<BinderFeed>();

    /**
     * One holder type serves both layouts, and a view missing from a layout comes back null from
     * findViewById, which is why each bind method null-checks every view.
     */
    public static class CommentViewHolder {
        private final ImageView indicator;
        public MXAvatarImageView ivAvatar;
        public TextView tvTime;
        public EmojiconTextView tvMessage;
        public View commentContainer;

        public CommentViewHolder(View view) {
            indicator = (ImageView) view.findViewById(R.id.iv_indicator);
            ivAvatar = (MXAvatarImageView) view.findViewById(R.id.iv_sender_avatar);
            tvTime = (TextView) view.findViewById(R.id.tv_create_date);
            tvMessage = (EmojiconTextView) view.findViewById(R.id.tv_comment_content);
            commentContainer = view.findViewById(R.id.last_comment_container);
        }

        /**
         * Writes the actor name in bold followed by the activity description, then the relative
         * time and the type icon. A null actor name is shown as the text "null", and only the name
         * is HTML-escaped before Html.fromHtml.
         */
        void bindActivity(BinderFeed feed) {
            if (feed == null) {
                return;
            }

            String name = UserNameUtil.getActorFullNameFromFeed(feed);
            String action = BinderUtil.getTodoActivityDescription(feed);
            if (tvMessage != null) {
                tvMessage.setText(Html.fromHtml(String.format("<b>%s</b> %s",
                        TextUtils.htmlEncode(name != null ? name : "null"), action)));
            }

            if (tvTime != null) {
                tvTime.setText(AndroidUtils.formatRelativeTimeStampString(
                        ApplicationDelegate.getContext(), feed.getTimestamp()));
            }

            int iconRes = getActivityIcon(feed);
            if (indicator != null) {
                indicator.setImageResource(iconRes);
            }
        }

        /**
         * Fills in the avatar, the bold sender name followed by the comment text (both escaped),
         * the time and the long-click state. The avatar picture comes from the commenter, but the
         * initials fallback comes from the feed's actor.
         */
        void bindComment(BinderFeed feed) {
            if (feed == null) {
                return;
            }

            BinderComment comment = feed.getTodoComment();
            if (comment == null) {
                return;
            }
            // Set avatar
            BinderMember member = comment.getCommenter();
            String avatar = member != null ? UserAvatarUtil.getCachedAvatar(member) : null;
            if (ivAvatar != null) {
                ivAvatar.setAvatarPicture(avatar, ContactInfo.getInitials(feed.getActor()));
            }
            String messageBody = comment.getText();
            String senderName = UserNameUtil.getActorFullNameFromFeed(feed);
            // The message is replaced only when both the comment text and the sender name are
            // non-empty.
            if (tvMessage != null && !TextUtils.isEmpty(messageBody)
                    && !TextUtils.isEmpty(senderName)) {
                tvMessage.setText(Html.fromHtml(String.format("<b>%s</b> %s",
                        TextUtils.htmlEncode(senderName), TextUtils.htmlEncode(messageBody))));
            }

            // Shows the updated time, while the edit window below is measured from the created
            // time.
            if (tvTime != null) {
                tvTime.setText(AndroidUtils.formatRelativeTimeStampString(
                        ApplicationDelegate.getContext(), comment.getUpdatedTime()));
            }

            // Long-click is enabled for 30 minutes (1,800,000 ms) after creation. A comment
            // created 29 minutes ago gets its BinderComment as tag plus the shared listener, which
            // reads that tag; one created 31 minutes ago is made non-long-clickable.
            if (commentContainer != null
                    && (System.currentTimeMillis() - comment.getCreatedTime() <= 30 * 60 * 1000)) {
                commentContainer.setTag(comment);
                commentContainer.setLongClickable(true);
                commentContainer.setOnLongClickListener(longClickListener);
            } else {
                commentContainer.setLongClickable(false);
            }
        }
    }

    /**
     * The given list is copied in its current order; only resetWith sorts.
     */
    public TodoActivitiesAdapter(List<BinderFeed> feeds, Context context, View.OnLongClickListener l) {
        this.context = context;
        this.feeds.addAll(feeds);
        TodoActivitiesAdapter.longClickListener = l;
    }

    /**
     * Uses the same type test as getItemViewType, so the bind method always matches the layout
     * inflated for that row.
     */
    private void bindView(CommentViewHolder holder, int position) {
        BinderFeed feed = feeds.get(position);
        if (feed != null) {
            if (feed.getType() == 605) {
                holder.bindComment(feed);
            } else {
                holder.bindActivity(feed);
            }
        }
    }

    /**
     * Orders feeds by created time ascending, oldest first; equal times compare as 0.
     */
    private Comparator<BinderFeed> createdTimeComparator = new Comparator<BinderFeed>() {

        @Override
        public int compare(BinderFeed lhs, BinderFeed rhs) {

            if (lhs == null || rhs == null) {
                return 1;
            }

            long lcreated = lhs.getCreatedTime();
            long rcreated = rhs.getCreatedTime();

            int ret = lcreated < rcreated ? -1 : (lcreated == rcreated ? 0 : 1);

            if (ret == 0) {
                return 0;
            }

            return ret < 0 ? -1 : 1;
        }
    };

    /**
     * The caching flag is set on every feed only for the duration of the sort, during which the
     * comparator reads each feed's created time repeatedly. Both loops walk the argument list,
     * which holds the same feed objects as the copy.
     */
    public void resetWith(List<BinderFeed> feeds) {

        this.feeds.clear();
        this.feeds.addAll(feeds);
        for (BinderFeed feed : feeds) {
            feed.setCacheEnabled(true);
        }

        Collections.sort(this.feeds, createdTimeComparator);

        for (BinderFeed feed : feeds) {
            feed.setCacheEnabled(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return feeds == null ? 0 : feeds.size();
    }

    @Override
    public Object getItem(int position) {
        if (feeds == null) {
            return null;
        }

        // Positions at or past the end yield null rather than throwing.
        if (position < feeds.size()) {
            return feeds.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // A null item, as for a position past the end, falls through to the comment type.
        Object item = getItem(position);
        if (item instanceof BinderFeed) {

            if (((BinderFeed) item).getType() == 605) {
                return VIEW_TYPE_COMMENT;
            } else {
                return VIEW_TYPE_ACTIVITY;
            }
        }

        return VIEW_TYPE_COMMENT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        CommentViewHolder viewHolder;

        // Because getViewTypeCount reports two, ListView only hands back recycled views of the
        // same view type, so a tagged holder already has the right layout.
        if (convertView != null && convertView.getTag() instanceof CommentViewHolder) {
            viewHolder = (CommentViewHolder) convertView.getTag();
            view = convertView;
        } else {
            LayoutInflater li = LayoutInflater.from(context);
            int layout = getItemViewType(position) == VIEW_TYPE_ACTIVITY ? R.layout.row_todo_activity
                    : R.layout.row_todo_comment;

            // Inflated without a parent, so layout params declared on the row's root are not
            // applied.
            view = li.inflate(layout, null);
            viewHolder = new CommentViewHolder(view);
            view.setTag(viewHolder);
        }

        bindView(viewHolder, position);

        return view;
    }

    /**
     * Maps a feed type to an indicator drawable: 600, 601 and 609 share the create icon, and any
     * type without a case, including 605, returns 0.
     */
    static int getActivityIcon(BinderFeed feed) {
        switch (feed.getType()) {
        case 600:
        case 601:
        case 609:
            return R.drawable.todo_activity_create;

        case 602:
            return R.drawable.todo_activity_annotation;

        case 604:
            return R.drawable.todo_activity_assign;

        case 606:
            return R.drawable.todo_activity_attachment;
        case 607:
            return R.drawable.todo_activity_due;
        case 608:
            return R.drawable.todo_activity_completed;

        default:
            break;
        }

        return 0;

    }
}
