package com.obtenor.paint.gson.user;

/**
 * Body of updateApiUserMess.
 */
public class UpdateUserParam {
    private String userName = "";
    private String nickName = "";

    public UpdateUserParam() {
    }

    public UpdateUserParam(String userName, String nickName) {
        this.userName = userName;
        this.nickName = nickName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
