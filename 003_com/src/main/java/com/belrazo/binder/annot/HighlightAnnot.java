/*
 * Turns a freehand stroke into a half-transparent highlighter: after the base attributes are
 * applied, alpha becomes 127 and color and width come from the highlight keys, which must hold
 * Integer values or the unboxing throws.
 */
package com.belrazo.binder.annot;

import java.util.Hashtable;

public class HighlightAnnot extends FreehandAnnotation {

	@SuppressWarnings("unchecked")
	@Override
	public void applyAttributes(Hashtable<String, Object> attributes) {
		super.applyAttributes(attributes);
		this.setAlpha(127);
		super.setColor(((Integer)attributes.get("kBinderAnnotHighlightColorKey")).intValue());
		super.setStrokeWidth((float)((Integer)attributes.get("kBinderAnnotHighlightWeightKey")).intValue());
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Highlight;
	}
	
}
