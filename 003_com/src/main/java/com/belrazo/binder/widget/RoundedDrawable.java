package com.belrazo.binder.widget;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView.ScaleType;

/**
 * A bitmap drawn with rounded corners (or as an oval) and a border, placed in its bounds by a
 * scale type; what RoundedImageView shows.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    private final BitmapShader bitmapShader;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final RectF bitmapRect;
    private final RectF drawableRect = new RectF();
    private final RectF borderRect = new RectF();

    private float cornerRadius;
    private float borderWidth;
    private ColorStateList borderColors;
    private boolean oval;
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public RoundedDrawable(Bitmap bitmap, float cornerRadius, float borderWidth, ColorStateList borderColors, boolean oval) {
        this.bitmap = bitmap;
        this.bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setShader(bitmapShader);
        borderPaint.setStyle(Paint.Style.STROKE);
        this.cornerRadius = cornerRadius;
        this.oval = oval;
        setBorderWidth(borderWidth);
        setBorderColors(borderColors);
    }

    /**
     * The drawable as a RoundedDrawable: a RoundedDrawable or a drawable with no size stays as it
     * is; any other is drawn into a bitmap first.
     */
    public static Drawable fromDrawable(Drawable drawable, float cornerRadius, float borderWidth, ColorStateList borderColors, boolean oval) {
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return drawable;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return new RoundedDrawable(bitmap, cornerRadius, borderWidth, borderColors, oval);
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType == null ? ScaleType.FIT_CENTER : scaleType;
        updateRects();
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidateSelf();
    }

    public void setBorderWidth(float width) {
        this.borderWidth = width;
        borderPaint.setStrokeWidth(width);
        updateRects();
    }

    public void setBorderColors(ColorStateList colors) {
        this.borderColors = colors != null ? colors : ColorStateList.valueOf(0);
        borderPaint.setColor(borderColors.getColorForState(getState(), borderColors.getDefaultColor()));
        invalidateSelf();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = borderColors.getColorForState(state, borderColors.getDefaultColor());
        if (borderPaint.getColor() != color) {
            borderPaint.setColor(color);
            return true;
        }
        return false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateRects();
    }

    /**
     * Places the bitmap in the bounds (less the border) by the scale type.
     */
    private void updateRects() {
        Rect bounds = getBounds();
        RectF inner = new RectF(bounds);
        inner.inset(borderWidth, borderWidth);
        shaderMatrix.reset();
        switch (scaleType) {
            case CENTER: {
                float dx = inner.left + (inner.width() - bitmapRect.width()) / 2f;
                float dy = inner.top + (inner.height() - bitmapRect.height()) / 2f;
                shaderMatrix.setTranslate(dx, dy);
                drawableRect.set(dx, dy, dx + bitmapRect.width(), dy + bitmapRect.height());
                drawableRect.intersect(inner);
                break;
            }
            case CENTER_CROP: {
                float scale = Math.max(inner.width() / bitmapRect.width(), inner.height() / bitmapRect.height());
                float dx = inner.left + (inner.width() - bitmapRect.width() * scale) / 2f;
                float dy = inner.top + (inner.height() - bitmapRect.height() * scale) / 2f;
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(dx, dy);
                drawableRect.set(inner);
                break;
            }
            case FIT_XY:
            case MATRIX:
                shaderMatrix.setRectToRect(bitmapRect, inner, Matrix.ScaleToFit.FILL);
                drawableRect.set(inner);
                break;
            case CENTER_INSIDE:
                if (bitmapRect.width() <= inner.width() && bitmapRect.height() <= inner.height()) {
                    float dx = inner.left + (inner.width() - bitmapRect.width()) / 2f;
                    float dy = inner.top + (inner.height() - bitmapRect.height()) / 2f;
                    shaderMatrix.setTranslate(dx, dy);
                    drawableRect.set(dx, dy, dx + bitmapRect.width(), dy + bitmapRect.height());
                    break;
                }
                // larger than the bounds: as FIT_CENTER
            default: {
                Matrix.ScaleToFit fit = scaleType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
                        : scaleType == ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER;
                shaderMatrix.setRectToRect(bitmapRect, inner, fit);
                shaderMatrix.mapRect(drawableRect, bitmapRect);
                break;
            }
        }
        borderRect.set(drawableRect);
        borderRect.inset(-borderWidth / 2f, -borderWidth / 2f);
        bitmapShader.setLocalMatrix(shaderMatrix);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (oval) {
            canvas.drawOval(drawableRect, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            canvas.drawRoundRect(drawableRect, cornerRadius, cornerRadius, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawRoundRect(borderRect, cornerRadius + borderWidth / 2f, cornerRadius + borderWidth / 2f, borderPaint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
