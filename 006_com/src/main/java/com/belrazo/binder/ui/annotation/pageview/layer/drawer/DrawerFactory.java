/*
 * Maps a drawing tool to a newly created drawer, so two selections of the same tool never share
 * drawer state; some tools yield no drawer.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

public class DrawerFactory {

    public static IDrawer getDrawer(ShapeDrawStyle tool) {
        // A null tool throws NullPointerException when the switch runs.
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
            // Points maps to PenDrawer and Highlight maps to MarkerDrawer.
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
            // LaserPointer and any unlisted tool return null, so callers must handle having no
            // drawer.
            case LaserPointer:
                return null;
            default:
                return null;
        }
    }

}
