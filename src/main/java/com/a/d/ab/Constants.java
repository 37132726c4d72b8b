package com.a.d.ab;

import android.os.Environment;

import com.tordarel.bighead.photo.sticker.R;

import java.io.File;

/**
 * Where pictures are kept, and the face spot of each template.
 */
public class Constants {

    /** The folder on external storage that finished pictures go to. */
    public static final String FRUITFACE = new File(
            Environment.getExternalStorageDirectory(), "FRUITFACE").getPath();

    public static final String TEMP = FRUITFACE + File.separator + "temp";

    private static final int[] TEMPLATES = {
            R.drawable.sample1, R.drawable.sample2, R.drawable.sample3, R.drawable.sample4,
            R.drawable.sample5, R.drawable.sample6, R.drawable.sample7, R.drawable.sample8,
            R.drawable.sample9, R.drawable.sample10, R.drawable.sample11, R.drawable.sample12
    };

    /** {centreX, centreY, width, height} of each template's face spot, in its own pixels. */
    private static final float[][] FACE_SPOTS = {
            {240, 240, 200, 240}, {200, 260, 180, 220}, {280, 220, 160, 200},
            {240, 300, 220, 260}, {180, 200, 140, 180}, {300, 280, 180, 240},
            {240, 200, 240, 220}, {220, 320, 160, 220}, {260, 260, 200, 200},
            {240, 180, 180, 240}, {200, 300, 200, 260}, {280, 240, 220, 200}
    };

    public static float[] getArrayForLayout(int drawableId) {
        for (int i = 0; i < TEMPLATES.length; i++) {
            if (TEMPLATES[i] == drawableId) {
                return FACE_SPOTS[i];
            }
        }
        return null;
    }
}
