package com.belrazo.binder.ui.highlights.bookmark;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.DecoratedFeed;

class BookmarkTextViewHolder extends BookmarksViewHolder {
    private FlexibleRichTextView commentView;
    private LinearLayout audioLayout;

    BookmarkTextViewHolder(Context context, View view, BookmarksAdapter adapter) {
        super(context, view, R.layout.partial_text_message_details, adapter);
        commentView = (FlexibleRichTextView) view.findViewById(R.id.tv_comment);
        // Images inside the rich text are made tappable so that onImgClick below receives them.
        commentView.setImgClickable(true);
        commentView.setTextColor(ApplicationDelegate.getColor(R.color.flow_text_color_1));
        commentView.setLinkTextColor(ApplicationDelegate.getColor(R.color.mxColorPrimary));
        commentView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);
        // Only the image, root click and root long click callbacks act; attachment, quote and
        // button clicks are ignored in this row.
        FlexibleRichTextView.OnViewClickListener listener = new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onAttClick(Attachment attachment) {
            }

            @Override
            public void onImgClick(ImageView imageView) {
                UIDevice.tapOnBBCodeImage(mContext, imageView);
            }

            @Override
            public void onQuoteButtonClick(View quoteView, boolean isExpand) {
            }

            @Override
            public void onMxButtonClick(View mxButton) {
            }

            @Override
            public void onRootViewClick(View view) {
                // getAdapterPosition is read at tap time, so the position is the row's current
                // place in the adapter, not the one at construction.
                onItemClick(view, getAdapterPosition());
            }

            @Override
            public boolean onRootViewLongClick(View view) {
                // The long press is replayed on itemView so the row's own long-click handling
                // runs. Returning true marks the event as consumed.
                itemView.performLongClick();
                return true;
            }
        };
        commentView.setOnViewClickListener(listener);
        // The same forwarding is set as a plain long-click listener, which also covers long
        // presses that the rich-text listener does not report.
        commentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemView.performLongClick();
                return true;
            }
        });


        // The play button uses this holder as its listener, so its taps arrive in the onClick
        // override below.
        view.findViewById(R.id.iv_play_btn).setOnClickListener(this);
        audioLayout = (LinearLayout) view.findViewById(R.id.layout_audio);
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        DecoratedFeed decoratedFeed = mAdapter.getItem(position);
        if (decoratedFeed == null) {
            return;
        }
        BinderFeed feed = decoratedFeed.getOriginalFeed();
        if (feed != null) {
            int type = feed.getType();
            BinderComment binderComment = null;
            if (type == 102) {
                binderComment = feed.getBinderComment();
            } else if (type == 260) {
                binderComment = feed.getPageComment();
            } else if (type == 605) {
                binderComment = feed.getTodoComment();
            }
            if (binderComment != null) {
                // A media comment hides the text view and shows the audio layout.
                // mVoiceCommentHolder exists only when the base class inflated a detail view.
                if (binderComment.hasMedia()) {
                    audioLayout.setVisibility(View.VISIBLE);
                    commentView.setVisibility(View.GONE);
                    if (mVoiceCommentHolder != null) {
                        mVoiceCommentHolder.updateAudioState(decoratedFeed);
                    }
                } else {
                    audioLayout.setVisibility(View.GONE);
                    commentView.setVisibility(View.VISIBLE);
                    String comment = BinderCommentUtil.getComment(binderComment);
                    // An edited comment gets the fixed marker string appended before it reaches
                    // FlexibleRichTextView. The marker is added to a local copy on each bind and
                    // is not stored back into the comment.
                    if (binderComment.isModified()) {
                        comment += "~!@#_EDIT_TAG_~!@#";
                    }
                    commentView.setText(comment);
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_play_btn) {
            DecoratedFeed feed = null;
            // If the button's tag is missing or is not a DecoratedFeed, the listener receives null
            // as the feed.
            Object tag = v.getTag();
            if (tag instanceof DecoratedFeed) {
                feed = (DecoratedFeed) tag;
            }
            if (mActionListener != null) {
                mActionListener.onAudioCommentClick(v, feed);
            }
        } else {
            // Other ids fall through to the base handler, which covers the dismiss, reply and
            // title clicks.
            super.onClick(v);
        }

    }
}
