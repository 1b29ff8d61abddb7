/*
 * Binds one row of a page-selection list. It looks up its child views once, and at construction
 * hides the checkbox, new indicator, play button and info icon. On bind it loads a page thumbnail
 * when the row's view type calls for one and shows the item name. Clicks go to the FilesAdapter
 * item listener when the bound item is a folder, otherwise to the preview listener when the source
 * is a BinderFile. Selection visuals come from the SwappingHolder base with the given
 * MultiSelector.
 */
package com.belrazo.binder.ui.chooser.file;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.common.framework.R;

public class PageSelectViewHolder extends SwappingHolder implements View.OnClickListener {
    private final FilesAdapter.OnFileItemClickListener itemClickListener;
    private final SelectPageAdapter.OnPreviewClickListener previewClickListener;

    private final TextView pageInfoView;
    private final CheckBox selectedCheckBox;
    private final TextView newIndicatorView;
    private final ImageView thumbnailView;

    private final ImageView playButton;
    private final ImageView mediaIconView;

    private final TextView nameView;
    private final ImageView infoView;

    private DecoratedFile decoratedFile;

    public PageSelectViewHolder(final View v,
                                MultiSelector selector,
                                SelectPageAdapter.OnPreviewClickListener previewClickListener,
                                FilesAdapter.OnFileItemClickListener itemClickListener) {
        super(v, selector);

        this.previewClickListener = previewClickListener;
        this.itemClickListener = itemClickListener;

        v.setOnClickListener(this);

        pageInfoView = (TextView) v.findViewById(R.id.tv_page_info);

        selectedCheckBox = (CheckBox) v.findViewById(R.id.iv_page_selected);
        // Some layouts lack some of these views, so each lookup is null-checked before use here
        // and in later methods.
        if (selectedCheckBox != null) {
            selectedCheckBox.setVisibility(View.GONE);
        }

        TextView tvComments = (TextView) v.findViewById(R.id.tv_page_comments);

        newIndicatorView = (TextView) v.findViewById(R.id.iv_new_indicator);
        if (newIndicatorView != null) {
            newIndicatorView.setVisibility(View.GONE);
        }

        thumbnailView = (ImageView) v.findViewById(R.id.iv_thumbnail);

        ImageView webIndicator = (ImageView) v.findViewById(R.id.web_indicator);

        playButton = (ImageView) v.findViewById(R.id.iv_media_play);
        if(playButton != null){
            playButton.setVisibility(View.GONE);
        }

        mediaIconView = (ImageView) v.findViewById(R.id.media_icon);

        nameView = (TextView) v.findViewById(R.id.tv_name);
        infoView = (ImageView) v.findViewById(R.id.iv_info);

        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }
    }

    /**
     * Media rows get the thumbnail plus a play icon tagged with the bound item, and the separate
     * media icon is hidden.
     */
    private void bindMediaPreview() {
        loadThumbnail();

        if (null != playButton) {
            playButton.setTag(decoratedFile);
            int iconId = R.drawable.play_button;
            playButton.setImageResource(iconId);
        }

        if (mediaIconView != null) {
            mediaIconView.setVisibility(View.GONE);
        }
    }

    private void loadThumbnail() {
        // Does nothing until bind has set an item.
        if (decoratedFile == null) return;

        if (thumbnailView != null) {
            MXImageLoader.loadPageThumbnail(decoratedFile.getPage(), thumbnailView);
        }
    }

    @Override
    public void onClick(View v) {
        // A click before any bind is ignored. A folder click reports the holder's position and
        // item id; other rows report the item only when it wraps a BinderFile.
        if (decoratedFile == null) return;

        if (decoratedFile.isFolder() && itemClickListener != null) {
            itemClickListener.onFileCellClick(itemView, this.getPosition(), this.getItemId());
        } else if (previewClickListener != null && decoratedFile.getSource() instanceof BinderFile) {
            previewClickListener.onPreviewClick(decoratedFile);
        }
    }

    public void bind(DecoratedFile decoratedFile) {
        // A null item is ignored and the previous one stays bound. Type 1 gets the media preview,
        // types 2 to 4 get a thumbnail, and any other type only gets its name.
        if (decoratedFile == null) return;

        this.decoratedFile = decoratedFile;

        switch (this.getItemViewType()) {
            case 1:
                bindMediaPreview();
                break;
            case 2:
            case 3:
            case 4:
                loadThumbnail();
                break;
        }

        if (nameView != null) {
            nameView.setText(this.decoratedFile.getName());
        }
    }

    /**
     * Shows the number as plain text, when the layout has a page-info view.
     */
    public void setPageNumber(int pageNumber) {
        if (pageInfoView != null) {
            pageInfoView.setText(String.valueOf(pageNumber));
        }
    }
}
