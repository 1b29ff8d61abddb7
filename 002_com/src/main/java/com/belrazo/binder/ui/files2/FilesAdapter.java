/*
 * Backs a RecyclerView that lists a binder's folders and files as DecoratedFile entries, in list
 * or grid mode. setListItems rebuilds the one items list from an optional sign folder, the shared
 * file header, folders and files, then sorts it with mComparator. mComparator hands off to one of
 * three comparators based on sortType, and each keeps headers, placeholders and special folders
 * ahead of ordinary entries. getItemViewType picks a layout code from the entry kind, and in grid
 * mode from the page type; onCreateViewHolder inflates that layout and gives each holder the
 * shared MultiSelector. The selection helpers map the selector's positions back into items, so
 * their results depend on the list order at the time of the call.
 */
package com.belrazo.binder.ui.files2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.files.FileViewHolder;
import com.belrazo.binder.ui.files.MultiSelector;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<FileViewHolder> {

    /**
     * One static instance is shared by every FilesAdapter. setListItems changes its sign indicator
     * and time in place before adding it, so the latest call's values apply to all adapters.
     */
    private static DecoratedFile signFolder = DecoratedFile.newSignFolder(ApplicationDelegate.getString(R.string.Signature_Files));
    public static final int ITEM_VIEW_TYPE_MEDIA = 3;
    public static final int ITEM_VIEW_TYPE_IMAGE = 4;
    public static final int ITEM_VIEW_TYPE_WEB = 5;
    public static final int ITEM_VIEW_TYPE_WHITEBOARD = 6;
    public static final int ITEM_VIEW_TYPE_GROUP = 7;
    /**
     * A static header entry, also shared by all adapters. add(DecoratedFile) checks contains, so
     * it appears at most once per list.
     */
    public static DecoratedFile fileHeader = DecoratedFile.newFileHeader(ApplicationDelegate.getString(R.string.Files));

    public enum SortType {
        NAME(0),
        DATE(1),
        TYPE(2),
        AUTHOR(3);

        private int value;

        SortType(int index) {
            value = index;
        }

        public int getIndex() {
            return value;
        }

        /**
         * Turns an integer index back into its constant. An index that no constant carries, such
         * as 7, gives DATE.
         */
        public static SortType getType(int index) {
            for (SortType t : SortType.values()) {
                if (t.value == index) {
                    return t;
                }
            }
            return DATE;
        }


    }

    public enum SortOrdering {
        ASC(0),
        DESC(1);

        private int value;

        SortOrdering(int index) {
            value = index;
        }

        public int getIndex() {
            return value;
        }

        /**
         * Works like SortType.getType, but an unknown index gives ASC.
         */
        public static SortOrdering getOrdering(int index) {
            for (SortOrdering t : SortOrdering.values()) {
                if (t.value == index) {
                    return t;
                }
            }
            return ASC;
        }
    }

    private List<DecoratedFile> items = new ArrayList<>();
    /**
     * sortType is read on every comparison. DATE, AUTHOR and a null sortType (the value before
     * setSortType is called) all fall through to compareByUpdatedTime.
     */
    public Comparator<DecoratedFile> mComparator = new Comparator<DecoratedFile>() {
        @Override
        public int compare(DecoratedFile lhs, DecoratedFile rhs) {
            if (sortType == SortType.NAME) {
                return compareByName(lhs, rhs);
            } else if (sortType == SortType.TYPE) {
                return compareByType(lhs, rhs);
            }
            return compareByUpdatedTime(lhs, rhs);
        }
    };

    /**
     * Defaults to list mode. getItemViewType reads it to choose between list rows and fixed-height
     * grid cards.
     */
    private com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode viewMode = com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode.LIST;

    /**
     * One selector is shared by every view holder, so selection state lives here and not in the
     * rows.
     */
    private MultiSelector selector = new MultiSelector();
    private final com.belrazo.binder.ui.chooser.file.FilesAdapter.OnFileItemClickListener itemClickListener;
    private final View.OnCreateContextMenuListener contextMenuListener;

    private boolean canWrite;
    private SortType sortType;
    /**
     * sortType has no initial value, but the ordering starts as ascending.
     */
    private SortOrdering sortOrdering = SortOrdering.ASC;
    private BinderMemberPrivileges memberPrivileges;


    public FilesAdapter(com.belrazo.binder.ui.chooser.file.FilesAdapter.OnFileItemClickListener itemClickListener, View.OnCreateContextMenuListener listener, boolean canWrite) {
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = listener;
        this.canWrite = canWrite;
        super.setHasStableIds(false);
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // Each case matches a code returned by getItemViewType. Only the grid-mode types go
        // through applyItemLayout to get a fixed card height.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 11:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_header, parent, false);
                break;
            case 10:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_new_folder_view, parent, false);

                // This layout's root is used directly as a TextView. Its "+ New Folder" label and
                // branding color are set once here, because bind does not set them.
                TextView tvName = (TextView) view;
                tvName.setText("+ " + ApplicationDelegate.getString(R.string.New_Folder));
                tvName.setTextColor(OrgBranding.getInstance().getBrandingColor());

                break;
            case 9:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
            case 13:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_sign_file_list_view, parent, false);
                break;
            case ITEM_VIEW_TYPE_MEDIA:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                applyItemLayout(parent.getContext(), view);

                break;
            case ITEM_VIEW_TYPE_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                applyItemLayout(parent.getContext(), view);

                break;

            case ITEM_VIEW_TYPE_WEB:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                applyItemLayout(parent.getContext(), view);
                break;

            case ITEM_VIEW_TYPE_WHITEBOARD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyItemLayout(parent.getContext(), view);
                break;
            case ITEM_VIEW_TYPE_GROUP:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyItemLayout(parent.getContext(), view);
                break;

            case 12:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_section, parent, false);
                break;
        }
        return new FileViewHolder(view, selector, itemClickListener, contextMenuListener, true);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, final int position) {
        // Null entries in items are skipped, so the row is left as it was.
        if (items == null)
            return;

        DecoratedFile item = items.get(position);
        if (item == null)
            return;

        holder.bind(item, position, canWrite, viewMode, memberPrivileges);
    }

    @Override
    public int getItemViewType(int position) {

        // Header, section, placeholder and folder checks come first, so these kinds get the same
        // layout in both view modes. Only real files depend on viewMode.
        DecoratedFile f = items.get(position);

        if (f.isFileHeader()) {
            return 1;
        } else if (f.isFileSection()) {
            return 12;
        } else if (f.isPlaceholder()) {
            return 10;
        } else if (f.isFolder()) {
            return 2;
        }

        // File
        if (viewMode == com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode.LIST) {
            if (f.isSignFile())
                return 13;
            else
                return 9;
        } else {
            // A file gets the view type of its first page, and a bare page gets its own. Any other
            // source, or a file with no first page, falls back to the image card.
            BinderPage page = null;
            EntityBase source = f.getSource();
            if (source instanceof BinderFile) {
                page = ((BinderFile) source).getFirstPage();
            } else if (source instanceof BinderPage) {
                page = (BinderPage) source;
            }
            if (page == null) {
                return ITEM_VIEW_TYPE_IMAGE;
            } else {
                return getPageViewType(page);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Matches with isSame and not by reference. Returns the first match, or null if nothing
     * matches.
     */
    public DecoratedFile getItem(BinderFile source) {
        for (DecoratedFile item : items) {
            if (item.isSame(source)) {
                return item;
            }
        }
        return null;
    }

    public void setFileViewMode(com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode viewMode) {
        // Returns early when the mode is unchanged. A change needs a full refresh, because every
        // file's view type depends on the mode and existing holders would keep the old layout.
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            super.notifyDataSetChanged();
        }
    }


    public boolean isSelectable() {
        return selector != null && selector.isSelectable();
    }

    public void setSelectable(boolean selectable) {
        // Clears the selections before turning selection off, so old picks do not come back when
        // it is turned on again. The refresh lets every row redraw its selection state.
        if (selector != null && selector.isSelectable() != selectable) {
            if (!selectable) {
                selector.clearSelections();
            }
            selector.setSelectable(selectable);
            super.notifyDataSetChanged();
        }
    }

    public void selectAll() {
        final int total = getItemCount();
        // Only entries whose isProgressDone is true are selected. The id passed is what getItemId
        // returns, and this class does not override it.
        for (int i = 0; i < total; i++) {
            DecoratedFile file = getItem(i);
            if (file.isProgressDone()) {
                if (selector != null) {
                    selector.setSelected(i, getItemId(i), true);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    public void deselect() {
        final int total = getItemCount();
        for (int i = 0; i < total; i++) {
            DecoratedFile file = getItem(i);
            if (file.isProgressDone()) {
                if (selector != null) {
                    selector.setSelected(i, getItemId(i), false);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Starts as true, so an empty list, or a list with no progress-done entries, counts as fully
     * selected. For example, one finished file that is not selected plus one unfinished file gives
     * false.
     */
    public boolean isAllItemsSelected() {
        boolean isSelectAll = true;
        final int total = getItemCount();
        for (int i = 0; i < total; i++) {
            DecoratedFile file = getItem(i);
            if (file.isProgressDone()) {
                if (selector != null) {
                    if (!selector.isSelected(i, getItemId(i))) {
                        isSelectAll = false;
                    }
                }
            }
        }
        return isSelectAll;
    }

    public boolean hasSelectedItems() {
        if (selector != null) {
            List<Integer> positions = selector.getSelectedPositions();
            if (positions != null && !positions.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public List<BinderFile> getSelectedFiles() {
        List<BinderFile> files = new ArrayList<>();
        if (selector != null) {
            List<Integer> positions = selector.getSelectedPositions();
            if (positions != null) {
                // Folders, the file header and sections are skipped. Every other selected entry's
                // source is cast to BinderFile.
                for (int pos : positions) {
                    DecoratedFile file = items.get(pos);
                    if (file.isFolder() || file.isFileHeader() || file.isFileSection()) {
                        continue;
                    }
                    files.add((BinderFile) file.getSource());
                }
            }
        }
        return files;
    }

    public BinderFile getLastSelectedFile() {
        if (selector != null && items != null) {
            List<Integer> positions = selector.getSelectedPositions();
            if (positions != null && !positions.isEmpty()) {
                // Uses the last entry in the selector's position list, in the order the selector
                // returns it. Folders and the file header give null.
                Integer lastIndex = positions.get(positions.size() - 1);
                if (lastIndex != -1) {
                    DecoratedFile file = items.get(lastIndex.intValue());
                    if (file.isFolder() || file.isFileHeader()) {
                        return null;
                    }
                    return (BinderFile) file.getSource();
                }
            }
        }
        return null;
    }

    public BinderFile getNextFile(BinderFile filePage) {
        if (filePage != null && items != null) {
            DecoratedFile currentFile = getItem(filePage);
            if (currentFile != null) {
                // Finds the file by isSame and returns the entry right after it. If that entry is
                // null, a folder or the header, or if the file is last, the result is null.
                int currentPageIndex = items.indexOf(currentFile);
                if ((currentPageIndex + 1) < items.size()) {
                    DecoratedFile nextFile = items.get(currentPageIndex + 1);
                    if (nextFile == null || nextFile.isFolder() || nextFile.isFileHeader()) {
                        return null;
                    }
                    return (BinderFile) nextFile.getSource();
                }
            }
        }
        return null;
    }

    public boolean isHeader(int position) {
        // A position at or past the end counts as not a header.
        if (position >= items.size()) {
            return false;
        }

        DecoratedFile f = items.get(position);
        return f.isFolderHeader() || f.isFileHeader() || f.isFileSection();
    }

    public void setListItems(List<BinderFolder> folders, List<BinderFile> files, boolean hasSignFiles, boolean signRequired, long lastSignModifiedTime) {
        // Only the clear is done under the lock. The adds and the sort below run outside it.
        synchronized (items) {
            if (items != null) {
                items.clear();
            }
        }
        // Add sign folder at the beginning of the list.
        if (hasSignFiles) {
            final DecoratedFile signFolder = FilesAdapter.signFolder;
            signFolder.setShowSignIndicator(signRequired);
            signFolder.setLastSignModifiedTime(lastSignModifiedTime);
            this.add(signFolder);
        }

        // The header and the sign folder go through add(DecoratedFile), which checks for
        // duplicates. Folders and files are wrapped again on each call, so those adds never skip a
        // duplicate.
        this.add(fileHeader);

        // Add folders
        if (folders != null) {
            for (BinderFolder folder : folders) {
                this.add(folder);
            }
        }

        // Add files
        if (files != null) {
            for (BinderFile file : files) {
                this.add(file);
            }
        }

        // Insertion order matters only for ties. Collections.sort is stable, so entries that
        // compare as 0 keep the order they were added in. sort also refreshes the view.
        sort();
    }

    public DecoratedFile getItem(int position) {
        // Positions out of range, including negative ones, give null instead of throwing.
        if (items != null && position >= 0 && position < items.size())
            return items.get(position);

        return null;
    }

    public void add(DecoratedFile item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void add(BinderFolder folder) {
        // Wraps the folder and appends it without checking for duplicates and without notifying.
        // Callers re-sort or notify themselves.
        items.add(DecoratedFile.wrap(folder));
    }

    public DecoratedFile add(BinderFile file) {
        // Returns the new wrapper so the caller can change it. Like the folder add, it does not
        // check for duplicates or notify.
        DecoratedFile w = DecoratedFile.wrap(file);
        items.add(w);
        return w;
    }

    public void remove(BinderFolder binderFolder) {
        // Removes only the first entry that isSame matches, and does not notify. This path does
        // not lock items, unlike remove(BinderFile).
        Iterator<DecoratedFile> itor = items.iterator();
        while (itor.hasNext()) {
            DecoratedFile item = itor.next();
            if (item != null && item.isSame(binderFolder)) {
                itor.remove();
                break;
            }

        }
    }

    public void remove(BinderFile binderFile) {
        synchronized (items) {
            Iterator<DecoratedFile> itor = items.iterator();
            while (itor.hasNext()) {
                DecoratedFile item = itor.next();
                if (item != null && item.isSame(binderFile)) {
                    itor.remove();
                    break;
                }

            }
        }
    }

    public void update(EntityBase base) {
        // The entity is ignored, and the whole list is redrawn.
        super.notifyDataSetChanged();
    }

    public void sort() {
        // Sorts items in place with the comparator chosen by sortType. Selector positions are not
        // remapped.
        Collections.sort(items, mComparator);
        super.notifyDataSetChanged();
    }

    private int getPageViewType(BinderPage page) {
        // Layout choice by page type. The listed values 50 and 10, and any value not listed, fall
        // through to the image card.
        int pageType = page.getType();
        switch (pageType) {
            case 30:
            case 40:
            case 70:
                return ITEM_VIEW_TYPE_MEDIA;
            case 0:
                return ITEM_VIEW_TYPE_WHITEBOARD;
            case 20:
            case 60:
                return ITEM_VIEW_TYPE_WEB;
            case 50:
            case 10:
            default:
                return ITEM_VIEW_TYPE_IMAGE;
        }
    }

    private void applyItemLayout(Context context, View vfile) {
        int height;
        // The card height is given in density-independent units and turned into pixels. For
        // example, a phone with density 2.0 gets (int)(200 × 2.0) = 400 px, and a tablet with
        // density 1.5 gets 360 px. The width always fills the parent.
        if (AndroidUtils.isTablet(context)) {
            height = (int) (240.0f * UIDevice.getDensity(context));
        } else {
            height = (int) (200.0f * UIDevice.getDensity(context));

        }
        vfile.setLayoutParams(new GridLayoutManager.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));
    }

    public boolean hasFiles() {
        if (items == null) {
            return false;
        }

        // Any non-null entry other than a folder or the file header counts as a file.
        for (DecoratedFile file : items) {
            if (file == null || file.isFolder() || file.isFileHeader()) {
                continue;
            }
            return true;
        }
        return false;
    }

    public boolean showEmpty() {
        // Returns true when the list is empty or holds only headers, placeholders and sections. A
        // single folder or file makes it false.
        for (DecoratedFile file : items) {
            if (file.isFolderHeader() || file.isFileHeader() || file.isPlaceholder() || file.isFileSection()) {
                continue;
            }
            return false;
        }
        return true;
    }


    public void showViewModeIcon(boolean show) {
    }

    /**
     * Compares the source by reference (==), unlike getItem(BinderFile), which uses isSame. An
     * equal but separate BinderFile gives -1.
     */
    public int getPosition(BinderFile page) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                EntityBase base = items.get(i).getSource();
                if (base instanceof BinderFile) {
                    if (page == base) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public void setMemberPrivileges(BinderMemberPrivileges memberPrivileges) {
        this.memberPrivileges = memberPrivileges;
        // Redraws every row, because bind receives the privileges on each call.
        notifyDataSetChanged();
    }

    public void setSortType(SortType sortType, SortOrdering ordering) {
        // Only stores the settings. The caller must call sort() to reorder the list and refresh
        // it.
        this.sortType = sortType;
        this.sortOrdering = ordering;
    }

    @Nullable
    private int compareByUpdatedTime(DecoratedFile lhs, DecoratedFile rhs) {
        // A folder header or a placeholder on either side wins before sortOrdering is checked, so
        // these entries stay at the front in both directions.
        if (lhs.isFolderHeader()) return -1;
        if (rhs.isFolderHeader()) return 1;

        if (lhs.isPlaceholder()) return -1;
        if (rhs.isPlaceholder()) return 1;
        // Sign folder sorts after the email folder and before other folders.
        if (lhs.isSignFolder()) {
            if (rhs.isEmailFolder()) return 1;
            if (rhs.isFolder()) return -1;
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }

        // Email folder sorts before the sign folder and other folders.
        if (lhs.isEmailFolder()) {
            if (rhs.isSignFolder() || rhs.isFolder())
                return -1;
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }

        // Among ordinary folders, the one updated earlier comes first in ascending order. Against
        // an entry that is not a folder, the folder's result flips with sortOrdering.
        if (lhs.isFolder()) {
            if (rhs.isEmailFolder() || rhs.isSignFolder()) return 1;
            if (rhs.isFolder()) {
                final long l1 = lhs.getUpdatedTime();
                final long l2 = rhs.getUpdatedTime();
                if (l1 < l2)
                    return sortOrdering == SortOrdering.ASC ? -1 : 1;
                else if (l1 > l2) {
                    return sortOrdering == SortOrdering.ASC ? 1 : -1;
                } else {
                    return 0;
                }
            }
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }
        if (rhs.isFolder()) return sortOrdering == SortOrdering.ASC ? 1 : -1;

        if (lhs.isFileHeader()) return sortOrdering == SortOrdering.ASC ? -1 : 1;
        if (rhs.isFileHeader()) return sortOrdering == SortOrdering.ASC ? 1 : -1;

        // Worked example: updated times 100 and 200 give -1 in ascending order, so the older file
        // comes first. In descending order they give 1, so the newer file leads. Equal times give
        // 0, and the stable sort keeps their insertion order.
        final long l1 = lhs.getUpdatedTime();
        final long l2 = rhs.getUpdatedTime();

        if (l1 < l2)
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        else if (l1 > l2) {
            return sortOrdering == SortOrdering.ASC ? 1 : -1;
        } else {
            return 0;
        }

    }

    @Nullable
    private int compareByName(DecoratedFile lhs, DecoratedFile rhs) {
        if (lhs.isFolderHeader()) return -1;
        if (rhs.isFolderHeader()) return 1;

        if (lhs.isPlaceholder()) return -1;
        if (rhs.isPlaceholder()) return 1;
        // Sign folder sorts after the email folder and before other folders.
        if (lhs.isSignFolder()) {
            if (rhs.isEmailFolder()) return 1;
            if (rhs.isFolder()) return -1;
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }

        // Email folder sorts before the sign folder and other folders.
        if (lhs.isEmailFolder()) {
            if (rhs.isSignFolder() || rhs.isFolder())
                return -1;
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }

        if (lhs.isFolder()) {
            if (rhs.isEmailFolder() || rhs.isSignFolder()) return 1;
            // Folder names compare case-insensitively when both are non-empty. If either name is
            // empty, the result is fixed by sortOrdering alone. Names that match apart from case
            // fall back to updated time.
            if (rhs.isFolder()) {
                String l1 = lhs.getName();
                String l2 = rhs.getName();
                if (!TextUtils.isEmpty(l1) && !TextUtils.isEmpty(l2)) {
                    int ret = l1.compareToIgnoreCase(l2);
                    if (ret != 0) {
                        return sortOrdering == SortOrdering.ASC ? ret : -ret;
                    } else {
                        return compareByUpdatedTime(lhs, rhs);
                    }
                }
                return sortOrdering == SortOrdering.ASC ? -1 : 1;
            }
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }
        if (rhs.isFolder()) return sortOrdering == SortOrdering.ASC ? 1 : -1;

        if (lhs.isFileHeader()) return sortOrdering == SortOrdering.ASC ? -1 : 1;
        if (rhs.isFileHeader()) return sortOrdering == SortOrdering.ASC ? 1 : -1;

        String l1 = lhs.getName();
        String l2 = rhs.getName();
        // Files whose names are both empty, or equal apart from case, fall back to updated time.
        // An empty name sorts before a non-empty one.
        if (!TextUtils.isEmpty(l1) || !TextUtils.isEmpty(l2)) {
            // Null names are treated as "". For example, "apple" against "Banana" gives a negative
            // value, so "apple" comes first in ascending order. Descending order negates the
            // value.
            int ret = (l1 == null ? "" : l1).compareToIgnoreCase(l2 == null ? "" : l2);
            if (ret != 0) {
                return sortOrdering == SortOrdering.ASC ? ret : -ret;
            }
        }

        return compareByUpdatedTime(lhs, rhs);
    }

    @Nullable
    private int compareByType(DecoratedFile lhs, DecoratedFile rhs) {
        if (lhs.isFolderHeader()) return -1;
        if (rhs.isFolderHeader()) return 1;

        if (lhs.isPlaceholder()) return -1;
        if (rhs.isPlaceholder()) return 1;
        // Sign folder sorts after the email folder and before other folders.
        if (lhs.isSignFolder()) {
            if (rhs.isEmailFolder()) return 1;
            if (rhs.isFolder()) return -1;
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }

        // Email folder sorts before the sign folder and other folders.
        if (lhs.isEmailFolder()) {
            if (rhs.isSignFolder() || rhs.isFolder())
                return -1;
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }

        if (lhs.isFolder()) {
            if (rhs.isEmailFolder() || rhs.isSignFolder()) return 1;
            if (rhs.isFolder()) {
                // Folders have no type to compare, so they are ordered by updated time, in the
                // same direction as the date sort.
                return compareByUpdatedTime(lhs, rhs);
            }
            return sortOrdering == SortOrdering.ASC ? -1 : 1;
        }
        if (rhs.isFolder()) return sortOrdering == SortOrdering.ASC ? 1 : -1;

        if (lhs.isFileHeader()) return sortOrdering == SortOrdering.ASC ? -1 : 1;
        if (rhs.isFileHeader()) return sortOrdering == SortOrdering.ASC ? 1 : -1;


        // Type strings compare case-insensitively. Ties and pairs of empty values fall back to
        // updated time. An empty value sorts before a non-empty one.
        String l1 = lhs.getSortFileType();
        String l2 = rhs.getSortFileType();
        if (!TextUtils.isEmpty(l1) || !TextUtils.isEmpty(l2)) {
            // For example, "PDF" against "pdf" gives 0, so updated time decides. "pdf" against
            // "png" is negative, so the PDF file comes first in ascending order.
            int ret = (l1 == null ? "" : l1).compareToIgnoreCase(l2 == null ? "" : l2);
            if (ret != 0) {
                return sortOrdering == SortOrdering.ASC ? ret : -ret;
            }
        }
        return compareByUpdatedTime(lhs, rhs);
    }

}
