package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.board.PageElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * SVG 元素的基类。一般来说，如果要实现通过code 来绘制一种新的元素，需要从该类继承
 * 
 */
public class SvgElement extends SvgNode implements Serializable {
    /**
     * SVG 定义的元素类型
     */
    public enum ElementType {
        svgGroup, // Group元素
        svgPath, // PATH元素
        svgRect, // RECT元素
        svgCircle, // Circle元素
        svgEllipse, // Ellipse元素
        svgLine, // Line元素
        svgPolyline, // Polyline元素
        svgPolygon, // Polygon元素
        svgText, // Text元素
        svgImage, // Image元素
        svgAudio // Audio
    }

    /**
     * Parsed style declarations, keyed by property name. Keys and values are stored untrimmed. For
     * example, "fill: #fff" stores " #fff", which matches none of the color prefixes in getColor.
     */
    public static class Style implements Serializable{
        HashMap<String,String> properties = new HashMap<String,String>();
        
        /**
         * A null string leaves the map empty. Each ';' entry needs exactly one ':' or, failing
         * that, exactly one '='. Anything else, such as "a:b:c" or an empty trailing entry, is
         * dropped. A repeated key keeps the last value.
         */
        private Style(String s) {
            if(s == null) return;
            String array[] = s.split(";");
            for(String str: array) {
                String substr[] = str.split(":");
                if(substr.length == 2) {
                    properties.put(substr[0], substr[1]);
                } else {
                    substr = str.split("=");
                    if(substr.length == 2) {
                        properties.put(substr[0], substr[1]);
                    }
                }
            }
        }
        
        public String getProperty(String key) {
            return properties.get(key);
        }
        
        /**
         * Convert the color string to the Integer value.
         * @param property
         * @return Color integer;
         */
        public Integer getColor(String property) {
            String value = (String)properties.get(property);
            if(value == null) return null;
            if(value.startsWith("#")) { // Color hex value
                try {
                    // Integer.parseInt rejects eight-digit values above 7fffffff, so an alpha byte
                    // of 0x80 or more makes this return null.
                    String hex = value.substring(1);
                    if (hex.length() == 3) { // Expand shorthand form such as "f0a" to "ff00aa"
                        hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                                + hex.charAt(2) + hex.charAt(2);
                    }
                    int color = Integer.parseInt(hex, 16);
                    return withFullAlpha(color);
                } catch (NumberFormatException e) {
                    return null; // Color parse error
                }
            } else if(value.startsWith("rgb(")) {
                // ")" and whitespace are stripped anywhere in the value. For example, "rgb( 255, 0
                // ,0 )" becomes "255,0,0", giving 0xFFFF0000 once full alpha is added.
                String colorValue = value.substring("rgb(".length()).
                        replace(")", "").
                        replace(" ", "").
                        replace("\t", "").
                        replace("\n", "");
                try {
                    String valueArray[] = colorValue.split(",");
                    if(valueArray.length != 3) return null;
                    return withFullAlpha((Integer.parseInt(valueArray[0], 10) << 16) |
                            (Integer.parseInt(valueArray[1], 10) << 8) |
                            Integer.parseInt(valueArray[2], 10));
                } catch (NumberFormatException e) {
                    return null; 
                }
            } else if(value.startsWith("rgba(")) {
                String colorValue = value.substring("rgba(".length()).
                        replace(")", "").
                        replace(" ", "").
                        replace("\t", "").
                        replace("\n", "");
                try {
                    String valueArray[] = colorValue.split(",");
                    if(valueArray.length != 4) return null;
                    int red = Integer.parseInt(valueArray[0], 10);
                    int green = Integer.parseInt(valueArray[1], 10);
                    int blue = Integer.parseInt(valueArray[2], 10);
                    // Alpha, from 0 to 1, is scaled to a byte and shifted into the top byte:
                    // "rgba(255,0,0,0.5)" gives 0x80FF0000. Components are not range-checked, and
                    // alpha 0 stays transparent because withFullAlpha is not used here.
                    int alpha = Math.round(Float.parseFloat(valueArray[3]) * 255);
                    return ((alpha << 24) | (red << 16) | (green << 8) | blue);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            
            // Color name. So far, we don't support this.
            return null;
        }
        
        private Integer withFullAlpha(int color) {
            // A zero top byte is treated as "no alpha given", so #00ff00 becomes 0xFF00FF00. A
            // fully transparent alpha can therefore never come out of this path.
            if ((color & 0xff000000) == 0) { // The alpha is not specified?
                color = color | 255 << 24; // If not, we consider it as 255 (full). 
            }
            
            return color;
        }
        
        /**
         * The alpha channel is dropped. Null is written as black.
         */
        public static String colorToString(Integer color) {
            if(color == null) return "rgb(0,0,0)";
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            return String.format("rgb(%d,%d,%d)", r, g, b);
        }
    }
    
    /**
     * 对象内部的一些基本属性
     */
    private String elementId; // The element id
    private Style style;
    private RectF bounds;
    private float strokeWidth = 2.0f;
    // Elements have the following default styles.
    private Integer fillColor; // fill color
    private Integer strokeColor; // stroke color
    /**
     * Alpha from 0 to 255, applied only to the stroke paint. The fill keeps the alpha of its own
     * color.
     */
    private Integer opacity = 255;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;

    /**
     * Built by updatePath in subclasses. setPath keeps bounds in step with it.
     */
    protected Path path = null; // Store the path for drawing.

    private boolean hidden = false;

    protected Map<String, String> attributes = null;

    private SvgGroup parent = null;
    private ArrayList<SvgElement> children = null;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Copies references, not contents, except bounds. Style, path, children and attributes end up
     * shared with e, so mutating one changes the other. parent is not copied.
     */
    public void copyFrom(SvgElement e) {
        super.copyFrom(e);
        elementId = e.elementId;
        style = e.style;
        bounds = e.bounds == null ? null : new RectF(e.bounds);
        strokeColor = e.strokeColor;
        opacity = e.opacity;
        strokeCap = e.strokeCap;
        strokeWidth = e.strokeWidth;
        fillColor = e.fillColor;
        path = e.path;
        hidden = e.hidden;
        children = e.children;
        attributes = e.attributes;
    }

    public void setParent(SvgGroup parent) {
        this.parent = parent;
    }

    public SvgGroup getParent() {
        return parent;
    }

    @Override
    public boolean hasAttribute(String key) {
        // Uses this element's own page element when set. Otherwise the lookup walks up the parent
        // chain, and a root without a page element answers false. Null or empty keys are never
        // resolved.
        if (key == null || key.length() == 0) return false;
        if (pageElement == null) {
            if (getParent() != null)
                return getParent().hasAttribute(key);
            else
                return false;
        } else {
            return pageElement == null ? false : pageElement.resolve(key) != null;
        }
    }

    public String getAttribute(String key) {
        // Same lookup order as hasAttribute. Returns null when nothing resolves.
        if (key == null || key.length() == 0) return null;
        if (pageElement == null) {
            if (getParent() != null)
                return getParent().getAttribute(key);
            else
                return null;
        } else {
            return pageElement == null ? null : pageElement.resolve(key);
        }
    }

    public void setChildren(ArrayList<SvgElement> children) {
        this.children = children;
    }

    public ArrayList<SvgElement> getChildren() {
        return children;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public Style getStyle() {
        return style;
    }

    public Integer getFill() {
        // A color set through setFill wins over the style. Otherwise setStyleString must already
        // have run.
        return fillColor != null ? fillColor : style.getColor("fill");
    }

    public void setFill(Integer color) {
        fillColor = color;
    }

    public Integer getStroke() {
        return strokeColor != null ? strokeColor : style.getColor("stroke");
    }

    public void setStroke(Integer color) {
        strokeColor = color;
    }

    public Integer getOpacity() {
        return opacity;
    }

    public void setOpacity(Integer alpha) {
        opacity = alpha;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setStrokeCap(Paint.Cap cap) {
        strokeCap = cap;
    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public void setStyleString(String styleString) {
        style = new Style(styleString);
    }

    /**
     * Get the screen rect of the element.
     * @return Returns the bound of the element.
     */
    public RectF getBounds() {
        // Returns a copy, so callers may modify it. bounds is only filled by setPath.
        return new RectF(bounds);
    }

    public void setPath(Path path) {
        this.path = path;
        if (this.path != null) {
            if (bounds == null) {
                bounds = new RectF();
            }
            // computeBounds calls updatePath only when path is null, so a subclass calling setPath
            // from updatePath does not recurse.
            bounds.set(computeBounds());
        } else if (bounds != null) {
            bounds.setEmpty();
        }
    }

    public Path getPath() {
        return path;
    }

    public ElementType getType() {
        return ElementType.svgPath;
    }

    /**
     * @return true if the element is hidden
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets whether the element is hidden.
     * @param hidden
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Get the attribute string. The derived class should override this method to provide the attributes.
     * 
     * @return "" if there's no attribute string.
     */
    public String getAttributeString() {
        return "";
    }

    /**
     * @return "" if there is no style string defined.
     */
    public String getStyleString() {
        return "";
    }

    /**
     * The derived class should implement this method to return a valid SVG string
     */
    @Override
    public String toSvg() {
        return "";
    }

    /**
     * Bind the data if necessary. The actually data binding is done by the derived class!
     * 
     * @param file
     */
    @Override
    public void bindData(PageElement file) {
        super.bindData(file);
        if (children != null) {
            bindChildren(file);
        }
    }

    /**
     * Binding child elements
     * 
     * @param file
     * @return true if there's any data need to bind.
     */
    @Override
    public boolean bindChildren(PageElement file) {
        // Recurses through the whole subtree and returns true if any descendant reported a
        // binding. Every child is visited, even after one has returned true.
        if (children == null || children.size() <= 0) {
            return false;
        }
        boolean hasBinding = false;
        for (SvgElement e : children) {
            if (e.bindChildren(file)) {
                hasBinding = true;
            }
        }
        return hasBinding;
    }

    Paint createFillPaint() {
        Integer fill = getFill();
        // No fill color means the interior is not painted.
        if (fill == null) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        return paint;
    }

    Paint createStrokePaint() {
        Integer stroke = getStroke();
        if (stroke == null) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(stroke);
        paint.setStrokeWidth(strokeWidth);
        // setAlpha runs after setColor, so opacity replaces the stroke color's own alpha.
        paint.setAlpha(opacity);
        paint.setStrokeCap(strokeCap);
        return paint;
    }

    /**
     * Call this method to refresh the drawings
     */
    public void refresh() {
        updatePath();
    }

    /**
     * Rebuilds the path of the element. Called before drawing when no path exists yet.
     */
    public void updatePath() {
    }

    @Override
    public RectF computeBounds() {
        if (path == null) updatePath();
        RectF rectf = new RectF();
        if (path != null) path.computeBounds(rectf, true);
        float inflate = 0;
        // The rectangle grows by the full stroke width on every side. For example, a 10×10 path
        // with width 2 gives 14×14. Without a stroke color, the bare path bounds are returned.
        if (getStroke() != null) {
            inflate = strokeWidth;
            rectf.inset(-inflate, -inflate);
        }
        return rectf;
    }

    /***
     * Translate the element by dx, dy. Useful when dragging.
     * 
     * @param dx
     * @param dy
     */
    public void translate2(float dx, float dy) {
    }

    /**
     * Following methods were defined for dynamically adjusting the layout settings.
     */
    public void layout(RectF frame, float angle, float scale, Layout align) {

    }

    public boolean shouldDraw() {
        if (isDrawDisabled() || hidden) {
            return false;
        } else {
            return true;
        }
    }

    public void draw(Canvas canvas) {
    }

    void dispatchClick(String event, View v) {
    }

    /**
     * Tap the playable element to trigger the bindings.
     * 
     * @param event is an ElementEvent instance.
     * @return true if the click handled
     */

    public boolean handleClick(ElementEvent event) {
        // With no target id, returns false and leaves the event untouched. The handler key is
        // "<targetId>.click", matched case-insensitively against attribute values. The key of the
        // matching attribute becomes the event name passed to dispatchClick.
        if ((event == null) || (event.targetId == null)) return false;
        // origin is set even when nothing handles the click.
        event.origin = this;
        String clickEvent = String.format("%s.click", event.targetId);
        boolean handled = false;

        if ((attributes != null) && (attributes.size() > 0)) {
            String eventName = null;
            for (Map.Entry<String, String> mapEntry : attributes.entrySet()) {
                String key = mapEntry.getKey();
                String value = mapEntry.getValue();
                if (value.equalsIgnoreCase(clickEvent)) {
                    eventName = key;
                    break;
                }
            }
            if (eventName != null) {
                handled = true;
                event.target = this;
                this.dispatchClick(eventName, event.view);
                return handled;
            }

        }

        // Only direct children are searched, and only after this element's own attributes. The
        // first matching child wins and becomes event.target. Children without attributes are
        // skipped.
        if (children != null) {
            for (SvgElement e : children) {
                if (e.getAttributes() == null) continue;
                String eventName = null;
                for (Map.Entry<String, String> mapEntry : e.getAttributes().entrySet()) {
                    String key = mapEntry.getKey();
                    String value = mapEntry.getValue();
                    if (value.equalsIgnoreCase(clickEvent)) {
                        eventName = key;
                        break;
                    }
                }
                if (eventName != null) {
                    handled = true;
                    event.target = e;
                    e.dispatchClick(eventName, event.view);
                    return handled;
                }
            }
        }

        return handled;
    }

    /**
     * Carries a tap. handleClick fills in origin and target.
     */
    public static class ElementEvent {
        public enum EventType {
            SVG_EVENT_TYPE_TAP
        }

        public String targetId;
        public EventType type;
        public PointF point;
        public View view;
        public SvgElement origin;
        public SvgElement target;
    }
}
