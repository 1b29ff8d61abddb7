/*
 * Backs a RecyclerView list for picking files: it holds wrapped folders and files, puts a header
 * ahead of each group, and orders everything with FILE_COMPARATOR. Callers either fill it with add
 * and then call sort, or replace everything at once with reload. Selection is kept in two places.
 * The MultiSelector is bound to each holder and drives the checked look of the rows. The
 * selectedFiles list is kept by setSelectedFilesByPosition and is what getSelectedFiles hands
 * back. getItemViewType maps every item to one of three list layouts: header, folder row or file
 * row.
 */
package com.belrazo.binder.ui.chooser.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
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

public class SelectFilesAdapter extends RecyclerView.Adapter<FileViewHolder> {
    /**
     * These values match the thumbnail cases 3 to 7 in onCreateViewHolder, but that switch uses
     * literal numbers rather than these constants.
     */
    public static final int ITEM_VIEW_TYPE_MEDIA = 0x03;
    public static final int ITEM_VIEW_TYPE_IMAGE = 0x04;
    public static final int ITEM_VIEW_TYPE_WEB = 0x05;
    public static final int ITEM_VIEW_TYPE_WHITEBOARD = 0x06;
    public static final int ITEM_VIEW_TYPE_GROUP = 0x07;

    /**
     * Orders rows as follows: folder header, then placeholders, then sign folders, then folders
     * with newest first, then the file header, then files with newest first. On equal times a file
     * section goes first. For example, folders updated at 200 and 100 compare as ret 1, which
     * returns -1, so the one at 200 is listed first.
     */
    public static Comparator<DecoratedFile> FILE_COMPARATOR = new Comparator<DecoratedFile>() {

        @Override
        public int compare(DecoratedFile lhs, DecoratedFile rhs) {
            // section header always at top
            if (lhs.isFolderHeader())
                return -1;
            // The header checks come before everything else, so a header outranks placeholders and
            // folders whatever its time.
            if (rhs.isFolderHeader())
                return 1;

            if (lhs.isPlaceholder())
                return -1;
            if (rhs.isPlaceholder())
                return 1;

            // Sign folders outrank ordinary folders and files regardless of their updated time.
            if (lhs.isSignFolder()) {
                return -1;
            }
            if (rhs.isSignFolder()) {
                return 1;
            }

            // group the folders before files when sorting
            if (lhs.isFolder()) {
                if (rhs.isFolder()) {
                    // in the same group
                    long lt = lhs.getUpdatedTime();
                    long rt = rhs.getUpdatedTime();
                    // Three-way compare of the times. Returning its inverse below gives descending
                    // order, so a larger updated time sorts earlier.
                    int ret = lt < rt ? -1 : (lt == rt ? 0 : 1);
                    if (ret < 0)
                        return 1;
                    else if (ret > 0)
                        return -1;
                    else {
                        return 0;
                    }
                } else {
                    return -1;
                }
            } else {
                if (rhs.isFolder()) {
                    return 1;
                } else {
                    // not folder
                    if (lhs.isFileHeader())
                        return -1;
                    // The file header has to beat every non-folder item, so it lands after the
                    // last folder and before the first file.
                    if (rhs.isFileHeader())
                        return 1;

                    long lt = lhs.getUpdatedTime();
                    long rt = rhs.getUpdatedTime();
                    // sort the files by updating time
                    int ret = lt < rt ? -1 : (lt == rt ? 0 : 1);
                    if (ret < 0)
                        return 1;
                    else if (ret > 0) {
                        return -1;
                    } else {
                        // Breaks ties between items with equal times by putting a file section
                        // ahead of a plain file.
                        if (lhs.isFileSection())
                            return -1;
                        if (rhs.isFileSection())
                            return 1;
                        return 0;
                    }
                }
            }
        }
    };

    /**
     * The rows in display order. Positions passed to getItem, getItemViewType and
     * setSelectedFilesByPosition index into this list.
     */
    private List<DecoratedFile> items = new ArrayList<>();
    private FilesAdapter.OnFileItemClickListener listener;
    /**
     * These are static, so every new adapter replaces the header objects that every instance uses
     * in its contains and remove checks.
     */
    private static DecoratedFile folderHeader;
    private static DecoratedFile fileHeader;
    private MultiSelector multiSelector = new MultiSelector();
    /**
     * The files the user has picked, kept apart from the MultiSelector's own state. Folders are
     * never added to it.
     */
    private List<DecoratedFile> selectedFiles = new ArrayList<>();

    /**
     * Counts a file as selected if it is the same wrapper, or if a stored item reports isSame for
     * its source. A freshly wrapped copy of an already picked source therefore still matches.
     */
    private boolean isSelected(DecoratedFile file) {
        if (selectedFiles != null) {
            Iterator<DecoratedFile> iterator = selectedFiles.iterator();
            while (iterator.hasNext()) {
                DecoratedFile item = iterator.next();
                if (item == file || item.isSame(file.getSource())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first match, using the same identity-or-source rule as isSelected. The
     * break right after remove stops the loop before the iterator sees the modified list, which
     * would otherwise throw ConcurrentModificationException.
     */
    private void deselect(DecoratedFile file) {
        if (selectedFiles != null) {
            Iterator<DecoratedFile> iterator = selectedFiles.iterator();
            while (iterator.hasNext()) {
                DecoratedFile item = iterator.next();
                if (item == file || item.isSame(file.getSource())) {
                    selectedFiles.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * Builds the two group headers with localized titles. The imageRequest parameter is accepted
     * here but not stored.
     */
    public SelectFilesAdapter(FilesAdapter.OnFileItemClickListener listener,
                              RequestBuilder<Drawable> imageRequest) {
        this.listener = listener;

        folderHeader = DecoratedFile
                .newFolderHeader(ApplicationDelegate.getString(R.string.Folders));
        fileHeader = DecoratedFile
                .newFileHeader(ApplicationDelegate.getString(R.string.Files));
    }

    /**
     * Sets a fixed row height equal to the second entry of the large (tablet) or small thumbnail
     * size, multiplied by screen density, with full width. For example, a size of 100 at density
     * 2.0 gives 200 px.
     */
    private void applyThumbnailSize(Context context, View item) {
        float dpi = UIDevice.getDensity(context);
        int cellSizeH;
        if (AndroidUtils.isTablet(context)) {
            cellSizeH = (int) (AppDefs.PAGE_THUMBNAIL_LARGE_SIZE[1] * dpi);
        } else {
            cellSizeH = (int) (AppDefs.PAGE_THUMBNAIL_SMALL_SIZE[1] * dpi);
        }

        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cellSizeH);
        item.setLayoutParams(lp);
    }

    /**
     * Inflates a layout chosen by view type. Every holder shares this adapter's multiSelector and
     * click listener and is put into import mode, so taps and selection changes reach the fragment
     * through that listener.
     */
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1: { //header
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_file_header, parent, false);
                break;
            }
            case 3: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_media_file, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            }
            case 4: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_image_file, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            }
            case 5: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_web_file, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            }
            case 6: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            }
            case 7: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            }
            case 8: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
            }
            case 2: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            }
            case 9: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(
                                R.layout.mx_item_select_file_list_view,
                                parent, false
                        );
                break;
            }
        }
        FileViewHolder vh = new FileViewHolder(view, multiSelector, false, listener, true);
        vh.setImportMode(true);
        return vh;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // Every row is bound in LIST mode, whatever layout it was inflated with.
        holder.bind(items.get(position), position, true, FilesAdapter.FileViewMode.LIST);
        // The cast requires FileViewHolder to implement MultiSelectorBindingHolder, otherwise
        // binding throws ClassCastException.
        multiSelector.bindHolder((MultiSelectorBindingHolder) holder, position, holder.getItemId());
    }

    /**
     * Both header kinds share type 1, folders use type 2, and all other items use type 9, the
     * selectable file row.
     */
    @Override
    public int getItemViewType(int position) {
        DecoratedFile file = items.get(position);
        if (file.isFolderHeader() || file.isFileHeader()) {
            return 1;
        } else if (file.isFolder()) {
            return 2;
        } else {
            return 9;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Does nothing when the state is unchanged. Turning selection off clears the MultiSelector's
     * checks first, but the selectedFiles list is left as it is. notifyDataSetChanged then rebinds
     * the rows so their checked look matches.
     */
    public void setSelectable(boolean selectable) {
        if (multiSelector != null) {
            if (multiSelector.isSelectable() == selectable) return;
            if (!selectable) multiSelector.clearSelections();
            multiSelector.setSelectable(selectable);
            notifyDataSetChanged();
        }
    }

    public void setSingleSelection(boolean singleSelection) {
        multiSelector.setSingleSelection(singleSelection);
    }

    public void setUploadingSelectable(boolean enabled) {
        multiSelector.setUploadingSelectable(enabled);
    }

    /**
     * Updates the picked list for the row at position and returns the live list. On select it
     * ignores null wrappers, null sources, folders and already selected files. In single-selection
     * mode it empties the list first, so with A picked, selecting B leaves [B]. On deselect it
     * removes a match if there is one.
     */
    public List<DecoratedFile> setSelectedFilesByPosition(int position, boolean select) {
        DecoratedFile file = items.get(position);
        if (select) {
            if (file == null || file.getSource() == null) return selectedFiles;

            if (file.isFolder() || isSelected(file)) return selectedFiles;

            if (multiSelector.isSingleSelection()) selectedFiles.clear();

            selectedFiles.add(file);
        } else {
            if (isSelected(file)) deselect(file);
        }

        return selectedFiles;
    }

    /**
     * Returns the internal list itself, so later selection changes show through to holders of this
     * reference.
     */
    public List<DecoratedFile> getSelectedFiles() {
        return selectedFiles;
    }

    public boolean isHeader(int position) {
        DecoratedFile file = items.get(position);
        return file.isFolderHeader() || file.isFileHeader();
    }

    /**
     * Null or empty input returns early and keeps the current rows, so reload cannot be used to
     * empty the list; clear does that.
     */
    public void reload(List<DecoratedFile> files) {
        if (items == null || files == null || files.isEmpty()) {
            return;
        }

        items.clear();
        items.addAll(files);
        Collections.sort(items, FILE_COMPARATOR);
        notifyDataSetChanged();
    }

    /**
     * Empties the rows and the MultiSelector but not selectedFiles, and does not notify. The
     * caller must call sort or notify afterwards before the list redraws.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
        if (multiSelector != null) {
            multiSelector.clearSelections();
        }
    }

    public DecoratedFile getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Adds the folder header the first time a folder arrives. Appending order does not matter,
     * because sort places header and folders afterwards.
     */
    public void add(BinderFolder fld) {
        if (!items.contains(folderHeader)) {
            items.add(folderHeader);
        }
        items.add(DecoratedFile.wrap(fld));
    }

    public void add(BinderFile file) {
        if (!items.contains(fileHeader)) {
            items.add(fileHeader);
        }
        items.add(DecoratedFile.wrap(file));
    }

    /**
     * Matches the folder by reference on the wrapped source and removes only the first match. Once
     * no real folder is left, the folder header is dropped too.
     */
    public void remove(BinderFolder fld) {
        Iterator<DecoratedFile> iterator = items.iterator();
        while (iterator.hasNext()) {
            DecoratedFile file = iterator.next();
            if (file == null) continue;
            if (file.getSource() == fld) {
                iterator.remove();
                break;
            }
        }
        if (!hasFolders()) {
            items.remove(folderHeader);
        }
    }

    /**
     * The header is excluded explicitly, so it never counts as a folder here.
     */
    private boolean hasFolders() {
        Iterator<DecoratedFile> iterator = items.iterator();
        while (iterator.hasNext()) {
            DecoratedFile file = iterator.next();
            if (file != null && file.isFolder() && !file.isFolderHeader()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-sorts after a batch of add calls and redraws the whole list.
     */
    public void sort() {
        Collections.sort(items, FILE_COMPARATOR);
        notifyDataSetChanged();
    }
}
