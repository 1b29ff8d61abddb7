/*
 * Base RecyclerView holder that, unless told not to, routes item clicks to onItemClick with the
 * adapter position. On a long press it tags the item view with a marker and its position for later
 * handling.
 */
package com.belrazo.binder.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrazo.common.framework.R;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        this(view, true);
    }

    public BaseViewHolder(final View itemView, boolean setListener) {
        super(itemView);

        if (setListener) {
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.setTag(R.id.tag_key_1, "item_view");
                    v.setTag(R.id.tag_key_2, getAdapterPosition());
                    // Returning false leaves the long press unconsumed, so other long-click
                    // handling, such as a context menu, can still run and read the two tags.
                    return false;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view, getAdapterPosition());
                }
            });
        }
    }

    public abstract void onBindViewHolder(int position);

    public abstract void onItemClick(View view, int position);
}
