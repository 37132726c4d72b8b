package com.tordarel.bighead.photo.sticker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

import stubs.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. Starts MainActivity and saves its screen as
 * target/launch.png; with -Dphoto=FILE, answers the photo pick with that file as a gallery would,
 * presses Next and saves the sticker screen as target/sticker.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(main, "target/launch.png");
        String photo = System.getProperty("photo");
        if (photo == null) {
            return;
        }
        pick(main, photo);
        main.findViewById(R.id.buttonNext).performClick();
        Activity sticker = Robolectric.buildActivity(StickerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        save(sticker, "target/sticker.png");
    }

    /** Presses the screen's Photo button and answers the pick with the file, as a gallery would. */
    static void pick(Activity activity, String photo) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo);
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        activity.findViewById(R.id.buttonPhoto).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    private static void save(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
