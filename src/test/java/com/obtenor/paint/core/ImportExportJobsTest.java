package com.obtenor.paint.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.PadActivity;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.io.NoteFileHelper;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Import of PDFs and .np packages as the library and editor call NoteFileManager / NoteListUtils. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportExportJobsTest {
    private PanelManager pm;
    private NoteFileManager files;

    @Before
    public void openEditor() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0).edit().putBoolean("privacy", true).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(PadActivity.class).setup();
        pm = BaseActivity.getActivatedPanelManager();
        files = pm.getNoteFileManager();
    }

    public static String pdf(int pages) throws Exception {
        File f = File.createTempFile("src", ".pdf");
        Document d = new Document();
        PdfWriter.getInstance(d, new FileOutputStream(f));
        d.open();
        for (int i = 1; i <= pages; i++) {
            d.newPage();
            d.add(new Paragraph("page " + i));
        }
        d.close();
        return f.getAbsolutePath();
    }

    @Test
    public void importedPdfOpensAsDocumentNoteWithPdfPagesDrawn() throws Exception {
        String note = files.importPdf(pdf(3), PanelManager.NOTE_FILE_DIR, true);
        NoteInfo info = NoteFileHelper.readNoteInfo(note);
        assertEquals(NoteInfo.NoteType.document, info.type);
        assertEquals(3, info.pageCount);
        assertEquals(3, pm.pageCount()); // opened in the editor
        Bitmap first = pm.getSuitBitmap(0); // the first page as the editor's page images draw it
        int[] pixels = new int[first.getWidth() * first.getHeight()];
        first.getPixels(pixels, 0, first.getWidth(), 0, 0, first.getWidth(), first.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(p -> Color.red(p) < 128)); // "page 1" in black on white
    }

    /** The round trip itself is NoteFileManagerTest's; here: a package's note comes in as not yet synced. */
    @Test
    public void noteImportedFromPackageCountsAsUnsynced() throws Exception {
        String note = files.importPdf(pdf(1), PanelManager.NOTE_FILE_DIR, false);
        NoteInfo sent = NoteFileHelper.readNoteInfo(note);
        sent.setSynced(true);
        NoteFileHelper.saveNoteInfo(sent, note, null);
        String np = PanelManager.TEMP_DIR + "/sent.np";
        assertTrue(NoteListUtils.exportNotes(Collections.singletonList(note), np));

        String back = files.importNoteToDir(np, PanelManager.NOTE_FILE_DIR + "/in", false);
        assertFalse(NoteFileHelper.readNoteInfo(back).isSynced());
    }

    @Test
    public void brokenInputsImportNothingAndWriteNothingOutsideTarget() throws Exception {
        File dir = new File(PanelManager.NOTE_FILE_DIR, "broken");
        assertNull(files.importPdf(dir + "/missing.pdf", dir.getPath(), false));
        File notPdf = File.createTempFile("fake", ".pdf");
        new FileOutputStream(notPdf).close();
        assertNull(files.importPdf(notPdf.getPath(), dir.getPath(), false));
        File corrupt = File.createTempFile("corrupt", ".np");
        try (FileOutputStream out = new FileOutputStream(corrupt)) {
            out.write("not a zip".getBytes());
        }
        assertNull(files.importNoteToDir(corrupt.getPath(), dir.getPath(), false));
        String[] left = dir.list();
        assertArrayEquals(new String[0], left == null ? new String[0] : left); // no half-made notes

        File evil = File.createTempFile("evil", ".np");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
            zip.putNextEntry(new ZipEntry("ok/")); // makes the target folder, so ../ resolves
            zip.putNextEntry(new ZipEntry("../../escaped.ncc"));
            zip.write("{}".getBytes());
        }
        files.importNoteToDir(evil.getPath(), dir.getPath(), false);
        assertFalse(new File(PanelManager.NOTE_FILE_DIR, "escaped.ncc").exists());
    }
}
