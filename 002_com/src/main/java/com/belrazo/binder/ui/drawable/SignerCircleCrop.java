package com.belrazo.binder.ui.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Crops a signer's picture to a circle inside two rings, as SignerCirclePlaceholder draws it: the
 * outer ring in the signer's color and the inner ring between it and the picture (widths in dp).
 */
public class SignerCircleCrop extends BitmapTransformation {

    private static final String ID = "com.belrazo.binder.ui.drawable.SignerCircleCrop";

    private final int innerStrokeWidth;
    private final int outerBorderColor;
    private final int outerStrokeWidth;
    private final int innerBorderColor;

    public SignerCircleCrop(int innerStrokeWidth, int outerBorderColor, int outerStrokeWidth, int innerBorderColor) {
        this.innerStrokeWidth = innerStrokeWidth;
        this.outerBorderColor = outerBorderColor;
        this.outerStrokeWidth = outerStrokeWidth;
        this.innerBorderColor = innerBorderColor;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        float inner = innerStrokeWidth * density;
        float outer = outerStrokeWidth * density;
        Bitmap circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
        int size = Math.min(circle.getWidth(), circle.getHeight());
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Largest first: the outer ring fills the disc, the inner ring is inset by the outer
        // width, and the picture by both.
        paint.setColor(outerBorderColor);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(innerBorderColor);
        canvas.drawCircle(radius, radius, radius - outer, paint);
        float imageRadius = Math.max(0, radius - outer - inner);
        canvas.save();
        canvas.scale(imageRadius / radius, imageRadius / radius, radius, radius);
        canvas.drawBitmap(circle, 0, 0, null);
        canvas.restore();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SignerCircleCrop)) {
            return false;
        }
        SignerCircleCrop other = (SignerCircleCrop) o;
        return innerStrokeWidth == other.innerStrokeWidth && outerBorderColor == other.outerBorderColor
                && outerStrokeWidth == other.outerStrokeWidth && innerBorderColor == other.innerBorderColor;
    }

    @Override
    public int hashCode() {
        int result = ID.hashCode();
        result = 31 * result + innerStrokeWidth;
        result = 31 * result + outerBorderColor;
        result = 31 * result + outerStrokeWidth;
        result = 31 * result + innerBorderColor;
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + innerStrokeWidth + "," + outerBorderColor + "," + outerStrokeWidth + ","
                + innerBorderColor).getBytes(Charset.forName("UTF-8")));
    }
}
