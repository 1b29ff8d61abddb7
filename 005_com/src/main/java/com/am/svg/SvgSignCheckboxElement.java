/*
 * Renders a checkbox or radio field on an e-signature page as an image element whose bitmap
 * switches between a checked and an empty resource. Most methods read the sign stage, signees,
 * density, scale and resource paths from the shared AnnotationDataMgr singleton and branch on that
 * stage. shouldDelegateToSignElement uses the stage and the signed, checked and signature state to
 * decide whether drawing, selection, moving, resizing and handles go to a lazily created
 * mSvgSignElement or stay with this element's own bitmap drawing. Resizing keeps the field square
 * and inside the drawable area when one is set.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * The checked flag picks the image resource and the stored attribute, while the signed flag
 * controls visibility at sign stage 2 and the delegation choice.
 */
public class SvgSignCheckboxElement extends SvgImageElement {
    /**
     * Attribute key under which setChecked stores "1" or "0" in otherAttributes.
     */
    public static final String ATTR_CHECK = "sign-checkbox-value";
    private boolean checked;
    private boolean signed;
    private Paint borderPaint;
    private Paint fieldPaint;

    /**
     * The paint is built once, so its color is fixed on the first call: the per-field color from
     * getFieldColor, or the manager's field color when that returns -1.
     */
    private Paint getFieldPaint() {
        if (null == fieldPaint) {
            fieldPaint = new Paint();
            fieldPaint.setAntiAlias(true);
            fieldPaint.setStyle(Style.STROKE);
            fieldPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 1.0f);
            int color = getFieldColor(getUniqueId());
            fieldPaint.setColor(color == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : color);
        }
        return fieldPaint;
    }

    /**
     * Only at sign stage 2 can this return true, and only when this field's signee equals the
     * manager's current signee.
     */
    private boolean isCurrentSignee() {

        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            EntityBase signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            UserObject bindersignee = AnnotationDataMgr.getInstance().getCurrentSignee();
            if (signee != null && bindersignee != null && signee.equals(bindersignee)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Alpha 38 out of 255 makes this a faint outline, with a stroke one density unit wide.
     */
    private Paint getBorderPaint() {
        if (null == borderPaint) {
            borderPaint = new Paint();
            borderPaint.setColor(Color.parseColor("#1F2126"));
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Style.STROKE);
            borderPaint.setAlpha(38);
            borderPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 1.0f);
        }
        return borderPaint;
    }

    private boolean isRadio() {
        // Tests bit 15 of the form field flags. Flags of 0x8004 mask to 0x8000 (32768), so the
        // field counts as a radio button.
        return (getFormFieldFlags() & 0x8000) == 32768;
    }

    /**
     * Builds a temporary page element that carries this field's id and its signee's object id,
     * then asks its signature view whether it is signed or locally signed. Returns false when
     * there is no signee.
     */
    private boolean hasSignature() {

        EntityBase signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
        if (signee == null) {
            return false;
        }
        BinderPageElement pageElement = new BinderPageElement();
        BinderPageElement signaturePageElement = pageElement;
        pageElement.setId(getUniqueId());
        pageElement.setObjectId(signee.getObjectId());
        return pageElement.toSignatureElement().isSigned() || signaturePageElement.toSignatureElement().isLocalSigned();

    }

    @Override
    public int getElementType() {
        return 100;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    /**
     * The flag bit tested by isRadio selects the radio or checkbox image pair, and checked selects
     * the filled or empty image within that pair.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Caching is off while the link changes and turned back on afterwards, so the next draw
        // stores the newly decoded bitmap as cachedBitmap.
        this.setCacheLargeResourceForRedraw(false);
        String path;
        if ((getFormFieldFlags() & 0x8000) == 32768) {
            if (checked) {
                path = AnnotationDataMgr.getInstance().getmRadioCheckedPath();
            } else {
                path = AnnotationDataMgr.getInstance().getmRadioEmptyPath();
            }
        } else {
            if (checked) {
                path = AnnotationDataMgr.getInstance().getCheckCheckedPath();
            } else {
                path = AnnotationDataMgr.getInstance().getCheckEmptyPath();
            }
        }
        this.setLocalLink(path);
        // href keeps only the file name, and draw can rebuild a full path from it through the page
        // element.
        setHref(FilenameUtils.getName(path));
        this.setCacheLargeResourceForRedraw(true);

        // The attribute map is created on demand, so the checked value is recorded even if no
        // attributes existed yet.
        if (otherAttributes == null) {
            otherAttributes = new HashMap<String, String>();
        }
        otherAttributes.put(ATTR_CHECK, checked ? "1" : "0");
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected Paint getOutboxPaint() {
        if (null == mOutboxPaint) {
            mOutboxPaint = new Paint();
            mOutboxPaint.setAntiAlias(true);
            mOutboxPaint.setStyle(Style.FILL);
            mOutboxPaint.setColor(-1);
        }
        if (isActive(getUniqueId()) && !isLocalSigned()) {
            mOutboxPaint.setColor(-1);
        } else {
            mOutboxPaint.setColor(Color.parseColor("#ffffff"));
        }
        return mOutboxPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        // At sign stage 2 the field is hidden from anyone but the current signee until it is
        // signed.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            if (!isCurrentSignee() && !isSigned()) {
                return;
            }
        }
        if (shouldDelegateToSignElement()) {
            // The delegate sign element is created lazily on the first draw that needs it.
            if (mSvgSignElement == null) {
                generateSvgSignElement();
            }
            mSvgSignElement.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        // mDrawBorder stays true after this call, so later background draws use the stroke paint
        // whenever one exists.
        mDrawBorder = true;
        if (shouldDelegateToSignElement()) {
            mSvgSignElement.drawSelected(canvas);
        } else {
            super.drawSelected(canvas);
        }
    }

    @Override
    protected void draw(Canvas canvas, boolean drawBackground, Paint paint) {

        if (canvas == null) {
            return;
        }
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            if (!isCurrentSignee() && !isSigned()) {
                return;
            }
        }
        // When the cached path is null or its file is missing, the path is resolved again from
        // href through this element's page element, or else through the parent's.
        if (null == localLink || !fileIsExists(localLink)) {
            if (getPageElement() != null) {
                localLink = getPageElement().getResourcePath(this.href);
            } else {
                if (getParent() != null && getParent().getPageElement() != null) {
                    localLink = getParent().getPageElement().getResourcePath(this.href);
                }
            }
        }

        // Check link
        if (!fileIsExists(localLink) && !fileIsExists(localLink)) {
            return;
        }

        // save and restore bracket the translate and rotate, so the rotation about the center
        // point does not affect later drawing.
        canvas.save();
        if (null != localLink) {
            Bitmap bitmap;
            if (null != cachedBitmap && !cachedBitmap.isRecycled()) {
                bitmap = cachedBitmap;
            } else {
                bitmap = BitmapFactory.decodeFile(localLink);
            }

            if (null != bitmap) {
                Rect dst;
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The destination rect is computed relative to the center point because the canvas
                // is translated there first. With x=100, width 40 and center x=120, the rect spans
                // -20 to 20.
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
                // The padding insets the check image inside the frame, and r is the corner radius
                // of the rounded frame.
                int check_padding = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_checkbox_padding);
                int r = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
                if (drawBackground) {

                    canvas.drawRect(dst.left, dst.top, dst.right, dst.bottom, paint);
                    // At stage 4 a frame is drawn only when selected with a stroke paint or when
                    // the box is checked.
                    if (AnnotationDataMgr.getInstance().getSignStage() == 4) {

                        RectF fieldRect = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                        if (getStrokePaint() != null && mDrawBorder) {
                            canvas.drawRoundRect(fieldRect, r, r, getStrokePaint());
                        } else if (isChecked()) {
                            canvas.drawRoundRect(fieldRect, r, r, getFieldPaint());
                        }
                    } else {
                        Paint backpaint = null;
                        if (getStrokePaint() != null && mDrawBorder) {
                            backpaint = getStrokePaint();
                        } else {

                            // The field-colored frame appears only when this field is in local
                            // sign status and belongs to the current signee. Otherwise the faint
                            // border is used.
                            if (AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId()) && isCurrentSignee()) {
                                backpaint = getFieldPaint();
                            } else {
                                backpaint = getBorderPaint();
                            }
                        }

                        if (isRadio()) {
                            // The radius is half the width, so radio circles assume a square
                            // field.
                            canvas.drawCircle(dst.left + dst.width() / 2, dst.top + dst.height() / 2, dst.width() / 2, backpaint);
                        } else {
                            RectF fieldRect = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                            canvas.drawRoundRect(fieldRect, r, r, backpaint);
                        }
                    }
                }

                Rect source = new Rect(dst.left + check_padding, dst.top + check_padding, dst.right - check_padding, dst.bottom - check_padding);
                canvas.drawBitmap(bitmap, src, source, mPaint);
                // With caching on, the bitmap is kept for later draws. A freshly decoded bitmap
                // that was not cached is recycled right after drawing.
                if (getCacheLargeResourceForRedraw() && cachedBitmap != bitmap) {
                    cachedBitmap = bitmap;
                }

                if (cachedBitmap != bitmap) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
        }
        canvas.restore();
    }

    @Override
    public boolean isLocalSigned() {
        // Local signing is reported straight from the signed flag.
        return isSigned();
    }





    @Override
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);
        if (element instanceof SvgSignCheckboxElement) {
            // Copying through setChecked also updates the image link and the stored attribute.
            this.setChecked(((SvgSignCheckboxElement) element).checked);
        }
    }

    @Override
    protected Paint getStrokePaint() {
        return super.getStrokePaint();
    }


    @Override
    public void translate(float offsetX, float offsetY) {
        // The moved bounds are checked first, and the move is dropped entirely if they would leave
        // the drawable rect.
        RectF rect = new RectF(x + offsetX, y + offsetY, x + width + offsetX, y + height + offsetY);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(rect)) {
            return;
        }
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            mSvgSignElement.translate(offsetX, offsetY);
        }
        super.translate(offsetX, offsetY);
    }

    @Override
    public void translate(float x, float y, boolean changeCurrentPosition) {
        // With the flag, the move by (x, y) goes through the bounds-checked overload.
        if (changeCurrentPosition) {
            translate(x, y);
        } else {
            if (shouldDelegateToSignElement() && mSvgSignElement != null) {
                mSvgSignElement.translate(x, y);
            }
            super.translate(x, y);
        }
    }


    /**
     * Stage 1 always delegates. Stages 2 and 3 delegate while the field is unsigned, unchecked,
     * not in local sign status and has no signature. Stage 4 applies the same rule but only to
     * fields that come from a PDF.
     */
    protected boolean shouldDelegateToSignElement() {

        boolean flage = false;

        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            flage = true;
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 4
                && isFromPDF() && !isSigned() && !isChecked() && !hasSignature()) {

            if (AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId())) {
                flage = false;
            } else {
                flage = true;
            }
        } else if ((AnnotationDataMgr.getInstance().getSignStage() == 3
                || AnnotationDataMgr.getInstance().getSignStage() == 2)) {
            if (!isSigned() && !isChecked() && !AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId()) && !hasSignature()) {
                flage = true;
            }
        }
        return flage;
    }


    @Override
    public void moveHandle(float x, float y) {

        // The size comes from the vertical drag alone. With height 100, handle y 50 and drag y 30,
        // newY is 120, so the top moves to 30 and the square grows to 120.
        float oldY = this.y;
        float scaleSize = mActualHeight;
        float newX = mActualWidth - mSelectedHandle.x + x;
        float newY = mActualHeight + mSelectedHandle.y - y;

        float minWidth = SignDrawer.SIGN_HEIGHT * AnnotationDataMgr.getInstance().getScale();
        float minHeight = SignDrawer.SIGN_HEIGHT * AnnotationDataMgr.getInstance().getScale();

        if (newX < minWidth) {
            mSelectedHandle.x = this.x + minWidth;
        } else {
            mSelectedHandle.x = x;
        }

        if (newY < minHeight) {
            // When the drag is too small, the bottom edge stays put and the top moves so that the
            // height equals the minimum.
            this.y = this.y + scaleSize - minHeight;
            mSelectedHandle.y = this.y;
            newY = minHeight;
        } else {
            this.y = y;
            mSelectedHandle.y = y;
        }

        // The resized square must fit the drawable rect. Otherwise the old top is restored, the
        // handle goes back to the right edge and the size is left unchanged.
        RectF rect = new RectF(this.x, this.y, this.x + newY, this.y + newY);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(rect)) {
            this.y = oldY;
            this.mSelectedHandle.y = oldY;
            this.mSelectedHandle.x = this.x + this.mActualWidth;
            return;
        }
        this.mActualWidth = newY;
        this.mActualHeight = newY;
        this.width = newY;
        this.height = newY;

        mSelectedHandle.x = this.x + newY;

        generatePath();
        // The delegate gets the same id and bounds so that both stay aligned after a resize.
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            mSvgSignElement.setId(this.getId());
            mSvgSignElement.setX(this.x);
            mSvgSignElement.setY(this.y);
            mSvgSignElement.setWidth(this.width);
            mSvgSignElement.setHeight(this.height);
            mSvgSignElement.generatePath();
        }
    }

    @Override
    public List<PointF> getHandles() {
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getHandles();
        }
        List<PointF> handles = new ArrayList<>();
        // Stage 2 shows no resize handle.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return handles;
        }
        // The single handle sits on the top edge, 30 scaled units to the right of the field.
        handles.add(new PointF(x + width + AnnotationDataMgr.getInstance().getScale() * 30.0f, y));
        return handles;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isSigned() {
        return signed;
    }
}
