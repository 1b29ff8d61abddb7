package com.syvilor.element.parser;

import com.syvilor.element.PolylineShape;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PointsHandler;

/**
 * Appends each received coordinate pair to the polyline in order.
 */
final class PolylinePointHandler implements PointsHandler {
	private PolylineShape polyline;

	public PolylinePointHandler(PolylineShape polyline) {
		this.polyline = polyline;
	}

	@Override
	public final void startPoints() throws ParseException {
	}

	@Override
	public final void point(float x, float y) throws ParseException {
		polyline.addPoint(x, y);
	}

	@Override
	public final void endPoints() throws ParseException {
	}
}
