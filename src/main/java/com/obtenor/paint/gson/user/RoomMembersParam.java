package com.obtenor.paint.gson.user;

/**
 * Body of joinRoom and leaveRoom.
 */
public class RoomMembersParam {
    private String name = "";
    private String password = "";

    public RoomMembersParam() {
    }

    public RoomMembersParam(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
