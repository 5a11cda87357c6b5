package com.obtenor.paint.core;

import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PdfCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * An open note: its NoteInfo (the .ncc file), its pages, its documents (PDF) and its catalog.
 * info, noteInfo, pdfInfo and userData name the same NoteInfo; change it with setNoteInfo so they
 * stay the same.
 */
public class Note {
    public NoteInfo info;
    public NoteInfo noteInfo;
    public NoteInfo pdfInfo;
    public NoteInfo userData;
    public List<Page> pages = new ArrayList<>();
    public List<NoteDocument> documents = new ArrayList<>();
    public PdfCatalog catalog = null;
    /** The .ncc file of the note. */
    public String notePath = "";
    /** Where the note is saved; empty for a note not saved yet. */
    public String path = "";
    public String password = "";
    public String title = "";
    public int version = 0;
    public boolean dirty = false;
    public boolean modified = false;
    public boolean synced = false;

    public Note() {
        setNoteInfo(new NoteInfo());
    }

    public Note(NoteInfo info) {
        setNoteInfo(info);
    }

    public void setNoteInfo(NoteInfo info) {
        this.info = info;
        this.noteInfo = info;
        this.pdfInfo = info;
        this.userData = info;
    }

    public NoteInfo getNoteInfo() {
        return info;
    }

    /** Closes the documents and frees the pages. */
    public void close() {
        for (NoteDocument doc : documents) {
            doc.close();
        }
        documents.clear();
        for (Page page : pages) {
            page.actionRecorder.clear();
            page.release();
        }
        pages.clear();
    }
}
