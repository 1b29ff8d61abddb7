/*
 * Draws and edits a signature text field whose behavior depends on the sign stage kept by
 * AnnotationDataMgr. In stage 1, and in stages 2 and 3 while the contents are empty or the text
 * "null", drawing, bounds, handles and moves go to mSvgSignElement, which generateSvgSignElement
 * builds when it is still null. In every other case the inherited textarea drawing runs with a
 * rounded field frame. moveHandle resizes through one top-right handle, keeping the aspect ratio
 * and a minimum size scaled from SignDrawer. moveHandle and the bounds-checked translate drop any
 * change that would leave the drawable rect when one is set.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SvgSignTextElement extends SVGTextareaElement {
    /**
     * Public and static, so it is shared by every instance. getStrokePaint reapplies it on each
     * call and drawSelected passes it to the delegated element, so reassigning it changes every
     * field's selection color on the next draw.
     */
    @ColorInt
    public static int mSelectedStrokeColor = Color.parseColor("#5392FF");
    private Paint fieldPaint;

    /**
     * Built once and then cached. The color is read from getFieldColor for this unique id only on
     * that first call, and white falls back to the manager's field color.
     */
    private Paint getFieldPaint() {
        if (fieldPaint == null) {
            fieldPaint = new Paint();
            fieldPaint.setAntiAlias(true);
            fieldPaint.setStyle(Paint.Style.STROKE);
            fieldPaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
            @ColorInt int color = getFieldColor(getUniqueId());
            fieldPaint.setColor(color == Color.WHITE ? AnnotationDataMgr.getInstance().getFieldColor() : color);
        }
        return fieldPaint;
    }

    public SvgSignTextElement() {
        super();
        mBackgroundRound = 5;
        mSingleLine = true;
        // 垂直居中显示
        setVerticalAlign("middle");

        setFontname("sans-serif");
    }

    /*
     "my signature" 是否为"当前签名人"
     */
    private boolean isCurrentSignee() {
        // True only in stage 2 when both the field's signee and the current signee exist and are
        // equal. A null on either side gives false.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            UserObject signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            UserObject currentSignee = AnnotationDataMgr.getInstance().getCurrentSignee();
            if (signee != null && currentSignee != null && (signee.equals(currentSignee))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, false);
    }

    @Override
    public void draw(Canvas canvas, boolean selected) {
        // generateSvgSignElement runs even when the element is then skipped. In stage 2 only the
        // current signee sees it, while stages 1 and 3 always draw it.
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement == null) {
                generateSvgSignElement();
            }
            if (AnnotationDataMgr.getInstance().getSignStage() == 2 && !isCurrentSignee()) {
                return;
            } else {
                mSvgSignElement.draw(canvas);
            }
        } else {
            int corner = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);

            // A selected field gets no field-colored frame here, because drawSelected has already
            // framed it with the stroke paint. Stage 4 always frames an unselected field, stage 2
            // frames it only for the current signee, and other stages draw no frame.
            if (!selected) {
                if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                    RectF rectF = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                    canvas.drawRoundRect(rectF, corner, corner, getFieldPaint());
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 2 && isCurrentSignee()) {
                    RectF temp = getBounds();
                    canvas.drawRoundRect(temp, corner, corner, getFieldPaint());
                }
            }
            // The text is drawn after the frame, so it lies on top of it.
            super.draw(canvas, selected);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement == null) {
                generateSvgSignElement();
            }
            mSvgSignElement.setBrandingColor(mSelectedStrokeColor);
            mSvgSignElement.drawSelected(canvas);
        } else {
            int corner = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
            // Only stage 4 adds resize handles, and only when canDrawResizePoint allows them.
            // Every stage gets the stroke-colored frame.
            if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                RectF rectF = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                canvas.drawRoundRect(rectF, corner, corner, getStrokePaint());
                if (canDrawResizePoint()) {
                    drawSelectPoint(canvas);
                }
            } else {
                RectF rectF = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                canvas.drawRoundRect(rectF, corner, corner, getStrokePaint());
            }

            // The true flag keeps draw from adding a second, field-colored frame over the
            // selection frame.
            draw(canvas, true);
        }
    }

    @Override
    public RectF getBounds() {
        // Until mSvgSignElement exists, the field's own bounds are returned even in delegated
        // mode.
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement != null) {
                return mSvgSignElement.getBounds();
            } else {
                return super.getBounds();
            }
        } else {
            return super.getBounds();
        }
    }

    @Override
    public void translate(float dx, float dy) {
        // The target rect is built from the current position and size. If it falls outside the
        // drawable rect, the whole move is dropped, including the delegated element's. Example:
        // drawable right edge 100, elementX 90, elementWidth 10, dx 5 gives right 105, so nothing
        // moves.
        RectF newRect = new RectF(elementX + dx, elementY + dy, elementX + elementWidth + dx, elementY + elementHeight + dy);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(newRect)) {
            return;
        }
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement != null) {
                mSvgSignElement.translate(dx, dy);
            }
        }
        // This runs in both modes, so the field's own position follows the delegated element.
        super.translate(dx, dy);
    }

    @Override
    public void translate(float x, float y, boolean autoFit) {
        // With autoFit, the move by (x, y) goes through the bounds-checked overload.
        // Without autoFit, no containment check is made.
        if (autoFit) {
            translate(x, y);
        } else {
            if (shouldDelegateToSignElement()) {
                if (mSvgSignElement != null) {
                    mSvgSignElement.translate(x, y);
                }
            }
            super.translate(x, y);
        }
    }

    /**
     * By operator precedence, stage 1 delegates whatever the contents are, while stages 2 and 3
     * delegate only when the contents are empty or equal "null". Any other stage never delegates.
     * Example: stage 3 with contents "abc" gives false.
     */
    protected boolean shouldDelegateToSignElement() {
        return ((AnnotationDataMgr.getInstance().getSignStage() == 1)
                || ((AnnotationDataMgr.getInstance().getSignStage() == 3)
                || AnnotationDataMgr.getInstance().getSignStage() == 2)
                && (TextUtils.isEmpty(getContents()) || getContents().equals("null"))
        );
    }

    @Override
    public int getElementType() {
        return 90;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Integer getStrokeColor() {
        return Color.RED;
    }

    @Override
    public boolean isLocalSigned() {
        // Reads the contents field directly, so any non-empty text counts, including the string
        // "null".
        return !TextUtils.isEmpty(contents);
    }

    protected boolean canDrawResizePoint() {
        return true;
    }

    /**
     * initPaint runs before any measuring. In stage 1 the width is the label width plus 17, but at
     * least 4 * elementHeight: with elementHeight = 20 and a label of 50, 67 < 80 gives 80. This path reads
     * mSvgSignElement, so that element must already exist in stage 1.
     */
    public void adjustSize() {
        initPaint();

        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            String label = getLabel();
            float textLength = mSvgSignElement.geTextPaint().measureText(label) + 17;
            if (textLength < 4 * elementHeight) {
                setWidth(4 * elementHeight);
            } else {
                setWidth(textLength);
            }
        } else {
            // Outside stage 1 the width only grows. Example: text 100 wide and width 90 gives 117,
            // while width 150 stays 150.
            String str = getContents();
            float textLength = mTextPaint.measureText(str);
            float w = getWidth();
            if (textLength + 17 > w) {
                setWidth(textLength + 17);
            } else {
                setWidth(w);
            }
        }
        generatePath();
    }

    @Override
    protected Paint getStrokePaint() {
        // Density and color are reapplied on every call, not just at creation, so later changes to
        // mSelectedStrokeColor take effect.
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
            mStrokePaint.setColor(mSelectedStrokeColor);
        }
        mStrokePaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
        mStrokePaint.setColor(mSelectedStrokeColor);
        return mStrokePaint;
    }

    @Override
    public void moveHandle(float x, float y) {
        // The ratio and the old top and bottom are captured before elementY changes. They keep the aspect
        // and allow a revert. Example: elementWidth = 100, elementHeight = 50, handle at (elementX + 100, elementY), dragged to (elementX +
        // 120, elementY - 10) gives w = 120, h = 60, then w = 60 * 2 = 120.
        float ratio = elementWidth / elementHeight, oldTop = elementY, oldBottom = elementY + elementHeight;

        // w grows as the handle moves right, and h grows as it moves up, because y decreases
        // upward.
        float w = elementWidth - mSelectedHandle.x + x;
        float h = elementHeight + mSelectedHandle.y - y;

        // Both minimums scale with the manager's scale, so the smallest size follows zoom.
        float minWidth = SignDrawer.SIGN_WIDTH * AnnotationDataMgr.getInstance().getScale();
        float minHeight = SignDrawer.SIGN_HEIGHT * AnnotationDataMgr.getInstance().getScale();

        // 调整左下角 handler位置，该位置与 x 联动
        if (w < minWidth) {
            // This only places the handle; the final width is recomputed from h and the ratio
            // below.
            mSelectedHandle.x = elementX + minWidth;
        } else {
            mSelectedHandle.x = x;
        }
        // 调整右上角 handler位置，该位置与 y 联动
        if (h < minHeight) {
            // 限制最小宽高
            elementY = oldBottom - minHeight;
            mSelectedHandle.y = elementY;
            h = minHeight;
        } else {
            elementY = y;
            mSelectedHandle.y = y;
        }

        // Width follows height alone, so a purely horizontal drag changes nothing but the handle
        // position.
        w = h * ratio;
        RectF nowRect = new RectF(elementX, elementY, elementX + w, elementY + h);

        // If the resized rectangle leaves the drawable area, the handle and elementY revert, and elementWidth and elementHeight
        // keep their old values.
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(nowRect)) {
            mSelectedHandle.x = elementX + elementWidth;
            elementY = oldTop;
            mSelectedHandle.y = oldTop;
        } else {
            setWeight(getWeight());

            // The measured text width wins over the ratio width, so the field is never narrower
            // than its contents. In that case the aspect is not kept. Example: text 150 and w 120
            // gives width 150.
            if (mTextPaint != null) {
                float textLength = mTextPaint.measureText(getContents());
                if (textLength > w) {
                    elementWidth = textLength;
                } else {
                    elementWidth = w;
                }
            } else {
                elementWidth = w;
            }
            elementHeight = h;
            // The handle is re-synced to the final width, which may be the text width rather than
            // w.
            mSelectedHandle.x = elementX + elementWidth;
            generatePath();

            // The delegated element gets the same geometry and rebuilds its path so both stay
            // aligned.
            if (shouldDelegateToSignElement()) {
                if (mSvgSignElement != null) {
                    mSvgSignElement.setX(elementX);
                    mSvgSignElement.setY(elementY);
                    mSvgSignElement.setWidth(elementWidth);
                    mSvgSignElement.setHeight(elementHeight);
                    mSvgSignElement.generatePath();
                }
            }
        }
    }

    @Override
    public List<PointF> getHandles() {
        // In delegated mode before the element exists, this falls through to the field's own
        // single handle.
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement != null) {
                return mSvgSignElement.getHandles();
            }
        }

        List<PointF> pointFList = new ArrayList<>();
        // Stage 2 gets no handles. Otherwise the single handle is at (elementX + elementWidth, elementY), the point
        // moveHandle updates.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return pointFList;
        }

        PointF handle = new PointF(elementX + elementWidth, elementY);
        pointFList.add(handle);
        return pointFList;
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        // Stage 3 draws no handles. Each handle gets the resize_handler bitmap, decoded per handle
        // and centered on the point.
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

    @Override
    public float getWeight() {
        // Example: elementHeight = 40 gives a weight of 30.
        return elementHeight * (float) 0.75;
    }
}
