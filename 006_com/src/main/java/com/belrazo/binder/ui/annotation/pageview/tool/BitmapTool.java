/*
 * Places and edits one image element on the page. insertImage reads only the image's dimensions,
 * fits it into a quarter-size box and centers it at the last empty tap or the page center. Touches
 * then select the image by its own bounds and drag it with one pointer, while an up outside it
 * finishes the element and an empty tap goes to the subclass through onEmptyTap. Scaling and
 * rotation are undone whenever the result leaves the allowed bounds.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.syvilor.element.ImageElement2;
import com.syvilor.element.SvgElement;

import org.apache.commons.io.FilenameUtils;

public abstract class BitmapTool<T extends ImageElement2> extends BaseTool<T> {
    private boolean selected = false;
    /**
     * (-1, -1) means no drag anchor yet; it is set by a down on the element and advanced on each
     * move.
     */
    private PointF startPoint = new PointF(-1, -1);
    /**
     * Where the last empty tap inside the drawable bounds was released; insertImage centers new
     * images here.
     */
    private PointF lastPoint = new PointF();

    @Override
    public final void setElement(SvgElement element) {
        super.setElement(element);
        // An element handed in counts as selected so the next up is not treated as an empty tap.
        this.selected = true;
    }

    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        touchState.consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.element != null && this.element.getBounds().contains(event.getX(), event.getY())) {
                    this.element.setCached(true);
                    selected = true;
                    touchState.needsRedraw = true;
                    refreshState();
                    setPoint(startPoint, event);
                } else {
                    selected = false;
                    touchState.needsRedraw = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected && event.getPointerCount() == 1) {
                    if (startPoint.x != -1) {
                        this.element.moveWithinBounds(event.getX() - startPoint.x, event.getY() - startPoint.y);
                        setPoint(startPoint, event);
                        touchState.needsRedraw = false;
                        refreshState();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (element != null && !element.getBounds().contains(event.getX(), event.getY())) {
                    drawCallback.finish();
                }
                if (isInBounds(event) && !selected) {
                    lastPoint.x = event.getX();
                    lastPoint.y = event.getY();
                    selectCallback.containsPoint(event.getX(), event.getY());
                }
                // onEmptyTap runs when no element is held or the up missed the element and nothing
                // was selected.
                if (element == null || (!element.getBounds().contains(event.getX(), event.getY()) && !selected)) {
                    onEmptyTap();
                }
                if (element != null) {
                    touchState.needsRedraw = true;
                }
                break;
            default:
                break;
        }
        return touchState;
    }

    /**
     * determine the operation of empty tap.
     */
    protected abstract void onEmptyTap();

    /**
     * Create an image element
     *
     * @return new element to mirror the event.
     */
    protected abstract T createElement();

    @Override
    public final void onDraw(final Canvas canvas) {
        if (this.element != null) {
            this.element.drawWithHandles(canvas);
        }
    }

    public final void insertImage(final String imagePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is decoded to read its size; no pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        final int height = options.outHeight;
        final int width = options.outWidth;

        //we need to insert the image within a rectangle of w/4 * h/4.
        final float w = this.bounds.width() / 4f;
        final float h = this.bounds.height() / 4f;
        // The smaller ratio keeps the aspect ratio inside the box; for bounds 800 by 1200 the box
        // is 200 by 300, and a 1000 by 500 image gets min(0.6, 0.2) = 0.2, so 200 by 100.
        final float ratio = Math.min(h / height, w / width);

        final float dw = width * ratio;
        final float dh = height * ratio;
        this.element = createElement();
        applyStyle(this.element);
        // (0, 0) means no empty tap was recorded, so the image goes to the center of the bounds.
        if (lastPoint.x == 0 && lastPoint.y == 0) {
            lastPoint.x = (this.bounds.left + this.bounds.right) / 2;
            lastPoint.y = (this.bounds.top + this.bounds.bottom) / 2;
        }
        // x and y are the top-left corner, offset by half the scaled size to center on the point.
        this.element.setX(lastPoint.x - dw / 2);
        this.element.setY(lastPoint.y - dh / 2);
        this.element.setWidth(dw);
        this.element.setHeight(dh);
        element.setLocalLink(imagePath);
        // The href keeps only the file name, while the local link keeps the full path.
        this.element.setHref(FilenameUtils.getName(imagePath));
        this.element.setCached(true);
        this.selected = true;
        touchState.needsRedraw = true;
    }

    @Override
    public final boolean hasElement() {
        if (element != null)
            return true;
        else
            return false;
    }
    @Override
    public final boolean isEditing() {
        if (element != null)
            return true;
        else
            return false;
    }

    @Override
    public final boolean isResizable() {
        return true;
    }

    @Override
    public final boolean scaleElement(float scaleFactor, float deltaFactor) {
        // element must not be null. deltaFactor is applied as a relative factor and undone with
        // 1/deltaFactor when the result leaves the bounds.
        element.onScaled(deltaFactor);
        if (element.isInsideBounds() == false) {
            element.onScaled(1f / deltaFactor);
        }
        return true;
    }

    @Override
    public final boolean rotateElement(int degree) {
        // The rotation is reverted when it would move the element outside its bounds.
        element.rotate(degree);
        if (element.isInsideBounds() == false) {
            element.rotate(-degree);
        }
        return true;
    }

}
