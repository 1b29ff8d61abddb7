package com.belrazo.binder.ui.importer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.common.framework.R;

/**
 * One entry cell of the add-file panel: its icon and its label.
 */
class FileImportViewHolder extends RecyclerView.ViewHolder {

    final ImageView itemIcon;
    final TextView itemText;

    FileImportViewHolder(View itemView) {
        super(itemView);
        itemIcon = (ImageView) itemView.findViewById(R.id.ItemImage);
        itemText = (TextView) itemView.findViewById(R.id.ItemText);
    }
}
