/*
 * Maps each drawing tool style to a drawer, building a new instance on every call so no drawer
 * state is shared between calls.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

public class DrawerFactory {

    /**
     * Returns null for LaserPointer and for any style without a case, so callers must check for
     * null; a null tool throws NullPointerException at the switch.
     */
    public static IDrawer getDrawer(ShapeDrawStyle tool) {
        switch (tool) {
            case Line:
                return new LineDrawer();
            case Rect:
                return new RectDrawer();
            case Select:
                return new SelectDrawer();
            case Eraser:
                return new EraserDrawer();
            case Ellipse:
                return new EllipseDrawer();
            case Image:
                return new ImageDrawer();
            case ArrowLine:
                return new ArrowLineDrawer();
            case Points:
                return new PenDrawer();
            case Highlight:
                return new MarkerDrawer();
            case Text:
                return new TextDrawer();
            case Signature:
                return new SignatureDrawer();
            case AudioBubble:
                return new AudioBubbleDrawer();
            // LaserPointer yields no drawer, the same result as an unmatched style.
            case LaserPointer:
                return null;
            case Sign:
                return new SignDrawer();
        }

        return null;
    }
}
