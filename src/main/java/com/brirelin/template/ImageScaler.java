/*
 * Decodes drawable resources at reduced size and redraws bitmaps at a target size.
 * decodeScaledResource first reads only the image bounds, then decodes again with the integer
 * sample size from computeSampleSize. scaleBitmap draws the rectangle from computeSourceRect into
 * the one from computeDestRect with bitmap filtering. CROP keeps the centered part that matches
 * the target aspect ratio, FIT keeps the whole image inside the target, and AS_IS samples at 1 and
 * stretches to the exact target.
 */
package com.brirelin.template;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scaling/downsampling utilities for drawable resources.
 */
public class ImageScaler {

    /**
     * Scaling strategies.
     */
    public enum ScaleMode {
        CROP,   // shrink to size, crop inner part
        FIT    // shrink to size
        , AS_IS  // no downsampling, drawn to the target size as is
    }


    /**
     * Decode and scale resource.
     */
    public static Bitmap decodeScaledResource(Resources resources, int id, int targetWidth, int targetHeight, ScaleMode mode) {
        // prepare options
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills outWidth and outHeight without allocating pixels. The flag must be
        // reset before the real decode, or no bitmap would come back.
        options.inJustDecodeBounds = true;
        // get bounds
        BitmapFactory.decodeResource(resources, id, options);
        options.inJustDecodeBounds = false;
        // calculate sampling
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, targetWidth, targetHeight, mode);
        // decode with sampling
        return BitmapFactory.decodeResource(resources, id, options);
    }

    /**
     * Scale bitmap according given size and mode.
     */
    public static Bitmap scaleBitmap(Bitmap src, int targetWidth, int targetHeight, ScaleMode mode) {
        // source rect
        Rect sourceBounds = computeSourceRect(src.getWidth(), src.getHeight(), targetWidth, targetHeight, mode);
        // destination rect
        Rect destBounds = computeDestRect(src.getWidth(), src.getHeight(), targetWidth, targetHeight, mode);
        // prepare result bitmap
        Bitmap result = Bitmap.createBitmap(destBounds.width(), destBounds.height(), Bitmap.Config.ARGB_8888);
        // prepare canvas
        Canvas canvas = new Canvas(result);
        // prepare paint
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // draw scaled
        canvas.drawBitmap(src, sourceBounds, destBounds, paint);
        // done
        return result;
    }

    /**
     * FIT divides along the relatively longer side, so the whole image still reaches the target on
     * that side. CROP divides along the relatively shorter side, so the cropped part still fills
     * the target. Integer division floors, e.g. FIT from 1000x500 to 300x300 gives 1000/300 = 3.
     * An image smaller than the target gives 0, which the decoder treats as 1.
     */
    public static int computeSampleSize(int actualWidth, int actualHeight, int targetWidth, int targetHeight, ScaleMode mode) {
        int result = 1;
        if (mode == ScaleMode.FIT) {
            float actualAspectRatio = (float) actualWidth / (float) actualHeight;
            float targetAspectRatio = (float) targetWidth / (float) targetHeight;
            if (actualAspectRatio > targetAspectRatio) {
                result = actualWidth / targetWidth;
            } else {
                result = actualHeight / targetHeight;
            }
        } else if (mode == ScaleMode.CROP) {
            float actualAspectRatio = (float) actualWidth / (float) actualHeight;
            float targetAspectRatio = (float) targetWidth / (float) targetHeight;
            if (actualAspectRatio > targetAspectRatio) {
                result = actualHeight / targetHeight;
            } else {
                result = actualWidth / targetWidth;
            }
        }
        return result;
    }

    public static Rect computeSourceRect(int actualWidth, int actualHeight, int targetWidth, int targetHeight, ScaleMode mode) {
        Rect result;
        if (mode == ScaleMode.CROP) {
            float targetAspectRatio = (float) targetWidth / (float) targetHeight;
            float actualAspectRatio = (float) actualWidth / (float) actualHeight;
            if (actualAspectRatio > targetAspectRatio) {
                // When the source is wider than the target, the full height is kept along with a
                // centered strip of matching width. For example, 400x200 to a square target gives
                // width 200 at offset 100.
                int croppedWidth = (int) (actualHeight * targetAspectRatio);
                int offset = (actualWidth - croppedWidth) / 2;
                result = new Rect(offset, 0, croppedWidth + offset, actualHeight);
            } else {
                // When the source is taller or equal, the full width is kept along with a centered
                // band. For example, 200x400 to a square target gives height 200 at offset 100.
                int croppedHeight = (int) (actualWidth / targetAspectRatio);
                int offset = (actualHeight - croppedHeight) / 2;
                result = new Rect(0, offset, actualWidth, croppedHeight + offset);
            }
        } else {
            result = new Rect(0, 0, actualWidth, actualHeight);
        }
        return result;
    }

    public static Rect computeDestRect(int actualWidth, int actualHeight, int targetWidth, int targetHeight, ScaleMode mode) {
        Rect result;
        if (mode == ScaleMode.FIT) {
            float actualAspectRatio = (float) actualWidth / (float) actualHeight;
            float targetAspectRatio = (float) targetWidth / (float) targetHeight;
            if (actualAspectRatio > targetAspectRatio) {
                // FIT shrinks one axis of the destination to keep the source aspect, e.g. 400x200
                // into 300x300 gives 300x150.
                result = new Rect(0, 0, targetWidth, (int) (targetWidth / actualAspectRatio));
            } else {
                result = new Rect(0, 0, (int) (actualAspectRatio * targetHeight), targetHeight);
            }
        } else {
            // CROP and AS_IS fill the exact target size. For CROP, the source rectangle already
            // has the target aspect, so nothing is distorted.
            result = new Rect(0, 0, targetWidth, targetHeight);
        }
        return result;
    }

}
