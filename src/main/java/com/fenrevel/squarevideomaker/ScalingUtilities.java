/*
 * Fills a new bitmap of the requested size from a source bitmap: it crops the source's centre to
 * the target aspect, then scales it with filtering in one drawBitmap call.
 */
package com.fenrevel.squarevideomaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalingUtilities {

    public enum ScalingLogic {
        CROP
    }

    /**
     * The bitmap scaled to dstWidth×dstHeight. Where its aspect differs, its centre is cropped to
     * the target aspect first.
     */
    public Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int srcWidth = unscaledBitmap.getWidth();
        int srcHeight = unscaledBitmap.getHeight();
        Rect srcRect;
        // A wider source loses columns at both sides, otherwise rows at top and bottom; for
        // 640×360 into 540×540, 1.78 > 1, so width = 360·540/540 = 360 and the rect spans x
        // 140–500.
        if ((float) srcWidth / srcHeight > (float) dstWidth / dstHeight) {
            int width = srcHeight * dstWidth / dstHeight;
            srcRect = new Rect((srcWidth - width) / 2, 0, (srcWidth + width) / 2, srcHeight);
        } else {
            int height = srcWidth * dstHeight / dstWidth;
            srcRect = new Rect(0, (srcHeight - height) / 2, srcWidth, (srcHeight + height) / 2);
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(unscaledBitmap, srcRect, new Rect(0, 0, dstWidth, dstHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }
}
