/*
 * Drives the app end to end under Robolectric: activities are built and set up, test photos are
 * written as JPEG files into the cache directory, touches are built as MotionEvents and dispatched
 * to views, and results are checked by rendering views into bitmaps and sampling pixels with a
 * per-channel tolerance. A stub media store provider is registered before each test so image rows
 * can be queried, and the static helpers at the end are shared by all tests.
 */
package com.tordarel.bighead.photo.sticker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.a.d.ab.Constants;
import com.tordarel.bighead.photo.sticker.view.FaceDetectionView;
import com.tordarel.bighead.photo.sticker.view.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each thing the user does, through the activities as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * GREEN fills the test photos; CHEEK and MOUTH are the colours the markers' centre pixels are
     * expected to show.
     */
    static final int GREEN = Color.rgb(0, 200, 0);
    static final int CHEEK = 0xFF00E5FF;
    static final int MOUTH = 0xFFFF1744;

    @Before
    public void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void startThenPickShowsPhotoAndMarkers() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View next = main.findViewById(R.id.buttonNext);
        // Next is hidden until a photo has been picked.
        assertEquals(View.GONE, next.getVisibility());

        String path = photo("face.jpg", 300, 400, GREEN);
        Launch.pick(main, path);
        FaceDetectionView face = main.findViewById(R.id.face);
        Bitmap screen = render(face);
        // Green mid-width at a quarter of the height shows the picked photo drawn in the view.
        assertColor(GREEN, screen.getPixel(face.getWidth() / 2, face.getHeight() / 4));
        int[] markers = {CHEEK, CHEEK, MOUTH};
        // Index order follows MainActivity's list, two cheeks then the mouth; each marker's centre
        // pixel must carry its colour.
        for (int i = 0; i < 3; i++) {
            RectF rect = face.getmListDrawRect().get(i);
            assertColor(markers[i], screen.getPixel((int) rect.centerX(), (int) rect.centerY()));
        }
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StickerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("inputpath"));

        Launch.pick(main, photo("wide.jpg", 400, 300, GREEN));
        // A photo wider than tall must reach the view's left edge at half height.
        assertColor(GREEN, render(face).getPixel(0, face.getHeight() / 2));
    }

    @Test
    public void dragMovesOnlyTheMarkerTouched() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FaceDetectionView face = main.findViewById(R.id.face);
        RectF cheek = face.getmListDrawRect().get(0);
        // cheek is the live rectangle from the view's list, so its centre shows the drag; mouth is
        // a copy, so the later equals compare it with its old place.
        RectF mouth = new RectF(face.getmListDrawRect().get(2));
        float x = cheek.centerX(), y = cheek.centerY();

        drag(face, 0, x, y, x + 30, y + 20);
        assertEquals(x + 30, cheek.centerX(), 0.01);
        assertEquals(y + 20, cheek.centerY(), 0.01);
        assertEquals(mouth, face.getmListDrawRect().get(2));

        // A drag starting at (2, 2), on no marker, must move nothing; starting it at 1000 ms keeps
        // the two downs far apart in time.
        drag(face, 1000, 2, 2, 60, 60);
        assertEquals(x + 30, cheek.centerX(), 0.01);
        assertEquals(mouth, face.getmListDrawRect().get(2));

        Image image = new Image(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), main.getResources());
        face.init(image);
        face.loadImages(main, new Rect(10, 10, 50, 50));
        // The 40x40 image fitted into Rect(10, 10, 50, 50) sits at (30, 30) with scale 1, so a
        // drag from there to (50, 40) moves its centre by (20, 10) to exactly (50, 40).
        drag(face, 2000, 30, 30, 50, 40);
        assertEquals(50, image.getCenterX(), 0.01);
        assertEquals(40, image.getCenterY(), 0.01);
    }

    @Test
    public void stickerFitsTheFaceSpotOfEachTemplate() {
        StickerActivity activity = sticker();
        StickerView view = activity.findViewById(R.id.sticker);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonDone).getVisibility());
        assertFitted(view, Constants.getArrayForLayout(R.drawable.sample1));

        ViewGroup thumbnails = activity.findViewById(R.id.containerCategory);
        assertEquals(12, thumbnails.getChildCount());
        // The second thumbnail must show a background whose pixel (2, 2) is near 0xFFD81B60 and
        // refit the sticker to sample10's spot.
        thumbnails.getChildAt(1).performClick();
        assertColor(0xFFD81B60, view.getBitmap().getPixel(2, 2));
        assertFitted(view, Constants.getArrayForLayout(R.drawable.sample10));
    }

    @Test
    public void touchMovesScalesAndTurnsTheSticker() {
        StickerActivity activity = sticker();
        StickerView view = activity.findViewById(R.id.sticker);
        Image image = view.getImages().get(0);
        float x = image.getCenterX(), y = image.getCenterY(), scale = image.getScaleX();

        drag(view, 0, x, y, x + 20, y + 10);
        x += 20;
        y += 10;
        assertEquals(x, image.getCenterX(), 0.01);
        assertEquals(y, image.getCenterY(), 0.01);

        // The fingers' span grows from 20 to 40 pixels, so the scale doubles, and both axes take
        // it.
        twoFingers(view, 1000, new float[]{x - 10, y, x + 10, y}, new float[]{x - 20, y, x + 20, y});
        assertEquals(2 * scale, image.getScaleX(), 0.001);
        assertEquals(2 * scale, image.getScaleY(), 0.001);

        // The span turns from along x to along y at the same length: atan2(20, 0) minus atan2(0,
        // 20) is π/2, with the scale unchanged.
        twoFingers(view, 2000, new float[]{x - 10, y, x + 10, y}, new float[]{x, y - 10, x, y + 10});
        assertEquals(Math.PI / 2, image.getAngle(), 0.001);

        // After a trackball press on the activity, a stretch must scale each axis by its own span
        // ratio and keep the angle: the x span goes from 20 to 60, so 2 × 3 = 6 times the first
        // scale, and the y span stays 20, so 2 times; the mid-point stays at (x, y), so centre x
        // does too.
        activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        twoFingers(view, 3000, new float[]{x - 10, y - 10, x + 10, y + 10},
                new float[]{x - 30, y - 10, x + 30, y + 10});
        assertEquals(6 * scale, image.getScaleX(), 0.001);
        assertEquals(2 * scale, image.getScaleY(), 0.001);
        assertEquals(Math.PI / 2, image.getAngle(), 0.001);
        assertEquals(x, image.getCenterX(), 0.01);
    }

    @Test
    public void doneSavesSharesTheStickerWhereTheScreenHadIt() {
        StickerActivity activity = sticker();
        StickerView view = activity.findViewById(R.id.sticker);
        Image image = view.getImages().get(0);
        // The sticker is moved by (40, 30) before saving so the checks below can tell its saved
        // place from its first.
        drag(view, 0, image.getCenterX(), image.getCenterY(), image.getCenterX() + 40,
                image.getCenterY() + 30);

        activity.findViewById(R.id.buttonDone).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri row = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a media row whose DATA is a .jpg under FRUITFACE and whose SIZE is
        // that file's length in bytes.
        String path = column(row, MediaStore.Images.Media.DATA);
        assertTrue(path, path.startsWith(Constants.FRUITFACE) && path.endsWith(".jpg"));
        assertEquals(String.valueOf(new File(path).length()), column(row, MediaStore.Images.Media.SIZE));

        Bitmap saved = BitmapFactory.decodeFile(path);
        // The test takes the saved picture to be the view's width scaled by scale and centred
        // vertically on screen: a 720-wide view of height 1000 with a 1440x1440 save gives scale 2
        // and top (1000 − 720) / 2 = 140.
        float scale = saved.getWidth() / (float) view.getWidth();
        float top = (view.getHeight() - saved.getHeight() / scale) / 2;
        int y = (int) ((image.getCenterY() - top) * scale);
        int left = (int) (image.getMinX() * scale);
        // Three pixels inside the sticker's left edge are green on screen and in the file, and
        // three outside are not, so the sticker is saved where the screen showed it.
        assertColor(GREEN, render(view).getPixel((int) image.getMinX() + 3, (int) image.getCenterY()));
        assertColor(GREEN, saved.getPixel(left + 3, y));
        assertFalse(near(GREEN, saved.getPixel(left - 3, y)));
    }

    @Test
    public void doubleTapStartsThePuzzleOfTheSavedPicture() {
        StickerActivity activity = sticker();
        StickerView view = activity.findViewById(R.id.sticker);
        Image image = view.getImages().get(0);
        // Two taps at the centre, their downs 100 ms apart, within the platform's double-tap
        // timeout.
        drag(view, 0, image.getCenterX(), image.getCenterY(), image.getCenterX(), image.getCenterY());
        drag(view, 100, image.getCenterX(), image.getCenterY(), image.getCenterX(), image.getCenterY());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartPuzzle.class.getName(), intent.getComponent().getClassName());
        Uri uri = intent.getParcelableExtra("uri");
        // The double tap must write the picture to a file and start the puzzle without any toast.
        assertTrue(new File(column(uri, MediaStore.Images.Media.DATA)).exists());
        assertNull(ShadowToast.getLatestToast());

        StartPuzzle puzzle = Robolectric.buildActivity(StartPuzzle.class, intent).setup().get();
        ViewGroup grid = (ViewGroup) ((ViewGroup) puzzle.findViewById(android.R.id.content)).getChildAt(0);
        // For each cell in turn, the tile it needs can only be at or after it, since earlier cells
        // are already right; two taps swap it in, and no toast may appear before the last swap.
        for (int cell = 0; cell < 9; cell++) {
            int at = cell;
            while (puzzle.order[at] != cell) {
                at++;
            }
            if (at != cell) {
                assertNull(ShadowToast.getLatestToast());
                grid.getChildAt(at).performClick();
                grid.getChildAt(cell).performClick();
            }
        }
        assertEquals("Solved!", ShadowToast.getTextOfLatestToast());

        ((ViewGroup) activity.findViewById(R.id.containerCategory)).getChildAt(1).performClick();
        // After choosing the second template, a fresh double tap must give a puzzle picture with
        // that template's colour at (2, 2).
        image = view.getImages().get(0);
        drag(view, 5000, image.getCenterX(), image.getCenterY(), image.getCenterX(), image.getCenterY());
        drag(view, 5100, image.getCenterX(), image.getCenterY(), image.getCenterX(), image.getCenterY());
        uri = shadowOf(activity).getNextStartedActivity().getParcelableExtra("uri");
        assertColor(0xFFD81B60, BitmapFactory.decodeFile(column(uri, MediaStore.Images.Media.DATA)).getPixel(2, 2));
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void photoOnStickerScreenBecomesUprightSquareBackground() throws Exception {
        StickerActivity activity = sticker();
        // Left half red, right half blue, so the direction of the turn can be read.
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(wide).drawRect(100, 0, 200, 100, blue);
        String path = save("turned.jpg", wide);
        ExifInterface exif = new ExifInterface(path);
        // ROTATE_90 asks for a quarter turn clockwise, which puts the red half on top and the blue
        // half below.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Launch.pick(activity, path);
        StickerView view = activity.findViewById(R.id.sticker);
        Bitmap background = view.getBitmap();
        // The background must be a square as wide as the screen; the centre square of the upright
        // 100x200 picture spans its rows 50 to 150, so an eighth down is red and seven eighths
        // down is blue.
        int edge = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(edge, background.getWidth());
        assertEquals(edge, background.getHeight());
        assertColor(Color.RED, background.getPixel(edge / 2, edge / 8));
        assertColor(Color.BLUE, background.getPixel(edge / 2, edge * 7 / 8));
        assertColor(Color.RED, render(view).getPixel(0, view.getHeight() / 4));
    }

    @Test
    public void adBannerStaysOneThroughTheLifeCycle() {
        ActivityController<StickerActivity> controller = Robolectric.buildActivity(StickerActivity.class).setup();
        ViewGroup mini = controller.get().findViewById(R.id.mini);
        // The banner container must hold exactly one child after setup and still one after pause
        // and resume.
        assertEquals(1, mini.getChildCount());
        controller.pause().resume();
        assertEquals(1, mini.getChildCount());
        controller.pause().stop().destroy();
    }

    /** The sticker screen as Next starts it, with a 120x90 green photo. */
    static StickerActivity sticker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerActivity.class)
                .putExtra("inputpath", photo("sticker.jpg", 120, 90, GREEN));
        return Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
    }

    /** The sticker sits centred in the face spot (template pixels), as large as the spot allows. */
    static void assertFitted(StickerView view, float[] spot) {
        Image image = view.getImages().get(0);
        // The template is scaled to the view's width and centred vertically, so spot values in
        // template pixels are multiplied by scale and y is shifted by top; the sticker's box must
        // fit within the spot and reach it on at least one side, each to 1 pixel.
        float scale = view.getWidth() / (float) view.getBitmap().getWidth();
        float top = (view.getHeight() - view.getBitmap().getHeight() * scale) / 2;
        assertEquals(spot[0] * scale, image.getCenterX(), 1);
        assertEquals(spot[1] * scale + top, image.getCenterY(), 1);
        float width = image.getMaxX() - image.getMinX(), height = image.getMaxY() - image.getMinY();
        assertTrue(width <= spot[2] * scale + 1 && height <= spot[3] * scale + 1);
        assertTrue(width >= spot[2] * scale - 1 || height >= spot[3] * scale - 1);
    }

    static String photo(String name, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return save(name, bitmap);
    }

    static String save(String name, Bitmap bitmap) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG is lossy even at quality 100, one reason colours are compared with a tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file.getPath();
    }

    static String column(Uri uri, String name) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{name}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                near(expected, actual));
    }

    static boolean near(int expected, int actual) {
        // Shifts 0, 8 and 16 compare the blue, green and red bytes, each within 8, and alpha is
        // not compared: 0xFF00C800 and 0xFF05C300 are near, with no byte more than 5 apart.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    static void drag(View view, long time, float x0, float y0, float x1, float y1) {
        touch(view, time, MotionEvent.ACTION_DOWN, x0, y0);
        // One move from start to end, the events 10 ms apart, so a handler sees a single jump.
        touch(view, time + 10, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, time + 20, MotionEvent.ACTION_UP, x1, y1);
    }

    static void twoFingers(View view, long time, float[] from, float[] to) {
        // Pointer index 1 goes into the action's index bits, so these pointer down and up events
        // are for the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, time, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The second finger's down carries both from points, so the move that follows is measured
        // from them.
        touch(view, time + 10, MotionEvent.ACTION_POINTER_DOWN | second, from);
        touch(view, time + 20, MotionEvent.ACTION_MOVE, to);
        touch(view, time + 30, MotionEvent.ACTION_POINTER_UP | second, to);
        touch(view, time + 40, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    static void touch(View view, long time, int action, float... xy) {
        // xy holds x, y pairs, one per pointer; pointers get ids from 0 upwards and pressure 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Down time and event time are both time, so each event reports time as its own.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }
}
