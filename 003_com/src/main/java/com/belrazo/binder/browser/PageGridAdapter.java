/*
 * Feeds a RecyclerView grid from one flat list of section rows, folder rows and page rows. A
 * caller clears the list and adds folders and pages, which insert their section row on first use.
 * It then calls sortItems, which orders the rows and notifies the view. getItemViewType picks one
 * of six view types, createItemHolder inflates the matching layout, and bindItemHolder fills the
 * holder and numbers page rows counted from the Files section row. Every holder gets the adapter's
 * one SelectionManager, the preview listener and the item event listener.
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

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageGridAdapter extends RecyclerView.Adapter<PageViewHolder>
{
    public interface PreviewListener
    {
        void onPreviewClick2(PageItem page);
    }

    /**
     * Rows in display order once sortItems has run; addFolder and addPage only append.
     */
    private List<ListItem> items = new ArrayList<ListItem>();
    private SelectionManager selection = new SelectionManager();
    /**
     * Static, so each constructor call replaces these rows for every adapter; contains and indexOf
     * below match against the pair made last.
     */
    private static ListItem fileHeader, folderHeader;
    private final PreviewListener previewListener;
    private final FileListAdapter3.ItemEventListener boardCallback;

    public PageGridAdapter(PreviewListener listener, FileListAdapter3.ItemEventListener callback)
    {
        previewListener = listener;
        boardCallback = callback;
        // Every holder created below shares this SelectionManager, so this one call sets the mode
        // for the whole grid.
        selection.setSelectionMode(false);
        folderHeader = ListItem.createSection(ApplicationDelegate.getString(R.string.Folders), true);
        fileHeader = ListItem.createSection(ApplicationDelegate.getString(R.string.Files), false);
        // Called in the constructor, before any RecyclerView observes the adapter, because
        // RecyclerView throws if stable ids are switched once observers exist.
        super.setHasStableIds(true);
    }

    /**
     * True only for section rows; SelectPageFragment's span lookup stretches these across every
     * column.
     */
    public boolean isHeader(int pos)
    {
        return items.get(pos).isSection();
    }

    /**
     * Types 1 to 4 are page tiles and get their size from applyGridSize; section (5) and folder
     * (6) rows keep the size set in their layout.
     */
    public PageViewHolder createItemHolder(ViewGroup parent, int type)
    {
        View view = null;
        switch (type) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_media, parent, false);
                applyGridSize(parent.getContext(), view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_image, parent, false);
                applyGridSize(parent.getContext(), view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_web, parent, false);
                applyGridSize(parent.getContext(), view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_whiteboard, parent, false);
                applyGridSize(parent.getContext(), view);
                break;

            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_file_list_section, parent, false);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
            default:
                break;
        }
        return new PageViewHolder(view, selection, previewListener, boardCallback);
    }

    public void bindItemHolder(PageViewHolder holder, int pos)
    {
        ListItem item = items.get(pos);
        holder.bind(item);
        if (!item.isHeader()) {
            // Rows whose isHeader() is true get no number. Others count from the Files section
            // row: with that row at position 3, position 4 shows 1 and position 5 shows 2. If
            // there is no Files row, nothing is numbered.
            int index = items.indexOf(fileHeader);
            if (index != -1) {
                holder.setPageNumber(pos - index);
            }
        }
    }

    @Override
    public int getItemViewType(int pos)
    {
        ListItem item = items.get(pos);
        if (item.isSection()) {
            return 5;
        }
        // A row that is not a section but whose isHeader() is true uses the folder tile layout.
        if (item.isHeader()) {
            return 6;
        }
        if (item == null) {
            return 2;
        }
        Object value = item.getValue();
        if (value instanceof PageItem) {
            return pageViewType((PageItem) value);
        }
        return 2;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * The Folders section row is appended the first time only; if pages were added earlier it
     * lands after them, and sortItems moves it into place.
     */
    public void addFolder(BoardNode folder)
    {
        if (!items.contains(folderHeader)) {
            items.add(folderHeader);
        }
        items.add(ListItem.ofFolder(folder));
    }

    /**
     * Works like addFolder, but for the Files section row and page rows; neither method notifies
     * the view.
     */
    public void addPage(PageItem page)
    {
        if (!items.contains(fileHeader)) {
            items.add(fileHeader);
        }
        items.add(ListItem.ofPage(page));
    }

    @Override
    public long getItemId(int pos)
    {
        if (items == null) return super.getItemId(pos);

        ListItem item = items.get(pos);
        // Section rows get fixed ids, 1 when isHeader() is true and 2 otherwise. Folder and page
        // rows use their own numeric ids, and any other row falls back to the base adapter's
        // NO_ID.
        if (item.isSection()) {
            return item.isHeader() ? 1L : 2L;
        }
        Object value = item.getValue();
        if (value instanceof BoardNode) {
            return ((BoardNode) value).getNumericId();
        } else if (value instanceof PageItem) {
            return ((PageItem) value).getPageId();
        } else {
            return super.getItemId(pos);
        }
    }

    /**
     * Empties the list without notifying the view; call sortItems or a notify method afterwards,
     * or the grid keeps showing old rows.
     */
    public void clearItems()
    {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Returns null, rather than throwing, for a negative position or one past the end.
     */
    public ListItem getItem(int pos)
    {
        return ((items != null) && (pos >= 0) && (pos < items.size())) ? items.get(pos) : null;
    }

    public void sortItems()
    {
        // The sort comes before the notify so the grid rebinds in the final order; this is the
        // only place in the adapter that notifies the view.
        Collections.sort(items, sortComparator);
        super.notifyDataSetChanged();
    }

    /**
     * Puts the section whose isHeader() is true first. The other section goes after rows whose
     * isHeader() is true and before the rest. Folder rows come before page rows. Two folder rows,
     * or two page rows, compare equal, and because Collections.sort is stable they keep the order
     * they were added in.
     */
    private Comparator<ListItem> sortComparator = new Comparator<ListItem>() {
        @Override
        public int compare(ListItem d1, ListItem d2)
        {
            if (d1.isSection()) {
                if (d1.isHeader()) return (d2.isSection() && d2.isHeader()) ? 0 : -1;

                if (d2.isSection()) return d2.isHeader() ? 1 : 0;

                // Here d1 is the section whose isHeader() is false and d2 is a plain row: rows
                // whose isHeader() is true go ahead of this section, all other rows after it.
                return d2.isHeader() ? 1 : -1;

            } else {
                if (d2.isSection()) {
                    if (d2.isHeader()) return 1;

                    // d1 is a plain row in this branch and d2 the other section, so this yields -1
                    // for rows whose isHeader() is true and 1 otherwise, mirroring the branch
                    // above.
                    return (d1.isSection()) ? -1 : (d1.isHeader() ? -1 : 1);
                }
                return d1.isHeader() == d2.isHeader() ? 0 : (d1.isHeader() ? -1 : 1);
            }
        }
    };

    private int pageViewType(PageItem page)
    {
        int type;
        BinderTypes.PageType pageType = page.getPageType();
        // A missing page type, like any type not listed below, uses the image tile (2).
        if (pageType == null) {
            type = 2;
        } else {
            switch (pageType) {
                case PAGE_TYPE_AUDIO:
                case PAGE_TYPE_NOTE:
                case PAGE_TYPE_VIDEO:
                    type = 1;
                    break;
                case PAGE_TYPE_IMAGE:
                case PAGE_TYPE_PDF:
                    type = 2;
                    break;
                case PAGE_TYPE_URL:
                case PAGE_TYPE_WEB:
                    type = 3;
                    break;
                case PAGE_TYPE_WHITEBOARD:
                    type = 4;
                    break;
                default:
                    type = 2;
                    break;
            }
        }
        return type;
    }

    private void applyGridSize(Context context, View view)
    {
        int width, height;
        // Tablets get a fixed tile of 196 by 233 pixels.
        if (AndroidUtils.isTablet(context)) {
            width = 196;
            height = 233;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            // Phones fit two tiles across, with 40 pixels left over. The factor 1.1887755 equals
            // 233/196, so phone tiles keep the tablet's shape: a 1080-pixel-wide screen gives
            // width (1080-40)/2 = 520 and height 618.
            width = (dm.widthPixels - 40) / 2;
            height = (int) (width * 1.1887755f);
        }
        view.setLayoutParams(new GridLayoutManager.LayoutParams(width, height));
    }

    /**
     * Both RecyclerView hooks delegate to the public createItemHolder and bindItemHolder.
     */
    @Override
    public void onBindViewHolder(PageViewHolder holder, int pos)
    {
        bindItemHolder(holder, pos);
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        return createItemHolder(parent, type);
    }

}
