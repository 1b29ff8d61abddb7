package com.belrazo.binder.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageResizer extends ImageResizerBase {

    public static Bitmap decodeSampledBitmap(String fileName, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromFile2(fileName, reqWidth, reqHeight, false);
    }

    /**
     * The first pass only reads the dimensions; the second decodes with the computed sample size.
     * Returns null when decoding runs out of memory.
     */
    public static Bitmap decodeSampledBitmapFromFile2(String filename, int reqWidth, int reqHeight, boolean mutable) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        try {
            options.inJustDecodeBounds = false;
            options.inMutable = mutable;
            // Decode bitmap with inSampleSize set
            return BitmapFactory.decodeFile(filename, options);
        } catch (OutOfMemoryError e) {
            Log.e("ImageResizer", "decodeSampledBitmapFromFile()", e);
        }
        System.gc();
        return null;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
    }

    /**
     * Returns a power of two, or 1 when the image already fits. Example: 4000x3000 for 1000x750
     * gives 2 from the first loop. The pixel cap then raises it to 8 (6M halved to 1.5M against a
     * 1.5M cap).
     */
    public static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if(height > reqHeight || width > reqWidth) {
            // Half of the height and width
            int heightRatio = height / 2;
            int widthRatio = width / 2;
            // Find the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while(heightRatio/inSampleSize > reqHeight && widthRatio/inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }

            long totalPixels = width * height / inSampleSize;
            // Anything more than 2x the requested pixels we'll sample down further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;
            while(totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }

            // Sample less when the result is well below the cap
            if(totalPixels <= totalReqPixelsCap * 0.85) {
                inSampleSize = inSampleSize / 2;
            }
        }
        return inSampleSize;
    }
}
