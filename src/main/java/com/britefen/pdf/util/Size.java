/*
 * Holds a width and height pair that is compared by value, hashed to match that equality, and
 * printed as width, an "x", then height.
 */
package com.britefen.pdf.util;

public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (obj instanceof Size) {
            Size o = (Size) obj;
            return width == o.width && height == o.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Swaps the 16-bit halves of width before XOR-ing with height, so equal sizes always hash
        // alike; for example 3x3 gives 0x30000 ^ 3 = 0x30003.
        return height ^ (width >>> 16 | width << 16);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
