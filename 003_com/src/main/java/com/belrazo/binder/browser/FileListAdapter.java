/*
 * Shows folders and files as one RecyclerView list with a section row before each group. addFolder
 * and addFile insert the matching section item the first time they run. sortItems then orders
 * everything with FileListAdapter3.sortComparator and refreshes the list. Rows bind through
 * FileItemViewHolder instances that all share one SelectionManager. setSelectionMode toggles that
 * manager, and getSelectedFiles maps its selected positions back to PageGroupItem values.
 */
package com.belrazo.binder.browser;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter that is used to show files/folder list
 *
 */
public class FileListAdapter extends RecyclerView.Adapter<FileItemViewHolder> {

    private List<ListItem> items = new ArrayList<>();
    private SelectionManager selection = new SelectionManager();

    /**
     * These fields are static, so each new adapter replaces the section items that every instance
     * checks with contains.
     */
    private static ListItem foldersHeader;
    private static ListItem filesHeader;

    private FileListAdapter3.ItemEventListener listener;

    public FileListAdapter(FileListAdapter3.ItemEventListener listener) {
        this.listener = listener;
        foldersHeader = ListItem.createSection(ApplicationDelegate.getString(R.string.Folders), true);
        filesHeader = ListItem.createSection(ApplicationDelegate.getString(R.string.Files), false);
        // Stable ids let RecyclerView keep holders matched to items across notifyDataSetChanged;
        // getItemId supplies them.
        super.setHasStableIds(true);
    }

    public FileItemViewHolder inflateHolder(ViewGroup parent, int viewType) {

        View view = null;
        // Types 3 to 7 are tiles given a fixed height by applyItemSize. Every holder is built in
        // LIST mode, non-checkable and selectable, whatever the type.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_file_list_section, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_media_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_image_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 5:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_web_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 6:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 7:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 8:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;

            case 9:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
        }
        return new FileItemViewHolder(view, selection, FileListAdapter3.ViewMode.LIST, false, listener);
    }

    public void bindHolder(FileItemViewHolder holder, int position) {
        ListItem item = items.get(position);
        holder.bind(item, position);
    }

    /**
     * Yields only types 1, 2 and 9: section rows, folder rows and all other rows.
     */
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        if (item.isSection()) {
            return 1;
        } else if (item.isHeader()) {
            return 2;
        } else {
            return 9;
        }
    }

    @Override
    public long getItemId(int position) {
        if (items == null) {
            return super.getItemId(position);
        }
        ListItem item = items.get(position);
        // Section rows get fixed ids, 1 when the section's header flag is set and 2 otherwise.
        // Folder and file rows use their numeric or page group id, and anything else falls back to
        // the default.
        if (item.isSection()) {
            return item.isHeader() ? 1 : 2;
        }
        Object object = item.getValue();
        if (object instanceof BoardNode) {
            BoardNode folder = (BoardNode)object;
            return folder.getNumericId();
        }
        if (object instanceof PageGroupItem) {
            PageGroupItem file = (PageGroupItem)object;
            return file.getPageGroupId();
        }
        return super.getItemId(position);
    }

    public int getItemCount() {
        return items.size();
    }

    public void setSelectionMode(boolean enabled) {
        // Does nothing when the mode is unchanged. Turning it off clears the selection first, and
        // either change rebinds every row so checkboxes and info buttons update.
        if (selection != null && selection.isSelectionMode() != enabled) {
            if (!enabled) {
                selection.clearSelection();
            }
            selection.setSelectionMode(enabled);
            notifyDataSetChanged();
        }
    }

    public List<PageGroupItem> getSelectedFiles() {
        List<PageGroupItem> selected = new ArrayList<>();
        if (selection != null) {
            List<Integer> positions = selection.getSelectedPositions();
            if (positions != null) {
                for (int position:positions) {
                    ListItem item = items.get(position);
                    // Positions pointing at header rows or null values are skipped; every other
                    // value is cast to PageGroupItem.
                    if (item != null && item.getValue() != null && !item.isHeader()) {
                        selected.add((PageGroupItem)item.getValue());
                    }
                }
            }
        }
        return selected;
    }

    public void clear() {
        // Does not notify the RecyclerView; the change appears after a later notification, such as
        // the one in sortItems.
        if (items != null) {
            items.clear();
        }
    }

    public ListItem getItem(int position) {
        if (items != null) {
            // Out-of-range positions return null instead of throwing.
            if (position >= 0  && position < items.size()) {
                return items.get(position);
            }
        }
        return null;
    }

    public void addFolder(BoardNode folder) {
        // add 'folders' header
        if (!items.contains(foldersHeader)) {
            items.add(foldersHeader);
        }
        items.add(ListItem.ofFolder(folder));
    }

    public void addFile(PageGroupItem file) {
        // add 'files' header
        if (!items.contains(filesHeader)) {
            items.add(filesHeader);
        }
        items.add(ListItem.ofFile(file));
    }

    /**
     * Final order, headers included, is set by FileListAdapter3.sortComparator and not by insertion
     * order.
     */
    public void sortItems() {
        Collections.sort(items, FileListAdapter3.sortComparator);
        notifyDataSetChanged();
    }
    
    private void applyItemSize(Context context, View view) {
        // calculate size
        float density = AppUtils.getDensity(context);
        int size;
        if (AndroidUtils.isTablet(context)) {
            size = (int)(density * ColorPalette.cardSizeB[1]);
        } else {
            size = (int)(density * ColorPalette.cardSizeA[1]);
        }
        view.setLayoutParams(new GridLayoutManager.LayoutParams(-1, size));
    }

    @Override
    public void onBindViewHolder(FileItemViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
