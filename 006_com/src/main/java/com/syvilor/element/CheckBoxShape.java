/*
 * Checkbox annotation drawn as an image element, with a checked flag that is also stored in the
 * attribute map under sign-checkbox-value. The flag sets the selection paint colour, whether the
 * element is transformable, and what copyFrom carries over. A move is refused when the destination
 * leaves the annotation manager's drawable rectangle, and moveLimited skips that check.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;

public final class CheckBoxShape extends ImageElement2 {

    @Override
    public int getOrder() {
        return 100;
    }

    private boolean checked;

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.Sign;
    }

    /**
     * Clears the local link and sets the href from it between two setCached calls, then records
     * the state as "1" or "0". The attribute map is created on first use, so this also works on an
     * element with no attributes yet.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        setCached(false);
        AnnotationManager.getInstance();
        String localLink = null;

        setLocalLink(localLink);
        setHref(FilenameUtils.getName(localLink));
        setCached(true);

        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put("sign-checkbox-value", checked ? "1" : "0");
    }

    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected Paint getSelectionPaint() {
        // One paint is created lazily and reused, and its colour is overwritten on every call.
        // "#FFC107" is chosen only for an unchecked box that isOwnedBy(getOwnerId()) accepts;
        // every other case gets white.
        if (selectionPaint == null) {
            selectionPaint = new Paint();
            selectionPaint.setAntiAlias(true);
            selectionPaint.setStyle(Paint.Style.FILL);
            selectionPaint.setColor(Color.parseColor("#FFC107"));
        }
        if (isOwnedBy(getOwnerId())) {
            if (!this.checked) {
                selectionPaint.setColor(Color.parseColor("#FFC107"));
            } else {
                selectionPaint.setColor(Color.parseColor("#ffffff"));
            }
        } else {
            selectionPaint.setColor(Color.parseColor("#ffffff"));
        }
        return selectionPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        // The display mode checks compare fixed constants, so the plain draw is always taken
        AnnotationManager.getInstance();
        if (0 != 1) {
            AnnotationManager.getInstance();
            if (0 != 2) {
                AnnotationManager.getInstance();
                if (0 != 4) {
                    super.draw(canvas);
                    return;
                }
            }
        }
        drawSelectBorder = false;

        super.drawWithHandles(canvas);
    }

    @Override
    public void drawWithHandles(Canvas canvas) {
        drawSelectBorder = true;
        super.drawWithHandles(canvas);
    }

    @Override
    public boolean isTransformable() {
        return this.checked;
    }

    @Override
    public RectF getBounds() {
        // Grows the inherited bounds by 15 on every side into a new RectF, e.g. (0,0,100,40)
        // becomes (-15,-15,115,55).
        RectF rectf = super.getBounds();
        return new RectF(rectf.left - 15.0F,
                rectf.top - 15.0F,
                rectf.right + 15.0F,
                rectf.bottom + 15.0F);
    }

    @Override
    public void copyFrom(SvgElement e) {
        super.copyFrom(e);
        if (e instanceof CheckBoxShape) {
            // Goes through setChecked rather than the field, so the attribute map and link are
            // refreshed too; other element types leave the flag unchanged.
            setChecked(((CheckBoxShape) e).checked);
        }
    }

    @Override
    /**
     * Move with bounding bound.
     *
     * @param deltaX x offset
     * @param deltaY y offset
     */
    public void move(float deltaX, float deltaY) {
        // Tests the rectangle the element would occupy after the move. If it is not fully inside
        // the drawable rectangle, the whole move is dropped rather than clamped. For example, x=10
        // and deltaX=-15 put the left edge at -5, which is refused when the drawable rectangle
        // starts at 0.
        RectF newRect = new RectF(this.x + deltaX, this.y + deltaY, this.x + this.width + deltaX,
                this.y + this.height + deltaY);
        if (AnnotationManager.getInstance().getDrawableRect() != null &&
                !AnnotationManager.getInstance().getDrawableRect().contains(newRect)) {
            return;
        }
        super.move(deltaX, deltaY);
    }

    @Override
    /**
     * Move without checking the drawable rect; limited is ignored.
     *
     * @param deltaX  x offset
     * @param deltaY  y offset
     * @param limited not used
     */
    public void moveLimited(float deltaX, float deltaY, boolean limited) {
        super.move(deltaX, deltaY);
    }

}
