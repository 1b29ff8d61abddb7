/*
 * Builds the target file name for one signature or initials image from the binder id, the current
 * user id when one is set, a millisecond timestamp and a kind suffix. The binder id is also kept
 * as a prefix for the other files this class writes. saveSignatureImage writes a bitmap as a PNG
 * under that prefix and then copies it onto the target name. getCloneSignatureFile copies the
 * target to a new random name. The static createTextImage renders a string into a bitmap sized
 * tightly around it.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SignatureModel {
    private String signatureFile;
    private String pathPrefix;

    public SignatureModel(String binderId, boolean isInitials) {
        pathPrefix = binderId;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(binderId);
        stringBuffer.append("_");
        // The user id segment is added only when non-empty, giving names like
        // binderId_userId_<millis>_sign.png or binderId_<millis>_initials.png.
        if (!TextUtils.isEmpty(SdkFactory.getBinderSdk().getUserId())) {
            stringBuffer.append(SdkFactory.getBinderSdk().getUserId());
            stringBuffer.append("_");
        }
        stringBuffer.append(System.currentTimeMillis());
        if (isInitials)
            stringBuffer.append("_initials.png");
        else
            stringBuffer.append("_sign.png");
        signatureFile = stringBuffer.toString();

        Log.i("SignatureModel", "SignatureModel: mSignatureImgFile={}", signatureFile);
    }

    public static Bitmap createTextImage(String text, Typeface typeface) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(120);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);

        // With the baseline at minus the ascent, the tallest glyph top lands at y = 0. For
        // example, ascent -90 and descent 24 give baseline 90 and height 114.
        float baseline = -textPaint.ascent(); // ascent() is negative
        // Adding 0.5 before the int cast rounds a non-negative width to the nearest pixel, so
        // 301.6 becomes 302.
        int width = (int) (textPaint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + textPaint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, textPaint);
        return image;
    }

    private void importSignatureFile(String path) {
        // The copy goes onto the fixed name built in the constructor, which is also the source
        // that getCloneSignatureFile copies from.
        copyFile(path, signatureFile);
    }

    private void copyFile(String from, String to) {
        File fromFile = new File(from);
        File toFile = new File(to);
        try {
            FileUtilsCompat.copyFile(fromFile, toFile);
        } catch (IOException e) {
            // The IOException is logged and swallowed, so callers get no signal that the copy
            // failed.
            Log.e("SignatureModel", "Error when copy file.", e);
        }
    }

    public String getCloneSignatureFile() {
        // Each call uses a fresh UUID, so every clone is a separate file. The prefix and the UUID
        // are joined with no separator.
        String cloneFile = pathPrefix + UUID.randomUUID() + ".png";
        copyFile(signatureFile, cloneFile);
        return cloneFile;
    }

    public void saveSignatureImage(Bitmap bitmap) {
        if (bitmap != null) {
            Log.i("SignatureModel", "saveSignatureImage: ");
            // This is the first file written. Its name is the prefix plus the current millis, and
            // its contents are then copied onto signatureFile.
            String path = pathPrefix + System.currentTimeMillis() + ".png";
            File imgFile = new File(path);
            try {
                if (!imgFile.exists()) {
                    imgFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(imgFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The bitmap is recycled here, so the caller must not draw or reuse it after this
            // call.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            importSignatureFile(path);
        }
    }
}
