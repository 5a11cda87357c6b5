package com.obtenor.paint.gson.user;

/**
 * Body of update-pwd.
 */
public class UpdatePasswordParam {
    private String oldPassword = "";
    private String newPassword = "";

    public UpdatePasswordParam() {
    }

    public UpdatePasswordParam(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
