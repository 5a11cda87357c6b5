package com.obtenor.paint.core;

import java.io.File;
import java.io.IOException;

/** The PDF document of a document note. */
public class NoteDocument extends Document2 {
    private final String password;

    /**
     * The platform renderer opens unprotected PDFs only; a password is kept for the note but a
     * protected file fails to open.
     */
    public NoteDocument(File file, String password) throws IOException {
        super(file.getAbsolutePath());
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
