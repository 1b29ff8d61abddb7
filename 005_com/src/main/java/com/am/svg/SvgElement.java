/*
 * Base class for drawable SVG elements on an annotation page. It holds a path, fill and stroke
 * colours, a bounding rect, and an optional child list that turns an element into a container.
 * Some settings pass down the child tree: the model callback, the large-resource cache flag and
 * resource loading. Others are resolved upward: the unique id and the cache flag. Subclasses
 * override generatePath, draw, getHandles, translate and moveHandle. This class supplies bounds,
 * hit testing, drawing of selection handles, tap dispatch through "<id>.click" attributes,
 * style-string colour parsing in StyleSheet, and the sign-status background.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SvgElement extends PageSVGElement implements Serializable {

    /**
     * Selection-handle sizes in unscaled pixels. Drawing multiplies them by scaleFactor.
     * getBoundsForRedraw and testPointInHandles use the outer radius to size the area around each
     * handle.
     */
    private static int mSelectStrokeWidth = 2;
    protected static int mSelectOuterCircleR = 24;
    private static int mSelectCenterRadius = 10;
    protected ModelCallback mModelCallback;
    protected float strokeWidth = 2.0f;
    private String mId;
    private StyleSheet mStyles;
    private RectF mBoundingRect;
    private Integer mFillColor;
    private Integer mStrokeColor;
    /**
     * Alpha from 0 to 255. getStrokePaint applies it after setting the colour, so it replaces
     * whatever alpha the stroke colour carries.
     */
    private Integer mStrokeAlpha = 255;
    private Paint.Cap mStrokeCap = Paint.Cap.ROUND;
    public float scaleFactor = 1.0f;  // used for rendering at different scales
    protected Path path = null;
    private boolean mDeleted = false;
    /**
     * Marks an element changed since it was last drawn: set on delete and undo, cleared by the page's draw layer.
     */
    public boolean dirty = false;
    protected Map<String, String> otherAttributes = null;
    private SvgGroupElement mParent = null;
    /**
     * Set on each element and pushed down to the children by setCacheLargeResourceForRedraw. The
     * getter also consults ancestors.
     */
    private Boolean mCacheLargeResourceForRedraw = false;

    // used for group and root element
    private List<SvgElement> mChildrens = null;

    // for select
    private Paint mSelectPaint = new Paint();

    /**
     * The handle that testPointInHandles last hit, kept so that moveHandle overrides know which
     * handle to drag.
     */
    protected PointF mSelectedHandle;
    protected Paint mOutboxPaint;
    protected Paint mBackgroundPaint;

    /**
     * Number of children that have reported back in the callback form of loadResources. It is
     * reset to zero at the start of each call.
     */
    private int mLoadedCount = 0;

    private boolean mReadOnly = false;

    protected Paint mSignPaint = new Paint();
    protected SvgSignElement mSvgSignElement;
    /**
     * -1 means no sign status, and drawSignedFieldBackground then draws nothing. The other values
     * handled are those in SignStatus.
     */
    protected int mSignStatus = -1;

    public int getFormFieldFlags() {
        return fieldFlags;
    }

    public void setFormFieldFlags(int fieldflag) {
        fieldFlags = fieldflag;
    }

    protected int fieldFlags;

    public String getFormName() {
        return fieldName;
    }

    public void setFormName(String name) {
        fieldName = name;
    }

    protected String fieldName;

    public String getFieldExportValue() {
        return fieldExportValue;
    }

    public void setFieldExportValue(String fieldExportValue) {
        this.fieldExportValue = fieldExportValue;
    }

    protected String fieldExportValue;

    public void setFromPDFForm(int fromPDFForm) {
        this.fromPDFForm = fromPDFForm;
    }

    public int getFromPDFForm() {
        return fromPDFForm;
    }

    protected int fromPDFForm;

    protected String formFieldGroupID;
    protected String mPlaceHolder;
    protected String mPlaceHolderFontSize;
    protected String options;

    /**
     * Straight-line distance between two points; for example, (0,0) to (3,4) gives 5.
     */
    private float distance(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
    }

    /**
     * The parent class makes the copy, then copyWithElement overwrites its fields. The children,
     * attribute map, bounding rect and sign element therefore become new objects rather than
     * references shared with the source.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SvgElement svgElement = (SvgElement) super.clone();
        svgElement.copyWithElement(this);
        return svgElement;
    }

    /**
     * Returns null when cloning throws, so callers of this wrapper must be ready for a null
     * result. copyWithElement uses it for each child.
     */
    public SvgElement cloneElement() {
        try {
            return (SvgElement) clone();
        } catch (CloneNotSupportedException e) {
            Log.e("SvgElement", "cloneElement: ", e);
            return null;
        }
    }

    /**
     * copy with another element
     *
     * @param element copy from this
     */
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);
        // Styles and path are assigned by reference, so the clone and the source share these
        // objects. The bounding rect is copied, so setPath() on one leaves the other's rect alone.
        mId = element.mId;
        mUniqueId = element.mUniqueId;
        mStyles = element.mStyles;
        mBoundingRect = element.mBoundingRect == null ? null : new RectF(element.mBoundingRect);
        mStrokeColor = element.mStrokeColor;
        mStrokeAlpha = element.mStrokeAlpha;
        mStrokeCap = element.mStrokeCap;
        strokeWidth = element.strokeWidth;
        mFillColor = element.mFillColor;
        path = element.path;
        mDeleted = element.mDeleted;

        // Each child is cloned recursively and its parent pointer is set to this copy, so the
        // copied tree never points back into the source tree.
        if (element.mChildrens != null) {
            mChildrens = new ArrayList<SvgElement>();
            for (SvgElement item : element.mChildrens) {
                SvgElement clone = item.cloneElement();
                clone.setParent((SvgGroupElement) this);
                mChildrens.add(clone);
            }
        }

        // The map is new, so adding or removing attributes on the clone leaves the source's map as
        // it was. The string values themselves are the same objects.
        if (element.otherAttributes != null) {
            otherAttributes = new HashMap<>(element.otherAttributes);
        } else {
            otherAttributes = null;
        }
        mCacheLargeResourceForRedraw = element.mCacheLargeResourceForRedraw;
        if (element.mSvgSignElement != null) {
            try {
                mSvgSignElement = (SvgSignElement) element.mSvgSignElement.clone();
            } catch (CloneNotSupportedException e) {
                Log.e("SvgElement", "Error when clone element", e);
            }
        }
    }

    public void setParent(SvgGroupElement parent) {
        mParent = parent;
    }

    public SvgGroupElement getParent() {
        return mParent;
    }

    /**
     * Applies recursively to the whole subtree, overwriting whatever value any child had.
     */
    public void setCacheLargeResourceForRedraw(boolean cacheLargeResourceForRedraw) {
        mCacheLargeResourceForRedraw = cacheLargeResourceForRedraw;
        if (getChildrens() != null) {
            for (SvgElement subSvg : mChildrens) {
                subSvg.setCacheLargeResourceForRedraw(cacheLargeResourceForRedraw);
            }
        }
    }

    /**
     * Resolves upward: returns true if this element or any ancestor has the flag set. A child set
     * to false still reports true under a flagged group.
     */
    public Boolean getCacheLargeResourceForRedraw() {
        if (getParent() != null) {
            return mCacheLargeResourceForRedraw || getParent().getCacheLargeResourceForRedraw();
        }
        return mCacheLargeResourceForRedraw;
    }

    /**
     * Replaces the list without touching the new children's parent pointers; callers link them
     * with setParent.
     */
    public void setChildens(ArrayList<SvgElement> childrens) {
        mChildrens = childrens;
    }

    public List<SvgElement> getChildrens() {
        return mChildrens;
    }

    public void setOtherAttributes(Map<String, String> otherAttributes) {
        this.otherAttributes = otherAttributes;
    }

    public Map<String, String> getOtherAttributes() {
        return otherAttributes;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public StyleSheet getStyles() {
        return mStyles;
    }

    /**
     * An explicit fill colour wins. Otherwise the "fill" entry of the parsed style sheet is used.
     * Null means no fill, and getFillPaint then returns null.
     */
    public Integer getFillColor() {
        if (mFillColor != null)
            return mFillColor;
        else if (mStyles != null)
            return mStyles.getColor("fill");
        else
            return null;
    }

    public void setFillColor(Integer mFillColor) {
        this.mFillColor = mFillColor;
    }

    /**
     * An explicit stroke colour wins over the "stroke" style entry. A null result also keeps
     * getBounds from widening the bounds by the stroke width.
     */
    public Integer getStrokeColor() {
        if (mStrokeColor != null)
            return mStrokeColor;
        else if (mStyles != null)
            return mStyles.getColor("stroke");
        else
            return null;
    }

    public void setStrokeColor(Integer mStrokeColor) {
        this.mStrokeColor = mStrokeColor;
    }

    public Integer getStrokeAlpha() {
        return mStrokeAlpha;
    }

    public void setStrokeAlpha(Integer mStrokeAlpha) {
        this.mStrokeAlpha = mStrokeAlpha;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public Paint.Cap getStrokeCap() {
        return mStrokeCap;
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        this.mStrokeCap = strokeCap;
    }

    /**
     * Replaces the whole style sheet with a freshly parsed one; see StyleSheet for the parsing
     * rules.
     */
    public void setStyle(String css) {
        mStyles = new StyleSheet(css);
    }

    /**
     * Returns a copy, so callers can change the result without touching the stored rect.
     */
    public RectF getBoundingRect() {
        return new RectF(mBoundingRect);
    }

    /**
     * Stores the given object itself. Later changes made by the caller, or by setPath, which
     * writes into this same rect, are seen by both sides.
     */
    public void setBoundingRect(RectF boundingRect) {
        mBoundingRect = boundingRect;
    }

    /**
     * Keeps mBoundingRect in step with the path. A null path empties the rect. Otherwise the
     * existing rect object is reused and set to getBounds(), which includes the stroke outset.
     */
    public void setPath(Path path) {
        this.path = path;
        if (path == null){
            if (mBoundingRect != null) {
                mBoundingRect.setEmpty();
            }
            return;
        }
        if (mBoundingRect == null) {
            mBoundingRect = new RectF();
        }
        mBoundingRect.set(getBounds());
    }

    public Path getPath() {
        return path;
    }

    // --------------------------------------------------------------------
    // Object methods

    public Type getType() {
        // Base answer only; shape subclasses report their own kind.
        return Type.svgPath;
    }

    /* Deleted status */

    public boolean deleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    /**
     * A temporary element is one not yet bound to a saved page element (the older client's
     * AnnotationToolManager skips it when looking for a tool's target).
     */
    public boolean isTempElement() {
        return getPageElement() == null;
    }

    public String otherSVGAttributeString() {
        return "";
    }

    @Override
    public String svgAttributes() {
        return "";
    }

    @Override
    public String tagGenerate() {
        return "";
    }


    @Override
    public void setPageElement(BinderPageElement pPageElement) {
        // Only elements that have a child list load resources right away when the page element is
        // assigned.
        super.setPageElement(pPageElement);
        if (null != mChildrens) {
            loadResources(pPageElement);
        }
    }

    @Override
    public boolean loadResources(BinderPageElement pPageElement) {
        // Uses |= rather than || so every child still loads after one has returned true. The
        // result is true if any child loaded something; an element without children returns false.
        boolean tLoadedResource = false;
        if (null != mChildrens && mChildrens.size() > 0) {
            for (SvgElement svgElement : mChildrens) {
                tLoadedResource |= svgElement.loadResources(pPageElement);
            }
            return tLoadedResource;
        }
        return false;
    }


    // --------------------------------------------------------------------
    // interface for subclasses

    protected Paint getFillPaint() {
        // Builds a new anti-aliased fill Paint on every call, so callers may change it freely.
        Integer fillColor = getFillColor();
        if (fillColor == null)
            return null;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);

        return paint;
    }

    protected Paint getStrokePaint() {

        Integer strokeColor = getStrokeColor();
        if (strokeColor == null)
            return null;

        // The stroke paint takes the current strokeWidth, so it reflects any earlier scale() call.
        // setAlpha comes after setColor so that mStrokeAlpha decides the final alpha.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(mStrokeAlpha);
        paint.setStrokeCap(mStrokeCap);

        return paint;
    }

    public void finishParser() {
        // Parsing ends by building the path. In this class generatePath does nothing, so the path
        // stays whatever setPath stored.
        generatePath();
    }

    public void generatePath() {

    }

    @Override
    public RectF getBounds() {
        // Builds the path lazily on first need. The path can still be null afterwards, which gives
        // an empty rect at 0,0 before any stroke outset.
        if (path == null) {
            generatePath();
        }

        RectF bounds = new RectF();
        if (path != null) {
            path.computeBounds(bounds, true);
        }

        // If there is a stroke, outset the bounds to include the stroke
        if (getStrokeColor() != null) {
            // A negative inset grows the rect: bounds 0,0,100,50 with strokeWidth 2 become
            // -2,-2,102,52.
            bounds.inset(-strokeWidth, -strokeWidth);
        }

        return bounds;
    }

    public Rect getBoundsForRedraw() {
        Rect rect = new Rect();
        // Rounds the bounds outward to whole pixels, then widens every side by the scaled outer
        // handle radius plus one, so a redraw also covers the handle circles. With scaleFactor 1.5
        // that is round(36)+1 = 37 pixels per side.
        getBounds().roundOut(rect);

        int outerSpace = Math.round(mSelectOuterCircleR * scaleFactor) + 1;
        rect.left -= outerSpace;
        rect.top -= outerSpace;
        rect.right += outerSpace;
        rect.bottom += outerSpace;
        return rect;
    }

    public void scale(float factor) {
        // scaleFactor is replaced, but strokeWidth is multiplied. Starting from strokeWidth 2, two
        // calls with factor 2 leave scaleFactor at 2 and strokeWidth at 8.
        scaleFactor = factor;
        strokeWidth = strokeWidth * factor;
    }

    public void scaleWithFixedCenter(float widthScale){

    }

    public void rotate(int degrees) {

    }

    @Override
    public void translate(float dx, float dy) {

    }

    /**
     * The limit flag is not used here; the call simply moves the element.
     */
    public void translate(float dx, float dy, boolean limitOnOperation) {
        translate(dx, dy);
    }

    /**
     * Moves the element, then moves it back if the new bounds are not wholly inside the drawable
     * rect of AnnotationDataMgr. When no drawable rect is set, the move always stays. The actual
     * motion comes from the subclass's translate.
     */
    public void translateWithLimit(float dx, float dy){
        translate(dx, dy);
        if(!isInCanvas()){
            translate(-dx,-dy);
        }
    }

    @Override
    public void dragAdjustByOffset(RectF dragRect, float degree, float scaleFactor, DetailTouchPhase phase) {

    }


    public boolean canDraw() {
        // Hidden or deleted elements report false, so drawing code that checks this skips them.
        return !isHidden() && !mDeleted;
    }

    public void draw(Canvas canvas) {

    }

    protected void onClickAction(String attributeName, View view) {

    }

    /**
     * handle event
     *
     * @param event this event
     * @return true if event is handled
     */
    public boolean onEvent(SVGEvent event) {
        // Returns false at once without an identifier, because the click key is built from it.
        if (event == null
                || event.svgIdentify == null) {
            return false;
        }

        event.sourceSvg = this;
        // For example, svgIdentify "ok" gives "ok.click". This is compared, ignoring case, against
        // attribute values, not keys, and the key of the first match goes to onClickAction.
        String clickAction = String.format(Locale.US, "%s.click", event.svgIdentify);
        if (otherAttributes != null && otherAttributes.size() > 0) {
            String attributeName = null;
            for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value.equalsIgnoreCase(clickAction)) {
                    attributeName = key;
                    break;
                }
            }
            if (attributeName != null) {
                event.handledSvg = this;
                onClickAction(attributeName, event.view);
                return true;
            }
        }

        // The element's own attributes are checked first, then only its direct children.
        // Grandchildren are not searched, and the first matching child wins.
        if (mChildrens == null) {
            return false;
        }
        for (SvgElement subsvg : mChildrens) {
            SvgElement childSVG = subsvg;
            Map<String, String> otherAttrs = childSVG.getOtherAttributes();
            if (otherAttrs == null)
                continue;
            String attributeName = null;
            for (Map.Entry<String, String> entry : otherAttrs.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value.equalsIgnoreCase(clickAction)) {
                    attributeName = key;
                    break;
                }
            }
            if (attributeName != null) {
                event.handledSvg = childSVG;
                childSVG.onClickAction(attributeName, event.view);
                return true;
            }
        }
        return false;
    }

    public boolean testPointInPath(float x, float y) {
        // A bounding-box test, not an exact path test, and it includes the stroke outset.
        return getBounds().contains(x, y);
    }

    public boolean testPointInHandles(PointF point) {
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF p : handles) {
                // The hit radius is twice the outer circle radius, 48 pixels, and is not
                // multiplied by scaleFactor. The first handle in list order that lies within reach
                // wins.
                if (distance(point, p) <= mSelectOuterCircleR * 2) {
                    mSelectedHandle = p;
                    return true;
                }
            }

        }
        return false;
    }

    public void drawSelected(Canvas canvas) {
        // Draws the element first, so the handle circles are painted on top of it.
        draw(canvas);
        drawSelectPoint(canvas);
    }

    public List<PointF> getHandles() {
        return null;
    }

    // --------------------------------------------------------------------
    // draw handles

    protected void drawSelectPoint(Canvas canvas) {
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF point : handles) {// 绘制外部圆形
                // The paint settings are reapplied for every handle because the fill steps below
                // change the style and colour of this shared paint.
                mSelectPaint.setAntiAlias(true);
                mSelectPaint.setAlpha(200);
                mSelectPaint.setStyle(Paint.Style.STROKE);
                mSelectPaint.setColor(Color.BLUE);
                mSelectPaint.setStrokeWidth(mSelectStrokeWidth * scaleFactor);
                canvas.drawCircle(point.x, point.y, mSelectOuterCircleR * scaleFactor, mSelectPaint);
                // 绘制内部圆形
                mSelectPaint.setStyle(Paint.Style.FILL);
                mSelectPaint.setColor(Color.WHITE);
                // The white disc is smaller than the outer circle by the ring width, so the blue
                // ring stays visible. With scaleFactor 1 the three radii are 24, 22 and 10.
                canvas.drawCircle(point.x, point.y, (mSelectOuterCircleR - mSelectStrokeWidth) * scaleFactor,
                        mSelectPaint);
                // 绘制中心圆形
                mSelectPaint.setStyle(Paint.Style.FILL);
                mSelectPaint.setColor(Color.BLUE);
                canvas.drawCircle(point.x, point.y, mSelectCenterRadius * scaleFactor, mSelectPaint);
            }
        }
    }

    public void moveHandle(float x, float y) {

    }

    @Override
    public String toString() {
        // Uses getUniqueId, so a child without its own id shows its ancestor's id.
        return "uniqueId = " + getUniqueId() + ", " + getType();
    }

    /**
     * event info
     */
    public static class SVGEvent {
        /**
         * Carries a tap through onEvent. The caller fills in svgIdentify, view and location.
         * onEvent records the element it was called on in sourceSvg and the element that took the
         * click in handledSvg.
         */
        public PointF location;
        public SVGEventType eventType;
        public SvgElement handledSvg;
        public SvgElement sourceSvg;
        public View view;
        public String svgIdentify;
        public boolean handled;

        /**
         * Factory for a tap event with every reference null and handled false; the caller must set
         * svgIdentify before calling onEvent.
         */
        public static SVGEvent event() {
            SVGEvent event = new SVGEvent();
            event.eventType = SVGEventType.SVG_EVENT_TYPE_TAP;
            event.handled = false;
            event.handledSvg = null;
            event.sourceSvg = null;
            event.view = null;
            event.svgIdentify = null;
            return event;
        }

        public enum SVGEventType {
            SVG_EVENT_TYPE_TAP,
        }
    }

    public static class StyleSheet implements Serializable {

        /**
         * Style entries as trimmed key-value strings. Instances are created only through setStyle,
         * because the constructor is private.
         */
        HashMap<String, String> mStyleMap = new HashMap<>();

        private StyleSheet(String css) {

            if (css == null)
                return;

            // Tease apart the semicolon-separated style attributes
            String[] entries = css.split(";");
            // Each entry is split on ':' first, then on '='. For example, "fill:#f00; stroke=blue"
            // gives fill→#f00 and stroke→blue. Entries that split into other than two parts, such
            // as empty entries or "a:b:c", are dropped, and a repeated key keeps its last value.
            for (int entry = 0; entry < entries.length; entry++) {
                String[] item = entries[entry].split(":");
                if (item.length == 2) {
                    mStyleMap.put(item[0].trim(), item[1].trim());
                    continue;
                }
                item = entries[entry].split("=");
                if (item.length == 2) {
                    mStyleMap.put(item[0].trim(), item[1].trim());
                }
            }
        }

        /**
         * Only a zero top byte is changed. Six-digit hex and rgb() results therefore become
         * opaque: 0x0A141E becomes 0xFF0A141E.
         */
        private Integer ensureAlpha(int colorVaule) {
            // current SVG does not specified alpha and its default value is 1.0
            if ((colorVaule & 0xff000000) == 0) {
                colorVaule |= 0xff000000;
            }
            return colorVaule;
        }

        public static String color2SVGColor(Integer color) {
            // Alpha is dropped: 0x80FF8000 gives "rgb(255,128,0)", and null gives "rgb(0,0,0)".
            if (color == null) {
                return "rgb(0,0,0)";
            } else {
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                return String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
            }
        }

        public String getStyle(String style) {
            return mStyleMap.get(style);
        }

        /*
         * It might still be better to use HTML colour codes
         */
        public Integer getColor(String key) {
            // Returns null for a missing key, for an unparseable value and for forms other than
            // '#' hex, rgb() and rgba(), such as colour names.
            String item = mStyleMap.get(key);
            if (item == null) {
                return null;
            } else if (item.startsWith("#")) {
                try {
                    String hex = item.substring(1);
                    if (hex.length() == 3) { // Expand shorthand form such as "f0a" to "ff00aa"
                        hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                                + hex.charAt(2) + hex.charAt(2);
                    }
                    return ensureAlpha(Integer.parseInt(hex, 16));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (item.startsWith("rgb(")) {
                // For example, "rgb(10, 20, 30)" is stripped to "10,20,30" and combined as 10<<16
                // | 20<<8 | 30 = 0x0A141E before ensureAlpha adds the opaque alpha.
                String rgb = item.substring(4).replace(")", "").replace(" ", "").replace("\t", "").replace("\n", "");
                try {
                    String[] values = rgb.split(",");
                    if (values.length != 3) {
                        return null;
                    } else {
                        int result = ((Integer.parseInt(values[0], 10)) << 16);
                        result |= ((Integer.parseInt(values[1], 10)) << 8);
                        result |= (Integer.parseInt(values[2], 10));
                        return ensureAlpha(result);
                    }
                } catch (NumberFormatException ex) {
                    return null;
                }
            } else if (item.startsWith("rgba(")) {
                // An "rgba(" value does not match the "rgb(" test, because its fourth character is
                // 'a', so it reaches this branch. For example, "rgba(255,0,0,0.5)" gives alpha
                // round(127.5) = 128, so the result is 0x80FF0000.
                String rgba = item.substring(5).replace(")", "").replace(" ", "").replace("\t", "").replace("\n", "");
                try {
                    String[] values = rgba.split(",");
                    if (values.length != 4) {
                        return null;
                    } else {
                        int result = ((Integer.parseInt(values[0], 10)) << 16);
                        result |= ((Integer.parseInt(values[1], 10)) << 8);
                        result |= Integer.parseInt(values[2], 10);
                        // The fourth rgba value is an alpha from 0 to 1, scaled to 0..255. It
                        // bypasses ensureAlpha, so an alpha of 0 stays transparent.
                        result |= (Math.round(Float.parseFloat(values[3]) * 255) << 24);
                        return result;
                    }
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            return null;
        }

    }

    public boolean isValid() {
        // In this class every element counts as valid.
        return true;
    }

    protected Paint getOutboxPaint() {
        // Created on first use and cached for this element, so repeated draws reuse one Paint.
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOutboxPaint.setStyle(Paint.Style.FILL);
            mOutboxPaint.setColor(Color.CYAN);
        }
        return mOutboxPaint;
    }

    protected Paint getBackgroundPaint() {
        if (mBackgroundPaint == null) {
            // setAlpha runs after setColor, so the gray is drawn at about half opacity.
            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(Color.GRAY);
            mBackgroundPaint.setAlpha(127);
        }
        return mBackgroundPaint;
    }

    public abstract ShapeDrawStyle getShapeDrawStyle();

    public void setModelCallback(ModelCallback pModelCallback) {
        // Applied recursively, so every descendant reports to the same callback.
        mModelCallback = pModelCallback;
        if (null != mChildrens) {
            for (SvgElement svgElement : mChildrens) {
                svgElement.setModelCallback(pModelCallback);
            }
        }
    }

    public void loadResources(final Interactor.Callback<Void> callback) {
        // Calls the callback exactly once, after every child has reported. With no children it
        // completes at once, on the calling thread.
        if (null != mChildrens && mChildrens.size() > 0) {
            mLoadedCount = 0;
            for (SvgElement child : mChildrens) {
                child.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        mLoadedCount++;
                        // Compares against the list size at the time each report arrives.
                        if (mLoadedCount == mChildrens.size()) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // A child error is logged and counted as done, so the outer callback still
                        // fires once every child has reported.
                        Log.d("SvgElement", "onError() called with: errorCode = [" + errorCode + "], message = [" + errorMsg + "]");
                        mLoadedCount++;
                        if (mLoadedCount == mChildrens.size()) {
                            callback.onCompleted(null);
                        }
                    }
                });
            }
        } else {
            callback.onCompleted(null);
        }
    }

    /**
     * Sign states that drawSignedFieldBackground draws; mSignStatus uses -1 for none.
     */
    public interface SignStatus {
        int INVALID = 0;
        int PENDING = 1;
        int COMPLETED = 2;
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    private String mUniqueId;

    public String getUniqueId() {
        // Falls back to the nearest ancestor that has an id, so this returns null only when the
        // whole parent chain lacks one.
        if (mUniqueId == null && getParent() != null) {
            return getParent().getUniqueId();
        } else
            return mUniqueId;
    }

    public int getElementType() {
        return 0;
    }

    public void setSignStatus(int status) {
        mSignStatus = status;
    }

    public int getSignStatus() {
        return mSignStatus;
    }

    public void drawSignedFieldBackground(Canvas canvas, Rect signeeRect) {
        // With no sign status, nothing is drawn.
        if (getSignStatus() == -1) return;
        // These defaults apply to a status outside SignStatus: a zero-colour background and a
        // 1-pixel border of colour 0.
        int drawBackgroundColor = 0, drawRectStrokeColor = 0, drawRectStrokeWidth = 1;
        switch (getSignStatus()) {
            case SignStatus.COMPLETED:
                drawRectStrokeWidth = 2;
                drawBackgroundColor = Color.parseColor("#FFF8E6");
                drawRectStrokeColor = Color.parseColor("#FFC107");
                break;
            case SignStatus.PENDING:
                // A width of 0 makes the border step below be skipped, so a pending field gets a
                // fill only.
                drawRectStrokeWidth = 0;
                drawBackgroundColor = Color.parseColor("#FFC107");
                break;
            case SignStatus.INVALID:
                drawRectStrokeWidth = 1;
                drawBackgroundColor = Color.parseColor("#F0F0F5");
                drawRectStrokeColor = Color.parseColor("#C8C8CC");
                break;
        }
        // The fill is painted first and the border over it, both with the shared mSignPaint.
        mSignPaint.setStyle(Paint.Style.FILL);
        mSignPaint.setColor(drawBackgroundColor);
        canvas.drawRect(signeeRect, mSignPaint);

        // draw the rect boundaryling
        if (drawRectStrokeWidth != 0) {
            mSignPaint.setStyle(Paint.Style.STROKE);
            mSignPaint.setColor(drawRectStrokeColor);
            mSignPaint.setStrokeWidth(drawRectStrokeWidth);
            canvas.drawRect(signeeRect, mSignPaint);
        }
    }

    @Override
    public boolean equals(Object item) {
        // Because ids resolve through parents, a child without its own id equals its parent, and
        // any sibling without an id, whenever the parent has one.
        boolean result = false;
        // 类型校验
        if ((item instanceof SvgElement) == false) {
            return false;
        }

        // 重写equals方法，列表中包含item时就返回true

        String thisUniqueId = getUniqueId();
        // Equality depends only on the unique id. An element whose id resolves to null equals
        // only itself.
        if (thisUniqueId == null)
            return item == this;

        if (item != null && this.getUniqueId().equals(((SvgElement) item).getUniqueId())) {
            result = true;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same resolved id gives the same hash, and with no id the
        // identity hash matches the identity comparison.
        String thisUniqueId = getUniqueId();
        return thisUniqueId != null ? thisUniqueId.hashCode() : System.identityHashCode(this);
    }

    public SvgSignElement getSvgSignElement() {
        return mSvgSignElement;
    }

    public void generateSvgSignElement() {

    }

    public boolean isLocalSigned() {
        return false;
    }

    protected boolean isActive(String assigneeId) {
        // The answer depends on the sign stage in AnnotationDataMgr. In stage 1, an assignee id
        // with no known signee counts as active; otherwise the manager's assignee must equal that
        // signee. In stage 2, the current signee must equal it, and a null on either side gives
        // false. Stage 3 always gives false, and any other stage gives true.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            EntityBase thisSignee = AnnotationDataMgr.getInstance().getAssignee();
            UserObject activedSignee = AnnotationDataMgr.getInstance().getSignee(assigneeId);
            if (activedSignee == null) {
                return true;
            }
            if (thisSignee != null) {
                return thisSignee.equals(activedSignee);
            } else {
                return false;
            }
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            return false;
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            EntityBase currentSignee = AnnotationDataMgr.getInstance().getCurrentSignee();
            UserObject activeSignee = AnnotationDataMgr.getInstance().getSignee(assigneeId);
            if (currentSignee != null && activeSignee != null && currentSignee.equals(activeSignee)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    protected int getFieldColor(String signeeId) {
        // Uses the signee's field colour, or white when the id matches no signee.
        UserObject signee = AnnotationDataMgr.getInstance().getSignee(signeeId);
        if (null != signee)
            return signee.getSignFieldColor();
        return Color.WHITE;
    }

    protected int getFieldHandlerColor(String signeeId) {
        UserObject signee = AnnotationDataMgr.getInstance().getSignee(signeeId);
        if (null != signee)
            return signee.getSignFieldHandlerColor();
        return Color.parseColor("#F0F0F5");
    }

    protected boolean isRectFInCanvas(RectF pRectF) {
        // When no drawable rect is set, every rect counts as inside the canvas.
        if (null != AnnotationDataMgr.getInstance().getDrawableRectF()) {
            return AnnotationDataMgr.getInstance().getDrawableRectF().contains(pRectF);
        }
        return true;
    }

    public boolean isInCanvas() {
        return isRectFInCanvas(getBounds());
    }

    public void setReadOnly(boolean readOnly) {
        this.mReadOnly = readOnly;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Marks the element as taken into a selection group (the older client's SelectAnnotation sets and clears it).
     */
    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    private boolean grouped = false;

    /**
     * True while the element is taken into a selection group (see setGrouped); box selection skips such elements.
     */
    public boolean isGroupable() {
        return grouped;
    }

    public boolean isFromPDF() {
        // Only the value 1 counts; any other value, including 2, returns false.
        return fromPDFForm == 0x01;
    }

    public boolean isRequired() {
        int formFieldFlags = getFormFieldFlags();
        // Tests bit 0x02 of the field flags: flags 3 gives true, and flags 4 gives false.
        return (formFieldFlags & 0x02) == 0x02;
    }


    /**
     * Kinds returned by getType; this base class reports svgPath.
     */
    public enum Type {
        svgGroup,
        svgPath, svgRect, svgCircle, svgEllipse, svgLine, svgPolyline, svgPolygon, svgText, svgImage, svgAudio
    }

}
