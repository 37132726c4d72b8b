/*
 * Draws a photo scaled to fit the view, places two cheek markers and one mouth marker at the
 * centres of the first three rectangles given to setmListDrawRect, and then draws the Image
 * stickers on top. Every touch goes first to CustomTouch, which calls back through the
 * CommonListener methods to find, raise, read and reposition a sticker. The same touch stream also
 * lets a finger drag one of the rectangles: ACTION_DOWN picks it with getHit, and each ACTION_MOVE
 * passes the finger's delta through handleMotion to moveBy. The order of mImages is the drawing
 * order, and hit testing walks it in reverse.
 */
package com.tordarel.bighead.photo.sticker.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tordarel.bighead.photo.sticker.CustomTouch;
import com.tordarel.bighead.photo.sticker.Image;
import com.tordarel.bighead.photo.sticker.R;

import java.util.ArrayList;

public class FaceDetectionView extends View implements CustomTouch.CommonListener {
    private ActionListener mListener;
    private Context context;
    private ArrayList<Image> mImages = new ArrayList<Image>();
    private CustomTouch multiTouchController = new CustomTouch(this);

    private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();

    private boolean mShowDebugInfo = true;

    /**
     * Cycled through 1, 2, 0 by trackballClicked; getPositionAndScale reads bit 1 as "rotation
     * allowed" and bit 2 as "scale X and Y separately".
     */
    private int mUIMode = UI_MODE_ROTATE;

    private static final int UI_MODE_ROTATE = 1;

    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

    private Paint mPaint = new Paint();
    public RectF gapRect = new RectF();


    public enum ModifyMode {
	None, Move, Grow,
    }

    private ArrayList<RectF> mListDrawRect;

    private Drawable mCheekDetector;
    private Drawable mMouthDetector;

    private Object mode;
    
    /**
     * Bit flags for hit results; getHit only ever returns GROW_NONE or MOVE, and handleMotion acts
     * only on MOVE.
     */
    public static final int GROW_NONE        =   1;
    public static final int GROW_LEFT_EDGE   =   (1 << 1);
    public static final int GROW_RIGHT_EDGE  =   (1 << 2);
    public static final int GROW_TOP_EDGE    =   (1 << 3);
    public static final int GROW_BOTTOM_EDGE =   (1 << 4);
    public static final int MOVE             =   (1 << 5);

   
    private int mMotionEdge;
    private boolean mMaintainAspectRatio;
    private float mInitialAspectRatio;
    private Bitmap mbitmap;
    /**
     * Loads the two marker drawables and builds a dashed white stroke whose width follows screen
     * density, e.g. 3 * 2.0 = 6 px on a density-2 screen. CustomTouch.notRequired is static, so
     * clearing it here affects every CustomTouch user.
     */
    void init() {

	Resources res = context.getResources();
	mCheekDetector = res.getDrawable(R.drawable.a2);
	mMouthDetector = res.getDrawable(R.drawable.a1);
	mInitialAspectRatio = 1.0f;
	mMaintainAspectRatio = false;
	CustomTouch.notRequired = false;
	mPath = new Path();
	float density = getResources().getDisplayMetrics().density;
	mDrawPaint.setStrokeWidth(3f * density);
	mDrawPaint.setColor(Color.WHITE);
	mDrawPaint.setStyle(Paint.Style.STROKE);
	mDrawPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
    }

    public void init(Image img) {
	mImages.add(img);
    }

    /**
     * Only the most recently added image is loaded, so init(Image) must have been called first; a
     * non-null boundingRect selects the bounded load.
     */
    public void loadImages(Context context, Rect boundingRect) {
	Resources res = context.getResources();
	int len = mImages.size();
	if (boundingRect == null)
	    mImages.get(len - 1).load(res);
	else
	    mImages.get(len - 1).load(res, boundingRect);
    }

    /**
     * Removes every image from the list, last to first, without calling unload on any of them.
     */
    public void unloadImage() {
	int len = mImages.size();
	for (int i = len - 1; i >= 0; i--) {
	    mImages.remove(i);
	}
    }

    private void printOnScreen(Canvas canvas) {
	if (currTouchPoint.isDown()) {
	    mPaint.setColor(Color.GREEN);
	    mPaint.setStrokeWidth(1.0f);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setAntiAlias(true);

	    float[] xs = currTouchPoint.getXs();
	    float[] ys = currTouchPoint.getYs();
	    float[] pressures = currTouchPoint.getPressures();

	    // The overlay shows at most two fingers, and it joins them with a line only when two are
	    // down.
	    int min = Math.min(currTouchPoint.getNumTouchPoints(), 2);

	    for (int i = 0; i < min; i++) {
		float pressure = pressures[i];
		// Radius is pressure * 40, so a pressure of 0.5 gives a 20 px circle.
		canvas.drawCircle(xs[i], ys[i], pressure * 20.0f * 2.0f,
			mPaint);
	    }
	    if (min == 2) {
		mPaint.setStrokeWidth(2.0f);
		canvas.drawLine(xs[0], ys[0], xs[1], ys[1], mPaint);
	    }
	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	// The controller sees each event before the rectangle dragging below, so sticker gestures and
	// rectangle drags both run on the same event.
	multiTouchController.onTouchEvent(event);

	switch (event.getAction()) {

	case MotionEvent.ACTION_DOWN:
	    int edge = GROW_NONE;
	    // Handle all the drawables here;
	    for (RectF rect : mListDrawRect) {

		edge = getHit(event.getX(), event.getY(), rect);
		if (edge == MOVE) {
		    bounds = rect;
		    break;
		}

	    }

	    if (edge != GROW_NONE) {
		mMotionEdge = edge;
		mLastX = event.getX();
		mLastY = event.getY();

		if (edge == MOVE) {
		    mode = ModifyMode.Move;

		} else {
		    mode = ModifyMode.Grow;
		}
	    }

	    break;

	case MotionEvent.ACTION_UP:
	    mode = ModifyMode.None;
	    break;

	case MotionEvent.ACTION_MOVE:
	    if (mode != ModifyMode.None) {
		// The delta is measured from the previous event, and mLastX/mLastY are then updated, so
		// each move applies only the step since the last one.
		handleMotion(mMotionEdge, event.getX() - mLastX,
			event.getY() - mLastY);

		mLastX = event.getX();
		mLastY = event.getY();
	    }
	    break;
	}

	invalidate();

	// Returning true keeps the rest of the gesture coming to this view.
	return true;
    }

    private RectF bounds = new RectF();

    /**
     * A negative inset grows each side by dx and dy, so the width grows by 2 * dx: a 100 px wide
     * bounds with dx = 5 becomes 110 px wide.
     */
    void growBy(float dx, float dy) {

	if (mMaintainAspectRatio) {
	    if (dx != 0) {
		// With a ratio of 2, dx = 10 forces dy = 5; init sets the ratio to 1 and turns this branch
		// off.
		dy = dx / mInitialAspectRatio;
	    } else if (dy != 0) {
		dx = dy * mInitialAspectRatio;
	    }
	}

	RectF r = bounds;
	r.inset(-dx, -dy);

	// set min width
	float width = r.width();
	final float MIN_SIZE = 25;
	// Widening is split evenly between both sides: a width of 20 is inset by -2.5 per side to
	// reach 25.
	if (width < MIN_SIZE) {
	    r.inset(-(MIN_SIZE - width) / 2, 0);
	}

	// set min height
	float height = r.height();
	float minHeight = MIN_SIZE;
	if (mMaintainAspectRatio) {
	    minHeight = MIN_SIZE / mInitialAspectRatio;
	}
	if (height < minHeight) {
	    r.inset(0, -(minHeight - height) / 2);
	}

	invalidate();
    }

    @Override
    public Image getDraggableObjectAtPoint(CustomTouch.PointInfo pt) {
	float x = pt.getX();
	float y = pt.getY();
	int len = mImages.size();
	// The search runs from the end of the list, which is drawn on top. The first image that
	// contains the point decides the result, so a fixed image returns null even when an image
	// below it also contains the point.
	for (int i = len - 1; i >= 0; i--) {
	    Image img = mImages.get(i);
	    // check if we've hit the image bounds (using the unscaled image)
	    if (img.containsPoint(x, y)) {
		if (img.isFixed()) {
		    return null;
		} else {
		    return img;
		}
	    }
	}
	return null;
    }

    @Override
    public void selectObject(Image img, CustomTouch.PointInfo touchPoint) {
	currTouchPoint.set(touchPoint);
	if (img != null) {
	    // move the selected object to the end of the list (so that it's
	    // drawn last and appears on top)
	    mImages.remove(img);
	    mImages.add(img);
	}
	invalidate();
    }

    @Override
    public void getPositionAndScale(Image img,
	    Image.PositionAndScale objPosAndScaleOut) {
	// In mode 1 the result is uniform scaling with rotation, in mode 2 separate X/Y scaling
	// without rotation, and in mode 0 uniform scaling only. Uniform scale is the mean of both
	// axes, e.g. 1.0 and 2.0 give 1.5.
	objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
		(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
		(img.getScaleX() + img.getScaleY()) / 2.0f,
		(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(),
		img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
		img.getAngle());
    }

    public ArrayList<Image> getImages() {
	return mImages;
    }

    @Override
    public void onDoubleTap(Object obj, CustomTouch.PointInfo touchPoint) {
    }

    public void delete(Object obj) {
	mImages.remove(obj);
	invalidate();
    }

    private boolean iscut;

    public FaceDetectionView(Context context) {
	this(context, null);
	this.context = context;
	init();
    }

    public FaceDetectionView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
	this.context = context;
	init();
	GradientDrawable drawable = new GradientDrawable(
		GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
			Color.GREEN, Color.RED, Color.BLUE });
	this.setBackgroundDrawable(drawable);
    }

    public FaceDetectionView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	this.context = context;
	init();
    }

    /**
     * Decodes a resource as dithered RGB_565; upsize decides whether density scaling applies. If
     * decoding throws, the exception is logged and null is returned.
     */
    private Bitmap getBitmap(int rid, boolean upsize) {
	Bitmap bitmap = null;
	try {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inDither = true;
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    if (upsize) {
		options.inScaled = true;
	    } else {
		options.inScaled = false;
	    }
	    bitmap = BitmapFactory.decodeResource(getResources(), rid, options);
	} catch (Exception e) {
	    Log.v("ERROR", e.toString());
	}
	return bitmap;
    }

    public Bitmap getBitmap() {
	return mbitmap;
    }

    void moveBy(float dx, float dy) {
	bounds.offset(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	if (mbitmap != null) {
	    float h = 1f;

	    // The first attempt fits the bitmap to the view width. A 400x300 bitmap (ratio 1.333) in a
	    // 1080x1920 view gets height 810 and top margin (1920 - 810) / 2 = 555.
	    float bitmapratio = (mbitmap.getWidth() * 1f / mbitmap.getHeight() * 1f);

	    float height = 1.0f * getWidth() / bitmapratio;
	    float width = getWidth();

	    // gapRect holds margins, not coordinates: right repeats left and bottom repeats top.
	    gapRect.left = 0;
	    gapRect.right = 0;
	    gapRect.top = (getHeight() - height) / 2f;
	    gapRect.bottom = (getHeight() - height) / 2f;

	    // If the fitted height is too tall, the bitmap is fitted to the view height instead. In a
	    // 1080x600 view the 400x300 bitmap becomes 800x600 with left margin 140.
	    if (height > (h * getHeight())) {
		// we were out boundary here
		height = getHeight();
		width = getHeight() * h * bitmapratio;
		gapRect.left = (getWidth() - width) / 2f;
		gapRect.right = (getWidth() - width) / 2f;

		gapRect.top = 0;
		gapRect.bottom = 0;

		Log.e("View", getHeight() + " height : newHeight" + height);

	    }

	    Rect dest = new Rect((int) gapRect.left, (int) gapRect.top,
		    (int) (gapRect.left + width), (int) (gapRect.top + height));

	    canvas.drawBitmap(mbitmap, null, dest, null);

	    mPaint.setColor(Color.BLUE);

	    if (mListDrawRect != null) {
		// When the list is set it must hold at least three rectangles: two cheeks, then the mouth.
		// Each marker is centred on its rectangle and spans half its intrinsic size on each side,
		// so it is drawn at full intrinsic size.
		RectF face = mListDrawRect.get(0);
		int cheekW, cheekH;
		int mouthW, mouthH;
		cheekW = mCheekDetector.getIntrinsicWidth() / 2;
		mouthH = mMouthDetector.getIntrinsicHeight() / 2;
		cheekH = mCheekDetector.getIntrinsicHeight() / 2;
		mouthW = mMouthDetector.getIntrinsicWidth() / 2;
		// Cheek
		int centerX = (int) (face.left + (face.right - face.left) / 2f);
		int centerY = (int) (face.top + (face.bottom - face.top) / 2f);

		mCheekDetector.setBounds(centerX - cheekW, centerY - cheekH,
			centerX + cheekW, centerY + cheekH);

		mCheekDetector.draw(canvas);

		// Cheek
		face = mListDrawRect.get(1);
		centerX = (int) (face.left + (face.right - face.left) / 2f);
		centerY = (int) (face.top + (face.bottom - face.top) / 2f);

		mCheekDetector.setBounds(centerX - cheekW, centerY - cheekH,
			centerX + cheekW, centerY + cheekH);

		mCheekDetector.draw(canvas);

		// Mouth
		face = mListDrawRect.get(2);
		centerX = (int) (face.left + (face.right - face.left) / 2f);
		centerY = (int) (face.top + (face.bottom - face.top) / 2f);

		mMouthDetector.setBounds(centerX - mouthW, centerY - mouthH,
			centerX + mouthW, centerY + mouthH);
		mMouthDetector.draw(canvas);

	    }
	}

	// Images are drawn after the photo in list order, so the last one appears on top.
	int len = mImages.size();
	for (int i = 0; i < len; i++) {
	    Image img = mImages.get(i);
	    img.draw(canvas);
	}
	if (mShowDebugInfo) {
	    printOnScreen(canvas);
	}
    }

    /**
     * Returns 1 for a portrait or square bitmap and 0 for a landscape one; it does not trigger a
     * redraw.
     */
    public int setBitmap(Bitmap bitmap) {
	int oriention = 0;

	if (bitmap.getWidth() <= bitmap.getHeight()) {
	    oriention = 1;
	}

	mbitmap = bitmap;

	return oriention;
    }

    public void setMode(boolean iscut) {
	this.iscut = iscut;
    }

    public boolean isCutMode() {
	return iscut;
    }

    public void setOnActionListener(ActionListener listener) {
	mListener = listener;
    }

    @Override
    public boolean setPositionAndScale(Image img,
	    Image.PositionAndScale newImgPosAndScale, CustomTouch.PointInfo touchPoint) {

	// The touch is stored for the debug overlay, and the view redraws only when setPos accepts the
	// new values.
	currTouchPoint.set(touchPoint);
	boolean ok = img.setPos(newImgPosAndScale);
	if (ok) {
	    this.invalidate();
	}
	return ok;
    }

    public void setmListDrawRect(ArrayList<RectF> faces) {

	mListDrawRect = faces;
    }

    public void trackballClicked() {
	// Steps 1 -> 2 -> 0 -> 1.
	mUIMode = (mUIMode + 1) % 3;
	invalidate();
    }

    /**
     * Calls unload on each image but leaves every one in the list.
     */
    public void unloadImages() {
	int len = mImages.size();
	for (int i = 0; i < len; i++) {
	    mImages.get(i).unload();
	}
    }

    public interface ActionListener {

	public void onCutActionListener(RectF mCurrentRect,
		Path copyFromPath, ArrayList<PointF> mPoints);
    }

    private Path mPath;
    private Paint mDrawPaint = new Paint();
    PointF last = new PointF();
    PointF start = new PointF();
    private float mX;
    private float mY;

    public ArrayList<RectF> getmListDrawRect() {
	return mListDrawRect;
    }

    /**
     * Returns MOVE only when the point, truncated to int, lies inside the rectangle. For a rect
     * (10,10,50,50), a touch at (30,30) gives MOVE, while (55,30) passes the 20 px tolerance check
     * but still gives GROW_NONE.
     */
    public int getHit(float x, float y, RectF mDrawRect) {

	float TOUCH_TOLERANCE = 20;

	RectF r = mDrawRect;
	int retval = GROW_NONE;

	boolean verticalCheck = (y >= (r.top - TOUCH_TOLERANCE))
		&& (y < (r.bottom + TOUCH_TOLERANCE));
	boolean horizCheck = (x >= (r.left - TOUCH_TOLERANCE))
		&& (x < (r.right + TOUCH_TOLERANCE));

	if (verticalCheck && horizCheck) {
	    if (r.contains((int) x, (int) y)) {
		retval = MOVE;
	    }
	}
	return retval;
    }

    private float mLastX;
    private float mLastY;
    /**
     * Grow edges are ignored; only MOVE shifts bounds by the delta.
     */
    public void handleMotion(int edge, float dx, float dy) {

	if (edge == GROW_NONE) {
	    return;
	} else if (edge == MOVE) {
	    moveBy(dx, dy);
	}
    }


}
