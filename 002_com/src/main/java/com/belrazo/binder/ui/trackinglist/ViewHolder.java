package com.belrazo.binder.ui.trackinglist;

import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.flow.FlowDetailsAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.MXAdapterLinearLayout;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generic in the detail holder type so that subclasses can call their own holder's setters without
 * casts; it also acts as the click listener for its own views.
 */
class ViewHolder<T extends BaseFlowDetailsViewHolder> extends BaseViewHolder
        implements View.OnClickListener {
    private static final String TAG = ViewHolder.class.getSimpleName();

    private final ViewGroup itemLayout;
    private final TextView binderNameView;
    private final TextView dismissButton;
    private final BrandingTextView replyButton;
    private final ImageView bookmarkView;

    private final ProgressBar progressBar;
    private final LinearLayout todoLayout;
    private final CheckBox todoCheckBox;
    private final TextView todoNameView;

    private final TextView todoDueDateView;

    /**
     * Source of the UserFlow for each bound position.
     */
    protected TrackingListAdapter adapter;

    /**
     * Optional; when set through setBinder it supplies the displayed binder name and the write
     * permission passed to detailsHolder, otherwise the name comes from the flow's inner binder.
     */
    private UserBinder binder;

    protected final ViewStub detailStub;
    /**
     * Null when the constructor was given layout id 0, since nothing is then inflated from the
     * stub.
     */
    protected View detailLayout;
    /**
     * Not assigned in this class; it stays null until a subclass constructor creates it, and
     * onBindViewHolder checks for that.
     */
    protected T detailsHolder;
    protected MXAdapterLinearLayout activitiesLayout;
    protected FlowDetailsAdapter detailsAdapter;

    /**
     * Each listener is optional, and a click whose listener is null is ignored.
     */
    private OnReplyListener replyListener;
    private OnDismissListener dismissListener;
    protected OnDueDateListener dueDateListener;
    private OnBookmarkListener bookmarkListener;
    protected OnChecklistListener checklistListener;
    protected OnBinderListener binderListener;

    ViewHolder(TrackingListAdapter adapter, View view,
               @LayoutRes int detailLayoutId, FlowDetailsAdapter detailsAdapter) {
        super(view);
        this.adapter = adapter;
        this.detailsAdapter = detailsAdapter;
        // Activity previews are limited to a single line that ends in an ellipsis, which fits the
        // one-feed preview built by bindActivities.
        this.detailsAdapter.setLines(1);
        this.detailsAdapter.setTruncateAt(TextUtils.TruncateAt.END);

        // The row starts with its content hidden and the progress bar shown; the first
        // onBindViewHolder calls setLoading(false) to swap them.
        itemLayout = (ViewGroup) view.findViewById(R.id.layout_tracking_list_item);
        if (itemLayout != null) {
            itemLayout.setVisibility(View.GONE);
        }

        binderNameView = (TextView) view.findViewById(R.id.tv_binder_name);
        binderNameView.setOnClickListener(this);

        dismissButton = (TextView) view.findViewById(R.id.btn_dismiss);
        dismissButton.setOnClickListener(this);
        // Both buttons stay hidden until a non-null flow is bound and set as their tag.
        dismissButton.setVisibility(View.GONE);

        replyButton = (BrandingTextView) view.findViewById(R.id.btn_reply);
        replyButton.setOnClickListener(this);
        replyButton.setVisibility(View.GONE);

        detailStub = (ViewStub) view.findViewById(R.id.stub_flow_details);
        // Inflation uses detailStub, so that lookup must come first; the activities layout is
        // looked up after inflation and wired to the shared details adapter.
        detailLayout = inflateDetailLayout(detailLayoutId);
        activitiesLayout = (MXAdapterLinearLayout) view.findViewById(R.id.layout_flow_activities);
        activitiesLayout.setAdapter(this.detailsAdapter);
        if (detailLayout != null) {
            detailLayout.setBackgroundDrawable(null);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        bookmarkView = (ImageView) view.findViewById(R.id.iv_bookmark);
        todoLayout = (LinearLayout) view.findViewById(R.id.layout_flow_todo_item);
        if (todoLayout != null) {
            todoLayout.setVisibility(View.GONE);
        }
        todoCheckBox = (CheckBox) view.findViewById(R.id.chk_task_completed);
        // The checkbox only mirrors the flow's completion state, and taps on it do nothing.
        todoCheckBox.setClickable(false);
        todoNameView = (TextView) view.findViewById(R.id.tv_flow_todo_name);
        todoDueDateView = (TextView) view.findViewById(R.id.tv_flow_todo_due_date);
    }

    /**
     * A ViewStub can be inflated only once, which matches calling this only from the constructor;
     * layout id 0 means no detail view and returns null.
     */
    private View inflateDetailLayout(@LayoutRes int layoutId) {
        View child = null;
        if (layoutId != 0) {
            detailStub.setLayoutResource(layoutId);
            child = detailStub.inflate();
        }
        return child;
    }

    public void setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setReplyListener(OnReplyListener listener) {
        this.replyListener = listener;
    }

    public void setBinderListener(OnBinderListener listener) {
        this.binderListener = listener;
    }

    public void setBookmarkListener(OnBookmarkListener listener) {
        this.bookmarkListener = listener;
    }

    public void setDueDateListener(OnDueDateListener listener) {
        this.dueDateListener = listener;
    }

    public void setChecklistListener(ViewHolder.OnChecklistListener listener) {
        this.checklistListener = listener;
    }

    /**
     * Routes clicks by view id and passes the UserFlow held in the view's tag; the dismiss, reply
     * and binder-name tags are set in onBindViewHolder. Reply clicks report isUserAction true,
     * unlike onItemClick.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_dismiss) {
            if (dismissListener != null) {
                dismissListener.onDismissClick(v, (UserFlow) v.getTag());
            }
        } else if (id == R.id.btn_reply) {
            if (replyListener != null) {
                replyListener.onReplyClick(v, (UserFlow) v.getTag(), true);
            }
        } else if (id == R.id.iv_flow_book_mark) {
            if (bookmarkListener != null) {
                bookmarkListener.onBookmarkClick(v, (UserFlow) v.getTag());
            }
        } else if (id == R.id.tv_binder_name) {
            if (binderListener != null) {
                binderListener.onBinderClick(v, (UserFlow) v.getTag());
            }
        }
    }

    @Override
    public void onBindViewHolder(int position) {
        Log.i(TAG, "onBindViewHolder: position={}", position);
        setLoading(false);
        if (todoLayout != null) {
            todoLayout.setVisibility(View.GONE);
        }
        UserFlow flow = adapter.getItem(position);
        if (flow != null) {
            if (detailsAdapter != null) {
                detailsAdapter.setFlow(flow);
            }
            dismissButton.setVisibility(View.VISIBLE);
            dismissButton.setTag(flow);
            replyButton.setVisibility(View.VISIBLE);
            replyButton.setTag(flow);
            binderNameView.setTag(flow);
            BinderFlow binderFlow = flow.getFlow();
            // A binder set on the holder takes precedence over the flow's own inner binder for the
            // title.
            String binderName = null;
            if (binder != null) {
                binderName = BinderUtil.getDisplayTitle(binder);
            } else {
                InnerBinder inner = flow.getInnerBinder();
                binderName = BinderUtil.getDisplayTitle(inner);
            }
            binderNameView.setText(binderName);
            Log.i(TAG, "onBindViewHolder: binderName={}", binderName);

            bindActivities(binderFlow);
            bindTodoFlow(binderFlow);
            // Visibility is left unchanged when the bookmark view is missing or the flow has no
            // BinderFlow.
            if (bookmarkView != null && binderFlow != null) {
                if (binderFlow.isBookmarked()) {
                    bookmarkView.setVisibility(View.VISIBLE);
                } else {
                    bookmarkView.setVisibility(View.GONE);
                }
            }
        }
        // Runs even when the item is null, but only after a subclass has created detailsHolder and
        // setBinder has been called.
        if (detailsHolder != null && binder != null) {
            detailsHolder.setCanWrite(binder.canWrite());
        }
    }

    private void bindTodoFlow(BinderFlow binderFlow) {
        if (todoLayout != null && binderFlow != null) {
            // Hidden without a todo flag, or when the todo option is off for a non-zero base object type
            boolean showTodoItem = Flaggr.getInstance().isEnabled(R.bool.enable_todo_option);
            showTodoItem = showTodoItem || binderFlow.getBaseObjectType() == 0;
            showTodoItem = showTodoItem && binderFlow.hasTodoFlag();
            if (!showTodoItem) {
                todoLayout.setVisibility(View.GONE);
            } else {
                todoLayout.setVisibility(View.VISIBLE);
                todoCheckBox.setChecked(binderFlow.isCompleted());
                // The unchecked background is tinted with the organisation branding colour each
                // time it is bound.
                Drawable drawable =
                        ApplicationDelegate.getDrawable(R.drawable.ic_cb_inactive);
                AndroidUtils.tint(drawable,
                        OrgBranding.getInstance().getBrandingColor());
                todoCheckBox.setBackgroundDrawable(drawable);
                todoNameView.setText(binderFlow.getName());

                long dueDate = binderFlow.getDueDate();
                // A due date of zero or less counts as none and clears the text; a date that is
                // today or already past is drawn in the danger colour, and any later date in the
                // normal flow date colour.
                if (dueDate > 0) {
                    todoDueDateView.setText(AndroidUtils.formatDueDate(dueDate));
                    if (DateUtils.isToday(dueDate) || DateFormatUtil.isPassed(dueDate)) {
                        todoDueDateView.setTextColor(
                                ApplicationDelegate.getColor(R.color.mxColorDanger));
                    } else {
                        todoDueDateView.setTextColor(
                                ApplicationDelegate.getColor(R.color.flow_date_color));
                    }
                } else {
                    todoDueDateView.setText("");
                }
            }
        }
    }

    /**
     * Builds the activity preview. Unsupported feeds are removed from the flow's activity list
     * through its iterator, and only the last one left is handed to detailsAdapter, so the row
     * shows at most one activity. With no list, or nothing left after filtering, the adapter gets
     * an empty list.
     */
    private void bindActivities(BinderFlow binderFlow) {
        if (binderFlow == null) {
            return;
        }
        List<DecoratedFeed> feeds = new ArrayList<DecoratedFeed>();

        List<BinderFeed> activities = binderFlow.getActivities();
        if (activities != null) {
            BinderFeed createdFeed = null;
            if (!activities.isEmpty()) {
                // Captured before filtering, so it is the first activity in the original order;
                // each feed is checked against it as a signature-creation entry.
                createdFeed = activities.get(0);
            }
            Iterator<BinderFeed> iterator = activities.iterator();
            while (iterator.hasNext()) {
                BinderFeed feed = iterator.next();
                // Filter the not supported feed
                if (!BinderFeedUtil.isSupportedFlowActivity(feed)) {
                    Log.w(TAG, "setActivities: not supported feed type: {}", feed.getType());
                    iterator.remove();
                }
                if (BinderFeedUtil.isCreatedSignatureActivity(createdFeed, feed)) {
                    Log.w(TAG, "setActivities: signature created feed is not supported!");
                    iterator.remove();
                }
            }

            BinderFeed mark = null;
            // Size is read after removal. For example, three activities with the middle one
            // unsupported leave two, and the second of those, the original third, is shown.
            int size = activities.size();
            if (size > 0) {
                mark = activities.get(size - 1);
            }
            if (mark != null) {
                feeds.add(DecoratedFeed.wrap(mark));
            }
        }

        if (detailsAdapter != null) {
            detailsAdapter.setData(feeds);
            detailsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Row taps reuse the flow stored on the reply button and report isUserAction false;
        // nothing happens before a non-null flow has been bound.
        UserFlow flow = (UserFlow) replyButton.getTag();
        if (replyListener != null && replyButton != null && flow != null) {
            replyListener.onReplyClick(view, flow, false);
        }
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    /**
     * Shows either the progress bar or the item layout, depending on the flag; either view may be
     * missing from the row layout.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (itemLayout != null) {
                itemLayout.setVisibility(View.GONE);
            }
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (itemLayout != null) {
                itemLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface OnDueDateListener {
        void onDueDateClick(View view, UserFlow flow);
    }

    public interface OnChecklistListener {
        void onChecklistClick(View view, UserFlow flow, boolean isComplete);
    }

    public interface OnBinderListener {
        void onBinderClick(View view, UserFlow flow);
    }

    /**
     * isUserAction is true for reply button clicks and false for taps on the row itself.
     */
    public interface OnReplyListener {
        void onReplyClick(View view, UserFlow flow, boolean isUserAction);
    }

    public interface OnDismissListener {
        void onDismissClick(View view, UserFlow flow);
    }

    public interface OnBookmarkListener {
        void onBookmarkClick(View view, UserFlow flow);
    }
}
