package com.obtenor.paint.serializable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input side of the binary note format: a stream that counts the bytes read, so readers can
 * tell where they are.
 */
public class SerialInput extends InputStream {
    private final InputStream in;
    protected long position = 0;

    protected SerialInput() {
        this.in = null;
    }

    public SerialInput(InputStream in) {
        this.in = in;
    }

    /** Bytes read so far. */
    public long position() {
        return position;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
