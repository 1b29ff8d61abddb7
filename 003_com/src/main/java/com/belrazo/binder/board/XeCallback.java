/*
 * Listener for BoardItem2 additions and removals, plus done, reset and error signals.
 */
package com.belrazo.binder.board;

public interface XeCallback {
	
	void onCallbackDone();

	void onCallbackReset();

	void onCallbackAdded(BoardItem2 callbackItem);

	void onCallbackRemoved(BoardItem2 callbackItem);
	
	void onError(int errCode, String errMsg);

}
