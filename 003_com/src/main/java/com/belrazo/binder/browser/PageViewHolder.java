/*
 * Shows one entry of a page list, either a page or a header row, and routes taps on it. bind
 * stores a ListItem, loads a thumbnail for view types 1 to 4 and sets the display name. The page
 * number arrives separately through setPageNumber. The constructor hides the checkbox, new
 * indicator, play button and info button, and bind does not show them again. onClick sends header
 * taps to the ItemEventListener and page taps to the PreviewListener.
 */
package com.belrazo.binder.browser;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;

/**
 * RecyclerView holder that represents page in a pages list
 *
 */
public class PageViewHolder extends CheckableViewHolder implements View.OnClickListener {

    private final TextView pageInfo;
    private final TextView comments;
    private final ImageView thumbnailView;
    private final TextView newIndicator;
    private final ImageView webIndicator;
    private final ImageView playButton;
    private final ImageView mediaIcon;
    private final PageGridAdapter.PreviewListener listener;

    private final CheckBox selectBox;

    private final TextView nameView;
    private final ImageView infoButton;

    private final FileListAdapter3.ItemEventListener clickListener;

    private ListItem item;

    public PageViewHolder(View itemView, SelectionManager selection, PageGridAdapter.PreviewListener listener, FileListAdapter3.ItemEventListener clickListener) {
        super(itemView, selection);

        this.listener = listener;
        this.clickListener = clickListener;

        itemView.setOnClickListener(this);

        pageInfo = (TextView) itemView.findViewById(R.id.tv_page_info);

        selectBox = (CheckBox)itemView.findViewById(R.id.iv_page_selected);
        if (selectBox != null) {
            selectBox.setVisibility(View.GONE);
        }
        comments = (TextView)itemView.findViewById(R.id.tv_page_comments);
        newIndicator = (TextView)itemView.findViewById(R.id.iv_new_indicator);
        if (newIndicator != null) {
            newIndicator.setVisibility(View.GONE);
        }
        thumbnailView = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        this.webIndicator = (ImageView) itemView.findViewById(R.id.web_indicator);
        playButton = (ImageView) itemView.findViewById(R.id.iv_media_play);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        mediaIcon = (ImageView)itemView.findViewById(R.id.media_icon);

        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        infoButton = (ImageView) itemView.findViewById(R.id.iv_info);
        if (infoButton != null) {
            infoButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        // A header row with no click listener falls to the else branch, where only a PageItem
        // value triggers a preview, so such a tap otherwise does nothing.
        if (item.isHeader() && clickListener != null) {
            clickListener.onItemClick3(itemView, getPosition(), getItemId());
        } else {
            if (listener != null) {
                Object object = item.getValue();
                if (object instanceof PageItem) {
                    listener.onPreviewClick2((PageItem) object);
                }
            }
        }
    }

    public void bind(ListItem item) {
        // A null item is ignored, keeping the previous binding so onClick keeps acting on it.
        if (item == null) {
            return;
        }
        this.item = item;

        int viewType = getItemViewType();

        // Types outside 1 to 4 skip thumbnail loading.
        switch (viewType) {
            case 1:
                bindMedia();
                break;

            case 2:
            case 3:
            case 4:
                bindThumbnail();
                break;
        }
        if (nameView != null) {
            // Passes true to getDisplayName, as the LIST mode of FileItemViewHolder does.
            nameView.setText(this.item.getDisplayName(true));
        }
    }

    /**
     * Unlike the grid holder, this holder takes the number from the caller rather than from the
     * adapter position.
     */
    public void setPageNumber(int pageNumber) {
        if (pageInfo != null) {
            pageInfo.setText(String.valueOf(pageNumber));
        }
    }

    private void bindMedia() {
        bindThumbnail();

        if (playButton != null) {
            // Tags the play button with the whole ListItem, not the PageItem inside it.
            playButton.setTag(item);
            playButton.setImageResource(R.drawable.play_button);
        }
        if (mediaIcon != null) {
            mediaIcon.setVisibility(View.GONE);
        }
    }

    private void bindThumbnail() {
        if (item == null) {
            return;
        }
        // The item key is the thumbnail URL. When it is empty, only PageItem values get a
        // generated drawable, and any other value leaves the image unchanged.
        String thumbnailUrl = item.getKey();

        if (thumbnailView != null) {
            if (TextUtils.isEmpty(thumbnailUrl)) {
                // use default icon
                Object object = item.getValue();
                if (object instanceof PageItem) {
                    thumbnailView.setImageDrawable(BinderDisplayUtils.createPageThumbnail((PageItem)object));
                }
            } else {
                ImageLoader.loadImage(thumbnailView, thumbnailUrl);
            }
        }
    }

}
