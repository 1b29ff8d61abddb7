/*
 * Draws a bitmap clipped to a circle inside two coloured rings, sized to the canvas it is drawn
 * on. The constructor converts the two stroke widths from density-independent units into pixels
 * and prepares the ring paints. draw then layers filled circles of shrinking radius, so each later
 * circle covers the centre of the one before. With a null bitmap nothing is drawn.
 */
package com.belrazo.binder.ui.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;

public class SignerCirclePlaceholder extends Drawable {

    public static final int DEFAULT_TEXT_SIZE_PERCENTAGE = 33;
    public static final String DEFAULT_PLACEHOLDER_STRING = "-";

    private Paint placeholderTextPaint;
    private Paint backgroundPaint;


    private Paint innerBorderPaint;
    private Paint borderPaint;
    private float innerStrokeWidth;
    private float outerStrokeWidth;
    private Bitmap bitmap;

    public SignerCirclePlaceholder(Bitmap bitmap, int innerStrokeWidth, int outerBorderColor, int outerStrokeWidth, int innerBorderColor) {
        this(bitmap, DEFAULT_TEXT_SIZE_PERCENTAGE, DEFAULT_PLACEHOLDER_STRING, innerStrokeWidth, outerBorderColor, outerStrokeWidth, innerBorderColor);
    }

    /**
     * Creates a circular drawable of the signer's profile image surrounded by two borders.
     *
     * @param bitmap - signer's profile image
     */
    public SignerCirclePlaceholder(Bitmap bitmap, @IntRange int textSizePixels, @NonNull String defaultString, int innerStrokeWidth, int outerBorderColor, int outerStrokeWidth, int innerBorderColor) {
        defaultString = defaultIfEmpty(defaultString);

        this.bitmap = bitmap;
        this.placeholderTextPaint = new Paint();
        this.placeholderTextPaint.setAntiAlias(true);
        this.placeholderTextPaint.setColor(Color.parseColor("white"));
        this.placeholderTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ApplicationDelegate.getColor(android.R.color.darker_gray));


        // Multiplies by the system display density, so with density 2.0 a width of 3 becomes 6
        // pixels.
        this.innerStrokeWidth = Resources.getSystem().getDisplayMetrics().density * innerStrokeWidth;
        this.outerStrokeWidth = Resources.getSystem().getDisplayMetrics().density * outerStrokeWidth;

        // Both ring paints keep the default fill style, so they draw solid discs rather than
        // outlines.
        this.borderPaint = new Paint();
        this.borderPaint.setDither(true);
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setColor(outerBorderColor);

        this.innerBorderPaint = new Paint();
        this.innerBorderPaint.setDither(true);
        this.innerBorderPaint.setAntiAlias(true);
        this.innerBorderPaint.setColor(innerBorderColor);
    }

    private String defaultIfEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            return DEFAULT_PLACEHOLDER_STRING;
        }
        return string;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        // Uses the smaller canvas side, so on a 100x120 canvas the radius is 50 and the circle
        // sits at the top left, centred at (50, 50).
        float radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2.0F;
        float centerX = radius;
        float centerY = radius;

        // Scales the bitmap so its shorter side equals the diameter: a 50x80 bitmap on that canvas
        // gets scale 2 and becomes 100x160, and only its top 100 rows fall inside the circle.
        float scale = (radius * 2f) / Math.min(bitmap.getHeight(), bitmap.getWidth());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        Paint profileImagePaint = new Paint();
        // CLAMP repeats the bitmap's edge pixels beyond its bounds, but after scaling the bitmap
        // already covers the whole circle.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        profileImagePaint.setShader(shader);
        profileImagePaint.setAntiAlias(true);
        canvas.drawCircle(radius, radius, radius, profileImagePaint);

        if (borderPaint != null) {
            // With radius 50, inner width 6 and outer width 4 this layering draws a disc in the
            // outer colour out to 50, then one in the inner colour out to 44, then the image out
            // to 40, which leaves visible rings 6 and 4 pixels wide.
            canvas.drawCircle(centerX, centerY, centerX, borderPaint);
        }

        if (innerBorderPaint != null) {
            canvas.drawCircle(centerX, centerY, centerX - innerStrokeWidth, innerBorderPaint);
        }

        canvas.drawCircle(centerX, centerY, centerX - innerStrokeWidth - outerStrokeWidth, profileImagePaint);


    }


    @Override
    public void setAlpha(int alpha) {
        placeholderTextPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        placeholderTextPaint.setColorFilter(cf);
        backgroundPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the circle is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
