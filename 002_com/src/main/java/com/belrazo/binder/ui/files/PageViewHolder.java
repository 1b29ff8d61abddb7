/*
 * Shows one page cell and routes taps on it. Binding loads the thumbnail, sets up the play button
 * for media pages, and shows the selection checkbox and a one-based page number. A click either
 * toggles selection through the shared MultiSelector or asks the listener to open a preview. Any
 * child view lookup may return null for a layout without that view, so every use checks for null
 * first.
 */
package com.belrazo.binder.ui.files;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.common.framework.R;
import com.bignerdranch.android.multiselector.SwappingHolder;

public class PageViewHolder extends SwappingHolder implements View.OnClickListener{

    private final CheckBox selectedCheckBox;
    private final TextView pageInfoText;
    private final ImageView thumbnail;
    private final ImageView playButton;
    private final ImageView mediaIcon;
    private final MultiPagesAdapter.OnPreviewClickListener previewListener;

    /**
     * Set by bind and read by onClick, so a tap before the first bind sends a null page to the
     * listener.
     */
    private BinderPage page;

    private final MultiSelector mMultiSelector;

    public PageViewHolder(View itemView, MultiSelector multiSelector, MultiPagesAdapter.OnPreviewClickListener listener) {
        super(itemView, multiSelector);
        mMultiSelector = multiSelector;
        previewListener = listener;
        itemView.setOnClickListener(this);
        pageInfoText = (TextView) itemView.findViewById(R.id.tv_page_info);
        selectedCheckBox = (CheckBox) itemView.findViewById(R.id.iv_page_selected);
        TextView pageCommentsText = (TextView) itemView.findViewById(R.id.tv_page_comments);
        thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        ImageView webIndicatorButton = (ImageView) itemView.findViewById(R.id.web_indicator);
        playButton = (ImageView) itemView.findViewById(R.id.iv_media_play);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        mediaIcon = (ImageView) itemView.findViewById(R.id.media_icon);
        ProgressBar uploadingBar = (ProgressBar) itemView.findViewById(R.id.pb_uploading);
        if (uploadingBar != null) {
            uploadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Media pages get the thumbnail plus a play-button image tagged with the page, and the media
     * icon is hidden.
     */
    private void showMediaPreview() {
        loadThumbnail();
        if (playButton != null) {
            playButton.setTag(page);
            playButton.setImageResource(R.drawable.play_button);
        }
        if (mediaIcon != null) {
            mediaIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Without a bound page nothing is loaded, so a recycled view keeps its previous image.
     */
    private void loadThumbnail() {
        if (page == null) {
            return;
        }
        if (thumbnail != null) {
            MXImageLoader.loadPageThumbnail(page, thumbnail);
        }
    }

    @Override
    public void onClick(View view) {
        // When the selector takes the tap, the checkbox and the listener both receive the holder's
        // activated state afterwards.
        if (mMultiSelector.tapSelection(this)) {
            if (selectedCheckBox != null) {
                selectedCheckBox.setChecked(isActivated());
            }
            if (previewListener != null) {
                previewListener.onPreviewSelected(page, isActivated());
            }
        } else {
            if (previewListener != null) {
                previewListener.onPreviewClick(page);
            }
        }
    }

    public void bind(BinderPage page) {
        this.page = page;
        // The view type is the one this holder was created with, so the rendering always matches
        // the inflated layout.
        switch (getItemViewType()) {
            case MultiPagesAdapter.ITEM_VIEW_TYPE_MEDIA:
                showMediaPreview();
                break;
            case MultiPagesAdapter.ITEM_VIEW_TYPE_IMAGE:
            case MultiPagesAdapter.ITEM_VIEW_TYPE_WEB:
            case MultiPagesAdapter.ITEM_VIEW_TYPE_WHITEBOARD:
                loadThumbnail();
                break;
            default:
                break;
        }

        if (selectedCheckBox != null) {
            selectedCheckBox.setVisibility(mMultiSelector.isSelectable() ? View.VISIBLE : View.GONE);
            selectedCheckBox.setChecked(mMultiSelector.isSelected(getPosition(), 0));
        }

        if (pageInfoText != null) {
            // Page numbers are one-based: position 0 shows 1.
            pageInfoText.setText(String.valueOf(getPosition() + 1));
        }
    }
}
