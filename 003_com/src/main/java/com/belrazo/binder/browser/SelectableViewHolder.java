package com.belrazo.binder.browser;

import android.support.v7.widget.RebindReportingHolder;
import android.view.View;

/**
 * Abstract class that represents RecyclerView holder that supports selection
 * This holder must be used in conjunction with SelectionManager
 *
 */
public abstract class SelectableViewHolder extends RebindReportingHolder implements SelectableHolder {

    protected final SelectionManager selection;

    public SelectableViewHolder(View itemView, SelectionManager selection) {
        super(itemView);
        this.selection = selection;
    }

    /**
     * Re-registers on every rebind so the selection manager maps the current position and id to
     * this live holder.
     */
    @Override
    protected void onRebind() {
        selection.registerItem(this, getPosition(), getItemId());
    }
}
