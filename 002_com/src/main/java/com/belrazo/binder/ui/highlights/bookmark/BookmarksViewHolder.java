/*
 * Base row holder for the bookmark list. It looks up the shared row controls, optionally inflates
 * a type-specific detail layout into a ViewStub, and binds the header for each position. The
 * header covers the binder title, the actor name with the bookmark time, and the dismiss and reply
 * actions. Dismiss, reply and title views carry the bound BinderFeed in their tag, and their
 * clicks are forwarded to the OnActionListener given to setOnActionListener; without one, clicks
 * do nothing. A row starts in a loading state with the progress bar shown and the item layout
 * hidden, and binding switches it to loaded. Subclasses call super.onBindViewHolder first and then
 * fill their detail view.
 */
package com.belrazo.binder.ui.highlights.bookmark;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.flow.VoiceFeedHolder;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

public class BookmarksViewHolder extends BaseViewHolder
                                    implements View.OnClickListener {
    protected OnActionListener mActionListener;
    /**
     * Source of the DecoratedFeed items that binding and item clicks look up by position.
     */
    protected BookmarksAdapter mAdapter;
    protected Context mContext;
    private ViewGroup listItemLayout;
    private TextView titleView;
    private TextView dismissButton;
    private LinearLayout dismissLayout;
    private LinearLayout replyLayout;
    private ImageView bookmarkIcon;
    protected NameAndTimeTextView mNameAndTimeTextView;
    /**
     * The inflated detail layout, or null when no layout id was given. mNameAndTimeTextView and
     * mVoiceCommentHolder are created only when it exists.
     */
    protected View mDetailView;
    protected ViewStub mViewStub;
    private ProgressBar progressBar;
    /**
     * Audio helper built on the detail view; it stays null when no detail layout was inflated.
     */
    public VoiceFeedHolder mVoiceCommentHolder;

    public void setOnActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    public BookmarksViewHolder(Context context, View view, int detailsLayoutId, BookmarksAdapter adapter) {
        super(view);
        mAdapter = adapter;
        mContext = context;
        initViews(detailsLayoutId);
    }

    /**
     * Passes 0 for the layout id, so no detail layout is inflated.
     */
    public BookmarksViewHolder(Context context, View view, BookmarksAdapter adapter) {
        super(view);
        mAdapter = adapter;
        this.mContext = context;
        initViews(0);
    }

    private void initViews(@LayoutRes int detailsLayoutId) {
        listItemLayout = (ViewGroup) itemView.findViewById(R.id.layout_bookmark_list_item);
        if (listItemLayout != null) {
            // Hidden until the first bind calls setLoadingViews(false).
            listItemLayout.setVisibility(View.GONE);
        }
        titleView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        if (titleView != null) {
            // Title taps reach onClick, which reports them as binder clicks.
            titleView.setOnClickListener(this);
        }
        dismissButton = (TextView) itemView.findViewById(R.id.btn_dismiss);
        dismissLayout = (LinearLayout) itemView.findViewById(R.id.layout_dismiss);
        if (dismissLayout != null) {
            dismissLayout.setOnClickListener(this);
            dismissLayout.setVisibility(View.GONE);
        }
        replyLayout = (LinearLayout) itemView.findViewById(R.id.layout_reply);
        if (replyLayout != null) {
            replyLayout.setOnClickListener(this);
            replyLayout.setVisibility(View.GONE);
        }
        bookmarkIcon = (ImageView) itemView.findViewById(R.id.iv_bookmark);
        if (bookmarkIcon != null) {
            bookmarkIcon.setVisibility(View.VISIBLE);
        }

        mViewStub = (ViewStub) itemView.findViewById(R.id.stub_flow_details);
        // Runs only from the constructor, after mViewStub is found; this matters because a
        // ViewStub can be inflated only once.
        mDetailView = inflateDetailView(detailsLayoutId);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (mDetailView != null) {
            mNameAndTimeTextView = (NameAndTimeTextView) mDetailView.findViewById(R.id.tv_name_and_time);
            mVoiceCommentHolder = new VoiceFeedHolder(mDetailView);
        }
    }

    /**
     * inflate flow details view, if layoutId is valid
     * @return the inflated view, or null if layoutId is 0
     */
    private View inflateDetailView(@LayoutRes int layoutId) {
        View view = null;
        if (layoutId != 0) {
            mViewStub.setLayoutResource(layoutId);
            view = mViewStub.inflate();
        }
        return view;
    }

    @Override
    public void onBindViewHolder(int position) {
        // The row leaves its loading state before the feed is checked, so the item layout shows
        // even when the feed is null.
        setLoadingViews(false);
        BinderFeed feed = mAdapter.getItem(position).getOriginalFeed();
        if (feed != null) {
            dismissLayout.setVisibility(View.VISIBLE);
            // Each feed is stored in a tag so onClick can read it back without a position lookup.
            dismissLayout.setTag(feed);
            replyLayout.setVisibility(View.VISIBLE);
            replyLayout.setTag(feed);
            dismissButton.setText(mContext.getString(R.string.Remove));
            Drawable drawableTop = mContext.getResources().getDrawable(R.drawable.ic_remove_bookmark);
            // setCompoundDrawables uses the drawable's own bounds, so the bounds are set to its
            // minimum size; without bounds the icon would not be drawn.
            drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
            dismissButton.setCompoundDrawables(drawableTop, null, null, null);
            titleView.setTag(feed);
            String binderName = BinderUtil.getDisplayTitle(feed);
            titleView.setText(binderName);
            String userName = UserNameUtil.getActorFullName(feed.getActor());
            if (mNameAndTimeTextView != null) {
                // The time shown is the bookmark's favorite timestamp, formatted by
                // DateFormatUtil.
                mNameAndTimeTextView.setValues(userName, DateFormatUtil.formatTime(feed.getFavoriteTimestamp()));
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (mActionListener != null) {
            // Item taps pass false for needShowIndicator, while reply taps pass true.
            mActionListener.onItemClick(view, mAdapter.getItem(position).getOriginalFeed(), false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_dismiss) {
            if (mActionListener != null) {
                // The tag holds the BinderFeed that onBindViewHolder stored on this view.
                mActionListener.onDismissClick(v, (BinderFeed) v.getTag());
            }
        } else if (id == R.id.layout_reply) {
            if (mActionListener != null) {
                mActionListener.onReplyClick(v, (BinderFeed) v.getTag(), true);
            }
        } else if (id == R.id.tv_binder_name) {
            if (mActionListener != null) {
                mActionListener.onBinderClick(v, (BinderFeed) v.getTag());
            }
        }
    }

    /**
     * The progress bar and the item layout are always shown opposite to each other: loading shows
     * the bar, and loaded shows the layout.
     */
    public void setLoadingViews(boolean isLoading) {
        if (isLoading) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (listItemLayout != null) {
                listItemLayout.setVisibility(View.GONE);
            }
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (listItemLayout != null) {
                listItemLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callbacks a host implements to handle row actions. Each one receives the tapped view and the
     * data from that row.
     */
    public interface OnActionListener {
        void onItemClick(View view, BinderFeed feed, boolean needShowIndicator);

        void onReplyClick(View view, BinderFeed feed, boolean needShowIndicator);

        void onDismissClick(View view, BinderFeed feed);

        void onBinderClick(View view, BinderFeed feed);

        void onAudioCommentClick(View view, DecoratedFeed feed);
    }
}
