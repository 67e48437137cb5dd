/*
 * Decodes an image file in two BitmapFactory passes. The first pass reads only the bounds, to
 * choose a sample size; the second decodes the pixels at that sample size, and the result is then
 * scaled to the exact requested size.
 */
package com.melvilin.bimovrviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at a reduced size.
 */
public class BitmapHelper {

    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * reqWidth x reqHeight, then scales it to that size. Null where the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight,
                                             Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // For 4000x2000 with a request of 1000x500, the loop goes 1, 2, 4 and stops before 8,
        // since 4000/8 = 500 < 1000. The decode is then 1000x500.
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, reqWidth, reqHeight, true);
        // createScaledBitmap can return its input when the size already matches, so only a
        // different bitmap is recycled.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }
}
