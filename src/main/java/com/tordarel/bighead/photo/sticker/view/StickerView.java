/*
 * Draws an optional border bitmap and a main bitmap, each scaled to fit the view with centred
 * margins, and then draws the Image stickers, but only while a main bitmap is set. Every touch is
 * handed to CustomTouch, whose callbacks pick the topmost non-fixed sticker, move it to the end of
 * the list so it draws on top, and apply its new position, scale and angle. A double tap on a
 * sticker is forwarded to the TapListener. mapPoints turns bitmap coordinates into view
 * coordinates using the margins in gapRect, which calculateGapRect or onDraw must fill first.
 */
package com.tordarel.bighead.photo.sticker.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tordarel.bighead.photo.sticker.CustomTouch;
import com.tordarel.bighead.photo.sticker.Image;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends View implements CustomTouch.CommonListener {

	private List<Image> mImages = new ArrayList<Image>();
	private CustomTouch multiTouchController = new CustomTouch(this);

	private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();

	private boolean mShowDebugInfo = true;

	private int mUIMode = UI_MODE_ROTATE;

	private TapListener mListener;
	private ClickListener mCLickListener;

	private static final int UI_MODE_ROTATE = 1;

	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

	private Paint mPaint = new Paint();
	public RectF gapRect = new RectF();

	/**
	 * Only the two-argument constructor sets the gradient background; the one-argument form chains
	 * through it, but the three-argument form does not.
	 */
	public StickerView(Context context) {
		this(context, null);

	}

	public StickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		GradientDrawable drawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.GREEN, Color.BLUE, Color.RED });
		this.setBackgroundDrawable(drawable);
	}

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public void init(Image img) {
		mImages.add(img);
	}

	/**
	 * Only the most recently added image is loaded, so init(Image) must come first; a non-null
	 * boundingRect selects the bounded load.
	 */
	public void loadImages(Context context, Rect boundingRect) {
		Resources res = context.getResources();
		int len = mImages.size();
		if (boundingRect == null)
			mImages.get(len - 1).load(res);
		else
			mImages.get(len - 1).load(res, boundingRect);
	}

	public void setOnTapListener(TapListener listener) {

		mListener = listener;
	}

	public synchronized void clearImages() {
		mImages.clear();
	}

	/**
	 * Calls unload on each image but leaves every one in the list.
	 */
	public void unloadImages() {
		int len = mImages.size();
		for (int i = 0; i < len; i++) {
			if (mImages.get(i) instanceof Image) {
				mImages.get(i).unload();
			}
		}
	}

	/**
	 * Removes only the last image, and does nothing when the list is empty.
	 */
	public void unloadImage() {
		int len = mImages.size();
		if (len > 0)
			mImages.remove(len - 1);

	}

	/**
	 * Does the same margin calculation as onDraw, but for a given size without a draw pass; it
	 * leaves gapRect untouched when no bitmap is set.
	 */
	public void calculateGapRect(Point size) {
		if (mbitmap != null) {
			float h = 1f;

			float bitmapratio = (mbitmap.getWidth() * 1f / mbitmap.getHeight() * 1f);

			float height = 1.0f * size.x / bitmapratio;
			float width = size.x;

			gapRect.left = 0;
			gapRect.right = 0;
			gapRect.top = (size.y - height) / 2f;
			gapRect.bottom = (size.y - height) / 2f;

			if (height > (h * size.y)) {
				// we were out boundary here
				height = size.y;
				width = size.y * h * bitmapratio;
				gapRect.left = (size.x - width) / 2f;
				gapRect.right = (size.x - width) / 2f;

				gapRect.top = 0;
				gapRect.bottom = 0;

				Log.e("View", size.y + " height : newHeight" + height);

			}

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The debug overlay is drawn first, so the bitmaps drawn next cover it.
		if (mShowDebugInfo) {

			printOnScreen(canvas);
		}

		if (mBorderBitmap != null) {
			float h = 1f;

			float bitmapratio = (mBorderBitmap.getWidth() * 1f / mBorderBitmap
					.getHeight() * 1f);

			float height = 1.0f * getWidth() / bitmapratio;
			float width = getWidth();
			// A local rect keeps gapRect tied to the main bitmap. When the border fits the width,
			// its left margin stays 0.
			RectF localgapRect = new RectF();
			localgapRect.top = (getHeight() - height) / 2f;
			localgapRect.bottom = (getHeight() - height) / 2f;

			if (height > (h * getHeight())) {
				// we were out boundary here
				height = getHeight();
				width = getHeight() * h * bitmapratio;
				localgapRect.left = (getWidth() - width) / 2f;
				localgapRect.right = (getWidth() - width) / 2f;

				localgapRect.top = 0;
				localgapRect.bottom = 0;

				Log.e("View", getHeight() + " height : newHeight" + height);

			}

			Rect dest = new Rect((int) localgapRect.left,
					(int) localgapRect.top, (int) (localgapRect.left + width),
					(int) (localgapRect.top + height));

			canvas.drawBitmap(mBorderBitmap, null, dest, null);

		}
		// A 400x300 bitmap in a 1080x1920 view is drawn 1080x810 with top margin 555; in a
		// 1080x600 view it is drawn 800x600 with left margin 140.
		if (mbitmap != null) {
			float h = 1f;

			float bitmapratio = (mbitmap.getWidth() * 1f / mbitmap.getHeight() * 1f);

			float height = 1.0f * getWidth() / bitmapratio;
			float width = getWidth();

			gapRect.left = 0;
			gapRect.right = 0;
			gapRect.top = (getHeight() - height) / 2f;
			gapRect.bottom = (getHeight() - height) / 2f;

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

			int len = mImages.size();
			// Stickers are drawn in list order, so the last one appears on top.
			for (int i = 0; i < len; i++) {
				if (mImages.get(i) instanceof Image) {
					Image img = mImages.get(i);
					img.draw(canvas);

				}
			}
		}
	}

	public void trackballClicked() {
		// Steps 1 -> 2 -> 0 -> 1, changing the flags that getPositionAndScale reports.
		mUIMode = (mUIMode + 1) % 3;
		invalidate();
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

			int min = Math.min(currTouchPoint.getNumTouchPoints(), 2);

			for (int i = 0; i < min; i++) {
				float pressure = pressures[i];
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

		// Every touch goes to the controller, and its return value decides whether this view keeps
		// receiving the gesture.
		return multiTouchController.onTouchEvent(event);
	}

	public void setOnButtonClickListener(ClickListener listener) {
		mCLickListener = listener;
	}

	public interface ClickListener {

		public void onClickListener(int tag, int bg, int layer);
	}

	public interface TapListener {

		public void onDoubleTapListener(Object img, CustomTouch.PointInfo touchPoint);
	}

	@Override
	public Image getDraggableObjectAtPoint(CustomTouch.PointInfo pt) {
		float x = pt.getX();
		float y = pt.getY();
		int len = mImages.size();
		// The search runs from the end of the list, which is drawn on top. The first image
		// containing the point decides the result, so a fixed image returns null even when an
		// image below it also contains the point.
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
		// Mode 1 gives uniform scaling (the mean of both axes) with rotation, mode 2 separate X/Y
		// scaling without rotation, and mode 0 uniform scaling only.
		objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
				(img.getScaleX() + img.getScaleY()) / 2.0f,
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(),
				img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
				img.getAngle());
	}

	@Override
	public boolean setPositionAndScale(Image img,
			Image.PositionAndScale newImgPosAndScale, CustomTouch.PointInfo touchPoint) {

		currTouchPoint.set(touchPoint);
		boolean ok = img.setPos(newImgPosAndScale);
		if (ok) {
			this.invalidate();
		}
		return ok;
	}

	public List<Image> getImages() {
		return mImages;
	}

	@Override
	public void onDoubleTap(Object obj, CustomTouch.PointInfo touchPoint) {
		// setOnTapListener must be called before a double tap on an object reaches this point.
		if (obj != null)
			mListener.onDoubleTapListener(obj, touchPoint);

	}

	private Bitmap mbitmap;

	/**
	 * Always returns 0 and triggers a redraw.
	 */
	public int setBitmap(Bitmap bitmap) {

		mbitmap = bitmap;

		invalidate();
		return 0;
	}

	public Bitmap getBitmap() {
		return mbitmap;
	}

	/**
	 * Scales a bitmap-space point into the fitted image area and offsets it by the margins. For a
	 * 400x300 bitmap with size 1080x1920 and a top margin of 555, both scales are 2.7, so
	 * (100,100) maps to (270, 825).
	 */
	public PointF mapPoints(Point size, float x, float y) {

		PointF mPoint = new PointF();

		Bitmap bitmap = getBitmap();

		float viewWidth = size.x;
		float viewHeight = size.y;
		int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();

		// The drawn size is the view size minus the margin on both sides, e.g. 1920 - 2 * 555 =
		// 810.
		int newHeight = (int) (viewHeight - 1 * gapRect.top * 2);
		int newWidth = (int) (viewWidth - 1 * gapRect.left * 2);

		float hscale = newHeight * 1f / bitmapHeight * 1f;
		float wscale = newWidth * 1f / bitmapWidth * 1f;

		float finalX = x, finalY = y;

		finalX = gapRect.left + finalX * wscale;
		finalY = gapRect.top + finalY * hscale;

		mPoint.x = finalX;
		mPoint.y = finalY;

		return mPoint;
	}

	public void setBorderBg(Bitmap bitmap) {

		mBorderBitmap = bitmap;

	}

	private Bitmap mBorderBitmap;

	public Bitmap getBorderBg() {

		return mBorderBitmap;

	}
}
