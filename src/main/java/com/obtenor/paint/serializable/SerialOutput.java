package com.obtenor.paint.serializable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output side of the binary note format: a stream that counts the bytes written (size()),
 * which the format uses for offsets.
 */
public class SerialOutput extends OutputStream {
    private final OutputStream out;
    protected int count = 0;

    protected SerialOutput() {
        this.out = null;
    }

    public SerialOutput(OutputStream out) {
        this.out = out;
    }

    /** Bytes written so far. */
    public int size() {
        return count;
    }

    /** A stream that writes through this one (so the bytes are counted). */
    public OutputStream getOutputStream() {
        return this;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
