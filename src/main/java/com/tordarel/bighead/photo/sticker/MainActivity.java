/*
 * Lays out three marker rectangles at creation (two cheeks either side of the screen centre and a
 * mouth below) and hands them to the face view. Picking a photo decodes it sub-sampled to the
 * view's size, turns it upright by its EXIF tag and shows it, then reveals Next, which passes the
 * picked path on to the sticker screen.
 */
package com.tordarel.bighead.photo.sticker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.a.d.ab.ImageUtil;
import com.tordarel.bighead.photo.sticker.view.FaceDetectionView;

import java.util.ArrayList;

/**
 * The face screen: the picked photo with the two cheek markers and the mouth marker, which the
 * user drags into place before Next makes the sticker.
 */
public class MainActivity extends FragmentActivity {
    private FaceDetectionView view;
    private View buttonNext;
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        view = findViewById(R.id.face);
        buttonNext = findViewById(R.id.buttonNext);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float centerX = metrics.widthPixels / 2f;
        float centerY = metrics.heightPixels / 2f;
        Drawable cheek = getResources().getDrawable(R.drawable.a2);
        Drawable mouth = getResources().getDrawable(R.drawable.a1);
        // The gap is one and a half cheek widths, used sideways for the cheeks and downwards for
        // the mouth: a 40-pixel-wide cheek puts the cheeks 60 pixels left and right of the screen
        // centre and the mouth 60 below it.
        float cheekGap = cheek.getIntrinsicWidth() * 1.5f;

        ArrayList<RectF> rects = new ArrayList<RectF>();
        rects.add(markerRect(cheek, centerX - cheekGap, centerY));
        rects.add(markerRect(cheek, centerX + cheekGap, centerY));
        rects.add(markerRect(mouth, centerX, centerY + cheekGap));
        // List order matters to readers of it: entries 0 and 1 are the cheeks, entry 2 the mouth.
        view.setmListDrawRect(rects);
    }

    private static RectF markerRect(Drawable marker, float centerX, float centerY) {
        float halfWidth = marker.getIntrinsicWidth() / 2f;
        float halfHeight = marker.getIntrinsicHeight() / 2f;
        return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth,
                centerY + halfHeight);
    }

    public void selectIMG(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }

    public void next(View v) {
        Intent intent = new Intent(this, StickerActivity.class);
        intent.putExtra("inputpath", path);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            path = ImageUtil.getPhotoPathByLocalUri(getApplicationContext(), data);
            // The loader is sized from the view's current width and height, so the view must
            // already be laid out; decoding is sub-sampled before the EXIF turn, which then works
            // on the smaller bitmap.
            ThumbnailLoader loader = new ThumbnailLoader(this, view.getWidth(), view.getHeight());
            Bitmap bitmap = ExifUtil.rotateBitmap(path, loader.getBitmap(path, true));
            view.setBitmap(bitmap);
            view.invalidate();
            buttonNext.setVisibility(View.VISIBLE);
        }
    }
}
