package com.obtenor.paint.gson;

import com.obtenor.paint.core.ShapeMatrix;

import java.util.Objects;

/**
 * A position in a note: note id, page id and a ShapeMatrix, plus a display name. Defaults are
 * non-null, which equals relies on.
 */
public class NoteLocation {

    public String noteId = "";
    public String pageId = "";
    public ShapeMatrix shapeMatrix = new ShapeMatrix();

    public String name = "";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NoteLocation location = (NoteLocation) o;
        return !noteId.equals(location.noteId) || !pageId.equals(location.pageId) || !shapeMatrix.equals(location.shapeMatrix)
                ? false : true;
    }

    @Override
    public int hashCode() {
        // ShapeMatrix has no value hashCode, so the matrix is left out to stay consistent with equals.
        return Objects.hash(noteId, pageId);
    }


}
