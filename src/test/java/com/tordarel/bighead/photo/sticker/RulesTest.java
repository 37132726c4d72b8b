/*
 * Robolectric tests for the rules behind the user's actions: face spots on the template drawables,
 * thumbnail sizing, photo-path lookup from picked uris, off-screen position refusal and the
 * touch-blocking flag. Each test runs after the stub media store is registered, so media-store
 * inserts and queries reach its in-memory rows. The flag CustomTouch.notRequired is static state
 * shared across tests, so the test that sets it restores it.
 */
package com.tordarel.bighead.photo.sticker;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.a.d.ab.Constants;
import com.a.d.ab.ImageUtil;
import com.tordarel.bighead.photo.sticker.view.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the user's actions rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The application context supplies resources, the cache directory and the content resolver to
     * every test.
     */
    private Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerMediaStore() {
        // Runs before each test, so content uris made by insert can be resolved back to their
        // `_data` path.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void everyFaceSpotLiesOnItsTemplatesOval() {
        int[] templates = {R.drawable.sample1, R.drawable.sample2, R.drawable.sample3,
                R.drawable.sample4, R.drawable.sample5, R.drawable.sample6, R.drawable.sample7,
                R.drawable.sample8, R.drawable.sample9, R.drawable.sample10, R.drawable.sample11,
                R.drawable.sample12};
        for (int template : templates) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), template);
            // The spot holds centre x and y, then full width and height, since half of spot[2] and
            // spot[3] is added to the centre.
            float[] spot = Constants.getArrayForLayout(template);
            int oval = bitmap.getPixel((int) spot[0], (int) spot[1]);
            // Each side probes 2 px inside and 2 px outside the spot's edge; for spot {100, 80,
            // 40, 60} and side {1, 0} the edge is x = 120, so it checks x = 118 and x = 122 at y =
            // 80.
            for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                float x = spot[0] + side[0] * spot[2] / 2, y = spot[1] + side[1] * spot[3] / 2;
                assertEquals(oval, bitmap.getPixel((int) x - 2 * side[0], (int) y - 2 * side[1]));
                assertFalse(oval == bitmap.getPixel((int) x + 2 * side[0], (int) y + 2 * side[1]));
            }
        }
    }

    @Test
    public void thumbnailLoaderBoundsSizeAndGivesNullForNoFile() {
        String path = AppTest.photo("big.jpg", 400, 300, Color.BLUE);
        // Both bounds give 200x150 for the 400x300 photo: in 200x300 the width halves it, and in
        // 400x150 the height does, so the aspect ratio is kept.
        for (ThumbnailLoader loader : new ThumbnailLoader[]{
                new ThumbnailLoader(context, 200, 300), new ThumbnailLoader(context, 400, 150)}) {
            Bitmap scaled = loader.getBitmap(path, true);
            assertEquals(200, scaled.getWidth());
            assertEquals(150, scaled.getHeight());
        }
        // With false the 200x160 bound does not shrink the photo, so the width stays 400.
        Bitmap whole = new ThumbnailLoader(context, 200, 160).getBitmap(path, false);
        assertEquals(400, whole.getWidth());
        // A path with no file and a null path both yield null rather than an exception.
        assertNull(new ThumbnailLoader(context, 100, 100).getBitmap(path + ".none", true));
        assertNull(new ThumbnailLoader(context, 100, 100).getBitmap(null, true));
    }

    @Test
    public void photoPathComesFromContentAndFileUris() {
        String path = new File(context.getCacheDir(), "picked.jpg").getPath();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, path);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // The content uri resolves through the stub's `_data` column to the stored path; a file
        // uri yields its own path.
        assertEquals(path, ImageUtil.getPhotoPathByLocalUri(context, new Intent().setData(uri)));
        Uri file = Uri.fromFile(new File(path));
        assertEquals(path, ImageUtil.getPhotoPathByLocalUri(context, new Intent().setData(file)));
    }

    @Test
    public void setPosRefusesACentreOffTheScreen() {
        Resources res = context.getResources();
        Image image = new Image(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), res);
        image.load(res);
        float x = image.getCenterX(), y = image.getCenterY();
        Image.PositionAndScale pos = new Image.PositionAndScale();
        // A centre x of -1 lies left of the screen.
        pos.set(-1, y, true, 2, false, 2, 2, true, 1);
        assertFalse(image.setPos(pos));
        pos.set(x, res.getDisplayMetrics().heightPixels + 1, true, 2, false, 2, 2, true, 1);
        assertFalse(image.setPos(pos));
        // After the refused calls, the centre, the scale of 1 and the angle of 0 are still as they
        // were after load.
        assertEquals(x, image.getCenterX(), 0);
        assertEquals(1, image.getScaleX(), 0);
        assertEquals(0, image.getAngle(), 0);
    }

    @Test
    public void notRequiredStopsTouch() {
        StickerView view = AppTest.sticker().findViewById(R.id.sticker);
        Image image = view.getImages().get(0);
        float x = image.getCenterX(), y = image.getCenterY();
        CustomTouch.notRequired = true;
        // The finally block clears the static flag even if the drag throws, so the drag below and
        // later tests are not blocked.
        try {
            AppTest.drag(view, 0, x, y, x + 20, y + 20);
        } finally {
            CustomTouch.notRequired = false;
        }
        assertEquals(x, image.getCenterX(), 0);
        AppTest.drag(view, 1000, x, y, x + 20, y + 20);
        assertEquals(x + 20, image.getCenterX(), 0.01);
    }
}
