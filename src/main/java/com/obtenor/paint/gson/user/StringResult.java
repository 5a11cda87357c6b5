package com.obtenor.paint.gson.user;

/**
 * Server answer whose payload is a text, such as "ok" or "success".
 */
public class StringResult extends BaseResult {
    private String result = "";

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
