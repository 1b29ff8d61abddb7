/*
 * Stores a list holder's activated state on its item view and its checked state in a private
 * field, taking the item view and selection tracker through SelectableViewHolder.
 */
package com.belrazo.binder.browser;

import android.view.View;

// Implements first approximation of Selection interface
public class CheckableViewHolder extends SelectableViewHolder implements
		SelectableHolder {

	private boolean checked = false;

	public CheckableViewHolder(View itemView, SelectionManager selectionTracker) {
		super(itemView, selectionTracker);
	}

	@Override
	public void setActivated(boolean activated) {
		itemView.setActivated(activated);
	}

	public boolean isActivated() {
		return itemView.isActivated();
	}

	@Override
	public void setChecked(boolean checked) {
		boolean update = (checked != this.checked);
		this.checked = checked;
	}
}
