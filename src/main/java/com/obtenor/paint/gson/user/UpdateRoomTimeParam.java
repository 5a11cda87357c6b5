package com.obtenor.paint.gson.user;

/**
 * Body of updateTimeConsum: minutes used in the room.
 */
public class UpdateRoomTimeParam {
    private String name = "";
    private int time;

    public UpdateRoomTimeParam() {
    }

    public UpdateRoomTimeParam(String name, int time) {
        this.name = name;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
