/*
 * Feeds a grid RecyclerView with BinderPage items, choosing one of four layouts for each page from
 * its type code and giving every cell a fixed height scaled by screen density. A single
 * MultiSelector is shared with every PageViewHolder this adapter creates, so selection state lives
 * in the adapter across rebinds; replacing or reloading the list clears it. Selected pages are
 * read back by position, and clicks go to an optional preview listener that is handed to each
 * holder when it is created.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class MultiPagesAdapter extends RecyclerView.Adapter<PageViewHolder> {

    /**
     * PageViewHolder.bind switches on these same constants, so the two classes must stay in step.
     */
    public static final int ITEM_VIEW_TYPE_MEDIA = 1;
    public static final int ITEM_VIEW_TYPE_IMAGE = 2;
    public static final int ITEM_VIEW_TYPE_WEB = 3;
    public static final int ITEM_VIEW_TYPE_WHITEBOARD = 4;

    /**
     * Null after the no-argument constructor; setListItems must supply a list before the adapter
     * is used, since getItemCount reads it directly.
     */
    private List<BinderPage> pages;
    private MultiSelector selector = new MultiSelector();
    private OnPreviewClickListener previewClickListener;

    public MultiPagesAdapter(List<BinderPage> pages) {
        this.pages = pages;
    }

    public MultiPagesAdapter() {
        this(null);
    }
    // Maps the page type code to the view type used for the item layout
    private int getPageViewType(BinderPage page) {
        // Example: type 40 maps to the media layout, and any code not listed here falls back to
        // the image layout.
        switch (page.getType()) {
            case 0:
                return ITEM_VIEW_TYPE_WHITEBOARD;
            case 10:
            case 50:
                return ITEM_VIEW_TYPE_IMAGE;
            case 30:
            case 40:
            case 70:
                return ITEM_VIEW_TYPE_MEDIA;
            case 20:
            case 60:
                return ITEM_VIEW_TYPE_WEB;
            default:
                return ITEM_VIEW_TYPE_IMAGE;
        }
    }
    private void applyItemSize(Context context, View itemView) {
        int height;
        // Example: at density 2.0 a tablet cell is 480 px tall and a phone cell 400 px, and the
        // width fills the column.
        if (AndroidUtils.isTablet(context)) {
            height = (int) (240 * UIDevice.getDensity(context));
        } else {
            height = (int) (200 * UIDevice.getDensity(context));
        }
        itemView.setLayoutParams(new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, height));
    }
    public void setListItems(List<BinderPage> pages) {
        this.pages = pages;
        // Selected positions would otherwise point into the old list.
        selector.clearSelections();
        notifyDataSetChanged();
    }

    /**
     * set OnPreviewClickListener
     */
    public void setOnPreviewClickListener(OnPreviewClickListener listener) {
        // Holders capture the listener at creation, so already created holders keep the one that
        // was set before.
        previewClickListener = listener;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_group_image, parent, false);
                break;
            case ITEM_VIEW_TYPE_MEDIA:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_group_media, parent, false);
                break;
            case ITEM_VIEW_TYPE_WEB:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_group_web, parent, false);
                break;
            case ITEM_VIEW_TYPE_WHITEBOARD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_group_whiteboard, parent, false);
                break;
            // getItemViewType returns only the four constants, so this adapter never reaches this
            // branch.
            default:
                break;
        }
        applyItemSize(parent.getContext(), view);
        return new PageViewHolder(view, selector, previewClickListener);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        holder.bind(pages.get(position));
        selector.bindHolder(holder, position, holder.getItemId());
    }

    @Override
    public int getItemViewType(int position) {
        BinderPage binderPage = pages.get(position);
        // A null entry gets the image layout without reaching getPageViewType.
        if (binderPage == null) {
            return ITEM_VIEW_TYPE_IMAGE;
        }
        return getPageViewType(binderPage);
    }

    public void setSelectable(boolean selectable) {
        if (selector != null) {
            // Returns early when the mode is unchanged, which avoids a full rebind.
            if (selector.isSelectable() == selectable) {
                return;
            }

            // Leaving selection mode drops every selection before the rebind hides the checkboxes.
            if(!selectable) {
                selector.clearSelections();
            }

            selector.setSelectable(selectable);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public void selectAll() {
        int cnt = getItemCount();
        // getItemId is not overridden here, so each call passes RecyclerView.NO_ID as the ID.
        for (int i = 0; i < cnt; i++) {
            if (selector != null) {
                selector.setSelected(i, getItemId(i), true);
            }
        }
    }

    public void deselect() {
        int cnt = getItemCount();
        for (int i = 0; i < cnt; i++) {
            if (selector != null) {
                selector.setSelected(i, getItemId(i), false);
            }
        }
    }

    public void reload(List<BinderPage> pages) {
        if (pages == null) {
            return;
        }
        // Locks on the current list and refills it in place, so a list handed to the constructor
        // or to setListItems is changed as well.
        synchronized (this.pages) {
            this.pages.clear();
            this.pages.addAll(pages);
            selector.clearSelections();
            notifyDataSetChanged();
        }
    }

    public boolean hasSelectedPages() {
        if (selector != null) {
            List<Integer> selectedPosList = selector.getSelectedPositions();
            return selectedPosList != null && !selectedPosList.isEmpty();
        }
        return false;
    }

    public List<BinderPage> getSelectedPages() {
        List<BinderPage> selectedPages = new ArrayList<>();
        if (selector != null) {
            // Positions are resolved against the current list, which is why setListItems and
            // reload clear selections; null pages are skipped.
            List<Integer> selectedPosList = selector.getSelectedPositions();
            if (selectedPosList != null) {
                for (int i : selectedPosList) {
                    BinderPage page = pages.get(i);
                    if (page != null) {
                        selectedPages.add(page);
                    }
                }
            }
        }
        return selectedPages;
    }

    public void removeAll(List<BinderPage> pgas) {
        if(pages != null) {
            // Pages are matched with equals; no change notification is sent and the selector's
            // positions are left unchanged.
            pages.removeAll(pgas);
        }
    }

    /**
     * Both callbacks come from PageViewHolder.onClick: onPreviewSelected when the selector takes
     * the tap, onPreviewClick otherwise.
     */
    public interface OnPreviewClickListener{
        /**
         * Notify when user clicks thumbnail of preview page
         * @param page the clicked page
         */
        void onPreviewClick(BinderPage page);

        /**
         * Notify when user selects/deselects preview page
         * @param page the selected/deselected page
         * @param isSelected true selected
         */
        void onPreviewSelected(BinderPage page, boolean isSelected);

    }
}
