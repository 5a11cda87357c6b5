package com.obtenor.paint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.utils.PanelUtils;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The note library: notes made, saved, renamed, deleted, restored and packaged through NoteFileManager. */
@RunWith(RobolectricTestRunner.class)
public class NoteFileManagerTest {
    private PanelManager pm;
    private NoteFileManager nfm;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        pm = new PanelManager().create(ctx, true); // as PadActivity.newPanelManager makes the editor's panel
        pm.reSize(800, 1200);
        nfm = pm.getNoteFileManager();
    }

    @After
    public void tearDown() {
        pm.destory();
    }

    /** A new note (as BookshelfActivity's new-note dialog makes it) with one text on its page, saved as the editor saves. */
    private String newNote(String dir, String name, String text) {
        NoteInfo info = new NoteInfo();
        info.type = NoteInfo.NoteType.infinite;
        info.name = name;
        Note note = nfm.createNote(NoteInfo.NoteType.limited, dir, info, true);
        pm.insertText(text, 200, 300, 40, false, false);
        assertTrue(PanelUtils.saveNote(null, pm, false));
        nfm.closeNote();
        return note.notePath;
    }

    /** The texts of the note's pages as the editor finds them after opening it. */
    private List<String> textsOf(String path) {
        assertTrue("cannot open " + path, nfm.openNote(path));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pm.pageCount(); i++) {
            for (Material m : pm.getPage(i).getMaterials()) {
                texts.add(((MultiText) m).getText());
            }
        }
        nfm.closeNote();
        return texts;
    }

    /** The note in the recycle bin that was deleted from path. */
    private String recycledFrom(String path) {
        for (String p : NoteFileHelper.listRecycledNotes()) {
            if (new File(path).getAbsolutePath().equals(pm.getNoteInfo(p).getOriginalPath())) {
                return p;
            }
        }
        throw new AssertionError(path + " not in the recycle bin");
    }

    @Test
    public void savedNoteReadsBackWithItsInfoPagesAndMaterials() {
        String path = newNote(PanelManager.NOTE_FILE_DIR, "Trip", "hello page");

        assertTrue(nfm.openNote(path));
        assertEquals("Trip", pm.getNoteInfo().name);
        assertEquals(NoteInfo.NoteType.infinite, pm.getNoteInfo().type);
        assertEquals(1, pm.pageCount());
        nfm.closeNote();
        assertEquals(Collections.singletonList("hello page"), textsOf(path));
    }

    @Test
    public void renameChangesNoteNameAndMovesFolder() {
        String dir = PanelManager.NOTE_FILE_DIR + "/drafts";
        assertTrue(nfm.createFolder(dir));
        String path = newNote(dir, "A", "kept");

        // the library's name field: a note keeps its file and gets the new name, a folder is renamed on disk
        assertTrue(pm.setNoteName(path, "Renamed"));
        assertEquals("Renamed", NoteFileHelper.readNoteInfo(path).name);
        String taken = PanelManager.NOTE_FILE_DIR + "/taken";
        assertTrue(nfm.createFolder(taken));
        assertFalse(nfm.renameNote(dir, taken));
        String renamed = PanelManager.NOTE_FILE_DIR + "/final";
        assertTrue(nfm.renameNote(dir, renamed));
        assertEquals(Collections.singletonList("kept"), textsOf(renamed + "/" + new File(path).getName()));
    }

    @Test
    public void lockedNoteOpensOnlyWithItsPassword() {
        String path = newNote(PanelManager.NOTE_FILE_DIR, "Diary", "private");
        assertTrue(nfm.openNote(path));
        nfm.setPassword("1234"); // NotePasswordDialog's confirm
        nfm.closeNote();

        assertFalse(nfm.openNote(path));
        assertFalse(nfm.openNote(path, "4321"));
        assertTrue(nfm.openNote(path, "1234"));
        assertEquals("private", ((MultiText) pm.getCurrentPage().getMaterials().get(0)).getText());
    }

    @Test
    public void lockedPdfAndLockedNoteAskTheScreenForTheirPasswords() throws Exception {
        File pdf = new File(PanelManager.TEMP_DIR, "locked.pdf");
        pdf.getParentFile().mkdirs();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        writer.setEncryption("secret".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        doc.open();
        doc.add(new Paragraph("locked"));
        doc.close();
        List<String> asked = new ArrayList<>();
        NoteChangeListeners.OnNoteChangedListener screen = new NoteChangeListeners.OnNoteChangedListener() {
            public String needPdfPassword(PanelManager manager, int triesLeft) {
                asked.add("pdf " + triesLeft);
                return triesLeft == 3 ? "wrong" : "secret";
            }

            public String needNotePassword(PanelManager manager, int triesLeft) {
                asked.add("note " + triesLeft);
                return "1234";
            }
        };
        NoteChangeListeners.addListener(screen);

        String path = nfm.importPdf(pdf.getPath(), PanelManager.NOTE_FILE_DIR, false);
        assertEquals(Arrays.asList("pdf 3", "pdf 2"), asked); // asked again after a wrong one
        assertTrue(nfm.openNote(path)); // the note keeps the PDF's password
        assertEquals(1, pm.pageCount());
        nfm.setPassword("1234");
        nfm.closeNote();
        assertTrue(nfm.openNote(path));
        assertEquals(Arrays.asList("pdf 3", "pdf 2", "note 3"), asked);
        NoteChangeListeners.removeListener(screen);
    }

    @Test
    public void deletedNoteGoesToRecycledAndIsRestoredToItsFolder() {
        String dir = PanelManager.NOTE_FILE_DIR + "/school";
        assertTrue(nfm.createFolder(dir));
        String path = newNote(dir, "Maths", "x = 1");

        assertTrue(nfm.deleteFile(path));
        assertFalse(new File(path).exists());
        String recycled = recycledFrom(path);

        // as BookshelfActivity.onNoteRestoreClick puts it back
        String original = pm.getNoteInfo(recycled).getOriginalPath();
        assertTrue(nfm.moveNote(recycled, new File(original).getParent()));
        assertFalse(new File(recycled).exists());
        assertEquals(Collections.singletonList("x = 1"), textsOf(original));
    }

    @Test
    public void deleteInRecycledRemovesForGood() {
        String path = newNote(PanelManager.NOTE_FILE_DIR, "Old", "gone");
        assertTrue(nfm.deleteFile(path));
        String recycled = recycledFrom(path);

        assertTrue(nfm.deleteFile(recycled));
        assertFalse(new File(recycled).exists());
        assertFalse(NoteFileHelper.resDirOf(recycled).exists());
    }

    @Test
    public void exportedPackageImportsAsTheSameNote() {
        String path = newNote(PanelManager.NOTE_FILE_DIR, "Shared", "on the way");
        String np = PanelManager.TEMP_DIR + "/shared.np";
        new File(PanelManager.TEMP_DIR).mkdirs();

        assertTrue(NoteListUtils.exportNotes(Collections.singletonList(path), np));
        String dir = PanelManager.NOTE_FILE_DIR + "/imported";
        String imported = nfm.importNoteToDir(np, dir, false);
        assertTrue(imported, imported.startsWith(new File(dir).getAbsolutePath()));
        assertEquals(Collections.singletonList("on the way"), textsOf(imported));
    }
}
