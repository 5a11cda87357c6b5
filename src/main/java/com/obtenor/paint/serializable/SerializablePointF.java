/*
 * A PointF that Java serialization can store: writeObject and readObject write and read x and then
 * y as floats after the default fields, so the two must keep the same order.
 */
package com.obtenor.paint.serializable;

import android.graphics.PointF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializablePointF extends PointF implements Serializable {
	
	public SerializablePointF(float x, float y) {
		super();
		this.x = x;
		this.y = y;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeFloat(x);
		out.writeFloat(y);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		x = in.readFloat();
		y = in.readFloat();
	}
	
}
