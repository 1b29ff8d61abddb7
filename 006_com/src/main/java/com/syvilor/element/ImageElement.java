/*
 * Draws an image annotation from a local file. drawImage decodes the bitmap at localLink on every
 * call, fits it into a rectangle measured from the element centre, rotates the canvas around that
 * centre, can paint a selection fill and border, and then recycles the bitmap. With
 * keepAspectRatio set, the saved geometry (savedX, savedY, savedWidth, savedHeight) places the
 * image; otherwise the live x, y, width and height do.
 */
package com.syvilor.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

/**
 * A representation of the SVG image element.
 */
public class ImageElement extends ImageElement2 {

    /**
     * Returns type of the annotation defined in {@link AnnotationType}
     */
    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.Signature;
    }

    /**
     * Create paint for shader
     */
    @Override
    protected Paint getSelectionPaint() {
        return getDimPaint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOrder() {
        return 30;
    }

    @Override
    public final void drawImage(Canvas canvas, boolean drawSelection, Paint paint) {
        if (canvas == null) {
            return;
        }

        // If the local file is missing or cannot be read while this element or its parent is
        // attached to a page, localLink is cleared so no decode is attempted below.
        if (localLink == null || !isFileAvailable(localLink)) {
            if (this.getPage() != null) {
                localLink = null;
            } else if (this.getParent() != null && this.getParent().getPage() != null) {
                localLink = null;
            }
        }

        if (isFileAvailable(localLink) || isFileAvailable(localLink)) {
            canvas.save();

            if (localLink != null) {

                Bitmap bitmap = BitmapFactory.decodeFile(localLink);
                if (bitmap != null) {
                    Rect bmpRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect rect;
                    if (keepAspectRatio) {
                        // Coordinates are relative to the centre because the canvas is translated
                        // there next. For example, savedX 100, centre x 150 and savedWidth 100
                        // give left -50 and right 50, which land on 100..200 after translation.
                        rect = new Rect((int) (savedX - this.getCenter().x),
                                (int) (savedY - this.getCenter().y),
                                (int) savedWidth + (int) (savedX - this.getCenter().x),
                                (int) savedHeight + (int) (savedY - this.getCenter().y));
                    } else {
                        rect = new Rect((int) (x - this.getCenter().x),
                                (int) (y - this.getCenter().y),
                                (int) this.getWidth() + (int) (x - this.getCenter().x),
                                (int) this.getHeight() + (int) (y - this.getCenter().y));
                    }

                    canvas.translate(this.getCenter().x, this.getCenter().y);
                    canvas.rotate(this.getRotation());
                    if (drawSelection) {
                        // The selection fill reaches 5 pixels past each side of the image
                        // rectangle and uses the caller's paint. The rounded border is added only
                        // when drawSelectBorder is set.
                        canvas.drawRect(rect.left - 5, rect.top - 5, rect.right + 5, rect.bottom + 5, paint);
                        if (null != this.createStrokePaint() && drawSelectBorder) {
                            canvas.drawRoundRect(new RectF(rect), 3, 3, this.createStrokePaint());
                        }
                    }

                    canvas.drawBitmap(bitmap, bmpRect, rect, this.paint);

                    // recycle bitmap
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // The bitmap is decoded for each draw and recycled right after use, so it
                        // does not outlive this call.
                        bitmap.recycle();
                    }
                }
            }

            canvas.restore();
        }
    }

}
