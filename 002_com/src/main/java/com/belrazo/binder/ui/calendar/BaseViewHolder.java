package com.belrazo.binder.ui.calendar;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A cell of the calendar strip: bound with its item, its position and the selected position, and
 * told of clicks on it.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(view, getAdapterPosition());
            }
        });
    }

    public abstract void onBindViewHolder(Object itemData, int adapterPos, int selectedPos);

    public abstract void onItemClick(View view, int position);
}
