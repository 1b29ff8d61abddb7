/*
 * Feeds a RecyclerView with one flat list of DecoratedFile rows: a folder header, an optional
 * new-folder placeholder and signature folder, a file header, then folder rows and file rows, plus
 * one section row per date key in LIST mode. setListItems rebuilds the whole list, the add, remove
 * and update methods change single entries, and sort orders every row with FILE_COMPARATOR before
 * it refreshes the view. Files are grouped through sectionsByDate: each file row points to its
 * section and each section tracks its files, so a section row is dropped once its last file
 * leaves. getItemViewType picks a layout number from the row kind and viewMode, and
 * onCreateViewHolder inflates the matching layout. Selection state lives in a MultiSelector keyed
 * by adapter position.
 */
package com.belrazo.binder.ui.chooser.file;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.files.FileViewHolder;
import com.belrazo.binder.ui.files.MultiSelector;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilesAdapter extends RecyclerView.Adapter<FileViewHolder> {

    /**
     * Tile view types returned by getItemViewType and getViewTypeForPage; the list-mode and header
     * view types (1, 2, 9, 10, 11, 12, 13) appear only as literal numbers in getItemViewType and
     * onCreateViewHolder, and the two methods must stay in step.
     */
    public static final int ITEM_VIEW_TYPE_MEDIA = 3;
    public static final int ITEM_VIEW_TYPE_IMAGE = 4;
    public static final int ITEM_VIEW_TYPE_WEB = 5;
    public static final int ITEM_VIEW_TYPE_WHITEBOARD = 6;
    public static final int ITEM_VIEW_TYPE_GROUP = 7;

    public static final int ITEM_ID_FOLDERS = 1;
    public static final int ITEM_ID_FILES = 2;
    public static final int ITEM_ID_FOLDER = 3;
    public static final int ITEM_ID_FILE = 4;

    /**
     * These fixed rows are static, so every adapter instance shares them; add(DecoratedFile) skips
     * them if already present, and state set on them (sign indicator, view-mode icon) carries over
     * between adapters and rebuilds. Their labels are read once, when the class loads.
     */
    public static DecoratedFile folderHeader = DecoratedFile.
            newFolderHeader(ApplicationDelegate.getString(R.string.Folders));
    public static DecoratedFile fileHeader =
            DecoratedFile.newFileHeader(ApplicationDelegate.getString(R.string.Files));
    public static DecoratedFile newFolderHolder =
            DecoratedFile.newFolderHolder("+ " + ApplicationDelegate.getString(R.string.New_Folder));
    public static DecoratedFile signFolderHolder =
            DecoratedFile.newSignFolder(ApplicationDelegate.getString(R.string.Signature_Files));
    /**
     * Passed to every holder on bind; null until setMemberPrivileges is called.
     */
    private BinderMemberPrivileges memberPrivileges;

    public enum FileViewMode {
        TILE, LIST
    }

    /**
     * Orders rows as: folder header, placeholders, signature folder, folders by updated time, file
     * header, then files and section rows by ascending updated time. Each check returns as soon as
     * one side matches, so the earlier checks win; for example, a placeholder compared with a
     * folder returns -1 before the folder test is reached.
     */
    public static Comparator<DecoratedFile> FILE_COMPARATOR = new Comparator<DecoratedFile>() {
        @Override
        public int compare(DecoratedFile lhs, DecoratedFile rhs) {
            if (lhs.isFolderHeader()) {
                return -1;
            }
            if (rhs.isFolderHeader()) {
                return 1;
            }

            if (lhs.isPlaceholder()) {
                return -1;
            }
            if (rhs.isPlaceholder()) {
                return 1;
            }

            if (lhs.isSignFolder()) {
                return -1;
            }
            if (rhs.isSignFolder()) {
                return 1;
            }

            // A folder compared with a non-folder always goes first, and two folders go by updated
            // time, so the file header, tested next, lands after every folder.
            if (lhs.isFolder()) {
                if (rhs.isFolder()) {
                    return Long.compare(lhs.getUpdatedTime(), rhs.getUpdatedTime());
                } else {
                    return -1;
                }
            } else {
                if (rhs.isFolder()) {
                    return 1;
                }
            }

            if (lhs.isFileHeader()) {
                return -1;
            }
            if (rhs.isFileHeader()) {
                return 1;
            }

            // With equal updated times a section row goes before the file. For example, section
            // time 100 and file time 100 give cmp 0 and the section wins, while file time 90 sorts
            // the file ahead of that section.
            int cmp = Long.compare(lhs.getUpdatedTime(), rhs.getUpdatedTime());
            if (cmp < 0) {
                return -1;
            } else if (cmp > 0) {
                return 1;
            }

            if (lhs.isFileSection()) {
                return -1;
            }
            if (rhs.isFileSection()) {
                return 1;
            }

            return 0;
        }
    };

    /**
     * Backing list; an index here is the adapter position, and positions stored by the selector
     * index into it.
     */
    private List<DecoratedFile> items = new ArrayList<>();

    /**
     * Section rows keyed by the value from DecoratedFile.toMinMonthDate; sections stay in this map
     * in TILE mode even though their rows are then kept out of items.
     */
    private Map<Long, DecoratedFile> sectionsByDate = new HashMap<>();

    private FileViewMode viewMode = FileViewMode.LIST;

    private MultiSelector selector = new MultiSelector();

    private final OnFileItemClickListener clickListener;
    private boolean canWrite;

    private final View.OnCreateContextMenuListener contextMenuListener;

    public FilesAdapter(
            OnFileItemClickListener clickListener,
            View.OnCreateContextMenuListener ctxMenuListener, boolean canWrite) {
        this.clickListener = clickListener;
        this.contextMenuListener = ctxMenuListener;
        this.canWrite = canWrite;
        // With stable ids off and getItemId not overridden, the ids this adapter hands to the
        // selector are RecyclerView's default, so selection works by position.
        super.setHasStableIds(false);
    }

    @NonNull
    private DecoratedFile findOrCreateSection(BinderFile binderFile) {
        synchronized (sectionsByDate) {
            long day = DecoratedFile.toMinMonthDate(binderFile.getUpdatedTime());
            DecoratedFile section = sectionsByDate.get(day);
            if (section == null) {
                // Label shows the abbreviated month and year without a day of month, formatted for
                // the app context's locale.
                String string = DateUtils.formatDateTime(
                        ApplicationDelegate.getContext(),
                        day,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_NO_MONTH_DAY);
                section = DecoratedFile.newFileSection(string);
                section.setLocalModifiedDate(day);
                sectionsByDate.put(day, section);
                if (viewMode == FileViewMode.LIST) {
                    items.add(section);
                }
            }
            return section;
        }
    }

    /**
     * Detaches a file row from its section. If the section is left empty, it is removed both from
     * the map and from items, and the row's section link is cleared. Null input is ignored.
     */
    private void removeFromSection(DecoratedFile decoratedFile) {
        if (decoratedFile == null) return;
        synchronized (sectionsByDate) {
            DecoratedFile section = decoratedFile.getFileSection();
            if (section != null) {
                section.removeFileFromSection(decoratedFile);
                if (!section.hasFilesInSection()) {
                    // Uses the section's updated time as the map key, so this finds the entry only
                    // if that time equals the day key used when the section was created.
                    sectionsByDate.remove(section.getUpdatedTime());
                    synchronized (items) {
                        items.remove(section);
                    }
                }
            }
            decoratedFile.setFileSection(null);
        }
    }

    // Maps the page type code to the tile view type
    private int getViewTypeForPage(BinderPage page) {
        // Codes not listed fall back to the image tile, the same as 10 and 50.
        switch (page.getType()) {
            case 10:
            case 50:
                return ITEM_VIEW_TYPE_IMAGE;
            case 20:
            case 60:
                return ITEM_VIEW_TYPE_WEB;
            case 0:
                return ITEM_VIEW_TYPE_WHITEBOARD;
            case 30:
            case 40:
            case 70:
                return ITEM_VIEW_TYPE_MEDIA;
            default:
                return ITEM_VIEW_TYPE_IMAGE;
        }
    }

    /**
     * Gives tile rows a fixed height of 240 density-scaled units on tablets and 200 otherwise; for
     * example, density 2.0 on a phone yields 400 px. The width fills the grid cell.
     */
    private void setItemLayoutParams(Context context, View view) {
        int h = 0;
        if (AndroidUtils.isTablet(context)) {
            h = (int) (240.0f * UIDevice.getDensity(context));
        } else {
            h = (int) (200.0f * UIDevice.getDensity(context));
        }

        view.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
    }

    /**
     * Does not refresh the view; the new value applies at the next bind and at the next
     * setListItems, which reads it to decide on the new-folder row.
     */
    public void setCanWrite(boolean flag) {
        canWrite = flag;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = null;
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_header, parent, false);
                break;
            case 2:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 9:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_list_view, parent, false);
                break;
            case ITEM_VIEW_TYPE_GROUP:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_multi_pages_file, parent, false);
                setItemLayoutParams(parent.getContext(), itemView);
                break;
            case 10:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_new_folder_view, parent, false);
                // The label is rebuilt here from add_format instead of the "+ " text held in
                // newFolderHolder, and it is tinted with the organisation branding colour.
                TextView textView = (TextView) itemView;
                textView.
                        setText(ApplicationDelegate.
                                getString(R.string.add_format,
                                ApplicationDelegate.getString(R.string.New_Folder)));
                textView.setTextColor(OrgBranding.getInstance().getBrandingColor());
                break;
            case 11:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_folder_header, parent, false);
                break;
            case 12:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_section, parent, false);
                break;
            case 13:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_sign_file_list_view, parent, false);
                break;
            case ITEM_VIEW_TYPE_IMAGE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_image_file, parent, false);
                setItemLayoutParams(parent.getContext(), itemView);
                break;
            case ITEM_VIEW_TYPE_MEDIA:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_media_file, parent, false);
                setItemLayoutParams(parent.getContext(), itemView);
                break;
            case ITEM_VIEW_TYPE_WEB:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_web_file, parent, false);
                setItemLayoutParams(parent.getContext(), itemView);
                break;
            case ITEM_VIEW_TYPE_WHITEBOARD:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_whiteboard_file, parent, false);
                setItemLayoutParams(parent.getContext(), itemView);
                break;
            default:
                break;
        }
        // Every holder shares this adapter's selector and listeners.
        return new FileViewHolder(itemView, selector, clickListener, contextMenuListener, true);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // Null rows are skipped without binding.
        if ( items == null ) return;
        DecoratedFile item = items.get(position);
        if ( item == null ) return;
        holder.bind(item, position, canWrite, viewMode, memberPrivileges);
        // Registers the holder with the selector under its current position and item id after the
        // data is bound.
        selector.bindHolder(holder, position, holder.getItemId());
    }

    @Override
    public int getItemViewType(int position) {
        DecoratedFile decoratedFile = items.get(position);
        if (decoratedFile.isFolderHeader()) {
            return 11;
        } else if (decoratedFile.isFileHeader()) {
            return 1;
        } else if (decoratedFile.isFileSection()) {
            return 12;
        } else if (decoratedFile.isPlaceholder()) {
            return 10;
        } else if (decoratedFile.isFolder()) {
            return 2;
        } else {
            if (viewMode == FileViewMode.LIST) {
                if (decoratedFile.isSignFile()) {
                    return 13;
                } else {
                    return 9;
                }
            } else {
                EntityBase entity = decoratedFile.getSource();
                BinderPage page = null;
                if (entity instanceof BinderFile) {
                    page = ((BinderFile) entity).getFirstPage();
                } else if (entity instanceof BinderPage) {
                    page = (BinderPage) entity;
                }
                if (null == page) {
                    return ITEM_VIEW_TYPE_IMAGE;
                }
                return getViewTypeForPage(page);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Linear scan using isSame; returns null when no row matches.
     */
    public DecoratedFile getItem(BinderFile file) {
        for (DecoratedFile decoratedFile : items) {
            if (decoratedFile.isSame(file)) {
                return decoratedFile;
            }
        }
        return null;
    }

    /**
     * Moves section rows in or out of items as the mode changes. Switching to LIST appends every
     * stored section and then sorts so each lands before its files; switching to TILE only removes
     * them and refreshes. If no sections are stored, only a refresh happens.
     */
    public void setFileViewMode(FileViewMode viewMode) {
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            boolean isSort = false;
            synchronized (sectionsByDate) {
                Collection<DecoratedFile> decoratedFiles = sectionsByDate.values();
                if (decoratedFiles != null) {
                    synchronized (items) {
                        for (DecoratedFile item : decoratedFiles) {
                            if (viewMode == FileViewMode.TILE) {
                                items.remove(item);
                            } else {
                                items.add(item);
                                isSort = true;
                            }
                        }
                    }
                }
            }

            if (isSort) {
                sort();
            } else {
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * The selector is created with the field, but every selection method still guards against
     * null.
     */
    public boolean isSelectable() {
        return selector == null ? false : selector.isSelectable();
    }

    /**
     * Turning selection off clears the current selections first, then a full refresh rebinds every
     * visible row; setting the same value again does nothing.
     */
    public void setSelectable(boolean selectable) {
        if (selector == null) {
            return;
        }

        if (selector.isSelectable() != selectable) {
            if (!selectable) {
                selector.clearSelections();
            }

            selector.setSelectable(selectable);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Marks every row whose isProgressDone is true and skips the rest, then refreshes all rows.
     */
    public void selectAll() {
        int itemCount = getItemCount();
        for (int position = 0; position < itemCount; position++) {
            DecoratedFile decoratedFile = getItem(position);
            if (decoratedFile.isProgressDone()) {
                if (selector != null) {
                    selector.setSelected(position, getItemId(position), true);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * The mirror of selectAll: clears the mark on every progress-done row.
     */
    public void deselect() {
        int itemCount = getItemCount();
        for (int position = 0; position < itemCount; position++) {
            DecoratedFile decoratedFile = getItem(position);
            if (decoratedFile.isProgressDone()) {
                if (selector != null) {
                    selector.setSelected(position, getItemId(position), false);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * True when every progress-done row is selected, and also true for an empty list or one with
     * no progress-done rows.
     */
    public boolean isAllItemsSelected() {
        boolean selectAll = true;
        int itemCount = getItemCount();
        for (int position = 0; position < itemCount; position++) {
            DecoratedFile decoratedFile = getItem(position);
            if (decoratedFile.isProgressDone()) {
                if (selector != null && !selector.isSelected(position, getItemId(position))) {
                    selectAll = false;
                }
            }
        }
        return selectAll;
    }

    public boolean hasSelectedItems() {
        if (selector != null) {
            List<Integer> positions = selector.getSelectedPositions();
            return (positions != null && !positions.isEmpty());
        }
        return false;
    }

    /**
     * Maps selected positions back to rows and skips folders, the file header and section rows.
     * The positions must still index the current items list, so a sort or removal after selecting
     * changes which rows they point to.
     */
    public List<BinderFile> getSelectedFiles() {
        List<BinderFile> files = new ArrayList<>();
        if (selector != null) {
            List<Integer> positions = selector.getSelectedPositions();
            if (positions != null) {
                for (int position : positions) {
                    DecoratedFile item = items.get(position);
                    if (!item.isFolder() && !item.isFileHeader() && !item.isFileSection()) {
                        BinderFile file = (BinderFile) item.getSource();
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Takes the last entry of the selector's position list and skips -1, folders and the file
     * header; returns null when nothing is selected.
     */
    public BinderFile getLastSelectedFile() {
        if (selector != null && items != null) {
            List<Integer> positions = selector.getSelectedPositions();
            if (positions != null && !positions.isEmpty()) {
                Integer lastPosition = positions.get(positions.size() - 1);
                if (lastPosition != -1) {
                    DecoratedFile item = items.get(lastPosition);
                    if (!item.isFolder() && !item.isFileHeader()) {
                        return (BinderFile) item.getSource();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the file right after the given one, stepping over section rows. For example, [A,
     * section, B] returns B for A, while a folder, the file header or the end of the list returns
     * null.
     */
    public BinderFile getNextFile(BinderFile file) {
        if (file != null && items != null) {
            DecoratedFile item = getItem(file);
            if (item != null) {
                int position = items.indexOf(item) + 1;
                while (position < items.size() && items.get(position) != null
                        && items.get(position).isFileSection()) {
                    position++;
                }
                if (position < items.size()) {
                    item = items.get(position);
                    if (item != null && !item.isFolder() && !item.isFileHeader()) {
                        return (BinderFile) item.getSource();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Positions past the end return false; headers and section rows count as headers.
     */
    public boolean isHeader(int position) {
        if (position >= items.size()) return false;
        DecoratedFile item = items.get(position);
        return item.isFolderHeader() || item.isFileHeader() || item.isFileSection();
    }

    /**
     * Clears both collections and rebuilds from scratch. Only the first file is checked: if it is
     * a SignatureFile, the folder header and new-folder row are left out. The shared
     * signFolderHolder gets the indicator and time before it is added. The final sort places every
     * row, including any section rows created by add(file).
     */
    public void setListItems(List<BinderFolder> folders, List<BinderFile> files, boolean addSignFolder,
                             boolean isShowIndicator, long modifiedDate) {
        synchronized (items) {
            if (items != null) {
                items.clear();
            }
        }

        synchronized (sectionsByDate) {
            if (sectionsByDate != null) {
                sectionsByDate.clear();
            }
        }

        boolean isSignFiles = false;
        if (files != null && !files.isEmpty()) {
            BinderFile binderFile = files.get(0);
            if (binderFile instanceof SignatureFile) {
                isSignFiles = true;
            }
        }

        if (!isSignFiles) {
            add(folderHeader);
            if (canWrite) {
                add(newFolderHolder);
            }
        }

        if (addSignFolder) {
            DecoratedFile signFolderHolder = FilesAdapter.signFolderHolder;
            signFolderHolder.setShowSignIndicator(isShowIndicator);
            signFolderHolder.setLastSignModifiedTime(modifiedDate);
            add(signFolderHolder);
        }

        add(fileHeader);

        if (folders != null) {
            for (BinderFolder folder : folders) {
                add(folder);
            }
        }

        if (files != null) {
            for (BinderFile file : files) {
                add(file);
            }
        }

        sort();
    }

    /**
     * Bounds-checked; returns null outside 0..size-1.
     */
    public DecoratedFile getItem(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Skips items already present, which keeps the shared static rows from being duplicated.
     */
    public void add(DecoratedFile item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    /**
     * Wraps the folder with no duplicate check and no refresh; the caller must sort or notify
     * afterwards.
     */
    public void add(BinderFolder folder) {
        items.add(DecoratedFile.wrap(folder));
    }

    /**
     * Links the file row and its section both ways and may append a new section row. It does not
     * refresh; the caller must sort so the row moves from the end into its place.
     */
    public DecoratedFile add(BinderFile file) {
        DecoratedFile section = findOrCreateSection(file);
        DecoratedFile item = DecoratedFile.wrap(file);
        item.setFileSection(section);
        section.addFileToSection(item);
        items.add(item);
        return item;
    }

    /**
     * Removes only the first matching row and does not refresh the view.
     */
    public void remove(BinderFolder folder) {
        for (Iterator<DecoratedFile> it = items.iterator(); it.hasNext(); ) {
            DecoratedFile item = it.next();
            if (item == null) {
                continue;
            }

            if (item.isSame(folder)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Removes the row first, then detaches it from its section, which deletes the section row if
     * it is now empty. Does not refresh.
     */
    public void remove(BinderFile file) {
        synchronized (items) {
            for (Iterator<DecoratedFile> it = items.iterator(); it.hasNext(); ) {
                DecoratedFile item = it.next();
                if (item == null) {
                    continue;
                }

                if (item.isSame(file)) {
                    it.remove();
                    removeFromSection(item);
                    break;
                }
            }
        }
    }

    /**
     * Folders carry no section data, so only a refresh is needed.
     */
    public void update(BinderFolder folder) {
        super.notifyDataSetChanged();
    }

    /**
     * Finds the existing row, then looks up the section for the file's current updated time,
     * creating it even if no row is found. If the row's old section has a different time, the row
     * moves to the new section, the old one is dropped when empty, and the list is re-sorted;
     * otherwise it only refreshes. Returns the row or null.
     */
    public DecoratedFile update(BinderFile file) {
        DecoratedFile fileItem = null;
        for (DecoratedFile item : items) {
            if (item == null) {
                continue;
            }

            if (item.isSame(file)) {
                fileItem = item;
                break;
            }
        }

        boolean isSort = false;
        DecoratedFile newFileSection = findOrCreateSection(file);
        DecoratedFile oldFileSection = null;
        if (fileItem != null) {
            oldFileSection = fileItem.getFileSection();
        }
        synchronized (sectionsByDate) {
            if (newFileSection != null && oldFileSection != null && newFileSection.getUpdatedTime() != oldFileSection.getUpdatedTime()) {
                if (fileItem != null) {
                    newFileSection.addFileToSection(fileItem);
                    fileItem.setFileSection(newFileSection);
                    oldFileSection.removeFileFromSection(fileItem);
                    isSort = true;
                    if (!oldFileSection.hasFilesInSection()) {
                        sectionsByDate.remove(oldFileSection.getUpdatedTime());
                        synchronized (items) {
                            items.remove(oldFileSection);
                        }
                    }
                }
            }

            if (isSort) {
                sort();
            } else {
                super.notifyDataSetChanged();
            }
        }

        return fileItem;
    }

    /**
     * Sorts in place and then refreshes the whole list.
     */
    public void sort() {
        Collections.sort(items, FILE_COMPARATOR);
        super.notifyDataSetChanged();
    }

    /**
     * Any non-null row that is neither a folder nor the file header makes this true.
     */
    public boolean hasFiles() {
        if (null == items) return false;

        for (DecoratedFile item : items) {
            if (item == null) {
                continue;
            }

            if (item.isFolder()) {
                continue;
            }

            if (!item.isFileHeader()) {
                return true;
            }
        }
        return false;
    }

    /**
     * fileHeader is static, so this affects every adapter instance; no refresh is triggered here.
     */
    public void showViewModeIcon(boolean show) {
        fileHeader.setViewModeIconVisible(show);
    }

    /**
     * True when only headers, placeholders and section rows remain; any other row, such as a
     * folder or a file, makes it false. Empty items also gives true.
     */
    public boolean showEmpty() {
        for (DecoratedFile item : items) {
            if (item.isFolderHeader() || item.isFileHeader()) {
                continue;
            }

            if (item.isPlaceholder()) {
                continue;
            }

            if (item.isFileSection()) {
                continue;
            }

            return false;
        }
        return true;
    }

    /**
     * Matches by object identity rather than isSame, unlike getItem(BinderFile); returns -1 when
     * the file is not found.
     */
    public int getPosition(BinderFile file) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                DecoratedFile item = items.get(i);
                EntityBase source = item.getSource();
                if (source instanceof BinderFile) {
                    if (file == source) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Callbacks supplied by the host screen; the position arguments are adapter positions.
     */
    public interface OnFileItemClickListener {
        void onFileCellClick(View view, int position, long id);

        void onFileInfoClick(View view, int position, long id);

        void onFileCellSelected(View view, int position, long id, boolean checked);

        void onFileUploadCanceled(View view, int position, long id);

        void onViewModeClick(View view, int position, long id);

        void signFile(int position);

        void declineSignFile(int position);

    }

    /**
     * Refreshes every row so they rebind with the new privileges.
     */
    public void setMemberPrivileges(BinderMemberPrivileges privileges){
        memberPrivileges = privileges;
        notifyDataSetChanged();
    }
}
