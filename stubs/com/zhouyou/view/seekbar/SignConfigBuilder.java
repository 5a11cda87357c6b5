// Stand-in for SignSeekBar's com.zhouyou.view.seekbar.SignConfigBuilder (com.zhouyou:signseekbar,
// served by no registry): collects range, progress and colours and applies them with build().
package com.zhouyou.view.seekbar;

public class SignConfigBuilder {

    float min;
    float max;
    float progress;
    int trackColor;
    int secondTrackColor;
    int thumbColor;
    boolean touchToSeek;
    private final SignSeekBar seekBar;

    SignConfigBuilder(SignSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    public SignConfigBuilder min(float min) {
        this.min = min;
        return this;
    }

    public SignConfigBuilder max(float max) {
        this.max = max;
        return this;
    }

    public SignConfigBuilder progress(float progress) {
        this.progress = progress;
        return this;
    }

    /** Colour of the track part left of the thumb. */
    public SignConfigBuilder secondTrackColor(int color) {
        this.secondTrackColor = color;
        return this;
    }

    public SignConfigBuilder thumbColor(int color) {
        this.thumbColor = color;
        return this;
    }

    /** Lets a tap anywhere on the track move the thumb there. */
    public SignConfigBuilder touchToSeek() {
        this.touchToSeek = true;
        return this;
    }

    /** Applies the collected values to the seek bar. */
    public void build() {
        seekBar.config(this);
    }
}
