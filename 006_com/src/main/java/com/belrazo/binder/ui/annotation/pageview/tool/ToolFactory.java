/*
 * Maps an annotation type to a new tool instance and also serves as the path segment that closes a
 * path, labeled Z. The remaining static helpers do point geometry, density conversion, shape-code
 * checks and PNG file naming.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.syvilor.element.PathSegment;

public class ToolFactory implements PathSegment {
    public static Tool create(AnnotationType tool) {
        Tool vTool;
        // A null type throws here; LaserPointer and any unlisted type return null, so callers must
        // handle a missing tool.
        switch (tool) {
            case Line:
                vTool = new LineTool();
                break;
            case Rect:
                vTool = new RectTool();
                break;
            case Select:
                vTool = new SelectionTool();
                break;
            case Eraser:
                vTool = new EraserTool();
                break;
            case Ellipse:
                vTool = new EllipseTool();
                break;
            case Image:
                vTool = new ImageTool();
                break;
            case ArrowLine:
                vTool = new ArrowLineTool();
                break;
            case Highlight:
                vTool = new HighlightTool();
                break;
            case Points:
                vTool = new PointsTool();
                break;
            case Text:
                // Text annotations use ShapeTool and Sign uses FormFieldTool.
                vTool = new ShapeTool();
                break;
            case Signature:
                vTool = new SignatureTool();
                break;
            case AudioBubble:
                vTool = new AudioBubbleTool();
                break;
            case Sign:
                vTool = new FormFieldTool();
                break;
            case LaserPointer:
                vTool = null;
                break;
            default:
                vTool = null;
                break;
        }
        return vTool;
    }

    @Override
    public int getType() {
        return SegmentType.CLOSE;
    }

    @Override
    public String getLabel() {
        return "Z";
    }

    public static PointF midpoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2, (p2.y + p1.y) / 2);
    }

    public static float distance(PointF p1, PointF p2) {
        float dx = p1.x - p2.x, dy = p1.y - p2.y;
        // Euclidean distance; (0, 0) to (3, 4) gives 5.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static int dpToPx(Context con, float dp) {
        final float scale = con.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; at density 2.0, 10.3 dp gives
        // 20.6 + 0.5 = 21.1, so 21 px.
        return (int) ((dp * scale) + 0.5f);
    }

    public static boolean isShapeType(int type) {
        // True only for these five type codes.
        if (type == 60 || type == 70 || type == 80 || type == 90 || type == 100) {
            return true;
        }
        return false;
    }

    public static String ensurePngExtension(String outPath) {
        // Null or empty paths are returned as given.
        if (TextUtils.isEmpty(outPath)) {
            return outPath;
        }

        // The check ignores case, so photo.PNG is returned unchanged, photo becomes photo.png and
        // a.jpg becomes a.jpg.png.
        if (outPath.toLowerCase().endsWith(".png"))
            return outPath;
        return outPath + ".png";
    }
}
