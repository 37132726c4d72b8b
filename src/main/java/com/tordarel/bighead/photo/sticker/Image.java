/*
 * Holds a bitmap's placement on the screen (centre, separate x and y scales, and an angle in
 * radians) and keeps a box of the scaled, unturned bitmap in step with it. Every placement goes
 * through the private setPos, which refuses centres off the display and recomputes the box. draw
 * turns the canvas about the centre and paints into that box, while containsPoint tests only the
 * box, so the angle plays no part in hit tests. PositionAndScale carries a requested placement
 * whose flags choose which values are taken.
 */
package com.tordarel.bighead.photo.sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * A bitmap placed on a view: its centre, x and y scales and angle (radians). The box from
 * getMinX to getMaxX and getMinY to getMaxY is the scaled bitmap before it is turned.
 */
public class Image {

	private Bitmap bitmap;
	private Paint paint = new Paint();
	private int displayWidth, displayHeight;
	private float centerX, centerY, scaleX = 1, scaleY = 1, angle;
	private float minX, maxX, minY, maxY;

	public Image(Bitmap bitmap, Resources res) {
		this.bitmap = bitmap;
		DisplayMetrics metrics = res.getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
	}

	/** Puts the image at the centre of the screen at its own size. */
	public void load(Resources res) {
		// Scale 1 gives a box of the bitmap's own pixel size around the screen centre; the centre
		// check in setPos always passes here.
		setPos(displayWidth / 2f, displayHeight / 2f, 1, 1, 0);
	}

	/** Fits the image inside rect, centred, keeping its aspect ratio. */
	public void load(Resources res, Rect rect) {
		// A 40x40 bitmap in Rect(10, 10, 50, 50) gets scale min(40/40, 40/40) = 1 and centre (30,
		// 30), so its box is 10..50 on both axes.
		float scale = Math.min(rect.width() / (float) bitmap.getWidth(),
				rect.height() / (float) bitmap.getHeight());
		setPos(rect.exactCenterX(), rect.exactCenterY(), scale, scale, 0);
	}

	public void unload() {
		bitmap = null;
	}

	public void draw(Canvas canvas) {
		canvas.save();
		// Canvas.rotate takes degrees, hence the conversion from radians; save and restore keep
		// the turn from reaching later drawing.
		canvas.rotate(angle * 180f / (float) Math.PI, centerX, centerY);
		canvas.drawBitmap(bitmap, null, new RectF(minX, minY, maxX, maxY), paint);
		canvas.restore();
	}

	public boolean containsPoint(float x, float y) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	public boolean setPos(PositionAndScale pos) {
		// updateScaleXY wins over updateScale; with neither set the current scales stay, so such a
		// request only moves the centre and perhaps turns.
		float newScaleX = pos.updateScaleXY ? pos.scaleX : pos.updateScale ? pos.scale : scaleX;
		float newScaleY = pos.updateScaleXY ? pos.scaleY : pos.updateScale ? pos.scale : scaleY;
		return setPos(pos.centerX, pos.centerY, newScaleX, newScaleY,
				pos.updateAngle ? pos.angle : angle);
	}

	/** Refuses a centre off the screen. */
	private boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
		// A refused centre returns false before any field changes, so the old placement stays
		// whole; a centre exactly on the screen's edge is accepted.
		if (centerX < 0 || centerY < 0 || centerX > displayWidth || centerY > displayHeight)
			return false;
		this.centerX = centerX;
		this.centerY = centerY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.angle = angle;
		// A 120x90 bitmap at scaleX 2 and scaleY 1 centred at (200, 150) gets the box 80..320 by
		// 105..195.
		float halfWidth = bitmap.getWidth() * scaleX / 2f;
		float halfHeight = bitmap.getHeight() * scaleY / 2f;
		minX = centerX - halfWidth;
		maxX = centerX + halfWidth;
		minY = centerY - halfHeight;
		maxY = centerY + halfHeight;
		return true;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getAngle() {
		return angle;
	}

	public float getMinX() {
		return minX;
	}

	public float getMaxX() {
		return maxX;
	}

	public float getMinY() {
		return minY;
	}

	public float getMaxY() {
		return maxY;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Paint getPaint() {
		return paint;
	}

	public int getAlpha() {
		return 255;
	}

	public boolean isFixed() {
		return false;
	}

	public static class PositionAndScale {
		float centerX, centerY, scale, scaleX, scaleY, angle;
		boolean updateScale, updateScaleXY, updateAngle;

		public void set(float centerX, float centerY, boolean updateScale, float scale,
				boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle,
				float angle) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}
	}
}
