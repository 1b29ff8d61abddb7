/*
 * Backs a RecyclerView of a binder's folders and files, drawn either as list rows or as
 * fixed-height grid tiles. setListItems rebuilds one backing list of DecoratedFile wrappers (an
 * optional signature folder, the shared file header, then wrapped folders and files) and sorts it
 * with mComparator, whose rules depend on sortType and sortOrdering. getItemViewType picks a
 * layout code for each item from its kind, the current view mode and, in grid mode, its first
 * page's type, and onCreateViewHolder inflates the matching layout. Every holder shares one
 * MultiSelector, and the selection queries map its selected positions back into the list. The add
 * and remove methods change the list without notifying, so callers follow them with sort() or
 * update().
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.bignerdranch.android.multiselector.MultiSelectorBindingHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<FileViewHolder> {
    /**
     * Grid tile codes returned for pages. They share one numbering with the literal codes 1, 2 and
     * 9 to 13 that getItemViewType and onCreateViewHolder use for headers, folders, sections,
     * placeholders and list rows, so a new code must not reuse any of these.
     */
    public static final int ITEM_VIEW_TYPE_MEDIA = 3;
    public static final int ITEM_VIEW_TYPE_IMAGE = 4;
    public static final int ITEM_VIEW_TYPE_WEB = 5;
    public static final int ITEM_VIEW_TYPE_WHITEBOARD = 6;
    public static final int ITEM_VIEW_TYPE_GROUP = 7;

    /**
     * The single ordered backing list. Its indexes are adapter positions, and it is also the lock
     * object for setListItems and remove(BinderFile).
     */
    private List<DecoratedFile> files = new ArrayList<>();
    /**
     * Starts in list mode. Any other mode sends files through the grid tile path in
     * getItemViewType.
     */
    private com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode viewMode = com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode.LIST;
    /**
     * One selector shared by every holder created here. All selection calls in this class address
     * items by adapter position.
     */
    private MultiSelector selector = new MultiSelector();
    private final com.belrazo.binder.ui.chooser.file.FilesAdapter.OnFileItemClickListener itemClickListener;
    private final View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Passed to every bind call, so a change shows only after rows are rebound.
     */
    private boolean canWrite;

    /**
     * One instance shared by all adapters of this class. Its label is read once when the class
     * loads, and setListItems changes its sign indicator and time in place.
     */
    private static DecoratedFile signFolder = DecoratedFile.newSignFolder(ApplicationDelegate.getString(R.string.Signature_Files));

    /**
     * The same instance is reused on every rebuild, so the contains check in add(DecoratedFile)
     * keeps it from appearing twice.
     */
    public static DecoratedFile fileHeader = DecoratedFile.newFileHeader(ApplicationDelegate.getString(R.string.Files));

    private BinderMemberPrivileges memberPrivileges;

    /**
     * Stays null until setSortType is called. The comparator treats null, like AUTHOR, as sort by
     * date.
     */
    private SortType sortType;
    private SortOrdering sortOrdering = SortOrdering.ASC;

    public FilesAdapter(
            com.belrazo.binder.ui.chooser.file.FilesAdapter.OnFileItemClickListener itemClickListener,
            View.OnCreateContextMenuListener menuListener,
            boolean canWrite) {
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = menuListener;
        this.canWrite = canWrite;
        // With stable ids off, and getItemId not overridden here, every position reports
        // RecyclerView.NO_ID. That is the id handed to the selector in onBindViewHolder and in the
        // selection loops.
        setHasStableIds(false);
    }

    /**
     * Maps a page type code to a grid tile. Codes that are not listed fall back to the image tile.
     * For example, 40 maps to media and 60 maps to web.
     */
    private int getViewTypeForPage(BinderPage page) {
        switch (page.getType()) {
            case 0: {
                return ITEM_VIEW_TYPE_WHITEBOARD;
            }
            case 10: {
                return ITEM_VIEW_TYPE_IMAGE;
            }
            case 20: {
                return ITEM_VIEW_TYPE_WEB;
            }
            case 30: {
                return ITEM_VIEW_TYPE_MEDIA;
            }
            case 40: {
                return ITEM_VIEW_TYPE_MEDIA;
            }
            case 50: {
                return ITEM_VIEW_TYPE_IMAGE;
            }
            case 60: {
                return ITEM_VIEW_TYPE_WEB;
            }
            case 70: {
                return ITEM_VIEW_TYPE_MEDIA;
            }
            default: {
                return ITEM_VIEW_TYPE_IMAGE;
            }
        }
    }

    /**
     * Tiles get a fixed height in pixels scaled by screen density: 240 dp on tablets and 200 dp
     * otherwise. For example, at density 2.0 a phone tile is 400 px high and a tablet tile 480 px;
     * at density 1.5 a phone tile is 300 px, and the cast truncates any fraction.
     */
    private void applyGridItemSize(Context context, View itemView) {
        int height = (int) (240 * UIDevice.getDensity(context));
        if (!AndroidUtils.isTablet(context)) {
            height = (int) (200 * UIDevice.getDensity(context));
        }

        // Width matches the parent so each tile fills its grid cell, while the height stays fixed.
        GridLayoutManager.LayoutParams layoutParams =
                new GridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height);
        itemView.setLayoutParams(layoutParams);
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    /**
     * Codes arrive from getItemViewType. Only the grid tiles (3 to 7) are resized with
     * applyGridItemSize; headers, sections, folders, placeholders and list rows keep their
     * layout's own height.
     */
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        switch (viewType) {
            case 12:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_section, parent, false);
                break;
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_header, parent, false);
                break;
            case 2:
                // folders use the list layout
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 11:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_folder_header, parent, false);
                break;
            case ITEM_VIEW_TYPE_MEDIA:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_media_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case ITEM_VIEW_TYPE_IMAGE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_image_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case ITEM_VIEW_TYPE_GROUP:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_multi_pages_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case ITEM_VIEW_TYPE_WEB:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_web_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case ITEM_VIEW_TYPE_WHITEBOARD:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_whiteboard_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case 9:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_list_view, parent, false);
                break;

            case 13:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_sign_file_list_view, parent, false);
                break;

            case 10:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_new_folder_view, parent, false);
                // The cast relies on the new-folder layout's root view being a TextView. Its label
                // fills the add format with the New Folder string and takes the organization's
                // branding color.
                TextView textView = (TextView) itemView;
                textView.setText(ApplicationDelegate.getString(R.string.add_format,
                        ApplicationDelegate.getString(R.string.New_Folder)));
                textView.setTextColor(OrgBranding.getInstance().getBrandingColor());
                break;
        }
        // Every holder gets the shared selector and both listeners.
        return new FileViewHolder(itemView, selector, itemClickListener, contextMenuListener, true);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // Guards against a missing list or a null entry, leaving the recycled holder's previous
        // contents in place.
        if (files == null) {
            return;
        }
        DecoratedFile file = files.get(position);
        if (file == null) {
            return;
        }
        // Folder clicking is switched off before each bind. bind also receives the view mode and
        // privileges, so a change to either needs a full rebind.
        holder.setFolderClickable(false);
        holder.bind(file, position, canWrite, viewMode, memberPrivileges);
        // Registers this holder's position with the shared selector so it reflects the current
        // selection. The id passed is NO_ID because stable ids are off.
        selector.bindHolder((MultiSelectorBindingHolder) holder, position, holder.getItemId());
    }

    @Override
    public int getItemViewType(int position) {
        DecoratedFile file = files.get(position);
        if (file.isFileHeader()) {
            return 1;
        }

        if (file.isFileSection()) {
            return 12;
        }

        if (file.isPlaceholder()) {
            return 10;
        }

        if (file.isFolder()) {
            return 2;
        }

        // In list mode every file is a plain row. Only a signed file gets its own row type, which
        // shows the sign icon.
        if (viewMode == com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode.LIST) {
            // If file is signed, show sign icon in list mode.
            if(file.isSignFile()){
                return 13;
            }else {
                return 9;
            }
        }

        // Grid mode picks the tile from a page. A file uses its first page, and a wrapped page is
        // used directly.
        BinderPage page = null;
        EntityBase source = file.getSource();
        if (source instanceof BinderFile) {
            page = ((BinderFile) source).getFirstPage();
        } else if (source instanceof BinderPage) {
            page = (BinderPage) source;
        }

        // A file with no pages, or a source that is neither a file nor a page, is shown as an
        // image tile.
        if (page == null) {
            return ITEM_VIEW_TYPE_IMAGE;
        }
        return getViewTypeForPage(page);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Linear search using isSame. Returns null when no wrapper matches.
     */
    public DecoratedFile getItem(BinderFile file) {
        for (DecoratedFile f : files) {
            if (f.isSame(file)) {
                return f;
            }
        }
        return null;
    }

    /**
     * A full refresh is needed because getItemViewType depends on the mode, so every row may need
     * a different layout. Setting the same mode again does nothing.
     */
    public void setFileViewMode(com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode viewMode) {
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            notifyDataSetChanged();
        }
    }

    public void showViewModeIcon(boolean showViewIcon) {

    }

    public boolean isSelectable() {
        return selector != null && selector.isSelectable();
    }

    /**
     * When selection mode turns off, all selections are cleared first so none survive into the
     * next session. The refresh then rebinds every holder in the new mode. Does nothing if the
     * mode already matches.
     */
    public void setSelectable(boolean selectable) {
        if (selector != null && selector.isSelectable() != selectable) {
            if (!selectable) {
                selector.clearSelections();
            }
            selector.setSelectable(selectable);
            notifyDataSetChanged();
        }
    }

    /**
     * Marks every item whose progress is done, including headers and folders, and skips items
     * still in progress. One refresh at the end redraws every row.
     */
    public void selectAll() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            DecoratedFile item = getItem(i);
            if (!item.isProgressDone()) {
                continue;
            }

            if (selector != null) {
                selector.setSelected(i, getItemId(i), true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Mirrors selectAll: only items whose progress is done are unmarked, and in-progress items
     * keep whatever state they had.
     */
    public void deselect() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            DecoratedFile item = getItem(i);
            if (!item.isProgressDone()) {
                continue;
            }

            if (selector != null) {
                selector.setSelected(i, getItemId(i), false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Null entries, in-progress items, folders and file headers are ignored. If nothing is left to
     * check, the result is true.
     */
    public boolean isAllItemsSelected() {
        int count = getItemCount();

        boolean allSelected = true;
        for (int i = 0; i < count; i++) {
            DecoratedFile item = getItem(i);
            if (item == null || !item.isProgressDone() || item.isFolder() || item.isFileHeader()) {
                continue;
            }

            if (selector != null && !selector.isSelected(i, getItemId(i))) {
                allSelected = false;
            }
        }

        return allSelected;
    }


    /**
     * Any selected position counts, including headers or folders that selectAll marked.
     */
    public boolean hasSelectedItems() {
        if (selector != null) {
            List positions = selector.getSelectedPositions();
            return positions != null && !positions.isEmpty();
        }
        return false;
    }

    /**
     * Positions past the current list end are skipped, which happens when the list shrank after
     * selection. The result follows the selector's position order, and folders, headers and
     * sections are filtered out before the source is cast to BinderFile.
     */
    public List<BinderFile> getSelectedFiles() {
        List<BinderFile> selectedFiles = new ArrayList<BinderFile>();
        if (selector != null) {
            List<Integer> positions = selector.getSelectedPositions();
            if (positions != null) {
                for (int i : positions) {
                    if (i < files.size()) {
                        DecoratedFile file = files.get(i);
                        // folders, headers and sections are not files
                        if (!file.isFolder() && !file.isFileHeader() && !file.isFileSection())
                            selectedFiles.add((BinderFile) file.getSource());
                    }
                }
            }
        }

        return selectedFiles;
    }

    /**
     * Takes the last entry of the selector's position list. Returns null for an empty selection,
     * an out-of-range or NO_POSITION entry, a folder or a file header.
     */
    public BinderFile getLastSelectedFile() {
        if (selector != null && files != null) {
            List<Integer> positions = selector.getSelectedPositions();
            if (positions == null || positions.isEmpty()) {
                return null;
            }

            int pos = positions.get(positions.size() - 1);
            if (pos == RecyclerView.NO_POSITION || pos >= files.size()) {
                return null;
            }

            DecoratedFile file = files.get(pos);
            if (file.isFolder() || file.isFileHeader()) {
                return null;
            }

            return (BinderFile) file.getSource();
        }
        return null;
    }

    /**
     * Looks only at the item right after the given file. If that item is a folder or a file
     * header, or the file is last or not found, the result is null; nothing further down is
     * searched.
     */
    public BinderFile getNextFile(BinderFile prevFile) {
        if (prevFile != null && files != null) {
            DecoratedFile prevDecoratedFile = getItem(prevFile);
            if (prevDecoratedFile != null) {
                int pos = files.indexOf(prevDecoratedFile);
                if (pos + 1 < files.size()) {
                    DecoratedFile file = files.get(pos + 1);
                    if (file != null && !file.isFolder() && !file.isFileHeader()) {
                        return (BinderFile) file.getSource();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Out-of-range positions count as not a header. Folder headers, file headers and sections all
     * count.
     */
    public boolean isHeader(int position) {
        if (position >= files.size()) {
            return false;
        }

        DecoratedFile file = files.get(position);
        return file.isFolderHeader() || file.isFileHeader() || file.isFileSection();
    }

    /**
     * Rebuilds the list in this order: the optional signature folder, the file header, the
     * folders, then the files. Null lists are skipped. The final sort reorders everything and
     * refreshes the view, so the insertion order here does not set the display order.
     */
    public void setListItems(List<BinderFolder> folders, List<BinderFile> binderFiles, boolean showSignature, boolean showNewSignedFile, long lastSignModifiedTime) {
        synchronized (files) {
            if (files != null) {
                files.clear();
            }
        }

        if(showSignature){
            // This updates the shared static instance, so every adapter showing it sees the new
            // indicator and time.
            signFolder.setShowSignIndicator(showNewSignedFile);
            signFolder.setLastSignModifiedTime(lastSignModifiedTime);
            add(signFolder);
        }

        add(fileHeader);

        if (folders != null) {
            for (BinderFolder item : folders) {
                add(item);
            }
        }

        if (binderFiles != null) {
            for (BinderFile item : binderFiles) {
                add(item);
            }
        }

        sort();
    }

    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public DecoratedFile getItem(int position) {
        if (files != null && position >= 0 && position < files.size()) {
            return files.get(position);
        }
        return null;
    }

    /**
     * Skips a wrapper the list already contains, which keeps the shared header and signature
     * folder single. Does not notify the view.
     */
    public void add(DecoratedFile file) {
        if (files.contains(file))
            return;
        files.add(file);
    }

    /**
     * Wraps the folder freshly each time with no duplicate check and no notification.
     */
    public void add(BinderFolder item) {
        files.add(DecoratedFile.wrap(item));
    }

    /**
     * Returns the new wrapper so the caller can work with the same object that sits in the list.
     */
    public DecoratedFile add(BinderFile item) {
        DecoratedFile wrappedItem = DecoratedFile.wrap(item);
        files.add(wrappedItem);
        return wrappedItem;
    }

    /**
     * Removes only the first wrapper matching by isSame, skipping null entries. The view is not
     * notified.
     */
    public void remove(BinderFolder item) {
        Iterator<DecoratedFile> itr = files.iterator();
        while (itr.hasNext()) {
            DecoratedFile entity = itr.next();
            if (entity == null) {
                continue;
            }

            if (entity.isSame(item)) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * Same single-match removal as for folders, but done under the list lock.
     */
    public void remove(BinderFile item) {
        synchronized (files) {
            Iterator<DecoratedFile> itr = files.iterator();
            while (itr.hasNext()) {
                DecoratedFile entity = itr.next();
                if (entity == null) {
                    continue;
                }

                if (entity.isSame(item)) {
                    itr.remove();
                    break;
                }
            }
        }
    }

    /**
     * Re-sorts the whole list and refreshes every row, exactly as sort() does.
     */
    public void update(EntityBase item) {
        Collections.sort(files, mComparator);
        super.notifyDataSetChanged();
    }

    /**
     * Sorts with the current sort type and ordering, then refreshes every row, because positions
     * may have moved.
     */
    public void sort() {
        Collections.sort(files, mComparator);
        super.notifyDataSetChanged();
    }

    /**
     * Returns true at the first non-null item that is neither a folder nor a file header.
     */
    public boolean hasFiles() {
        if (files == null) {
            return false;
        }

        for (DecoratedFile file : files) {
            if (file == null || file.isFolder() || file.isFileHeader()) {
                continue;
            }

            return true;
        }
        return false;
    }

    /**
     * Sends each comparison to the rule set for the current sort type. NAME and TYPE have their
     * own rules; null, DATE and AUTHOR all use the date rules.
     */
    public Comparator<DecoratedFile> mComparator = new Comparator<DecoratedFile>() {
        @Override
        public int compare(DecoratedFile left, DecoratedFile right) {
            if (sortType == SortType.NAME) {
                return compareByName(left, right);
            } else if (sortType == SortType.TYPE) {
                return compareByType(left, right);
            } else {
                return compareByDate(left, right);
            }
        }
    };

    /**
     * The folder header, then the placeholder, sort first under either ordering. An email folder
     * precedes a sign folder, and a sign folder precedes other folders; against any other item
     * these special folders go first under ASC and last under DESC. Folders and the file header
     * are placed before files under ASC and after them under DESC.
     */
    @Nullable
    private int compareByDate(DecoratedFile left, DecoratedFile right) {
        // folder header is the first of the list view
        if (left.isFolderHeader()) {
            return -1;
        }

        if (right.isFolderHeader()) {
            return 1;
        }


        if (left.isPlaceholder()) {
            return -1;
        }

        if (right.isPlaceholder()) {
            return 1;
        }

        if (left.isSignFolder()) {
            if (right.isEmailFolder()) {
                return 1;
            } else if (right.isFolder()) {
                return -1;
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (left.isEmailFolder()) {
            if (right.isSignFolder() || right.isFolder()) {
                return -1;
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (left.isFolder()) {
            if (right.isEmailFolder() || right.isSignFolder()) {
                return 1;
            }
            if (right.isFolder()) {
                long leftTime = left.getUpdatedTime();
                long rightTime = right.getUpdatedTime();
                // A three-way comparison is used instead of subtracting the times, because casting
                // a long difference to int could overflow and flip the sign.
                int result = leftTime < rightTime ? -1 : (leftTime == rightTime ? 0 : 1);
                if (result < 0) {
                    return sortOrdering == SortOrdering.ASC ? -1 : 1;
                } else if (result > 0) {
                    return sortOrdering == SortOrdering.ASC ? 1 : -1;
                }
                return 0;
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (right.isFolder()) {
            return sortOrdering == SortOrdering.ASC ? 1 : -1;
        } else if (left.isFileHeader()) {
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        } else if (right.isFileHeader()) {
            return sortOrdering == SortOrdering.ASC ? 1 : -1;
        }

        // file
        long leftTime = left.getUpdatedTime();
        long rightTime = right.getUpdatedTime();
        int result = leftTime < rightTime ? -1 : (leftTime == rightTime ? 0 : 1);
        if (result < 0) {
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        } else if (result > 0) {
            return sortOrdering == SortOrdering.ASC ? 1 : -1;
        }
        return 0;
    }

    /**
     * Uses the same group rules as compareByDate; only folders among themselves and files among
     * themselves are compared by name.
     */
    @Nullable
    private int compareByName(DecoratedFile left, DecoratedFile right) {
        // folder header is the first of the list view
        if (left.isFolderHeader()) {
            return -1;
        }

        if (right.isFolderHeader()) {
            return 1;
        }

        // placeholder is the top of the list view
        if (left.isPlaceholder()) {
            return -1;
        }

        if (right.isPlaceholder()) {
            return 1;
        }

        if (left.isSignFolder()) {
            if (right.isEmailFolder()) {
                return 1;
            } else if (right.isFolder()) {
                return -1;
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (left.isEmailFolder()) {
            if (right.isSignFolder() || right.isFolder()) {
                return -1;
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (left.isFolder()) {
            if (right.isEmailFolder() || right.isSignFolder()) {
                return 1;
            }
            if (right.isFolder()) {
                String leftName = left.getName();
                String rightName = right.getName();
                // If either name is empty, the left item is placed first under ASC and last under
                // DESC.
                if (TextUtils.isEmpty(leftName) || TextUtils.isEmpty(rightName)) {
                    return sortOrdering == SortOrdering.ASC ? -1 : 1;
                }

                // Case is ignored. For example, "alpha" against "Beta" is negative, so alpha comes
                // first under ASC; DESC negates the result.
                int result = leftName.compareToIgnoreCase(rightName);
                if (result != 0) {
                    return sortOrdering == SortOrdering.ASC ? result : -result;
                }

                // Folders with equal names fall back to the date rules.
                return compareByDate(left, right);
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (right.isFolder()) {
            return sortOrdering == SortOrdering.ASC ? 1 : -1;
        } else if (left.isFileHeader()) {
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        } else if (right.isFileHeader()) {
            return sortOrdering == SortOrdering.ASC ? 1 : -1;
        }

        // file
        String leftName = left.getName();
        String rightName = right.getName();
        if (!TextUtils.isEmpty(leftName) && !TextUtils.isEmpty(rightName)) {
            int result = leftName.compareToIgnoreCase(rightName);
            if (result != 0) {
                return sortOrdering == SortOrdering.ASC ? result : -result;
            }
        }

        return compareByDate(left, right);
    }

    /**
     * Uses the same group rules as the other comparators, but folders among themselves are always
     * ordered by date.
     */
    @Nullable
    private int compareByType(DecoratedFile left, DecoratedFile right) {
        // folder header is the first of the list view
        if (left.isFolderHeader()) {
            return -1;
        }

        if (right.isFolderHeader()) {
            return 1;
        }

        // placeholder is the top of the list view
        if (left.isPlaceholder()) {
            return -1;
        }

        if (right.isPlaceholder()) {
            return 1;
        }

        if (left.isSignFolder()) {
            if (right.isEmailFolder()) {
                return 1;
            } else if (right.isFolder()) {
                return -1;
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (left.isEmailFolder()) {
            if (right.isSignFolder() || right.isFolder()) {
                return -1;
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (left.isFolder()) {
            if (right.isEmailFolder() || right.isSignFolder()) {
                return 1;
            }
            if (right.isFolder()) {
                return compareByDate(left, right);
            } else {
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
        } else if (right.isFolder()) {
            return sortOrdering == SortOrdering.ASC ? 1 : -1;
        } else if (left.isFileHeader()) {
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        } else if (right.isFileHeader()) {
            return sortOrdering == SortOrdering.ASC ? 1 : -1;
        }

        // file
        String leftSuffix = left.getSortFileType();
        String rightSuffix = right.getSortFileType();
        if (!TextUtils.isEmpty(leftSuffix) && !TextUtils.isEmpty(rightSuffix)) {
            int result = leftSuffix.compareToIgnoreCase(rightSuffix);
            if (result != 0) {
                return sortOrdering == SortOrdering.ASC ? result : -result;
            }
        }

        return compareByDate(left, right);
    }

    /**
     * True when every item is a folder header, file header, placeholder or section, and also for
     * an empty list. A single folder or file makes it false.
     */
    public boolean showEmpty() {
        for (DecoratedFile file : files) {
            if (file.isFolderHeader() || file.isFileHeader() || file.isPlaceholder() || file.isFileSection()) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Matches by reference to the same BinderFile object, unlike getItem, which uses isSame.
     * Returns -1 when not found.
     */
    public int getPosition(BinderFile file) {
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                DecoratedFile decoratedFile = files.get(i);
                EntityBase entity = decoratedFile.getSource();
                if (entity instanceof BinderFile && file == entity) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Each constant carries an integer index, so a sort choice can be stored as a number and
     * turned back into a constant with getType.
     */
    public enum SortType {
        /**
         * Sort by name
         */
        NAME(0),
        /**
         * Sort by date
         */
        DATE(1),
        /**
         * Sort by type
         */
        TYPE(2),
        /**
         * Sort by author
         */
        AUTHOR(3);

        private int index = 0;

        SortType(int index) {
            this.index = index;
        }

        /**
         * Linear lookup by index. An unknown index falls back to DATE.
         */
        public static SortType getType(int index) {
            for (SortType sortType : SortType.values()) {
                if (sortType.getIndex() == index) {
                    return sortType;
                }
            }
            return SortType.DATE;
        }

        public int getIndex() {
            return index;
        }
    }

    public enum SortOrdering {
        /**
         * Sort by ascending
         */
        ASC(0),
        /**
         * Sort by descending
         */
        DESC(1);

        private int index = 0;

        SortOrdering(int index) {
            this.index = index;
        }

        /**
         * Linear lookup by index. An unknown index falls back to ASC.
         */
        public static SortOrdering getOrdering(int index) {
            for (SortOrdering type : SortOrdering.values()) {
                if (type.getIndex() == index) {
                    return type;
                }
            }
            return SortOrdering.ASC;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Privileges are handed to every bind, so all rows are refreshed at once.
     */
    public void setMemberPrivileges(BinderMemberPrivileges privileges) {
        memberPrivileges = privileges;
        notifyDataSetChanged();
    }

    /**
     * Only stores the settings; the list is not re-sorted until sort() or update() is called.
     */
    public void setSortType(SortType sortType, SortOrdering sortOrdering) {
        this.sortType = sortType;
        this.sortOrdering = sortOrdering;
    }
}
