/*
 * Handles the result of saving a newly added element to the model. The result goes to the caller's
 * optional callback. On failure it hides the element and redraws the layer. Both paths then call
 * notifyActionDone on the layer.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import com.belrazo.binder.todo.ResourceLoader;
import com.syvilor.element.SvgElement;

final class SvgCreateCallback implements ResourceLoader.LoadCallback<Void>
{
	private ResourceLoader.LoadCallback<Void> callback;
	private SvgElement svgElement;
	private SvgLayer svgLayer;

	SvgCreateCallback(SvgLayer svgLayer, ResourceLoader.LoadCallback<Void> callback, SvgElement svgElement)
	{
		this.svgLayer = svgLayer;
		this.callback = callback;
		this.svgElement = svgElement;
	}

	@Override
	public void onSuccess(Void aVoid)
	{
		if (callback != null)
		{
			callback.onSuccess(null);
		}

		svgLayer.notifyActionDone();
	}

	@Override
	public void onError(int errCode, String errMsg)
	{
		if (callback != null)
		{
			callback.onError(errCode, errMsg);
		}
		// A failed save leaves the new element in the layer's list, so it is hidden rather than
		// removed.
		svgLayer.hideElement( svgElement.getUniqueId(), true);
		svgLayer.invalidate();

		svgLayer.notifyActionDone();

	}
}
