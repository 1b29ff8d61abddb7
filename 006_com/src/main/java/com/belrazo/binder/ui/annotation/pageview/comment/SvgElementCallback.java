/*
 * getElementValue installs this handler on an element after asking the element to resolve its
 * children through the model. On success it redraws the layer and hands the caller the element's
 * local link when the element is an ImageElement2, and null otherwise. On error it logs the code
 * and message and forwards both to the caller's optional callback.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import com.belrazo.binder.todo.ResourceLoader;
import com.belrazo.util.Log;
import com.syvilor.element.ImageElement2;
import com.syvilor.element.SvgElement;

final class SvgElementCallback implements ResourceLoader.LoadCallback<Void>
{
	private ResourceLoader.LoadCallback<String> callback;
	private SvgElement finalElement;
	private SvgLayer svgLayer;

	SvgElementCallback(SvgLayer svgLayer, ResourceLoader.LoadCallback<String> callback, SvgElement finalElement)
	{
		this.svgLayer = svgLayer;
		this.callback = callback;
		this.finalElement = finalElement;
	}

	@Override
	public void onSuccess(Void result)
	{
		svgLayer.invalidate();
		if (callback != null)
		{
			callback.onSuccess((finalElement instanceof ImageElement2)
					? ((ImageElement2) finalElement).getLocalLink() : null);
		}
	}

	@Override
	public void onError(int errCode, String errMsg)
	{
		Log.e("SvgLayer", "onError() called with: errorCode = {}, message = {}", errCode, errMsg);
		if (callback != null)
		{
			callback.onError(errCode, errMsg);
		}
	}
}
