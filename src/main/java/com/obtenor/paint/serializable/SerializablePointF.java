package com.obtenor.paint.serializable;

import android.graphics.PointF;

import java.io.Serializable;

/**
 * PointF is not Serializable by itself, so this subclass lets points be written with Java
 * serialization.
 */
public class SerializablePointF extends PointF implements Serializable {
	
	public SerializablePointF(float x, float y) {
		super();
		this.x = x;
		this.y = y;
	}
	
}
