package com.obtenor.paint.gson.user;

/**
 * Server answer whose payload is a number, such as a new room id.
 */
public class LongResult extends BaseResult {
    private long result;

    public long getResult() {
        return result;
    }

    public void setResult(long result) {
        this.result = result;
    }
}
