/*
 * Shows a sorted single list of folders and files with optional multi-selection, built from
 * DecoratedFile items. Items come either in bulk through reload or one at a time through add and
 * remove. add also inserts a "Folders" or "Files" header entry when needed. FILE_COMPARATOR then
 * orders headers, folders and files into sections. getItemViewType maps every item to a header,
 * folder-row or file-row layout. The MultiSelector tracks selections by adapter position, and
 * getSelectedItems turns them back into BinderFile and BinderFolder lists.
 */
package com.belrazo.binder.ui.chooser.folder;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.file.FilesAdapter;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.files.FileViewHolder;
import com.belrazo.binder.ui.files.MultiSelector;
import com.bignerdranch.android.multiselector.MultiSelectorBindingHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SelectFolderAdapter extends RecyclerView.Adapter<FileViewHolder> {
    public static final int ITEM_VIEW_TYPE_MEDIA = 3;   // Media file
    public static final int ITEM_VIEW_TYPE_IMAGE = 4;   // Image file
    public static final int ITEM_VIEW_TYPE_WEB = 5;     // Web site
    public static final int ITEM_VIEW_TYPE_WHITEBOARD = 6; // Whiteboard
    public static final int ITEM_VIEW_TYPE_GROUP = 7; // Multi-page file group

    private List<DecoratedFile> items = new ArrayList<>();
    /**
     * Static, so the headers are shared by every adapter instance, and each constructor call
     * replaces them.
     */
    private static DecoratedFile folderHeader;
    private static DecoratedFile fileHeader;
    private MultiSelector multiSelector = new MultiSelector();
    private FilesAdapter.OnFileItemClickListener itemClickListener;

    /**
     * Resulting order: folder header, placeholders, sign folder, other folders newest first, file
     * header, then remaining items newest first. Updated-time comparisons are inverted for
     * descending order. For example, a folder updated at 200 against one at 100 gives ret 1, which
     * returns -1, so the 200 folder comes first. Among non-folders with equal times, file sections
     * sort ahead of other items.
     */
    public static Comparator<DecoratedFile> FILE_COMPARATOR = new Comparator<DecoratedFile>() {
        @Override
        public int compare(DecoratedFile o1, DecoratedFile o2) {
            if (o1.isFolderHeader()) {
                return -1;
            }
            if (o2.isFolderHeader()) {
                return 1;
            }

            if (o1.isPlaceholder()) {
                return -1;
            }
            if (o2.isPlaceholder()) {
                return 1;
            }

            if (o1.isSignFolder()) {
                return -1;
            }
            if (o2.isSignFolder()) {
                return 1;
            }

            if (o1.isFolder()) {
                if (o2.isFolder()) {
                    long c1 = o1.getUpdatedTime();
                    long c2 = o2.getUpdatedTime();
                    int ret = c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
                    if (ret < 0) {  // o1.getUpdatedTime < o2.getUpdatedTime
                        return 1;
                    } else if (ret > 0) {
                        return -1;
                    }

                    return 0;
                }
                return -1;
            } else if (o2.isFolder()) {
                return 1;
            }

            if (o1.isFileHeader()) {
                return -1;
            }
            if (o2.isFileHeader()) {
                return 1;
            }

            // Compared by the updated time
            long c1 = o1.getUpdatedTime();
            long c2 = o2.getUpdatedTime();
            int ret = c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
            if (ret < 0) {  // o1.getUpdatedTime < o2.getUpdatedTime
                return 1;
            } else if (ret > 0) {
                return -1;
            }

            // o1 is file section
            if (o1.isFileSection()) {
                return -1;
            }
            // o2 is file section
            if (o2.isFileSection()) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Header entries and null entries are skipped, so this is true only when at least one real
     * folder remains.
     */
    private boolean hasFolderItems() {
        for (DecoratedFile file : items) {
            DecoratedFile f = file;
            if (f != null && f.isFolder() && !f.isFolderHeader()) {
                return true;
            }
        }
        return false;
    }

    public SelectFolderAdapter(FilesAdapter.OnFileItemClickListener itemClickListener) {
        super();
        this.itemClickListener = itemClickListener;
        this.folderHeader = DecoratedFile.newFolderHeader(
                ApplicationDelegate.getString(R.string.Folders));
        this.fileHeader = DecoratedFile.newFileHeader(
                ApplicationDelegate.getString(R.string.Files));
    }

    /**
     * The row height is element 1 of the phone or tablet thumbnail size, multiplied by screen
     * density and truncated to int. For example, 120 at density 2.0 gives 240 pixels. The width
     * fills the parent.
     */
    private void applyThumbnailLayout(Context context, View itemView) {
        float density = UIDevice.getDensity(context);
        int height;
        if (AndroidUtils.isTablet(context)) {
            height = (int) (AppDefs.PAGE_THUMBNAIL_LARGE_SIZE[1] * density);
        } else {
            height = (int) (AppDefs.PAGE_THUMBNAIL_SMALL_SIZE[1] * density);
        }
        itemView.setLayoutParams(new GridLayoutManager.LayoutParams(
                GridLayoutManager.LayoutParams.MATCH_PARENT,
                height));
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        switch (viewType) {
            // getItemViewType returns only 1, 2 or 9, so the thumbnail and tile layouts below are
            // reached only through other callers of this method.
            case 1: // header
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_file_header, parent, false);
                break;

            case 2: // folder list item
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;

            case ITEM_VIEW_TYPE_MEDIA:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_media_file, parent, false);
                applyThumbnailLayout(parent.getContext(), itemView);
                break;

            case ITEM_VIEW_TYPE_IMAGE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_image_file, parent, false);
                applyThumbnailLayout(parent.getContext(), itemView);
                break;

            case ITEM_VIEW_TYPE_WEB:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_web_file, parent, false);
                applyThumbnailLayout(parent.getContext(), itemView);
                break;

            case ITEM_VIEW_TYPE_WHITEBOARD:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyThumbnailLayout(parent.getContext(), itemView);
                break;

            case ITEM_VIEW_TYPE_GROUP:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyThumbnailLayout(parent.getContext(), itemView);
                break;

            case 8: // folder tile item
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;

            case 9: // file list item
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
        }

        // Every holder shares this adapter's MultiSelector and click listener.
        FileViewHolder holder = new FileViewHolder(itemView, multiSelector, false,
                false, itemClickListener, false);

        return holder;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // Rows are always bound in list mode, whatever layout was inflated.
        holder.bind(items.get(position), position, true, FilesAdapter.FileViewMode.LIST);
        // FileViewHolder must be a MultiSelectorBindingHolder. Selection state is restored by
        // position.
        MultiSelectorBindingHolder bindingHolder = (MultiSelectorBindingHolder) holder;
        multiSelector.bindHolder(bindingHolder, position, holder.getItemId());
    }

    @Override
    public int getItemViewType(int position) {
        DecoratedFile file = items.get(position);

        // Both header kinds share view type 1, matching isHeader.
        if (file.isFolderHeader() || file.isFileHeader()) {
            return 1;
        } else if (file.isFolder()) {
            return 2;
        }

        return 9;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sets selectable mode
     */
    public void setSelectable(boolean selectable) {
        // Unchanged mode returns early and skips the full rebind.
        if (multiSelector == null || multiSelector.isSelectable() == selectable) {
            return;
        }

        // Turning selection off clears existing selections first, so none come back if selection
        // is turned on again.
        if (!selectable) {
            multiSelector.clearSelections();
        }
        multiSelector.setSelectable(selectable);
        super.notifyDataSetChanged();
    }

    /**
     * Index 0 holds the selected files and index 1 the selected folders. Positions are looked up
     * in the current items, so a sort or reload after selecting changes which items they refer to.
     */
    public List[] getSelectedItems() {
        List<BinderFile> files = new ArrayList<>();
        List<BinderFolder> folders = new ArrayList<>();
        if (multiSelector != null) {
            List<Integer> selectedPositions = multiSelector.getSelectedPositions();
            if (selectedPositions != null) {
                for (int pos : selectedPositions) {
                    DecoratedFile file = items.get(pos);
                    if (file.isFolder()) {
                        folders.add((BinderFolder)file.getSource());
                    } else {
                        files.add(((BinderFile) file.getSource()));
                    }
                }
            }
        }
        return new List[]{files, folders};
    }

    public boolean isHeader(int position) {
        DecoratedFile file = items.get(position);
        if (file.isFolderHeader() || file.isFileHeader()) {
            return true;
        }

        return false;
    }

    public void reload(List<DecoratedFile> items) {
        // Null or empty input is ignored, so the previous items stay on screen rather than being
        // cleared.
        if (this.items == null || items == null || items.isEmpty()) {
            return;
        }
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, FILE_COMPARATOR);

        super.notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView, so the displayed rows are refreshed only by a later
     * reload, sort or setSelectable change.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    public DecoratedFile getItem(int position) {
        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    /**
     * The folder header is appended at most once, and neither add method sorts or notifies. Call
     * sort afterwards to move headers and items into their sections and refresh the view.
     */
    public void add(BinderFolder folder) {
        if (!items.contains(folderHeader)) {
            items.add(folderHeader);
        }
        items.add(DecoratedFile.wrap(folder));
    }

    public void add(BinderFile file) {
        if (!items.contains(fileHeader)) {
            items.add(fileHeader);
        }
        items.add(DecoratedFile.wrap(file));
    }

    public void remove(BinderFolder folder) {
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            DecoratedFile file = (DecoratedFile) iterator.next();
            // Matches by reference to the wrapped source and removes only the first match. Once no
            // real folder is left, the folder header is removed too. The view is not notified.
            if (file != null && file.getSource() == folder) {
                iterator.remove();
                break;
            }
        }

        if (!hasFolderItems()) {
            items.remove(folderHeader);
        }
    }

    public void sort() {
        Collections.sort(this.items, FILE_COMPARATOR);
        super.notifyDataSetChanged();
    }
}
