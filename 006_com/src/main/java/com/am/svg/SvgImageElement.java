package com.am.svg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * An image placed in the rectangle (x, y, width, height) and rotated by rotation degrees around
 * centerPt. href is the resource name and localLink is the local file the bitmap is decoded from.
 */
public class SvgImageElement extends SvgElement {

    private static final long serialVersionUID = 1L;

    private float x; //!< The x-axis coordinate of the left corner of the rectangle

    private float y; //!< The y-axis coordinate of the top corner of the rectangle

    private float width; //!< The total width of the rectangle

    private float height;//!< The total height of the rectangle

    private int rotation;

    private PointF centerPt = new PointF();

    private String href;

    private String localLink;

    private Bitmap cachedBitmap = null;

    private Paint mPaint = null;

    /*!
    *  A constructor
    */
    public SvgImageElement() {
        super();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
    }

    /*!
    * \returns The type of the element
    */
    public SvgElement.Type getType() {
        return SvgElement.Type.svgImage;
    }

    /*!
    * \returns The x-axis coordinate of the left corner of the rectangle
    */
    public float getX() {
        return x;
    }


    /*!
    * \param x : The x-axis coordinate of the left corner of the rectangle
    */
    public void setX(float x) {
        this.x = x;
    }


    /*!
    * \returns The y-axis coordinate of the top corner of the rectangle
    */
    public  float getY() {
        return y;
    }

    /*!
    * \param y : The y-axis coordinate of the top corner of the rectangle
    */
    public  void setY(float y) {
        this.y = y;
    }

    /*!
    * \returns The total width of the rectangle
    */
    public  float getWidth() {
        return width;
    }

    /*!
    * \param width : The total width of the rectangle
    */
    public void setWidth(float width) {
        this.width = width;
    }

    /*!
    * \returns The total height of the rectangle
    */
    public float getHeight() {
        return height;
    }

    /*!
    * \param height : The total height of the rectangle
    */
    public void setHeight(float height) {
        this.height = height;
    }




    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public PointF getCenterPt() {
        return centerPt;
    }

    public void setCenterPt(PointF centerPt) {
        this.centerPt = centerPt;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        this.localLink = localLink;
    }

    /*!
    * Copy the info of another given SvgElement in this one
    * \param another : The SvgElement to copy info
    */
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        SvgImageElement tmp = (SvgImageElement) (another);
        x=tmp.x;
        y=tmp.y;
        width=tmp.width;
        height=tmp.height;
        rotation=tmp.rotation;
        // centerPt is copied into a new PointF, so each element holds its own centre point.
        centerPt=new PointF(tmp.centerPt.x, tmp.centerPt.y);
        href=tmp.href;
        localLink=tmp.localLink;
    }

    /*!
    * \return true if the element has a resource
    */
    public boolean hasResource() {
        // Always true, so callers always go on to query getResources.
        return true;
    }

    /*!
    * \param[out] oNames :  The names of the resources
    * \param[out] oPaths :  The corresponding local files paths of the binary resource
    * \return true if the arguments and the resource info are valid
    */
    public boolean getResources(ArrayList<String> oNames, ArrayList<String> oPaths ) {
        // Returns false only for null arguments or a null localLink or href. When the file at
        // localLink is missing it still returns true but adds nothing.
        if ((null == oNames)
                || (null == oPaths)
                || (null == localLink)
                || (null == href)) {
            return false;
        }
        File file = new File(localLink);
        if (file.exists()) {
            oNames.add(href);
            oPaths.add(localLink);
        }

        return true;
    }

    /*!
    * \param binderPage : The page element that resolves the resource path
    * \return true if a local path was found for the resource
    */
    public boolean loadResources(BinderPageElement binderPage) {
        if ((null == href) || (null == binderPage)) {
            return false;
        }

        // localLink is replaced even when the lookup yields null or empty, and the result then
        // reports false.
        localLink = binderPage.getResourcePath(href);
	    return !TextUtils.isEmpty(localLink);
    }

    /*!
    * \param x : The x-axis coordinate delta
    * \param y : The y-axis coordinate delta
    */
    public void translate(float x, float y) {
        this.x += x;
        this.y += y;

        calculateCenterPtr();

        generatePath();
    }

    /*!
    *   generate a string that contains all the Svg attributes based on the member variables.
    *   \returns a string that contains all the Svg string for the additional attributes, except for transform, style, fill, stroke-width, etc
    */
    public String otherSVGAttributeString() {
        if( null == otherAttributes || 0 == otherAttributes.size() )
            return "";
        // These attributes are written by tagGenerate itself and are removed so they are not
        // emitted twice. The removal changes otherAttributes in place, so they stay gone for later
        // calls.
        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("width");
        otherAttributes.remove("height");
        otherAttributes.remove("preserveAspectRatio");
        otherAttributes.remove("transform");
        otherAttributes.remove("xlink:href");
        if( 0 == otherAttributes.size() )
            return "";

        Boolean bFirstOne = true;
        StringBuffer buffer = new StringBuffer();

        Iterator iter = otherAttributes.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object val = entry.getValue();
            String value = StringEscapeUtils.escapeXml((String) val);
            // Only the first entry gets a leading space, and every entry ends with one. For
            // example, {a:1, b:2} gives ` a="1" b="2" `. Each value is cast to String.
            if( bFirstOne ) {
                bFirstOne = false;
                buffer.append(String.format(Locale.US," %s=\"%s\" ",key,value));
            } else {
                buffer.append(String.format(Locale.US,"%s=\"%s\" ",key,value));
            }
        }
        return buffer.toString();
    }

    /*!
    *  generate an image tag based on the member variables of the class
    * \return a string that contains all the Svg string for an image tag
    */
    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();

        // The int casts truncate toward zero, so x = 10.9 writes 10 and -0.5 writes 0. The rotate
        // centre is whatever centerPt holds, so it must already match the current rectangle.
        buffer.append(String.format(Locale.US,
                "<image x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                (int)x,(int)y,(int)width,(int)height,rotation,(int)centerPt.x,(int)centerPt.y));

        buffer.append(svgAttributes());

        buffer.append("xlink:href=\"");
        buffer.append(StringEscapeUtils.escapeXml(href));
        buffer.append("\"");
        String otherAttributes = otherSVGAttributeString();
        if( otherAttributes.length() > 0 ) {
            buffer.append(" ");
            buffer.append(otherAttributes);
        }
        buffer.append("/>");
        return buffer.toString();
    }

    /*!
    * generate or regenerate a path object based on the variables of this class.
    */
    public void generatePath() {
        if (null == path) {
            path = new Path();
        } else {
            path.rewind();
        }

        // The path is the axis-aligned bounding box of the rotated rectangle, centred on the
        // rectangle's own centre. For example, 100x50 at rotation 90 gives a 50x100 box around the
        // same centre.
        RectF rect = new RectF(x, y, x + width, y + height);

        PointF center = new PointF(rect.centerX(), rect.centerY());

        Matrix matrix = new Matrix();
        // The matrix rotates about the origin and so moves the rectangle. Only the mapped width
        // and height are kept, and the position is rebuilt from center.
        matrix.postRotate(getRotation());
        matrix.mapRect(rect);
        float width = rect.width();
        float height = rect.height();

        rect.left = center.x - width / 2;
        rect.right = rect.left + width;
        rect.top = center.y - height / 2;
        rect.bottom = rect.top + height;

        path.addRect(rect, Path.Direction.CCW);

        setPath(path);
    }

    @SuppressLint("NewApi")
    public boolean fileIsExists(String strFile){
        if(TextUtils.isEmpty(strFile)){
            return false;
        }
        File f = new File(strFile);
        return f.exists();
    }

    /*!
    * respond to the call to draw the element
    * \param canvas : The canvas to draw on
    */
    public void draw(Canvas canvas) {
        draw(canvas, false, null);
    }

    private void draw(Canvas canvas, boolean withSelectBox, Paint selectPaint) {
        if (null == canvas)
            return;

        // Resolve the local path again if the file is missing
        if (null == localLink || !fileIsExists(localLink)) {
            if (getPageElement() != null) {
                localLink = getPageElement().getResourcePath(href);
            } else if (getParent() != null && getParent().getPageElement() != null) {
                localLink = getParent().getPageElement().getResourcePath(href);
            }
        }

                // file does not exist
                if( !fileIsExists(localLink)&&!fileIsExists(localLink)) {
                    return;
                }
        // The save is paired with the restore at the end, which undoes the translate and rotate
        // below.
        canvas.save();
        if( null != localLink ) {
             Bitmap bitmap = null;
           if( cachedBitmap != null ) {
               bitmap = cachedBitmap;
            } else {
               bitmap = BitmapFactory.decodeFile(localLink);
            }
            if( null != bitmap ) {
                Rect src = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
                // dst is relative to centerPt because the canvas is moved there and then rotated,
                // so the image turns about its centre. For example, x=10, y=20, w=100, h=50 and
                // centre (60,45) give dst (-50,-25,50,25).
                Rect dst = new Rect((int)(x- getCenterPt().x),(int)(y - getCenterPt().y),(int)getWidth()+(int)(x - getCenterPt().x),(int)getHeight()+(int)(y- getCenterPt().y));
                canvas.translate(getCenterPt().x,getCenterPt().y);
                canvas.rotate(getRotation());

                if (true == withSelectBox) {
                    // The selection box extends 5 px beyond dst on every side and rotates with the
                    // image.
                    canvas.drawRect(dst.left - 5, dst.top - 5, dst.right + 5, dst.bottom + 5, selectPaint);
                }
                canvas.drawBitmap(bitmap,src,dst,mPaint);
                // The decoded bitmap is kept only while caching is on. Otherwise it is recycled
                // right after drawing, and every draw decodes the file again.
                if( getCacheLargeResourceForRedraw() && (cachedBitmap != bitmap) ) {
                    cachedBitmap = bitmap;
                }
                if (cachedBitmap != bitmap) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
        }
        canvas.restore();
    }

    /*!
    * \returns The extension name of the given file
    * \param filename : The given file name string
    */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // Returns "" for null, empty, no dot or a trailing dot. "a.tar.gz" gives "gz".
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }

    /*!
    * \param cacheFlag : The flag to indicate if the large resource will be cached for redraw
    */
    public void setCacheLargeResourceForRedraw(boolean cacheFlag) {
        super.setCacheLargeResourceForRedraw(cacheFlag);
        // Turning caching off frees the held bitmap, so the next draw decodes from file.
        if ( (cacheFlag == false) && (cachedBitmap != null) ) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    /*!
     * Scale the element according to given ratio
     */
    public void scale(float ratio) {
        // Scales about the origin. Rotation is unchanged.
        x *= ratio;
        y *= ratio;
        width *= ratio;
        height *= ratio;

        calculateCenterPtr();

        generatePath();
    }

    public void scaleWithFixedCenter(float ratio) {
        // Shifts by half the size change so the centre stays put. For example, x=10, w=100 and
        // ratio 2 give x=-40, w=200, and the centre stays at 60.
        x -= (ratio - 1) * width / 2;
        y -= (ratio - 1) * height / 2;
        width *= ratio;
        height *= ratio;

        calculateCenterPtr();

        generatePath();
    }

    /**
     * Rotate given angle
     *
     * @param angle, angle to rotate
     */
    public void rotate(int angle) {
        // The angle is subtracted, so a positive angle lowers rotation.
        rotation -= angle;
        calculateCenterPtr();

        generatePath();
    }

    private void calculateCenterPtr() {
        centerPt.x = x + width / 2;
        centerPt.y = y + height / 2;
    }

    public void drawSelected(Canvas canvas, Paint paint) {
        draw(canvas, true, paint);
    }

    @Override
    public void drawSelected(Canvas canvas) {
        draw(canvas, true, getOutboxPaint());
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Image;
    }

    @Override
    public void loadResources(final Interactor.Callback<Void> callback) {
        // Without mModelCallback, callback is never invoked. On error localLink is left unchanged,
        // and the callback still completes with null just as on success.
        if (mModelCallback != null) {
            mModelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String path) {
                    localLink = path;
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String description) {
                    callback.onCompleted(null);
                }
            });
        }
    }

    public SvgSignatureElement toSignature() {
        SvgSignatureElement signatureElement = new SvgSignatureElement();
        signatureElement.copyWithElement(this);
        return signatureElement;
    }

}
