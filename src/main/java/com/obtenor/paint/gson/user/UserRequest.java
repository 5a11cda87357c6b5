package com.obtenor.paint.gson.user;

/**
 * Body of login and register: mobile or email, password, captcha, and the terminal that asks.
 */
public class UserRequest {
    private String mobile = "";
    private String email = "";
    private String password = "";
    private String captcha = "";
    private String terminal = "";

    public UserRequest() {
    }

    public UserRequest(String mobile, String email, String password, String captcha, String terminal) {
        this.mobile = mobile;
        this.email = email;
        this.password = password;
        this.captcha = captcha;
        this.terminal = terminal;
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

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }
}
