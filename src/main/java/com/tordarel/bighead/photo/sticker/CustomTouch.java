package com.tordarel.bighead.photo.sticker;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns touches into moves of the listener's images: one finger drags the image it went down on;
 * two fingers also scale it by the change in their distance and turn it by the change in their
 * angle, its centre following their mid-point. A second down on the same image within the
 * double-tap timeout is a double tap.
 */
public class CustomTouch {

	/** While set, onTouchEvent handles no touch. */
	public static boolean notRequired;

	private CommonListener listener;
	private Image selected;
	private Image lastTapped;
	private long lastTapTime;
	private PointInfo currPt = new PointInfo();
	private PointInfo startPt = new PointInfo();
	private Image.PositionAndScale startPos = new Image.PositionAndScale();
	private Image.PositionAndScale newPos = new Image.PositionAndScale();

	public CustomTouch(CommonListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (notRequired)
			return false;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_UP)
			return true; // the next move starts again from the fingers left
		currPt.set(event);
		if (action == MotionEvent.ACTION_DOWN) {
			selected = listener.getDraggableObjectAtPoint(currPt);
			if (selected != null && selected == lastTapped
					&& event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout())
				listener.onDoubleTap(selected, currPt);
			lastTapped = selected;
			lastTapTime = event.getEventTime();
			listener.selectObject(selected, currPt);
			anchor();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			selected = null;
			listener.selectObject(null, currPt);
		} else if (selected != null) {
			if (currPt.getNumTouchPoints() != startPt.getNumTouchPoints())
				anchor();
			else if (action == MotionEvent.ACTION_MOVE)
				move();
		}
		return true;
	}

	private void anchor() {
		startPt.set(currPt);
		if (selected != null)
			listener.getPositionAndScale(selected, startPos);
	}

	private void move() {
		float scale = startPos.scale, scaleX = startPos.scaleX, scaleY = startPos.scaleY;
		float angle = startPos.angle;
		if (currPt.getNumTouchPoints() > 1) {
			float dx = currPt.xs[1] - currPt.xs[0], dy = currPt.ys[1] - currPt.ys[0];
			float startDx = startPt.xs[1] - startPt.xs[0], startDy = startPt.ys[1] - startPt.ys[0];
			scale *= ratio((float) Math.hypot(dx, dy), (float) Math.hypot(startDx, startDy));
			scaleX *= ratio(dx, startDx);
			scaleY *= ratio(dy, startDy);
			angle += (float) (Math.atan2(dy, dx) - Math.atan2(startDy, startDx));
		}
		newPos.set(startPos.centerX + currPt.getX() - startPt.getX(),
				startPos.centerY + currPt.getY() - startPt.getY(), startPos.updateScale, scale,
				startPos.updateScaleXY, scaleX, scaleY, startPos.updateAngle, angle);
		listener.setPositionAndScale(selected, newPos, currPt);
	}

	/** How many times longer a span has grown; 1 where it started at nothing. */
	private static float ratio(float span, float startSpan) {
		return startSpan == 0 ? 1 : Math.abs(span / startSpan);
	}

	public interface CommonListener {

		public Image getDraggableObjectAtPoint(PointInfo touchPoint);

		public void selectObject(Image img, PointInfo touchPoint);

		public void getPositionAndScale(Image img, Image.PositionAndScale objPosAndScaleOut);

		public boolean setPositionAndScale(Image img, Image.PositionAndScale newImgPosAndScale,
				PointInfo touchPoint);

		public void onDoubleTap(Object obj, PointInfo touchPoint);
	}

	/** The fingers of one touch event; getX and getY give their mid-point. */
	public static class PointInfo {
		private static final int MAX_TOUCH_POINTS = 20;

		private int numPoints;
		private float x, y;
		private float[] xs = new float[MAX_TOUCH_POINTS];
		private float[] ys = new float[MAX_TOUCH_POINTS];
		private float[] pressures = new float[MAX_TOUCH_POINTS];
		private boolean isDown;

		void set(MotionEvent event) {
			numPoints = Math.min(event.getPointerCount(), MAX_TOUCH_POINTS);
			x = y = 0;
			for (int i = 0; i < numPoints; i++) {
				xs[i] = event.getX(i);
				ys[i] = event.getY(i);
				pressures[i] = event.getPressure(i);
				x += xs[i] / numPoints;
				y += ys[i] / numPoints;
			}
			int action = event.getActionMasked();
			isDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		}

		public void set(PointInfo other) {
			numPoints = other.numPoints;
			x = other.x;
			y = other.y;
			System.arraycopy(other.xs, 0, xs, 0, MAX_TOUCH_POINTS);
			System.arraycopy(other.ys, 0, ys, 0, MAX_TOUCH_POINTS);
			System.arraycopy(other.pressures, 0, pressures, 0, MAX_TOUCH_POINTS);
			isDown = other.isDown;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public float[] getPressures() {
			return pressures;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		public boolean isDown() {
			return isDown;
		}
	}
}
