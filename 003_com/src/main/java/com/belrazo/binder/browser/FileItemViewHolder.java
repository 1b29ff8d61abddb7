/*
 * Binds one file or folder row of a RecyclerView list or tile grid and routes its clicks. bind
 * stores the ListItem and fills the name and details according to the view mode. It sets checkbox,
 * info button and progress visibility from the shared SelectionManager and the item's flags. It
 * then loads a folder icon or thumbnails, paints a position-based group color and shows a comment
 * count. onClick reads the stored item, so it does nothing until bind has run; in selection mode
 * the SelectionManager gets the first chance to claim a file tap.
 */
package com.belrazo.binder.browser;

import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;

/**
 * RecyclerView holder that represents file list item
 *
 */
public class FileItemViewHolder extends CheckableViewHolder implements View.OnClickListener {

    private final TextView nameView;
    private final ImageView iconView;
    private final CheckBox checkBox;
    private final ImageView thumbnailView;
    private final ImageView infoButton;
    private final TextView detailsView;
    private final ImageView groupIndicator;
    private final ProgressBar progressBar;
    private final TextView commentsView;
    /**
     * When true, header rows show a checkbox in selection mode, and header taps go through
     * selection instead of opening the folder.
     */
    private final boolean checkable;
    private final boolean selectable;

    private FileListAdapter3.ViewMode displayMode;

    private FileListAdapter3.ItemEventListener listener;

    private ListItem item;

    /**
     * Delegates with checkable false and, through the next overload, selectable true.
     */
    public FileItemViewHolder(View itemView, SelectionManager selection,
                              FileListAdapter3.ViewMode mode,
                              FileListAdapter3.ItemEventListener listener,
                              View.OnCreateContextMenuListener contextMenuListener) {
        this(itemView, selection, mode, false, listener);
    }

    public FileItemViewHolder(View itemView, SelectionManager selection,
                              FileListAdapter3.ViewMode mode, boolean checkable,
                              FileListAdapter3.ItemEventListener listener) {
        this(itemView, selection, mode, checkable, true, listener);
    }

    public FileItemViewHolder(View itemView, SelectionManager selection,
                              FileListAdapter3.ViewMode mode, boolean checkable, boolean selectable,
                              FileListAdapter3.ItemEventListener l) {
        super(itemView, selection);
        this.displayMode = mode;
        this.checkable = checkable;
        this.selectable = selectable;
        this.listener = l;
        // Layouts inflated for different view types contain different subsets of these ids, so
        // absent views come back null and most uses below are null-checked.
        itemView.setOnClickListener(this);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        checkBox = (CheckBox)itemView.findViewById(R.id.checkbox);
        thumbnailView = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        infoButton = (ImageView) itemView.findViewById(R.id.iv_info);
        // Registering this holder on the info button sends its taps to onClick, which tells them
        // apart from row taps by view id.
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }
        detailsView = (TextView) itemView.findViewById(R.id.tv_details);
        groupIndicator = (ImageView) itemView.findViewById(R.id.group_indicator_container);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pb_uploading);

        commentsView = (TextView)itemView.findViewById(R.id.tv_page_comments);
    }

    public void setDetails(CharSequence sequence) {
        if (detailsView != null) {
            detailsView.setText(sequence);
        }
    }

    public void bind(ListItem item, int position) {
        this.item = item;

        Object object = this.item.getValue();
        // LIST mode builds a details line from the Modified text and the timestamp. For
        // PageGroupItem values with a non-null content view, it appends a separator and the size
        // formatted by Formatter.formatFileSize.
        if (displayMode == FileListAdapter3.ViewMode.LIST) {
            nameView.setText(item.getDisplayName(true));
            StringBuffer bf = new StringBuffer();
            bf.append(ApplicationDelegate.getFormattedString(R.string.Modified,
                    AndroidUtils.formatTimestamp(ApplicationDelegate.getContext(), item.getTimestamp())));
            if (object instanceof PageGroupItem) {
                PageGroupItem file = (PageGroupItem) object;
                BoardResource resource = file.createContentView();
                if (resource != null) {
                    long content_size = resource.getSize();
                    bf.append(String.format("\u30fb%s",
                        Formatter.formatFileSize(ApplicationDelegate.getContext(), content_size)));
                }
            }

            setDetails(bf.toString());
        } else {
            nameView.setText(item.getDisplayName(false));
            // View type 7 is the one FileListAdapter inflates with the multi-pages file layout.
            int viewType = getItemViewType();
            if (detailsView != null) {
                // details are shown only for multi-page files
                detailsView.setVisibility(viewType == 7 ? View.VISIBLE : View.GONE);
            }
        }

        if (checkBox != null) {
            // Every row needs selection mode to show the checkbox; header rows also need the
            // checkable flag, and other rows need an enabled item and the selectable flag.
            if (item.isHeader()) {
                checkBox.setVisibility(checkable && selection.isSelectionMode() ? View.VISIBLE : View.GONE);
            } else {
                checkBox.setVisibility(selection.isSelectionMode() && item.isEnabled() && selectable ? View.VISIBLE : View.GONE);
            }
            // The checked state comes from the SelectionManager for this adapter position,
            // independent of the visibility just set.
            checkBox.setChecked(selection.isSelected(position, 0));
        }

        if (infoButton != null) {
            // The info button appears only outside selection mode and only for enabled items.
            infoButton.setVisibility(selection.isSelectionMode() || !item.isEnabled() ? View.GONE : View.VISIBLE);
        }

        // bind file data
        if (item.isHeader()) {
            if (iconView != null) {
                int icon;
                if (displayMode == FileListAdapter3.ViewMode.TILE) {
                    icon = R.drawable.files_folder_small;
                } else {
                    icon = R.drawable.files_folder_big;
                }
                iconView.setImageResource(icon);
            }
        } else {
            bindThumbnails();
        }
        // Runs after this.item is assigned, so the color is stored on the current item rather than
        // on a previously bound one.
        applyGroupColor();

        if (progressBar != null) {
            // Previewable items that are not yet enabled show their progress, truncated to int;
            // once enabled the bar hides.
            if (!item.isPreviewable()) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress((int) item.getProgress());
                progressBar.setVisibility(item.isEnabled() ? View.GONE : View.VISIBLE);
            }
        }

        if (commentsView != null) {
            // Reads the checkbox visibility set earlier in this method, so moving this block above
            // the checkbox code would use a value left from the previous bind.
            boolean selectMode = checkBox != null && checkBox.getVisibility() == View.VISIBLE;
            if (object instanceof PageGroupItem && !selectMode) {
                PageGroupItem group = (PageGroupItem)object;
                int commentsCount = group.countVisibleItems();
                // A count of zero hides the badge rather than showing 0.
                if (commentsCount > 0) {
                    commentsView.setVisibility(View.VISIBLE);
                    commentsView.setText(String.valueOf(commentsCount));
                } else {
                    commentsView.setVisibility(View.GONE);
                }
            } else {
                commentsView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        // Info-button taps are reported as a long click on the info button and go no further.
        if (v.getId() == R.id.iv_info) {
            if (listener != null) {
                listener.onItemLongClick(infoButton, getPosition(), getItemId());
            }
            return;
        }
        // A header in a checkable holder falls through to the selection branch, so it can be
        // checked instead of opened.
        if (item.isHeader() && !checkable) {
            // handle folder click
            if (listener != null) {
                listener.onItemClick3(itemView, getPosition(), getItemId());
            }
        }
        else {
            // handle file click
            if (selection.handleItemClick(this)) {
                if (checkBox != null) {
                    checkBox.setChecked(super.isActivated());
                }
                if (listener != null) {
                    listener.onItemCheck(itemView, getPosition(), getItemId(), super.isActivated());
                }
            } else {
                if (listener != null) {
                    listener.onItemClick3(itemView, getPosition(), getItemId());
                }
            }
        }
    }

    private void bindThumbnails() {
        if (item == null) {
            return;
        }
        // load icon
        if (iconView != null) {
            loadThumbnail(iconView, true);
        }

        // load thumbnail
        if (thumbnailView != null) {
            loadThumbnail(thumbnailView, false);
        }
    }

    private void loadThumbnail(ImageView target, boolean icon) {
        // The item key serves as the thumbnail URL; a null or empty key selects a built-in image
        // instead.
        String thumbnailUrl = item.getKey();
        boolean showBorder = true;
        if (TextUtils.isEmpty(thumbnailUrl)) {
            // use default icon
            Object object = item.getValue();
            if (object instanceof PageGroupItem) {
                PageGroupItem file = (PageGroupItem)object;
                // Whiteboards get a thumbnail drawn from the file itself; other files get the
                // unknown-file drawable, big and borderless in TILE mode. Values that are not
                // PageGroupItem keep their current image but still get the border.
                if (file.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                    // generate thumbnail
                    target.setImageDrawable(BinderDisplayUtils.createPageGroupThumbnail(file));
                } else if (displayMode == FileListAdapter3.ViewMode.TILE) {
                    target.setImageResource(R.drawable.files_unknown_big);
                    showBorder = false;
                } else {
                    target.setImageResource(R.drawable.files_unknown_normal);
                }
            }
        } else {
            // load image
            ImageLoader.loadImageScaled(target, thumbnailUrl, icon ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        }

        if (showBorder) {
            target.setBackgroundResource(R.drawable.thumbnail_border);
        } else {
            // Resource id 0 removes the background, clearing a border left by an earlier bind of
            // this recycled view.
            target.setBackgroundResource(0);
        }
    }

    private void applyGroupColor() {
        int position = getPosition();
        // Cycles through the palette by adapter position. With 4 entries, position 6 gets entry 6
        // % 4 = 2. The value picked is a color, used directly by setBackgroundColor.
        int index = ColorPalette.palette[position % ColorPalette.palette.length];
        if (item != null) {
            // store the group color on the item
            item.setIndex(index);
        }
        if (groupIndicator != null) {
            groupIndicator.setBackgroundColor(index);
        }
    }
}
