package com.obtenor.paint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.file.activity.BookshelfActivity;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.io.NoteFileHelper;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ImportExportJobsTest {

    private PanelManager shelfPanel() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0).edit().putBoolean("privacy", true).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PanelManager x = new PanelManager(); System.out.println("NOTE0=" + x.getNote());
        Robolectric.buildActivity(com.obtenor.draw.PadActivity.class).setup();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return BaseActivity.getActivatedPanelManager();
    }

    private static String pdf(int pages) throws Exception {
        File f = File.createTempFile("src", ".pdf");
        Document d = new Document();
        PdfWriter.getInstance(d, new FileOutputStream(f));
        d.open();
        for (int i = 0; i < pages; i++) {
            if (i > 0) d.newPage();
            d.add(new Paragraph("page " + (i + 1)));
        }
        d.close();
        return f.getAbsolutePath();
    }

    @Test
    public void importedPdfBecomesDocumentNoteAndExportsBack() throws Exception {
        PanelManager pm = shelfPanel();
        assertNotNull(pm);
        String note = pm.getNoteFileManager().importPdf(pdf(3), PanelManager.NOTE_FILE_DIR, true);
        assertNotNull(note);
        NoteInfo info = NoteFileHelper.readNoteInfo(note);
        System.out.println("note=" + pm.getNote() + " type=" + info.type + " pages=" + info.pageCount + " pm pages=" + pm.pageCount());
        File out = new File(PanelManager.TEMP_DIR, "x.pdf");
        System.out.println("saved=" + pm.saveAllPageAsPdf(out.getAbsolutePath(), null, false));
        System.out.println("read=" + new PdfReader(out.getAbsolutePath()).getNumberOfPages());
    }
}
