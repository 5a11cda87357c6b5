package com.obtenor.paint.webrtc;

/**
 * A member of a meeting room: its account id, its id in the audio/video engine (0 for this
 * device), its name and colour, whether microphone, speaker and video are on, and a tag (the video
 * canvas it is shown in).
 */
public class UserInfo {
    public String userId = "";
    public int rtcId = 0;
    private String userName = "";
    private int color;
    private boolean mic = true;
    private boolean speaker = true;
    private boolean video = false;
    private Object tag;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isMic() {
        return mic;
    }

    public void setMic(boolean mic) {
        this.mic = mic;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
