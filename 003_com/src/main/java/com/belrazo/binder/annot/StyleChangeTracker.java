/*
 * Holds one style snapshot and, through compareWith, sets change flags by comparing it against
 * another snapshot. Every flag starts true, so a tracker that has never been compared reports each
 * change as pending.
 */
package com.belrazo.binder.annot;

public class StyleChangeTracker {
	
	public String colorKey;
	public int width;
	public int height;
	public boolean filled;
	public boolean dashed;
	public String fontName;
	public boolean enabled;	
	
	private boolean sizeChanged = true;	
	private boolean dashedChanged = true;
	private boolean fillChanged = true;
	private boolean colorChanged = true;
	
	public StyleChangeTracker(boolean enalbed) {
		this.enabled = enalbed;
	}
	
	public boolean isSizeChanged() {
		return sizeChanged;
	}
	
	public boolean isFillChanged() {
		return fillChanged;
	}
	
	public void compareWith(StyleChangeTracker other) {
		if (other == null) return;
		
		if (other.colorKey != null) {
			if (!other.colorKey.equals(this.colorKey)) {
				colorChanged = true;
			} else {
				colorChanged = false;
			}
		} else {
			if (this.colorKey != null) {
				colorChanged = true;
			} else {
				colorChanged = false;
			}
		}
		
		// Size counts as changed when heights differ or fonts differ, and, with enabled set, also
		// whenever the color changed; for example, equal heights and fonts but colorKey "a" versus
		// "b" give a size change. Width is not compared.
		if (other.height != this.height) {
			sizeChanged = true;
		} else {
			if (this.enabled) {
				sizeChanged = colorChanged;
			} else {
				sizeChanged = false;
			}
		}
		
		if (other.fontName != null) {
			if (!other.fontName.equals(this.fontName)) {
				sizeChanged = true;
			}
		} else {
			if (this.fontName != null) {
				sizeChanged = true;
			}
		}

		// Filled is not compared, so isFillChanged keeps its initial true value.
		dashedChanged = other.dashed == this.dashed ? false : true;
	}
}
