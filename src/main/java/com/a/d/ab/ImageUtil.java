package com.a.d.ab;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images;

/**
 * Bitmap and picked-photo helpers.
 */
public class ImageUtil {

    /** Scales the bitmap so that its shorter side is edge and cuts out the centred square. */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edge) {
        float scale = edge / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return Bitmap.createBitmap(scaled, (width - edge) / 2, (height - edge) / 2, edge, edge);
    }

    /** The file path of a picked image: the path of a file uri, the media store's DATA otherwise. */
    public static String getPhotoPathByLocalUri(Context context, Intent data) {
        Uri uri = data.getData();
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
