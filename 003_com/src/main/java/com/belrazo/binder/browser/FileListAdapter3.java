/*
 * Backs a RecyclerView with one flat list of ListItem rows: a Folders section row followed by
 * folder rows, then a Files section row followed by PageGroupItem file rows. Callers fill the list
 * with addFolder and addFile and change it with the update and remove methods, none of which
 * notify the view; sortItems then puts the rows in section order and refreshes. Each row's view
 * type comes from its flags, the current ViewMode and, for tiles, the page count from the page
 * provider, and onCreateViewHolder inflates the matching layout. One SelectionManager is handed to
 * every holder, and the selection queries read its positions straight back into the list as it
 * currently stands.
 */
package com.belrazo.binder.browser;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardFeedManager;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FileListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed to every FileItemViewHolder for click, long-click and check events on rows.
     */
    public static interface ItemEventListener {

        void onItemClick3(View paramView, int paramInt, long paramLong);

        void onItemLongClick(View paramView, int paramInt, long paramLong);

        void onItemCheck(View paramView, int paramInt, long paramLong, boolean paramBoolean);
    }

    /**
     * Orders rows as Folders section, folders, Files section, files, with files ranked by
     * BoardFeedManager.PAGE_ORDER; a section row with the header flag is the Folders section and
     * one without it is Files. For example a file, a folder and both section rows sort to Folders,
     * folder, Files, file.
     */
    static Comparator<ListItem> sortComparator = new Comparator() {
        public int compareItems(ListItem lhs, ListItem rhs) {
            // The Folders section sorts before anything, while the Files section sorts after any
            // folder or other section and before any file.
            if (lhs.isSection()) {
                if (lhs.isHeader())
                    return -1;

                // lhs is 'Files' header
                if (rhs.isSection())
                    return 1;

                // rhs is folder
                if (rhs.isHeader())
                    return 1;

                // rhs is file
                return -1;
            }

            // Same ranking with rhs as the section row, so the sign flips when the arguments swap.
            if (rhs.isSection()) {
                if (rhs.isHeader())
                    return 1;

                // rhs is 'Files' header
                if (lhs.isSection())
                    return -1;

                // lhs is folder
                if (lhs.isHeader())
                    return -1;

                // lhs is file
                return 1;
            }

            // both lhs and rhs are not section

            if (lhs.isHeader()) {
                // Two folders compare equal, and since Collections.sort is stable they keep the
                // order in which addFolder appended them.
                if (rhs.isHeader())
                    return 0;

                // rhs is file
                return -1;
            }

            // lhs is file
            if (rhs.isHeader())
                return 1;

            // rhs is file
            Object lv = lhs.getValue();
            Object rv = rhs.getValue();

            // File rows are made by ListItem.ofFile, so their values are PageGroupItem and these
            // casts hold for them.
            return BoardFeedManager.PAGE_ORDER.compare((PageGroupItem) lv,
                    (PageGroupItem) rv);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((ListItem) lhs, (ListItem)rhs);
        }
    };

    /**
     * And ViewMode can be just LIST or TILE
     */
    public static enum ViewMode {
        TILE, // show tile view
        LIST // show list view
    }
    /**
     * Display order of rows; positions from RecyclerView and from the SelectionManager index
     * straight into this list.
     */
    private List<ListItem> items = new ArrayList<>();

    // Set only from outside a list using setViewMode method
    private ViewMode viewMode = ViewMode.LIST;
    private final FileListAdapter3.ItemEventListener listener;
    private final View.OnCreateContextMenuListener contextMenuListener;
    /**
     * One selection tracker shared by this adapter and every holder it creates.
     */
    private SelectionManager selectionTracker = new SelectionManager();
    /**
     * Rows are found with contains and remove, which compare by identity because ListItem does not
     * override equals, so these exact instances must be the section rows added.
     */
    private static ListItem folderHeader;
    private static ListItem fileHeader;
    /**
     * Source of a group's child pages for getPageCount; while unset every group counts 0 pages, so
     * no tile gets the multi-page type 7.
     */
    private BoardBase pageProvider;

    /*********************************************
     ** Initialization
     **********************************************/
    public FileListAdapter3(FileListAdapter3.ItemEventListener listener,
                            View.OnCreateContextMenuListener contextMenuListener) {
        super();
        this.listener = listener;
        this.contextMenuListener = contextMenuListener;
        // The Folders section gets the header flag and Files does not, which is how the comparator
        // and getItemId tell them apart.
        folderHeader = ListItem.createSection(
                ApplicationDelegate.getString(R.string.Folders), true);
        fileHeader = ListItem.createSection(
                ApplicationDelegate.getString(R.string.Files), false);

        // set has stable ids so we can use getItemId() below
        setHasStableIds(true);
    }

    public void setPageProvider(BoardBase pageProvider) {
        this.pageProvider = pageProvider;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // createItemView builds every view type as a FileItemViewHolder, so this cast holds for
        // holders from this adapter.
        bindItemView((FileItemViewHolder) h, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    /**
     * Inflates the layout for a type from getItemViewType: 1 section, 2 folder row, 9 file row, 8
     * folder tile, and 3 to 7 file tiles for media, image, web, whiteboard and multi-page groups.
     */
    public FileItemViewHolder createItemView(
            ViewGroup parent, int viewType) {

        View v = null;

        switch (viewType) {
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_file_list_section, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_media_file, parent, false);
                // Only file tiles get a fixed grid size; section, folder and list rows keep their
                // inflated layout parameters.
                applyItemLayout(parent.getContext(), v);
                break;
            case 4:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_image_file, parent, false);
                applyItemLayout(parent.getContext(), v);
                break;
            case 5:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_web_file, parent, false);
                applyItemLayout(parent.getContext(), v);
                break;
            case 6:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyItemLayout(parent.getContext(), v);
                break;
            case 7:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyItemLayout(parent.getContext(), v);
                break;
            case 8:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
            case 9:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
        }

        // The holder captures the current viewMode, so setViewMode depends on the full refresh and
        // the changed view types to obtain holders built in the new mode.
        return new FileItemViewHolder(v, selectionTracker, viewMode, listener, contextMenuListener);
    }

    public void bindItemView(FileItemViewHolder holder, int position) {
        if (items == null)
            return;

        final ListItem item = items.get(position);
        if (item == null)
            return;

        holder.bind(item, position);

        int viewType = holder.getItemViewType();
        Object value = item.getValue();

        // add total page number for MULTI_PAGES format
        if (viewType == 7 && value instanceof PageGroupItem) {
            // Builds the details line as size, a middle dot, then the page count text; a 1.2 MB
            // group of 3 pages gives "1.2 MB", the dot, then R.string._Pages formatted with 3.
            // Either part is left out when there is no content view or the count is 1 or less.
            StringBuffer size = new StringBuffer();
            BoardResource contentView = (
                    (PageGroupItem) value).createContentView();
            if (contentView != null) {
                size.append(Formatter.formatFileSize(ApplicationDelegate.getContext(),
                        contentView.getSize()));
            }

            int pageCount = getPageCount((PageGroupItem) value);
            if (pageCount > 1) {
                if (size.length() > 0)
                    size.append("\u30fb"); // middle dot separator
                size.append(ApplicationDelegate.getFormattedString(R.string._Pages,
                        new Object[] {Integer.valueOf(pageCount)}));
            }

            holder.setDetails(size.toString());
        }
    }

    /**
     * Get view type for item at position
     *
     * @param position
     * @return
     */
    public int getItemViewType(int position) {

        ListItem item = items.get(position);

        // sections (headers Folders and Files)
        if (item.isSection())
            return 1;

        // folders
        if (item.isHeader())
            return viewMode == ViewMode.LIST ? 2 : 8;

        // In LIST mode every file uses the single row layout 9; the per-type tiles below apply
        // only in TILE mode.
        if (viewMode == ViewMode.LIST)
            return 9;

        // Page count is checked first, so a 3-page group is type 7 whatever its pages hold; a
        // single-page group is typed by its page type through pageViewType.
        PageGroupItem group = (PageGroupItem) item.getValue();
        // A row with no value falls back to the image tile.
        if (group == null)
            return 4;

        // if many pages in the group
        if (getPageCount(group) > 1)
            return 7;

        // single page view type
        return pageViewType((PageItem) group);
    }

    /**
     * Stable ids: sections take the fixed ids 1 (Folders) and 2 (Files), folders their numeric id
     * and files their page group id; other values fall back to the RecyclerView default.
     */
    @Override
    public long getItemId(int position) {
        if (items == null)
            return super.getItemId(position);
        ListItem item = items.get(position);
        if (item.isSection()) {
            // fixed id for section header
            return  item.isHeader() ? 1 : 2;
        }

        Object value = item.getValue();
        if (value instanceof BoardNode) {
            return ((BoardNode)value).getNumericId();
        }

        if (value instanceof PageGroupItem) {
            return ((PageGroupItem)value).getPageGroupId();
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the first row holding the same file, by identity or isSamePageGroup, or null.
     */
    public ListItem findFileItem(PageGroupItem file) {
        for (ListItem item : items) {
            if (item.matchesFile(file))
                return item;
        }
        return null;
    }

    public void setViewMode(ViewMode vm) {
        // Only a real change refreshes, because the refresh rebinds and re-types every row.
        if (viewMode != vm) {
            viewMode = vm;
            notifyDataSetChanged();
        }
    }

    public void setSelectionMode(boolean mode) {
        // Leaving selection mode clears the selection before the mode is switched, and the full
        // refresh rebinds every row under the new mode.
        if (selectionTracker != null
                && selectionTracker.isSelectionMode() != mode) {
            if (!mode) {
                // reset selected on leaving selection mode
                selectionTracker.clearSelection();
            }
            selectionTracker.setSelectionMode(mode);
            notifyDataSetChanged();
        }
    }

    /**
     * Select all enabled items in the list
     */
    public void syncSelection() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (selectionTracker != null) {
                // Section rows are enabled by default, so they are marked selected too;
                // getSelectedFiles and getLastSelectedFile skip them.
                if (getItemAt(i).isEnabled()) {
                    final long id = getItemId(i);
                    selectionTracker.setSelected(i, id, true);
                }
            }
        }
    }

    /**
     * Get files selected in the list
     *
     * @return
     */
    public List<PageGroupItem> getSelectedFiles() {
        List<PageGroupItem> list = new ArrayList<PageGroupItem>();
        if (selectionTracker != null) {
            // Folder and section rows are dropped, so the result holds only files, in the
            // tracker's order.
            List<Integer> selected = selectionTracker.getSelectedPositions();
            if (selected != null) {
                for (Integer i : selected) {
                    ListItem item = items.get(i);
                    if (item.isHeader() || item.isSection())
                        continue;
                    list.add((PageGroupItem) item.getValue());
                }
            }
        }
        return list;
    }

    public PageGroupItem getLastSelectedFile() {
        if (selectionTracker != null && items != null) {
            List<Integer> selected = selectionTracker.getSelectedPositions();
            if (selected != null && !selected.isEmpty()) {
                // Only the last entry in the tracker's list is used; a folder or section there
                // gives null rather than an earlier file.
                Integer pos = selected.get(selected.size() - 1);
                if (pos == RecyclerView.NO_POSITION)
                    return null;
                ListItem item = items.get(pos);
                if (item.isHeader() || item.isSection())
                    return null;
                return (PageGroupItem) item.getValue();
            }
        }

        return null;
    }

    /**
     * Return next file in the list
     *
     * @param file
     * @return
     */
    public PageGroupItem getNextFile(PageGroupItem file) {
        if (file != null && items != null) {
            ListItem fi = findFileItem(file);
            if (fi != null) {
                int index = items.indexOf(fi);
                // Only the row directly after the file counts: with rows Files, a, b the file
                // after a is b, and after b, at the list end, the result is null, as it is when a
                // section or folder row follows.
                if (index + 1 < items.size()) {
                    // there is next
                    ListItem nextItem = items.get(index + 1);
                    if (nextItem != null && !nextItem.isHeader()
                            && !nextItem.isSection()) {
                        return (PageGroupItem) nextItem.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check item at position to be section item
     *
     * @param position
     * @return
     */
    public boolean isSectionAt(int position) {
        return items.get(position).isSection();
    }

    public void clearItems() {
        if (items != null)
            items.clear();
    }


    public ListItem getItemAt(int position) {
        // Gives null instead of throwing for an index outside the list.
        return (position >= 0 && items != null && position < items.size()) ? items
                .get(position) : null;
    }

    public void addFolder(BoardNode folder) {
        // The Folders section row is appended with the first folder; all rows go to the end, so
        // sortItems must run to move them into place and notify the view.
        if (!items.contains(folderHeader))
            items.add(folderHeader);

        ListItem folderItem = ListItem.ofFolder(folder);
        items.add(folderItem);
    }

    /**
     * Update existing folder
     *
     * @param folder
     */
    public void updateFolder(BoardNode folder) {
        // Only the first matching row is relabelled, and the view is not notified.
        for (ListItem item : items) {
            if (item != null && item.matchesFolder(folder)) {
                // update label
                item.setTitle(folder.getLabel());
                break;
            }
        }
    }

    public void removeFolder(BoardNode folder) {
        // Removes only the first matching row, then drops the Folders section once no folder rows
        // remain.
        for (Iterator<ListItem> it = items.iterator(); it.hasNext(); ) {
            final ListItem item = it.next();
            if (item != null && item.matchesFolder(folder)) {
                it.remove();
                break;
            }
        }

        if (!hasFolders())
            items.remove(folderHeader);
    }

    public ListItem addFile(PageGroupItem file) {
        // Mirrors addFolder: the Files section is added with the first file, and the new row is
        // returned to the caller.
        if (!items.contains(fileHeader))
            items.add(fileHeader);

        ListItem fileItem = ListItem.ofFile(file);
        items.add(fileItem);

        return fileItem;
    }

    /**
     * Update existing file in the list
     *
     * @param file
     */
    public ListItem updateFile(PageGroupItem file) {
        // Retitles the first matching row and returns it, or null when the file is not listed.
        for (ListItem item : items) {
            if (item != null && item.matchesFile(file)) {
                // update title
                item.setTitle(BinderDisplayUtils.getPageGroupTitle(file));
                return item;
            }
        }
        return null;
    }

    /**
     * Remove file from the list
     *
     * @param file
     */
    public void removeFile(PageGroupItem file) {
        for (Iterator<ListItem> it = items.iterator(); it.hasNext(); ) {
            final ListItem item = it.next();
            if (item != null && item.matchesFile(file)) {
                it.remove();
                break;
            }
        }

        // With no file rows left, the Files section row goes too.
        if (!hasFiles())
            items.remove(fileHeader);
    }

    public void sortItems() {
        // Sorting moves positions, so a full refresh follows; it also shows rows added or removed
        // since the last refresh.
        Collections.sort(items, sortComparator);
        notifyDataSetChanged();
    }

    /**
     * Get page view type
     * @param page
     * @return
     */
    private int pageViewType(PageItem page) {
        // Maps PDF and image to 4, audio, video and note to 3, URL and web to 5, and whiteboard to
        // 6; a null or unlisted type falls back to 4.
        BinderTypes.PageType type = page.getPageType();

        if (type == null)
            return 4;

        switch (type) {
            case PAGE_TYPE_PDF:
            case PAGE_TYPE_IMAGE:
                return 4;
            case PAGE_TYPE_AUDIO:
            case PAGE_TYPE_VIDEO:
            case PAGE_TYPE_NOTE:
                return 3;
            case PAGE_TYPE_URL:
            case PAGE_TYPE_WEB:
                return 5;
            case PAGE_TYPE_WHITEBOARD:
                return 6;
        }

        return 4;
    }

    private void applyItemLayout(Context context, View v) {
        int w, h;
        if (AndroidUtils.isTablet(context)) {
            // On tablets the width is 196 and the height is 233, both scaled by density.
            w = (int) (196.0F * AppUtils.getDensity(context));
            h = (int) (233.0F * AppUtils.getDensity(context));
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // Phones fit two tiles across, each half the screen width less 40 pixels and 233/196
            // as tall as wide, matching the tablet ratio; a 1080-pixel screen gives w = 520 and h
            // = 618.
            w = (metrics.widthPixels - 40) / 2;
            h = (int) (1.1887755F * w);
        }
        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(w, h);
        v.setLayoutParams(lp);
    }

    private int getPageCount(PageGroupItem group) {
        // Returns 0 without a provider or child list, so such groups never count as multi-page.
        if (pageProvider == null)
            return 0;
        List<PageItem> pages = pageProvider.getChildPages(group);
        return pages == null ? 0 : pages.size();
    }

    private boolean hasFolders() {
        for (ListItem item : items) {
            // A folder row has the header flag but not the section flag, which sets it apart from
            // the Folders section row.
            if (item != null && item.isHeader() && !item.isSection())
                return true;
        }

        return false;
    }

    public boolean hasFiles() {
        if (items == null)
            return false;
        for (ListItem item : items) {
            // A file row has neither flag; null rows are skipped.
            if (item != null && !item.isHeader() && !item.isSection())
                return true;
        }

        return false;
    }
}
