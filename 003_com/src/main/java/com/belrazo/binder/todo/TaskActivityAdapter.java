/*
 * Shows a list of to-do feed items as rows, with one layout for comments and another for every
 * other activity type. getView inflates the layout chosen by getItemViewType and stores an
 * ActivityViewHolder in the view's tag. It reuses that holder when a recycled view comes back.
 * bindViewHolder then sends the item to bindComment or bindActivity by the same comment test. The
 * adapter owns its list, filled by copying from the constructor argument or from setActivities.
 */
package com.belrazo.binder.todo;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class TaskActivityAdapter extends BaseAdapter {

    private final Context context;
    private List<FeedItem> activities = new ArrayList<>();

    /**
     * Maps a feed type to the icon drawn left of the activity text. Any type not listed gets 0,
     * which setCompoundDrawablesWithIntrinsicBounds treats as no drawable, so such rows show text
     * only.
     */
    static int getActivityIconRes(FeedItem activity) {
        BinderTypes.FeedType type = activity.getType();
        switch (type) {
            case FEED_TODO_ASSIGN:
                return R.drawable.todo_activity_assign;
            case FEED_TODO_DUE_DATE:
                return R.drawable.todo_activity_due;
            case FEED_TODO_ATTACHMENT:
                return R.drawable.todo_activity_attachment;
            case FEED_TODO_UPDATE:
                return R.drawable.todo_activity_annotation;
        }
        return 0;
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * are not seen until setActivities is called.
     */
    public TaskActivityAdapter(List<FeedItem> activities, Context context) {
        this.context = context;
        this.activities.addAll(activities);
    }

    /**
     * Replaces the contents of the same list object and then triggers a redraw.
     */
    public void setActivities(List<FeedItem> activities) {
        this.activities.clear();
        this.activities.addAll(activities);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return activities == null ? 0 : activities.size();
    }

    @Override
    public Object getItem(int i) {
        return activities == null ? null : (i < activities.size() ? activities.get(i) : null);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 1 selects row_todo_comment and type 0 selects row_todo_activity. This must agree with
     * getViewTypeCount's 2, so that ListView only hands back a recycled view of the same layout. A
     * position past the end gives a null item, which falls into type 1.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof FeedItem) {
            if (((FeedItem) item).getType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {
                return 1;
            } else {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ActivityViewHolder holder = null;
        // A recycled view whose tag is not an ActivityViewHolder is not reused; a fresh layout is
        // inflated instead.
        if (view == null || !(view.getTag() instanceof ActivityViewHolder)) {
            LayoutInflater inflater = LayoutInflater.from(context);

            if (getItemViewType(position) == 0) {
                view = inflater.inflate(R.layout.row_todo_activity, null);
            } else {
                view = inflater.inflate(R.layout.row_todo_comment, null);
            }
            holder = new ActivityViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ActivityViewHolder) view.getTag();
        }

        bindViewHolder(holder, position);
        return view;
    }

    /**
     * Uses the same comment test as getItemViewType, so the bind method always matches the layout
     * that was inflated for the row.
     */
    private void bindViewHolder(ActivityViewHolder holder, int position) {
        Object item = activities.get(position);
        if (item instanceof FeedItem) {
            FeedItem activity = (FeedItem) item;

            if (activity.getType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {
                holder.bindComment(activity);
            } else {
                holder.bindActivity(activity);
            }
        }
    }

    public static class ActivityViewHolder {
        public MXAvatarImageView avatar;
        public TextView date;
        public TextView content;

        public ActivityViewHolder(View parent) {
            avatar = (MXAvatarImageView) parent.findViewById(R.id.iv_sender_avatar);
            date = (TextView) parent.findViewById(R.id.tv_create_date);
            content = (TextView) parent.findViewById(R.id.tv_comment_content);
        }

        /**
         * Renders "name action" with the feed title in bold through Html.fromHtml, and sets the
         * type icon on the same TextView.
         */
        void bindActivity(FeedItem activity) {
            if (activity == null)
                return;
            String name = BinderDisplayUtils.getFeedTitle(activity);
            String action = BinderDisplayUtils.getFeedActionText(activity);
            if (content != null) {
                int resId = getActivityIconRes(activity);
                content.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                content.setText(Html.fromHtml(String.format("<b>%s</b> %s", name, action)));
            }
            if (date != null) {
                // The feed item's creation time is formatted as the relative time.
                date.setText(AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(), activity.getCreatedTime()));
            }
        }

        void bindComment(FeedItem activity) {
            if (activity == null)
                return;
            // Comment rows show the feed's last comment. With no comment, the row keeps whatever
            // it was bound to before.
            PageComment comment = activity.getLastComment();
            if (comment == null) {
                return;
            }

            // The avatar uses only the path part of the comment URI, or null when there is none.
            // The feed user's initials are passed as well.
            URI uri = comment.getUri();
            String path = null;
            if (uri != null) {
                path = uri.getPath();
            }
            if (avatar != null)
                avatar.setAvatarPicture(path, ContactItem.initialsOfUser(activity.findUser()));

            String text = comment.getFileName();

            String name = BinderDisplayUtils.getFeedTitle(activity);
            // Text is set only when both the comment file name and the title are non-empty;
            // otherwise content keeps its previous text.
            if (content != null && !TextUtils.isEmpty(text) && !TextUtils.isEmpty(name)) {
                content.setText(Html.fromHtml(String.format("<b>%s</b> %s", name, text)));
            }
            // Comment rows take their time from the comment's timestamp, while activity rows use
            // the feed item's created time.
            if (date != null) {
                date.setText(AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(), comment.getTimestamp()));
            }
        }

    }

}
