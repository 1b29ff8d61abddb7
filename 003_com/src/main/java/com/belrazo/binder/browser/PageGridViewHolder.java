/*
 * Shows one page as a grid cell and reports taps on it. bind stores the PageItem and loads its
 * thumbnail, or a generated one, for view types 1 to 4. Type 1 also gets play-button setup. The
 * checkbox and the 1-based page number come from the shared SelectionManager and the adapter
 * position. onClick lets the SelectionManager claim the tap first: a claimed tap updates the
 * checkbox and calls onPageChecked, and any other tap calls onPageClick.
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
 * RecyclerView holder that represents page slide in a grid
 *
 */
public class PageGridViewHolder extends CheckableViewHolder implements View.OnClickListener {

    private final TextView pageInfo;
    private final TextView comments;
    private final ImageView thumbnailView;
    private final TextView newIndicator;
    private final ImageView webIndicator;
    private final ImageView playButton;
    private final ImageView mediaIcon;
    private final PageAdapter.PageActionListener listener;

    private final CheckBox selectBox;

    private PageItem page;

    public PageGridViewHolder(View itemView, SelectionManager selection, PageAdapter.PageActionListener listener) {
        super(itemView, selection);

        this.listener = listener;

        itemView.setOnClickListener(this);

        pageInfo = (TextView) itemView.findViewById(R.id.tv_page_info);

        selectBox = (CheckBox)itemView.findViewById(R.id.iv_page_selected);
        comments = (TextView)itemView.findViewById(R.id.tv_page_comments);
        newIndicator = (TextView)itemView.findViewById(R.id.iv_new_indicator);
        // iv_new_indicator is used here without a null check, so every layout given to this holder
        // must contain it.
        newIndicator.setVisibility(View.GONE);
        thumbnailView = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        this.webIndicator = (ImageView) itemView.findViewById(R.id.web_indicator);
        playButton = (ImageView) itemView.findViewById(R.id.iv_media_play);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        mediaIcon = (ImageView)itemView.findViewById(R.id.media_icon);
    }

    @Override
    public void onClick(View v) {
        // The checkbox mirrors the activated state the SelectionManager left on this holder after
        // handling the tap.
        if (selection.handleItemClick(this)) {
            if (selectBox != null) {
                selectBox.setChecked(super.isActivated());
            }
            if (listener != null) {
                listener.onPageChecked(page, super.isActivated());
            }
        } else {
            if (listener != null) {
                listener.onPageClick(page);
            }
        }
    }

    public void bind(PageItem item) {
        page = item;

        int viewType = getItemViewType();
        // Types outside 1 to 4 bind no thumbnail, keeping whatever image the recycled view last
        // showed.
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
        if (selectBox != null) {
            selectBox.setVisibility(selection.isSelectionMode() ? View.VISIBLE : View.GONE);
            selectBox.setChecked(selection.isSelected(getPosition(), 0));
        }
        if (pageInfo != null) {
            // Adapter position 0 shows as page 1.
            pageInfo.setText(String.valueOf(getPosition() + 1));
        }
    }

    private void bindMedia() {
        bindThumbnail();

        if (playButton != null) {
            // The play button carries the page as its tag so a handler on that button can find it;
            // its visibility stays as the constructor set it.
            playButton.setTag(page);
            playButton.setImageResource(R.drawable.play_button);
        }
        if (mediaIcon != null) {
            mediaIcon.setVisibility(View.GONE);
        }
    }

    private void bindThumbnail() {
        if (page == null) {
            return;
        }
        String thumbnailUrl = page.loadThumbnail();

        if (thumbnailView != null) {
            // An empty URL from loadThumbnail gets a drawable generated from the page itself.
            if (TextUtils.isEmpty(thumbnailUrl)) {
                // use default icon
                thumbnailView.setImageDrawable(BinderDisplayUtils.createPageThumbnail(page));
            } else {
                ImageLoader.loadImage(thumbnailView, thumbnailUrl);
            }
        }
    }
}
