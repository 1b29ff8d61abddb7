/*
 * Shows folders and files as a grid backed by one list of DecoratedFile items. The add methods
 * append a "Folders" or "Files" header the first time an item of that kind arrives, and sort then
 * orders the list with FilesAdapter.FILE_COMPARATOR and refreshes the view. getItemViewType maps
 * each row to a header, a folder tile, or a page tile chosen by the type of the file's first page,
 * and onCreateViewHolder inflates a matching layout. Ids are stable: the two header constants or
 * the entity's sequence number. Every holder is bound to one MultiSelector, which starts outside
 * selection mode.
 */
package com.belrazo.binder.ui.chooser.file;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.MultiSelectorBindingHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter used to display folder and file(page) list.
 *
 */
public class SelectPageAdapter extends RecyclerView.Adapter<PageSelectViewHolder> {
    /**
     * The view type values that getItemViewType returns and onCreateViewHolder switches on to pick
     * a layout.
     */
    public static final int ITEM_VIEW_TYPE_MEDIA = 1;
    public static final int ITEM_VIEW_TYPE_IMAGE = 2;
    public static final int ITEM_VIEW_TYPE_WEB = 3;
    public static final int ITEM_VIEW_TYPE_WHITEBOARD = 4;
    public static final int ITEM_VIEW_TYPE_HEADER = 5;
    public static final int ITEM_VIEW_TYPE_FOLDER_SMALL = 6;
    /**
     * Fixed item ids for the two header rows, returned by getItemId.
     */
    public static final int ITEM_ID_FOLDERS = 1;
    public static final int ITEM_ID_FILES = 2;

    /**
     * Static, so each new adapter replaces both headers for all instances. Items are located by
     * comparing against these objects in contains and indexOf.
     */
    private static DecoratedFile folderHeader;
    private static DecoratedFile fileHeader;

    private List<DecoratedFile> items = new ArrayList<>();
    private final OnPreviewClickListener previewClickListener;
    private final FilesAdapter.OnFileItemClickListener fileItemClickListener;
    private MultiSelector selector = new MultiSelector();


    public SelectPageAdapter(final OnPreviewClickListener previewClickListener, FilesAdapter.OnFileItemClickListener fileItemClickListener) {
        this.previewClickListener = previewClickListener;
        this.fileItemClickListener = fileItemClickListener;
        selector.setSelectable(false);
        folderHeader = DecoratedFile.newFolderHeader(ApplicationDelegate.getString(R.string.Folders));
        fileHeader = DecoratedFile.newFileHeader(ApplicationDelegate.getString(R.string.Files));
        // Stable ids make RecyclerView key rows by getItemId instead of by position.
        super.setHasStableIds(true);
    }

    private int getFileViewType(BinderFile file) {
        BinderPage firstPage = file.getFirstPage();

        // A file without a first page falls back to the image tile.
        if (firstPage == null) {
            return ITEM_VIEW_TYPE_IMAGE;
        }

        // page type codes of the first page decide the tile layout
        switch (firstPage.getType()) {
            case 0:
                return ITEM_VIEW_TYPE_WHITEBOARD;
            case 10:
                return ITEM_VIEW_TYPE_IMAGE;
            case 20:
                return ITEM_VIEW_TYPE_WEB;
            case 30:
            case 40:
            case 70:
                return ITEM_VIEW_TYPE_MEDIA;
            case 50:
                return ITEM_VIEW_TYPE_IMAGE;
            case 60:
                return ITEM_VIEW_TYPE_WEB;
            default:
                return ITEM_VIEW_TYPE_IMAGE;
        }
    }

    /**
     * Sizes page tiles in pixels. A tablet gets 196 by 233. On a phone, two columns share the
     * screen width minus 40, with height scaled by 1.1887755, which is 233 divided by 196. For
     * example, a width of 1080 gives (1080 − 40) / 2 = 520, and the height is 520 × 1.1887755 =
     * 618.16, truncated to 618.
     */
    private void applyGridLayoutParams(Context context, View itemView) {
        int viewWidth, viewHeight;
        if (AndroidUtils.isTablet(context)) {
            viewWidth = 196;
            viewHeight = 233;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            viewWidth = (displayMetrics.widthPixels - 40) / 2;
            viewHeight = (int) (viewWidth * 1.1887755f);
        }
        android.support.v7.widget.GridLayoutManager.LayoutParams lp = new android.support.v7.widget.GridLayoutManager.LayoutParams(viewWidth, viewHeight);
        itemView.setLayoutParams(lp);
    }

    /**
     * position must be within range, because items.get throws otherwise.
     */
    public boolean isHeader(int position) {
        DecoratedFile df = items.get(position);
        return df.isFolderHeader() || df.isFileHeader();
    }

    @Override
    public PageSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE_MEDIA:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_media, parent, false);
                applyGridLayoutParams(parent.getContext(), view);
                break;
            case ITEM_VIEW_TYPE_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_image, parent, false);
                applyGridLayoutParams(parent.getContext(), view);
                break;
            case ITEM_VIEW_TYPE_WEB:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_web, parent, false);
                applyGridLayoutParams(parent.getContext(), view);
                break;
            case ITEM_VIEW_TYPE_WHITEBOARD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_whiteboard, parent, false);
                applyGridLayoutParams(parent.getContext(), view);
                break;
            // Header and folder rows keep the size given by their layout files and do not get the
            // grid tile size.
            case ITEM_VIEW_TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;
            case ITEM_VIEW_TYPE_FOLDER_SMALL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
        }
        // Every row type uses the same holder class, sharing the selector and both listeners.
        return new PageSelectViewHolder(view, selector, previewClickListener, fileItemClickListener);
    }

    @Override
    public void onBindViewHolder(PageSelectViewHolder holder, int position) {
        DecoratedFile item = items.get(position);
        holder.bind(item);
        // Files are numbered by their distance from the "Files" header. With the header at
        // position 3, the file at position 4 shows 1. If no file header is present, no number is
        // set.
        if (!item.isFolder()) {
            int headerIndex = items.indexOf(fileHeader);
            if (headerIndex != -1) {
                holder.setPageNumber(position - headerIndex);
            }
        }
        // Binds the holder to the selector under its position and stable id, so the selection
        // state follows the id.
        selector.bindHolder((MultiSelectorBindingHolder) holder, position, holder.getItemId());
    }

    @Override
    public int getItemViewType(int position) {
        DecoratedFile item = items.get(position);
        // A null entry is shown as an image tile rather than failing.
        if (item == null) {
            return ITEM_VIEW_TYPE_IMAGE;
        }
        if (item.isFolderHeader() || item.isFileHeader()) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        if (item.isFolder()) {
            return ITEM_VIEW_TYPE_FOLDER_SMALL;
        }

        EntityBase source = item.getSource();
        if (source instanceof BinderFile) {
            return getFileViewType((BinderFile) source);
        } else {
            return ITEM_VIEW_TYPE_IMAGE;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Neither add method notifies the view; callers follow up with sort, which orders the list and
     * calls notifyDataSetChanged. The header is first appended at the end of the list, and the
     * sort then decides its final position.
     */
    public void add(BinderFolder folder) {
        if (!items.contains(folderHeader)) {
            items.add(folderHeader);
        }

        DecoratedFile df = DecoratedFile.wrap(folder);
        items.add(df);
    }

    public void add(BinderFile file) {
        if (!items.contains(fileHeader)) {
            items.add(fileHeader);
        }

        DecoratedFile df = DecoratedFile.wrap(file);
        items.add(df);
    }

    @Override
    public long getItemId(int position) {
        if (items == null) {
            return super.getItemId(position);
        }
        DecoratedFile item = items.get(position);
        if (item.isFolderHeader()) {
            return ITEM_ID_FOLDERS;
        }
        if (item.isFileHeader()) {
            return ITEM_ID_FILES;
        }
        EntityBase source = item.getSource();
        // Folder, file and page rows use their entity's sequence number as the stable id.
        if (source instanceof BinderFolder) {
            return ((BinderFolder) source).getSequence();
        }
        if (source instanceof BinderFile) {
            return ((BinderFile) source).getSequence();
        }
        if (source instanceof BinderPage) {
            return ((BinderPage) source).getSequence();
        }
        return super.getItemId(position);
    }

    /**
     * Does not notify the view; setListItems relies on a later sort to refresh the view.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Returns null for an out-of-range position instead of throwing, unlike isHeader.
     */
    public DecoratedFile getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    public interface OnPreviewClickListener {
        void onPreviewClick(DecoratedFile data);
    }

    /**
     * Sorts in place and then refreshes every row at once, which also applies earlier clear and
     * add calls.
     */
    public void sort() {
        Collections.sort(items, FilesAdapter.FILE_COMPARATOR);
        super.notifyDataSetChanged();
    }
}
