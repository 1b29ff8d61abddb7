/*
 * Appends each (x, y) pair passed to its a method to the given PolylineShape, keeping the order of
 * the calls.
 */
package com.syvilor.element.parser;

import com.syvilor.element.PolylineShape;

import org.apache.a.b.g;
import org.apache.a.b.j;

final class PolylinePointHandler implements j {
	private PolylineShape polyline;

	public PolylinePointHandler(PolylineShape polyline) {
		this.polyline = polyline;
	}

	@Override
	public final void a(float x, float y) throws g {
		polyline.addPoint(x, y);
	}
}
