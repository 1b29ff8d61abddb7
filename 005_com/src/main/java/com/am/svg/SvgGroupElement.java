/*
 * Models an SVG group: its children are the shapes, and the group adds one rotation and one
 * uniform scale, both pivoting on the center of the children's combined bounds. That center is
 * recomputed from the children whenever bounds, drawing or SVG output need it, so children's
 * positions define the group's geometry. Drawing, bounding-box calculation and the generated
 * "transform" attribute all apply the same pivot-based rotate and scale. Moving the group moves
 * every child, and resource queries and audio checks are answered by scanning the children.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SvgGroupElement extends SvgElement {

    /**
     * Angle in degrees (Canvas.rotate and SVG rotate both take degrees), turned about the
     * children's bounds center.
     */
    private float rotation = 0;// SVG属性
    /**
     * getBounds writes into this point's fields and tagGenerate replaces it, both using the
     * children's bounds, so a value from setCenterPt or translate holds only until one of them
     * runs.
     */
    protected PointF centerPt = new PointF();
    private float scale = 1;

    private View view = null;

    @Override
    public void copyWithElement(SvgElement element) {
        // Null or non-group input leaves this element unchanged.
        if (element == null || !(element instanceof SvgGroupElement)) {
            return;
        }
        SvgGroupElement g = (SvgGroupElement) element;
        super.copyWithElement(g);
        this.rotation = ((SvgGroupElement) element).rotation;
        // Copied into a new PointF so later in-place writes by getBounds do not reach the source;
        // the view reference, by contrast, is shared.
        this.centerPt = new PointF(((SvgGroupElement) element).centerPt.x, ((SvgGroupElement) element).centerPt.y);
        this.scale = ((SvgGroupElement) element).scale;
        this.view = ((SvgGroupElement) element).view;
    }

    @Override
    public Type getType() {
        return Type.svgGroup;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setCenterPt(PointF pt) {
        // The caller's object is stored as is, so getBounds will later overwrite its x and y.
        this.centerPt = pt;
    }

    public PointF getCenterPt() {
        return centerPt;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public RectF originalRectBeforeTranslate() {
        // Starts as an empty rect; RectF.union replaces an empty rect with the first non-empty
        // child bounds instead of stretching to the origin, and ignores empty child bounds. With
        // no drawable children the result stays (0,0,0,0).
        RectF oR = new RectF();
        List<SvgElement> childs = getChildrens();

        for (SvgElement ele : childs) {
            // 单个子元素出错时跳过，继续合并其余子元素
            try {
                // Audio children are left out, so they never shift the pivot used for rotation and
                // scale.
                if (!(ele instanceof SvgAudioElement))
                    oR.union(ele.getBounds());
            } catch (Exception ex) {

            }
        }
        return oR;
    }

    public Bitmap generateImageWithNoRotation() {
        return null;
    }

    @Override
    public void translate(float tx, float ty) {

        PointF pt = this.centerPt;
        // The center and every child move by the same offset, so the pivot keeps its place
        // relative to the children.
        this.centerPt = new PointF(pt.x + tx, pt.y + ty);
        for (SvgElement element : this.getChildrens()) {
            element.translate(tx, ty);
        }
    }

    /**
     * Canvas calls pre-concatenate, so a child point p is drawn at c + scale·rotate(p − c), with c
     * the children's bounds center. For example, with c = (100,50) and scale 2, the point (110,50)
     * lands at (120,50), while c itself stays fixed.
     */
    protected void applayDrawMatrix(Canvas canvas) {
        RectF oR = originalRectBeforeTranslate();

        PointF oCenterPt = new PointF(oR.centerX(), oR.centerY());

        canvas.translate(oCenterPt.x, oCenterPt.y);
        canvas.scale(this.scale, this.scale);
        canvas.rotate(this.rotation);
        canvas.translate(-oCenterPt.x, -oCenterPt.y);

    }


    @Override
    public RectF getBoundingRect() {
        return getBounds();
    }

    @Override
    public boolean hasResource() {
        // Only the gathered paths decide the answer; the links list is needed as an argument but
        // is discarded.
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<String> links = new ArrayList<String>();
        getResources(paths, links);
        return paths.size() > 0;
    }

    @Override
    public boolean getResources(ArrayList<String> paths, ArrayList<String> links) {
        if (paths != null && links != null) {
            List<SvgElement> elements = this.getChildrens();
            if (elements == null || elements.size() == 0) {
                return false;
            }
            for (SvgElement ele : elements) {
                // Each child gets fresh lists, so a child's paths are kept only if that child also
                // reported at least one link.
                ArrayList<String> copyPaths = new ArrayList<String>();
                ArrayList<String> copyLinks = new ArrayList<String>();
                ele.getResources(copyPaths, copyLinks);
                if (copyLinks.size() > 0) {
                    paths.addAll(copyPaths);
                    links.addAll(copyLinks);
                }
            }
            // Counts everything in links, including entries already in the list before this call.
            return links.size() > 0;
        }
        return false;
    }

    @Override
    public String otherSVGAttributeString() {
        if (otherAttributes != null && otherAttributes.size() != 0) {
            // The stored "transform" is deleted from the map itself, because tagGenerate always
            // writes its own transform from rotation and scale.
            otherAttributes.remove("transform");

            if (otherAttributes.size() == 0) {
                return "";
            } else {
                Boolean isFirst = true;
                StringBuffer buf = new StringBuffer();
                // Each pair gets a trailing space and the first a leading one too, e.g. {fill=red}
                // gives ` fill="red" `; every value must be a String or the cast fails.
                for (Map.Entry entry : otherAttributes.entrySet()) {
                    Object key = entry.getKey();
                    String val = (String) entry.getValue();
                    if (isFirst) {
                        isFirst = false;
                        buf.append(String.format(Locale.US, " %s=\"%s\" ", key, val));
                    } else {
                        buf.append(String.format(Locale.US, "%s=\"%s\" ", key, val));
                    }
                }
                return buf.toString();
            }
        } else {
            return "";
        }
    }


    @Override
    public String tagGenerate() {
        StringBuffer outString = new StringBuffer();
        outString.append("<g ");
        String attr = otherSVGAttributeString();
        if (attr.length() > 0) {
            outString.append(attr);// append 属性
        }
        // <g rotate translate scale>

        RectF originalRect = this.originalRectBeforeTranslate();

        PointF orgCenter = new PointF(originalRect.centerX(), originalRect.centerY());
        // The pivot is reset to the children's current center so the output matches what draw
        // renders.
        this.setCenterPt(orgCenter);
        // translate(cx·(1−s), cy·(1−s)) followed by scale(s) scales about the center: with center
        // (100,50) and s = 2 the offset is (−100,−50), and (100,50) maps to (200−100, 100−50) =
        // (100,50).
        String translateFormat = String.format(Locale.US, " transform=\"rotate(%.3f, %.3f, %.3f) translate(%.3f, %.3f) scale(%.3f)\"",
                this.getRotation(),
                this.getCenterPt().x,
                this.getCenterPt().y,
                this.getCenterPt().x * (1.0 - this.getScale()),
                this.getCenterPt().y * (1.0 - this.getScale()),
                this.getScale());
        outString.append(translateFormat);
        if (getId() != null && getId().length() > 0) {
            String format = String.format(Locale.US, " id=\"%s\" ", this.getId());
            outString.append(format);
        }
        outString.append(">");
        if (this.getChildrens() != null && this.getChildrens().size() > 0) {

            for (SvgElement element : this.getChildrens()) {
                String eleString = element.tagGenerate();

                if (eleString != null && eleString.length() != 0) {
                    outString.append(eleString);
                }

            }
        }
        outString.append(" </g>");
        return outString.toString();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, false);
    }

    protected void draw(Canvas canvas, boolean selected) {
        if (!canDraw()) {
            return;
        }

        // save/restore confines the group matrix to this group's children.
        canvas.save();

        applayDrawMatrix(canvas);

        List<SvgElement> elements = getChildrens();
        for (SvgElement element : elements) {

            boolean isEleHidden = element.isHidden();
            // Each child is unhidden just for this call, so children flagged hidden still appear
            // as part of the group; the flag is put back afterward.
            element.setHidden(false);
            if (element.getShapeDrawStyle() == ShapeDrawStyle.Image && selected) {
                ((SvgImageElement) element).drawSelected(canvas, element.getBackgroundPaint());
            } else {
                element.draw(canvas);
            }
            element.setHidden(isEleHidden);
        }
        canvas.restore();
    }

    public Boolean hasAudioObject() {
        List<SvgElement> elements = getChildrens();
        for (SvgElement element : elements) {
            // Only direct children are checked, not children of nested groups.
            if (element instanceof SvgAudioElement) {
                return true;
            }
        }
        return false;
    }

    public void startAnimation() {
    }

    public void stopAnimation() {

    }

    /**
     * 获取 bounds
     */
    @Override
    public RectF getBounds() {
        // Translation does not change size, so only the rotated and scaled width and height of the
        // child bounds are used, re-centered on the unrotated center. A 100×50 box with rotation
        // 90 and scale 2 becomes 100×200 around the same center.
        RectF orgRt = originalRectBeforeTranslate();
        RectF rt = new RectF();

        Matrix mat = new Matrix();
        mat.postRotate(this.rotation);

        // Writes into the existing point, so any object handed in through setCenterPt changes too.
        this.centerPt.x = orgRt.centerX();
        this.centerPt.y = orgRt.centerY();

        mat.postTranslate(centerPt.x, centerPt.y);
        mat.postScale(this.scale, this.scale);

        mat.mapRect(rt, orgRt);

        float w = rt.width();
        float h = rt.height();

        return new RectF(centerPt.x - w / 2,
                centerPt.y - h / 2,
                centerPt.x + w / 2,
                centerPt.y + h / 2);
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    public SvgAudioBubbleElement toAudioBubble() {
        // Produces a new element from this group's state, as copied by SvgAudioBubbleElement's own
        // copyWithElement.
        SvgAudioBubbleElement bubbleElement = new SvgAudioBubbleElement();
        bubbleElement.copyWithElement(this);
        return bubbleElement;
    }
}
