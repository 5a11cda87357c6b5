/*
 * Plays one audio file at a time through a single shared MediaPlayer and keeps an optional
 * TickSeekBar in step with it. initMediaPlayer loads a path and must run before start, pause,
 * seekTo or the speed calls can do anything. Its prepared callback sizes the bar and adds marker
 * ticks from the flags stored for that path, and its completion callback returns the player to
 * ready. start runs a 100 ms timer that copies the play position into the bar; dragging the bar
 * suspends those updates and seeks when released. The Status field gates most calls, and
 * OnPlayListener receives prepare, start, progress and completion events.
 */
package com.obtenor.draw.record;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.obtenor.paint.core.AudioFileStore;
import com.obtenor.paint.gson.note.AudioFileInfo;
import com.obtenor.paint.gson.note.AudioFlag;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {

    //是否为调节进度条操作
    private boolean isSeekBarChange = false;
    /**
     * Last path given to initMediaPlayer whose data source was accepted; start and the drag
     * handler reload it after a stop.
     */
    private String currentPath;
    /**
     * Playback rate kept across reloads; initMediaPlayer reapplies it to each newly prepared file.
     */
    private float speed = 1.0f;
    /**
     * Duration formatted by getShowTime once the file is prepared, e.g. "02:05".
     */
    private String max;
    /**
     * Position saved by pause, read from the seek bar when one is set and otherwise from the
     * player.
     */
    private int progress = 0;
    private MediaPlayer mediaPlayer;
    private OnPlayListener onPlayListener;
    private TickSeekBar seekBar;
    /**
     * Created lazily by start(int) and set to null by cancelTimer, so the next start creates a new
     * timer.
     */
    private Timer timer;
    /**
     * NO_READY until a path loads, READY when prepared but idle or after completion, START while
     * playing, PAUSE after pause, STOP after stop or stopPause.
     */
    private Status status = Status.STATUS_NO_READY;

    private AudioPlayer() {
    }

    /**
     * The holder class creates the single instance on first use, relying on JVM class
     * initialization to do it only once.
     */
    public static AudioPlayer getInstance() {
        return SingletonHolder.instance;
    }

    //静态类
    private static class SingletonHolder {
        public static AudioPlayer instance = new AudioPlayer();
    }

    /**
     * 据传入MS返回时间格式字符串eg:00:00
     * @param time 音/视频流时长
     * @return time_format
     */
    public static String getShowTime(int time) {
        String format;
        // Converts milliseconds to whole seconds and splits minutes and seconds into tens and
        // units digits; 125000 ms gives 125 s, digits 0,2,0,5 and "02:05". Minutes of 100 or more
        // widen the first field, so 6000000 ms gives "100:00".
        time /= 1000;
        int tenMinute = time / 60 / 10;
        int singleMinute = time / 60 % 10;
        int tenSecond = time % 60 / 10;
        int singleSecond = time % 60 % 10;
        format = "" + tenMinute + singleMinute + ":" + tenSecond + singleSecond;
        return format;
    }

    /**
     * 取消自动更新进度条的计时器
     */
    public void cancelTimer() {
        // Does nothing when no timer exists, so the release and stop paths can call it
        // unconditionally.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 更改播放器的播放速度
     */
    public void changePlayerSpeed(float speed) {
        try {
            if (mediaPlayer == null) {
                return;
            }
            // Both branches set the speed; on an idle player pause follows, because setting a
            // nonzero speed on a MediaPlayer that is not playing starts playback.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            } else {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                mediaPlayer.pause();
            }
            // Stored only after the player accepted the rate; an IllegalStateException keeps the
            // old value.
            this.speed = speed;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public int getDuration() {
        // Needs a loaded player; before the first initMediaPlayer or after release this throws
        // NullPointerException.
        return mediaPlayer.getDuration();
    }

    public String getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public float getSpeed() {
        return speed;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * 初始化播放器
     */
    public void initMediaPlayer(String path) {
        // An existing player is reset (its timer stopped first) and reused, so only one
        // MediaPlayer is kept.
        if (mediaPlayer != null) {
            cancelTimer();
            mediaPlayer.reset();
        } else {
            mediaPlayer = new MediaPlayer();
        }
        // A null path leaves the player reset and empty, zeroes the bar and sets NO_READY so start
        // refuses to run.
        if (path == null) {
            if (seekBar != null) {
                seekBar.setProgress(0);
                seekBar.setMax(0);
            }
            status = Status.STATUS_NO_READY;
            return;
        }
        try {
            mediaPlayer.setDataSource(path);
            currentPath = path;
            // prepare blocks until the file is ready, and the saved speed is then applied to the
            // new source.
            mediaPlayer.prepare();
            changePlayerSpeed(speed);
            mediaPlayer.setOnPreparedListener(mp -> {
                max = getShowTime(mediaPlayer.getDuration());
                if (seekBar != null) {
                    seekBar.setMax(mediaPlayer.getDuration());
                    seekBar.setProgress(0);
                }
                updateFlags(path);
                if (mp.isPlaying()) {
                    status = Status.STATUS_START;
                } else {
                    status = Status.STATUS_READY;
                }
                if (onPlayListener != null) {
                    onPlayListener.onPrepared(currentPath);
                }
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                // A bar whose max is 0 has been emptied by stop or release, so a late completion
                // event is ignored.
                if (seekBar != null && seekBar.getMax() == 0) {
                    return;
                }
                if (mediaPlayer != null && seekBar != null) {
                    int position = mediaPlayer.getCurrentPosition();
                    int duration = seekBar.getMax();
                    // Snaps the bar to its end so a finished file shows full progress even if the
                    // last timer tick fell short.
                    if (position <= duration) {
                        seekBar.setProgress(duration);
                    }
                }
                cancelTimer();
                status = Status.STATUS_READY;
                if (onPlayListener != null) {
                    onPlayListener.onCompleted();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be opened leaves NO_READY; currentPath changes only once
            // setDataSource succeeds.
            status = Status.STATUS_NO_READY;
        }
    }

    /**
     * Toggles playback: it returns true only when it paused a playing file, and false otherwise,
     * including when it resumed.
     */
    public boolean pause() {
        if (mediaPlayer == null) {
            return false;
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            progress = seekBar != null ? seekBar.getProgress() : mediaPlayer.getCurrentPosition();
            cancelTimer();
            status = Status.STATUS_PAUSE;
            return true;
        } else {
            // The resume branch needs a seek bar for the position; a bar at its end restarts from
            // 0 through start(). Without a bar it changes nothing.
            int pos = 0;
            if (seekBar != null) {
                pos = seekBar.getProgress();
                if (pos != seekBar.getMax()) {
                    start(pos);
                } else {
                    start();
                }
                // START is set only if playback really began, since start(int) can return early.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    status = Status.STATUS_START;
                }
            }
        }
        return false;
    }

    /**
     * 释放播放器所占资源
     */
    public void release() {
        cancelTimer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // With the field null, the next initMediaPlayer builds a fresh player.
            mediaPlayer = null;
            if (seekBar != null) {
                seekBar.setMax(0);
            }
            status = Status.STATUS_NO_READY;
        }
    }

    public void seekTo(int time) {
        // start(time) seeks again and begins playback only if the player is not already playing.
        mediaPlayer.seekTo(time);
        start(time);
    }

    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    /**
     * 设置进度条
     */
    public void setSeekBar(TickSeekBar seekBar) {
        WeakReference<TickSeekBar> playerSeekBar = new WeakReference<>(seekBar);
        this.seekBar = playerSeekBar.get();

        if (this.seekBar != null) {
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (onPlayListener != null) {
                        onPlayListener.onProgressChanged(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // A stopped player was reset, so it is reloaded from currentPath before the
                    // drag, unless the recorder is currently recording.
                    if (status == Status.STATUS_STOP && AudioRecorder.getInstance().getStatus() != AudioRecorder.Status.STATUS_START) {
                        initMediaPlayer(currentPath);
                    }
                    // Stops timer ticks from moving the thumb while the user drags it.
                    isSeekBarChange = true;
                }

                @Override
                @SensorsDataInstrumented
                public void onStopTrackingTouch(SeekBar seekBar) {
                    isSeekBarChange = false;
                    if (seekBar != null) {
                        if (mediaPlayer != null) {
                            // The player follows the drag only on release, not on every progress
                            // change.
                            mediaPlayer.seekTo(seekBar.getProgress());
                        }
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
                }
            });
        }
    }

    public boolean setSpeed(float speed) {
        // Nothing loaded rejects the change; in STOP the value is only stored and initMediaPlayer
        // applies it on reload.
        if (status == Status.STATUS_NO_READY) {
            return false;
        }
        if (status == Status.STATUS_STOP) {
            this.speed = speed;
            return true;
        }
        this.speed = speed;
        changePlayerSpeed(speed);
        return true;
    }

    public void start() {
        if (seekBar != null) {
            int progress = seekBar.getProgress();
            // A bar at its maximum means the last play finished, so playback restarts from the
            // beginning.
            if (progress == seekBar.getMax()) {
                start(0);
            } else {
                start(progress);
            }
        } else {
            start(0);
        }
    }

    public void start(int progress) {
        if (mediaPlayer == null || status == Status.STATUS_NO_READY) {
            return;
        }
        // stop left the player reset, so a STOP player is reloaded before starting.
        if (status == Status.STATUS_STOP) {
            initMediaPlayer(currentPath);
        }
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (mediaPlayer.isPlaying()) {
                // The seek and the onStart call happen only once playback has really begun.
                mediaPlayer.seekTo(progress);
                status = Status.STATUS_START;

                if (onPlayListener != null) {
                    onPlayListener.onStart(currentPath);
                }
            }
            XLog.dbg("status = STATUS_START");
            // The timer is reused if present, and each call that finds the player idle schedules
            // one more task at a 100 ms period.
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isSeekBarChange) {
                        // Local copies keep the timer thread from seeing the fields turn null
                        // between the check and the use.
                        MediaPlayer player = mediaPlayer;
                        TickSeekBar bar = seekBar;
                        if (player != null && bar != null) {
                            try {
                                int now = player.getCurrentPosition();
                                bar.setProgress(now);
                            } catch (IllegalStateException e) {
                                // Covers a player that is reset while a tick is running.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 0, 100);
        }
    }

    public void stop() {
        // Acts only during playback: it resets the player, empties the bar and reports completion.
        if (status == Status.STATUS_START) {
            cancelTimer();
            mediaPlayer.reset();
            seekBar.setProgress(0);
            seekBar.setMax(0);
            status = Status.STATUS_STOP;
            if (onPlayListener != null) {
                onPlayListener.onCompleted();
            }
        }
    }

    /**
     * 暂停时停止
     */
    public void stopPause() {
        // Does the same as stop without checking status, for stopping from pause; it needs both a
        // player and a seek bar.
        cancelTimer();
        mediaPlayer.reset();
        seekBar.setProgress(0);
        seekBar.setMax(0);
        status = Status.STATUS_STOP;
        if (onPlayListener != null) {
            onPlayListener.onCompleted();
        }
    }

    /**
     * 更新音频标记列表
     */

    public void updateFlags(String path){
        // Ticks need a bar and a stored info entry for the path; old ticks are cleared first so a
        // reload does not duplicate them.
        if (seekBar == null) return;
        seekBar.clearTick();
        AudioFileInfo info = AudioFileStore.access.audioFiles.getInfo(path);
        if(info == null) return;
        List<AudioFlag> flags = info.flags;
        for(int i = 0; i < flags.size(); i++){
            AudioFlag audioFlag = flags.get(i);
            String flagText = audioFlag.name;
            // A tick sits at its start time as a fraction of the duration, e.g. a flag at 30000 ms
            // in a 120000 ms file lands at 0.25.
            float position = audioFlag.startTime/(float)getDuration();
            TickSeekBar.TickData tickData = new TickSeekBar.TickData(position, audioFlag);
            seekBar.addTick(tickData);
        }
    }

    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_PAUSE,
        STATUS_STOP
    }

    public interface OnPlayListener {

        /**
         * onProgressChanged fires for every bar change, including the timer's updates, not only
         * for user drags.
         */
        void onCompleted();

        void onPrepared(String path);

        void onProgressChanged(int progress);

        void onStart(String path);

    }

}
