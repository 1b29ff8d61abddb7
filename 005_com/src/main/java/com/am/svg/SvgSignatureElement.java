/*
 * Draws a signature image from a local file and frames it by sign stage and border flags. draw
 * resolves localLink from a page element's resource path for href when it is null or the file is
 * missing. It then decodes the whole bitmap on each call and draws it into a rect offset from the
 * center point after rotating the canvas, recycling the bitmap afterward. resetSize reads only the
 * image's pixel size and rescales one side of the element to match the image's aspect.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.ColorInt;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.core.R;

import java.util.Iterator;
import java.util.List;

public class SvgSignatureElement extends SvgImageElement {
    private Paint donePaint;
    /**
     * When set, draw adds a frame with donePaint whether or not the element is selected.
     */
    protected boolean mDrawDoneBorder = false;

    /**
     * Created once; its color comes from getFieldColor for this unique id, and white falls back to
     * the manager's field color.
     */
    private Paint getDonePaint() {
        if (donePaint == null) {
            donePaint = new Paint();
            donePaint.setAntiAlias(true);
            donePaint.setAlpha(0);
            donePaint.setStyle(Paint.Style.STROKE);
            donePaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
            @ColorInt int color = getFieldColor(getUniqueId());
            donePaint.setColor(color == Color.WHITE ? AnnotationDataMgr.getInstance().getFieldColor() : color);
        }
        return donePaint;
    }
    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Signature;
    }

    @Override
    protected Paint getOutboxPaint() {
        return getBackgroundPaint();
    }

    @Override
    public int getElementType() {
        return 30;
    }

    public void resetSize() {
        // inJustDecodeBounds fills only outWidth and outHeight, so no pixels are loaded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getLocalLink(), options);
        int srcHeight = options.outHeight;
        int srcWidth = options.outWidth;
        float width = getWidth();
        float height = getHeight();
        // The longer side is kept and the other is derived. Example: image 200x100 and element
        // 120x80 gives height 60. A square element takes the else branch and keeps its height.
        if (width > height) {
            height = width * ((float) srcHeight / srcWidth);
        } else {
            width = height * ((float) srcWidth / srcHeight);
        }
        setWidth(width);
        setHeight(height);
    }

    @Override
    public void draw(Canvas canvas, boolean isDrawSelect, Paint backPaint) {
        if (canvas == null) {
            return;
        }

        if (localLink == null || !fileIsExists(localLink)) {
            // The element's own page element is tried first, then the parent's. With neither,
            // localLink is left as it was.
            if (getPageElement() != null) {
                localLink = getPageElement().getResourcePath(href);
            } else if (getParent() != null && getParent().getPageElement() != null) {
                localLink = getParent().getPageElement().getResourcePath(href);
            }
        }

        if (fileIsExists(localLink) || fileIsExists(localLink)) {
            canvas.save();
            if (localLink != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(localLink);
                if (bitmap != null) {
                    Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect dst = null;
                    // Both rects are offset by the center point, because the canvas is translated
                    // to that point before drawing and the rotation pivots there.
                    if (mKeepRatio) {
                        dst = new Rect((int) (mActualX - getCenterPt().x),
                                (int) (mActualY - getCenterPt().y),
                                (int) mActualWidth + (int) (mActualX - getCenterPt().x),
                                (int) mActualHeight + (int) (mActualY - getCenterPt().y));
                    } else {
                        dst = new Rect((int) (x - getCenterPt().x),
                                (int) (y - getCenterPt().y),
                                (int) getWidth() + (int) (x - getCenterPt().x),
                                (int) getHeight() + (int) (y - getCenterPt().y));
                    }

                    canvas.translate(getCenterPt().x, getCenterPt().y);
                    canvas.rotate(getRotation());
                    int corner = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
                    RectF tmpFrameRectF = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                    // The caller's backPaint has its alpha forced to 0 and keeps that change
                    // afterward. The stroke frame is drawn only when mDrawBorder is set.
                    if (isDrawSelect) {
                        backPaint.setAlpha(0);
                        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                            canvas.drawRect(tmpFrameRectF.left, tmpFrameRectF.top, tmpFrameRectF.right, tmpFrameRectF.bottom, backPaint);
                        } else {
                            canvas.drawRect(dst.left, dst.top, dst.right, dst.bottom, backPaint);
                        }
                        if (getStrokePaint() != null && mDrawBorder) {
                            if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                                canvas.drawRoundRect(tmpFrameRectF, corner, corner, getStrokePaint());
                            } else {
                                RectF temp = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                                canvas.drawRoundRect(temp, corner, corner, getStrokePaint());
                            }
                        }
                    }
                    if (getDonePaint() != null && mDrawDoneBorder) {
                        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                            canvas.drawRoundRect(tmpFrameRectF, corner, corner, getDonePaint());
                        } else {
                            RectF temp = new RectF(dst);
                            canvas.drawRoundRect(temp, corner, corner, getDonePaint());
                        }
                    }

                    // The bitmap is drawn after the frames, so it covers them. It is recycled
                    // because each draw decodes a fresh copy.
                    canvas.drawBitmap(bitmap, src, dst, mPaint);

                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            // Undoes the translate and rotate. save and restore run only when the file exists.
            canvas.restore();
        }
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        // Stage 3 shows no handles. Elsewhere the resize_handler bitmap is decoded once per handle
        // and centered on it.
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            return;
        }

        List<PointF> handles = getHandles();
        if (handles != null) {
            Iterator<PointF> iter = handles.iterator();
            while (iter.hasNext()) {
                PointF handler = iter.next();
                Bitmap bitmap = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance().getResources(), R.drawable.resize_handler);
                canvas.drawBitmap(bitmap, handler.x - bitmap.getWidth() / 2, handler.y - bitmap.getHeight() / 2, new Paint());
            }
        }
    }
}
