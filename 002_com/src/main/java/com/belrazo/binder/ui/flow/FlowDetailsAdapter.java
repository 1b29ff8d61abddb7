/*
 * Adapts a list of wrapped flow feeds to a RecyclerView, with an optional header holder at
 * position 0 and every feed position shifted by headerCount. getItemViewType maps each feed's
 * numeric type to one of the view-type constants, in some cases also checking whether a comment
 * carries media or an attachment was deleted. onCreateViewHolder inflates the matching layout into
 * a FlowItemsViewHolder. The adapter receives the holders' attachment and audio clicks and
 * forwards them, with the object given to setFlow, to the notification callback. addAll, update
 * and remove change the stored list and send per-item notifications using header-shifted
 * positions.
 */
package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlowDetailsAdapter extends RecyclerView.Adapter<BaseViewHolder> implements FlowItemsViewHolder.OnFlowItemListener {
    protected static final String TAG = FlowDetailsAdapter.class.getSimpleName();

    protected static final int ITEM_VIEW_TYPE_HEADER_VIEW = 101;  // HeaderView
    protected static final int ITEM_VIEW_TYPE_TEXT_MESSAGE = 102; // Text message
    protected static final int ITEM_VIEW_TYPE_AUDIO_MESSAGE = 103; // Audio message
    protected static final int ITEM_VIEW_TYPE_ATTACHMENT = 104;   // Attachment
    protected static final int ITEM_VIEW_TYPE_OPERATION = 105;
    protected static final int ITEM_VIEW_TYPE_CLIP = 106;         // Clip
    protected static final int ITEM_VIEW_TYPE_TRANSACTION = 107;

    /**
     * Backing list; it may stay null until setData or a mutating method runs, and every reader
     * treats null as empty. Index i here is adapter position i + headerCount.
     */
    private List<DecoratedFeed> feeds;
    private FlowDetailsAdapterNotification notification;
    private Object flow;
    private final boolean isCompact;
    private boolean hasHeader = false;
    /**
     * Set to 1 when a header holder is present and 0 otherwise; every conversion between list
     * index and adapter position adds or subtracts it.
     */
    private int headerCount = 0; // Header count
    private BaseViewHolder headerViewHolder;
    /**
     * A value of 0 here, and null for truncateAt, mean unset: onBindViewHolder then skips the
     * matching setter.
     */
    private int lines;
    private TextUtils.TruncateAt truncateAt;

    private boolean showBg = true;
    public FlowDetailsAdapter(FlowDetailsAdapterNotification notification) {
        this(notification, false);
    }

    public FlowDetailsAdapter(FlowDetailsAdapterNotification notification, boolean isCompact) {
        super.setHasStableIds(false);
        this.notification = notification;
        this.isCompact = isCompact;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // The header holder is built outside the adapter and stored by setHeaderViewHolder, so
        // this type returns that same instance instead of inflating a layout.
        if (viewType == ITEM_VIEW_TYPE_HEADER_VIEW) {
            return headerViewHolder;
        }

        switch (viewType) {
            case ITEM_VIEW_TYPE_TEXT_MESSAGE:
            // Transaction feeds reuse the text message layout; the holder still receives the
            // distinct viewType.
            case ITEM_VIEW_TYPE_TRANSACTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_text_message, parent, false);
                break;
            case ITEM_VIEW_TYPE_AUDIO_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_audio_message, parent, false);
                break;
            case ITEM_VIEW_TYPE_ATTACHMENT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_attachment, parent, false);
                break;
            case ITEM_VIEW_TYPE_OPERATION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_operation, parent, false);
                break;
            case ITEM_VIEW_TYPE_CLIP:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_clip, parent, false);
                break;
        }

        // The adapter is passed as both listener arguments. The header offset is passed only when
        // showBg is true, otherwise 0.
        FlowItemsViewHolder viewHolder = new FlowItemsViewHolder(view, this, this, viewType,
                showBg ? headerCount : 0, isCompact);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Text settings are applied before binding so the bind sees them; the holder is cast to
        // FlowItemsViewHolder for these setters.
        if (lines != 0) {
            ((FlowItemsViewHolder)holder).setLines(lines);
        }
        if (truncateAt != null) {
            ((FlowItemsViewHolder)holder).setTruncateAt(truncateAt);
        }
        holder.onBindViewHolder(position);
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    @Override
    public void onAttachmentClick(View view, DecoratedFeed vo) {
        if (notification != null) {
            notification.onItemClick(FlowDetailsAdapterNotificationType.ATTACHMENT, vo, view, flow);
        }
    }

    @Override
    public void onAudioCommentClick(View view, DecoratedFeed vo) {
        if (notification != null) {
            notification.onItemClick(FlowDetailsAdapterNotificationType.AUDIO, vo, view, flow);
        }
    }


    /**
     * Returns the item view type used to display the given feed.
     *
     * @param feed feed
     * @return item view type
     */
    public static int getDataViewType(BinderFeed feed) {
        // Types 102, 260 and 605 choose between audio and text by checking a different comment
        // object each, and 606 becomes an operation once its attachment is deleted. Example: a
        // type 260 feed whose page comment has media yields 103; any type not listed falls back to
        // text.
        int feedType = feed.getType();
        Log.i(TAG, "getDataViewType: feedType = " + feedType);
        switch (feedType) {
            case 102:
                if (hasMediaComment(feed.getBinderComment())) {
                    return ITEM_VIEW_TYPE_AUDIO_MESSAGE;
                } else {
                    return ITEM_VIEW_TYPE_TEXT_MESSAGE;
                }
            case 260:
                if (hasMediaComment(feed.getPageComment())) {
                    return ITEM_VIEW_TYPE_AUDIO_MESSAGE;
                } else {
                    return ITEM_VIEW_TYPE_TEXT_MESSAGE;
                }
            case 104:
            case 230:
            case 240:
            case 250:
            case 262:
            case 270:
            case 271:
            case 272:
                return ITEM_VIEW_TYPE_OPERATION;
            case 605:
                if (hasMediaComment(feed.getTodoComment())) {
                    return ITEM_VIEW_TYPE_AUDIO_MESSAGE;
                } else {
                    return ITEM_VIEW_TYPE_TEXT_MESSAGE;
                }
            case 606:
                if (feed.isTodoAttachmentDeleted()) {
                    return ITEM_VIEW_TYPE_OPERATION;
                } else {
                    return ITEM_VIEW_TYPE_ATTACHMENT;
                }
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 607:
            case 608:
            case 609:
            case 610:
                return ITEM_VIEW_TYPE_OPERATION;
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
            case 1200:
            case 1201:
            case 1202:
                return ITEM_VIEW_TYPE_OPERATION;
            case 1222:
            case 1225:
            case 1227:
                return ITEM_VIEW_TYPE_TRANSACTION;
            default:
                return ITEM_VIEW_TYPE_TEXT_MESSAGE;
        }
    }

    /**
     * Null-safe: a feed without that comment is treated as having no media.
     */
    private static boolean hasMediaComment(BinderComment comment) {
        return comment != null && comment.hasMedia();
    }

    protected DecoratedFeed getItem(int position) {
        // Header positions and positions past the last feed give null. Example: with headerCount 1
        // and three feeds, positions 1 to 3 map to indices 0 to 2, while positions 0 and 4 return
        // null.
        if (feeds != null && !feeds.isEmpty() && position >= headerCount && position < feeds.size() + headerCount) {
            return feeds.get(position - headerCount);
        } else {
            return null;
        }
    }

    protected int getDataCount() {
        // A null list still counts the header, so a header-only adapter shows one row.
        return feeds != null ? feeds.size() + headerCount : headerCount;
    }

    public <T> void setFlow(T t) {
        this.flow = t;
    }

    /**
     * Passing null removes the header and sets headerCount back to 0. No change notification is
     * sent here.
     */
    public void setHeaderViewHolder(BaseFlowDetailsViewHolder helperView) {
        hasHeader = (helperView != null);
        headerCount = hasHeader ? 1 : 0;
        headerViewHolder = helperView;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header only when one is set; otherwise it is the first feed.
        if (hasHeader && position == 0) {
            return ITEM_VIEW_TYPE_HEADER_VIEW;
        } else if (getItem(position) != null) {
            return getDataViewType(getItem(position).getOriginalFeed());
        } else {
            // Reached when getItem returns null, so an unmatched position still gets a valid view
            // type.
            return ITEM_VIEW_TYPE_TEXT_MESSAGE;
        }
    }

    /**
     * Stores the caller's list reference without notifying; later addAll and remove calls modify
     * that same list.
     */
    public void setData(List<DecoratedFeed> feeds) {
        this.feeds = feeds;
    }

    public void addAll(List<BinderFeed> feeds) {
        if (this.feeds == null) {
            this.feeds = new ArrayList<>();
        }
        if (feeds == null) {
            return;
        }
        // preFeed is set once to the first incoming feed and never advanced, so each feed is
        // checked against that first one.
        BinderFeed preFeed = null;
        if (!feeds.isEmpty()) {
            preFeed = feeds.get(0);
        }
        for (BinderFeed feed : feeds) {
            if (!BinderFeedUtil.isSupportedFlowActivity(feed)) {
                Log.w(TAG, "addAll: not supported feed type: {}", feed.getType());
                continue;
            }
            if (BinderFeedUtil.isCreatedSignatureActivity(preFeed, feed)) {
                Log.w(TAG, "addAll: signature created feed is not supported!");
                continue;
            }
            // Appends at the end and notifies the header-shifted position. Example: with a header
            // and two stored feeds, the new feed goes to index 2 and position 3 is reported.
            int position = this.feeds.size();
            this.feeds.add(position, DecoratedFeed.wrap(feed));
            notifyItemInserted(position + headerCount);
        }
    }

    public void update(BinderFeed update) {
        if (this.feeds == null) {
            this.feeds = new ArrayList<>();
        }
        if (update == null) {
            return;
        }
        // Only the first feed with a matching id is reported as changed; the stored wrapper itself
        // is not replaced.
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).getOriginalFeed().getId().equals(update.getId())) {
                notifyItemChanged(i + headerCount);
                return;
            }
        }
    }

    public void remove(BinderFeed remove) {
        if (this.feeds == null) {
            this.feeds = new ArrayList<>();
        }
        if (remove == null) {
            return;
        }
        // Removes only the first id match, then reports its header-shifted position.
        for (int i = 0; i < feeds.size(); i++) {
            DecoratedFeed feed = feeds.get(i);
            if (feed.getOriginalFeed().getId().equals(remove.getId())) {
                this.feeds.remove(feed);
                notifyItemRemoved(i + headerCount);
                break;
            }
        }
    }

    public DecoratedFeed getNextFeed(DecoratedFeed decoratedFeed) {
        if (this.feeds == null || this.feeds.size() == 0 || decoratedFeed == null) {
            return null;
        }
        int size = this.feeds.size();
        for (int i = 0; i < size; i++) {
            // Matches by reference, not by id; the last feed and a feed that is not in the list
            // both yield null.
            if (decoratedFeed == this.feeds.get(i)) {
                if (i == size - 1) {
                    return null;
                } else {
                    return this.feeds.get(i + 1);
                }

            }
        }
        return null;
    }

    public int getPositionByDecoratedFeed(DecoratedFeed decoratedFeed) {
        if (decoratedFeed == null || feeds == null) {
            return -1;
        }

        for (int i = 0; i < feeds.size(); i++) {
            // Matches by reference or by equal ids (TextUtils.equals also treats two null ids as
            // equal). The result is an adapter position that includes the header, and -1 means not
            // found.
            if (feeds.get(i) == decoratedFeed || TextUtils.equals(
                    feeds.get(i).getOriginalFeed().getId(),
                    decoratedFeed.getOriginalFeed().getId())) {
                return i + headerCount;
            }
        }
        return -1;
    }

    public enum FlowDetailsAdapterNotificationType {
        AUDIO, MXBUTTON, ATTACHMENT, DECLINE_SIGN, SIGN
    }

    /**
     * Receives item click events dispatched by the adapter.
     */
    public interface FlowDetailsAdapterNotification {
        /**
         * flow is the object last passed to setFlow, or null if none was set.
         */
        void onItemClick(FlowDetailsAdapterNotificationType eventType, DecoratedFeed vo, View transitionView, Object flow);
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public void setTruncateAt(TextUtils.TruncateAt truncateAt) {
        this.truncateAt = truncateAt;
    }

    /**
     * Read only in onCreateViewHolder, so holders already created keep the header offset they were
     * built with.
     */
    public void setShowBg(boolean showBg) {
        this.showBg = showBg;
    }
}
