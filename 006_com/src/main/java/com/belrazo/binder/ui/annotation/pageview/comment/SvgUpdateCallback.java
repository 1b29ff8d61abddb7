/*
 * Handles the result of updating an existing element in the model. SvgLayer.addElement creates it
 * with the list index and a copy of the element before replacement. Success is forwarded to the
 * caller, and the layer is notified.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import com.belrazo.binder.todo.ResourceLoader;
import com.syvilor.element.SvgElement;

final class SvgUpdateCallback implements ResourceLoader.LoadCallback<Void>
{

	private ResourceLoader.LoadCallback<Void> callback;
	private int pos;
	private SvgElement oldSvgElement;
	private SvgLayer svgLayer;

	SvgUpdateCallback(SvgLayer svgLayer, ResourceLoader.LoadCallback<Void> callback, int pos, SvgElement oldSvgElement)
	{
		this.svgLayer = svgLayer;
		this.callback = callback;
		this.pos = pos;
		this.oldSvgElement = oldSvgElement;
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

		// Error 400 stops after forwarding, so the new element stays in the list. Any other code
		// puts the old copy back at pos, unhides it and redraws.
		if (errCode == 400)
		{
			return;
		}

		//add back if failed to update to model
		svgLayer.elements.getElements().set(pos, oldSvgElement);  //put back
		svgLayer.hideElement(oldSvgElement.getUniqueId(), false);
		svgLayer.invalidate();
		svgLayer.notifyActionDone();
	}
}
