/*
 * Declares the drawing calls a screen-share provider offers for annotations: a pointer indicator
 * at a point, erasing at a point, and drawing an element from an event kind, a packed colour, a
 * width and a point list. The nested enum gives each event kind a numeric code.
 */
package com.belrazo.meetsdk.screenshare;

import android.graphics.Point;

import com.belrazo.meetsdk.ScreenShareProvider;

import java.util.List;

public interface AnnotationProvider extends ScreenShareProvider {

    void showIndicator(Point point, int color);
    void eraseAt(Point point);
    void drawElement(AnnotationEventType annotationEventType, int color, int width, List<Point> pointList);

    enum AnnotationEventType {
        DS_ANNOTATIONEVENT_NONE(0),
        DS_ANNOTATIONEVENT_INDICATOR(1),
        DS_ANNOTATIONEVENT_ERASER(2),
        DS_ANNOTATIONEVENT_REDO(3),
        DS_ANNOTATIONEVENT_UNDO(4),
        DS_ANNOTATIONEVENT_CLEAR(5),

        /**
         * Codes jump from 5 to 11; the drawing kinds used by drawElement start at 11.
         */
        DS_ANNOTATIONEVENT_STROKE_POINTS(11),
        DS_ANNOTATIONEVENT_FILL_POINTS(12),
        DS_ANNOTATIONEVENT_STROKE_RECTANGLE(13),
        DS_ANNOTATIONEVENT_FILL_RECTANGLE(14),
        DS_ANNOTATIONEVENT_STROKE_ELLIPSE(15),
        DS_ANNOTATIONEVENT_FILL_ELLIPSE(16);

        private int value;

        AnnotationEventType(int value) {
            this.value = value;
        }
    }

}
