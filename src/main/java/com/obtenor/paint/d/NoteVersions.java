package com.obtenor.paint.d;

/**
 * Versions of the note format (the number a page file and PageInfo.noteVersion keep): old notes,
 * the base format and split notes (pages and PDF in the note's resource folder).
 */
public enum NoteVersions {
    old(0),
    base(1),
    split(2);

    /** The version new notes and pages are written in. */
    public static final NoteVersions latest = split;

    private final int version;

    NoteVersions(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
