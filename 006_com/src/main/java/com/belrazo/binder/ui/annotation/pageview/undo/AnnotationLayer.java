/*
 * Empty marker interface naming the layer that an undoable action belongs to.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

public interface AnnotationLayer {
}
