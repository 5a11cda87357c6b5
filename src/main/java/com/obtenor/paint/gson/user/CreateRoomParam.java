package com.obtenor.paint.gson.user;

/**
 * Body of insertRoom: the device that opens the room and the room password.
 */
public class CreateRoomParam {
    private String mac = "";
    private String password = "";

    public CreateRoomParam() {
    }

    public CreateRoomParam(String mac, String password) {
        this.mac = mac;
        this.password = password;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
