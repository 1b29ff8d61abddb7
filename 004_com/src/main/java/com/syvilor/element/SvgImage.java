/*
 * Places a referenced image in a rectangle given by x, y, width and height, rotated by whole
 * degrees about a pivot point. The href names the media, and filePath holds the local file it
 * resolves to. bindChildren, collectBindings and draw each try to refresh filePath, either through
 * a PageElement's resolve or through the inherited attribute lookup. updatePath keeps an
 * axis-aligned Path of the rotated frame for bounds, while draw decodes the file each time and
 * paints it rotated. toSvg writes an image tag and relies on getAttributeString to drop the keys
 * it writes itself.
 */
package com.syvilor.element;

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
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.belrazo.binder.board.PageElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 
 * Wrap a SVG's image object backed by a local file.
 * 
 */

public class SvgImage extends SvgElement {
    private PointF pivot = new PointF(); // the rotation point of the image
    private float x;
    private float y;
    private float width;
    private float height;
    private int rotation;
    private String href; // media resource referenced by id
    private String filePath; // The actual cache file

    @Override
    public void copyFrom(SvgElement e) {
        super.copyFrom(e);
        // The cast throws ClassCastException for any other element type, and by then the base
        // fields are already copied; pivot is shared by reference.
        SvgImage src = (SvgImage) e;
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
        rotation = src.rotation;
        pivot = src.pivot;
        href = src.href;

        // 响应图片拷贝事件，将当前的图片copy到 SD Card Download 目录下
        File srcFile;
        // The test uses src's filePath. When that file exists,
        // filePath is pointed at a file with the same last path segment in the public Downloads
        // directory, even if the IOException branch ran. Otherwise src's path is taken.
        if (!TextUtils.isEmpty(src.filePath) && (srcFile = new File(src.filePath)).exists()) {
            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (download != null) {
                Uri filePathUri = Uri.parse(src.filePath);
                // The copy keeps the last segment of the source path parsed as a Uri, so a source
                // at /cache/a/pic.png lands as pic.png in Downloads.
                File destFile = new File(download, filePathUri.getLastPathSegment());
                try {
                    org.a.b.a.c.a(srcFile, destFile, false);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                filePath = destFile.getAbsolutePath();
            }
        } else {
            filePath = src.filePath;
        }

    }

    @Override
    public ElementType getType() {
        return ElementType.svgImage;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public PointF getPivot() {
        return pivot;
    }

    public void setPivot(PointF pivot) {
        this.pivot = pivot;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean hasBindings() {
        return true;
    }

    @Override
    public boolean collectBindings(ArrayList<String> equalities, ArrayList<String> files) {
        if (equalities == null || files == null || filePath == null || href == null)
            return false;
        // An existing file is reported as an href and path pair.
        if (new File(filePath).exists()) { // We already have the file here!
            equalities.add(href);
            files.add(filePath);
        } else { // look the file path up by the href
            // On a miss, an attribute keyed by the href that gives a different path is adopted and
            // the check is retried. The retry stops because the adopted path then equals the
            // attribute. True is returned even when nothing was added.
            if (hasAttribute(href) && !TextUtils.equals(getAttribute(href), filePath)) {
                filePath = getAttribute(href);
                return collectBindings(equalities, files);
            }
        }
        return true;
    }

    @Override
    public boolean bindChildren(PageElement file) {
        // filePath is overwritten with whatever resolve returns, including null or empty, and true
        // means a non-empty path came back.
        if (href == null || file == null) return false;
        // Get the correct file path
        filePath = file.resolve(href);
        return !TextUtils.isEmpty(filePath);
    }

    @Override
    public void translate2(float dx, float dy) {
        x += dx;
        y += dy;
        // Keeps path and bounds in step with the moved origin. pivot moves with it.
        pivot = new PointF(pivot.x + dx, pivot.y + dy);
        updatePath();
    }

    @Override
    public String getAttributeString() {
        // Keys that toSvg writes itself are removed from the map so they are not written twice.
        // The removal is permanent and is shared with copies holding the same map. Values are
        // XML-escaped, but keys are not.
        if (attributes == null || attributes.size() == 0) return "";
        // Remove all the svg specified attributes
        attributes.remove("x");
        attributes.remove("y");
        attributes.remove("width");
        attributes.remove("height");
        attributes.remove("preserveAspectRatio");
        attributes.remove("transform");
        attributes.remove("xlink:href");

        if (attributes.size() == 0) return "";
        Boolean first = true;
        StringBuffer attrs = new StringBuffer();
        for (Map.Entry<String, String> mapEntry : attributes.entrySet()) {
            String key = mapEntry.getKey();
            String value = StringEscapeUtils.escapeXml(mapEntry.getValue());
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
        // The int casts truncate, so an x of 10.9 becomes 10; the format ends with a space so that
        // the style string and xlink:href can follow directly.
        svgBuffer.append(String
                .format("<image x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                        (int) x, (int) y, (int) width, (int) height, rotation,
                        (int) pivot.x, (int) pivot.y));
        svgBuffer.append(getStyleString());
        svgBuffer.append("xlink:href=\"");
        svgBuffer.append(StringEscapeUtils.escapeXml(href));
        svgBuffer.append("\"");
        String attrString = getAttributeString();
        if (attrString.length() > 0) {
            svgBuffer.append(" ");
            svgBuffer.append(attrString);
        }
        svgBuffer.append("/>");
        return svgBuffer.toString();
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        // The frame is rotated about the origin only to get the size of its axis-aligned bounding
        // box. That box is then re-centred on the frame's own centre, not on the pivot field. x 0,
        // y 0, width 100, height 50 and rotation 90 give a 50 by 100 box, which becomes
        // (25,-25,75,75).
        RectF frame = new RectF(x, y, (x + width), (y + height));
        PointF pivot = new PointF(frame.centerX(), frame.centerY());
        Matrix matrix = new Matrix();
        matrix.postRotate(getRotation());
        matrix.mapRect(frame);
        float w = frame.width();
        float h = frame.height();
        frame.left = pivot.x - w / 2;
        frame.right = frame.left + w;
        frame.top = pivot.y - h / 2;
        frame.bottom = frame.top + h;

        this.path.addRect(frame, Path.Direction.CCW);
        setPath(path);
    }

    @SuppressLint("NewApi")
    public boolean fileExists(String filename) {
        // Null and empty names count as missing.
        if (TextUtils.isEmpty(filename)) return false;
        File file = new File(filename);
        return file.exists();
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) return;
        // Always check if the file path has already been re-assigned by binding
        if (filePath == null || !fileExists(filePath)) {
            // A null or missing path is resolved through this element's PageElement, or else
            // through its parent group's.
            if (getPageElement() != null) {
                filePath = getPageElement().resolve(this.href);
            } else if (getParent() != null && getParent().getPageElement() != null) {
                filePath = getParent().getPageElement().resolve(this.href);
            }
        }
        if (!fileExists(filePath)) {
            // As a last try, the element rebinds through its own pageElement; when there is none,
            // bindChildren changes nothing and the image is skipped.
            bindChildren(pageElement);
            if (!fileExists(filePath)) {
                return;
            }
        }
        canvas.save();

        if (href != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // dest is relative to the pivot, so after the canvas moves to the pivot the image
                // lands at x, y and the rotation turns about the pivot. With x 100, y 50 and pivot
                // (150,75), dest starts at (-50,-25), which the translate brings back to (100,50).
                Rect dest = new Rect((int) (x - getPivot().x), (int) (y - getPivot().y),
                        (int) getWidth() + (int) (x - getPivot().x),
                        (int) getHeight() + (int) (y - getPivot().y));
                // Rotate around the pivot
                canvas.translate(getPivot().x, getPivot().y);
                canvas.rotate(getRotation());
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawBitmap(bitmap, src, dest, paint);
            
                // The bitmap is decoded for each draw and recycled straight after, so none is held
                // between frames; restore below undoes the translate and rotate.
                if(bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
            }
        }
        canvas.restore();

    }
}
