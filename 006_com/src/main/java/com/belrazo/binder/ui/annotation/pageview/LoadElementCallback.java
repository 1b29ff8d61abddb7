/*
 * Carries a view and an element id through an asynchronous resource load. On success with a
 * non-empty string link, it sets that link on the drawing layer's selected image element, but only
 * if that element still has the same id, rebuilds its path and redraws the layer. Errors are only
 * logged.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.text.TextUtils;

import com.belrazo.binder.todo.ResourceLoader;
import com.belrazo.util.Log;
import com.syvilor.element.ImageElement2;
import com.syvilor.element.SvgElement;

class LoadElementCallback implements ResourceLoader.LoadCallback {
    private AnnotationView view;
    private String id;

    LoadElementCallback(AnnotationView annotationView, String loadId) {
        view = annotationView;
        id = loadId;
    }

    @Override
    public final void onError(int errorCode, String message) {
        Log.e(AnnotationView.TAG, "loadResourceForElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
    }

    @Override
    public final void onSuccess(final Object link) {
        // The link object is cast to String. Nothing is updated or redrawn when it is empty or
        // null.
        String localLink = (String) link;
        if (view.annotationLayer != null && !TextUtils.isEmpty(localLink)) {
            SvgElement svgElement = view.annotationLayer.getSelectedElement();
            if (svgElement != null && id.equals(svgElement.getUniqueId()) && svgElement instanceof ImageElement2) {
                ((ImageElement2) svgElement).setLocalLink(localLink);
                svgElement.updatePath();
            }
            view.annotationLayer.invalidate();
        }
    }
}
