/*
 * Holds a translation response: an error code, elapsed time, type, and results as a list of lists
 * of src/tgt text pairs. All fields are private and reached through getters and setters.
 */
package com.obtenor.paint.gson;

import java.util.List;

public class YoudaoTranslationResult {
    private int elapsedTime;
    private int errorCode;
    /**
     * Both the outer list and its inner lists stay null until set, so callers must check them
     * before iterating.
     */
    private List<List<TranslateResult>> translateResult;
    private String type;

    public int getElapsedTime() {
        return elapsedTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<List<TranslateResult>> getTranslateResult() {
        return translateResult;
    }

    public String getType() {
        return type;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setTranslateResult(List<List<TranslateResult>> translateResult) {
        this.translateResult = translateResult;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * One src/tgt text pair; both strings stay null until they are set.
     */
    public static class TranslateResult {
        private String src;
        private String tgt;

        public String getSrc() {
            return src;
        }

        public String getTgt() {
            return tgt;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public void setTgt(String tgt) {
            this.tgt = tgt;
        }
    };
}
