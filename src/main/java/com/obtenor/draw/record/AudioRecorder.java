/*
 * Records microphone audio as AAC in an MPEG-4 file for the note open in the active panel manager.
 * startRecord configures a MediaRecorder, creates an empty file, registers it with the manager and
 * records to the path the manager returns. It then writes a marker file holding that path and the
 * start time. stopRecord finishes the file, adds it to the manager if the same note is still open
 * and lacks it, stores the start time and deletes the marker and empty file. check recovers the
 * start time from a marker still present, as happens when stopRecord did not run.
 */
package com.obtenor.draw.record;

import android.media.MediaRecorder;
import android.os.Environment;

import com.obtenor.draw.BaseActivity;
import com.obtenor.paint.core.AudioFileStore;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * 此类主要实现了录音和停止录音功能
 */
public class AudioRecorder {

    //audio record file path:
    private static String rootPath = "audioFiles";
    /**
     * Marker written by startRecord and read by check, holding "audioPath--startMillis".
     */
    private static final String tempFilePath = PanelManager.NOTE_DIR + "audioCheckFile";
    /**
     * Built once at class initialization, so a later setRootPath does not change it.
     */
    private static final String AUDIO_M4A_BASEPATH = "/" + rootPath + "/m4a/";
    /**
     * Root of the folder for new recordings, combined with the m4a subpath.
     */
    private static final String basePath = PanelManager.NOTE_DIR + "/temp/";
    private PanelManager manager = null;
    //the start time of record,in milliseconds
    private Date startDate = null;
    //the current record status:NO_READY,READY,START
    private Status status = Status.STATUS_NO_READY;
    //the saving record audio's real path
    private String audioPath = "";
    //when record start,the start-time
    private long startTime = 0;
    //when record end,the end-time
    private long endTime = 0;

    //filename
    private String fileName;
    /**
     * Note name and path captured at start; stopRecord compares notePath with the manager's
     * current one to tell whether the note changed during recording.
     */
    private String noteName;
    private String notePath;
    //mediarecorder
    private MediaRecorder mediaRecorder;
    //the audio's sampling rate
    private int samplingRate = 44100;
    //the audio's channels,the default is 2
    private int audioChannels = 2;
    //temporary file created before recording
    private File m4aTemp;

    private AudioRecorder() {
    }

    public static void check() {
        File tempFile = new File(tempFilePath);
        if (tempFile.exists()) {
            String path = null;
            long startTime = 0;
            try {
                String s = Utils.readFromFile(tempFile.getAbsolutePath());
                // The marker splits on "--", e.g. "p--1234" yields path "p" and start time 1234.
                String[] split = s.split("--");
                path = split[0];
                startTime = Long.parseLong(split[1]);
            } catch (Exception e) {
                // If the second part is missing or not a number, path is still set and startTime
                // stays 0, so 0 is saved as the start time.
                e.printStackTrace();
            }
            //set startTime
            if (path != null) {
                AudioFileStore.access.audioFiles.saveStartTime(path, startTime);
            }
            // The marker is deleted even when parsing failed, so recovery is tried only once.
            tempFile.delete();
        }
    }

    private void createRecorder() {
        // Source, format and encoder go in this order before the rate, channels and bit rate,
        // since MediaRecorder requires the format before the encoder. A new instance is needed per
        // recording because stopRecord releases it.
        mediaRecorder = new MediaRecorder();
        //sourec is from the microphone
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //set the recorder format
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        //set the encoder
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        //set the sampling rate
        mediaRecorder.setAudioSamplingRate(samplingRate);
        //set the audio channels
        mediaRecorder.setAudioChannels(audioChannels);
        //set encode bit rate
        mediaRecorder.setAudioEncodingBitRate(384000);
        //after configure,the recorder status is ready
        status = Status.STATUS_READY;
    }

    /**
     * return the audioRecorder instance
     * @return audioRecorder
     */
    public static AudioRecorder getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * according to the record file name to create the full path
     */
    private String getM4aFileAbsolutePath(String fileName) {
        // Null for a null name or unmounted external storage; otherwise it creates the folder and
        // appends ".m4a" if missing, so "abc" becomes basePath + "/audioFiles/m4a/abc.m4a".
        if (fileName == null) {
            return null;
        }
        if (!isSdcardExit()) {
            return null;
        }
        String mAudioM4aFilePathname = "";
        if (isSdcardExit()) {
            if (!fileName.endsWith(".m4a")) {
                fileName += ".m4a";
            }
            String tempPath = basePath + AUDIO_M4A_BASEPATH;
            File file = new File(tempPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            mAudioM4aFilePathname = tempPath + fileName;
        }
        return mAudioM4aFilePathname;
    }

    private boolean isSdcardExit() {
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    private static void setRootPath(String path) {
        rootPath = path;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getFilePath() {
        return getM4aFileAbsolutePath(fileName);
    }

    public PanelManager getManager() {
        return manager;
    }

    public String getNoteName() {
        return noteName;
    }

    public String getNotePath() {
        return notePath;
    }

    public long getStartTime() {
        return startTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void startRecord() {
        manager = BaseActivity.getActivatedPanelManager();

        // Without an active panel manager nothing is recorded and the status is left unchanged.
        if (manager == null) {
            return;
        }

        noteName = manager.getNoteName();
        notePath = manager.getNotePath();

        startDate = new Date();
        fileName = Utils.getUUID(12) + ".m4a";
        createRecorder();
        try {
            //start recording
            String tempPath = basePath + AUDIO_M4A_BASEPATH;
            File file = new File(tempPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String mAudioM4aFilePathname = tempPath + fileName;
            m4aTemp = new File(mAudioM4aFilePathname);
            // createNewFile returns false when the file already exists, and then the recording is
            // abandoned with NO_READY.
            if (m4aTemp.createNewFile()) {
                // Output goes to the path reported by the manager's new entry, which need not be
                // the file just created.
                audioPath = manager.addAudioRecorder(mAudioM4aFilePathname).getAudioPath();

                XLog.dbg("audioPath start = " + audioPath + " " + new File(audioPath).exists());

                mediaRecorder.setOutputFile(audioPath);
                mediaRecorder.prepare();
                mediaRecorder.start();
                status = Status.STATUS_START;
                // startTime comes from Utils.currentTime, while the marker and the stored start
                // time use startDate.
                startTime = Utils.currentTime();
                // remember the recording path and start time so check() can recover it later
                Utils.runInNewThread(e -> {
                    String s = startDate.getTime() + "";
                    Utils.writeToFile(tempFilePath, audioPath + "--" + s);
                });
            } else {
                status = Status.STATUS_NO_READY;
            }
        } catch (IllegalStateException | IOException e) {
            // Prepare or start failures leave NO_READY.
            status = Status.STATUS_NO_READY;
            e.printStackTrace();
        }
    }

    /**
     * stop recording
     */
    public void stopRecord() {
        //stop recording
        try {
            // stop throws a RuntimeException when no valid audio was captured; the handler still
            // resets and releases the recorder.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (RuntimeException e) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        //after stop,the recorder status is no ready
        status = Status.STATUS_NO_READY;
        //record the end time
        endTime = Utils.currentTime();

        XLog.dbg("audioPath stop = " + audioPath + " " + new File(audioPath).exists());

        // 如果现在的manager还是开始录音时候的那个manager，这里才需要进行 addAudioRecorder(audioPath) 的操作
        if (!AudioManager.Companion.getInstance().hasAudio(audioPath, manager)
                && manager.getNotePath().equals(notePath)) {
            //if not present,insert new one audio
            com.obtenor.paint.drawable.AudioRecorder audioRecorder = manager.addAudioRecorder(audioPath);
            // Null when the manager added no entry, and audioPath then stays as recorded.
            if (audioRecorder != null) {
                audioPath = audioRecorder.getAudioPath();
            }
        }
        // Saved under the final audioPath, after any change the manager made, using the wall-clock
        // start from startDate.
        AudioFileStore.access.audioFiles.saveStartTime(audioPath, startDate.getTime());
        Utils.runInNewThread(e -> {
            // Runs off the calling thread; removing the marker tells check there is nothing to
            // recover.
            File tempFile = new File(PanelManager.NOTE_DIR, "audioCheckFile");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (m4aTemp.exists()) {
                m4aTemp.delete();
            }
        });
    }

    /**
     * Only NO_READY, READY and START are assigned within this class.
     */
    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_PAUSE,
        STATUS_STOP
    }

    private static class SingletonHolder {
        private final static AudioRecorder instance = new AudioRecorder();
    }

}
