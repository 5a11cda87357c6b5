package com.obtenor.paint.serializable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * A SerialOutput that writes a note data file (a page or the page clipboard). The file is
 * created (with its folder) and emptied when opened.
 */
public class NoteDeserializer extends SerialOutput {
    private final String path;

    public NoteDeserializer(String path) throws FileNotFoundException {
        super(new BufferedOutputStream(new FileOutputStream(prepare(path))));
        this.path = path;
    }

    private static File prepare(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    public String getPath() {
        return path;
    }
}
