package com.tordarel.bighead.photo.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes picture files, sub-sampled to fit a given size.
 */
public class ThumbnailLoader {
    private int width;
    private int height;

    public ThumbnailLoader(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Where scaled, sub-samples by a power of two so that the bitmap is no larger than width by
     * height. Null where the path is null or doesn't decode.
     */
    public Bitmap getBitmap(String path, boolean scaled) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (scaled) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int sample = 1;
            while ((opts.outWidth + sample - 1) / sample > width
                    || (opts.outHeight + sample - 1) / sample > height) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, opts);
    }
}
