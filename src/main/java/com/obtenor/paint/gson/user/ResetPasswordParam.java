package com.obtenor.paint.gson.user;

/**
 * Body of reset-pwd: the account (mobile or email), the new password and the captcha sent to it.
 */
public class ResetPasswordParam {
    private String mobile = "";
    private String email = "";
    private String password = "";
    private String captcha = "";

    public ResetPasswordParam() {
    }

    public ResetPasswordParam(String mobile, String email, String password, String captcha) {
        this.mobile = mobile;
        this.email = email;
        this.password = password;
        this.captcha = captcha;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
