/*
 * Appends each (x, y) pair passed to its a method to the given PolygonShape, in call order.
 */
package com.syvilor.element.parser;

import com.syvilor.element.PolygonShape;

import org.apache.a.b.g;
import org.apache.a.b.j;

final class PolygonPointHandler implements j {
	private PolygonShape polygon;

	public PolygonPointHandler(PolygonShape polygon) {
		this.polygon = polygon;
	}

	@Override
	public final void a(float x, float y) throws g {
		polygon.addPoint(x, y);
	}
}
