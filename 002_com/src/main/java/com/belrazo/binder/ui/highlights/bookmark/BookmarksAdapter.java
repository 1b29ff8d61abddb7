/*
 * Backs a RecyclerView list of bookmarked feeds, kept sorted with the most recently favorited
 * first, plus one trailing footer row. Each item's wrapped BinderFeed type is mapped to a view
 * type, and onCreateViewHolder picks a matching holder class over a shared item layout. View type
 * 7 is reserved for the footer, and -1 is used for unmapped feed types, which get a blank View and
 * are never bound. setData and sort reorder and redraw everything, while remove takes items out
 * without notifying. A separate map of deleted feeds, keyed by id, flags items deleted elsewhere
 * that are still on screen.
 */
package com.belrazo.binder.ui.highlights.bookmark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.highlights.HighlightsListFooterViewHolder;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookmarksAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final static String TAG = BookmarksAdapter.class.getSimpleName();

    /**
     * Backing list; setData assigns the caller's list reference directly, so later sorts, removals
     * and clear act on that same list object.
     */
    private List<DecoratedFeed> items = new ArrayList<>();
    /**
     * Feeds reported deleted but kept in the list, keyed by feed id; filled by cacheDeletedFeeds,
     * queried by isItemDeleted and cleared per id by remove.
     */
    private Map<String, BinderFeed> deletedFeeds = new HashMap<>();
    private Context context;
    private BookmarksViewHolder.OnActionListener onActionListener;
    /**
     * Not reassigned anywhere in this class, so a non-empty list always gets one extra footer row
     * after its items.
     */
    private boolean showFooter = true;


    /**
     * Orders by favorite timestamp descending, e.g. timestamps 500 and 300 sort as 500 then 300.
     * Returning fixed -1 or 1 avoids the int overflow a subtraction of two longs could cause, and
     * equal timestamps return 0, so the stable Collections.sort keeps their existing order.
     */
    private Comparator<DecoratedFeed> timestampComparator = new Comparator<DecoratedFeed>() {
        @Override
        public int compare(DecoratedFeed feed1, DecoratedFeed feed2) {
            return compareTimestamps(feed1, feed2);
        }

        private int compareTimestamps(DecoratedFeed feed1, DecoratedFeed feed2) {
            long timestamp1 = feed1.getOriginalFeed().getFavoriteTimestamp();
            long timestamp2 = feed2.getOriginalFeed().getFavoriteTimestamp();

            if (timestamp1 < timestamp2) {
                return 1;
            } else if (timestamp1 > timestamp2) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    public BookmarksAdapter(Context context) {
        this.context = context;
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 7 is the footer view type
        if (viewType == 7) {
            return onCreateFooterViewHolder(parent);
        }

        // Every non-footer type inflates the common item layout here, even type -1, whose holder
        // discards it and uses a blank View instead.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.mx_bookmark_list_item_common, parent, false);
        BookmarksViewHolder bookmarksViewHolder;
        switch (viewType) {
            case 3:
                Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_TODO");
                bookmarksViewHolder = new TodoViewHolder(context, view, this);
                break;
            case 4:
                Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_SESSION");
                bookmarksViewHolder = new BookmarkMeetViewHolder(context, view, this);
                break;
            case 5:
                Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_SIGNATURE");
                bookmarksViewHolder = new SignatureViewHolder(context, view, this);
                break;
            case 0:
                Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_COMMENT");
                bookmarksViewHolder = new BookmarkTextViewHolder(context, view, this);
                break;
            case 1:
                Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_PAGE");
                bookmarksViewHolder = new FileViewHolder2(context, view, this);
                break;
            case -1:
                Log.i(TAG, "onCreateViewHolder: ITEM_VIEW_TYPE_INVALID");
                bookmarksViewHolder = new BookmarksViewHolder(context, new View(context), this);
                break;
            default:
                bookmarksViewHolder = new BookmarksViewHolder(context, view, this);
                break;
        }

        // Each new holder receives the listener as it is at creation time, so setOnActionListener
        // must be called before the RecyclerView creates holders.
        bookmarksViewHolder.setOnActionListener(onActionListener);
        return bookmarksViewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The footer holder is cast to its own type and bound with the position; rows of type -1
        // are left unbound because their holder wraps an empty View.
        if (getItemViewType(position) == 7) {
            ((HighlightsListFooterViewHolder) holder).onBindViewHolder(position);
            return;
        }

        if (getItemViewType(position) == -1) {
            return;
        }
        holder.onBindViewHolder(position);
    }


    /**
     * An empty list yields zero rows, so no footer is shown without items; otherwise the footer
     * adds one row, e.g. 4 items give 5 rows with the footer at position 4.
     */
    @Override
    public int getItemCount() {
        int size = items.size();
        if (size == 0) {
            return 0;
        }
        return showFooter ? size + 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check must come before getItem, which returns null for that position.
        if (showFooter && position == getItemCount() - 1) {
            // The last item should be footer
            return 7;
        }

        BinderFeed feed = getItem(position).getOriginalFeed();
        switch (feed.getType()) {
            case 200:
            case 201:
            case 230:
            case 240:
            case 300:
                return 1;


            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
                return 4;

            case 600:
            case 601:
            case 602:
            case 604:
            case 606:
            case 608:
            case 609:
            case 610:
                return 3;
            case 1200:
                return 5;
            case 102:
            case 260:
            case 605:
                return 0;
            // Any feed type not listed above becomes -1, the blank unbound row.
            default:
                return -1;
        }
    }

    /**
     * Matches by reference identity, not equals, while locking the current list object; a null
     * item or one not in the list gives -1.
     */
    public int getItemPosition(DecoratedFeed item) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (item != null) {
                    if (item == items.get(i)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * The list is taken as is and sorted in place; sort also triggers a full redraw.
     */
    public void setData(List<DecoratedFeed> items) {
        this.items = items;
        sort();
    }

    /**
     * The feed's id is dropped from the deleted cache first, even if the list is empty. Then the
     * first item whose feed is the same object or has an equal id is removed. No adapter
     * notification is sent, so callers follow with sort or another notify, as the fragment's
     * notifyItemsDeleted does.
     */
    public void remove(BinderFeed feed) {
        if (feed != null && deletedFeeds != null) {
            deletedFeeds.remove(feed.getId());
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        if (items == null || items.isEmpty()) {
            return;
        }
        if (feed == null) {
            return;
        }

        for (Iterator<DecoratedFeed> it = items.iterator(); it.hasNext(); ) {
            DecoratedFeed item = it.next();
            // Matching on id as well as reference catches a separate copy of the same feed; only
            // the first match is removed before returning.
            if (item.getOriginalFeed() == feed || item.getOriginalFeed().getId().equals(feed.getId())) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Null entries are skipped, and a feed whose id is already cached replaces the earlier entry.
     */
    public void cacheDeletedFeeds(List<BinderFeed> feeds) {
        if (feeds != null) {
            for (BinderFeed feed : feeds) {
                if (feed != null) {
                    deletedFeeds.put(feed.getId(), feed);
                }
            }
        }
    }

    /**
     * Empties the current list in place, so a list given to setData is emptied for its owner too.
     */
    public void clear() {
        items.clear();
        super.notifyDataSetChanged();
    }

    public boolean isItemDeleted(BinderFeed item) {
        if (item != null) {
            return deletedFeeds.containsKey(item.getId());
        } else {
            return false;
        }
    }

    /**
     * The footer position yields null; any other position indexes the list directly.
     */
    public DecoratedFeed getItem(int position) {
        if (showFooter && position == getItemCount() - 1) {
            return null;
        }
        return items.get(position);
    }


    public void setOnActionListener(BookmarksViewHolder.OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void sort() {
        // Notifying the whole data set after sorting keeps every drawn row in the new order.
        Collections.sort(items, timestampComparator);
        super.notifyDataSetChanged();
    }

    /*******************************************************************************
     * Footer related
     ******************************************************************************/
    protected BaseViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        // The footer layout is inflated unattached; the parent supplies only layout parameters.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(
                R.layout.layout_highlights_footer, parent, false);
        return new HighlightsListFooterViewHolder(view, null, 3);
    }
}
