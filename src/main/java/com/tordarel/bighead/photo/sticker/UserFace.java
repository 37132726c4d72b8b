package com.tordarel.bighead.photo.sticker;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class UserFace {

	private Bitmap face;
	private RectF rect;
	private int faceno;

	/**
	 * @return the face
	 */
	public Bitmap getFace() {
		return face;
	}

	/**
	 * @param face the face to set
	 */
	public void setFace(Bitmap face) {
		this.face = face;
	}

	/**
	 * @return the rect
	 */
	public RectF getRect() {
		return rect;
	}

	/**
	 * @param rect the rect to set
	 */
	public void setRect(RectF rect) {
		this.rect = rect;
	}

	/**
	 * @return the faceno
	 */
	public int getFaceno() {
		return faceno;
	}

	/**
	 * @param faceno the faceno to set
	 */
	public void setFaceno(int faceno) {
		this.faceno = faceno;
	}

}
