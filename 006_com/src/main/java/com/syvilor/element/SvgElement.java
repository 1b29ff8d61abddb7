/*
 * Base for drawable SVG annotation elements. It holds ids, a parsed style, stroke and fill colors,
 * alpha, stroke width and scale, and links elements into a parent/children tree. Subclasses supply
 * the Path through updatePath, and bounds, selection rectangles, hit tests and handle drawing all
 * derive from that Path and from getHandles. Colors resolve first from explicit fields, then from
 * the style string. Caching and the model callback are pushed down to children, while isCached and
 * getUniqueId walk up through parents; clone copies shallowly and copyFrom then replaces the
 * children, attributes, bounds and selection handle with copies.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Assignee;
import com.belrazo.binder.todo.LoadCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.callback.AnnotationApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract generic SVG element. Provides common information about attributes, style, type, position and color.
 */
@Keep
@SuppressWarnings("unused")
public abstract class SvgElement extends BaseElement implements Serializable {
    private String elementId;   //元素ID
    private Style style;    //样式
    /**
     * Cached copy of getBounds, refreshed by setPath; getBounds itself recomputes from the path
     * and does not read this field.
     */
    private RectF bounds;

    /**
     * Explicit stroke color; when null, getStrokeColor falls back to the style's stroke entry, and
     * null there means no stroke is drawn.
     */
    private Integer strokeColor;
    private float strokeWidth = 2;
    /**
     * Alpha from 0 to 255, applied to the stroke paint after its color so it replaces the color's
     * own alpha.
     */
    private Integer alpha = 255;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;

    /**
     * Last factor passed to scale; sizes the drawn handles and the selection rectangle margin.
     */
    private float scale = 1;

    /**
     * Explicit fill color; when null, the style's fill entry is used instead.
     */
    private Integer fillColor;

    protected Path path = null;  //元素的Path对象，用于绘图
    /**
     * Second hidden flag, combined with isHidden() in isVisible.
     */
    private boolean hidden2 = false;  //元素是否可见

    /**
     * Own id only; getUniqueId falls back to the nearest ancestor's id when this is null.
     */
    private String uniqueId; // uniqueId

    protected Map<String, String> attributes = null;  //元素的属性集合
    private GroupElement parent = null;  //父元素
    /**
     * Own cache flag; isCached also reports true when any ancestor has it set.
     */
    private Boolean cached = false; //是否可由父元素缓存
    /**
     * Non-null only for elements that hold children; copyFrom attaches cloned children to the copy
     * cast as GroupElement.
     */
    List<SvgElement> children = null;  //子元素

    //手柄的画笔
    private Paint handlePaint = new Paint();

    /**
     * Handle sizes in unscaled units; drawHandles and getSelectionRect multiply them by scale.
     */
    private static int handleStrokeWidth = 2;
    private static int handleRadius = 16;
    private static int handleDotRadius = 10;

    /**
     * Set by selectHandle; subclasses' resize compare it with the current corners and move it with
     * the shape.
     */
    protected PointF selectedHandle;  //当前选择的手柄

    protected Paint selectionPaint;  // Rect 元素的背景色
    private Paint dimPaint;

    protected SelectionHandle shader;//选中框

    public SvgElement() {
        //创建后未被使用
        new Paint();
    }

    /**
     * Defines the possible SVG element types.
     */
    public enum ElementType {
        svgGroup,
        svgPath,
        svgRect,
        svgCircle,
        svgEllipse,
        svgLine,
        svgPolyline,
        svgPolygon,
        svgText,
        svgImage,
        svgAudio
    }

    // 标记数量
    int completedCount = 0;

    /**
     * Shared by the whole subtree through setModelCallback.
     */
    protected AnnotationApi modelCallback;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so copyFrom runs next to give the copy its own
        // children, attributes, bounds and selection handle.
        SvgElement element = (SvgElement) super.clone();
        if (element != null) {
            element.copyFrom(this);
        }
        return element;
    }

    /**
     * Returns null instead of throwing when cloning is refused, so callers must check the result.
     */
    @Nullable
    public final SvgElement copy() {
        try {
            return (SvgElement) this.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "cloneElement: ", e);
            return null;
        }
    }

    @CallSuper
    public void copyFrom(@NonNull SvgElement src) {
        super.copyFrom(src);
        this.elementId = src.elementId;
        this.uniqueId = src.uniqueId;
        this.style = src.style;
        // A fresh RectF, so a later setPath on either element leaves the other's rectangle
        // unchanged.
        this.bounds = src.bounds == null ? null : new RectF(src.bounds);
        this.strokeColor = src.strokeColor;
        this.alpha = src.alpha;
        this.strokeCap = src.strokeCap;
        this.strokeWidth = src.strokeWidth;
        this.fillColor = src.fillColor;
        // path and style are assigned by reference, not copied, so the copy and the source share
        // these objects. bounds is copied.
        this.path = src.path;
        this.hidden2 = src.hidden2;
        // Each child is deep-copied through copy and attached to this copy; the source's children
        // stay attached to the source.
        if (src.children != null) {
            this.children = new ArrayList<>();
            for (SvgElement child : src.children) {
                SvgElement childCloned = child.copy();
                childCloned.parent = (GroupElement) this;
                this.children.add(childCloned);
            }
        }

        // Attributes go into a new map, so adding or removing entries on the copy leaves the
        // source's map intact.
        if (src.attributes != null) {
            this.attributes = new HashMap<>(src.attributes);
        } else {
            this.attributes = null;
        }
        this.cached = src.cached;
        // If the handle cannot be cloned the error is logged and the copy keeps the shader
        // reference it got from the shallow clone, which is the source's object.
        if (src.shader!=null){
            try {
                this.shader = (SelectionHandle) src.shader.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }

    public final void setParent(GroupElement p) {
        this.parent = p;
    }

    public final GroupElement getParent() {
        return parent;
    }

    /**
     * The value is pushed down to every descendant, so clearing it on a group clears it on all
     * children too.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
        //cache属性设置需级联所有的子节点
        if (children != null) {
            for (SvgElement child : children) {
                child.setCached(cached);
            }
        }
    }

    /**
     * Walks up the parent chain: true if this element or any ancestor is cached.
     */
    public final Boolean isCached() {
        if (parent != null) {
            return cached || parent.isCached();
        } else {
            return cached;
        }
    }

    public final void setChildren(ArrayList<SvgElement> chs) {
        children = chs;
    }

    public final List<SvgElement> getChildren() {
        return children;
    }

    public final void setAttributes(Map<String, String> attrs) {
        this.attributes = attrs;
    }

    public final Map<String, String> getAttributes() {
        return this.attributes;
    }

    public final String getElementId() {
        return elementId;
    }

    public final void setElementId(String id) {
        this.elementId = id;
    }

    public final Style getStyle() {
        return style;
    }

    /**
     * An explicit fillColor wins; otherwise the style's fill entry is parsed on each call.
     */
    @Nullable
    public Integer getFillColor() {
        if (fillColor != null) {
            return fillColor;
        } else if (style != null) {
            return style.getColor("fill");
        }
        return null;
    }

    public final void setFillColor(Integer color) {
        this.fillColor = color;
    }

    @Nullable
    public Integer getStrokeColor() {
        if (strokeColor != null) {
            return strokeColor;
        } else if (style != null) {
            return style.getColor("stroke");
        }
        return null;
    }

    public final void setStrokeColor(Integer color) {
        this.strokeColor = color;
    }

    public final Integer getAlpha() {
        return alpha;
    }

    public final void setAlpha(Integer alpha) {
        this.alpha = alpha;
    }

    public final float getStrokeWidth() {
        return strokeWidth;
    }

    public final void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public final void setStrokeCap(Paint.Cap cap) {
        strokeCap = cap;
    }

    public final Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    /**
     * Builds a new Style from the string; a null string yields an empty Style, so both colors stay
     * null unless set explicitly.
     */
    public final void setStyle(String styleSting) {
        this.style = new Style(styleSting);
    }

    /**
     * Keeps the bounds field in step with the new path; a null path empties an existing rectangle
     * rather than dropping it.
     */
    public final void setPath(Path path) {
        this.path = path;
        if (this.path != null) {
            if (bounds == null) {
                bounds = new RectF();
            }
            bounds.set(getBounds());
        } else if (bounds != null) {
            bounds.setEmpty();
        }
    }

    /**
     * Get an instance of {@link ElementType ElementType}
     * based on which the type of the element can be determined.
     *
     * @return {@link ElementType ElementType}
     */
    public ElementType getType() {
        return ElementType.svgPath;
    }

    public String getAttributeString() {
        return "";
    }

    public String getStyleString() {
        return "";
    }

    //生成元素的svg标签
    public String toSvg() {
        return "";
    }

    //根据元素style属性值创建填充画笔
    @Nullable
    Paint createFillPaint() {
        // Returns null when no fill color resolves, so callers can skip the fill pass.
        Integer color = getFillColor();
        if (color != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            return paint;
        }
        return null;
    }

    //根据元素style属性值创建线画笔
    @Nullable
    Paint createStrokePaint() {
        Integer color = getStrokeColor();
        if (color != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            // Alpha is set after setColor, which would otherwise leave the color's own alpha in
            // place.
            paint.setAlpha(alpha);
            paint.setStrokeCap(strokeCap);
            return paint;
        }
        return null;
    }

    //根据元素其它属性更新Path对象，比如grouping元素的Path对象需通过遍历childs得到
    public void updatePath() {
    }

    //返回元素Path的bound
    @Override
    public RectF getBounds() {
        // A missing path is built on demand by the subclass's updatePath; if it stays null the
        // result is an empty rectangle at the origin.
        if (path == null) {
            updatePath();
        }
        RectF retVal = new RectF();
        if (path != null) {
            path.computeBounds(retVal, true);
        }
        // With a stroke, each side grows by the full stroke width: path bounds (10,10,50,30) with
        // width 2 give (8,8,52,32).
        if (getStrokeColor() != null) {
            retVal.inset(-strokeWidth, -strokeWidth);
        }
        return retVal;
    }

    /**
     * 返回包含选中框的边框
     *
     * @return 返回包含选中框的边框
     */
    public final Rect getSelectionRect() {
        // Rounds the bounds outward to whole pixels, then widens each side by the scaled handle
        // radius plus one pixel: radius 16 at scale 1.5 gives offset 24 and a 25-pixel margin.
        Rect bounds = new Rect();
        getBounds().roundOut(bounds);
        int offset = Math.round(((float) handleRadius) * scale);
        int offset2 = offset + 1;//Pass a extra pixel to make sure we cover all the dirty area.
        bounds.left -= offset2;
        bounds.top -= offset2;
        bounds.right += offset2;
        bounds.bottom += offset2;
        return bounds;
    }

    //校正元素的画笔宽度
    public void scale(float factor) {
        // scale records only the latest factor while strokeWidth is multiplied, so calls compound:
        // width 2 after scale(2) twice is 8, with scale left at 2.
        this.scale = factor;
        strokeWidth *= factor;
    }

    public void onScaled(float scale){

    }

    public void rotate(int degree) {

    }

    //移动元素dx和dy
    public void move(float dx, float dy) {
    }

    //移动元素dx和dy
    public void moveLimited(float dx, float dy, boolean isForceWrite){
        move(dx, dy);
    }

    /**
     * Moves first, then reverts the move if the new bounds leave the drawable area, so the element
     * ends either fully moved or where it started.
     */
    public final void moveWithinBounds(float dx, float dy) {
        move(dx, dy);
        if (!isInsideBounds()) {
            move(-dx, -dy);
        }
    }

    //是否在Path内部
    public final boolean contains(float x, float y) {
        // Hit test against the stroke-inflated bounding box, not the path shape, so points near an
        // ellipse's box corners count as inside.
        return getBounds().contains(x, y);
    }

    //选中指定位置附近的手柄
    public final boolean selectHandle(PointF to) {
        // The first handle within twice the handle radius (32 units, not scaled) wins, in
        // getHandles order; the stored point is the list's own PointF object.
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle : handles) {
                float radius = (float) Math.sqrt(Math.pow(to.x - handle.x, 2) + Math.pow(to.y - handle.y, 2));
                if (radius <= 2 * handleRadius) {
                    selectedHandle = handle;
                    return true;
                }
            }
        }
        return false;
    }

    //判断该组件是否可见
    public final boolean isVisible() {
        // Visible only when neither the base hidden flag nor hidden2 is set.
        return !isHidden() && !hidden2;
    }

    public void draw(@NonNull Canvas canvas){

    }

    public void drawWithHandles(@NonNull Canvas canvas) {
        // Handles are drawn after the element so they sit on top of it.
        draw(canvas);
        drawHandles(canvas);
    }

    /**
     * 需要重写
     *
     * @return PoitFs to be resized when scaled
     */
    public List<PointF> getHandles() {
        return null;
    }

    //draw handles
    protected final void drawHandles(@NonNull Canvas canvas) {
        // Each handle is a blue ring of radius 16*scale, a white disc just inside it of radius
        // 14*scale, and a blue dot of radius 10*scale on top.
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle : handles) {
                handlePaint.setAntiAlias(true);
                handlePaint.setAlpha(200);
                handlePaint.setStyle(Paint.Style.STROKE);
                handlePaint.setColor(Color.BLUE);
                handlePaint.setStrokeWidth(handleStrokeWidth * scale);
                canvas.drawCircle(handle.x, handle.y, handleRadius * scale, handlePaint);

                handlePaint.setStyle(Paint.Style.FILL);
                handlePaint.setColor(Color.WHITE);
                canvas.drawCircle(handle.x, handle.y, (handleRadius - handleStrokeWidth) * scale, handlePaint);

                handlePaint.setStyle(Paint.Style.FILL);
                handlePaint.setColor(Color.BLUE);
                canvas.drawCircle(handle.x, handle.y, handleDotRadius * scale, handlePaint);
            }
        }
    }

    //改变元素的大小
    public void resize(float toX, float toY) {

    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + ", " + getType();
    }

    public boolean isSelectable() { return true; }

    protected Paint getBackgroundPaint() {
        // Created once and reused, so every caller shares this Paint.
        if (selectionPaint == null) {
            selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectionPaint.setStyle(Paint.Style.FILL);
            selectionPaint.setColor(Color.CYAN);
        }
        return selectionPaint;
    }

    private static final String TAG = "SvgElement";

    public abstract AnnotationType getAnnotationType();

    public final void setModelCallback(AnnotationApi cb) {
        this.modelCallback = cb;
        // Every descendant gets the same callback, so the whole tree reports to one API.
        if (this.children != null) {
            for (SvgElement child : this.children) {
                child.setModelCallback(cb);
            }
        }
    }

    /**
     * With no children the callback fires at once. Otherwise it fires once every child has
     * reported. An error is logged and counts toward completion like a success.
     */
    public void resolveChildren(final LoadCallback<Void> callback) {
        if (this.children == null || this.children.size() <= 0) {
            callback.onSuccess(null);
            return;
        }
        // The counter is reset here and compared with children.size() on each report; completion
        // is signalled when the two are equal.
        completedCount = 0;
        for (final SvgElement child : this.children) {
            // Children resolve recursively, so a group finishes only after its whole subtree has
            // reported.
            child.resolveChildren(new LoadCallback() {
                @Override
                public void onSuccess(Object o) {
                    // 已完成数量
                    completedCount++;
                    if (completedCount == children.size()) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "onError() called with: errorCode = [" + errorCode + "], message = [" + message + "]");
                    completedCount++;
                    if (completedCount == children.size()) {
                        callback.onSuccess(null);
                    }
                }
            });
        }
    }

    public final void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public final String getUniqueId() {
        // Returns the first non-null uniqueId found from this element upward, or null if no
        // element in the chain has one.
        SvgElement p = this;
        String uniqueId = null;
        while (p != null) {
            if (p.uniqueId != null) {
                uniqueId = p.uniqueId;
                break;
            }

            p = p.parent;
        }
        return uniqueId;
    }

    public int getOrder() {
        return 0; //默认的order为0
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Equality uses the resolved uniqueId. An element with no id equals only itself, and a
        // child with no own id equals its ancestor.
        if (this == obj)
            return true;
        if (!(obj instanceof SvgElement))
            return false;
        if (this.getUniqueId() == null)
            return false;
        if (obj == null || !this.getUniqueId().equals(((SvgElement) obj).getUniqueId())) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hash follows equals: the resolved id when present, identity otherwise, so equal elements
        // share a hash.
        String id = getUniqueId();
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    public final SelectionHandle getShader() {
        return shader;
    }

    @CallSuper
    public void reset() {
    }

    public boolean isTransformable() {
        return false;
    }

    /**
     * 检查该组件是否属于当先用户.
     *
     * @param uniqueId uniqueId
     * @return {@code true} 当前用户有权限编辑该元素.
     */
    protected static boolean isOwnedBy(String uniqueId) {
        // 比较的模式值为常量0
        AnnotationManager.getInstance();
        if (0 == 1) {
            Assignee loginUser = AnnotationManager.getInstance().getAssignee();
            AnnotationManager.getInstance();
            Assignee author = null;
            if (author == null)
                return true;
            if (loginUser != null)
                return loginUser.equals(author);
            return false;
        }
        AnnotationManager.getInstance();
        if (0 == 3) {
            return false;
        }
        AnnotationManager.getInstance();
        if (0 == 2) {
            AnnotationManager.getInstance();
            Assignee loginUser = null;
            AnnotationManager.getInstance();
            Assignee author = null;
            return loginUser != null && author != null && loginUser.equals(author);
        }
        //其他情况
        return true;
    }

    /**
     * True when no drawable rect is set or when it fully contains the stroke-inflated bounds;
     * sharing an edge still counts as inside.
     */
    public final boolean isInsideBounds() {
        RectF rect = getBounds();
        if (AnnotationManager.getInstance().getDrawableRect() != null
                && !AnnotationManager.getInstance().getDrawableRect().contains(rect)) {
            return false;
        }
        return true;
    }

    @Keep
    public static final class Style implements Serializable {
        private HashMap<String, String> values = new HashMap<String, String>();

        private Style(String styleString) {
            if (styleString == null)
                return;
            // Declarations split on ';', each then on ':' or, failing that, '='; other shapes such
            // as 'a:b:c' are dropped. 'fill:#fff; stroke = red' maps fill to #fff and stroke to
            // red.
            String[] tmps = styleString.split(";");
            for (String tmp : tmps) {
                String[] values = tmp.split(":");
                if (values.length == 2) {
                    this.values.put(values[0].trim(), values[1].trim());
                } else {
                    values = tmp.split("=");
                    if (values.length == 2) {
                        this.values.put(values[0].trim(), values[1].trim());
                    }
                }
            }
        }

        public final String getStyleValue(String key) {
            return values.get(key);
        }

        /**
         * Accepts '#rgb', '#rrggbb', 'rgb(r,g,b)' and 'rgba(r,g,b,a)'; any other value, including
         * a named color such as 'red', yields null, as does a parse failure.
         */
        public final Integer getColor(String key) {
            String value = values.get(key);
            if (value == null)
                return null;

            if (value.startsWith("#")) {
                try {
                    String hex = value.substring(1);
                    if (hex.length() == 3) { // Expand shorthand form such as "f0a" to "ff00aa"
                        hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                                + hex.charAt(2) + hex.charAt(2);
                    }
                    // '#336699' parses to 0x336699 and toColorInt makes it opaque, giving
                    // 0xFF336699.
                    return toColorInt(Integer.parseInt(hex, 16));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (value.startsWith("rgb(")) {
                // Strips the prefix, the closing parenthesis and whitespace: 'rgb(10, 20, 30)'
                // becomes '10,20,30' and then 0xFF0A141E.
                value = value.substring(4);
                value = value.replace(")", "");
                value = value.replace(" ", "");
                value = value.replace("\t", "");
                value = value.replace("\n", "");
                try {
                    String[] tmps = value.split(",");
                    if (tmps.length != 3)
                        return null;
                    int r, g, b;
                    r = Integer.parseInt(tmps[0], 10);
                    g = Integer.parseInt(tmps[1], 10);
                    b = Integer.parseInt(tmps[2], 10);
                    return toColorInt((r << 16) | (g << 8) | b);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (value.startsWith("rgba(")) {
                value = value.substring(5);
                value = value.replace(")", "");
                value = value.replace(" ", "");
                value = value.replace("\t", "");
                value = value.replace("\n", "");
                try {
                    String[] tmps = value.split(",");
                    if (tmps.length != 4)
                        return null;
                    int r, g, b, a;
                    r = Integer.parseInt(tmps[0], 10);
                    g = Integer.parseInt(tmps[1], 10);
                    b = Integer.parseInt(tmps[2], 10);
                    // 'rgba(255,0,0,0.5)' gives a = round(127.5) = 128, so the result is
                    // 0x80FF0000.
                    a = Math.round(Float.parseFloat(tmps[3]) * 255);
                    // Alpha, from 0 to 1, is scaled to a byte and placed in the top byte, and 0
                    // stays fully transparent.
                    return (a << 24) | (r << 16) | (g << 8) | b;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        private static Integer toColorInt(int c) {
            // A value with an empty top byte, as every rgb() result and every six-digit hex value
            // has, is made fully opaque; a value already carrying alpha bits is returned as is.
            if ((c & 0xFF000000) == 0) {
                return 0xFF000000 | c;
            }
            return c;
        }

        /**
         * Drops alpha and writes the channels in decimal; null becomes black.
         */
        public static String toRgbString(Integer color) {
            if (color == null) {
                return "rgb(0,0,0)";
            }
            int r = Color.red(color.intValue());
            int g = Color.green(color.intValue());
            int b = Color.blue(color.intValue());
            return String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
    }

    protected final Paint getDimPaint() {
        // Created once on first use: gray at alpha 127, set after the color so it is not
        // overridden.
        if (dimPaint == null) {
            dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dimPaint.setStyle(Paint.Style.FILL);
            dimPaint.setColor(Color.GRAY);
            dimPaint.setAlpha(127);
        }
        return dimPaint;
    }
}
