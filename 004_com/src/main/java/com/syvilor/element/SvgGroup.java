/*
 * Groups child elements under one rotation and scale, applied about the centre of the children's
 * combined bounds. Drawing, bounds and SVG output each recompute that centre from the children
 * through getChildrenBounds. computeBounds and toSvg also store it as the pivot. draw wraps the
 * children in a saved canvas transform, translate2 moves the pivot and every child, and binding
 * collection gathers paths from the children only.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class SvgGroup extends SvgElement {

    private int rotation = 0;
    private PointF pivot = new PointF();
    private float scale = 1f;
    private View view = null;

    @Override
    public void copyFrom(SvgElement e) {
        // A null or non-group source is ignored entirely, leaving even the inherited fields
        // untouched.
        if (e == null || !(e instanceof SvgGroup)) {
            return;
        }
        SvgGroup g = (SvgGroup) e;
        super.copyFrom(e);
        rotation = g.rotation;
        // pivot is shared by reference with g. computeBounds edits it in place, which moves g's
        // pivot too, while translate2 and toSvg swap in a new object.
        pivot = g.pivot;
        scale = g.scale;
        view = g.view;
    }

    @Override
    public ElementType getType() {
        return ElementType.svgGroup;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setPivot(PointF pivot) {
        this.pivot = pivot;
    }

    public PointF getPivot() {
        return pivot;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public RectF getChildrenBounds() {
        // Starts empty, and RectF.union adopts the first non-empty child rect and then grows.
        // Children with empty bounds add nothing, and no children give (0,0,0,0).
        RectF childrenBounds = new RectF();
        for (SvgElement e : getChildren()) {
            try {
                childrenBounds.union(e.computeBounds());
            } catch (Exception ex) {
                // Skip children whose bounds cannot be computed
            }
        }
        return childrenBounds;

    }

    @Override
    public void translate2(float dx, float dy) {
        // A new PointF is built so that a pivot shared with a copy is not moved as well.
        pivot = new PointF(pivot.x + dx, pivot.y + dy);
        for (SvgElement e : getChildren()) {
            e.translate2(dx, dy);
        }
    }

    private void applyTransform(Canvas canvas) {
        Matrix m = new Matrix();
        RectF rect = getChildrenBounds();
        // The pivot here is the centre of the children's bounds, not the pivot field; the canvas
        // is scaled, then rotated about that point.
        PointF pivot = new PointF(rect.centerX(), rect.centerY());
        canvas.translate(pivot.x, pivot.y);
        canvas.scale(scale, scale);
        canvas.rotate(rotation);
        canvas.translate(-pivot.x, -pivot.y);
    }

    @Override
    public RectF getBounds() {
        return computeBounds();
    }

    @Override
    public boolean hasBindings() {
        ArrayList<String> equs = new ArrayList<String>();
        ArrayList<String> files = new ArrayList<String>();
        collectBindings(equs, files);
        return equs.size() > 0;
    }

    @Override
    public boolean collectBindings(ArrayList<String> equalities, ArrayList<String> files) {
        if (equalities == null || files == null) return false;
        ArrayList<SvgElement> children = getChildren();
        if (children == null || children.size() == 0) return false;
        for (SvgElement child : children) {
            // Fresh lists are used for each child, so a child that reports equalities but no files
            // adds nothing to the caller's lists.
            ArrayList<String> newEqs = new ArrayList<String>();
            ArrayList<String> newFiles = new ArrayList<String>();
            child.collectBindings(newEqs, newFiles);
            if (newFiles.size() > 0) {
                equalities.addAll(newEqs);
                files.addAll(newFiles);
            }
        }
        // This also counts entries the caller passed in, so a non-empty files list yields true
        // even if no child added one.
        return files.size() > 0;
    }

    @Override
    public String getAttributeString() {
        // Any transform entry is removed from the map itself, and copies sharing the map see the
        // removal too; toSvg always writes its own transform.
        if (attributes == null || attributes.size() == 0) return "";
        // Remove the transform
        attributes.remove("transform");

        if (attributes.size() == 0) return "";
        Boolean first = true;
        StringBuffer attrs = new StringBuffer();
        for (Map.Entry<String, String> mapEntry : attributes.entrySet()) {
            String key = mapEntry.getKey();
            String value = mapEntry.getValue();
            if (first) {
                first = false;
                attrs.append(String.format(" %s=\"%s\" ", key, value));
            } else {
                attrs.append(String.format("%s=\"%s\" ", key, value));
            }
        }
        return attrs.toString();
    }

    @Override
    public String toSvg() {
        StringBuffer svgBuffer = new StringBuffer();
        svgBuffer.append("<g ");
        String attrString = getAttributeString();
        if (attrString.length() > 0) {
            svgBuffer.append(attrString);
        }
        RectF rect = getChildrenBounds();
        PointF pivot = new PointF(rect.centerX(), rect.centerY());
        setPivot(pivot);
        // translate(p*(1-s)) followed by scale(s) scales about the pivot: with pivot (50,25) and
        // scale 2 the translate is (-50,-25), so the pivot maps to itself. Rotation about the same
        // pivot is then applied on top.
        svgBuffer.append(String.format(Locale.US,
                " transform=\"rotate(%.3f, %.3f, %.3f) translate(%.3f, %.3f) scale(%.3f)\"",
                getRotation(),
                getPivot().x, getPivot().y,
                getPivot().x * (1.0 - getScale()),
                getPivot().y * (1.0 - getScale()),
                getScale()));
        if (getElementId() != null && getElementId().length() > 0) {
            svgBuffer.append(" id=\"");
            svgBuffer.append(getElementId());
            svgBuffer.append("\" ");
        }

        svgBuffer.append(">");
        if (getChildren() != null && getChildren().size() > 0) {
            for (SvgElement e : getChildren()) {
                String svg = e.toSvg();
                if (svg != null && svg.length() != 0) {
                    svgBuffer.append(svg);
                }

            }
        }
        svgBuffer.append(" </g>");
        return svgBuffer.toString();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!shouldDraw()) return;
        canvas.save();
        applyTransform(canvas);
        for (SvgElement e : getChildren()) {
            // drawDisabled is cleared for the call and restored afterwards, so children draw here
            // even when they are disabled on their own; hidden children still skip themselves.
            boolean old = e.isDrawDisabled();
            e.setDrawDisabled(false);
            e.draw(canvas);
            e.setDrawDisabled(old);
        }
        canvas.restore();
    }

    public Boolean hasMediaChild() {
        for (SvgElement e : getChildren()) {
            if (e instanceof SvgMedia) return true;
        }
        return false;
    }

    @Override
    public RectF computeBounds() {
        RectF childrenBounds = getChildrenBounds();
        RectF transformedBounds = new RectF();
        Matrix m = new Matrix();
        // Translation does not change size, so only rotation and scale shape the result, and the
        // rotated, scaled size is re-centred on the children's centre. Children bounds
        // (0,0,100,50) with rotation 90 and scale 2 give a 100 by 200 box, which becomes
        // (0,-75,100,125).
        m.postRotate(rotation);
        // The pivot field is overwritten in place on every bounds query.
        pivot.x = childrenBounds.centerX();
        pivot.y = childrenBounds.centerY();
        m.postTranslate(pivot.x, pivot.y);
        m.postScale(scale, scale);

        m.mapRect(transformedBounds, childrenBounds);
        float w0 = transformedBounds.width();
        float h0 = transformedBounds.height();
        return new RectF(pivot.x - w0 / 2, pivot.y - h0 / 2, pivot.x + w0 / 2,
                pivot.y + h0 / 2);
    }
}
