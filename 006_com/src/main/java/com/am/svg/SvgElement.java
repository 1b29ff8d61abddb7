/*
 * Base class for a tree of SVG shapes, holding style, geometry, selection handles and tap handling
 * shared by every concrete element. Subclasses build their outline in generatePath, and getBounds,
 * setPath, drawing, hit testing and redraw areas all work from that path. Explicit colors take
 * precedence over colors parsed from an inline style string by the nested StyleSheet. Children and
 * the parent link form a tree: the cache flag, model callback and resource loading are pushed down
 * to children, while the unique id and the effective cache flag are resolved upward through
 * parents. SVGEvent carries a tap through onEvent to the element whose attributes name a matching
 * click action.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SvgElement extends PageSVGElement implements Serializable {
    private static final long serialVersionUID = -538568680917360098L;
    private static final String TAG = "SvgElement";
    protected ModelCallback mModelCallback;

    /**
     * The shallow copy from super.clone is passed through copyWithElement so that the bounding
     * rect and the children are copied rather than shared; dynamic dispatch runs the subclass's
     * copyWithElement as well.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SvgElement svgElement = (SvgElement) super.clone();
        if (svgElement != null) {
            svgElement.copyWithElement(this);
        }
        return svgElement;
    }

    /**
     * Returns null when cloning throws; the error is only logged.
     */
    public SvgElement cloneElement() {
        SvgElement tmpElement = null;
        try {
            tmpElement = (SvgElement) this.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "cloneElement: ", e);
        }
        return tmpElement;
    }

    /**
     * Copies every field of another into this element. Children are cloned recursively through
     * cloneElement and reparented to this element, so the two trees do not share child objects.
     */
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        id = another.id;
        mUniqueId = another.mUniqueId;
        styleSheet = another.styleSheet;
        boundingRect = another.boundingRect == null ? null : new RectF(another.boundingRect);
        strokeColor = another.strokeColor;
        strokeAlpha = another.strokeAlpha;
        strokeCap = another.strokeCap;
        strokeWidth = another.strokeWidth;
        fillColor = another.fillColor;
        // path, styleSheet and otherAttributes are assigned by reference, so the copy and the
        // source share those objects. Rewinding the path on one shows on the other; boundingRect
        // is copied.
        path = another.path;
        deleted = another.deleted;
        // When another has no child list, this element's own list is left unchanged rather than
        // cleared.
        if (another.childrens != null) {
            childrens = new ArrayList<SvgElement>();
            for (SvgElement element : another.childrens) {
                SvgElement newElement = element.cloneElement();
                // setParent takes an SvgGroupElement, so this is cast; only an element that has
                // children reaches this line.
                newElement.setParent((SvgGroupElement) this);
                childrens.add(newElement);
            }
        }
        otherAttributes = another.otherAttributes;
        mCacheLargeResourceForRedraw = another.mCacheLargeResourceForRedraw;
    }

    public void setParent(SvgGroupElement parent) {
        this.parent = parent;
    }

    public SvgGroupElement getParent() {
        return this.parent;
    }

    /**
     * Sets the flag on this element and on every descendant, recursively.
     */
    public void setCacheLargeResourceForRedraw(boolean cacheFlag) {
        mCacheLargeResourceForRedraw = cacheFlag;
        if (getChildrens() != null) {
            for (SvgElement child : childrens) {
                child.setCacheLargeResourceForRedraw(cacheFlag);
            }
        }
    }

    /**
     * The effective flag is true when this element or any ancestor has it set. For example, a
     * child set to false inside a group set to true reports true.
     */
    public Boolean getCacheLargeResourceForRedraw() {
        if (getParent() != null) {
            return mCacheLargeResourceForRedraw
                    || getParent().getCacheLargeResourceForRedraw();
        }
        return mCacheLargeResourceForRedraw;
    }

    public void setChildens(ArrayList<SvgElement> childs) {
        this.childrens = childs;
    }

    public ArrayList<SvgElement> getChildrens() {
        return this.childrens;
    }

    public void setOtherAttributes(Map<String, String> attributes) {
        this.otherAttributes = attributes;
    }

    public Map<String, String> getOtherAttributes() {
        return this.otherAttributes;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public StyleSheet getStyles() {
        return this.styleSheet;
    }

    /**
     * An explicitly set color wins; otherwise the style sheet's "fill" entry is parsed. A null
     * result means there is no fill, so getFillPaint returns null and drawing skips the fill.
     */
    public Integer getFillColor() {
        if (this.fillColor != null) {
            return this.fillColor;
        }
        return this.styleSheet == null ? null : styleSheet.getColor("fill");
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Resolved like the fill color. A non-null result also makes getBounds grow the bounds by the
     * stroke width.
     */
    public Integer getStrokeColor() {
        if (this.strokeColor != null) {
            return this.strokeColor;
        }
        return this.styleSheet == null ? null : styleSheet.getColor("stroke");
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Integer getStrokeAlpha() {
        return this.strokeAlpha;
    }

    public void setStrokeAlpha(Integer alpha) {
        this.strokeAlpha = alpha;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public Paint.Cap getStrokeCap() {
        return this.strokeCap;
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        this.strokeCap = strokeCap;
    }

    /**
     * Replaces the whole sheet, so entries from an earlier style string are lost; a null string
     * gives an empty sheet.
     */
    public void setStyle(String style) {
        styleSheet = new StyleSheet(style);
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the stored rect.
     */
    public RectF getBoundingRect() {
        return new RectF(boundingRect);
    }

    public void setBoundingRect(RectF boundingRect) {
        this.boundingRect = boundingRect;
    }

    /**
     * Refreshes the stored bounding rect in place from getBounds; the path is already set, so
     * getBounds does not call generatePath. A null path empties the rect instead.
     */
    public void setPath(Path newPath) {
        this.path = newPath;
        if (this.path != null) {
            if (this.boundingRect == null) {
                this.boundingRect = new RectF();
            }
            this.boundingRect.set(getBounds());
        } else if (this.boundingRect != null) {
            this.boundingRect.setEmpty();
        }
    }

    public Path getPath() {
        return this.path;
    }

    public Type getType() {
        return Type.svgPath;
    }

    public boolean deleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String otherSVGAttributeString() {
        return "";
    }

    @Override
    public String svgAttributes() {
        return "";
    }

    public String tagGenerate() {
        return "";
    }

    @Override
    public void setPageElement(BinderPageElement element) {
        super.setPageElement(element);
        if (this.childrens != null) {
            loadResources(element);
        }
    }

    /**
     * Every child is asked, with no early exit, and the result is true if any child reported true;
     * an element without children returns false.
     */
    @Override
    public boolean loadResources(BinderPageElement pageElement) {
        boolean ret = false;
        if (childrens != null && childrens.size()>0) {
            for (SvgElement element : childrens) {
                if (element.loadResources(pageElement)) {
                    ret = true;
                }
            }
            return ret;
        }
        return false;
    }

    /**
     * Builds a new anti-aliased fill paint on each call and nothing is cached; the caller skips
     * filling on null.
     */
    Paint getFillPaint() {
        Integer fillColor = this.getFillColor();
        if (fillColor != null) {
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            return fillPaint;
        }
        return null;
    }

    /**
     * The stroke alpha is applied after the color, so it replaces whatever alpha the resolved
     * color carried.
     */
    Paint getStrokePaint() {
        Integer strokeColor = this.getStrokeColor();
        if (strokeColor != null) {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setAlpha(strokeAlpha);
            strokePaint.setStrokeCap(strokeCap);
            return strokePaint;
        }
        return null;
    }

    /**
     * Called once parsing has set the attributes, so the path is built from the final values.
     */
    public void finishParser() {
        generatePath();
    }

    /**
     * Subclasses override this to build path; in the base class the path stays null, and getBounds
     * then yields an empty rect.
     */
    public void generatePath() {
    }

    /**
     * Builds the path lazily if needed. The path's exact bounds are then grown by the full stroke
     * width on each side when a stroke color resolves. For example, a circle at (50, 50) with
     * radius 10 and stroke width 2 gives (38, 38, 62, 62).
     */
    @Override
    public RectF getBounds() {
        if (path == null) {
            generatePath();
        }
        RectF rect = new RectF();
        if (path != null) {
            path.computeBounds(rect, true);
        }
        if (this.getStrokeColor() != null) {
            rect.inset(-strokeWidth, -strokeWidth);
        }
        return rect;
    }

    /**
     * The float bounds are rounded outward to whole pixels first. For example, (38, 38, 62, 62)
     * with scaleFactor 1 gives a handle size of 16 + 1 = 17, so the result is (21, 21, 79, 79).
     */
    public Rect getBoundsForRedraw() {
        Rect rect = new Rect();
        this.getBounds().roundOut(rect);
        // Leave room for the selection handles drawn around the element
        int handleSize = Math.round(mSelectOuterCircleR * scaleFactor) + 1;
        rect.left -= handleSize;
        rect.top -= handleSize;
        rect.right += handleSize;
        rect.bottom += handleSize;
        return rect;
    }

    /**
     * scaleFactor is replaced while strokeWidth is multiplied. Two calls of scale(2) therefore
     * leave scaleFactor at 2 and strokeWidth at four times its starting value.
     */
    public void scale(float factor) {
        scaleFactor = factor;
        strokeWidth *= factor;
    }

    /**
     * The geometry operations here and below do nothing in the base class; subclasses override the
     * ones they support.
     */
    public void scaleWithFixedCenter(float factor) {
    }

    public void rotate(int rotation) {

    }

    @Override
    public void translate(float x, float y) {

    }

    @Override
    public void dragAdjustByOffset(RectF boundsAdjust, float xAdjust, float yAdjust, DetailTouchPhase detail) {

    }

    /**
     * Hidden or deleted elements are skipped by draw.
     */
    public boolean canDraw() {
        return !(isHidden() || deleted);
    }

    public void draw(Canvas canvas) {
    }

    /**
     * Receives the attribute key whose value matched the click name in onEvent; it does nothing in
     * the base class.
     */
    void doAction(String action, View inView) {

    }

    /**
     * Builds the name "<svgIdentify>.click" and looks for an attribute value equal to it, ignoring
     * case. This element's own attributes are checked first, then each direct child's in order,
     * and the first match runs doAction with its attribute key. Grandchildren are not searched.
     * For example, svgIdentify "btn" matches a value of "BTN.click".
     */
    public boolean onEvent(SVGEvent event) {
        if (event != null && event.svgIdentify != null) {
            // sourceSvg is recorded whenever an identifier is present, even if nothing matches.
            event.sourceSvg = this;
            String clickName = String.format(Locale.US, "%s.click", event.svgIdentify);
            boolean handled = false;
            if(otherAttributes!=null && otherAttributes.size()>0) {
                Iterator iter = otherAttributes.entrySet().iterator();
                String keyMatched = null;
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Object key = entry.getKey();
                    Object val = entry.getValue();
                    String value = (String) val;
                    if (value.equalsIgnoreCase(clickName)) {
                        keyMatched = (String) key;
                        break;
                    }
                }
                if (keyMatched != null) {
                    event.handledSvg = this;
                    doAction(keyMatched, event.view);
                    return true;
                }
            }
            // With no own match and no children, the result is false.
            if (childrens == null) {
                return handled;
            }
            for (SvgElement element : childrens) {
                Map<String, String> attributes = element.getOtherAttributes();
                if (attributes == null) {
                    continue;
                }
                String keyMatched = null;
                Iterator iter = attributes.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Object key = entry.getKey();
                    Object val = entry.getValue();
                    String value = (String) val;
                    if (value.equalsIgnoreCase(clickName)) {
                        keyMatched = (String) key;
                        break;
                    }
                }
                if (keyMatched != null) {
                    handled = true;
                    event.handledSvg = element;
                    element.doAction(keyMatched, event.view);
                    break;
                }
            }
            return handled;
        }
        return false;
    }

    /**
     * Holds an inline style string as a map from property name to value.
     */
    public static class StyleSheet implements Serializable {
        private static final long serialVersionUID = -8075837481509099270L;
        HashMap<String, String> styleMap;

        private StyleSheet(String string) {
            styleMap = new HashMap<String, String>();
            if (string == null) return;
            // Entries are separated by ';' and written as "name:value" or "name=value"
            String styles[] = string.split(";");
            for (String s : styles) {
                // A part with exactly one ':' is split on it; otherwise '=' is tried. A part that
                // yields neither two pieces, such as "a:b:c" or "name:" with an empty value, is
                // dropped.
                String[] style = s.split(":");
                if (style.length == 2) {
                    styleMap.put(style[0].trim(), style[1].trim());
                } else {
                    style = s.split("=");
                    if (style.length == 2) {
                        styleMap.put(style[0].trim(), style[1].trim());
                    }
                }
            }
        }

        public String getStyle(String style) {
            return styleMap.get(style);
        }

        /**
         * Accepts "#rgb", "#rrggbb", "rgb(r,g,b)" and "rgba(r,g,b,a)"; a missing entry, any other
         * form or a parse failure gives null. "rgba(" cannot match the "rgb(" test because the
         * fourth character differs.
         */
        public Integer getColor(String name) {
            String value = styleMap.get(name);
            if (value == null) {
                return null;
            }
            if (value.startsWith("#")) {
                int c;
                try {
                    String hex = value.substring(1);
                    if (hex.length() == 3) { // Expand shorthand form such as "f0a" to "ff00aa"
                        hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                                + hex.charAt(2) + hex.charAt(2);
                    }
                    // For example, "#f0a" expands to "ff00aa", which parses to 0xFF00AA and is
                    // returned as 0xFFFF00AA.
                    c = Integer.parseInt(hex, 16);
                    return this.normilizeColor(c);
                } catch (NumberFormatException nfe) {
                    return null;
                }
            } else if (value.startsWith("rgb(")) {
                // For example, "rgb(255, 0, 0)" is reduced to "255,0,0", packed to 0xFF0000 and
                // returned as opaque red, 0xFFFF0000.
                String subString = value.substring(4);
                subString = subString.replace(")", "");
                subString = subString.replace(" ", "");
                subString = subString.replace("\t", "");
                subString = subString.replace("\n", "");
                try {
                    String[] rgb = subString.split(",");
                    if (rgb.length != 3) {
                        return null;
                    }
                    int r = Integer.parseInt(rgb[0], 10);
                    int g = Integer.parseInt(rgb[1], 10);
                    int b = Integer.parseInt(rgb[2], 10);
                    return this.normilizeColor(r << 16 | g << 8 | b);

                } catch (NumberFormatException nfe) {
                    return null;
                }
            } else if (value.startsWith("rgba(")) {
                String subString = value.substring(5);
                subString = subString.replace(")", "");
                subString = subString.replace(" ", "");
                subString = subString.replace("\t", "");
                subString = subString.replace("\n", "");
                try {
                    String[] rgb = subString.split(",");
                    if (rgb.length != 4) {
                        return null;
                    }
                    int r = Integer.parseInt(rgb[0], 10);
                    int g = Integer.parseInt(rgb[1], 10);
                    int b = Integer.parseInt(rgb[2], 10);
                    // For example, an alpha of 0.5 gives Math.round(127.5) = 128.
                    int alpha = Math.round(Float.parseFloat(rgb[3]) * 255);
                    // The alpha value, from 0 to 1, is scaled to a byte, shifted into the top byte
                    // and not passed through normilizeColor, so an alpha of 0 stays transparent.
                    return alpha << 24 | r << 16 | g << 8 | b;

                } catch (NumberFormatException nfe) {
                    return null;
                }
            } else {
                return null;
            }
        }

        // A color without alpha bits is treated as fully opaque
        private Integer normilizeColor(int color) {
            // For example, 0x00FF00 becomes 0xFF00FF00. A color that already has any alpha bit set
            // is returned unchanged.
            if ((color & 0xFF000000) == 0)
                color |= 0xFF000000;
            return color;
        }

        /**
         * Writes only the red, green and blue channels, so the alpha is dropped; null is written
         * as black.
         */
        public static String color2SVGColor(Integer color) {
            if (color == null) {
                return "rgb(0,0,0)";
            }
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            return String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
    }

    /**
     * Carries one tap through onEvent. sourceSvg is the element the event was sent to, and
     * handledSvg is the element whose action ran.
     */
    public static class SVGEvent {
        public enum SVGEventType {SVG_EVENT_TYPE_TAP}

        public SVGEventType eventType;
        public PointF location;
        public String svgIdentify;
        public boolean handled;
        public SvgElement sourceSvg;
        public SvgElement handledSvg;
        public View view;

        public SVGEvent() {
        }

        /**
         * Factory for a tap event with every reference cleared; location is left null for the
         * caller to set.
         */
        public static SVGEvent event() {
            SVGEvent eventRet = new SVGEvent();
            eventRet.eventType = SVGEventType.SVG_EVENT_TYPE_TAP;
            eventRet.handled = false;
            eventRet.handledSvg = null;
            eventRet.sourceSvg = null;
            eventRet.view = null;
            eventRet.svgIdentify = null;
            return eventRet;
        }
    }

    private float distantOfTwoPoints(PointF p1, PointF p2) {
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Tests against the rectangular bounds, stroke margin included, rather than the shape itself.
     * For a circle at (50, 50) with radius 10, the corner point (41, 41) counts as a hit.
     */
    public boolean testPointInPath(float x, float y) {
        return getBounds().contains(x, y);
    }

    /**
     * A handle is hit within twice the outer circle radius, 32 units, with no scaleFactor applied.
     * The hit handle is kept in mSelectedHandle so moveHandle can act on it.
     */
    public boolean testPointInHandles(PointF testPoint) {
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF p : handles) {
                if (distantOfTwoPoints(testPoint, p) <= 2 * mSelectOuterCircleR) {
                    mSelectedHandle = p;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles are drawn after the element so they stay on top.
     */
    public void drawSelected(Canvas canvas) {
        draw(canvas);
        drawSelectPoint(canvas);
    }

    /**
     * The base class has no handles, so nothing is drawn for selection and no handle hit is ever
     * found.
     */
    public List<PointF> getHandles() {
        return null;
    }

    /**
     * Each handle is a blue ring with a white disk inside and a blue dot at the center. At
     * scaleFactor 1 the radii are 16 (stroked 2 wide), 14 and 10. The one shared paint is
     * reconfigured before each circle.
     */
    protected void drawSelectPoint(Canvas canvas) {
        List<PointF> points = getHandles();
        if (points != null) {
            for (PointF p : points) {
                mSelectPaint.setAntiAlias(true);
                mSelectPaint.setAlpha(200);
                mSelectPaint.setStyle(Paint.Style.STROKE);
                mSelectPaint.setColor(Color.BLUE);
                mSelectPaint.setStrokeWidth(mSelectStrokeWidth * scaleFactor);
                canvas.drawCircle(p.x, p.y, mSelectOuterCircleR * scaleFactor, mSelectPaint);
                mSelectPaint.setStyle(Paint.Style.FILL);
                mSelectPaint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, (mSelectOuterCircleR - mSelectStrokeWidth) * scaleFactor, mSelectPaint);
                mSelectPaint.setStyle(Paint.Style.FILL);
                mSelectPaint.setColor(Color.BLUE);
                canvas.drawCircle(p.x, p.y, mSelectInnerCircleR * scaleFactor, mSelectPaint);
            }
        }
    }

    public void moveHandle(final float toX, final float toY) {
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + ", " + this.getType();
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Created on first use and then reused; subclasses that draw an outline box share this one
     * instance.
     */
    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOutboxPaint.setStyle(Paint.Style.FILL);
            mOutboxPaint.setColor(Color.CYAN);
        }
        return mOutboxPaint;
    }

    /**
     * Created on first use: gray at half alpha, 127 of 255.
     */
    protected Paint getBackgroundPaint() {
        if (mBackgroundPaint == null) {
            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(Color.GRAY);
            mBackgroundPaint.setAlpha(127);
        }
        return mBackgroundPaint;
    }

    public abstract ShapeDrawStyle getShapeDrawStyle();

    /**
     * A null fillColor or strokeColor means the value falls back to the style sheet.
     */
    private StyleSheet styleSheet;
    private String id;
    private RectF boundingRect;
    private Integer fillColor;
    private Integer strokeColor;
    private Integer strokeAlpha;
    private float strokeWidth;
    private Paint.Cap strokeCap;
    /**
     * Scales only the selection handle drawing and the redraw margin; shape coordinates are not
     * touched.
     */
    private float scaleFactor;


    public enum Type {
        svgGroup, svgPath, svgRect, svgCircle, svgEllipse, svgLine, svgPolyline, svgPolygon, svgText, svgImage,
        svgAudio
    }

    private boolean deleted;

    protected Path path;
    protected Map<String, String> otherAttributes;

    /**
     * Null for a leaf; cloning, propagation, resource loading and event handling all check for
     * null first.
     */
    private ArrayList<SvgElement> childrens = null;

    private SvgGroupElement parent = null;
    /**
     * Only this element's own setting; use getCacheLargeResourceForRedraw for the value inherited
     * from ancestors.
     */
    private Boolean mCacheLargeResourceForRedraw = false;

    /**
     * Defaults: a stroke 2 units wide, fully opaque, with round caps, at scale 1, and no path
     * until generatePath runs.
     */
    protected SvgElement() {
        this.strokeWidth = 2.0f;
        this.strokeAlpha = 255;
        this.strokeCap = Paint.Cap.ROUND;
        this.scaleFactor = 1.0f;
        this.path = null;
        this.deleted = false;
        this.otherAttributes = null;
        this.parent = null;
    }

    private Paint mSelectPaint = new Paint();
    /**
     * These sizes are static and shared by all instances. Changing mSelectOuterCircleR changes the
     * hit radius and the redraw margin for every element.
     */
    private static int mSelectStrokeWidth = 2;

    protected static int mSelectOuterCircleR = 16;
    private static int mSelectInnerCircleR = 10;
    protected PointF mSelectedHandle;
    protected Paint mOutboxPaint;
    protected Paint mBackgroundPaint;

    /**
     * Counts child loads that have finished, successfully or not; it is reset on each call to
     * loadResources(Callback).
     */
    private int mResourceCount = 0;
    private String mUniqueId;


    /**
     * Stores the callback here and passes it down to every descendant.
     */
    public void setModelCallback(ModelCallback modelCallback) {
        mModelCallback = modelCallback;
        if (childrens != null) {
            for (SvgElement element : childrens) {
                element.setModelCallback(modelCallback);
            }
        }
    }

    /**
     * With no children, the callback completes at once. Otherwise it completes when the count of
     * reported children reaches the size the child list has at that moment.
     */
    public void loadResources(final Interactor.Callback<Void> callback) {
        if (childrens != null && childrens.size() > 0) {
            mResourceCount = 0;
            for (SvgElement element : childrens) {
                element.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        // Report completion once every child has finished loading
                        mResourceCount++;
                        if (mResourceCount == childrens.size()) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // An error is logged and counted as done, so the callback still fires
                        // once every child has reported.
                        Log.d(TAG, "onError() called with: errorCode = [" + errorCode + "], message = [" + message + "]");
                        mResourceCount++;
                        if (mResourceCount == childrens.size()) {
                            callback.onCompleted(null);
                        }
                    }
                });
            }
        } else {
            callback.onCompleted(null);
        }
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    /**
     * An element without its own id takes the nearest ancestor's id; if no element in the chain
     * has one, the result is null.
     */
    public String getUniqueId() {
        if (mUniqueId == null && getParent() != null) {
            return (getParent().getUniqueId());
        } else {
            return mUniqueId;
        }
    }

    /**
     * The base class reports 0; subclasses may override this.
     */
    public int getElementType() {
        return 0;
    }
}
