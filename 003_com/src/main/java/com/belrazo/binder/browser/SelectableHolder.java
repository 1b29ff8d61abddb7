package com.belrazo.binder.browser;

/**
 * Row holder that can be marked checked or activated and reports its adapter position and item id.
 */
public interface SelectableHolder {

	/**
	 * Mark holder as checked
	 * @param checked
	 */
	public void setChecked(boolean checked);

	/**
	 * Mark holder as activated
	 * @param activated
	 */
	public void setActivated(boolean activated);

	/**
	 * Get adapter's position where this holder is located
	 * 
	 * @return
	 */
	public int getPosition();

	/**
	 * Get underlying object ID
	 * 
	 * @return
	 */
	public long getItemId();
}
