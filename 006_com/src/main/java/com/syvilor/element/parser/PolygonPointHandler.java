package com.syvilor.element.parser;

import com.syvilor.element.PolygonShape;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PointsHandler;

/**
 * Appends each received coordinate pair to the polygon in order.
 */
final class PolygonPointHandler implements PointsHandler {
	private PolygonShape polygon;

	public PolygonPointHandler(PolygonShape polygon) {
		this.polygon = polygon;
	}

	@Override
	public final void startPoints() throws ParseException {
	}

	@Override
	public final void point(float x, float y) throws ParseException {
		polygon.addPoint(x, y);
	}

	@Override
	public final void endPoints() throws ParseException {
	}
}
