/*
 * List of key-to-index pairs searched linearly by key.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class PdfExtendPages {
    public List<Info> pages = new ArrayList<>();

    /**
     * Returns the index of the first entry whose key equals key, or -1; an entry with a null key
     * throws.
     */
    public int contains(String key) {
        for (Info info : pages) {
            if (info.key.equals(key)) {
                return info.index;
            }
        }
        return -1;
    }

    public static class Info {
        public Info(String key, int index) {
            this.key = key;
            this.index = index;
        }

        public String key = "";
        public int index = 0;
    }
}
