package com.obtenor.paint.gson.user;

/**
 * Body of setEmail.
 */
public class UserSetEmailParam {
    private String email = "";
    private String captcha = "";

    public UserSetEmailParam() {
    }

    public UserSetEmailParam(String email, String captcha) {
        this.email = email;
        this.captcha = captcha;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
