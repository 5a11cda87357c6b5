package com.obtenor.paint.gson.user;

/**
 * Common part of every account server answer: a status code and a message. Code 200 means the
 * request was carried out.
 */
public class BaseResult {
    public static final int SUCCESS_CODE = 200;

    private int code;
    private String msg = "";

    public static boolean isSuccess(int code) {
        return code == SUCCESS_CODE;
    }

    public boolean isSuccess() {
        return isSuccess(code);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
