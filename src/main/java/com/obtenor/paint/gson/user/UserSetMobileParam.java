package com.obtenor.paint.gson.user;

/**
 * Body of setMobile.
 */
public class UserSetMobileParam {
    private String mobile = "";
    private String captcha = "";

    public UserSetMobileParam() {
    }

    public UserSetMobileParam(String mobile, String captcha) {
        this.mobile = mobile;
        this.captcha = captcha;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
