package com.obtenor.draw.padActivityFeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.LaunchApp;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.PadActivity2Kt;
import com.obtenor.draw.R;
import com.obtenor.draw.action.UserAction;
import com.obtenor.draw.record.AudioRecorder;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.AudioFileStore;
import com.obtenor.paint.core.PanelManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Export dialogs and sharing of the editor and audio on a 3-page note made from a PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportJobsTest {
    private PadActivity activity;
    private PanelManager pm;

    @Before
    public void openThreePageNote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0).edit().putBoolean("privacy", true).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(PadActivity.class).setup().get();
        pm = BaseActivity.getActivatedPanelManager();
        File src = File.createTempFile("three", ".pdf");
        Document d = new Document();
        PdfWriter.getInstance(d, new FileOutputStream(src));
        d.open();
        for (int i = 1; i <= 3; i++) {
            d.newPage();
            d.add(new Paragraph("page " + i));
        }
        d.close();
        assertNotNull(pm.getNoteFileManager().importPdf(src.getAbsolutePath(), PanelManager.NOTE_FILE_DIR, true));
    }

    /** Waits (running the main looper) until f exists and is a file, or a folder with n files. */
    private static void await(File f, int n) throws InterruptedException {
        for (int t = 0; t < 150; t++) {
            String[] names = f.list();
            if (f.isFile() || names != null && names.length >= n) break;
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pdfExportOfAllPagesHasNotePageCount() throws Exception {
        Export.showExportPdfDialog(activity);
        File pdf = new File(PadActivity2Kt.getPdfPath(activity)); // the dialog's folder and name
        activity.getExportAsPdfLayout().findViewById(R.id.bt_export).performClick();
        await(pdf, 0);
        assertEquals(3, new PdfReader(pdf.getAbsolutePath()).getNumberOfPages());
    }

    @Test
    public void imageExportOfPageRangeWritesOnePngPerPageNamedByPageNumber() throws Exception {
        pm.init(null, 0, 0); // what the editor's surfaceCreated does; Robolectric creates no surface
        Export.showExportImageDialog(activity);
        activity.getExportAsImageLayout().findViewById(R.id.custom_page).performClick();
        ((EditText) activity.getExportAsImageLayout().findViewById(R.id.page_range_tv)).setText("2-3");
        File dir = new File(Export.getDir(activity, activity.getJpgPathView()), pm.getNoteName()); // <dialog folder>/<name>
        activity.getExportAsImageLayout().findViewById(R.id.bt_export).performClick();
        await(dir, 2);
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(Arrays.toString(names), names[0].matches("2_\\w+\\.png") && names[1].matches("3_\\w+\\.png"));
    }

    /** The app's Qiniu keys, which come from its native library (absent here). */
    @Implements(PaintView.class)
    public static class QiniuKeys {
        @Implementation
        protected static String getQiniuAccessKey() {
            return "ak";
        }

        @Implementation
        protected static String getQiniuSecretKey() {
            return "sk";
        }
    }

    /** Share by QR uploads the pages to Qiniu (no Qiniu here: names resolve through 127.0.0.1) and tells it failed. */
    @Test
    @Config(shadows = QiniuKeys.class)
    public void qrShareTriesTheUploadAndToastsItsFailure() throws Exception {
        System.setProperty("dns.server", "127.0.0.1");
        pm.init(null, 0, 0);
        Thread.sleep(300); // the startup work (the image server too) runs 200 ms after the editor opens
        PadActivity2Kt.shareQr(activity); // what Share by QR in the more window's export tab calls
        ShadowLooper.idleMainLooper();
        activity.getMQrPasswordLayout().findViewById(R.id.qr_confirm_password).performClick();
        String failed = activity.getString(R.string.upload_image_failed);
        for (int t = 0; t < 300 && !failed.equals(ShadowToast.getTextOfLatestToast()); t++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    /** Record in the audio panel: its Mark button is shown while recording, and the flag it takes is kept. */
    @Test
    public void markTappedWhileRecordingIsKeptWithTheRecording() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        UserAction.Companion.getAddAudioListener().onClick(activity.getWindow().getDecorView(), pm, activity);
        LaunchApp.settle(1500);
        activity.findViewById(R.id.tv_audio_add).performClick(); // Record
        LaunchApp.settle(300);
        View mark = activity.findViewById(R.id.sv_record_mark);
        assertTrue(mark.isShown());
        mark.performClick();
        activity.findViewById(R.id.tv_audio_add).performClick(); // Stop
        String path = AudioRecorder.getInstance().getAudioPath();
        assertEquals(1, AudioFileStore.ResourceAccess.getAudioFileInfo(path).flags.size());
    }
}
