/*
 * Binds one mention feed to a list row showing the binder title, the actor's name and time, and
 * the comment prefixed with the actor. It turns taps on parts of the row into reply, dismiss or
 * binder actions on an OnActionListener. Each clickable view gets the bound feed as its tag during
 * binding, so click handlers read the feed from the tapped view instead of looking up a position.
 * Binder titles come from the adapter's data provider, which fetches the UserBinder for each row.
 */
package com.belrazo.binder.ui.highlights;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

public class MentionMeViewHolder extends BaseViewHolder implements View.OnClickListener {


    private final TextView binderNameView;
    private final NameAndTimeTextView nameAndTimeView;
    private final FlexibleRichTextView commentView;
    private final LinearLayout commentLayout;
    private final TextView dismissButton;
    private final BrandingTextView replyButton;
    /**
     * May be absent from the layout, so every use is null-checked. It is visible from construction
     * until the first bind.
     */
    private final ProgressBar progressBar;

    /**
     * Supplies both the feed for a position and the data provider used to resolve the binder
     * title.
     */
    private MentionMeAdapter adapter;
    /**
     * Stays null until set, and every tap handler checks it, so taps before then are ignored.
     */
    private OnActionListener actionListener;

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public MentionMeViewHolder(View itemView, MentionMeAdapter adapter) {
        super(itemView);

        this.adapter = adapter;

        commentLayout = (LinearLayout) itemView.findViewById(R.id.layout_mention_comment);
        commentLayout.setOnClickListener(this);

        nameAndTimeView = (NameAndTimeTextView) itemView.findViewById(R.id.tv_name_and_time);

        binderNameView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        binderNameView.setOnClickListener(this);

        commentView = (FlexibleRichTextView) itemView.findViewById(R.id.tv_comment);

        FlexibleRichTextView.OnViewClickListener listener = new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onMxButtonClick(View view) {
            }

            @Override
            public void onAttClick(Attachment att) {
            }

            @Override
            public void onQuoteButtonClick(View view, boolean collapse) {
            }

            @Override
            public void onImgClick(ImageView view) {
            }

            @Override
            public boolean onRootViewLongClick(View view) {
                // Returning true consumes the long press, so nothing else reacts to it.
                return true;
            }

            @Override
            public void onRootViewClick(View view) {
                if (actionListener != null) {
                    // The feed is read from commentView's own tag, not from the passed view, so
                    // the reply action gets the bound feed whichever inner view of the rich text
                    // was tapped.
                    actionListener.onReplyClick(view, (BinderFeed) commentView.getTag());
                }
            }
        };
        commentView.setOnViewClickListener(listener);

        dismissButton = (TextView) itemView.findViewById(R.id.btn_dismiss);
        dismissButton.setOnClickListener(this);

        replyButton = (BrandingTextView) itemView.findViewById(R.id.btn_reply);
        replyButton.setOnClickListener(this);

        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(int position) {

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // A null item returns early and leaves the row's earlier text and tags in place.
        final BinderFeed bf = adapter.getItem(position);
        if (bf == null){
            return;
        }

        UserBinder userBinder = null;
        if (adapter.getDataProvider() != null) {
            // The provider may return null, for example when the binder is not yet available; the
            // null UserBinder is still passed on for the title.
            userBinder = adapter.getDataProvider().fetchUserBinder(bf.getBinderId());
        }

        String binderNameLbl = BinderUtil.getDisplayTitle(userBinder);
        binderNameView.setText(binderNameLbl);

        String completedActor = BinderFeedUtil.getActorFullName(bf);

        commentView.setTextColor(ApplicationDelegate.getColor(R.color.flow_text_color_1));

        commentView.setLinkTextColor(ApplicationDelegate.getColor(R.color.mxColorPrimary));
        commentView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);

        final BinderComment comment = BinderFeedUtil.getComment(bf);
        if (comment != null) {
            String commentContent = BinderCommentUtil.getComment(comment);
            if (comment.isModified()) {
                // Marker appended to edited comments
                commentContent += "~!@#_EDIT_TAG_~!@#";
            }
            // The row shows the actor's full name, a colon and the comment text, with the edit
            // marker at the end for modified comments.
            commentView.setText(String.format("%s: %s", completedActor, commentContent));
        }
        if (comment != null) {
            nameAndTimeView.setValues(completedActor, DateFormatUtil.formatTime(comment.getCreatedTime()));
        } else {
            commentView.setText("");
            nameAndTimeView.setValues(completedActor, "");
        }

        // Tags are set on every bind so that, after recycling, onClick and the rich-text listener
        // always get this row's current feed.
        replyButton.setTag(bf);
        dismissButton.setTag(bf);
        binderNameView.setTag(bf);
        commentView.setTag(bf);
        commentLayout.setTag(bf);
    }

    @Override
    public void onItemClick(View v, int pos) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The view id picks the action. The dismiss button dismisses, the reply button and comment
        // areas reply, and the binder name opens the binder.
        if (id == R.id.btn_dismiss) {
            if (actionListener != null) {
                actionListener.onDismissClick(v, (BinderFeed)v.getTag());
            }
        } else if (id == R.id.btn_reply
                || id == R.id.tv_comment
                || id == R.id.layout_mention_comment) {
            if (actionListener != null) {
                actionListener.onReplyClick(v, (BinderFeed) v.getTag());
            }
        } else if (id == R.id.tv_binder_name) {
            if (actionListener != null) {
                actionListener.onBinderClick(v, (BinderFeed)v.getTag());
            }
        }
    }

    /**
     * Implemented by the fragment, which receives the tapped view and the feed taken from its tag.
     */
    public interface OnActionListener {
        void onReplyClick(View view, BinderFeed feed);
        void onDismissClick(View view, BinderFeed feed);
        void onBinderClick(View view, BinderFeed feed);
    }
}
