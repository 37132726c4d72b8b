/*
 * Lets the user place a photo, named by the launching intent's "inputpath" extra, onto one of
 * twelve bundled background drawables, then flattens everything into one bitmap and saves it as a
 * JPEG. onCreate loads the first background and, when that extra is present, calls placeSticker.
 * placeSticker converts the layout's rectangle from bitmap to screen coordinates with mapPoints
 * and hands the photo to the StickerView. AddStickers does the reverse mapping to draw each placed
 * image onto a copy of the background. saveOutput writes the file, inserts a MediaStore row and
 * records it in the shared uri field; the Done button saves and sends it, while a double tap saves
 * quietly and opens StartPuzzle with that uri.
 */
package com.tordarel.bighead.photo.sticker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.d.AdManager;
import com.a.d.ab.AnalyticsSettings;
import com.a.d.ab.Constants;
import com.a.d.ab.ImageUtil;
import com.tordarel.bighead.photo.sticker.view.StickerView;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives Done clicks from its own button and tap and button events from the StickerView; only
 * Done clicks and double taps lead to any work.
 */
public class StickerActivity extends FragmentActivity implements
        View.OnClickListener, StickerView.TapListener, StickerView.ClickListener {
    public AdManager adManager;
    private ImageButton buttonDone;
    /**
     * Display size in pixels, set in onCreate; every mapping between screen and bitmap coordinates
     * subtracts the view's gap rectangle from it.
     */
    private Point point;
    private StickerView view;

    private String url;
    private RelativeLayout layoutCategory;
    private LinearLayout containerCategory;


    /**
     * Drawable id of the current background, also used as the key for Constants.getArrayForLayout
     * in placeSticker.
     */
    private int layout;
    /**
     * Taken from the "array" extra; when it is non-null, placeSticker reads indexes 0 and 1, so it
     * must then hold at least two rectangles.
     */
    private ArrayList<Rect> mListRects;
    private static File mFolder;

    /**
     * Order matters: index 0 is the starting background, and index i becomes thumbnail view id
     * 1000 + i, which the click handler turns back into an index.
     */
    private int[] category_resources = {
            R.drawable.sample1,
            R.drawable.sample10,
            R.drawable.sample11,
            R.drawable.sample12,
            R.drawable.sample2,
            R.drawable.sample3,
            R.drawable.sample4,
            R.drawable.sample5,
            R.drawable.sample6,
            R.drawable.sample7,
            R.drawable.sample8,
            R.drawable.sample9
    };


    boolean isBottom = true;

    ProgressDialog pd = null;

    /**
     * Set by saveOutput to the MediaStore row it inserted; startPuzzle clears it first so it can
     * tell whether this save produced a row.
     */
    private Uri uri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adManager = AdManager.getInstance(this);

        AnalyticsConfig.setAppkey(this, AnalyticsSettings.APP_KEY);
        AnalyticsConfig.setChannel(AnalyticsSettings.getChannel(this));

        // The title feature must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sticker);

        mFolder = new File(Constants.FRUITFACE);
        if (!mFolder.exists()) {
            mFolder.mkdirs();
        }

        File mOutputFolder = new File(Constants.TEMP);
        if (!mOutputFolder.exists()) {
            mOutputFolder.mkdirs();
        }


        view = findViewById(R.id.sticker);
        view.setOnTapListener(this);
        view.setOnButtonClickListener(this);

        // The starting background is decoded with density scaling, whereas category clicks decode
        // it unscaled.
        layout = category_resources[0];
        Bitmap bitmap = getBitmap(layout, true);
        view.setBitmap(bitmap);
        view.invalidate();
        layoutCategory = findViewById(R.id.layoutCategory);
        containerCategory = findViewById(R.id.containerCategory);
        buttonDone = findViewById(R.id.buttonDone);
        buttonDone.setOnClickListener(this);
        buttonDone.setVisibility(View.GONE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Must be set before placeSticker runs below, because placeSticker and mapPoints size
        // everything from it.
        point = getDisplaySize(display);

        pd = new ProgressDialog(this);
        pd.setTitle("Please Wait!");
        pd.setMessage("Creating Collage");

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            if (bundle.getString("inputpath") != null) {
                url = bundle.getString("inputpath");
                // Unchecked cast; a list of another element type fails only later, when
                // placeSticker reads its elements as Rect.
                mListRects = (ArrayList<Rect>) getIntent().getSerializableExtra(
                        "array");
                placeSticker(url);
            }
        }

        addCategories();
    }

    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(Display display) {
        Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError e) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Writes the bitmap to Constants.FRUITFACE under a millisecond-timestamp name, then registers
     * it with MediaStore; mode 0 also shows a toast and starts a send intent, and any other mode
     * only saves.
     */
    private void saveOutput(Bitmap croppedImage, int mode) {
        String path = Constants.FRUITFACE;

        File sdImageMainDirectory = new File(path);

        if (!sdImageMainDirectory.exists()) {
            sdImageMainDirectory.mkdirs();
        }

        String photo = System.currentTimeMillis() + ".jpg";

        path += File.separator + photo;

        Uri saveUri = Uri.fromFile(new File(path));
        if (saveUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(saveUri);
                if (outputStream != null) {
                    // Quality 100 is the highest JPEG quality setting.
                    croppedImage.compress(Bitmap.CompressFormat.JPEG, 100,
                            outputStream);
                }
            } catch (IOException ex) {
                Log.e("KM", "Cannot open file: " + saveUri, ex);
                // Returning here skips the MediaStore insert, so uri keeps whatever value it had
                // before this call.
                return;
            } finally {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
            }

            try {

                ContentValues image = new ContentValues();

                image.put(Images.Media.TITLE, getString(R.string.app_name));
                image.put(Images.Media.DISPLAY_NAME, photo);
                image.put(Images.Media.DESCRIPTION, "App Image");
                // MediaStore expects seconds, so for example 123456 ms becomes 123.
                image.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                image.put(Images.Media.MIME_TYPE, "image/jpg");
                image.put(Images.Media.ORIENTATION, 0);
                File parent = sdImageMainDirectory;
                String path1 = parent.toString().toLowerCase();
                String name = parent.getName().toLowerCase();
                // The bucket id is the hash of the lower-cased folder path, which makes every
                // image saved in this folder share one bucket.
                image.put(Images.ImageColumns.BUCKET_ID, path1.hashCode());
                image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
                image.put("_size", new File(path).length());
                image.put("_data", path);

                final ContentResolver cr = getContentResolver();
                // insert returns the new row's content uri, which the send intent and startPuzzle
                // both use.
                uri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, image);
                if (mode == 0) {
                    Toast.makeText(StickerActivity.this, R.string.successsave,
                            Toast.LENGTH_LONG).show();
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/jpg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    public void onClickListener(int whichLayout, int whichPuzzle,
                                int totalButtons) {
    }

    /**
     * Creates an ARGB_8888 bitmap the size of srcBmp2, draws srcBmp2 with alpha1 and then srcBmp1
     * over it with alpha2; with 76 and 255, as placeSticker passes, the second draw is fully
     * opaque.
     */
    Bitmap maskBitmaps(Bitmap srcBmp1, Bitmap srcBmp2, int alpha1, int alpha2) {

        Paint paint = new Paint();
        paint.setAlpha(alpha1);

        Bitmap dstBmp = Bitmap.createBitmap(srcBmp2.getWidth(),
                srcBmp2.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        canvas.drawBitmap(srcBmp2, 0, 0, paint);

        paint.setAlpha(alpha2);
        canvas.drawBitmap(srcBmp1, 0, 0, paint);

        return dstBmp;
    }

    @Override
    public void onClick(View v) {

        Bitmap bitmap = null;

        // Only the Done button is handled; it flattens the stickers and saves with mode 0 so the
        // result is also sent.
        switch (v.getId()) {
            case R.id.buttonDone:
                bitmap = AddStickers();

                saveOutput(bitmap, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the view's bitmap into a mutable ARGB_8888 bitmap, so drawing never touches the
     * view's own bitmap, and scales each image from screen to bitmap coordinates. Example: bitmap
     * width 1080, display width 720, gap left 40 gives an on-screen width of 640 and a ratio of
     * 1.6875, so screen x 140 maps to (140 - 40) * 1.6875 = 168.75.
     */
    public Bitmap AddStickers() {

        Bitmap prior = view.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        List<Image> images = view.getImages();
        Canvas canvas = new Canvas(prior);
        float actualwidth = point.x;
        float actualheight = point.y;

        int originalImageHeight = prior.getHeight();
        int originalImageWidth = prior.getWidth();

        // The on-screen image area is the display minus twice the top and left gaps, so this
        // assumes equal gaps on opposite sides.
        int scaledImageHeight = (int) (actualheight - (2 * view.gapRect.top));
        int scaledImageWidth = (int) (actualwidth - (2 * view.gapRect.left));

        float heightRatio = (originalImageHeight * 1f) / scaledImageHeight
                * 1f;
        float widthRatio = (originalImageWidth * 1f) / scaledImageWidth
                * 1f;

        for (Image image : images) {
            Paint paint = image.getPaint();
            paint.setAlpha(image.getAlpha());
            Bitmap userBmp = image.getBitmap();

            // The angle is in radians and is converted to degrees before rotating.
            Float angle = image.getAngle();

            float minX = image.getMinX();
            float maxX = image.getMaxX();
            float maxY = image.getMaxY();
            float minY = image.getMinY();

            // for scaled image
            float imageMinX = minX - view.gapRect.left;
            float imageMaxX = maxX - view.gapRect.right;
            float imageMinY = minY - view.gapRect.top;
            float imageMaxY = maxY - view.gapRect.bottom;


            float originalImageMinX = imageMinX * widthRatio;
            float originalImageMaxX = imageMaxX * widthRatio;
            float originalImageMinY = imageMinY * heightRatio;
            float originalImageMaxY = imageMaxY * heightRatio;

            RectF destinationBounds = new RectF(originalImageMinX,
                    originalImageMinY, originalImageMaxX, originalImageMaxY);

            // save and restore keep each image's rotation from carrying over to the next image.
            canvas.save();
            float centerX = (originalImageMaxX + originalImageMinX) / 2f;
            float centerY = (originalImageMaxY + originalImageMinY) / 2f;

            // Translating to the centre, rotating, then translating back turns the image about its
            // own centre instead of the canvas origin.
            canvas.translate(centerX, centerY);
            float ang = (180 * angle) / (float) Math.PI;
            canvas.rotate(ang);
            canvas.translate(-centerX, -centerY);

            // A null source rectangle means the whole bitmap is stretched to fill
            // destinationBounds.
            canvas.drawBitmap(userBmp, null, destinationBounds, paint);

            canvas.restore();
        }

        return prior;

    }

    /**
     * Decodes a drawable as RGB_565, which has no alpha channel and uses two bytes per pixel;
     * scaled chooses density scaling, and decode failure or an exception returns null.
     */
    private Bitmap getBitmap(int iconResId, boolean scaled) {
        Bitmap loadedBitmap = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            if (scaled)
                opts.inScaled = true;
            else
                opts.inScaled = false;
            loadedBitmap = BitmapFactory.decodeResource(getResources(),
                    iconResId, opts);
        } catch (Exception e) {
            Log.v("ERROR", e.toString());
        }

        return loadedBitmap;
    }

    /**
     * Inverse of the AddStickers mapping, with ratios of on-screen size over bitmap size.
     * Continuing that example, x 168.75 times 640/1080 is 100, plus the gap of 40 gives 140. The
     * point parameter hides the field of the same name.
     */
    public Rect mapPoints(Point point, RectF rect) {

        Rect dstRect = new Rect();
        Bitmap bitmap = view.getBitmap();

        float actualWidth = point.x;
        float actualHeight = point.y;


        int originalImageHeight = bitmap.getHeight();
        int originalImageWidth = bitmap.getWidth();

        int scaledImageHeight = (int) (actualHeight - (2 * view.gapRect.top));
        int scaledImageWidth = (int) (actualWidth - (2 * view.gapRect.left));

        float heightRatio = (scaledImageHeight * 1f) / originalImageHeight
                * 1f;
        float widthRatio = (scaledImageWidth * 1f) / originalImageWidth
                * 1f;

        float rectx1 = rect.left;
        float rectx2 = rect.right;
        float recty1 = rect.top;
        float recty2 = rect.bottom;

        float destx1 = (rectx1 * widthRatio) + view.gapRect.left;
        float destx2 = (rectx2 * widthRatio) + view.gapRect.right;
        float desty1 = (recty1 * heightRatio) + view.gapRect.top;
        float desty2 = (recty2 * heightRatio) + view.gapRect.bottom;

        // Int casts truncate toward zero, so the mapped rectangle can lose up to a pixel on each
        // edge.
        dstRect.set((int) destx1, (int) desty1, (int) destx2, (int) desty2);

        return dstRect;
    }

    /**
     * Saves with mode 1, so there is no toast or send intent, and opens the puzzle only when the
     * MediaStore insert returned a uri.
     */
    private void startPuzzle() {
        uri = null;
        Bitmap bitmap = AddStickers();
        saveOutput(bitmap, 1);
        if (uri != null) {
            Intent intent = new Intent(StickerActivity.this, StartPuzzle.class);
            intent.putExtra("uri", uri);
            startActivity(intent);
        }
    }

    /**
     * Loads the picked file, crops it to a centred square the width of the display and rotates it
     * by its EXIF orientation before it becomes the view's background; placed images are left as
     * they are.
     */
    private void showSelectedImage(String path) {
        ThumbnailLoader loader = new ThumbnailLoader(this, point.x, point.y);
        Bitmap bitmap = loader.getBitmap(path, true);
        bitmap = ImageUtil.centerSquareScaleBitmap(bitmap, point.x);
        bitmap = ExifUtil.rotateBitmap(path, bitmap);
        view.setBitmap(bitmap);
        view.invalidate();
    }

    /**
     * Ignores its View argument and only launches the gallery picker.
     */
    public void selectIMG(View v) {
        chooseImage();
    }

    /**
     * Inflates one thumbnail per background. Example: the item with id 1002 selects
     * category_resources[2], which is sample11.
     */
    private void addCategories() {
        layoutCategory.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        for (int index = 0; index < category_resources.length; index++) {
            RelativeLayout layoutItem = (RelativeLayout) inflater.inflate(
                    R.layout.layout_category, null);
            layoutItem.setId(1000 + index);
            layoutItem
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int iconnumber = category_resources[v.getId() - 1000];
                            layout = iconnumber;
                            // Unlike onCreate, category clicks decode without density scaling
                            // before placing the photo again.
                            Bitmap bitmap = getBitmap(layout, false);
                            view.setBitmap(bitmap);
                            view.invalidate();
                            placeSticker(url);
                        }
                    });
            ImageView imgIcon = layoutItem
                    .findViewById(R.id.imageIcon);
            imgIcon.setBackgroundResource(category_resources[index]);
            containerCategory.addView(layoutItem);
        }
    }

    /**
     * Request code 1 is the one onActivityResult checks.
     */
    private void chooseImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * The gap rectangle must be computed before mapPoints, which reads it, and earlier images are
     * cleared so that changing the background leaves a single placement.
     */
    private void placeSticker(final String file) {
        view.calculateGapRect(point);
        view.clearImages();

        // The array holds centre x, centre y, width and height in bitmap coordinates. Example:
        // centre (300, 400), width 200, height 100 gives RectF(200, 350, 400, 450).
        float[] associatedArray = Constants.getArrayForLayout(layout);
        float left = associatedArray[0];
        float up = associatedArray[1];
        float width = associatedArray[2];
        float height = associatedArray[3];

        left = left - (width / 2);
        up = up - (height / 2);

        RectF r = new RectF(left, up, left + width, up + height);

        ThumbnailLoader loader = new ThumbnailLoader(this, point.x, point.y);
        Bitmap resource = loader.getBitmap(file, true);

        Rect rectForMouth = null;
        Rect rectForNose = null;

        if (mListRects != null) {
            rectForMouth = mListRects.get(0);
            rectForNose = mListRects.get(1);
        }
        Rect rect = mapPoints(point, r);
        Bitmap backgroundbitmap = view.getBitmap();

        // Replaces the background with a new ARGB_8888 bitmap built from two draws of the same
        // image.
        backgroundbitmap = maskBitmaps(backgroundbitmap, backgroundbitmap, 76, 255);

        view.setBitmap(backgroundbitmap);

        Resources resources = getResources();
        // Wraps the photo loaded from the file, then view.loadImages places it inside the mapped
        // screen rectangle.
        Image image = new Image(resource, resources);
        view.init(image);
        view.loadImages(getBaseContext(), rect);
        view.invalidate();

        // Done stays hidden from onCreate until a photo has been placed, so AddStickers always has
        // a background to copy.
        buttonDone.setVisibility(View.VISIBLE);
    }

    private void mini() {
        LinearLayout linearLayout = findViewById(R.id.mini);
        adManager.mini(linearLayout, 15);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from chooseImage is handled; the returned intent is resolved to a
        // file path.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String path = ImageUtil.getPhotoPathByLocalUri(
                    getApplicationContext(), data);
            showSelectedImage(path);
        }
    }

    @Override
    protected void onDestroy() {
        adManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDoubleTapListener(Object value, CustomTouch.PointInfo info) {
        // A double tap saves the flattened image and opens the puzzle screen.
        startPuzzle();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPause(this);
        adManager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        // The instance is fetched again on every resume, before mini uses it.
        adManager = AdManager.getInstance(this);
        mini();
        super.onResume();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN is forwarded to the view; the event still goes on to the
            // superclass.
            view.trackballClicked();
        }
        return super.onTrackballEvent(event);
    }

    @Override
    public void onUserInteraction() {
        adManager.onUserInteraction(20, 5);
        super.onUserInteraction();
    }

}
