package com.obtenor.draw.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.richpath.RichPath;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** "Back up all notes": the dialog packs the note folder into Downloads/note_<backup>.np. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupNotesJobTest {

    @Test
    public void backupPackageHoldsEveryNoteWithItsPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0).edit().putBoolean("privacy", true).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(PadActivity.class).setup().get();
        File src = File.createTempFile("src", ".pdf");
        Document d = new Document();
        PdfWriter.getInstance(d, new FileOutputStream(src));
        d.open();
        d.add(new Paragraph("page 1"));
        d.close();
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        String note = pm.getNoteFileManager().importPdf(src.getPath(), PanelManager.NOTE_FILE_DIR, false);

        BackupNotesDialog dialog = new BackupNotesDialog(activity);
        dialog.show();
        dialog.findViewById(R.id.button_right).performClick();
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "note_" + activity.getString(R.string.backup) + ".np");
        for (int t = 0; t < 100 && !dialog.findViewById(R.id.button_right).isEnabled(); t++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        String id = new File(note).getName().replace(".ncc", "");
        try (ZipFile zip = new ZipFile(backup)) {
            assertTrue(Collections.list(zip.entries()).stream().anyMatch(e -> e.getName().endsWith(id + ".ncc")));
            assertTrue(Collections.list(zip.entries()).stream().anyMatch(e -> e.getName().endsWith(id + "__res__/pageids.json")));
        }
    }

    /** An icon with active and disable colours, activated, disabled, enabled and deactivated, gets its own colours back. */
    @Test
    public void svgViewColoursComeBackAfterActiveAndDisabled() {
        Application app = RuntimeEnvironment.getApplication();
        SvgView icon = new SvgView(app, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.activeColor, "#ff0000").addAttribute(R.attr.disableColor, "#888888").build());
        icon.setVectorDrawable(R.drawable.ic_more_function);
        RichPath path = icon.findAllRichPaths()[0];
        int own = path.getFillColor();
        icon.setActivated(true);
        icon.setEnabled(false);
        icon.setEnabled(true);
        icon.setActivated(false);
        assertEquals(own, path.getFillColor());
    }
}
