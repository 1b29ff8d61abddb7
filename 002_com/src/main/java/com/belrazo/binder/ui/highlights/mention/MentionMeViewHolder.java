/*
 * Binds one mention feed into a list row. It reads the feed from the adapter by position, fills in
 * the binder title, actor name, time and rich comment text, and stores the feed as the tag on each
 * clickable view. Clicks go to an OnActionListener, routed by view id in onClick or through the
 * comment view's root-click callback, and the feed is read back from the clicked view's tag. With
 * no listener set, clicks do nothing.
 */
package com.belrazo.binder.ui.highlights.mention;

import android.text.TextUtils;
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
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

public class MentionMeViewHolder extends BaseViewHolder implements View.OnClickListener {


    /**
     * Row actions. The boolean on onReplyClick is true only for the reply button and false for
     * taps on the comment area.
     */
    public static interface OnActionListener {

        public void onReplyClick(View v, BinderFeed feed, boolean replyTextTag);

        public void onDismissClick(View v, BinderFeed feed);

        public void onBinderClick(View v, BinderFeed feed);
    }

    /**
     * Supplies the feed for each position and the optional data provider used to look up the
     * binder title.
     */
    private MentionMeAdapter adapter;
    private OnActionListener actionListener;

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    private BrandingStateImageView mentionIcon;
    private final TextView titleView;
    private final FlexibleRichTextView commentView;
    private final LinearLayout replyLayout;
    private final LinearLayout dismissLayout;
    private final LinearLayout mentionCommentLayout;
    private final NameAndTimeTextView nameAndTimeView;
    private final ProgressBar progressBar;

    /**
     * Views are looked up once here. The progress bar and mention icon are null-checked
     * everywhere, while the other views are used directly.
     */
    public MentionMeViewHolder(View itemView, MentionMeAdapter adapter) {
        super(itemView);
        this.adapter = adapter;

        mentionCommentLayout = (LinearLayout) itemView.findViewById(R.id.layout_mention_comment);
        mentionCommentLayout.setOnClickListener(this);

        nameAndTimeView = (NameAndTimeTextView) itemView.findViewById(R.id.tv_name_and_time);

        titleView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        titleView.setOnClickListener(this);

        commentView = (FlexibleRichTextView) itemView.findViewById(R.id.tv_comment);
        // A root tap on the rich text view opens a reply with false, the same as a tap on the
        // comment layout. The feed comes from the tag set in onBindViewHolder.
        FlexibleRichTextView.OnViewClickListener li = new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onRootViewClick(View rootView) {
                if (actionListener != null) {
                    actionListener.onReplyClick(rootView, (BinderFeed) commentView.getTag(), false);
                }
            }

            @Override
            public boolean onRootViewLongClick(View rootView) {
                return true;//return true  avoid onclick when longpress clicking.
            }

            @Override
            public void onQuoteButtonClick(View v, boolean expanded) {

            }

            @Override
            public void onMxButtonClick(View view) {

            }

            @Override
            public void onImgClick(ImageView imageView) {
                // Image taps go to a device helper together with the application context.
                UIDevice.tapOnBBCodeImage(ApplicationDelegate.getContext(), imageView);
            }

            @Override
            public void onAttClick(Attachment attachment) {

            }
        };
        commentView.setOnViewClickListener(li);
        commentView.setImgClickable(true);

        dismissLayout = (LinearLayout) itemView.findViewById(R.id.layout_dismiss);
        dismissLayout.setOnClickListener(this);
        replyLayout = (LinearLayout) itemView.findViewById(R.id.layout_reply);
        replyLayout.setOnClickListener(this);

        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        // The progress bar is visible from construction and hidden at the start of each bind.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        mentionIcon = (BrandingStateImageView) itemView.findViewById(R.id.iv_mention);
        if (mentionIcon != null) {
            mentionIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(int position) {

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        BinderFeed feed = adapter.getItem(position);
        // A null item returns early, so the views and tags keep whatever they held from an earlier
        // bind.
        if (feed == null) return;

        if (mentionIcon != null) {
            mentionIcon.setActivated(true);
        }
        UserBinder userBinder = null;
        if (adapter.getDataProvider() != null) {
            // Without a data provider, userBinder stays null when the first title lookup runs.
            userBinder = adapter.getDataProvider().fetchUserBinder(feed.getBinderId());
        }
        String title = BinderUtil.getDisplayTitle(userBinder);
        // The binder's display title is used when it is non-empty; otherwise the title comes from
        // the feed itself.
        if (TextUtils.isEmpty(title)) {
            title = BinderUtil.getDisplayTitle(feed);
        }
        titleView.setText(title);

        String actor = BinderFeedUtil.getActorFullName(feed);

        // Colors and button style are reset on every bind, so a reused row doesn't carry over
        // settings from another feed.
        commentView.setTextColor(ApplicationDelegate.getColor(R.color.flow_text_color_1));
        commentView.setLinkTextColor(ApplicationDelegate.getColor(R.color.mxColorPrimary));
        commentView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);
        BinderComment comment = BinderFeedUtil.getComment(feed);

        if (comment != null) {
            String str = BinderCommentUtil.getComment(comment);
            if (comment.isModified()) {
                // When the comment has been modified, a fixed marker string is appended to the
                // text passed to the rich text view.
                str += "~!@#_EDIT_TAG_~!@#";
            }
            commentView.setText(str);
            nameAndTimeView.setValues(actor, DateFormatUtil.formatTime(comment.getUpdatedTime()));
        } else {
            // Without a comment, the text and time are cleared so no content from an earlier bind
            // remains.
            commentView.setText("");
            nameAndTimeView.setValues(actor, "");
        }

        // Every clickable view carries the current feed as its tag, and onClick and the comment
        // listener cast it back to BinderFeed.
        replyLayout.setTag(feed);
        dismissLayout.setTag(feed);
        titleView.setTag(feed);
        commentView.setTag(feed);
        mentionCommentLayout.setTag(feed);
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * View click.
     * ---------------------------------------------------------------------------------------------
     */


    @Override
    public void onItemClick(final View v, int position) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The click is routed by view id. Reply passes true, taps on the comment or its layout
        // pass false, and the title opens the binder.
        if (id == R.id.layout_dismiss) {
            if (actionListener != null) {
                actionListener.onDismissClick(v, (BinderFeed) v.getTag());
            }
        } else if (id == R.id.layout_reply) {
            if (actionListener != null) {
                actionListener.onReplyClick(v, (BinderFeed) v.getTag(), true);
            }
        } else if (id == R.id.tv_comment || id == R.id.layout_mention_comment) {
            if (actionListener != null) {
                actionListener.onReplyClick(v, (BinderFeed) v.getTag(), false);
            }
        } else if (id == R.id.tv_binder_name) {
            if (actionListener != null) {
                actionListener.onBinderClick(v, (BinderFeed) v.getTag());
            }
        }
    }
}
