package com.belrazo.binder.page;

import android.graphics.Point;

/**
 * A parent view that converts a movable icon's position into its own coordinates.
 */
public interface MovableIconContainer {
	public void adjustPosition(Point position);
}
