/*
 * Callback interface whose single method signals that a single tap occurred.
 */
package com.belrazo.meetsdk.share;

public interface OnViewUserSingleTappedListener {
	/**
	 * Passes no tap data, such as position or target view.
	 */
	public void onSingleTapped();
}
