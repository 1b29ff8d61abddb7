/*
 * Lists a to-do's activity feed. Comment entries use a comment row that shows the commenter's
 * avatar and the comment text, and every other feed type uses an activity row with a type icon and
 * formatted text. The adapter keeps its own copy of the feed list, which setItems replaces.
 * getItemViewType picks the layout, getView inflates or reuses a row that keeps an
 * ActivityViewHolder in its tag, and bindItem chooses bindCommentItem or bindFeedItem by the same
 * comment-type test.
 */
package com.belrazo.binder.task;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class TodoActivityAdapter extends BaseAdapter {
    private final Context context;

    public static class ActivityViewHolder {

        public MXAvatarImageView avatar;
        public TextView date;
        public TextView content;

        public ActivityViewHolder(View contentView) {
            avatar = (MXAvatarImageView) contentView.findViewById(R.id.iv_sender_avatar);
            date = (TextView) contentView.findViewById(R.id.tv_create_date);
            content = (TextView) contentView.findViewById(R.id.tv_comment_content);
        }

        /**
         * Builds the HTML "<b>actor</b> text": the actor name is HTML-escaped, while the feed text
         * is inserted unescaped, so any markup it carries is rendered.
         */
        void bindFeedItem(FeedItem feed) {

            if (null == feed) {
                return;
            }

            String triggerName = BoardTitleFormatter.getFeedActorName(feed);
            String content = BoardTitleFormatter.getFeedText(feed);

            if (this.content != null) {
                // The icon is drawn at the start of the text; getIconResource returns 0 for
                // unlisted types, which clears any icon left on a recycled row.
                this.content.setCompoundDrawablesWithIntrinsicBounds(getIconResource(feed), 0, 0, 0);
                this.content.setText(Html.fromHtml(String.format("<b>%s</b> %s",
                    TextUtils.htmlEncode(String.valueOf(triggerName)),
                    content)));
            }

            if (this.date != null) {
                this.date.setText(BoardTitleFormatter.formatTime(feed.getCreatedTime()));
            }
        }

        void bindCommentItem(FeedItem feed) {

            if (null == feed) {
                return;
            }

            // Only the feed's last comment is shown, and nothing is bound when there is none.
            PageComment comment = feed.getLastComment();
            if (comment != null) {
                String avatarUrl = null;
                URI avatarUri = comment.getUri();
                if (avatarUri != null) {
                    avatarUrl = avatarUri.getPath();
                }
                if (this.avatar != null) {
                    avatar.setAvatarPicture(avatarUrl, ContactItem.initialsOfUser(feed.findUser()));
                }

                String comment_content = comment.getFileName();
                String triggerName = BoardTitleFormatter.getFeedActorName(feed);

                // The text is set only when both the comment text and the actor name are
                // non-empty, and both parts are HTML-escaped.
                if (this.content != null && !TextUtils.isEmpty(comment_content) && !TextUtils.isEmpty
                    (triggerName)) {
                    this.content.setText(Html.fromHtml(String.format("<b>%s</b> %s",
                        TextUtils.htmlEncode(triggerName),
                        TextUtils.htmlEncode(comment_content))));
                }

                if (this.date != null) {
                    // A comment row shows the comment's own timestamp, not the feed's creation
                    // time.
                    this.date.setText(BoardTitleFormatter.formatTime(comment.getTimestamp()));
                }
            }
        }
    }

    /**
     * Maps the four listed to-do feed types to their icons; every other type maps to 0, which
     * means no icon.
     */
    static int getIconResource(FeedItem feed) {
        FeedType feedType = feed.getType();
        switch (feedType) {
            case FEED_TODO_ASSIGN:
                return R.drawable.todo_activity_assign;
            case FEED_TODO_UPDATE:
                return R.drawable.todo_activity_annotation;
            case FEED_TODO_DUE_DATE:
                return R.drawable.todo_activity_due;
            case FEED_TODO_ATTACHMENT:
                return R.drawable.todo_activity_attachment;
            default:
                return 0;
        }
    }

    private List<FeedItem> items = new ArrayList<FeedItem>();

    public TodoActivityAdapter(List<FeedItem> items, Context context) {
        this.context = context;
        // The entries are copied, so later changes to the caller's list do not appear until
        // setItems is called.
        this.items.addAll(items);
    }

    public void setItems(List<FeedItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (null == items) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (null == items) {
            return null;
        }

        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Comment feeds get type 1 and all other feeds type 0; a null or out-of-range item also
        // gets type 1.
        Object item = getItem(position);
        if (item instanceof FeedItem) {
            if (((FeedItem)item).getType() == FeedType.FEED_TODO_COMMENT) {
                return 1;
            }
            return 0;
        }

        return 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ActivityViewHolder vh;
        // Both layouts use the same holder class, so the tag check cannot tell them apart; the
        // list view keeps recycled views per type, so a reused view already has the right layout.
        if (convertView != null && convertView.getTag() instanceof ActivityViewHolder) {
            vh = (ActivityViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.row_todo_activity, null);
            } else {
                convertView = inflater.inflate(R.layout.row_todo_comment, null);
            }

            vh = new ActivityViewHolder(convertView);
            convertView.setTag(vh);
        }

        bindItem(vh, position);

        return convertView;
    }

    private void bindItem(final ActivityViewHolder vh, int position) {

        // Unlike getItem, this reads the list directly, so the position has to lie within the
        // list.
        FeedItem item = items.get(position);
        if (null != item) {
            if (item.getType() == FeedType.FEED_TODO_COMMENT) {
                vh.bindCommentItem(item);
            } else {
                vh.bindFeedItem(item);
            }
        }
    }

}
