/*
 * Merges the style-listener and layer contracts into one type that adds no members of its own.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.ui.annotation.pageview.comment.Layer;
import com.belrazo.binder.ui.annotation.pageview.zoom.StyleListener;

public interface AnnotationListener extends StyleListener, Layer {

}
