/*
 * Feeds a RecyclerView with a flat list of ListItem rows. Folders and files are appended through
 * addFolder and addFile, and each group gets one shared section row the first time it is needed.
 * sortItems then orders the whole list with FileListAdapter3.sortComparator and refreshes the
 * view. getItemViewType separates sections, headers and ordinary rows, and createItemViewHolder
 * inflates a layout for each type. Every holder receives the same SelectionManager and event
 * listener, and stable ids come from the wrapped BoardNode or PageGroupItem.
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

public class FileListAdapter2 extends RecyclerView.Adapter<FileItemViewHolder>{
    /**
     * Backing list in display order. The add methods and clearItems change it without notifying,
     * so the view only catches up after sortItems or another notify call.
     */
    private List<ListItem> items = new ArrayList<>();
    /**
     * One SelectionManager is handed to every holder, so selection state lives here rather than in
     * any recycled view.
     */
    private SelectionManager selectionState = new SelectionManager();
    private FileListAdapter3.ItemEventListener listener;
    /**
     * Static, so each constructor call replaces the section rows that every instance compares
     * against in addFolder and addFile.
     */
    private static ListItem foldersSection;
    private static ListItem filesSection;

    public FileListAdapter2(FileListAdapter3.ItemEventListener listener) {
        this.listener = listener;
        foldersSection = ListItem.createSection(ApplicationDelegate.getString(R.string.Folders), true);
        filesSection = ListItem.createSection(ApplicationDelegate.getString(R.string.Files), false);
        // With stable ids, RecyclerView can match rows by getItemId after notifyDataSetChanged
        // instead of only by position.
        super.setHasStableIds(true);
    }

    /**
     * Maps a view type to a layout. Types 3 to 7 also get a fixed card height from applyItemSize,
     * and the other types keep their layout's own size. Every holder is built in list mode with
     * the shared selection state and listener.
     */
    public FileItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType){
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_file_list_section, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;

            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyItemSize(parent.getContext(), view);
                break;

            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;

            case 9:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;

        }
        return new FileItemViewHolder(view, selectionState, FileListAdapter3.ViewMode.LIST, false, false, listener);
    }

    public void bindItemViewHolder(FileItemViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }


    public int getItemViewType(int position){
        ListItem item = items.get(position);
        // Sections are tested first, so an item that is both a section and a header still gets
        // type 1. Anything that is neither falls to the list-row type 9.
        if (item.isSection()) {
            return 1;
        } else if (item.isHeader()) {
            return 2;
        }
        return 9;
    }

    public long getItemId(int position) {
        if (items == null) {
            return super.getItemId(position);
        }
        ListItem item = items.get(position);
        // Section rows get fixed ids: 1 when flagged as header and 2 otherwise. Other rows use the
        // id of the folder or file they wrap, and anything else falls back to the default id.
        if (item.isSection()) {
            if (item.isHeader()) {
                return 1;
            }
            return 2;
        }

        Object v = item.getValue();
        if (v instanceof BoardNode) {
            return ((BoardNode) v).getNumericId();
        } else if (v instanceof PageGroupItem) {
            return ((PageGroupItem) v).getPageGroupId();
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelectionMode(boolean selectionMode) {
        // Acts only on a real change. When leaving selection mode, the selection is cleared before
        // the flag changes, and the full rebind lets every holder redraw in the new mode.
        if (selectionState != null && selectionState.isSelectionMode() != selectionMode) {
            if (!selectionMode) {
                selectionState.clearSelection();
            }
            selectionState.setSelectionMode(selectionMode);
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    public ListItem getItem(int position) {
        if (items == null) {
            return null;
        }

        return items.get(position);
    }

    public void addFolder(BoardNode folder) {
        // contains relies on ListItem equality with the static section row. The section is
        // therefore added only by the first addFolder since the list was last cleared, and
        // sortItems settles where it sits.
        if (!items.contains(foldersSection)) {
            items.add(foldersSection);
        }
        ListItem folderItem = ListItem.ofFolder(folder);
        items.add(folderItem);
    }

    public void addFile(PageGroupItem file) {
        if (!items.contains(filesSection)) {
            items.add(filesSection);
        }
        ListItem fileItem = ListItem.ofFile(file);
        items.add(fileItem);
    }

    public void sortItems() {
        Collections.sort(items, FileListAdapter3.sortComparator);
        notifyDataSetChanged();
    }

    /**
     * Height is the second element of the card size array, scaled by screen density and truncated
     * to int. For example, a size of 120 at density 2.0 gives 240 px. Tablets use cardSizeB and
     * phones use cardSizeA, and the width of -1 is MATCH_PARENT.
     */
    private void applyItemSize(Context context, View itemView) {
        float density = AppUtils.getDensity(context);
        int height;
        if (AndroidUtils.isTablet(context)) {
            height = (int) (ColorPalette.cardSizeB[1] * density);
        } else {
            height = (int) (ColorPalette.cardSizeA[1] * density);
        }
        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(-1, height);
        itemView.setLayoutParams(lp);
    }


    /**
     * The RecyclerView hooks only forward to createItemViewHolder and bindItemViewHolder, so
     * layout choice and binding stay in those two methods.
     */
    @Override
    public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FileItemViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }
}
