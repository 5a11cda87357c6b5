package com.obtenor.paint.serializable;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A material's own matrix. Unlike android.graphics.Matrix it can be kept in a Serializable
 * material: its nine values are what gets serialized.
 */
public class MaterialMatrix extends Matrix implements Serializable {
    private static final long serialVersionUID = 1L;

    public MaterialMatrix() {
        super();
    }

    public MaterialMatrix(Matrix src) {
        super(src);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        float[] values = new float[9];
        getValues(values);
        out.writeObject(values);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        setValues((float[]) in.readObject());
    }
}
