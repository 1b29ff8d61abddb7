/*
 * Builds square avatar bitmaps with rounded corners and rescales icon images. Each avatar method
 * gets a source bitmap (a 200x200 tile with the user's text, a decoded file, or the default avatar
 * drawable), scales it to size by size, and paints it through a shader into a rounded rectangle
 * drawn over a border square. AnnotationDataMgr supplies the resources and the isDeclined flag,
 * which turns the border grey with an inner white ring. The single shared instance reassigns
 * mStrokePaint on every avatar call, so concurrent calls share that field.
 */
package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.core.R;

public class BitMapUtils {
    /**
     * Replaced on each avatar call; it is a fill paint, so it covers the whole square, and the
     * visible border is what remains around the inner rectangle.
     */
    private Paint mStrokePaint;
    private Paint textPaint;
    private Paint backgroundPaint;

    private BitMapUtils() {

    }

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static BitMapUtils instance = new BitMapUtils();


    public static BitMapUtils getInstance() {
        return instance;
    }


    /**
     * Renders the drawable at its intrinsic size; a drawable with no intrinsic size reports -1,
     * which makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Fixed 200x200 tile with a dark fill and 80px white text; null text throws at getTextBounds.
     */
    private Bitmap getBitmap(String text) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor("#3c3c43"));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(80);
        Rect textBound = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBound);
        // Centres the text by its measured bounds with integer division: a 100x60 bound gives x 50
        // and baseline y 130 in the 200px tile.
        canvas.drawText(text, (bitmap.getWidth() - textBound.width()) / 2, (bitmap.getHeight() + textBound.height()) / 2, paint);
        return bitmap;
    }

    public Bitmap getBitmap(String userName, float size, float stroke) {
        Bitmap userAvatar = getBitmap(userName);

        // Scales the 200px tile to the requested size, e.g. size 60 gives a factor of 0.3 on both
        // axes.
        float scaleWidth = size / userAvatar.getWidth();
        float scaleHeight = size / userAvatar.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap scaledAvatar = Bitmap.createBitmap(userAvatar, 0, 0, userAvatar.getWidth(), userAvatar.getHeight(), matrix, true);

        // The target is size truncated to whole pixels, while the rectangles below use the float
        // size.
        Bitmap targetBitmap = Bitmap.createBitmap((int) size, (int) size,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader maps the scaled avatar from the canvas origin, so an inset rectangle shows
        // the avatar cropped at its edges rather than shrunk; CLAMP repeats edge pixels where the
        // rectangle runs past it.
        BitmapShader shader = new BitmapShader(scaledAvatar, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);

        mStrokePaint = new Paint();
        //设置抗锯齿
        mStrokePaint.setAntiAlias(true);
        //描边画笔
        if (AnnotationDataMgr.getInstance().isDeclined())
            mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
        else
            mStrokePaint.setColor(Color.WHITE);
        RectF rectF = new RectF(0, 0, size, size);
        //绘制的时候一定要在其他原素绘制之前绘制边框，否则就后导致盖住其他原素。
        canvas.drawRoundRect(rectF, 12, 12, mStrokePaint);

        // Declined gives a 3px grey band, then a 3px white band from inset 3, then the avatar from
        // inset 6; otherwise a single 3px white band surrounds the avatar inset 3. All corners use
        // a 12px radius.
        if (AnnotationDataMgr.getInstance().isDeclined()) {

            Paint paintCenter;
            paintCenter = new Paint();
            paintCenter.setColor(Color.WHITE);
            paintCenter.setAntiAlias(true);
            RectF rect = new RectF(3, 3, size - 3, size - 3);
            canvas.drawRoundRect(rect, 12, 12, paintCenter);

            RectF rect2 = new RectF(6, 6, size - 6, size - 6);
            canvas.drawRoundRect(rect2, 12, 12, paint);
        } else {
            RectF rect = new RectF(3, 3, size - 3, size - 3);
            canvas.drawRoundRect(rect, 12, 12, paint);
        }

        // The canvas has already copied the pixels into targetBitmap, so both source bitmaps are
        // released before returning.
        userAvatar.recycle();

        if (scaledAvatar != null)
            scaledAvatar.recycle();

        return targetBitmap;
    }

    /**
     * Chooses the avatar source, then draws it the same way as the text overload. isAccepted
     * always uses the default avatar drawable; otherwise status picks the file at avatarPath over
     * the default. Any exception, including the NullPointerException when decodeFile cannot read
     * the path, makes the method return null.
     */
    public Bitmap getBitmap(String avatarPath, float size, float checksize, boolean status, boolean isAccepted) {
        if (isAccepted) {
            try {
                Bitmap userAvatar = getBitmap(AnnotationDataMgr.getInstance().getResources().getDrawable(R.drawable.user_default_avatar));
                float scaleWidth = size / userAvatar.getWidth();
                float scaleHeight = size / userAvatar.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap scaledAvatar = Bitmap.createBitmap(userAvatar, 0, 0, userAvatar.getWidth(), userAvatar.getHeight(), matrix, true);

                Bitmap targetBitmap = Bitmap.createBitmap((int) size, (int) size,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(targetBitmap);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                BitmapShader shader = new BitmapShader(scaledAvatar, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                paint.setShader(shader);

                mStrokePaint = new Paint();
                //设置抗锯齿
                mStrokePaint.setAntiAlias(true);
                //描边画笔
                if (AnnotationDataMgr.getInstance().isDeclined())
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                else
                    mStrokePaint.setColor(Color.WHITE);
                RectF rectF = new RectF(0, 0, size, size);
                //绘制的时候一定要在其他原素绘制之前绘制边框，否则就后导致盖住其他原素。
                canvas.drawRoundRect(rectF, 12, 12, mStrokePaint);

                if (AnnotationDataMgr.getInstance().isDeclined()) {

                    Paint paintCenter;
                    paintCenter = new Paint();
                    paintCenter.setColor(Color.WHITE);
                    paintCenter.setAntiAlias(true);
                    RectF rect = new RectF(3, 3, size - 3, size - 3);
                    canvas.drawRoundRect(rect, 12, 12, paintCenter);

                    RectF rect2 = new RectF(6, 6, size - 6, size - 6);
                    canvas.drawRoundRect(rect2, 12, 12, paint);
                } else {
                    RectF rect = new RectF(3, 3, size - 3, size - 3);
                    canvas.drawRoundRect(rect, 12, 12, paint);
                }

                userAvatar.recycle();

                if (scaledAvatar != null)
                    scaledAvatar.recycle();

                return targetBitmap;
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                Bitmap userAvatar;
                if (status) {
                    userAvatar = BitmapFactory.decodeFile(avatarPath);
                } else {
                    userAvatar = getBitmap(AnnotationDataMgr.getInstance().getResources().getDrawable(R.drawable.user_default_avatar));
                }
                float scaleWidth = size / userAvatar.getWidth();
                float scaleHeight = size / userAvatar.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap scaledAvatar = Bitmap.createBitmap(userAvatar, 0, 0, userAvatar.getWidth(), userAvatar.getHeight(), matrix, true);


                Bitmap targetBitmap = Bitmap.createBitmap((int) size, (int) size,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(targetBitmap);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                BitmapShader shader = new BitmapShader(scaledAvatar, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                paint.setShader(shader);

                mStrokePaint = new Paint();
                //设置抗锯齿
                mStrokePaint.setAntiAlias(true);
                //描边画笔
                if (AnnotationDataMgr.getInstance().isDeclined())
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                else
                    mStrokePaint.setColor(Color.WHITE);
                RectF rectF = new RectF(0, 0, size, size);
                //绘制的时候一定要在其他原素绘制之前绘制边框，否则就后导致盖住其他原素。
                canvas.drawRoundRect(rectF, 12, 12, mStrokePaint);

                if (AnnotationDataMgr.getInstance().isDeclined()) {

                    Paint paintCenter;
                    paintCenter = new Paint();
                    paintCenter.setColor(Color.WHITE);
                    paintCenter.setAntiAlias(true);
                    RectF rect = new RectF(3, 3, size - 3, size - 3);
                    canvas.drawRoundRect(rect, 12, 12, paintCenter);

                    RectF rect2 = new RectF(6, 6, size - 6, size - 6);
                    canvas.drawRoundRect(rect2, 12, 12, paint);
                } else {
                    RectF rect = new RectF(3, 3, size - 3, size - 3);
                    canvas.drawRoundRect(rect, 12, 12, paint);
                }

                userAvatar.recycle();

                if (scaledAvatar != null)
                    scaledAvatar.recycle();

                return targetBitmap;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Returns null when the file cannot be decoded. The factor makes the output 28 × size pixels
     * wide whatever the source width, keeping the aspect ratio: a 56x40 image with size 1.5 scales
     * by 0.75 to 42x30.
     */
    public Bitmap getCheckBoxBitMap(String imageUrlString, float size) {
        Bitmap image = BitmapFactory.decodeFile(imageUrlString);
        if (image == null)
            return null;
        float scale = 28.0F / image.getWidth() * size;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }

    /**
     * Both factors divide by the image height, so the output is size pixels high with the aspect
     * ratio kept: a 48x24 image at size 36 becomes 72x36. An undecodable resource leaves image
     * null, and the catch returns null.
     */
    public Bitmap getItemBitMap(int resId, float size) {
        try {
            Bitmap image = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance().getResources(), resId);
            float scaleWidth = size / image.getHeight();
            float scaleHeight = size / image.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }

    }

}
