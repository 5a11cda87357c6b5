package com.obtenor.paint.serializable;

import java.io.ByteArrayOutputStream;

/** A SerialOutput kept in memory. */
public class ByteArrayOutput extends SerialOutput {
    private final ByteArrayOutputStream buffer;

    public ByteArrayOutput() {
        this(new ByteArrayOutputStream());
    }

    private ByteArrayOutput(ByteArrayOutputStream buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /** Empties the buffer so it can be used again. */
    public void reset() {
        buffer.reset();
        count = 0;
    }
}
