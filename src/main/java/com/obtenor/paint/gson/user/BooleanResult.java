package com.obtenor.paint.gson.user;

/**
 * Server answer whose payload is a yes/no flag.
 */
public class BooleanResult extends BaseResult {
    private boolean result;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
