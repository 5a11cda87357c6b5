package com.obtenor.paint.serializable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A SerialInput over bytes held in memory (a whole file, or given bytes), which can seek like a
 * random access file.
 */
public class ByteArrayInput extends SerialInput {
    private final byte[] data;

    public ByteArrayInput(String path) throws IOException {
        this(readAll(new File(path)));
    }

    public ByteArrayInput(byte[] data) {
        super();
        this.data = data;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return bytes;
        } finally {
            in.close();
        }
    }

    public long length() {
        return data.length;
    }

    public void seek(long pos) throws IOException {
        if (pos < 0 || pos > data.length) {
            throw new IOException("seek " + pos + " out of 0.." + data.length);
        }
        position = pos;
    }

    @Override
    public int read() {
        if (position >= data.length) {
            return -1;
        }
        return data[(int) position++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int left = (int) (data.length - position);
        if (left <= 0) {
            return -1;
        }
        int n = Math.min(len, left);
        System.arraycopy(data, (int) position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public long skip(long n) {
        long k = Math.max(0, Math.min(n, data.length - position));
        position += k;
        return k;
    }

    @Override
    public int available() {
        return (int) Math.max(0, data.length - position);
    }

    @Override
    public void close() {
    }
}
