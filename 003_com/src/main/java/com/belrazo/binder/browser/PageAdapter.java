/*
 * Feeds a list of PageItem objects to a RecyclerView grid. getItemViewType maps each page's type
 * to one of four layouts (1 media, 2 image, 3 web, 4 whiteboard), and onCreateViewHolder inflates
 * that layout and sizes it through applyItemLayout. Each holder gets the same SelectionManager and
 * PageActionListener, so selection state is kept once, keyed by adapter position.
 * setSelectionMode, selectAll and getSelectedPages all work on that shared state, and
 * getSelectedPages turns selected positions back into pages from the current list.
 */
package com.belrazo.binder.browser;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter extends RecyclerView.Adapter<PageGridViewHolder> {
    /**
     * The constructor keeps the caller's list itself, and setPages clears and refills that same
     * list, so the caller sees the change too.
     */
    private List<PageItem> pages;
    /**
     * Shared by every holder; selection is stored by position, not by page.
     */
    private SelectionManager selectionManager = new SelectionManager();
    private final PageActionListener listener;

    public PageAdapter(List<PageItem> pages, PageActionListener listener) {
        this.pages = pages;
        this.listener = listener;
    }

    @Override
    public PageGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // The view type comes from getItemViewType, which only returns 1 to 4.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.page_grid_item_media, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.page_grid_item_image, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.page_grid_item_web, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.page_grid_item_whiteboard, parent, false);
                break;
            default:
                break;
        }

        applyItemLayout(parent.getContext(), view);

        // Each holder gets the shared selection manager and listener so clicks and checks can
        // reach them.
        return new PageGridViewHolder(view, selectionManager, listener);
    }

    @Override
    public void onBindViewHolder(PageGridViewHolder holder, int position) {
        holder.bind(pages.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        PageItem page = pages.get(position);
        // A null page gets type 2, the image layout.
        return page == null ? 2 : pageViewType(page);
    }

    public void setSelectionMode(boolean enable) {
        // Acts only on a real change. Turning the mode off first clears all selected positions,
        // then the full rebind redraws every row in the new mode.
        if (selectionManager != null && selectionManager.isSelectionMode() != enable) {
            if (!enable) {
                selectionManager.clearSelection();
            }

            selectionManager.setSelectionMode(enable);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public void selectAll() {
        final int count = getItemCount();
        for (int i = 0; i < count; ++i) {
            if (selectionManager != null) {
                // The adapter keeps RecyclerView's default item id; SelectionManager.setSelected
                // stores by position and does not use the id.
                final long id = getItemId(i);
                boolean newState = true;
                // Marks every position from 0 to count - 1 and refreshes any registered holder. It
                // does not turn selection mode on or call notifyDataSetChanged.
                selectionManager.setSelected(i, id, newState);
            }
        }
    }

    public void setPages(List<PageItem> items) {
        // A null list is ignored and keeps the current pages.
        if (items == null) {
            return;
        }
        // Locks on the list object while it is replaced, then rebinds every row.
        synchronized (pages) {
            pages.clear();
            pages.addAll(items);
            super.notifyDataSetChanged();
        }
    }

    public interface PageActionListener {
        void onPageClick(PageItem page);

        void onPageChecked(PageItem page, boolean isChecked);
    }

    /**
     * Image and PDF pages use the image layout (2), video, note and audio the media layout (1),
     * web and URL the web layout (3), and whiteboard layout 4. A null type or any other type falls
     * back to 2.
     */
    private int pageViewType(PageItem page) {
        BinderTypes.PageType type = page.getPageType();
        if (type == null) {
            return 2;
        }
        int viewType = 2;
        switch (type) {
            case PAGE_TYPE_IMAGE:
                viewType = 2;
                break;
            case PAGE_TYPE_PDF:
                viewType = 2;
                break;
            case PAGE_TYPE_VIDEO:
                viewType = 1;
                break;
            case PAGE_TYPE_NOTE:
                viewType = 1;
                break;
            case PAGE_TYPE_AUDIO:
                viewType = 1;
                break;
            case PAGE_TYPE_WEB:
                viewType = 3;
                break;
            case PAGE_TYPE_URL:
                viewType = 3;
                break;
            case PAGE_TYPE_WHITEBOARD:
                viewType = 4;
                break;
        }
        return viewType;
    }

    /**
     * Selected positions index into pages; positions past its end and null entries are skipped.
     */
    public List<PageItem> getSelectedPages() {
        List<PageItem> rlt = new ArrayList();
        if (selectionManager != null) {
            // SparseBooleanArray returns keys in ascending order, so the result follows page
            // order.
            List<Integer> indices = selectionManager.getSelectedPositions();
            if (indices != null) {
                for (int index : indices) {
                    if (index >= pages.size()) {
                        continue;
                    }
                    PageItem pageItem = pages.get(index);
                    if (pageItem != null) {
                        rlt.add(pageItem);
                    }
                }
            }
        }
        return rlt;
    }

    /**
     * Tablets use a fixed density-scaled width and height. Phones fit two columns in the screen
     * width.
     */
    private void applyItemLayout(Context context, View view) {
        final int itemWidth;
        final int itemHeight;

        if (AndroidUtils.isTablet(context)) {
            // 196 by 233 density-independent units, scaled to pixels by the screen density.
            itemWidth = (int) (196 * AppUtils.getDensity(context));
            itemHeight = (int) (233 * AppUtils.getDensity(context));
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            final int margin = 20;
            final int padding = 0;

            // Takes 20 pixels off each side of the screen width and splits the rest into two
            // columns. With a 1080-pixel-wide screen: (1080 - 40) / 2 = 520 wide, and 520 *
            // 1.1887755 gives 618 high, the same aspect as the tablet size.
            itemWidth = (metrics.widthPixels - margin * 2 - padding * 2) / 2;
            itemHeight = (int) (itemWidth * 1.1887755f); // itemWidth * 233f / 196f
        }

        final ViewGroup.LayoutParams params = new GridLayoutManager.LayoutParams(itemWidth,
                itemHeight);
        view.setLayoutParams(params);
    }
}
